/*
 * A PopupWindow listing text rows in a vertical container, built through three factories: a titled
 * plain list, a checkable list and a list of four sort options. The constructor inflates the
 * container and adds one row per item. Checkable rows mark the selected index, report a tapped
 * index to the listener and dismiss. The listener is cleared on dismiss, so later taps do nothing.
 * One show overload drops below an anchor; the other places the popup above or below a point
 * inside the anchor.
 */
package com.torratix.xlssearcher.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torratix.xlssearcher.R;
import com.torratix.xlssearcher.store.SStore;

import java.util.ArrayList;
import java.util.List;

public class MPopup extends PopupWindow {

    /**
     * simplePopup passes -1, which matches no row, so nothing is marked.
     */
    private int mPosition;
    private boolean mCheckable;
    private int itemLayout;
    private ViewGroup mTrack;
    private MPopupListener listener;
    private int iconColor;

    public interface MPopupListener {
        void onClick(int position);
    }

    public static MPopup simplePopup(Context context, List<String> items, String title, MPopupListener listener){
        return new MPopup(context, items, -1, false, title, listener);
    }

    public static MPopup checkablePopup(Context context, List<String> items, int selectedPosition, MPopupListener listener){
        return new MPopup(context, items, selectedPosition, true, null, listener);
    }

    public static MPopup sortPopup(Context context, int selectedPos, MPopupListener listener){
        List<String> items = new ArrayList<>();
        items.add(context.getString(R.string.sort_0));
        items.add(context.getString(R.string.sort_1));
        items.add(context.getString(R.string.sort_2));
        items.add(context.getString(R.string.sort_3));
        // The listener receives positions 0 to 3 in the order the four strings are added.
        return new MPopup(context, items, selectedPos, true, null, listener);
    }

    private MPopup(Context context, List<String> items, int selectedPosition, boolean hasCheck, String title, MPopupListener listener) {
        this.listener = listener;
        this.mPosition = selectedPosition;
        this.mCheckable = hasCheck;
        // Plain rows get no click listener in addActionItem, so a simplePopup only displays its
        // items.
        itemLayout = hasCheck ? R.layout.row_checkable_item : R.layout.row_simple;
        Resources res = context.getResources();
        iconColor = res.getColor(R.color.gray48);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_vertical, null);
        mTrack = view.findViewById(R.id.tracks);

        // size wraps the content
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        setBackgroundDrawable(new BitmapDrawable());
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setTouchable(true);
        // Focusable plus outside-touchable lets a tap outside the window close the popup.
        setFocusable(true);
        setOutsideTouchable(true);
        setContentView(view);
        setOnDismissListener(() -> {
            // Dropping the listener on dismiss stops any queued row click from reaching it and
            // releases the reference.
            this.listener = null;
        });

        TextView tvTitle = view.findViewById(R.id.tvPopupTitle);
        if (title == null) tvTitle.setVisibility(View.GONE);
        else tvTitle.setText(title);

        // add items
        for (int i = 0; i < items.size(); i++) {
            addActionItem(inflater, i, items.get(i));
        }
    }

    private void addActionItem(LayoutInflater inflater, int index, String title) {
        View view = inflater.inflate(itemLayout, null);
        TextView tv = view.findViewById(R.id.tvRowTitle);
        tv.setText(title);

        if (mCheckable) {
            ImageView imgIcon = view.findViewById(R.id.ivRowIcon);
            // Unselected rows hide the icon as INVISIBLE rather than GONE, so every title keeps
            // the same indent.
            if (index == mPosition) {
                imgIcon.setColorFilter(iconColor);
            } else {
                imgIcon.setVisibility(View.INVISIBLE);
            }
            view.setOnClickListener((v) -> {
                // The field is read once into a local, so a dismiss clearing it cannot leave a
                // null between the check and the call.
                MPopupListener current = listener;
                if (current != null) {
                    current.onClick(index);
                    dismiss();
                }
            });
            view.setFocusable(true);
            view.setClickable(true);
        }
        mTrack.addView(view);
    }

    /**
     * Show popup below the anchor
     */
    public MPopup show(View anchor) {
        // Per PopupWindow, -1 selects the default animation.
        setAnimationStyle(-1);
        showAsDropDown(anchor);
        return this;
    }

    /**
     * y is measured from the anchor's top. A point in the upper half opens downward from just
     * above it; a point lower down anchors the popup's bottom edge instead.
     */
    public MPopup show(View anchor, int x, int y) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        final int ST = 0, BT = 1;
        int height = anchor.getHeight();
        int location_y = 0;
        int pos = BT;
        if (y <= height / 2) pos = ST;

        int gravity = 0;
        int animStyle = R.style.popup_window_animation_scale_top;
        switch (pos) {
            case BT:
                gravity = Gravity.BOTTOM;
                animStyle = R.style.popup_window_animation_scale_bottom;
                // With BOTTOM gravity the offset counts up from the bottom edge: height 1000 and y
                // 700 give 300 plus SStore.DP * 30.
                location_y = (int) (height - y + SStore.DP * 30.0f);
                break;
            case ST:
                gravity = Gravity.TOP;
                // With TOP gravity the offset is a screen y: anchor top 200 and y 100 give 300
                // minus SStore.DP * 10.
                location_y = (int) (location[1] + y - SStore.DP * 10.0f);
        }

        setAnimationStyle(animStyle);
        // START makes x an offset from the left edge.
        showAtLocation(anchor, gravity | Gravity.START, x, location_y);
        return this;
    }
}
