/*
 * Chains calls onto an android.app.AlertDialog.Builder for title, view and buttons. The cancelable
 * flag and dismiss listener are also held on the wrapper and applied to the built dialog in
 * create.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Dialogs with a custom view of the storage migrator.
 */
public final class AlertDialogHelper {

    private AlertDialogHelper() {
    }

    public static class AlertDialogBuilder {
        private final AlertDialog.Builder builder;
        /**
         * Kept here and set on the dialog that create returns, not on the platform builder.
         */
        private DialogInterface.OnDismissListener onDismiss;
        private boolean cancelable = true;

        public AlertDialogBuilder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public AlertDialogBuilder setView(View view) {
            builder.setView(view);
            return this;
        }

        public AlertDialogBuilder setTitle(int resId) {
            builder.setTitle(resId);
            return this;
        }

        public AlertDialogBuilder setPositiveButton(int resId, DialogInterface.OnClickListener l) {
            builder.setPositiveButton(resId, l);
            return this;
        }

        public AlertDialogBuilder setPositiveButtonText(CharSequence text, DialogInterface.OnClickListener l) {
            builder.setPositiveButton(text, l);
            return this;
        }

        public AlertDialogBuilder setNegativeButtonText(CharSequence text, DialogInterface.OnClickListener l) {
            builder.setNegativeButton(text, l);
            return this;
        }

        /**
         * Both the platform builder and the stored flag are set. create applies the flag again to
         * the dialog, so the last call wins either way.
         */
        public AlertDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            builder.setCancelable(cancelable);
            return this;
        }

        public AlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener l) {
            this.onDismiss = l;
            return this;
        }

        /**
         * Each call builds a new dialog from the same platform builder, so settings given earlier
         * carry over to every dialog built.
         */
        public AlertDialog create() {
            AlertDialog d = builder.create();
            d.setCancelable(cancelable);
            if (onDismiss != null) d.setOnDismissListener(onDismiss);
            return d;
        }
    }
}
