// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview): the look shared by the
// items of a sequence.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    public long delay = 300;
    public int maskColor = 0xdd000000;
    public int contentTextColor = 0xffffffff;
    public int dismissTextColor = 0xffffffff;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public void setContentTextColor(int color) {
        this.contentTextColor = color;
    }

    public void setDismissTextColor(int color) {
        this.dismissTextColor = color;
    }
}
