package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

/** Magnetic declination and field from the embedded world magnetic model. */
public class GeomagneticModelTest {

	private static java.util.Date date(int year, int month, int day) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month - 1, day, 12, 0, 0);
		return c.getTime();
	}

	@Test
	public void declinationAndFieldAtKnownPlaces() {
		GeomagneticModel model = GeomagneticModel.getInstance();
		// Colorado: about 7.5 degrees east, a field of about 51,000 nT pointing down
		FieldResult boulder = model.calculate(40.0, -105.25, 0, date(2025, 7, 1));
		assertEquals(7.6, boulder.declination, 1.0);
		assertTrue(boulder.inclination > 60 && boulder.inclination < 70);
		assertEquals(51500, boulder.totalIntensity, 2000);
		// Southern hemisphere: the field points up
		FieldResult sydney = model.calculate(-33.9, 151.2, 0, date(2025, 7, 1));
		assertEquals(12.9, sydney.declination, 1.5);
		assertTrue(sydney.inclination < -55);
		// Western Europe: west of the agonic line the declination is west (negative)
		FieldResult lisbon = model.calculate(38.7, -9.1, 0, date(2025, 7, 1));
		assertTrue(lisbon.declination < 0 && lisbon.declination > -3);
	}

	@Test
	public void decimalYearCountsTheElapsedPart() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, 0, 1, 0, 0, 0);
		assertEquals(2024.0, GeomagneticModel.toDecimalYear(c.getTime()), 1e-9);
		c.set(2024, 6, 2, 0, 0, 0);
		// 2024 is a leap year: 183 of 366 days have passed on 2 July
		assertEquals(2024.5, GeomagneticModel.toDecimalYear(c.getTime()), 0.003);
	}
}
