/*
 * Runs one recent-list command, named by the "action_args" input, as a WorkManager job against the
 * shared RecentDB. It keeps a static row count and an isEmpty flag. When the list needs
 * refreshing, it reads the filtered, sorted rows and posts them to store.mRecentList. It returns
 * success with the command echoed back, or failure on any throwable, including a missing command.
 */
package com.torratix.xlssearcher.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.torratix.xlssearcher.store.SStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecentWorker extends Worker {

    public static int recentCount = 0;
    public static boolean isEmpty = true;

    public static final String WORK_TAG = "RECENT_TAG";
    /**
     * Set when WorkManager stops the job; only DB_DELETE reads it, to skip the refresh.
     */
    private AtomicBoolean mCancelled = new AtomicBoolean(false);
    public static UUID uuid;

    public RecentWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public void onStopped() {
        super.onStopped();
        mCancelled.set(true);
    }

    @Override
    public Result doWork() {
        // Records the id of the most recent run in a static field.
        uuid = getId();
        try {
            Data args = getInputData();
            String work = args.getString("action_args");
            if (work == null) throw new Exception("bad worker command");

            long id = args.getLong("action_id", -1);
            String uri = args.getString("action_uri");
            // The "table_pos" input is used as addRec's isExisting flag.
            boolean isExisting = args.getBoolean("table_pos", false);

            boolean update = false;

            SStore store = SStore.getInstance();
            RecentDB repository = store.getRepository();

            switch (work) {
                case "DB_GET_ALL":
                    update = true;
                    break;
                case "DB_GET_COUNT":
                    recentCount = repository.getCount();
                    break;
                case "DB_ADD_REC":
                    // Counted only when a new row was inserted, because addRec returns -1 after an
                    // update.
                    if (-1 != repository.addRec(uri, isExisting)) {
                        recentCount++;
                    }
                    break;
                // Replaces the whole table with the store's current filtered file list, writing
                // each entry's File from disk.
                case "DB_COPY_TO_DB":
                    List<MFile> list = store.mFilteredFileList.getValue();
                    repository.delete();
                    recentCount = 0;
                    for (MFile mFile : list)
                        if (-1 != repository.addRec(mFile.orig, false)) recentCount++;
                    break;
                case "DB_DELETE":
                    repository.delRec(id);
                    update = !mCancelled.get();
                    recentCount--;
                    break;
                default:
                    break;
            }

            if (update) updateRecentList(store, repository);
            // Recomputed on every successful run from whichever count the command left behind.
            isEmpty = recentCount == 0;

            // Return a SUCCESS result
            Data output = new Data.Builder()
                .putString("action_args", work)
                .build();
            return Result.success(output);

        } catch (Throwable throwable) {
            throwable.printStackTrace();

            // Return a FAILURE result
            return Result.failure();
        }
    }

    private void updateRecentList(SStore store, RecentDB db) {
        Cursor cursor = db.getAllData(SStore.recentQuery, SStore.recentSortType);
        // The total is taken only from an unfiltered query, since a filtered cursor holds just the
        // matches.
        if (TextUtils.isEmpty(SStore.recentQuery)) recentCount = cursor.getCount();
        List<MFile> list = new ArrayList<>();
        if (cursor.moveToFirst()) do {
            list.add(new MFile(cursor));
        } while (cursor.moveToNext());
        cursor.close();
        // postValue is used because doWork runs off the main thread.
        store.mRecentList.postValue(list);
    }


}
