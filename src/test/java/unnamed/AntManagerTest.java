/*
 * Feeds raw ANT+ broadcast pages into AntManager.onBroadcastData and checks the readings it
 * reports. The first two tests go through the app's service registry and the shared AntLogger and
 * HeartRateMonitor singletons. They reset the logger before and after so its state does not carry
 * into other tests. The third test registers a Readings callback, connects four sensor kinds and
 * compares the full ordered list of events. That checks both the decoding and the order of
 * connect, battery and data events.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** ANT+ data pages (the radio is a stand-in: the pages are given here) become sensor readings. */
@RunWith(RobolectricTestRunner.class)
public class AntManagerTest {

	@Test
	public void heartRatePageGivesTheBeatsPerMinute() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		AntLogger.obtain().reset();
		// as the "start ANT+ heart rate" action does
		app.serviceRegistry.start(ServiceState.LoggerType.ANTLOGGER, true, false, false, false, false, false, false);
		try {
			// Page 4 of a heart-rate sensor carries the rate 72 in byte 7, and that value is
			// expected to reach HeartRateMonitor once the ANT logger is running.
			AntManager.getInstance(app).onBroadcastData(AntManager.SensorKind.PULSOMETRO, new byte[]{4, 0, 0, 0, 0, 0, 0, 72});
			assertEquals(72, HeartRateMonitor.getInstance().getRecentHeartRate());
		} finally {
			app.serviceRegistry.stop(ServiceState.LoggerType.ANTLOGGER);
			AntLogger.obtain().reset();
		}
	}

	@Test
	public void startingAnAntSensorAgainKeepsItOn() {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		AntLogger.obtain().reset();
		try {
			app.serviceRegistry.start(ServiceState.LoggerType.ANTLOGGER, true, false, false, false, false, false, false);
			// the "start ANT+ heart rate" action again, while it runs
			app.serviceRegistry.start(ServiceState.LoggerType.ANTLOGGER, true, false, false, false, false, false, false);
			// A second start while the logger is running is expected to leave both flags true.
			AppConfig config = AntLogger.obtain().context.config; // the app the logger was made in
			assertTrue(config.dimmed);
			assertTrue(config.checked);
		} finally {
			app.serviceRegistry.stop(ServiceState.LoggerType.ANTLOGGER);
			AntLogger.obtain().reset();
		}
	}

	/** Records what the decoder reports. */
	static class Readings implements AntManager.SensorCallback {
		final List<String> seen = new ArrayList<>();

		public void onBatteryStatus(AntManager.SensorKind kind, SensorValue v) {
			seen.add("battery " + kind + " " + v.level + " " + v.status + " " + v.volts);
		}

		public void onConnected(AntManager.SensorKind kind) {
			seen.add("connected " + kind);
		}

		public void onError(AntManager.ErrorKind error, AntManager.SensorKind kind) {
		}

		public void onStrideData(float speed, float distance, long strides, float cadence) {
			seen.add("stride " + speed + " " + distance + " " + strides + " " + cadence);
		}

		public void onCadenceData(float cadence, float speed, float distance, long revolutions) {
			// Speed and distance are rounded to two decimals so float noise does not change the
			// text; for example, 8.400001 prints as 8.4.
			seen.add("bike " + cadence + " " + Math.round(speed * 100) / 100f + " " + Math.round(distance * 100) / 100f + " " + revolutions);
		}

		public void onHeartRate(int bpm) {
			seen.add("hr " + bpm);
		}

		public void onTemperature(float celsius) {
			seen.add("temp " + celsius);
		}

		public void onPowerData(float power, float torque, float cadence, float speed, float distance, float accTorque, long revolutions,
								long accPower, int events, float wheelTorque, float crankTorque, float wheel, float slope) {
			seen.add("power " + power + " " + cadence + " " + accPower);
		}
	}

	@Test
	public void pagesOfEachProfileAreDecoded() {
		AntManager ant = AntManager.getInstance(RuntimeEnvironment.getApplication());
		Readings r = new Readings();
		ant.setCallback(r);
		try {
			ant.connect(AntManager.SensorKind.PULSOMETRO, new String[]{"0"});
			// The fourth argument, 2.1, is the wheel circumference in metres, which turns
			// revolutions into distance.
			ant.connect(AntManager.SensorKind.BIKE_VELOCIDAD, new String[]{"0", "0", "0", "2.1"});
			ant.connect(AntManager.SensorKind.TEMPERATURA, new String[]{"0"});
			ant.connect(AntManager.SensorKind.BIKE_POWER, new String[]{"0", "0", "0", "0", "0", "2.1"});
			// A non-numeric argument makes connect return false, and no connected event is
			// expected for BIKE_CADENCIA.
			assertTrue(!ant.connect(AntManager.SensorKind.BIKE_CADENCIA, new String[]{"x"}));

			// heart rate: byte 7 on every page; page 7 also the battery (90 %, status 2, 3.5 V)
			ant.onBroadcastData(AntManager.SensorKind.PULSOMETRO, new byte[]{(byte) 0x87, 90, (byte) 0x80, 0x23, 0, 0, 0, (byte) 180});
			ant.onBroadcastData(AntManager.SensorKind.PULSOMETRO, new byte[]{4, 0, 0, 0, 0, 0, 0, 72, 0}); // longer: read
			ant.onBroadcastData(AntManager.SensorKind.PULSOMETRO, new byte[]{4, 0, 0, 0, 0, 0, 99}); // short: dropped
			// wheel: 4 revolutions of 2.1 m in 1 s (1024 ticks), also across the 16-bit roll-over
			ant.onBroadcastData(AntManager.SensorKind.BIKE_VELOCIDAD, new byte[]{0, 0, 0, 0, 0x00, (byte) 0xFC, (byte) 0xFE, (byte) 0xFF});
			ant.onBroadcastData(AntManager.SensorKind.BIKE_VELOCIDAD, new byte[]{0, 0, 0, 0, 0x00, 0x00, 0x02, 0x00});
			// temperature page 1: -5.25 °C; common page 82: battery 3 + 128/256 V, status 3
			ant.onBroadcastData(AntManager.SensorKind.TEMPERATURA, new byte[]{1, 0, 0, 0, 0, 0, (byte) 0xF3, (byte) 0xFD});
			ant.onBroadcastData(AntManager.SensorKind.TEMPERATURA, new byte[]{82, 0, 0, 0, 0, 0, (byte) 0x80, 0x33});
			// power page 0x10: 250 W at 90 rpm; the accumulated power grows by the difference
			ant.onBroadcastData(AntManager.SensorKind.BIKE_POWER, new byte[]{0x10, 1, 0, 90, (byte) 0xE8, 0x03, (byte) 0xFA, 0});
			ant.onBroadcastData(AntManager.SensorKind.BIKE_POWER, new byte[]{0x10, 2, 0, 90, (byte) 0xE2, 0x04, (byte) 0xFA, 0});

			List<String> expected = new ArrayList<>();
			expected.add("connected PULSOMETRO");
			expected.add("battery PULSOMETRO 90 2 3.5");
			expected.add("hr 180");
			expected.add("hr 72");
			expected.add("connected BIKE_VELOCIDAD");
			expected.add("bike -1.0 -1.0 0.0 0");
			expected.add("bike -1.0 30.24 8.4 4");
			expected.add("connected TEMPERATURA");
			expected.add("temp -5.25");
			expected.add("battery TEMPERATURA -1 3 3.5");
			expected.add("connected BIKE_POWER");
			expected.add("power 250.0 90.0 0");
			expected.add("power 250.0 90.0 250");
			assertEquals(expected, r.seen);
		} finally {
			// AntManager is a shared instance, so its connections and callback are cleared for the
			// tests that follow.
			ant.closeAll();
			ant.setCallback(null);
		}
	}
}
