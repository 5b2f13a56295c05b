/*
 * Records each selected adapter index on the spinner as its tag, boxed to Integer, for later
 * reading.
 */
package unnamed;

import com.rosemaryapp.amazingspinner.AmazingSpinner;

public final class SpinnerTagListener implements FormatSpinnerAdapter.SelectionListener {
    public final AmazingSpinner spinner;

    public SpinnerTagListener(AmazingSpinner spinner) {
        this.spinner = spinner;
    }

    @Override
    public final void onSelected(int index) {
        this.spinner.setTag(index);
    }
}
