/*
 * Wraps an AlertDialog.Builder with chainable setters; cancelability and the dismiss listener are
 * held in fields and applied to the dialog that create returns.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Message dialogs of the storage migrator.
 */
public final class MessageDialogHelper {

    /**
     * No instances are made; only the nested builder is used.
     */
    private MessageDialogHelper() {
    }

    public static class MessageDialogBuilder {
        private final AlertDialog.Builder builder;
        private DialogInterface.OnDismissListener onDismiss;
        /**
         * The dialog stays cancelable unless setCancelable(false) is called.
         */
        private boolean cancelable = true;

        public MessageDialogBuilder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public MessageDialogBuilder setMessage(int resId) {
            builder.setMessage(resId);
            return this;
        }

        public MessageDialogBuilder setMessageText(CharSequence text) {
            builder.setMessage(text);
            return this;
        }

        public MessageDialogBuilder setPositiveButton(int resId, DialogInterface.OnClickListener l) {
            builder.setPositiveButton(resId, l);
            return this;
        }

        /**
         * The value is stored as well as passed to the builder, because create applies it again to
         * the built dialog.
         */
        public MessageDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            builder.setCancelable(cancelable);
            return this;
        }

        /** 1 marks a warning; the plain dialog shows every type alike. */
        public MessageDialogBuilder setDialogType(int type) {
            return this;
        }

        public MessageDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener l) {
            this.onDismiss = l;
            return this;
        }

        /**
         * Each call builds a new dialog from the builder; the dismiss listener is set only if one
         * was given.
         */
        public AlertDialog create() {
            AlertDialog d = builder.create();
            d.setCancelable(cancelable);
            if (onDismiss != null) d.setOnDismissListener(onDismiss);
            return d;
        }
    }
}
