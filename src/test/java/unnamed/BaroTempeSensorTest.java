/*
 * Passes characteristic bytes through SensorProtocol.Listener.onValue to the BaroTempeSensor
 * handler. It then checks the pressure in SosAlarm and the temperature and humidity in the sensor.
 * The values arrive through the handler, so the main looper is idled before each check. Stopping
 * the BARO_TEMP service at the end makes the pressure unavailable again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A Bluetooth LE barometer/thermometer: the characteristics' bytes give pressure, temperature and humidity. */
@RunWith(RobolectricTestRunner.class)
public class BaroTempeSensorTest {

	@Test
	public void environmentSensorBytesGivePressureTemperatureAndHumidity() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		app.config.sticky = true; // a Bluetooth barometer set up
		app.serviceRegistry.start(ServiceState.LoggerType.BARO_TEMP);
		BaroTempeSensor sensor = BaroTempeSensor.getInstance();
		try {
			SensorProtocol.Listener protocol = new SensorProtocol.Listener();
			// what BluetoothConnection hands over from the notifications
			assertFalse(protocol.onValue(SensorProtocol.HUMIDITY, new byte[]{(byte) 0x94, 0x11}, sensor.handler)); // no temperature yet
			// Read little-endian, 0x000F7602 = 1013250 tenths of a pascal, which is checked below
			// as 1013.25 hPa.
			assertTrue(protocol.onValue(SensorProtocol.PRESSURE, new byte[]{0x02, 0x76, 0x0F, 0x00}, sensor.handler)); // 101325.0 Pa
			// 0x0866 = 2150 hundredths of a degree, and 0x1194 = 4500 gives the 45.00 % on the
			// next line.
			assertTrue(protocol.onValue(SensorProtocol.TEMPERATURE, new byte[]{0x66, 0x08}, sensor.handler)); // 21.50 °C
			assertTrue(protocol.onValue(SensorProtocol.HUMIDITY, new byte[]{(byte) 0x94, 0x11}, sensor.handler)); // 45.00 %
			ShadowLooper.idleMainLooper();

			assertEquals(1013.25, SosAlarm.getInstance().pressure, 1e-9);
			assertTrue(SosAlarm.getInstance().available);
			// The expected temperature includes config.scrollOffset, which is added to the raw
			// reading.
			assertEquals(21.5f + app.config.scrollOffset, sensor.temperature, 1e-4f);
			assertEquals(45f, sensor.humidity, 0f);

			// a negative temperature (thermo-hygrometer: sint16 0.01 °C, then humidity %)
			protocol.onValue(SensorProtocol.TEMP_HUMIDITY, new byte[]{(byte) 0x06, (byte) 0xFF, 80, 0x0B, 0x0C}, sensor.handler);
			ShadowLooper.idleMainLooper();
			assertEquals(-2.5f + app.config.scrollOffset, sensor.temperature, 1e-4f);
			assertEquals(80f, sensor.humidity, 0f);
		} finally {
			app.serviceRegistry.stop(ServiceState.LoggerType.BARO_TEMP);
		}
		assertFalse(SosAlarm.getInstance().available);
	}

	@Test
	public void unsigned16BitValuesAbove32767StayPositive() {
		// Bytes 0x40, 0x9C read little-endian give 0x9C40 = 40000, which is above 32767 and must
		// not come back negative.
		assertEquals(40000, ByteUtils.readShort(new byte[]{0x40, (byte) 0x9C}, 0));
	}
}
