/*
 * Background WorkManager job that walks each storage root from StorageUtil depth-first and turns
 * every non-directory entry the shared filter lets through into an MFile. doWork sets the filter
 * before any recursion, because findFilesRecursive reads it. Each hit posts a fresh copy of the
 * growing list to SStore's mFileList. Each call checks isStopped first, so a cancelled job stops
 * descending.
 */
package com.torratix.xlssearcher.filepicker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.torratix.xlssearcher.database.MFile;
import com.torratix.xlssearcher.store.SStore;
import com.torratix.xlssearcher.utils.FileUtils;
import com.torratix.xlssearcher.utils.StorageUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class FindWorker extends Worker {
  public static final String WORK_TAG = "FILE_TAG";
  public static final String WORK_NAME = "find_files_work";

  private FileFilter dirAndXLSFilter;

  public FindWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
  }

  @NonNull
  @Override
  public Result doWork() {
    try {
      String[] storages = StorageUtil.getStorageDirectories(getApplicationContext());
      dirAndXLSFilter = FileUtils.getFileFilter("xls");
      List<MFile> mFiles = new ArrayList<>();
      for (String path : storages) {
        findFilesRecursive(mFiles, new File(path), 0);
      }
      // Final post after all roots are scanned. A copy is also posted after each file found, so
      // observers see the list grow. A stopped scan posts no more.
      if (!isStopped()) SStore.getInstance().mFileList.postValue(mFiles);
      return Result.success();
    } catch (Exception e) {
      // An exception ends the job as a failure and skips the final post. Files already found were
      // still posted as copies.
      return Result.failure();
    }
  }

  private void findFilesRecursive(List<MFile> mFiles, File file, int level) {
    if (isStopped()) return;
    if (file.isDirectory()) {
      // skip the "Android" folder directly under a storage root
      if (level == 1 && file.getName().equals("Android")) return;
      // A root enters at level 0, so its children get level 1 here, which is the level the Android
      // check tests.
      level++;
      // listFiles returns null on an I/O error, and that directory is then skipped.
      final File[] files = file.listFiles(dirAndXLSFilter);
      if (files != null) {
        for (File f : files) {
          findFilesRecursive(mFiles, f, level);
        }
      }
    } else {
      // The size is read before the add, so ids follow discovery order: 0 for the first file, 1
      // for the second.
      long id = mFiles.size();
      mFiles.add(new MFile(id, file));
      SStore.getInstance().mFileList.postValue(new ArrayList<>(mFiles));
    }
  }
}
