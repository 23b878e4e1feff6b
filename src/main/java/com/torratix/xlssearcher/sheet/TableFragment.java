/*
 * Shows a loaded spreadsheet in an XSheetView and handles search filtering, sheet switching, row
 * popups and the saved scroll position. It subscribes to SStore channels "action_click" and
 * "action_w_work" on the view lifecycle owner, and subscribes to "action_scroll" only once the
 * drawing surface is ready. workbookObserver installs the adapter when the WorkbookWorker run
 * whose id is WorkbookWorker.uuid succeeds for the current workbookUri. The scroll position is
 * saved before filtering, switching sheets or pausing, and is restored through "action_scroll"
 * when a filter is cleared or a load ends. The needRedraw flag stops search from redrawing while
 * another step is going to redraw anyway.
 */
package com.torratix.xlssearcher.sheet;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.WorkInfo;

import com.torratix.xlssearcher.AppContext;
import com.torratix.xlssearcher.MainActivity;
import com.torratix.xlssearcher.R;
import com.torratix.xlssearcher.store.ClickInfo;
import com.torratix.xlssearcher.store.SStore;
import com.torratix.xlssearcher.store.XAdapter;
import com.torratix.xlssearcher.utils.FileUtils;
import com.torratix.xlssearcher.utils.StrUtils;
import com.torratix.xlssearcher.widget.MPopup;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TableFragment extends Fragment {
	private XSheetView sheetView;
	private XAdapter mAdapter;
	private SStore store;
	private MPopup popup;
	/**
	 * needRedraw controls the redraw at the end of search; it is cleared around steps that redraw
	 * by their own path (scroll dispatch, sheet switch) and set back afterwards.
	 */
	private boolean needRedraw = true;

	public View onCreateView(
			@NonNull LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState
	) {
		View root = inflater.inflate(R.layout.x_recycler, container, false);
		//noinspection deprecation
		setHasOptionsMenu(true);

		sheetView = root.findViewById(R.id.xrView);
		return root;
	}

	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		store = SStore.getInstance();
		// Subscriptions are tied to the view lifecycle owner; onDestroyView also removes them
		// explicitly through unsubscribeFromOwner.
		store.subscribe(getViewLifecycleOwner(), "action_click", onItemClick);
		store.subscribe(getViewLifecycleOwner(), "action_w_work", workbookObserver);
		sheetView.setXSheetViewListener(new XSheetView.XSheetViewListener() {
			@Override public void onSurfaceReady() {
				// Scroll requests are only received after the surface is ready, since
				// setScrollerPosition moves the scroller and redraws straight away.
				store.subscribe(getViewLifecycleOwner(), "action_scroll", setScrollerPosition);
			}

			@Override public void onEndDraw() {
				// Once a load has set needDisableLoading, each finished draw sends message 6 to
				// the activity handler, the same message workbookObserver sends when a run fails.
				if (MainActivity.needDisableLoading) {
					Handler handler = getMainActivity().uiHandler;
					handler.sendMessage(Message.obtain(handler, 6));
				}
			}
		});
	}

	@Override public void onResume() {
		super.onResume();
		// The search box is wired to search() and starts from the query kept in SStore.xlsQuery,
		// so the filter text survives a return to this screen.
		getMainActivity().setupSearchTool(SStore.xlsQuery, this::search);
		store.performWorkbookAction(5);
	}

	@Override public void onPause() {
		super.onPause();
		// Saves the scroll position (skipped while filtering) so it can be restored later.
		storeCurrScrollPos();
	}

	/**
	 * Handles WorkManager updates for the workbook job; only the WorkInfo whose id equals
	 * WorkbookWorker.uuid is looked at. A failure ends loading, and an out-of-memory failure also
	 * resets all workbook state. A success for the current workbookUri installs the adapter and
	 * stops the loop. Other states are skipped while isWorkbookWorkRunning is true, and the loop
	 * stops once it is false.
	 */
	private final Observer<List<WorkInfo>> workbookObserver = works -> {
		if (works == null || works.isEmpty()) return;
		for (WorkInfo workInfo : works) {
			WorkInfo.State state = workInfo.getState();
			if (!workInfo.getId().equals(WorkbookWorker.uuid)) continue;

			Data outputData = workInfo.getOutputData();
			if (state.equals(WorkInfo.State.FAILED)) {
				// WorkbookWorker writes 100500 under "key_msg" when it caught an OutOfMemoryError.
				// Other failures end the load and hide the progress bar.
				boolean oomException = outputData.getInt("key_msg", -1) == 100500;
				if (oomException) {
					// After out-of-memory, finished work is pruned and the uri, loading uri,
					// workbook and adapter state are cleared before the user is told.
					store.getWorkManager().pruneWork();

					store.isWorkbookWorkRunning = false;
					WorkbookWorker.NowLoadingUri = "";
					store.workbookUri = Uri.EMPTY;
					store.closeCurrWorkbook();
					store.resetWorkbook();

					System.gc();
					getMainActivity().toast(getString(R.string.msg_out_of_memory));
					break;
				}
				store.isWorkbookWorkRunning = false;
				getMainActivity().uiHandler.sendEmptyMessage(6);
				continue;
			} else if (!store.isWorkbookWorkRunning) {
				break;
			} else if (!state.equals(WorkInfo.State.SUCCEEDED)) continue;

			String filePath = outputData.getString("file_path");
			// A result for a different uri than the store's current one is ignored, so an older
			// load cannot replace a newer workbook.
			if (store.workbookUri.toString().equals(filePath)) {
				try {
					mAdapter = store.getAdapter();
					sheetView.setAdapter(mAdapter);
					printFileInfo();
					// In filter mode search must redraw by itself; otherwise the scroll restore
					// below dispatches "action_scroll", which redraws.
					needRedraw = SStore.filterMode;
					MainActivity.needDisableLoading = true;
					// Reapplies the kept query to the new adapter: with an empty query and filter
					// mode off, search only filters and, as needRedraw is false, skips its redraw.
					search(SStore.xlsQuery);
					if (!SStore.filterMode) restoreCurrScrollPos();
					// Stops any scroll animation left running from before the load.
					sheetView.scrollHelper.scroller.abortAnimation();
				} catch (Exception e) {
					AppContext.printXException(XException.AdapterException(e));
				}
				store.isWorkbookWorkRunning = false;
				break;
			}
		}
	};

	/**
	 * A click gives a position in the filtered list (mDataset), which is mapped to the true row
	 * index first. A long click shows that row's contents in a popup at the touch point. A short
	 * click while filtering leaves filter mode and scrolls the full sheet to that row.
	 */
	private final Observer<ClickInfo> onItemClick = info -> {
		//noinspection ConstantConditions
		if (info == null) return;
		int index = mAdapter.mDataset.get(info.index).index;
		if (info.isLong) { // Show row content
			ArrayList<String> rowContent = mAdapter.getItemContentList(index);
			// Rows are shown 1-based: index 4 gives "Row #5 content".
			String msg = "Row #" + (index + 1) + " content";
			popup = MPopup
					.simplePopup(requireActivity(), rowContent, msg, null)
					.show(sheetView, (int) info.x, (int) info.y);
		} else if (SStore.filterMode) { // Return from search => set position
			MainActivity main = getMainActivity();
			main.hideKeyboard();

			// filterMode is turned off and needRedraw cleared before the search text is emptied,
			// so a search started by that change neither restores the old position nor redraws;
			// one redraw follows the scroll.
			needRedraw = false;
			SStore.filterMode = false;
			main.searchTool.setText("", false);

			// The row's scroll offset is capped at the view's maximum: for pos 5000 and max 3200
			// the view scrolls to 3200.
			int pos = mAdapter.getPositionByIndex(index);
			int max = sheetView.getMaxScrollY();
			store.dispatch("action_scroll", new Point(0, Math.min(pos, max)));
			needRedraw = true;
			sheetView.redraw();
		}
	};

	/**
	 * Handles "action_scroll": moves the scroller, redraws, then sets needRedraw back to true.
	 */
	private final Observer<Point> setScrollerPosition = (newPos) -> {
		sheetView.scrollHelper.setScrollerPos(newPos);
		sheetView.redraw();
		needRedraw = true;
	};

	@Override public void onDestroyView() {
		// sheetView is nulled here, so saving the position and tearing down the view happen once.
		if (sheetView != null) {
			storeCurrScrollPos();
			sheetView.destroyView();
			sheetView = null;
		}
		mAdapter = null;
		store.unsubscribeFromOwner(getViewLifecycleOwner());
		if (popup != null) {
			popup.dismiss();
			popup = null;
		}
		super.onDestroyView();
	}

	/* Menu */
	@Override
	public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
		inflater.inflate(R.menu.table_fragment_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();
		// The sheet picker only acts when an adapter exists, a workbook is open and the worker has
		// finished loading; otherwise default menu handling runs.
		if (mAdapter != null && store.getXWorkbook().isWorkbookNotNull() &&
				store.workbookWorkerIsLoaded()) {
			if (id == R.id.action_sheets) {
				boolean isShowing = popup != null && popup.isShowing();
				// Tapping again while the sheet list is open does not open a second popup.
				if (!isShowing) {
					popup = MPopup
							.checkablePopup(
									getContext(), store.getXWorkbook().getSheetNames(),
									store.sheetIndex, (index) -> {
										// Picking the current sheet does nothing. Otherwise the
										// old sheet's position is saved before the index changes,
										// needRedraw is held off while workbook action 6 runs, and
										// a single redraw follows.
										if (!store.isSameSheetIndex(index)) {
											storeCurrScrollPos();
											store.dispatch("action_sheet", index);

											needRedraw = false;
											sheetView.scrollHelper.scroller.abortAnimation();
											store.performWorkbookAction(6);
											needRedraw = true;
											sheetView.redraw();
										}
									}
							)
							.show(requireActivity().findViewById(id));
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	/* /Menu */

	private String getSheetName() {
		return mAdapter.sheet.getName();
	}

	private int getSheetRowsCount() {
		return mAdapter.rowInfoArray.length;
	}

	private void storeCurrScrollPos() {
		// Nothing is saved while filtering, so the filtered list's offset never replaces the
		// stored sheet position.
		if (mAdapter != null && sheetView != null && !SStore.filterMode) {
			store.storeCurrScrollPos(sheetView.scrollHelper.getScrollerPos());
		}
	}

	private void restoreCurrScrollPos() {
		if (sheetView == null) return;
		// The stored position is applied through "action_scroll", so it only takes effect once the
		// surface subscription exists.
		Point pos = store.restoreCurrScrollPos();
		store.dispatch("action_scroll", pos);
	}

	/**
	 * Normalizes and stores the query even with no adapter, so it is applied once an adapter is
	 * set. Entering filter mode saves the sheet position first. An empty query leaves filter mode
	 * and restores that position through "action_scroll", which redraws, so the final redraw is
	 * skipped in that case. A non-empty query resets the scroller.
	 */
	private void search(@Nullable String query) {
		query = StrUtils.normalizeQuery(query);
		SStore.xlsQuery = query;
		if (mAdapter == null) return;

		boolean isEmpty = query.isEmpty();
		boolean restorePos = false;
		if (!isEmpty && !SStore.filterMode) {
			storeCurrScrollPos();
			SStore.filterMode = true;
		} else if (isEmpty && SStore.filterMode) {
			SStore.filterMode = false;
			restorePos = true;
		}
		mAdapter.filter(query);
		if (restorePos) restoreCurrScrollPos();
		if (!isEmpty) sheetView.scrollHelper.resetScrollerPos();
		if (needRedraw && !restorePos) sheetView.redraw();
	}

	@SuppressLint("SetTextI18n")
	private void printFileInfo() {
		// Fills the navigation header with the file name, file info, parent folder and the sheet's
		// row count; nothing is set when the uri has no path.
		View header = ((NavigationView) requireActivity()
				.findViewById(R.id.nav_view))
				.getHeaderView(0);
		TextView title = header.findViewById(R.id.tvCurrentFileName);
		String uriPath = store.workbookUri.getPath();
		if (uriPath != null) {
			File xlsFile = new File(uriPath);
			title.setText(xlsFile.getName());
			((TextView) header.findViewById(R.id.tvCurrentFileInfo))
					.setText(FileUtils.getFileInfo(xlsFile));
			((TextView) header.findViewById(R.id.tvCurrentFilePath))
					.setText(xlsFile.getParent());
			((TextView) header.findViewById(R.id.tvCurrentFileRowCount))
					.setText(getString(R.string.num_rows, getSheetName(), getSheetRowsCount()));
		}
	}

	private MainActivity getMainActivity() {
		return (MainActivity) requireActivity();
	}
}
