/*
 * Binds a list of MFile records to card_row views, filling parent, name and date text, and hands a
 * tapped row's parsed uri to one listener. swapData swaps the backing list and redraws every row.
 * Row ids come from MFile._id, so stable ids work.
 */
package com.torratix.xlssearcher.recent;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torratix.xlssearcher.R;
import com.torratix.xlssearcher.database.MFile;

import java.util.ArrayList;
import java.util.List;

public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.ViewHolder> {
  private OnListItemClick onListItemClick;
  private List<MFile> mRecentList = new ArrayList<>();

  public interface OnListItemClick {
    void onClick(Uri uri);
  }

  public void setClickListener(OnListItemClick l){
    onListItemClick = l;
  }

  /**
   * Compares references only, so passing the same list after changing it in place triggers no
   * redraw.
   */
  void swapData(List<MFile> recentList) {
    if (recentList != mRecentList) {
      mRecentList = recentList;
      notifyDataSetChanged();
    }
  }

  @Override
  public RecentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View view = inflater.inflate(R.layout.card_row, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(RecentAdapter.ViewHolder holder, int position) {
    if (mRecentList.size() > 0) {
      final MFile mFile = mRecentList.get(position);
      holder.tvRowParent.setText(mFile.parent);
      holder.tvRowName.setText(mFile.name);
      holder.tvRowInfo.setText(mFile.date);
    }
  }

  @Override
  public int getItemCount() {
    return mRecentList.size();
  }

  @Override
  public long getItemId(int position) {
    // This is the stable id for the row, which callers can use to delete by id.
    return mRecentList.get(position)._id;
  }

  public Uri getItemUri(int position) {
    return Uri.parse(mRecentList.get(position).uri);
  }

  public void reset() {
    mRecentList.clear();
  }

  /**
   * This is an inner class so its click handler can read the adapter's current listener and list.
   * The listener is read at tap time, so setting it to null silences taps.
   */
  class ViewHolder extends RecyclerView.ViewHolder {
    private TextView tvRowParent;
    private TextView tvRowName;
    private TextView tvRowInfo;

    ViewHolder(View itemView) {
      super(itemView);
      this.tvRowParent = itemView.findViewById(R.id.tvRowParent);
      this.tvRowName = itemView.findViewById(R.id.tvRowName);
      this.tvRowInfo = itemView.findViewById(R.id.tvRowInfo);
      itemView.setOnClickListener(v -> {
        if (onListItemClick != null) {
          final int position = getAdapterPosition();
          // getAdapterPosition gives -1 while the row is being removed or not yet laid out, and
          // such taps are dropped.
          if (position > -1) {
            onListItemClick.onClick(getItemUri(position));
          }
        }
      });
    }
  }
}
