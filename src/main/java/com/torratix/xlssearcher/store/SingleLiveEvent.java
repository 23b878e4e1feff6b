package com.torratix.xlssearcher.store;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Delivers each value once: an observer that subscribes later does not get it again. getValue()
 * still returns the last value.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {
  private final AtomicBoolean mPending = new AtomicBoolean(false);
  // The observer given by the caller -> the wrapper registered in its place
  private final Map<Observer<? super T>, Observer<T>> wrappers = new HashMap<>();

  @Override
  public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
    Observer<T> wrapper = t -> {
      if (mPending.compareAndSet(true, false)) observer.onChanged(t);
    };
    wrappers.put(observer, wrapper);
    super.observe(owner, wrapper);
  }

  @Override
  public void removeObserver(@NonNull Observer<? super T> observer) {
    Observer<T> wrapper = wrappers.remove(observer);
    super.removeObserver(wrapper != null ? wrapper : observer);
  }

  @Override
  public void setValue(T t) {
    mPending.set(true);
    super.setValue(t);
  }
}
