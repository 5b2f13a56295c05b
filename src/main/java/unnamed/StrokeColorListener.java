/*
 * Passed by PropertyDialogs.pickStrokeColor. a(int) paints the button with the given color and
 * stores it in the DepthCounter that the OK handler later reads; b() does nothing.
 */
package unnamed;

import android.widget.Button;

public class StrokeColorListener implements com.att.preference.colorpicker.a.a_2 {

    public final Button button;
    public final DepthCounter counter;

    public StrokeColorListener(Button button, DepthCounter counter) {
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
