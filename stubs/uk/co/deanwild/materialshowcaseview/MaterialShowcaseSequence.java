// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview): the guided tour under
// its full names (setConfig, addSequenceItem, start); the steps work as in d.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

public class MaterialShowcaseSequence extends d {

    public MaterialShowcaseSequence(Activity activity) {
        super(activity);
    }

    public void setConfig(ShowcaseConfig config) {
        g(config);
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        d(item);
        return this;
    }

    public void start() {
        l();
    }
}
