/*
 * A base class for a named form input bound to a FormModel2. Subclasses build their Android View,
 * which getView creates once and caches, and they implement refresh and setError. printModel looks
 * up the field's value in the model by its name, so setModel must be called first. Static helpers
 * give the positive, negative and neutral buttons of a framework or AppCompat AlertDialog a red
 * selector background and 8dp side margins.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class FormField {
    protected final Context context;
    private final String name;
    private View view;
    private FormModel2 model;

    public FormField(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public static void styleAlertButton(Context context, AlertDialog dialog, int buttonType) {
        View button = dialog.getButton(buttonType);
        button.setBackgroundResource(SelectorIds.selector_red_button);
        ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
            // Converts 8 dp to pixels, truncating toward zero. At density 2.0 this gives 16.
            // Margins are set only when the button sits in a LinearLayout.
            int margin_in_pixels = (int) (8 * context.getResources().getDisplayMetrics().density);
            params.setMargins(margin_in_pixels, 0, margin_in_pixels, 0);
            button.setLayoutParams(params);
        }
    }
    /**
     * Same as styleAlertButton. The AppCompat AlertDialog is an unrelated class, so it needs its
     * own copy.
     */
    public static void styleAppCompatButton(Context context, androidx.appcompat.app.AlertDialog dialog, int buttonType) {
        View button = dialog.getButton(buttonType);
        button.setBackgroundResource(SelectorIds.selector_red_button);
        ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
            int margin_in_pixels = (int) (8 * context.getResources().getDisplayMetrics().density);
            params.setMargins(margin_in_pixels, 0, margin_in_pixels, 0);
            button.setLayoutParams(params);
        }
    }

    public static void setButtons(Context context, AlertDialog dialog){
        styleAlertButton(context, dialog, DialogInterface.BUTTON_POSITIVE);
        styleAlertButton(context, dialog, DialogInterface.BUTTON_NEGATIVE);
        styleAlertButton(context, dialog, DialogInterface.BUTTON_NEUTRAL);
    }
    public static void setButtons(Context context, androidx.appcompat.app.AlertDialog dialog){
        styleAppCompatButton(context, dialog, DialogInterface.BUTTON_POSITIVE);
        styleAppCompatButton(context, dialog, DialogInterface.BUTTON_NEGATIVE);
        styleAppCompatButton(context, dialog, DialogInterface.BUTTON_NEUTRAL);
    }

    public Context getContext() {
        return context;
    }

    public void setModel(FormModel2 model) {
        this.model = model;
    }

    public FormModel2 getModel() { return this.model; }

    public String getName() {
        return name;
    }

    /**
     * The first call builds the view. Later calls return that same View and ignore parent.
     */
    public View getView(ViewGroup parent) {
        if (view == null) {
            view = createView(parent);
        }
        return view;
    }

    public boolean isViewCreated(){
        return view!=null;
    }

    public abstract View createView(ViewGroup parent);

    public String printModel() {
        Object value = this.model.getValue(this.name);
        // An absent value prints as an empty string. Any other value is printed via toString and
        // trimmed.
        return value != null ? value.toString().trim() : "";
    }

    public abstract void refresh();

    public abstract void setError(String error);
}
