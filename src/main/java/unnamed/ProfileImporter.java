package unnamed;

import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Xml;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityProfiles;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * Imports a downloaded settings profile: a preferences file in Android's XML form
 * (&lt;map&gt;&lt;string name=".."&gt;..&lt;/string&gt;&lt;boolean name=".." value=".."/&gt;...&lt;/map&gt;).
 * Its entries go into the profile store named after the file (ActivityProfiles.PREFIX + name, as
 * ActivityProfiles lists them); with append the entries are merged into what the store holds, else
 * the store is emptied first.
 */
public abstract class ProfileImporter {

    public static boolean importProfile(Uri uri, String name, boolean append) {
        String profile = name;
        int dot = profile.lastIndexOf('.');
        if (dot > 0) profile = profile.substring(0, dot);
        SharedPreferences.Editor editor = Aplicacion.instance.getSharedPreferences(ActivityProfiles.PREFIX + profile, 0).edit();
        if (!append) editor.clear();
        try (InputStream in = Aplicacion.instance.getContentResolver().openInputStream(uri)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev != XmlPullParser.START_TAG) continue;
                String tag = parser.getName();
                String key = parser.getAttributeValue(null, "name");
                if (key == null) continue;
                String value = parser.getAttributeValue(null, "value");
                switch (tag) {
                    case "string":
                        editor.putString(key, parser.nextText());
                        break;
                    case "boolean":
                        editor.putBoolean(key, Boolean.parseBoolean(value));
                        break;
                    case "int":
                        editor.putInt(key, Integer.parseInt(value));
                        break;
                    case "long":
                        editor.putLong(key, Long.parseLong(value));
                        break;
                    case "float":
                        editor.putFloat(key, Float.parseFloat(value));
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return editor.commit();
    }
}
