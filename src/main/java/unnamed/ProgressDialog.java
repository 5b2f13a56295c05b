/*
 * Builder collects the message, bar maximum, cancel flags, a negative button and a cancel
 * listener; create() puts a TextView over a horizontal ProgressBar in a padded vertical layout,
 * makes the AlertDialog from it, and wraps the dialog with those two views. The wrapper's setters
 * then act on the live views, so message and progress can change while the dialog shows.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dialog with a message and a progress bar (0..max, or indeterminate).
 */
public class ProgressDialog {

    private final AlertDialog dialog;
    private final ProgressBar bar;
    private final TextView text;

    /**
     * Only Builder.create calls this, so bar and text are always the views inside this dialog's
     * layout.
     */
    private ProgressDialog(AlertDialog dialog, ProgressBar bar, TextView text) {
        this.dialog = dialog;
        this.bar = bar;
        this.text = text;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void setIndeterminate(boolean indeterminate) {
        bar.setIndeterminate(indeterminate);
    }

    public void setMessage(CharSequence message) {
        text.setText(message);
    }

    /**
     * Measured against the maximum given to the Builder, which is 100 unless setMax changed it.
     */
    public void setProgress(int progress) {
        bar.setProgress(progress);
    }

    public static class Builder {
        private final Context context;
        private final AlertDialog.Builder builder;
        private CharSequence message;
        private int max = 100;
        private boolean canceledOnTouchOutside = true;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
            this.builder = new AlertDialog.Builder(context);
        }

        /**
         * Read only in create(); to change the text of a built dialog use
         * ProgressDialog.setMessage.
         */
        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMax(int max) {
            this.max = max;
            return this;
        }

        /**
         * Given to AlertDialog.Builder here, and create() applies the stored value to the built
         * dialog as well.
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            builder.setCancelable(cancelable);
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            this.canceledOnTouchOutside = cancel;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public ProgressDialog create() {
            LinearLayout l = new LinearLayout(context);
            l.setOrientation(LinearLayout.VERTICAL);
            // 16 dp in pixels: at density 2.0 this gives 32 px of padding on each side.
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            l.setPadding(pad, pad, pad, pad);
            TextView t = new TextView(context);
            t.setText(message);
            // The horizontal style attribute gives a filling bar instead of a spinner;
            // setIndeterminate can still switch it to indeterminate.
            ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(max);
            l.addView(t);
            l.addView(bar);
            builder.setView(l);
            AlertDialog d = builder.create();
            d.setCancelable(cancelable);
            // Set on the built dialog because AlertDialog.Builder has no setter for it.
            d.setCanceledOnTouchOutside(canceledOnTouchOutside);
            return new ProgressDialog(d, bar, t);
        }
    }
}
