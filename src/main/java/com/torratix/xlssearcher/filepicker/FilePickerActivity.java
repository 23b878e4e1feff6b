/*
 * Lists the files found by a background scan, filters them by a search query and sends the tapped
 * file's URI to the store before closing. A scan starts through the view model only after storage
 * permission is granted and only when none is marked in progress. The WorkInfo observer drives the
 * refresh spinner and, once the scan finishes, refreshes the list and offers a copy. The file list
 * lives in SStore, so this activity only switches between the list and the empty view, creates the
 * adapter lazily and reapplies the query.
 */
package com.torratix.xlssearcher.filepicker;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkInfo;

import com.torratix.searchtool.SearchTool;
import com.torratix.xlssearcher.AppContext;
import com.torratix.xlssearcher.BasePermissionActivity;
import com.torratix.xlssearcher.R;
import com.torratix.xlssearcher.database.RecentWorker;
import com.torratix.xlssearcher.store.SStore;
import com.torratix.xlssearcher.utils.FileUtils;
import com.torratix.xlssearcher.widget.MDialog;
import com.torratix.xlssearcher.widget.MPopup;
import com.google.android.material.snackbar.Snackbar;

import java.util.Collections;
import java.util.List;

public class FilePickerActivity extends BasePermissionActivity implements MDialog.MDialogListener {

    private FilePickerAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private FilePickerViewModel mViewModel;
    private MPopup popup;
    private SwipeRefreshLayout refreshLayout;
    private SStore store;
    private String query = "";

    /**
     * Only the first WorkInfo is read. When it has finished and files exist, a copy is offered:
     * through the dialog when RecentWorker.isEmpty, otherwise through a 5 second snackbar whose OK
     * starts the copy. An empty result shows the "dlg_nofiles" dialog.
     */
    private Observer<List<WorkInfo>> findWorkerObserver = list -> {

        if (list == null || list.isEmpty()) return;

        WorkInfo workInfo = list.get(0);
        boolean finished = workInfo.getState().isFinished();
        // setRefresh also sets the view model's in-progress flag, which checkPermissionThenScan
        // reads so that no second scan is queued.
        if (!finished) setRefresh(true);
        else {
            setRefresh(false);

            if (isPermissionGranted) {
                if (notifyDataSetChanged()) {
                    if (RecentWorker.isEmpty) {
                        MDialog.show(this, "dlg_copy_confirm");
                    } else Snackbar.make(refreshLayout, getString(R.string.action_copy) + "?", 5000)
                            .setActionTextColor(Color.YELLOW)
                            .setAction("OK", view -> store.performRecentDBCopy())
                            .show();
                } else MDialog.show(this, "dlg_nofiles");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);

        findViewById(R.id.noFilesLL).setVisibility(View.VISIBLE);
        findViewById(R.id.pickerLL).setVisibility(View.GONE);
        findViewById(R.id.explorerLL).setVisibility(View.GONE);

        // setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // support back button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mViewModel = new ViewModelProvider(this).get(FilePickerViewModel.class);
        store = SStore.getInstance();

        mRecyclerView = findViewById(R.id.rvMain);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setVisibility(View.GONE);

        refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this::checkPermissionThenScan);

        // keep the keyboard hidden on start
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setupSearchField();

        mViewModel.subscribe(this, "action_file_list", x -> { if (isPermissionGranted) notifyDataSetChanged(); });
        mViewModel.subscribe(this, "action_loading", findWorkerObserver);

        // A scan is queued only on first creation; after recreation only the permission flag is
        // restored.
        if (savedInstanceState == null) checkPermissionThenScan();
        else isPermissionGranted = savedInstanceState.getBoolean("switch_headers", false);
    }

    /**
     * Private to the activity, despite the adapter-like name: reports whether the store list has
     * entries, shows the list or the empty view to match, creates the adapter on first use and
     * reapplies the current query.
     */
    private boolean notifyDataSetChanged() {

        boolean filesExist = store.mFileList.isNotEmpty();

        mRecyclerView.setVisibility(filesExist ? View.VISIBLE : View.GONE);
        findViewById(R.id.noFilesLL).setVisibility(filesExist ? View.GONE : View.VISIBLE);

        if (filesExist) {
            if (mAdapter == null) setupAdapter(new FilePickerAdapter());
            mAdapter.filter(query);
        }
        return filesExist;
    }

    private void setupAdapter(FilePickerAdapter adapter) {
        // Picking a row sends the MFile's orig file as a URI under "action_uri" and closes.
        if (adapter != null) adapter.setClickListener((item, position) -> {
            store.dispatch("action_uri", Uri.fromFile(item.orig));
            finish();
        });
        else if (mAdapter != null) mAdapter.setClickListener(null);

        mAdapter = adapter;
        mRecyclerView.setAdapter(mAdapter);
    }

    private void checkPermissionThenScan() {
        requestStoragePermission(() -> {
            if (!mViewModel.isFindWorkInProgress) mViewModel.scanFiles();
        });
    }

    @Override
    public void onPermissionNotGranted() {
        super.onPermissionNotGranted();
        // The swipe gesture had already started the spinner, so it is stopped when the grant is
        // refused.
        setRefresh(false);
    }

    private void setupSearchField() {
        SearchTool searchTool = findViewById(R.id.searchTool);
        searchTool.setVisibility(View.VISIBLE);
        searchTool.setSearchToolListener(searchText -> {
            query = searchText;
            // Before the adapter exists, the query is only stored; notifyDataSetChanged applies it
            // once the adapter is created.
            if (mAdapter == null) return;
            mAdapter.filter(query);
        });

        searchTool.setText(query, true);
    }

    private void setRefresh(boolean refreshing) {
        mViewModel.isFindWorkInProgress = refreshing;
        refreshLayout.setRefreshing(refreshing);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.file_picker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        View anchor = findViewById(id);

        switch (id) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.actionCopy:
                if (pickerExist()) MDialog.show(this, "dlg_copy_confirm");
                break;
            case R.id.action_sort:
                // Both actions need a filled list and an adapter; the sort popup is not opened a
                // second time while one is showing.
                if (pickerExist() && (popup == null || !popup.isShowing())) {
                    popup = MPopup.sortPopup(this, SStore.pickerSortType, this::onPopupSortSelected).show(anchor);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onPopupSortSelected(int newSort) {
        // The new sort type is kept in SStore for this run and saved as the "picker_sort"
        // preference.
        SStore.pickerSortType = newSort;
        AppContext.savePreference("picker_sort", newSort);

        synchronized (this) {
            // Sorts the adapter's list in place; the order lasts until the next filter call
            // refills that list in store order.
            Collections.sort(mAdapter.getItems(), FileUtils.getMFileComparator(newSort));
            mAdapter.notifyDataSetChanged();
        }
    }

    private boolean pickerExist() { return store.mFileList.isNotEmpty() && mAdapter != null; }

    @Override
    public void onDialogClick(String request, int which, String txtinput) {
        // Any click on the copy dialog starts the copy; which and txtinput are not checked.
        if ("dlg_copy_confirm".equals(request)) store.performRecentDBCopy();
    }

    // invoked when the activity may be temporarily destroyed, save the instance state here
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("switch_headers", isPermissionGranted);

        // call superclass to save any view hierarchy
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {

        // Releases the listener, adapter and popup tied to this activity, then unsubscribes its
        // observers from the view model.
        SearchTool searchTool = findViewById(R.id.searchTool);
        if (searchTool != null) searchTool.removeSearchToolListener();

        setupAdapter(null);
        mRecyclerView = null;

        if (popup != null) {
            popup.dismiss();
            popup = null;
        }

        mViewModel.unsubscribeFromOwner(this);

        super.onDestroy();
    }
}
