/*
 * Builds the search header in code: an inner vertical layout holding a single-line search box and
 * a radio group of scope buttons labelled "All" plus the show's media types. Text changes and
 * editor actions go to OnQueryTextChangeListener, and checked changes go to
 * OnCheckedChangeListener. All code-driven changes run under mQuiet, so only user input notifies.
 * Scope buttons are matched by label, not by id, because buildScopes recreates them with new ids
 * each time. mWantsFocus records typing, so checkRequestFocus can return the focus to the box.
 */
package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.R;

/**
 * The episode list's search header: a search box and a row of scope buttons ("All" plus one per
 * media type the show has). Only user input reaches the listeners; the setters change the
 * content quietly. collapse() shrinks it to nothing, which also works inside a ListView header.
 */
public class LibsynSearchView extends LinearLayout {

    /**
     * Each scope button reports with its own id, and the ids change whenever the buttons are
     * rebuilt.
     */
    public interface OnCheckedChangeListener {
        /**
         * Called for each scope button whose checked state the user changed: the newly checked
         * one and the one unchecked by it.
         */
        void onCheckedChanged(LibsynSearchView group, int checkedId);
    }

    public interface OnQueryTextChangeListener {
        /**
         * The submit callback's return value becomes the editor action's result.
         */
        boolean onQueryTextSubmit(LibsynSearchView group, String query);
        boolean onQueryTextChange(LibsynSearchView group, String newText);
    }

    /**
     * The labels double as identifiers: setChecked, selectScope and setShow compare button text
     * against these strings.
     */
    private static final String SCOPE_ALL = "All";
    private static final String SCOPE_AUDIO = "Audio";
    private static final String SCOPE_VIDEO = "Video";
    private static final String SCOPE_PDF = "PDF";
    private static final String SCOPE_TEXT = "Text";

    /**
     * Holds the box and the scope row; collapse and expand hide and show only this inner layout.
     */
    private LinearLayout mContent;
    private EditText mSearchText;
    private RadioGroup mScopeGroup;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    private OnQueryTextChangeListener mOnQueryTextListener;
    // Set while a setter changes the views, so the listeners only hear the user.
    private boolean mQuiet;
    // The user was typing in the box; checkRequestFocus gives the focus back after a reload.
    private boolean mWantsFocus;

    public LibsynSearchView(Context context) {
        super(context);
        init(context);
    }

    public LibsynSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // 6 dp of inner padding.
        int pad = (int) (6 * getResources().getDisplayMetrics().density);

        mContent = new LinearLayout(context);
        mContent.setOrientation(VERTICAL);
        mContent.setPadding(pad, pad, pad, pad);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mSearchText = new EditText(context);
        mSearchText.setSingleLine(true);
        mSearchText.setHint(R.string.widget_search_hint);
        mSearchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mContent.addView(mSearchText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mScopeGroup = new RadioGroup(context);
        mScopeGroup.setOrientation(HORIZONTAL);
        mContent.addView(mScopeGroup, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // At first there are no types, so only "All" exists, checked, and the scope row is hidden.
        buildScopes(new ArrayList<String>());

        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text set through setText neither notifies nor marks the box as wanted.
                if (mQuiet) {
                    return;
                }
                mWantsFocus = true;
                if (mOnQueryTextListener != null) {
                    mOnQueryTextListener.onQueryTextChange(LibsynSearchView.this, s.toString());
                }
            }
        });

        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the keyboard's search or done action, or a hardware Enter key-down.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // A submit clears the wish for focus, so a reload after it doesn't pull the
                    // focus back.
                    mWantsFocus = false;
                    hideKeyboard();
                    if (mOnQueryTextListener != null) {
                        return mOnQueryTextListener.onQueryTextSubmit(LibsynSearchView.this, mSearchText.getText().toString());
                    }
                    // With no listener the action is still consumed.
                    return true;
                }
                // Other editor actions are left to the default handling.
                return false;
            }
        });
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    public void setOnQueryTextListener(OnQueryTextChangeListener listener) {
        mOnQueryTextListener = listener;
    }

    /**
     * Builds the scope buttons from the media types the show has. With only one type there is
     * nothing to choose and the scope row is hidden.
     */
    public void setShow(Show show) {
        // Buttons appear in the order Audio, Video, PDF, Text; a null show gives only "All".
        ArrayList<String> types = new ArrayList<String>();
        if (show != null) {
            if (show.hasAudio()) types.add(SCOPE_AUDIO);
            if (show.hasVideo()) types.add(SCOPE_VIDEO);
            if (show.hasPdf()) types.add(SCOPE_PDF);
            if (show.hasText()) types.add(SCOPE_TEXT);
        }
        // The label is read before the rebuild and reselected after it. If "Video" was checked and
        // the new show has only audio and PDF, "All" ends up checked.
        CharSequence current = getCheckedLabel();
        buildScopes(types);
        selectScope(current);
    }

    /**
     * Selects the scope button labelled scope ("All" for an empty or unknown scope) and sets the
     * search text.
     */
    public void setScopeAndSearchText(String scope, String text) {
        selectScope(scope);
        setText(text);
    }

    /**
     * Selects the scope button labelled label, if there is one.
     */
    public void setChecked(CharSequence label) {
        RadioButton button = findScopeButton(label);
        // An already checked button is left alone. The radio group unchecks the previous button
        // inside this same call, so both changes stay quiet.
        if (button != null && !button.isChecked()) {
            mQuiet = true;
            button.setChecked(true);
            mQuiet = false;
        }
    }

    /**
     * Sets the search text (null clears it).
     */
    public void setText(String text) {
        if (text == null) {
            text = "";
        }
        // Equal text does nothing, keeping the cursor and sending no callback.
        if (!text.equals(mSearchText.getText().toString())) {
            mQuiet = true;
            mSearchText.setText(text);
            // Puts the cursor after the new text.
            mSearchText.setSelection(text.length());
            mQuiet = false;
        }
    }

    public void collapse() {
        mContent.setVisibility(View.GONE);
    }

    public void expand() {
        mContent.setVisibility(View.VISIBLE);
    }

    /**
     * Gives the focus back to the search box if the user was typing in it (a list reload takes
     * it away).
     */
    public void checkRequestFocus() {
        // Only when the user had typed, the header and its content are visible, and the box does
        // not already have the focus.
        if (mWantsFocus && mContent.getVisibility() == View.VISIBLE && getVisibility() == View.VISIBLE
                && !mSearchText.hasFocus()) {
            mSearchText.requestFocus();
            mSearchText.setSelection(mSearchText.getText().length());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mSearchText.setEnabled(enabled);
        // The scope buttons follow the header's enabled state.
        for (int i = 0; i < mScopeGroup.getChildCount(); i++) {
            mScopeGroup.getChildAt(i).setEnabled(enabled);
        }
    }

    private void buildScopes(ArrayList<String> types) {
        // Quiet for the whole rebuild, so checking "All" below notifies no one.
        mQuiet = true;
        mScopeGroup.removeAllViews();
        ArrayList<String> labels = new ArrayList<String>();
        labels.add(SCOPE_ALL);
        labels.addAll(types);
        for (String label : labels) {
            RadioButton button = new RadioButton(getContext());
            // Each button gets a fresh generated id, which the radio group uses to track the
            // checked one.
            button.setId(View.generateViewId());
            button.setText(label);
            // New buttons take the header's current enabled state.
            button.setEnabled(isEnabled());
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!mQuiet && mOnCheckedChangeListener != null) {
                        mOnCheckedChangeListener.onCheckedChanged(LibsynSearchView.this, buttonView.getId());
                    }
                }
            });
            // Weight 1 on zero width gives every scope button the same width.
            mScopeGroup.addView(button, new RadioGroup.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        ((RadioButton) mScopeGroup.getChildAt(0)).setChecked(true);
        // The row shows only with at least two media types. With audio alone it is hidden, and
        // "All" stays checked.
        mScopeGroup.setVisibility(types.size() > 1 ? View.VISIBLE : View.GONE);
        mQuiet = false;
    }

    private void selectScope(CharSequence label) {
        // An empty or unknown label falls back to "All".
        if (findScopeButton(label) == null) {
            label = SCOPE_ALL;
        }
        setChecked(label);
    }

    private RadioButton findScopeButton(CharSequence label) {
        if (TextUtils.isEmpty(label)) {
            return null;
        }
        for (int i = 0; i < mScopeGroup.getChildCount(); i++) {
            RadioButton button = (RadioButton) mScopeGroup.getChildAt(i);
            // TextUtils.equals compares text content, so a String label matches the button's
            // CharSequence text.
            if (TextUtils.equals(button.getText(), label)) {
                return button;
            }
        }
        return null;
    }

    private CharSequence getCheckedLabel() {
        // With nothing checked the id is -1, findViewById finds no view, and null is returned.
        View checked = mScopeGroup.findViewById(mScopeGroup.getCheckedRadioButtonId());
        return checked instanceof RadioButton ? ((RadioButton) checked).getText() : null;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
        }
    }
}
