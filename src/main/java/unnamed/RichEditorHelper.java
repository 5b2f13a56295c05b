package unnamed;

import android.app.Activity;
import android.view.View;

import com.obdera.oruxmapsbeta.R;
import com.onegravity.rteditor.RTEditText;

/**
 * Turns on the rich (HTML) description editor a screen's layout holds, hidden, under the id
 * rt_descr. Screens that use the plain description field leave it hidden.
 */
public class RichEditorHelper {

    public static RTEditText createEditor(Activity activity) {
        RTEditText editor = activity.findViewById(R.id.rt_descr);
        editor.setVisibility(View.VISIBLE);
        editor.setRichTextEditing(true, "");
        return editor;
    }
}
