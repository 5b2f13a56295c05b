package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

/**
 * Opens a WhatsApp chat with a phone number in international form ("+34600111222"), with the text
 * already typed. The wa.me link opens the app when installed, else the browser.
 */
public class WhatsAppLauncher {

    public static void open(Activity activity, String phone, String text) {
        String number = phone.replaceAll("[^0-9]", "");
        Uri uri = Uri.parse("https://wa.me/" + number + "?text=" + Uri.encode(text));
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Aplicacion.instance.showToastMessage(activity.getString(R.string.error), 1);
        }
    }
}
