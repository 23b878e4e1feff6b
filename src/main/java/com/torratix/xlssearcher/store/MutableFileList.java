package com.torratix.xlssearcher.store;

import androidx.lifecycle.MutableLiveData;

import com.torratix.xlssearcher.database.MFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Служит для безопасной обертки Observable LiveData как для clear(), так и сравнения !isEmpty()
 * Вспомогательный метод isNotEmpty проверяет на нулл, и только потом на пустоту
 * В getValue() вяжет NPE безопасную обёртку
 */
public class MutableFileList extends MutableLiveData<List<MFile>> {
  /**
   * Starts with an empty list, so super.getValue() is non-null until someone sets null.
   */
  public MutableFileList() { this.setValue(new ArrayList<>()); }

  // Проверяет, есть ли в списке данные
  public boolean isNotEmpty() {
    List<MFile> value = getValue();
    if (value == null) return false;
    return !value.isEmpty();
  }

  // NPE безопасное получение списка
  @Override
  public List<MFile> getValue() {
    List<MFile> value = super.getValue();
    // On null, a new detached list is returned, so adding to it stores nothing in the LiveData.
    return (value == null) ? new ArrayList<>() : value;
  }

  // Очищает текущий список, не меняя ссылку, чтобы его можно было переиспользовать
  public void clear() {
    List<MFile> value = super.getValue();
    // The list is mutated in place without setValue, so observers are not notified.
    if (value != null) value.clear();
  }
}
