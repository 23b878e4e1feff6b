/*
 * Shows the File array the explorer supplies as rows, labels navigation rows and folders
 * differently, and reports row clicks to one listener by position. dirLevel is set by the activity
 * and read during binding, so it must match the array passed to update for the labels to be right.
 */
package com.torratix.xlssearcher.fileexplorer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torratix.xlssearcher.R;
import com.torratix.xlssearcher.utils.FileUtils;

import java.io.File;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder> {

    private ItemClickListener mClickListener;
    /**
     * Current browsing depth, written by the activity; 0 means mData holds storage roots.
     */
    int dirLevel = 0;

    private File[] mData = new File[]{};
    private LayoutInflater mInflater;

    FileListAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.row_file_list, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextViews in each row
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        File item = mData[position];
        boolean isFolder = item.isDirectory();
        String fname;

        // Storage roots show their full path, and deeper rows show only the name. Navigation rows
        // get a trailing slash: new File("/") has an empty name and shows "/", while new
        // File("../") shows "../".
        if (dirLevel == 0) fname = item.getAbsolutePath();
        else {
            fname = item.getName();
            if ((dirLevel == 1 && position == 0) || (dirLevel > 1 && position < 2)) fname = fname + "/";
        }

        holder.tvRowName.setText(fname);
        holder.tvRowParent.setVisibility(View.GONE);
        holder.tvRowSize.setVisibility(isFolder ? View.GONE : View.VISIBLE);
        holder.tvRowName.setTypeface(isFolder ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.ivRowIcon.setImageResource(isFolder ? R.drawable.ic_folder : R.mipmap.ic_launcher);

        // Rows are recycled, so the tint and the size text are set again on every bind for both
        // folders and files.
        if (isFolder) holder.ivRowIcon.setColorFilter(Color.GRAY);
        else {
            holder.ivRowIcon.setColorFilter(null);
            holder.tvRowSize.setText(FileUtils.getFileInfo(item));
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.length;
    }

    void update(File[] newData) {
        mData = newData;
        // Whole-list refresh; the given array replaces the old one as is.
        notifyDataSetChanged();
    }

    File getItem(int position) {
        return mData[position];
    }

    // stores and recycles views as they are scrolled off screen
    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivRowIcon;
        TextView tvRowParent, tvRowName, tvRowSize;

        ViewHolder(View itemView) {
            super(itemView);
            ivRowIcon = itemView.findViewById(R.id.ivRowIcon);
            tvRowParent = itemView.findViewById(R.id.tvRowParent);
            tvRowName = itemView.findViewById(R.id.tvRowName);
            tvRowSize = itemView.findViewById(R.id.tvRowInfo);
            itemView.setOnClickListener(view -> {
                if (mClickListener != null) {
                    int position = getAdapterPosition();
                    // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) while the row is
                    // unbound or its position is pending, so such clicks are dropped.
                    if (position > -1) mClickListener.onItemClick(view, position);
                }
            });
        }
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
