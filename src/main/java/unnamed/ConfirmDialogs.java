package unnamed;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * A question with two buttons: OK runs onConfirm, the cancel button runs onCancel. Either action
 * may be null.
 */
public class ConfirmDialogs {

    public static void show(Activity activity, Runnable onConfirm, String title, String message, String cancelText, Runnable onCancel) {
        if (activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    if (onConfirm != null) onConfirm.run();
                })
                .setNegativeButton(cancelText, (d, w) -> {
                    if (onCancel != null) onCancel.run();
                });
        if (title != null) builder.setTitle(title);
        builder.show();
    }
}
