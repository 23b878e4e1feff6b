/*
 * A one-message alert dialog identified by its fragment tag. show() picks the message from the tag
 * and passes it through arguments so it survives recreation; it adds nothing if a fragment with
 * that tag already exists. The host activity must implement MDialogListener, which hears the OK
 * click along with the tag, and tags containing "confirm" also get a Cancel button.
 */
package com.torratix.xlssearcher.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torratix.xlssearcher.R;

public class MDialog extends DialogFragment {

    public static void show(AppCompatActivity activity, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();

        // Skipping when the tag is already present keeps two quick calls from stacking two
        // dialogs.
        Fragment lastInstance = fm.findFragmentByTag(tag);
        if (lastInstance == null){
            // An unknown tag leaves the message empty but still shows the dialog.
            String message = "";
            switch (tag){
                case "dlg_scan_confirm":
                    message = activity.getString(R.string.action_scan) + "?";
                    break;
                case "dlg_copy_confirm":
                    message = activity.getString(R.string.action_copy) + "?";
                    break;
                case "dlg_nofiles":
                    message = activity.getString(R.string.msg_no_files);
                    break;
            }
            MDialog dialog = new MDialog();
            Bundle args = new Bundle();
            args.putString("key_msg", message);
            dialog.setArguments(args);
            dialog.show(fm, tag);
        }
    }

    public interface MDialogListener {
        /**
         * This class passes which 0 and value null, so listeners can act on dlgTag alone.
         */
        void onDialogClick(String dlgTag, int which, String value);
    }

    private MDialogListener mListener;
    private Context context;

    @Override
    public void onAttach(@NonNull Context context) {
        // The context is kept for the builder in onCreateDialog, which runs after attachment.
        this.context = context;
        super.onAttach(context);
        try {
            mListener = (MDialogListener) context;
        } catch (ClassCastException e) {
            // A host that does not implement the listener fails at attach time, with its own name
            // in the message.
            throw new ClassCastException(context.toString()
                    + " must implement MDialogListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.app_name)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    mListener.onDialogClick(getTag(), 0, null);
                });

        Bundle args = getArguments();
        if (args != null){
            builder.setMessage(args.getString("key_msg"));
            if (getTag() != null && getTag().contains("confirm")){
                // Cancel has no listener, so Cancel, back or an outside tap closes the dialog
                // without calling onDialogClick.
                builder.setNegativeButton(android.R.string.cancel, null);
            }
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // A low dim keeps the screen behind mostly visible.
                window.setDimAmount(0.1f);
            }
        }
    }
}
