/*
 * Passed by PropertyDialogs.pickFillColor. a(int) paints the button with the given color and
 * stores it in the DepthCounter that the OK handler later reads; b() does nothing.
 */
package unnamed;

import android.widget.Button;

public class FillColorListener implements com.att.preference.colorpicker.a.a_2 {

    public final Button button;
    public final DepthCounter counter;

    public FillColorListener(Button button, DepthCounter counter) {
        this.button = button;
        this.counter = counter;
    }

    @Override
    public void a(int color) {
        button.setBackgroundColor(color);
        counter.value = color;
    }

    @Override
    public void b() {
    }
}
