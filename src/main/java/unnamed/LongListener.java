/*
 * Callback that is passed a changed long value.
 */
package unnamed;

public interface LongListener {
	void onValueChanged(long newValue);
};
