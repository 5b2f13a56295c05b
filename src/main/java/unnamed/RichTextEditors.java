/*
 * Builds a multi-line, sentence-capitalised rich text editor with the description hint and at
 * least two lines. When the activity has an rt_holder container, the editor becomes that
 * container's only child and the container is shown.
 */
package unnamed;

import android.app.Activity;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obdera.oruxmapsbeta.R;
import com.onegravity.rteditor.RTEditText;

/**
 * Puts a rich text description field into a screen's rt_holder container and returns it; the
 * plain description field (Et_descrf) stays hidden.
 */
public final class RichTextEditors {

    private RichTextEditors() {
    }

    public static RTEditText setup(Activity activity) {
        return create(activity);
    }

    public static RTEditText create(Activity activity) {
        ViewGroup holder = activity.findViewById(R.id.rt_holder);
        RTEditText editor = new RTEditText(activity);
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editor.setHint(R.string.tk_descr);
        editor.setMinLines(2);
        // Without an rt_holder the editor is still returned, just attached to no view. A second
        // call replaces the editor placed before instead of adding another.
        if (holder != null) {
            holder.removeAllViews();
            holder.addView(editor, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder.setVisibility(android.view.View.VISIBLE);
        }
        return editor;
    }
}
