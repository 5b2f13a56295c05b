package unnamed;

import androidx.fragment.app.FragmentActivity;

/**
 * Shows an information message (title and text) with an OK button.
 */
public final class InfoDialogs {

    private InfoDialogs() {
    }

    public static void show(FragmentActivity activity, String title, String message) {
        if (activity == null || activity.isFinishing()) return;
        MessageDialog.createInfo(title, message, false).showDialog(activity.getSupportFragmentManager(), "info", true);
    }
}
