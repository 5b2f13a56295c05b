// Stand-in for android-rteditor (com.onegravity.rteditor): a text field whose content is read and
// written as HTML (bold, italics, links... as Android's Html conversion keeps them).
package com.onegravity.rteditor;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.EditText;

import com.onegravity.rteditor.api.format.RTFormat;

public class RTEditText extends EditText {

    public RTEditText(Context context) {
        super(context);
    }

    public RTEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RTEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Turns rich editing on or off and shows content (HTML). */
    public void setRichTextEditing(boolean enabled, String content) {
        if (content == null) content = "";
        if (enabled) setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));
        else setText(content);
    }

    /** The content in the given format; HTML gives the styled text as HTML. */
    public String getText(RTFormat format) {
        if (format == RTFormat.HTML) return Html.toHtml(getText(), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
        return getText().toString();
    }
}
