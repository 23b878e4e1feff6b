/*
 * Lists recent files from SStore in a RecyclerView, with swipe-to-delete, a search query, a sort
 * popup and scroll restore. onActivityCreated builds the adapter and subscribes the observer to
 * "action_file_list" for the view's lifecycle. onResume and each query or sort change ask the
 * store to reload, and the observer then swaps the new list in. onPause saves the scroll spot into
 * static SStore fields. The next observed list after resume restores it, and onDestroyView unhooks
 * the helper, listener, adapter, popup and subscription.
 */
package com.torratix.xlssearcher.recent;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torratix.xlssearcher.AppContext;
import com.torratix.xlssearcher.MainActivity;
import com.torratix.xlssearcher.R;
import com.torratix.xlssearcher.database.MFile;
import com.torratix.xlssearcher.database.RecentWorker;
import com.torratix.xlssearcher.store.SStore;
import com.torratix.xlssearcher.utils.FileUtils;
import com.torratix.xlssearcher.utils.MNavUtils;
import com.torratix.xlssearcher.utils.StrUtils;
import com.torratix.xlssearcher.widget.MPopup;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */

public class RecentFragment extends Fragment {
  private SStore store;
  private RecyclerView mRecyclerView;
  private RecentAdapter rAdapter;
  private ItemTouchHelper mItemTouchHelper;
  /**
   * Set in onResume so that only the first list delivered after a resume restores the scroll spot.
   */
  private boolean rvNeedRestorePos = false;
  private MPopup popup;

  public RecentFragment() {
  }

  private final Observer<List<MFile>> recentListObserver = mFiles -> {
    final FragmentActivity activity = requireActivity();
    // The observer ignores updates unless MNavUtils.isRecent reports true for the activity.
    if (!MNavUtils.isRecent(activity)) return;

    if (mFiles != null) {
      // The picker and explorer shortcuts show only when RecentWorker.isEmpty is true.
      activity.findViewById(R.id.pickerLL).setVisibility(RecentWorker.isEmpty ? View.VISIBLE : View.GONE);
      activity.findViewById(R.id.explorerLL).setVisibility(RecentWorker.isEmpty ? View.VISIBLE : View.GONE);
      rAdapter.swapData(mFiles);
      if (rvNeedRestorePos) {
        restoreRecyclerViewPosition();
        rvNeedRestorePos = false;
      }
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.recycler_view, container, false);
    mRecyclerView = view.findViewById(R.id.rvMain);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    mRecyclerView.setHasFixedSize(true);
    // No drag directions and an onMove returning false leave only horizontal swipes in either
    // direction.
    mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0,
        ItemTouchHelper.START | ItemTouchHelper.END) {

      @Override
      public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            RecyclerView.ViewHolder target) {
        return false;
      }

      @Override
      public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        final int position = viewHolder.getAdapterPosition();
        if (position > -1) {
          // Deletes by the adapter's stable id rather than by position, and the list is refreshed
          // from the store.
          store.performRecentDBDelete(rAdapter.getItemId(position));
        }
      }

      @Override
      public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
          // Fades the row as it slides: with a 400 px row and dX of 100, alpha is 1 - 100/400 =
          // 0.75.
          float alpha = 1f - Math.abs(dX) / viewHolder.itemView.getWidth();
          viewHolder.itemView.setAlpha(alpha);
          viewHolder.itemView.setTranslationX(dX);
        }
      }
    });
    mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    setHasOptionsMenu(true);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    this.store = SStore.getInstance();
    final MainActivity activity = (MainActivity) requireActivity();
    activity.findViewById(R.id.noFilesLL).setVisibility(View.GONE);
    activity.findViewById(R.id.pickerLL).setOnClickListener(v -> activity.startFilePicker());
    activity.findViewById(R.id.explorerLL).setOnClickListener(v -> activity.startFileExplorer());

    rAdapter = new RecentAdapter();
    rAdapter.setClickListener((uri) -> {
      // A tap is dispatched only when FileUtils.localFileExist accepts the uri.
      if (FileUtils.localFileExist(uri)) store.dispatch("action_uri", uri);
    });
    rAdapter.setHasStableIds(true);
    mRecyclerView.setAdapter(rAdapter);

    // Bound to the view's lifecycle owner, so the observer stops with the view; onDestroyView also
    // unsubscribes it.
    store.subscribe(getViewLifecycleOwner(), "action_file_list", recentListObserver);
  }

  @Override
  public void onResume() {
    super.onResume();
    ((MainActivity) requireActivity()).setupSearchTool(SStore.recentQuery, query -> {
      SStore.recentQuery = StrUtils.normalizeQuery(query);
      store.performRecentDBGetAll();
    });
    // The flag is set before the reload so that the list it brings triggers the restore.
    rvNeedRestorePos = true;
    store.performRecentDBGetAll();
  }

  @Override
  public void onPause() {
    super.onPause();
    saveRecyclerViewPosition();
  }

  private void saveRecyclerViewPosition() {
    LinearLayoutManager llm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
    if (llm != null) {
      // Static SStore fields hold the spot beyond this view's life: the first visible index and
      // the pixel offset of that row's top.
      SStore.rvPosIndex = llm.findFirstVisibleItemPosition();

      View currentFirstView = mRecyclerView.getChildAt(0);
      int topView = 0;
      if (currentFirstView != null) {
        // The offset is measured from inside the top padding, which matches what
        // scrollToPositionWithOffset takes.
        topView = currentFirstView.getTop() - mRecyclerView.getPaddingTop();
      }
      SStore.rvTopView = topView;
    }
  }

  private void restoreRecyclerViewPosition() {
    // An index of -1 means nothing was visible when saved, so nothing is restored.
    if (SStore.rvPosIndex != -1) {
      LinearLayoutManager llm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
      if (llm != null) {
        llm.scrollToPositionWithOffset(SStore.rvPosIndex, SStore.rvTopView);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int itemId = item.getItemId();
    if (itemId == R.id.action_sort) {
      // Only one sort popup is built at a time. A second tap while it shows does nothing but
      // consume the event.
      final boolean isPopUp = popup != null && popup.isShowing();
      if (!isPopUp) {
        popup = MPopup.sortPopup(
            requireActivity(),
            SStore.recentSortType,
            recentSortType -> {
              // Picking the current sort does nothing; a new one is saved as "recent_sort" and the
              // list is reloaded.
              if (recentSortType != SStore.recentSortType) {
                SStore.recentSortType = recentSortType;
                AppContext.savePreference("recent_sort", recentSortType);
                store.performRecentDBGetAll();
              }
            }
        ).show(requireActivity().findViewById(itemId));
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.recent_fragment_menu, menu);
  }

  @Override
  public void onDestroyView() {
    // Teardown runs before super so the view's lifecycle owner is still available to unsubscribe.
    mItemTouchHelper.attachToRecyclerView(null);
    rAdapter.setClickListener(null);
    mRecyclerView.setAdapter(null);
    mRecyclerView = null;
    if (popup != null) {
      popup.dismiss();
      popup = null;
    }
    store.unsubscribeFromOwner(getViewLifecycleOwner());
    super.onDestroyView();
  }
}
