/*
 * Runs the main screen: a navigation drawer, a shared search tool and a fragment host, all driven
 * through the SStore singleton. onCreate loads preferences, restores store state, then either
 * dispatches a VIEW intent's URI as "action_uri" or reopens the last table through "action_args".
 * Between onStart and onStop the activity subscribes to "action_args", which shows the table
 * fragment once storage permission is granted, and to "action_loading", which shows the progress
 * bar through uiHandler. Drawer items and onActivityResult turn picked files, settings changes and
 * back presses into store dispatches, searches or navigation.
 */
package com.torratix.xlssearcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.torratix.searchtool.SearchTool;
import com.torratix.xlssearcher.fileexplorer.FileExplorerActivity;
import com.torratix.xlssearcher.filepicker.FilePickerActivity;
import com.torratix.xlssearcher.settings.SettingsActivity;
import com.torratix.xlssearcher.sheet.WorkbookWorker;
import com.torratix.xlssearcher.store.SStore;
import com.torratix.xlssearcher.store.TableArgs;
import com.torratix.xlssearcher.utils.FileUtils;
import com.torratix.xlssearcher.utils.MNavUtils;
import com.torratix.xlssearcher.widget.MDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

public class MainActivity extends BasePermissionActivity implements MDialog.MDialogListener {

    /**
     * Cleared to false whenever message 6 hides the loading indicator.
     */
    public static boolean needDisableLoading;
    private DrawerLayout mDrawerLayout;
    private SStore store;
    /**
     * Mirrors the progress bar's visibility and is saved under "action_loading" so a recreated
     * activity shows the bar again.
     */
    private boolean isLoading = false;
    /**
     * Set by the first back press on the recent screen and cleared 2000 ms later; a second press
     * inside that window exits.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * Message 5 shows the progress bar; message 6 hides it and resets needDisableLoading. Store
     * callbacks post here rather than touching the view directly.
     */
    public Handler uiHandler = new Handler(msg -> {
        switch (msg.what) {
            case 5:
                setLoadingEnable(true);
                break;
            case 6:
                setLoadingEnable(false);
                needDisableLoading = false;
                break;
        }
        return true;
    });
    public SearchTool searchTool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The returned flag is taken as "has run before"; false leads to the first-run scan prompt
        // below.
        AppContext.isLaunched = AppContext.loadPreferences();

        store = SStore.getInstance();

        // recreate state
        boolean restored = savedInstanceState != null;
        // Restoring needs setContentView above, because setLoadingEnable looks up the progress bar
        // in the layout.
        if (restored) {
            store.restoreState(savedInstanceState);
            boolean isLoading = savedInstanceState.getBoolean("action_loading", false);
            setLoadingEnable(isLoading);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        setupNavigationDrawer(toolbar);

        searchTool = findViewById(R.id.searchTool);
        searchTool.setVisibility(View.VISIBLE);

        getWindow().setSoftInputMode(AppContext.showKeyboard);

        // first run
        if (!AppContext.isLaunched) {
            // Marked launched before the dialog opens; confirming it reaches onDialogClick, which
            // starts the file picker.
            AppContext.isLaunched = true;
            MDialog.show(this, "dlg_scan_confirm");
        }

        // CASE: fresh start without a file to view
        if (!restored && !handleIntent(getIntent())) {
            // open last document
            if (AppContext.showLastDoc) {
                TableArgs tableArgs = AppContext.getTableArgs();
                if (tableArgs != null) store.dispatch("action_args", tableArgs);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each table request first waits for storage permission. The keyboard is hidden only when
        // showTableFragment reports that it navigated.
        store.subscribe(this, "action_args", value ->
            requestStoragePermission(() -> {
                if (MNavUtils.showTableFragment(this)) hideKeyboard();
            })
        );
        // The dispatched value is ignored: this path only turns the bar on. Turning it off goes
        // through message 6.
        store.subscribe(this, "action_loading", value ->
            uiHandler.sendMessage(Message.obtain(uiHandler, 5))
        );
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops every subscription this activity owns, so store dispatches after onStop no longer
        // reach it.
        store.unsubscribeFromOwner(this);
    }

    public void setupSearchTool(String hint, SearchTool.SearchToolListener listener) {
        // The listener is installed before the text is set, so the new text goes through the new
        // listener.
        searchTool.setSearchToolListener(listener);
        searchTool.setText(hint, true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private boolean handleIntent(Intent intent) {
        String action = intent.getAction();
        // The action is compared case-insensitively; a null or non-VIEW action returns false.
        if (action == null || !action.equalsIgnoreCase(Intent.ACTION_VIEW)) return false;

        Uri uri = intent.getData();
        if (uri != null) store.dispatch("action_uri", uri);
        return true;
    }

    public void startFilePicker() {
        startActivityForResult(new Intent(this, FilePickerActivity.class), 3);
    }

    public void startFileExplorer() {
        startActivityForResult(new Intent(this, FileExplorerActivity.class), 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result of the document picker started with request code 4. A content URI is
            // converted to a file URI where possible. If it stays a content URI, a 6000 ms warning
            // snackbar is shown when the content exists; otherwise the result is dropped. Only a
            // URI that then passes localFileExist is dispatched.
            case 4: {
                if (null == data) return;
                Uri selectedFileUri = data.getData();
                if (null == selectedFileUri) return;
                if (FileUtils.isContentScheme(selectedFileUri)) {
                    selectedFileUri = FileUtils.contentUri2FileUri(this, selectedFileUri);
                    if (FileUtils.isContentScheme(selectedFileUri)) {
                        if (FileUtils.contentExist(selectedFileUri))
                            Snackbar.make(findViewById(R.id.nav_host_fragment),
                                getString(R.string.msg_content_warning, selectedFileUri.toString()), 6000).show();
                        else return;
                    }
                }
                if (FileUtils.localFileExist(selectedFileUri)) store.dispatch("action_uri", selectedFileUri);
                break;
            }
            // Settings result: preferences are reloaded. The search is re-triggered only when
            // showHeaders changed while a table is on screen.
            case 1: {
                boolean show = AppContext.showHeaders;
                AppContext.loadPreferences();
                if (show != AppContext.showHeaders && MNavUtils.isTable(this))
                    searchTool.trigger();
                break;
            }
            default:
                break;
        }
    }

    private void setupNavigationDrawer(Toolbar toolbar) {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // Opening or closing the drawer hides the soft keyboard so it does not cover the drawer or
        // the table.
        final ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                hideKeyboard();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                hideKeyboard();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Aligns the toolbar's drawer icon with whether the drawer is open right now.
        mDrawerToggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(
            item -> {
                switch (item.getItemId()) {
                    case R.id.nav_recent:
                        backToRecentAndCancelWork();
                        break;
                    case R.id.nav_saf:
                        // Opens a system document picker restricted to the Excel MIME type; its
                        // result returns under request code 4. A toast is shown if no app can
                        // handle it.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("application/vnd.ms-excel");
                        try {
                            startActivityForResult(intent, 4);
                        } catch (ActivityNotFoundException ex) {
                            toast(getString(R.string.msg_no_managers));
                        }
                        break;
                    case R.id.nav_explore:
                        startFileExplorer();
                        break;
                    case R.id.nav_scan:
                        startFilePicker();
                        break;
                    case R.id.nav_settings:
                        startActivityForResult(new Intent(this, SettingsActivity.class), 1);
                        break;
                    case R.id.nav_send:
                        // Starts an email chooser with the support address and the app name as
                        // subject; a toast is shown if no mail client exists.
                        intent = new Intent(Intent.ACTION_SEND)
                            .setType("message/rfc822")
                            .putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"})
                            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        try {
                            startActivity(Intent.createChooser(intent, getString(R.string.msg_send)));
                        } catch (ActivityNotFoundException ex) {
                            toast(getString(R.string.msg_no_clients));
                        }
                        break;
                    case R.id.nav_share:
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, "Check out this app: https://play.google.com/store/apps/details?id=com.example.app");
                        intent.setType("text/plain");
                        startActivity(Intent.createChooser(intent, getString(R.string.msg_share)));
                        break;
                }
                // Every selection closes the drawer and is reported as handled.
                closeDrawer();
                return true;
            }
        );

        View headerView = navigationView.getHeaderView(0);
        headerView.findViewById(R.id.btnCurrentFile).setOnClickListener(
            v -> {
                // Reopens the store's current workbook at its current sheet. It does nothing while
                // the store holds no URI.
                if (!store.isEmptyUri()) {
                    TableArgs tableArgs = new TableArgs(store.workbookUri, store.sheetIndex);
                    store.dispatch("action_args", tableArgs);
                    closeDrawer();
                }
            }
        );
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public void onDialogClick(String dialogTag, int which, String data) {
        if ("dlg_scan_confirm".equals(dialogTag)) {
            startFilePicker();
        }
    }

    public void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        imm.hideSoftInputFromWindow(searchTool.getWindowToken(), 0);
    }

    /**
     * Returns whether a fragment was popped. The recent fragment is the root, so it returns false
     * there, which onBackPressed reads as a request to exit. On the table fragment, running
     * workbook work is cancelled and the loading bar is hidden before the pop.
     */
    public boolean backToRecentAndCancelWork() {
        boolean isFragment = true;
        switch (MNavUtils.getFragmentId(this)) {
            case R.id.recentFragment:
                isFragment = false;
                break;
            case R.id.tableFragment:
                if (store.isWorkbookWorkRunning && WorkbookWorker.actionWorkbook) {
                    store.cancelCurrentWork();
                    uiHandler.sendEmptyMessage(6);
                }
                break;
        }
        if (isFragment) MNavUtils.popBackStack(this);
        return isFragment;
    }

    @Override
    public void onBackPressed() {
        // Order of precedence: close an open drawer, then navigate back, then require a second
        // press within 2 seconds to exit.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            // close drawer
            closeDrawer();
        } else if (!backToRecentAndCancelWork()) {
            // Finish app
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }

            this.doubleBackToExitPressedOnce = true;
            toast("Please click BACK again to exit");

            new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The store and the loading flag are written before super so both land in the same saved
        // bundle.
        store.saveState(outState);
        outState.putBoolean("action_loading", isLoading);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        searchTool.removeSearchToolListener();
        // Closes the shared recent database; RecentDB reopens it on its next query.
        store.getRepository().close();
        super.onDestroy();
    }

    private void setLoadingEnable(boolean enable) {
        isLoading = enable;
        View pb = findViewById(R.id.pbLoading);
        // Nothing happens if the current layout has no pbLoading view.
        if (null != pb) pb.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void toast(String text) {
        Toast.makeText(AppContext.getInstance(), text, Toast.LENGTH_LONG).show();
    }

}
