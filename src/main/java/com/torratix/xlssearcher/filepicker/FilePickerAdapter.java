/*
 * Backs the picker list with the store's filtered file list. Each filter call refills that list
 * from the full store list, and each row then binds the name, the parent folder and the
 * modification time. Row ids come from each MFile's _id, so RecyclerView keeps rows stable across
 * refreshes. Clicks report the MFile and its position.
 */
package com.torratix.xlssearcher.filepicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torratix.xlssearcher.R;
import com.torratix.xlssearcher.database.MFile;
import com.torratix.xlssearcher.store.SStore;

import java.util.List;

public class FilePickerAdapter extends RecyclerView.Adapter<FilePickerAdapter.ViewHolder> {

    private OnListItemClick onListItemClick;
    private List<MFile> mData;

    public void setClickListener(OnListItemClick clickListener) { onListItemClick = clickListener; }

    FilePickerAdapter() {
        setHasStableIds(true);
        // mData holds whatever mFilteredFileList.getValue() returns; filter clears and refills
        // that same list.
        mData = SStore.getInstance().mFilteredFileList.getValue();
    }

    /**
     * Keeps files whose name or parent contains the query, ignoring case, and an empty query keeps
     * all. For example, "rep" matches the name "Report.xls" or the parent "/docs/Reps". On any
     * error the trace is printed, and the view still refreshes with whatever mData holds.
     */
    void filter(String query) {

        try {
            mData.clear();

            boolean isEmpty = query.isEmpty();
            String lowerQuery = query.toLowerCase();

            synchronized (this) {
                for (MFile file : SStore.getInstance().mFileList.getValue()) {
                    if (isEmpty || file.name.toLowerCase().contains(lowerQuery)
                            || file.parent.toLowerCase().contains(lowerQuery)) mData.add(file);
                }
                notifyDataSetChanged();
            }
        } catch (Throwable e) { e.printStackTrace(); notifyDataSetChanged(); }
    }

    // inflates the row layout from xml when needed
    @Override @NonNull
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        return new ViewHolder(inflater.inflate(R.layout.row_file_list, parent, false));
    }

    // binds the data to the TextViews in each row
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MFile item = mData.get(position);
        holder.tvRowName.setText(item.name);
        holder.tvRowParent.setText(item.parent);
        holder.tvRowInfo.setText(SStore.getLastModifiedStr(item.orig));
    }

    List<MFile> getItems() {
        return mData;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public long getItemId(int position) {
        // With stable ids turned on, each MFile in the list needs a distinct _id.
        return mData.get(position)._id;
    }

    // stores and recycles views as they are scrolled off screen
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvRowParent, tvRowName, tvRowInfo;

        ViewHolder(View itemView) {
            super(itemView);
            tvRowParent = itemView.findViewById(R.id.tvRowParent);
            tvRowName = itemView.findViewById(R.id.tvRowName);
            tvRowInfo = itemView.findViewById(R.id.tvRowInfo);
            itemView.setOnClickListener(view -> {
                if (onListItemClick != null) {
                    int position = getAdapterPosition();
                    // Clicks on rows with no current position (-1) are ignored.
                    if (position > -1) onListItemClick.onClick(mData.get(position), position);
                }
            });
        }
    }

    public interface OnListItemClick {
        void onClick(MFile item, int itemIndex);
    }
}
