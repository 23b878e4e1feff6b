/*
 * Process-wide singleton that holds the state of the open workbook and routes UI actions to
 * single-event LiveData channels. That state is the workbook Uri, the sheet index, the XWorkbook
 * wrapper and per-sheet scroll positions, plus static display and search settings. dispatch()
 * turns action strings into event values and saves the chosen file and sheet to preferences.
 * subscribe() attaches observers to those channels and records each subscription per owner through
 * obtainObserverInfo, so unsubscribeFromOwner can detach them later. Database and workbook jobs
 * are not run here: they are packed into WorkManager Data and enqueued as unique work for
 * RecentWorker and WorkbookWorker, with isWorkbookWorkRunning and WorkbookWorker's static fields
 * used to skip a repeated load.
 */
package com.torratix.xlssearcher.store;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.torratix.xlssearcher.AppContext;
import com.torratix.xlssearcher.R;
import com.torratix.xlssearcher.database.RecentDB;
import com.torratix.xlssearcher.database.RecentWorker;
import com.torratix.xlssearcher.sheet.WorkbookWorker;
import com.torratix.xlssearcher.sheet.XException;
import com.torratix.xlssearcher.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jxl.Workbook;

public class SStore implements StoreSubscribe {
  public static String xlsQuery = "";
  public static String recentQuery = "";
  /**
   * DP is filled from the display density in the constructor; Zoom and PreviousZoom are static and
   * are restored together in restoreState.
   */
  public static float DP, Zoom = 1f, PreviousZoom = Zoom;
  public static int pickerSortType = 0;
  public static int recentSortType = 0;
  public static boolean filterMode = false;
  public static int rvPosIndex, rvTopView;
  public static SimpleDateFormat dateFormatter;
  private static volatile SStore mInstance = null;
  /**
   * getTableArgs reads this event's current value back, so besides notifying observers it also
   * serves as the store of the current Uri and sheet index.
   */
  private final SingleLiveEvent<TableArgs> mTableArgsEvent = new SingleLiveEvent<>();
  private final SingleLiveEvent<Point> mTableScrollEvent = new SingleLiveEvent<>();
  private final SingleLiveEvent<ClickInfo> mTableClickEvent = new SingleLiveEvent<>();
  private final SingleLiveEvent<Integer> mTableLoadingEvent = new SingleLiveEvent<>();
  /**
   * Infos of all jobs tagged for WorkbookWorker, handed to observers that subscribe with
   * "action_w_work".
   */
  private LiveData<List<WorkInfo>> mWorkbookWorkInfo;
  /**
   * Set to true just before a workbook job is enqueued and to false in cancelCurrentWork;
   * performWorkbookAction uses it to skip a duplicate load.
   */
  public boolean isWorkbookWorkRunning = false;
  public Uri workbookUri = Uri.EMPTY;
  public int sheetIndex = 0;
  public boolean isSameWorkbookUri = false;
  public MutableFileList mFileList = new MutableFileList(); // Для списка всех файлов
  public MutableFileList mFilteredFileList = new MutableFileList(); // С примененным фильтром
  public MutableFileList mRecentList = new MutableFileList();
  private XWorkbook xWorkbook;
  /**
   * Maps a sheet index to its saved scroll point; store and restore always use the current
   * sheetIndex field as the key.
   */
  private HashMap<Integer, Point> tablePos = new HashMap<>();

  /**
   * dateFormatter and DP are static but assigned only here, so an instance must exist before
   * getLastAccessStr or any DP-based layout code is used.
   */
  public SStore() {
    Context context = AppContext.getInstance();

    mWorkbookWorkInfo = mWorkManager.getWorkInfosByTagLiveData(WorkbookWorker.WORK_TAG);

    DP = context.getResources().getDisplayMetrics().density;
    dateFormatter = new SimpleDateFormat("MMM dd , yyyy 'at' HH:mm:ss", Locale.US);
    dateFormatter.setTimeZone(TimeZone.getDefault());
  }

  public static synchronized SStore getInstance() {
    if (mInstance == null) mInstance = new SStore();
    return mInstance;
  }

  public static String getLastAccessStr(Date date) {
    Context c = AppContext.getInstance();
    return String.format(c.getString(R.string.last_access), dateFormatter.format(date));
  }

  public static String getLastModifiedStr(File file) {
    Context c = AppContext.getInstance();
    String fileInfo = FileUtils.getFileInfo(file);
    return String.format(c.getString(R.string.last_modified), fileInfo);
  }

  public RecentDB getRepository() { return mRepository; }

  /**
   * Unknown actions are ignored; a value of the wrong type for its action throws
   * ClassCastException.
   */
  public void dispatch(String action, Object value) {
    Uri uri;
    Point point;
    ClickInfo clickInfo;
    switch (action) {
      case "action_uri":
        uri = (Uri) value;
        // Reopening the Uri that is already current keeps the current sheet, e.g. sheetIndex 2
        // stays 2; any other Uri starts at sheet 0.
        final int index = isSameWorkbookUri(uri)?sheetIndex:0;
        value = new TableArgs(uri, index);
        // далее обрабатывается как action_args
      case "action_args":
        TableArgs ts = (TableArgs) value;
        uri = ts.uri;
        // An empty Uri saves nothing and publishes no event.
        if (!Uri.EMPTY.equals(uri)) {
          String path = uri.toString();
          // For a content-scheme Uri the saved path is Uri.EMPTY's string form and no recent-file
          // record is added; other Uris get a record that also asks to save the table position.
          if (FileUtils.isContentScheme(uri)) path = Uri.EMPTY.toString();
          else performRecentDBAddRec(uri, true);
          AppContext.savePreference("file_path", path);
          AppContext.savePreference("sheet_index", ts.sheetIndex);
          mTableArgsEvent.setValue(ts);
        }
        break;
      case "action_sheet":
        // Uses the workbookUri field, not the Uri of the last args event, so the sheet switch
        // applies to the book currently held.
        int sheetIndex = (Integer) value;
        // Сохранить выбранный sheetIndex
        AppContext.savePreference("sheet_index", sheetIndex);
        mTableArgsEvent.setValue(new TableArgs(this.workbookUri, sheetIndex));
        break;
      case "action_loading":
        int showLoading = (Integer) value;
        mTableLoadingEvent.setValue(showLoading);
        break;
      case "action_click":
        // Короткий или длинный клик в таблице
        clickInfo = (ClickInfo) value;
        mTableClickEvent.setValue(clickInfo);
        break;
      case "action_scroll":
        // Скролл таблицы
        point = (Point) value;
        mTableScrollEvent.setValue(point);
        break;
    }
  }

  @Override
  public void subscribe(LifecycleOwner owner, String action,
               Observer<?> observer) {
    // The ObserverInfo is registered under the owner before the action is matched, so
    // unsubscribeFromOwner can later detach whatever LiveData it was attached to.
    ObserverInfo info = obtainObserverInfo(owner, observer);
    switch (action) {
      case "action_args":
        info.observe(owner, mTableArgsEvent);
        break;
      case "action_w_work":
        info.observe(owner, mWorkbookWorkInfo);
        break;
      case "action_click":
        info.observe(owner, mTableClickEvent);
        break;
      case "action_scroll":
        info.observe(owner, mTableScrollEvent);
        break;
      case "action_loading":
        info.observe(owner, mTableLoadingEvent);
        break;
      case "action_file_list":
        // Observers of "action_file_list" are attached to the recent-files list, not to mFileList.
        info.observe(owner, mRecentList);
        break;
      default:
        throw new IllegalStateException("Subscribe: unexpected value: " + action);
    }
  }

  public TableArgs getTableArgs() { return mTableArgsEvent.getValue(); }

  /**
   * getSavedTableArgs() получает Uri и sheetIndex из Singleton'а
   * Если он NULL, то берёт сохранённые в AppContext аргументы и публикует их.
   * Если и они NULL, то возвращает null
   */
  public TableArgs getSavedTableArgs() {
    TableArgs ts = getTableArgs();
    if (ts == null) {
      ts = AppContext.getTableArgs();
      // Publishing the restored args makes later getTableArgs calls return them without reading
      // preferences again.
      if (ts != null) mTableArgsEvent.setValue(ts);
    }
    return ts;
  }

  public void clearTablePos() { tablePos.clear(); }

  public void storeCurrScrollPos(Point pt) {
    // A copy is stored, so later changes to the caller's Point do not alter the saved position.
    if (pt != null) tablePos.put(sheetIndex, new Point(pt.x, pt.y));
  }

  public Point restoreCurrScrollPos() {
    Point pt = tablePos.get(sheetIndex);
    // A sheet with no saved position starts at the top-left, (0, 0).
    if (pt == null) pt = new Point(0, 0);
    return pt;
  }

  // Сохраняет состояние в Bundle
  public void saveState(Bundle outState) {
    outState.putSerializable("table_pos", tablePos);
    outState.putFloat("table_zoom", Zoom);
    outState.putString("xls_query", xlsQuery);
    outState.putString("recent_query", recentQuery);
    outState.putBoolean("filter_mode", filterMode);
  }

  // Восстанавливает состояние из Bundle
  @SuppressWarnings("unchecked")
  public void restoreState(Bundle state) {
    try {
      tablePos = (HashMap<Integer, Point>) state.getSerializable("table_pos");
      // Dereferences the map so a missing or null entry throws here and falls into the catch,
      // which replaces it with an empty map.
      tablePos.entrySet();
    } catch (Exception e) {
      e.printStackTrace();
      tablePos = new HashMap<>();
    }
    Zoom = state.getFloat("table_zoom", 1.0f);
    // Keeping PreviousZoom equal to Zoom means no zoom change is seen right after a restore.
    PreviousZoom = Zoom;
    xlsQuery = state.getString("xls_query", "");
    recentQuery = state.getString("recent_query", "");
    filterMode = state.getBoolean("filter_mode", false);
  }

  public WorkManager getWorkManager() { return mWorkManager; }

  // Отменяет обработку текущей книги
  public void cancelCurrentWork() {
    // The flag is cleared first so workbookWorkerIsLoaded reports true even if cancellation takes
    // time; the job is cancelled by WorkbookWorker's static uuid.
    isWorkbookWorkRunning = false;
    mWorkManager.cancelWorkById(WorkbookWorker.uuid);
  }

  // Получить все данные из БД последних
  public void performRecentDBGetAll() {
    performRecentDBAction("DB_GET_ALL", -1, null, false);
  }

  // Удаляет запись из БД
  public void performRecentDBDelete(long id) {
    performRecentDBAction("DB_DELETE", id, null, false);
  }

  // Копирует записи в БД
  public void performRecentDBCopy() {
    performRecentDBAction("DB_COPY_TO_DB", -1, null, false);
  }

  // Добавление новой записи в БД
  public void performRecentDBAddRec(Uri uri, boolean needSaveTablePosition) {
    performRecentDBAction("DB_ADD_REC", -1, uri, needSaveTablePosition);
  }

  // Ставит однотипные запросы к БД последних файлов в WorkManager
  public void performRecentDBAction(String action, long id, Uri uri,
                     boolean needSaveTablePosition) {
    // A null Uri becomes Uri.EMPTY so toString below never fails.
    if (uri == null) uri = Uri.EMPTY;
    try {
      final Data data = new Data.Builder()
        .putString("action_args", action)
        .putLong("action_id", id)
        // Uri передаём строкой
        .putString("action_uri", uri.toString())
        .putBoolean("table_pos", needSaveTablePosition)
        .build();
      final OneTimeWorkRequest recentWork = new OneTimeWorkRequest
        .Builder(RecentWorker.class)
        .addTag(RecentWorker.WORK_TAG)
        .setInputData(data).build();
      // При удалении уже поставленная работа сохраняется, в остальных случаях заменяется
      ExistingWorkPolicy existWorkPolicy = action.equals("DB_DELETE") ?
        ExistingWorkPolicy.KEEP : ExistingWorkPolicy.REPLACE;
      // The unique name is action plus id. "DB_DELETE" with id 42 gives "DB_DELETE42", so deletes
      // of different ids run side by side and a repeated pending delete is kept. Other actions use
      // id -1, e.g. "DB_ADD_REC-1", so a newer add replaces a pending one.
      mWorkManager
        // Работа по хранению БД должна быть уникальной
        .beginUniqueWork(action+id, existWorkPolicy, recentWork)
        .enqueue();
    } catch (Exception e) { AppContext.printXException(e); }
  }

  public void performWorkbookAction(int actionId) {
    try {
      // Получить текущие условия для парсинга есть Uri и номер страницы
      TableArgs ts = getSavedTableArgs();
      // No args in the store or in preferences: an XException is thrown and only logged by the
      // catch below.
      if (ts == null) throw new XException(XException.fileOpenError);
      Uri uri = ts.uri;
      int sheetIndex = ts.sheetIndex;
      if (uri == null || Uri.EMPTY.equals(uri)) {
        throw new XException(XException.invalidFileName);
      }
      // A duplicate request is dropped only when a job is flagged running and WorkbookWorker
      // reports the same path and the same sheet index.
      String path = uri.toString();
      // Если уже идет обработка этой книги, то выйти
      if (isWorkbookWorkRunning &&
          WorkbookWorker.NowLoadingUri.equals(path) &&
          WorkbookWorker.NowLoadingSheetIndex == sheetIndex) return;

      XAdapter.DEF_BG_COLOR = Color.WHITE;
      // Compared before workbookUri changes, so it tells whether the requested book is the one
      // already held.
      isSameWorkbookUri = isSameWorkbookUri(uri);

      // Флаг key_msg для WorkbookWorker
      boolean keyMsg = false;
      // Нет ли открытых книг
      boolean nullXWorkbook = xWorkbook == null || !xWorkbook.isWorkbookNotNull();
      // Если какая-то книга открыта
      if (!nullXWorkbook)
        // Открыта другая книга
        if (!isSameWorkbookUri) keyMsg = true;
        // Открыта та же книга
        else actionId = 6;

      // With no book open, actionId and keyMsg=false pass through unchanged. With another book
      // open, keyMsg becomes true. With the same book open, actionId is replaced by 6.
      final Data data = new Data.Builder()
        .putInt("action_args", actionId)
        .putInt("sheet_index", sheetIndex)
        .putString("file_path", path)
        .putBoolean("key_msg", keyMsg)
        .build();
      final OneTimeWorkRequest workbookWork = new OneTimeWorkRequest
        .Builder(WorkbookWorker.class)
        .addTag(WorkbookWorker.WORK_TAG)
        .setInputData(data).build();
      // REPLACE under the fixed WORK_NAME means a new request supersedes any queued or running
      // workbook job.
      WorkContinuation continuation = mWorkManager
        // Работа по обработке файла должна быть уникальной и единственной
        .beginUniqueWork(WorkbookWorker.WORK_NAME, ExistingWorkPolicy.REPLACE, workbookWork);
      isWorkbookWorkRunning = true;
      continuation.enqueue();
    } catch (Exception e) {
      AppContext.printXException(e);
    }
  }

  // true, если работа с книгой не запущена или WorkbookWorker не обрабатывает книгу
  public boolean workbookWorkerIsLoaded() {
    return !isWorkbookWorkRunning || !WorkbookWorker.actionWorkbook;
  }

  // Методы работы с книгой
  public void setUri(String path) { workbookUri = Uri.parse(path); }

  public boolean isEmptyUri() { return Uri.EMPTY.equals(workbookUri); }

  public boolean isSameWorkbookUri(Uri uri) { return workbookUri.equals(uri); }

  public boolean isSameSheetIndex(int index) { return index == sheetIndex; }

  public XWorkbook getXWorkbook() { return xWorkbook; }

  /**
   * The new wrapper starts without the previous adapter; setCurrAdapter must be called for the new
   * book.
   */
  public void setCurrWorkbook(Workbook book) { xWorkbook = new XWorkbook(book); }

  public Workbook getWorkbook() { return xWorkbook.getWorkbook(); }

  /**
   * Returns true only when a wrapped workbook was actually closed; any Throwable is logged and
   * gives false. xWorkbook itself is left in place.
   */
  public boolean closeCurrWorkbook() {
    try {
      if (xWorkbook != null) {
        Workbook workbook = getWorkbook();
        if (workbook != null) {
          workbook.close();
          return true;
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return false;
  }

  public void resetWorkbook() {
    if (xWorkbook != null) {
      // The adapter is detached from the wrapper before the wrapper reference is dropped.
      xWorkbook.setXAdapter(null);
      xWorkbook = null;
    }
  }

  /**
   * Like getWorkbook, this requires a workbook to be set; with xWorkbook null it throws
   * NullPointerException.
   */
  public XAdapter getAdapter() { return xWorkbook.getXAdapter(); }

  // Устанавливает текущий адаптер
  public void setCurrAdapter(XAdapter adapter, int sheetIndex) {
    // Updating sheetIndex also changes which tablePos entry storeCurrScrollPos and
    // restoreCurrScrollPos use.
    xWorkbook.setXAdapter(adapter);
    this.sheetIndex = sheetIndex;
  }
}
