package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.bluetooth.BluetoothService;
import com.obdera.oruxmapsbeta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import unnamed.AntManager;
import unnamed.BleSensorLogger;
import unnamed.DataRegistry;
import unnamed.HeartRateMonitor;
import unnamed.LocationService;
import unnamed.PolylineShape;
import unnamed.PreferenceStore;
import unnamed.SensorProtocol;
import unnamed.SensorTrackPoint;
import unnamed.ServiceState;
import unnamed.TrackLogger;

/** The sensors as a user starts them from the main screen, with the devices played by Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class SensorJobsTest {

	private Aplicacion app;
	private ActivityController<ActivityMap2> screen;
	private ActivityMap2 activity;

	@Before
	public void startScreen() {
		app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT);
		Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		screen = Robolectric.buildActivity(ActivityMap2.class).setup();
		activity = screen.get();
		ShadowLooper.idleMainLooper();
	}

	@After
	public void closeScreen() {
		TrackLogger.getInstance().stopLogging(0, null, true);
		LocationService.getInstance().stop();
		app.serviceRegistry.shutdown();
		screen.pause().stop().destroy();
	}

	/** Stores settings as the settings screen does and has the app read them. */
	private void settings(Object... keysAndValues) {
		SharedPreferences.Editor e = PreferenceStore.getPreferences(app.config.placeholder).edit();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] instanceof Boolean) e.putBoolean((String) keysAndValues[i], (Boolean) keysAndValues[i + 1]);
			else e.putString((String) keysAndValues[i], (String) keysAndValues[i + 1]);
		}
		e.commit();
		PreferenceStore.refresh();
	}

	@Test
	public void antSensorsStartWithTheIdsOfTheSettings() {
		settings("ant_hrmid", "12345", "ant_bikpowerid", "678");
		AntManager ant = AntManager.getInstance(app);
		activity.onNavAction(R.id.ant);
		assertTrue(ant.isConnected(AntManager.SensorKind.PULSOMETRO));
		assertTrue(ant.isConnected(AntManager.SensorKind.BIKE_POWER));
		assertFalse(ant.isConnected(AntManager.SensorKind.PODOMETRO));
		ShadowLooper.idleMainLooper();
		// the ANT+ stand-in reports no radio
		assertEquals(app.getString(R.string.cant_use_ant), ShadowToast.getTextOfLatestToast());
		assertFalse(ant.isConnected(AntManager.SensorKind.PULSOMETRO));

		// another app asks for the power meter
		app.sendBroadcast(new Intent(app.getPackageName() + ".INTENT_START_ANT_BIKPOWER"));
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.title_connecting)));
		assertFalse(ShadowToast.showedToast(app.getString(R.string.err_not_conf)));
	}

	@Test
	public void fixesOfTheExternalBluetoothGpsAreRecorded() throws Exception {
		String mac = "00:11:22:33:44:01";
		settings("externalGps", mac);
		activity.onNavAction(R.id.nav_start_rec2);
		assertTrue(TrackLogger.getInstance().recording);
		// the receiver sends its NMEA sentences over the serial link
		BluetoothDevice receiver = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		OutputStream link = Shadows.shadowOf(receiver.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID)).getInputStreamFeeder();
		link.write(("$GPGGA,120000,4230.060,N,00312.000,W,1,08,0.9,545.4,M,46.9,M,,*5A\r\n"
				+ "$GPGGA,120001,4230.120,N,00312.000,W,1,08,0.9,546.0,M,46.9,M,,*5B\r\n"
				+ "$GPGGA,120001,4230.120,N,00312.000,W,1,08,0.9,546.0,M,46.9,M,,*59\r\n").getBytes(StandardCharsets.US_ASCII));
		link.flush();
		PolylineShape segment = TrackLogger.getInstance().getCurrentTrack().getCurrentSegment();
		for (int i = 0; i < 100 && segment.size() < 2; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("the sentence with a bad checksum is skipped", 2, segment.size());
		assertEquals(42.502, segment.lastPoint().lat, 1e-9);
		assertEquals(-3.2, segment.lastPoint().lon, 1e-9);
		assertEquals(546.0, segment.lastPoint().altitude, 1e-3);
	}

	/** A Bluetooth LE device of the settings offering one characteristic, connected as the app asks. */
	private BluetoothGattCharacteristic connect(String mac, UUID measurement) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		BluetoothGatt gatt = Shadows.shadowOf(device).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(measurement, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		c.addDescriptor(new BluetoothGattDescriptor(SensorProtocol.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(c);
		Shadows.shadowOf(gatt).addDiscoverableService(service);
		Shadows.shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		ShadowLooper.idleMainLooper();
		return c;
	}

	/** The device notifies a new value. */
	private void notify(String mac, BluetoothGattCharacteristic c, int... bytes) {
		byte[] v = new byte[bytes.length];
		for (int i = 0; i < v.length; i++) v[i] = (byte) bytes[i];
		c.setValue(v);
		BluetoothGatt gatt = Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts().get(0);
		Shadows.shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void bluetoothHeartRateIsShownCheckedAndRecorded() {
		String strap = "00:11:22:33:44:02";
		settings("heartMonitorLE", strap, "heartMonitor_minmax", true, "heartMonitor_min", "60", "heartMonitor_max", "150");
		HeartRateMonitor monitor = HeartRateMonitor.getInstance();
		DataRegistry.MetricListener shown = field -> { };
		monitor.heartStats.registerListener(shown, DataRegistry.DataKeys.PULSO.id);
		activity.onNavAction(R.id.nav_hrm);
		Intent search = Shadows.shadowOf(app).getNextStartedActivity();
		ActivityBluetoothSmartSearchDialog dialog = Robolectric.buildActivity(ActivityBluetoothSmartSearchDialog.class, search).setup().get();
		BluetoothGattCharacteristic rate = connect(strap, BleSensorLogger.HEART_RATE);
		assertEquals(ServiceState.ServiceStateValue.STARTED, BleSensorLogger.get(ServiceState.LoggerType.HEARTLOGGER).getState());
		assertTrue("the search closes once connected", dialog.isFinishing());

		notify(strap, rate, 0x00, 72);
		assertEquals("72", monitor.heartStats.getField(DataRegistry.DataKeys.PULSO).value);
		SensorTrackPoint point = (SensorTrackPoint) TrackLogger.getInstance().addFix(-3.2, 42.5, 500, System.currentTimeMillis());
		assertEquals(72f, point.getSensorValues()[0], 0f);
		long alarms = monitor.lastAlertTime;
		notify(strap, rate, 0x01, 160, 0); // a uint16 rate, above the alarm's maximum
		assertEquals(160, monitor.getRecentHeartRate());
		assertTrue(monitor.lastAlertTime > alarms);

		activity.onNavAction(R.id.nav_hrm);
		assertEquals(ServiceState.ServiceStateValue.CREATED, BleSensorLogger.get(ServiceState.LoggerType.HEARTLOGGER).getState());
	}

	@Test
	public void bluetoothSpeedCadenceAndPowerAreShown() {
		String csc = "00:11:22:33:44:03", power = "00:11:22:33:44:04";
		settings("cscLE", csc, "cycleLE", power, "units_speed", "km/h");
		activity.onNavAction(R.id.nav_csc);
		activity.onNavAction(R.id.nav_cycle);
		BluetoothGattCharacteristic wheel = connect(csc, BleSensorLogger.CSC);
		BluetoothGattCharacteristic meter = connect(power, BleSensorLogger.POWER);
		// wheel revolutions (uint32) and time (1/1024 s), crank revolutions and time: 2 turns of a 2 m wheel and 1 of the crank in 1 s
		notify(csc, wheel, 0x03, 100, 0, 0, 0, 0, 0, 50, 0, 0, 0);
		notify(csc, wheel, 0x03, 102, 0, 0, 0, 0, 4, 51, 0, 0, 4);
		assertEquals("14.4 km/h", app.broadcaster.getField(DataRegistry.DataKeys.ANTVELO).toString());
		assertEquals("60", app.broadcaster.getField(DataRegistry.DataKeys.ANT_BIKE_CADENCE).value);
		// power 250 W, accumulated energy 12 kJ
		notify(power, meter, 0x00, 0x08, 250, 0, 12, 0);
		assertEquals("250 W", app.broadcaster.getField(DataRegistry.DataKeys.CYCLEPOWER).toString());
		assertEquals("12 kJ", app.broadcaster.getField(DataRegistry.DataKeys.CYCLEACCUM_ENERGY).toString());
	}
}
