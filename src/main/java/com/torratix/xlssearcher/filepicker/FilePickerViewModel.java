/*
 * Exposes the file scan to the picker: it queues FindWorker under one unique name and routes
 * subscriptions, by action name, to either the store's file list or the scan's WorkInfo list. When
 * the view model is cleared, it cancels the scan and empties both store lists.
 */
package com.torratix.xlssearcher.filepicker;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;

import com.torratix.xlssearcher.store.ObserverInfo;
import com.torratix.xlssearcher.store.SStore;
import com.torratix.xlssearcher.store.StoreSubscribe;

import java.util.List;

// IMPORTANT: must have a public constructor which takes an Application to ViewModel
public class FilePickerViewModel extends AndroidViewModel implements StoreSubscribe {

    // local find work state
    boolean isFindWorkInProgress = false;
    /**
     * Live state of every work request tagged FindWorker.WORK_TAG, delivered to "action_loading"
     * subscribers.
     */
    private LiveData<List<WorkInfo>> mFileWorkInfo;

    public FilePickerViewModel(@NonNull Application application) {
        super(application);

        mFileWorkInfo = mWorkManager.getWorkInfosByTagLiveData(FindWorker.WORK_TAG);
    }

    void scanFiles() {
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(FindWorker.class).addTag(FindWorker.WORK_TAG).build();

        // REPLACE cancels any pending or running work of the same name before this request starts,
        // so at most one scan runs.
        mWorkManager.beginUniqueWork(FindWorker.WORK_NAME, ExistingWorkPolicy.REPLACE, workRequest).enqueue();
    }

    private void cancelWork() { mWorkManager.cancelUniqueWork(FindWorker.WORK_NAME); }

    @Override
    protected void onCleared() {
        cancelWork();
        // Both store lists are emptied, so later subscribers start with no results.
        SStore.getInstance().mFileList.clear();
        SStore.getInstance().mFilteredFileList.clear();
        super.onCleared();
    }

    @Override
    public void subscribe(LifecycleOwner lifecycleOwner, String action, Observer<?> observer) {

        // obtainObserverInfo pairs the owner with the observer; the action string then picks the
        // LiveData it observes, and any unknown string throws.
        ObserverInfo info = obtainObserverInfo(lifecycleOwner, observer);
        switch (action) {
            case "action_file_list":
                info.observe(lifecycleOwner, SStore.getInstance().mFileList);
                break;
            case "action_loading":
                info.observe(lifecycleOwner, mFileWorkInfo);
                break;
            default:
                throw new IllegalStateException("Subscribe: unexpected value: " + action);
        }
    }
}
