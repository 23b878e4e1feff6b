/*
 * Stand-in for the SearchTool widget library, which no registry serves: a one-line text field that
 * reports what is typed to its listener. Only the members that the app calls.
 */
package com.torratix.searchtool;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class SearchTool extends AppCompatEditText {

    public interface SearchToolListener {
        void onSearch(String text);
    }

    private SearchToolListener listener;
    private boolean silent = false;

    public SearchTool(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void afterTextChanged(Editable s) {
                if (!silent) trigger();
            }
        });
    }

    public void setSearchToolListener(SearchToolListener listener) { this.listener = listener; }

    public void removeSearchToolListener() { listener = null; }

    /**
     * Shows the text; with silent false it is reported too.
     */
    public void setText(String text, boolean silent) {
        this.silent = true;
        setText(text);
        this.silent = false;
        if (!silent) trigger();
    }

    /**
     * Reports the current text again.
     */
    public void trigger() {
        if (listener != null) listener.onSearch(getText().toString());
    }
}
