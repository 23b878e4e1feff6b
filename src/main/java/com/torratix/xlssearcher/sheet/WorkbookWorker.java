/*
 * Runs as a WorkManager job that either opens a spreadsheet from a content uri or switches sheets
 * in the open workbook. It builds an XAdapter for the chosen sheet and hands the workbook and
 * adapter to SStore. Static fields publish the running job's id, uri and sheet index, and
 * TableFragment matches uuid to find this job's WorkInfo. The cancel flag set by onStopped is
 * checked after parsing and again after the adapter is built, and a cancelled run closes any
 * workbook it opened. On success the output holds file_path; on out-of-memory it holds code
 * 100500.
 */
package com.torratix.xlssearcher.sheet;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.torratix.xlssearcher.AppContext;
import com.torratix.xlssearcher.store.SStore;
import com.torratix.xlssearcher.store.XAdapter;

import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import jxl.Sheet;
import jxl.Workbook;

public class WorkbookWorker extends Worker implements CancellableWorker {
    /**
	 * Current Uri in WorkbookWorker
	 */
    public static String NowLoadingUri = "";
	/**
	 * Current SheetIndex in WorkbookWorker
	 */
	public static int NowLoadingSheetIndex;
	/**
	 * True when the run's action is 5, the open-workbook path; any other action reuses the
	 * workbook already in the store.
	 */
	public static boolean actionWorkbook;
	public static UUID uuid;
	public static final String WORK_NAME = "workbook_work";
	public static final String WORK_TAG =  "WORKBOOK_TAG";
	/**
	 * Written from onStopped and read on the worker thread, so an atomic flag is used.
	 */
	private final AtomicBoolean mCancelled = new AtomicBoolean(false);

    public WorkbookWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override public void onStopped() {
		super.onStopped();
		mCancelled.set(true);
	}

    @NonNull @Override public Result doWork() {
		// Published before any work, so observers can tell this run's WorkInfo from older ones.
		uuid = getId();
        Data.Builder outputBuilder = new Data.Builder();
        try {
            SStore store = SStore.getInstance();
            Data inputData = getInputData();
            int action = inputData.getInt("action_args", -1);
            int sheetIndex = inputData.getInt("sheet_index", 0);
            int storeSheetIndex = store.sheetIndex;
            // Store state is read once at the start; isSameUri and storeSheetIndex decide below
            // whether a new adapter is needed.
            boolean isSameUri = store.isSameWorkbookUri;
            boolean isEmptyUri = store.isEmptyUri();
            boolean needLoadSheet = true;

            actionWorkbook = action == 5;
            boolean enableLV = false;
            boolean closePrevious = false;
            Workbook workbook;

            String uriStr = inputData.getString("file_path");
            if (actionWorkbook) { // Open workbook
                // On the open path key_msg is an input flag asking to close the previously open
                // workbook once the new one is stored.
                closePrevious = inputData.getBoolean("key_msg", false);
                Context context = AppContext.getInstance();
                ContentResolver resolver = context.getContentResolver();
                InputStream inputStream = resolver.openInputStream(Uri.parse(uriStr));
                if (inputStream == null) {
                    throw new XException(XException.invalidInputStream);
                }
                // available() gives the byte count used to decide on the loading view early; if it
                // triggers, the row-count check below is skipped.
                int bytes = inputStream.available();
                enableLV = AppContext.isLowPerformingDevice(bytes, true);
                if (enableLV) {
                    enableLoadingView(bytes, store);
                }
                NowLoadingUri = uriStr;
                try {
                    workbook = Workbook.getWorkbook(inputStream);
                } finally {
                    // The stream is closed whether parsing succeeds or throws.
                    inputStream.close();
                }
                if (mCancelled.get()) {
                    workbook.close();
                    return Result.failure();
                }
            } else { // Switch only
                workbook = store.getWorkbook();
            }

            XAdapter adapter = null;
            NowLoadingSheetIndex = sheetIndex;
            // A new adapter is built when the uri changed or the sheet index differs; the same uri
            // with the same sheet keeps the current adapter and skips setCurrAdapter.
            if (!isSameUri || storeSheetIndex != sheetIndex) {
                Sheet xlsSheet = workbook.getSheet(sheetIndex);
                int rowsCount = xlsSheet.getRows();
                // The row count gives a second chance to show the loading view when the byte size
                // did not trigger it.
                if (!enableLV && AppContext.isLowPerformingDevice(rowsCount, false)) {
                    enableLoadingView(rowsCount, store);
                }
                // The worker itself is passed as the CancellableWorker.
                adapter = new XAdapter(xlsSheet, rowsCount, this);
            } else {
                needLoadSheet = false;
            }

            if (mCancelled.get()) {
                if (actionWorkbook) {
                    workbook.close();
                }
                return Result.failure();
            }

            // Store updates come only after both cancellation checks, so a run cancelled before
            // this point leaves the store unchanged.
            synchronized (this) {
                if (actionWorkbook) {
                    if (closePrevious) store.closeCurrWorkbook();
                    store.setCurrWorkbook(workbook);
                    store.setUri(uriStr);
                    // Table positions are cleared only when a workbook uri was already set before
                    // this run.
                    if (!isEmptyUri) {
                        store.clearTablePos();
                    }
                }
                if (needLoadSheet) {
                    assert adapter != null;
                    store.setCurrAdapter(adapter, sheetIndex);
                }
                outputBuilder.putString("file_path", uriStr);
                return Result.success(outputBuilder.build());
            }
        } catch (Throwable throwable) {
            // Catching Throwable turns an OutOfMemoryError during parsing into a failure carrying
            // code 100500, which TableFragment handles. Other exceptions are logged.
            if (throwable instanceof OutOfMemoryError) {
                outputBuilder.putInt("key_msg", 100500);
            } else if (throwable instanceof Exception) {
                AppContext.printXException((Exception) throwable);
            }
            return Result.failure(outputBuilder.build());
        }
    }

	/**
	 * Posts to the main looper, where the handler dispatches "action_loading" with the given
	 * count.
	 */
	private void enableLoadingView(int rowsCount, SStore store) {
		@SuppressLint("HandlerLeak")
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override public void handleMessage(@NonNull Message msg) {
				store.dispatch("action_loading", rowsCount);
			}
		};
		handler.obtainMessage(5, rowsCount).sendToTarget();
	}

	@Override
	public boolean isCancelled() {
		return mCancelled.get();
	}
}
