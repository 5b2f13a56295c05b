package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.obdera.oruxmapsbeta.R;

import java.util.Arrays;

/**
 * Picks a drawing tool: the TrackOverlay modes 0..6 of entries_list_tool and, when withEdit is
 * set, 7 (edit the properties of an object). The current tool is checked; a tap tells the
 * listener its index.
 */
public final class ToolPickerDialog {

    private ToolPickerDialog() {
    }

    public static void show(Context context, DialogInterface.OnClickListener listener, int checked, boolean withEdit) {
        CharSequence[] tools = context.getResources().getTextArray(R.array.entries_list_tool);
        CharSequence[] items = tools;
        if (withEdit) {
            items = Arrays.copyOf(tools, tools.length + 1);
            items[tools.length] = context.getString(R.string.edit_obj_properties);
        }
        new ChoiceDialog2().show(context, listener, items, null, checked);
    }
}
