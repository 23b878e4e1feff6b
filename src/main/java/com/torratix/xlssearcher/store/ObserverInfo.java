package com.torratix.xlssearcher.store;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

public class ObserverInfo {
  /* @liveData = LiveData, на которую подписан observer;
                до observe() и после clear() равна null.
      @observer = сам обсервер, используемый в LiveData в качестве 2го аргумента в observe */
  LiveData liveData;
  /**
   * Raw LiveData type, so observe accepts any LiveData regardless of the observer's type.
   */
  Observer<?> observer;

  public ObserverInfo(Observer<?> observer) {
    this.observer = observer;
  }

  // Подписывает текущий observer на изменения в переданной liveData и запоминает её
  public void observe(LifecycleOwner owner, LiveData liveData) {
    // LiveData.observe must run on the main thread. The owner's lifecycle also governs delivery.
    liveData.observe(owner, observer);
    this.liveData = liveData;
  }

  // Вызывается при отсоединении от текущего owner
  // Обнуляет ссылку на liveData и observer, чтоб GC его убрал
  public void clear() {
    // Does not remove the observer from liveData, so callers must call removeObserver first, as
    // unsubscribeFromOwner does.
    liveData = null;
    observer = null;
  }

  @Override
  public String toString() {
    return "ObserverInfo{" +
      "liveData=" + liveData +
      ", observer=" + observer +
      '}';
  }
}
