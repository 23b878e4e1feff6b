/*
 * Lets the user browse device storage and pick one file, then sends it to the store as a file URI
 * and closes. The adapter's dirLevel and currentDir together hold the position: level 0 lists
 * storage roots, and higher levels list currentDir's entries, folders first, behind one or two
 * navigation rows. onItemClick changes the level and directory, then update rebuilds the rows.
 * When currentDir turns out to be a file rather than a folder, update dispatches it instead of
 * listing it. Level and directory are kept across recreation through the saved instance state.
 */
package com.torratix.xlssearcher.fileexplorer;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torratix.xlssearcher.BasePermissionActivity;
import com.torratix.xlssearcher.R;
import com.torratix.xlssearcher.store.SStore;
import com.torratix.xlssearcher.utils.FileUtils;
import com.torratix.xlssearcher.utils.StorageUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

public class FileExplorerActivity extends BasePermissionActivity implements FileListAdapter.ItemClickListener {

    private static final String FILE_XLS_EXT = ".xls";

    File currentDir;
    FileListAdapter mAdapter;

    private SStore store;
    private FileFilter dirAndXLSFilter = FileUtils.getFileFilter(FILE_XLS_EXT);
    /**
     * Puts any folder before any file; two folders or two files compare by lower-cased name, so
     * "B" follows "a".
     */
    Comparator<? super File> filecomparator = (file, other) -> {
        if (file.isDirectory()) {
            if (other.isDirectory()) return file.getName().toLowerCase().compareTo(other.getName().toLowerCase());
            else return -1;
        } else if (other.isDirectory()) {
            return 1;
        } else {
            return file.getName().toLowerCase().compareTo(other.getName().toLowerCase());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explorer);

        // setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        store = SStore.getInstance();

        // support back button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // setup recycler view
        RecyclerView rvMain = findViewById(R.id.rvMain);
        rvMain.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new FileListAdapter(this);
        mAdapter.setClickListener(this);
        rvMain.setAdapter(mAdapter);

        mAdapter.dirLevel = 0;

        if (savedInstanceState != null) {
            // Keys must match onSaveInstanceState: "switch_headers" carries the permission flag,
            // "file_path" the current directory and "sheet_index" the level.
            isPermissionGranted = savedInstanceState.getBoolean("switch_headers", false);

            Serializable fpath = savedInstanceState.getSerializable("file_path");
            if (fpath != null) currentDir = (File) fpath;

            mAdapter.dirLevel = savedInstanceState.getInt("sheet_index", 0);
        }

        checkPermissionThenUpdate();
    }

    private void checkPermissionThenUpdate() {
        requestStoragePermission(this::update);
    }

    @Override
    public void onItemClick(View view, int position) {

        // Row 0 is the home entry at every level above 0, so clicking it returns to the storage
        // root list and leaves currentDir untouched.
        if (mAdapter.dirLevel > 0 && position == 0) {
            mAdapter.dirLevel = 0;
            checkPermissionThenUpdate();
            return;
        }

        // Row 1 is the "../" entry only at levels above 1; at level 1 it is a real entry and falls
        // to the else branch.
        if (mAdapter.dirLevel > 1 && position == 1) {
            mAdapter.dirLevel--;
            currentDir = currentDir.getParentFile();
        } else {
            currentDir = mAdapter.getItem(position);
            mAdapter.dirLevel++;
        }

        update();
    }

    private void update() {

        String subtitle;
        File[] dataArray;

        if (mAdapter.dirLevel == 0) {
            String[] storageDirs = StorageUtil.getStorageDirectories(this);
            int len = storageDirs.length;
            dataArray = new File[len];
            for (int i=0; i<len; i++) dataArray[i] = new File(storageDirs[i]);
            subtitle = getString(R.string.home_screen);
        } else if (currentDir.isDirectory()) {
            File[] files = currentDir.listFiles(dirAndXLSFilter);
            // listFiles returns null when the directory can't be read; an empty array lets the
            // rest of the method run unchanged.
            if (files == null) files = new File[]{};
            try {
                Arrays.sort(files, filecomparator);
            } catch (Exception e) { e.printStackTrace(); }

            int len = files.length;
            // Offset for the navigation rows: one (home) at level 1, two (home and up) deeper. For
            // example, 3 entries at level 2 give an array of 5, with the entries at indices 2 to
            // 4.
            int startIndex = mAdapter.dirLevel > 1 ? 2 : 1;
            dataArray = new File[len + startIndex];
            dataArray[0] = new File("/"); // go to home
            if (startIndex == 2) dataArray[1] = new File("../"); // go once dir up
            System.arraycopy(files, 0, dataArray, startIndex, len);

            subtitle = currentDir.getAbsolutePath();
        } else {
            // currentDir is a file: send its URI to store subscribers under "action_uri" and close
            // without touching the list.
            store.dispatch("action_uri", Uri.fromFile(currentDir));
            finish();
            return;
        }

        // display files list
        mAdapter.update(dataArray);
        ((TextView)findViewById(R.id.tvSubtitle)).setText(subtitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.file_explorer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.action_menu_home:
                // Same reset as the home row; unlike the up button, this case falls through to the
                // superclass.
                mAdapter.dirLevel = 0;
                checkPermissionThenUpdate();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // invoked when the activity may be temporarily destroyed, save the instance state here
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putBoolean("switch_headers", isPermissionGranted);
        outState.putInt("sheet_index", mAdapter.dirLevel);
        outState.putSerializable("file_path", currentDir);

        // call superclass to save any view hierarchy
        super.onSaveInstanceState(outState);
    }
}
