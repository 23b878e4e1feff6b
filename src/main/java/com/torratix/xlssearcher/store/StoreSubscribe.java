package com.torratix.xlssearcher.store;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.work.WorkManager;

import com.torratix.xlssearcher.AppContext;
import com.torratix.xlssearcher.database.RecentDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Общий доступ к WorkManager, БД и подпискам наблюдателей на LiveData
 */
public interface StoreSubscribe {
  // Доступ к менеджеру
  WorkManager mWorkManager = WorkManager.getInstance(AppContext.getInstance());
  // Доступ к БД
  RecentDB mRepository = RecentDB.getInstance(AppContext.getInstance());
  /**
   * Для освобождения ссылок на LiveData из Observer надо запоминать подписки каждого владельца.
   * @observerMap - HashMap, где @Integer = hashCode() владельца (@owner),
   * а @List = список ObserverInfo этого владельца
   */
  HashMap<Integer, List<ObserverInfo>> observerMap = new HashMap<>();

  // Создаёт ObserverInfo и запоминает его за владельцем
  default ObserverInfo obtainObserverInfo(LifecycleOwner owner, Observer<?> observer) {
    // Recorded before subscribe picks the LiveData, so an unknown action leaves an info with null
    // liveData in the map.
    ObserverInfo info = new ObserverInfo(observer);
    // Owners are told apart only by hashCode(), so owners with equal hash codes share one list.
    int hashCode = owner.hashCode();
    // Положить пару owner/info в observerMap[hashCode]
    if (!observerMap.containsKey(hashCode))
      observerMap.put(hashCode, new ArrayList<>());
    // Every subscribe call adds a new entry. Subscribing the same observer twice stores two infos.
    observerMap.get(hashCode).add(info);
    return info;
  }

  // Отписывает все observer'ы владельца
  default void unsubscribeFromOwner(LifecycleOwner owner) {
    // Must be called with the same owner object used in subscribe, since the key is its
    // hashCode().
    int hashCode = owner.hashCode();
    List<ObserverInfo> interfaceList = observerMap.get(hashCode);
    if (interfaceList != null) {
      for (ObserverInfo info : interfaceList) {
        // Обрывает ссылку на observer в liveData
        info.liveData.removeObserver(info.observer);
        // Обнуляет ссылки на liveData и observer в самом info
        info.clear();
      }
      // Clears the list before removing it, so the old list holds no more references to the infos.
      interfaceList.clear();
      // Удаляет список владельца
      observerMap.remove(hashCode);
    }
  }

  // Для единого интерфейса - прикрепление Observer'а к разным liveData
  void subscribe(LifecycleOwner owner, String action, Observer<?> observer);
}
