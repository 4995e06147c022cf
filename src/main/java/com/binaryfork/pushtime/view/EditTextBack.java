/*
 * Emoji-capable edit text that limits its content to 16 lines and, on a delete key press, strips a
 * trailing left-to-right mark (U+200E). Both changes rewrite the text by clearing it and appending
 * the new string.
 */
package com.binaryfork.pushtime.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.binaryfork.pushtime.utils.Dr;
import com.rockerhieu.emojicon.EmojiconEditText;

public class EditTextBack extends EmojiconEditText {

    private EditTextImeBackListener mOnImeBack;

    public EditTextBack(Context context) {
        super(context);
    }

    public EditTextBack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBack(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private static final int MAX_LINES = 16; // max 16 lines

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // When the line limit is reached, the last character the change inserted is dropped and
        // the cursor put back there; only one character is removed per change.
        if (lengthAfter > 0 && this.getLineCount() >= MAX_LINES) {
            // Typing one character at start 10 gives cut 10, that same character. Pasting five
            // characters at 10 gives cut 14, so the first four stay.
            int cut = start + lengthAfter - 1;
            this.setText("");
            // append reports the whole text as inserted, so this method runs again on the
            // rewritten text.
            this.append(text.toString().substring(0, cut) + text.toString().substring(cut + 1));
            // min keeps the cursor inside the text when it has become shorter than cut.
            this.setSelection(Math.min(cut, length()));
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        Dr.i(keyCode);
        Dr.i(KeyEvent.KEYCODE_DEL);
        // Only the key-down event acts, so a single press strips at most one mark.
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
            String text = this.getText().toString();
            Dr.i(text.endsWith("\u200e"));
            Dr.i(text);
            if (text.endsWith("\u200e")) {
                this.setText("");
                this.append(text.substring(0, text.length() - 1));
            }
        }
        // Returning false lets the key event continue its normal dispatch.
        return false;
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;
    }

    public interface EditTextImeBackListener {
        void onImeBack(EditTextBack editText, String text);
    }
}
