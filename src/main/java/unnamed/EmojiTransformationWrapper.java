/*
 * Wraps another TransformationMethod: text is first transformed by the wrapped method, if there is
 * one, and then run through EmojiCompat emoji processing once EmojiCompat has loaded. Focus
 * changes go to the wrapped method.
 */
package unnamed;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

public class EmojiTransformationWrapper implements TransformationMethod {
    public EmojiTransformationWrapper(TransformationMethod transform) {wrapped = transform;}
    public TransformationMethod getWrapped() {return wrapped;}
    @Override
    public CharSequence getTransformation(CharSequence source, View view) {if (view.isInEditMode()) return source; if (wrapped!=null) source = wrapped.getTransformation(source,view); if (source != null && EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) source = EmojiCompat.get().process(source); return source;}
    @Override
    public void onFocusChanged(View view, CharSequence charSequence, boolean b, int i, Rect rect) {if (wrapped!=null) wrapped.onFocusChanged(view, charSequence, b, i, rect);}
    public final TransformationMethod wrapped;
}
