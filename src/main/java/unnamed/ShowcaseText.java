/*
 * Builds the app's guided-tour settings and its text-only tour steps, whose button shows the app's
 * OK string. The wrapper methods only forward, so every step comes from one of two constructor
 * calls.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import com.obdera.oruxmapsbeta.R;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * The app's guided-tour look and its tour steps that have only a text (closed with OK).
 */
public class ShowcaseText {

    public static ShowcaseConfig createConfig(Activity activity) {
        ShowcaseConfig config = new ShowcaseConfig();
        // Steps shown with this config wait 300 ms before they appear.
        config.setDelay(300);
        return config;
    }

    public static ShowcaseConfig defaultStyle(Activity activity) {
        return createConfig(activity);
    }

    public static MaterialShowcaseView createItem(Activity activity, View target, String text) {
        return new MaterialShowcaseView(activity, target, null, text, activity.getString(R.string.ok), null, false);
    }

    public static MaterialShowcaseView create(Activity activity, View target, String text) {
        return createItem(activity, target, text);
    }

    public static MaterialShowcaseView createRounded(Activity activity, View target, String text) {
        // Differs from createItem only in passing true as the last constructor argument.
        return new MaterialShowcaseView(activity, target, null, text, activity.getString(R.string.ok), null, true);
    }
}
