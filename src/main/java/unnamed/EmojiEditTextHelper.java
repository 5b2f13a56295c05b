/*
 * Adds emoji support to an EditText by delegating to an EmojiTextHelper built for it. That helper
 * wraps the key listener and input connection and holds the enabled flag. loadAttributes reads the
 * styled emojiCompatEnabled attribute and passes the result through setEnabled.
 */
package unnamed;

import android.content.res.TypedArray;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class EmojiEditTextHelper {
    public final EditText editText;
    public final EmojiTextHelper helper;

    public EmojiEditTextHelper(EditText editText) {
        this.editText = editText;
        this.helper = new EmojiTextHelper(editText, false);
    }

    public KeyListener wrapKeyListener(KeyListener listener) {
        return this.shouldWrapKeyListener(listener) ? this.helper.wrapKeyListener(listener) : listener;
    }

    /**
     * Number key listeners are returned unchanged; every other listener is wrapped.
     */
    public boolean shouldWrapKeyListener(KeyListener listener) {
        return !(listener instanceof NumberKeyListener);
    }

    public boolean isEnabled() {
        return this.helper.isEnabled();
    }

    public void loadAttributes(AttributeSet attrs, int defStyleAttr) {
        // Stays true when the style does not set the attribute.
        boolean enabled = true;
        TypedArray attributes = this.editText.getContext().obtainStyledAttributes(attrs, AppCompatStyleable.AppCompatTextView, defStyleAttr, 0);

        try {
            int attribute = AppCompatStyleable.AppCompatTextView_emojiCompatEnabled;
            if (attributes.hasValue(attribute)) {
                enabled = attributes.getBoolean(attribute, true);
            }
        } finally {
            // Recycled in finally, so the TypedArray is released even if reading throws.
            // setEnabled runs only after a successful read.
            attributes.recycle();
        }

        this.setEnabled(enabled);
    }

    public InputConnection wrapInputConnection(InputConnection connection, EditorInfo outAttrs) {
        return this.helper.wrapInputConnection(connection, outAttrs);
    }

    public void setEnabled(boolean enabled) {
        this.helper.setEnabled(enabled);
    }
}
