/*
 * Checks that PrefsHelper reads numbers saved as text or as numbers, gives the default for text it
 * can't parse or for keys it lacks, and converts and range-checks values the user entered in
 * display units.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Typed reads of settings that the screens store as text. */
@RunWith(RobolectricTestRunner.class)
public class PrefsHelperTest {

	@Test
	public void readsNumbersStoredAsTextOrNumbersAndFallsBackToDefault() {
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("helper_test", Context.MODE_PRIVATE);
		// Values of several types under separate keys, committed synchronously before any read.
		p.edit().putString("i", " 12 ").putInt("n", 7).putString("f", "12.7").putString("bad", "x")
				.putString("empty", "").putString("comma", "1,5").putLong("l", 5000000000L).commit();

		assertEquals(12, PrefsHelper.getInt(p, "i", -1));
		assertEquals(7, PrefsHelper.getInt(p, "n", -1));
		// 12.7 reads as 12, so the fraction is cut off rather than rounded.
		assertEquals(12, PrefsHelper.getInt(p, "f", -1));
		assertEquals(-1, PrefsHelper.getInt(p, "bad", -1));
		assertEquals(-1, PrefsHelper.getInt(p, "empty", -1));
		assertEquals(-1, PrefsHelper.getInt(p, "missing", -1));
		// The value exceeds the int range, so it is read back through getLong.
		assertEquals(5000000000L, PrefsHelper.getLong(p, "l", -1));
		// A comma is accepted as the decimal separator.
		assertEquals(1.5, PrefsHelper.getDouble(p, "comma", 0), 0);
		assertEquals(-2.0, PrefsHelper.getDouble(p, "bad", -2.0), 0);
	}

	@Test
	public void userUnitValuesAreConvertedAndCheckedAgainstTheRange() {
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("helper_test2", Context.MODE_PRIVATE);
		// both_v is the base-unit copy that belongs to the key both.
		p.edit().putString("d", "50").putString("both", "50").putString("both_v", "20").commit();

		// user text divided by the factor
		assertEquals(25.0, PrefsHelper.getDoubleInRange(p, "d", 1, 2, 0, 0), 1e-9);
		// the base-unit copy wins over the text
		assertEquals(20.0, PrefsHelper.getDoubleInRange(p, "both", 1, 2, 0, 0), 1e-9);
		// outside [min, max] gives the default; min == max means no range
		assertEquals(1.0, PrefsHelper.getDoubleInRange(p, "d", 1, 2, 30, 100), 0);
		assertEquals(25.0, PrefsHelper.getDoubleInRange(p, "d", 1, 2, 10, 100), 1e-9);
		assertEquals(3.0, PrefsHelper.getDoubleInRange(p, "missing", 3, 2, 0, 0), 0);
		// No d_x entry exists, so the text 50 goes through the converter: 50 * 3 = 150.
		assertEquals(150.0, PrefsHelper.getConvertedDouble(p, "d", 0, v -> v * 3, 0, 0, "_x"), 1e-9);
	}
}
