package org.bradero.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Watches the edit field and turns the user's edits, measured against the text the field was
 * filled with, into insertText and deleteBackward calls on the GL view.
 */
public class TextInputWraper implements TextWatcher, TextView.OnEditorActionListener {
    private final GF2GLSurfaceView mMainView;
    private String mText = "";

    public TextInputWraper(GF2GLSurfaceView view) {
        mMainView = view;
    }

    public void setOriginText(String originText) {
        mText = originText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        int common = 0;
        while (common < mText.length() && common < text.length() && mText.charAt(common) == text.charAt(common)) {
            common++;
        }
        // What differs from the last known text is deleted, then the new part is typed.
        for (int i = common; i < mText.length(); i++) {
            mMainView.deleteBackward();
        }
        if (common < text.length()) {
            mMainView.insertText(text.substring(common));
        }
        mText = text;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v == mMainView.getTextField()) {
            // The engine ends its input on a new line.
            mMainView.insertText("\n");
            GF2GLSurfaceView.closeIMEKeyboard();
        }
        return false;
    }
}
