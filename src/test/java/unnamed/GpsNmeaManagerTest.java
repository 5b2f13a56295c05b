/*
 * Feeds raw NMEA and AIS sentences through the manager's handler, as a Bluetooth or USB connection
 * would. It checks the AIS events decoded and the depth and wind values published. It then checks
 * the parse helpers for unit choice, wind side, speed conversion and invalid fields. A wrong
 * checksum or a void status gives no event or value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** NMEA sentences from an external receiver: AIS messages, depth and wind. */
@RunWith(RobolectricTestRunner.class)
public class GpsNmeaManagerTest {

	@Test
	public void sentencesFromTheConnectionAreReadIntoTheirValues() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		GpsNmeaManager nmea = new GpsNmeaManager();
		nmea.updateUnits();
		nmea.createHandler(); // as the Bluetooth and USB connections deliver: message 8882
		List<AisMessageEvent> ais = new ArrayList<>();
		AisMessageEvent.Handler aisListener = ais::add;
		// Registered for the AIS topic and unregistered in the finally block, so it collects no
		// events from later tests.
		app.progressNotifier.register(AisMessageEvent.TOPIC, aisListener);
		DataRegistry.MetricListener shown = field -> { };
		app.broadcaster.registerListener(shown, DataRegistry.DataKeys.DBT.id, DataRegistry.DataKeys.TWA.id);
		try {
			for (String s : new String[]{
					"!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*5C",
					"!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*5D", // wrong checksum
					"!AIVDM,2,1,3,B,55P5TL01VIaAL@7WKO@mBplU@<PDhh000000001S;AJ::4A80?4i@E53,0*3E",
					"!AIVDM,2,2,3,B,1@0000000000000,2*55",
					"$SDDBT,7.8,f,2.4,M,1.3,F*0D",
					"$WIMWV,300.0,R,5.0,M,V*31", // not valid: skipped
					"$WIMWV,045.0,T,10.0,N,A*15"}) {
				// Each sentence goes as message 8882, with its length as arg1 and the string as
				// the object. The messages are handled only when the main looper is drained below.
				nmea.handler.obtainMessage(8882, s.length(), 0, s).sendToTarget();
			}
			ShadowLooper.idleMainLooper();

			// Two events: the valid type 1 report and the type 5 report joined from its two parts.
			// The copy with the bad checksum gives none.
			assertEquals(2, ais.size());
			NmeaParser.NmeaSentence position = ais.get(0).message;
			assertEquals(1, position.type);
			assertEquals(477553000, position.mmsi);
			assertEquals(47.58283, position.latitude, 1e-5);
			assertEquals(-122.34583, position.longitude, 1e-5);
			assertEquals(51.0, position.course, 1e-9);
			assertEquals(181.0, position.heading, 1e-9);
			NmeaParser.NmeaSentence ship = ais.get(1).message; // joined from two sentences
			assertEquals(5, ship.type);
			assertEquals(369190000, ship.mmsi);
			assertEquals("MT.MITCHELL", ship.name);

			// Depth below transducer is shown as the integer part "2", with decimals ending in
			// "40", from 2.4 m.
			assertEquals("2", app.broadcaster.getField(DataRegistry.DataKeys.DBT).value);
			assertTrue(app.broadcaster.getField(DataRegistry.DataKeys.DBT).decimals.endsWith("40"));
			// The true wind angle comes from the valid T sentence. The void R sentence leaves
			// apparent wind unset.
			assertEquals("045", app.broadcaster.getField(DataRegistry.DataKeys.TWA).value);
			assertNull(app.broadcaster.getField(DataRegistry.DataKeys.AWA));
		} finally {
			app.progressNotifier.unregister(AisMessageEvent.TOPIC, aisListener);
		}
	}

	@Test
	public void depthAndWindUnitsAndBadFields() {
		// feet 0, metres 1, fathoms 2; a missing metres field is converted from feet
		assertEquals(7.8f, NmeaParseUtils.parseDbt("$SDDBT,7.8,f,2.4,M,1.3,F*0D", (short) 0), 1e-6f);
		// Unit 2 picks the fathoms field, 1.3.
		assertEquals(1.3f, NmeaParseUtils.parseDbs("$SDDBS,7.8,f,2.4,M,1.3,F*00", (short) 2), 1e-6f);
		// With the metres field empty, 10 feet converts to 3.048 m. With every field empty the
		// result is 0.
		assertEquals(3.048f, NmeaParseUtils.parseDbt("$SDDBT,10.0,f,,M,,F*00", (short) 1), 1e-3f);
		assertEquals(0f, NmeaParseUtils.parseDbt("$SDDBT,,f,,M,,F*00", (short) 1), 0f);
		// wind from the left; speeds come back in knots
		WindReading vwr = NmeaParseUtils.parseVwr("$IIVWR,30.0,L,,N,5.1444,M,,K*00");
		// 30 degrees from the left becomes 360 - 30 = 330, and 5.1444 m/s is 10 knots.
		assertEquals(330, vwr.angle);
		assertEquals(10.0, vwr.speed, 1e-3);
		assertTrue(NmeaParseUtils.parseMwv("$WIMWV,90,R,18.52,K,A*00") instanceof ApparentWindReading);
		// 18.52 km/h is 10 knots.
		assertEquals(10.0, NmeaParseUtils.parseMwv("$WIMWV,90,R,18.52,K,A*00").speed, 1e-3);
		// An unknown reference X and an empty angle both give null.
		assertNull(NmeaParseUtils.parseMwv("$WIMWV,90,X,10,N,A*00"));
		assertNull(NmeaParseUtils.parseVwr("$IIVWR,,L,,N,,M,,K*00"));
	}
}
