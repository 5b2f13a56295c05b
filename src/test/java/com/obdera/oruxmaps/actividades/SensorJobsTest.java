/*
 * Exercises the app's sensor features as a user starts them from the map's drawer and navigation
 * entries: ANT+ sensors, a Bluetooth serial GPS and marine NMEA source, Bluetooth LE heart rate,
 * cycling, barometer and tyre sensors, the phone's barometer, alert sounds, and SOS through a
 * companion app. Robolectric's shadows play each device: serial links get bytes through the
 * socket's input feeder, LE devices get a GATT service added and notifications fired by hand, and
 * scans, sensors, location and media are fed in the same way. Each test stores settings with
 * settings(), which commits and has the app re-read them, then checks toasts, the service
 * registry, the data fields shown and the recorded track. Device readers hand results to the main
 * thread, so tests idle the main looper, polling with waitFor where a thread is involved.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.bluetooth.BluetoothService;
import com.obdera.oruxmaps.mapas.VarioService;
import com.obdera.oruxmaps.utilidades.BarometerSensor;
import com.obdera.oruxmaps.utilidades.PrefManager;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import unnamed.AisMessageEvent;
import unnamed.AlertDialogBuilder;
import unnamed.AlertUtils;
import unnamed.AntManager;
import unnamed.BaroTempeSensor;
import unnamed.BleSensorLogger;
import unnamed.DataRegistry;
import unnamed.GpsNmeaManager;
import unnamed.HeartRateMonitor;
import unnamed.LocationService;
import unnamed.PolylineShape;
import unnamed.PreferenceStore;
import unnamed.SensorProtocol;
import unnamed.SensorTrackPoint;
import unnamed.ServiceState;
import unnamed.StateStore;
import unnamed.TpmsBluetoothLogger;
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
		// Location, scan and connect permissions, LE support and an enabled adapter are set for
		// every test before the screen comes up.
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
		// Recording, location and the registry's services belong to app-wide instances that
		// outlive the activity, so they are stopped before the screen is destroyed.
		TrackLogger.getInstance().stopLogging(0, null, true);
		LocationService.getInstance().stop();
		app.serviceRegistry.shutdown();
		screen.pause().stop().destroy();
	}

	/** Stores settings as the settings screen does and has the app read them. */
	private void settings(Object... keysAndValues) {
		SharedPreferences.Editor e = PreferenceStore.getPreferences(app.config.placeholder).edit();
		// Reads key, value pairs: Boolean and Float values keep their type and anything else is
		// stored as a String, so numbers meant as text are passed as strings, e.g.
		// heartMonitor_min "60". An odd count fails on the last key with an index out of bounds.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			Object v = keysAndValues[i + 1];
			if (v instanceof Boolean) e.putBoolean((String) keysAndValues[i], (Boolean) v);
			else if (v instanceof Float) e.putFloat((String) keysAndValues[i], (Float) v);
			else e.putString((String) keysAndValues[i], (String) v);
		}
		// commit writes at once; refresh makes the app re-read its cached preferences before the
		// action under test.
		e.commit();
		PreferenceStore.refresh();
	}

	@Test
	public void bluetoothSensorsWithNoDeviceSayNotConfigured() {
		// Parallel arrays: each entry with no device in the settings must give the not-configured
		// toast and leave its registry slot empty; reset clears the toast so each round checks its
		// own.
		int[] ids = {R.id.nav_csc, R.id.nav_cycle, R.id.nav_baro_temp};
		ServiceState.LoggerType[] types = {ServiceState.LoggerType.CADENCESPEED, ServiceState.LoggerType.CYCLE_POWER, ServiceState.LoggerType.BARO_TEMP};
		for (int i = 0; i < ids.length; i++) {
			activity.onNavAction(ids[i]);
			ShadowLooper.idleMainLooper();
			assertEquals(app.getString(R.string.err_not_conf), ShadowToast.getTextOfLatestToast());
			assertTrue("nothing started", app.serviceRegistry.getServices().get(types[i].ordinal()) == null);
			ShadowToast.reset();
		}
	}

	@Test
	public void antSensorsStartWithTheIdsOfTheSettings() {
		// Ids only for the heart monitor and the power meter, so the foot pod stays off.
		settings("ant_hrmid", "12345", "ant_bikpowerid", "678");
		AntManager ant = AntManager.getInstance(app);
		activity.onNavAction(R.id.ant);
		// Connection state is set as soon as the entry runs, before the looper delivers the
		// outcome.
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
		// externalGps names the Bluetooth receiver by MAC; starting to record then reads its
		// fixes.
		settings("externalGps", mac);
		activity.onNavAction(R.id.nav_start_rec2);
		assertTrue(TrackLogger.getInstance().recording);
		// the receiver sends its NMEA sentences over the serial link
		send(mac, "$GPGGA,120000,4230.060,N,00312.000,W,1,08,0.9,545.4,M,46.9,M,,*5A",
				"$GPGGA,120001,4230.120,N,00312.000,W,1,08,0.9,546.0,M,46.9,M,,*5B",
				"$GPGGA,120001,4230.120,N,00312.000,W,1,08,0.9,546.0,M,46.9,M,,*59");
		PolylineShape segment = TrackLogger.getInstance().getCurrentTrack().getCurrentSegment();
		// waitFor does not fail on timeout; the assertions below do.
		waitFor(() -> segment.size() == 2);
		assertEquals("the sentence with a bad checksum is skipped", 2, segment.size());
		// 4230.060 N is 42 deg 30.060 min = 42.501, and 4230.120 N is 42 + 30.12 / 60 = 42.502;
		// 00312.000 W is 3 deg 12 min = 3.2, negative for west. The third sentence repeats the
		// second with another checksum and is dropped, leaving two points.
		assertEquals(42.502, segment.lastPoint().lat, 1e-9);
		assertEquals(-3.2, segment.lastPoint().lon, 1e-9);
		assertEquals(546.0, segment.lastPoint().altitude, 1e-3);
	}

	@Test
	public void externalGpsLostWhileRecordingSoundsTheAlarmAndTheInternalGpsGoesOn() throws Exception {
		String mac = "00:11:22:33:44:01";
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		settings("externalGps", mac, "app_ringtone", sound.toString());
		// Registers the ringtone's media so the alarm can play without a real file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
		BluetoothSocket link = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
		// blockConnect keeps the socket's connect waiting; closing the socket after recording
		// starts makes that pending connect fail, as with a receiver out of reach.
		Shadows.shadowOf(link).blockConnect();
		LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Clears AlertUtils' current ringtone, so the non-null check below proves this test's
		// alarm played.
		ReflectionHelpers.setStaticField(AlertUtils.class, "current", null);

		activity.onNavAction(R.id.nav_start_rec2);
		link.close(); // the receiver is out of reach: the connection cannot be made
		// Up to 2 s for the location service to give up the external receiver.
		for (int i = 0; i < 100 && LocationService.getInstance().external; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(ShadowToast.showedToast(app.getString(R.string.bt_not_con)));
		assertNotNull("the alarm sound", ReflectionHelpers.getStaticField(AlertUtils.class, "current"));
		assertFalse(LocationService.getInstance().external);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(42.5);
		fix.setLongitude(-3.2);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		// The internal GPS provider was enabled above, so this fix after the fall-back becomes the
		// segment's first point.
		Shadows.shadowOf(gps).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		PolylineShape segment = TrackLogger.getInstance().getCurrentTrack().getCurrentSegment();
		assertEquals("recorded from the internal GPS", 1, segment.size());
	}

	@Test
	public void secondAlertAtFullVolumeWithinFiveSecondsPutsTheVolumeBack() {
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		// volume_max makes alerts play at full volume and put the earlier volume back afterwards.
		settings("volume_max", true);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The first play's volume is restored within 5 s; the stream is then set to 3. Two plays 1
		// s apart follow: the second starts while the first still has full volume, so it must not
		// keep that full volume as the one to restore, and after 10 s the stream must read 3.
		AlertUtils.play(sound.toString());
		int stream = ReflectionHelpers.<android.media.Ringtone>getStaticField(AlertUtils.class, "current").getStreamType();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // the first alert's volume is back
		am.setStreamVolume(stream, 3, 0);
		AlertUtils.play(sound.toString());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		AlertUtils.play(sound.toString());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(3, am.getStreamVolume(stream));
	}

	/** A serial (SPP) Bluetooth device sends text lines. */
	private static void send(String mac, String... lines) throws Exception {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		// The input feeder supplies what the app reads from the device; each line, the last
		// included, ends in CR LF so the reader sees it complete.
		OutputStream link = Shadows.shadowOf(device.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID)).getInputStreamFeeder();
		link.write((String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.US_ASCII));
		link.flush();
	}

	/** Waits (up to 2 s) for what the link's reader thread hands to the main thread. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 100 rounds of 20 ms, sleeping before each idle; it never asserts, so callers check
		// afterwards.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/** A Bluetooth LE device of the settings offering one characteristic, connected as the app asks. */
	private BluetoothGattCharacteristic connect(String mac, UUID measurement) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		// The app must already have called connectGatt for this device, so the first recorded GATT
		// is the one it uses.
		BluetoothGatt gatt = Shadows.shadowOf(device).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(measurement, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		// The client configuration descriptor is the one the app writes to turn notifications on.
		c.addDescriptor(new BluetoothGattDescriptor(SensorProtocol.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(c);
		Shadows.shadowOf(gatt).addDiscoverableService(service);
		// Reporting the connection sets off the app's service discovery and notification setup,
		// which idling runs.
		Shadows.shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		ShadowLooper.idleMainLooper();
		return c;
	}

	/** The device notifies a new value. */
	private void notify(String mac, BluetoothGattCharacteristic c, int... bytes) {
		byte[] v = new byte[bytes.length];
		// Each int is cast to a byte, so values up to 255 such as 160 can be written as plain
		// ints.
		for (int i = 0; i < v.length; i++) v[i] = (byte) bytes[i];
		c.setValue(v);
		BluetoothGatt gatt = Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts().get(0);
		// Calls the app's GATT callback directly, as a notification from the device would.
		Shadows.shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void bluetoothHeartRateIsShownCheckedAndRecorded() {
		String strap = "00:11:22:33:44:02";
		// Alarm limits 60 to 150 bpm, as strings since settings() stores them with putString.
		settings("heartMonitorLE", strap, "heartMonitor_minmax", true, "heartMonitor_min", "60", "heartMonitor_max", "150");
		HeartRateMonitor monitor = HeartRateMonitor.getInstance();
		DataRegistry.MetricListener shown = field -> { };
		// A listener on the pulse field, as a view showing it would register.
		monitor.heartStats.registerListener(shown, DataRegistry.DataKeys.PULSO.id);
		activity.onNavAction(R.id.nav_hrm);
		// The entry opens the LE device search screen, which must close once the device connects.
		Intent search = Shadows.shadowOf(app).getNextStartedActivity();
		ActivityBluetoothSmartSearchDialog dialog = Robolectric.buildActivity(ActivityBluetoothSmartSearchDialog.class, search).setup().get();
		BluetoothGattCharacteristic rate = connect(strap, BleSensorLogger.HEART_RATE);
		assertEquals(ServiceState.ServiceStateValue.STARTED, BleSensorLogger.get(ServiceState.LoggerType.HEARTLOGGER).getState());
		assertTrue("the search closes once connected", dialog.isFinishing());

		// Flags 0x00: an 8-bit rate of 72 bpm, shown and then stored in the first sensor value of
		// the next recorded point.
		notify(strap, rate, 0x00, 72);
		assertEquals("72", monitor.heartStats.getField(DataRegistry.DataKeys.PULSO).value);
		SensorTrackPoint point = (SensorTrackPoint) TrackLogger.getInstance().addFix(-3.2, 42.5, 500, System.currentTimeMillis());
		assertEquals(72f, point.getSensorValues()[0], 0f);
		long alarms = monitor.lastAlertTime;
		// Flags 0x01: the rate is a little-endian uint16, 160 + 0 x 256 = 160, over the 150
		// maximum, so lastAlertTime moves forward.
		notify(strap, rate, 0x01, 160, 0); // a uint16 rate, above the alarm's maximum
		assertEquals(160, monitor.getRecentHeartRate());
		assertTrue(monitor.lastAlertTime > alarms);

		// The same entry a second time disconnects, leaving the logger CREATED.
		activity.onNavAction(R.id.nav_hrm);
		assertEquals(ServiceState.ServiceStateValue.CREATED, BleSensorLogger.get(ServiceState.LoggerType.HEARTLOGGER).getState());
	}

	@Test
	public void bluetoothSpeedCadenceAndPowerAreShown() {
		String csc = "00:11:22:33:44:03", power = "00:11:22:33:44:04";
		// units_speed km/h sets the format of the speed field checked below.
		settings("cscLE", csc, "cycleLE", power, "units_speed", "km/h");
		activity.onNavAction(R.id.nav_csc);
		activity.onNavAction(R.id.nav_cycle);
		BluetoothGattCharacteristic wheel = connect(csc, BleSensorLogger.CSC);
		BluetoothGattCharacteristic meter = connect(power, BleSensorLogger.POWER);
		// wheel revolutions (uint32) and time (1/1024 s), crank revolutions and time: 2 turns of a 2 m wheel and 1 of the crank in 1 s
		notify(csc, wheel, 0x03, 100, 0, 0, 0, 0, 0, 50, 0, 0, 0);
		// Against the first notification: wheel revolutions 100 to 102, wheel time bytes 0,0 to
		// 0,4, i.e. 0 to 1024 ticks = 1 s, and crank 50 to 51 in the same 1 s. With a 2 m wheel
		// that is 4 m/s = 14.4 km/h, and one crank turn a second is 60 rpm.
		notify(csc, wheel, 0x03, 102, 0, 0, 0, 0, 4, 51, 0, 0, 4);
		assertEquals("14.4 km/h", app.broadcaster.getField(DataRegistry.DataKeys.ANTVELO).toString());
		assertEquals("60", app.broadcaster.getField(DataRegistry.DataKeys.ANT_BIKE_CADENCE).value);
		// power 250 W, accumulated energy 12 kJ
		notify(power, meter, 0x00, 0x08, 250, 0, 12, 0);
		// Flags 0x00, 0x08 mark accumulated energy as present; then power 250 + 0 x 256 = 250 W
		// and energy 12 + 0 x 256 = 12 kJ.
		assertEquals("250 W", app.broadcaster.getField(DataRegistry.DataKeys.CYCLEPOWER).toString());
		assertEquals("12 kJ", app.broadcaster.getField(DataRegistry.DataKeys.CYCLEACCUM_ENERGY).toString());
	}

	@Test
	public void barometerGivesVerticalSpeedAndTheRecordedAltitude() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// A pressure sensor added to the shadow SensorManager for the app to register with.
		Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
		Shadows.shadowOf(sensors).addSensor(barometer);
		LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With gps_barometer on, the recorded altitude comes from the barometer rather than the
		// fix, as the 320 m fix recorded at 500 m shows.
		settings("vario_on", true, "gps_barometer", true);
		app.serviceRegistry.start(); // as at the app's start
		activity.onNavAction(R.id.nav_start_rec2);
		// Two readings 1 s apart (timestamps in ns): 1000 then 999 hPa. Falling pressure reads as
		// climbing, and 8.4 m/s is the app's height for that 1 hPa drop.
		for (int s = 1; s <= 2; s++) {
			Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(barometer)
					.setValues(new float[]{1001f - s}).setTimestamp(s * 1_000_000_000L).build());
		}
		assertEquals("climbing 1 hPa a second", "8.4 m/s", app.broadcaster.getField(DataRegistry.DataKeys.VELOCIDAD_VERTICAL).toString());

		// set to the altitude of a known place, then a GPS fix is recorded at the barometer's altitude
		activity.onNavAction(R.id.baro_cal);
		// Calibration: entering 500 m sets the reference pressure pstb, which must also be saved
		// in the settings.
		AlertDialogBuilder dialog = (AlertDialogBuilder) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.Et_alt_bar)).setText("500");
		dialog.confirmButton.performClick();
		assertEquals(BarometerSensor.getMySensorManager().getPstb(), PrefManager.getSettings(null).getFloat("pstb", 0), 0.01);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(42.5);
		fix.setLongitude(-3.2);
		fix.setAltitude(320);
		fix.setTime(System.currentTimeMillis());
		Shadows.shadowOf(gps).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		assertEquals(500, TrackLogger.getInstance().getCurrentTrack().getCurrentSegment().lastPoint().altitude, 0.1);

		activity.onNavAction(R.id.nav_vario);
		// The vario entry toggles the service off, after which it no longer listens to the sensor.
		assertFalse(Shadows.shadowOf(sensors).hasListener(VarioService.getTrackingService()));
	}

	@Test
	public void tireSensorsAreShownAndLowPressureRaisesTheAlarm() {
		String tire = "00:11:22:33:44:05";
		// The alarm threshold is a Float, so settings() stores it with putFloat.
		settings("tpms1LE", tire, "press_alarm0", 230000f);
		TpmsBluetoothLogger tpms = TpmsBluetoothLogger.Holder.getInstance();
		DataRegistry.MetricListener shown = field -> { };
		tpms.dataStore.registerListener(shown, DataRegistry.DataKeys.TPMS_P1.id, DataRegistry.DataKeys.TPMS_T1.id);
		// the sensor advertises its name and, in its manufacturer data, 220000 Pa and 25.50 °C
		byte[] ad = {6, 0x09, 'T', 'P', 'M', 'S', '1', 19, (byte) 0xFF, 0x01, 0x00, 0, 0, 0, 0, 0, 0, 0x60, 0x5B, 0x03, 0,
				(byte) 0xF6, 0x09, 0, 0, 0, 0};
		// ScanRecord.parseFromBytes is hidden, so it is called by reflection; the result is queued
		// on the shadow LE scanner for the tyre entry's scan to find.
		ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ReflectionHelpers.ClassParameter.from(byte[].class, ad));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Shadows.shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(tire), record, -60, 0));
		activity.onNavAction(R.id.nav_tpms);
		ShadowLooper.idleMainLooper();
		DataRegistry.DataField pressure = tpms.dataStore.getField(DataRegistry.DataKeys.TPMS_P1);
		// 220000 Pa shows as 220 and 25.50 °C as 25; 220000 is below the 230000 threshold, so the
		// field turns red and an alert time is recorded.
		assertEquals("220", pressure.value);
		assertEquals("25", tpms.dataStore.getField(DataRegistry.DataKeys.TPMS_T1).value);
		assertEquals("under press_alarm0", Color.RED, pressure.color);
		assertTrue(tpms.lastAlertTime > 0);
	}

	@Test
	public void bluetoothBarometerIsShown() {
		String station = "00:11:22:33:44:06";
		settings("barteLE", station);
		activity.onNavAction(R.id.nav_baro_temp);
		BluetoothGattCharacteristic pressure = connect(station, SensorProtocol.PRESSURE);
		notify(station, pressure, 0x02, 0x76, 0x0F, 0x00); // 101325.0 Pa
		// 101325 Pa is 1013.25 mbar, shown with one decimal and a grouping comma as 1,013.3.
		assertEquals("1,013.3 mbar", app.broadcaster.getField(DataRegistry.DataKeys.BAROMETRO_BT).toString());
	}

	@Test
	public void bluetoothBarometerOnAtTheLastRunComesBackAtTheStart() {
		String station = "00:11:22:33:44:06";
		settings("barteLE", station);
		Bundle on = new Bundle();
		on.putBoolean("activo", true);
		// A saved state with activo true under the sensor's key is what makes startAll bring it
		// back.
		StateStore.put(on, "ESTADO_BaroTempe"); // as the running sensor kept it
		app.serviceRegistry.startAll(true); // as at the app's start

		// The device is wired up after startAll, since the app's GATT for it must already exist.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(station);
		BluetoothGatt gatt = Shadows.shadowOf(device).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic pressure = new BluetoothGattCharacteristic(SensorProtocol.PRESSURE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		pressure.addDescriptor(new BluetoothGattDescriptor(SensorProtocol.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(pressure);
		Shadows.shadowOf(gatt).addDiscoverableService(service);
		Shadows.shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		ShadowLooper.idleMainLooper();
		pressure.setValue(new byte[]{0x02, 0x76, 0x0F, 0x00}); // 101325.0 Pa
		Shadows.shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, pressure);
		ShadowLooper.idleMainLooper();
		assertEquals("1,013.3 mbar", app.broadcaster.getField(DataRegistry.DataKeys.BAROMETRO_BT).toString());

		// registered as running: the drawer's entry stops it
		activity.onNavAction(R.id.nav_baro_temp);
		// Restored as running, so the entry toggles it off: CREATED and an empty registry slot.
		assertEquals(ServiceState.ServiceStateValue.CREATED, BaroTempeSensor.getInstance().getState());
		assertTrue(app.serviceRegistry.getServices().get(ServiceState.LoggerType.BARO_TEMP.ordinal()) == null);
	}

	@Test
	public void aisAndMarineValuesComeFromTheNmeaSource() throws Exception {
		String receiver = "00:11:22:33:44:07";
		// nmea_source BT reads marine NMEA from the Bluetooth receiver named by externalAis.
		settings("nmea_source", "BT", "externalAis", receiver);
		GpsNmeaManager nmea = GpsNmeaManager.getInstance();
		List<AisMessageEvent> ships = new ArrayList<>();
		// Collects each AIS event posted on the app's notifier.
		AisMessageEvent.Handler seen = ships::add;
		app.progressNotifier.register(AisMessageEvent.TOPIC, seen);
		DataRegistry.MetricListener shown = field -> { };
		nmea.dataStore.registerListener(shown, DataRegistry.DataKeys.DBT.id);
		activity.onNavAction(R.id.nav_ais);
		send(receiver, "!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*5C", "$SDDBT,7.8,f,2.4,M,1.3,F*0D");
		waitFor(() -> nmea.dataStore.getField(DataRegistry.DataKeys.DBT) != null);
		assertEquals(477553000, ships.get(0).message.mmsi);
		// The depth field shows 2 from the sentence's 2.4 m.
		assertEquals("2", nmea.dataStore.getField(DataRegistry.DataKeys.DBT).value);
		activity.onNavAction(R.id.nav_ais);
		// The entry again stops the NMEA manager.
		assertFalse(nmea.started);
	}

	@Test
	public void wunderlinqEntryOpensItsApp() {
		activity.onNavAction(R.id.nav_wunderlinq);
		// No launcher activity for the package yet, so the entry reports it not installed; once
		// one is added, the entry starts that package's activity.
		assertEquals(app.getString(R.string.not_installed), ShadowToast.getTextOfLatestToast());
		String pkg = "com.blackboxembedded.WunderLINQ";
		ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		activity.onNavAction(R.id.nav_wunderlinq);
		assertEquals(pkg, Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void sosIsSentThroughTheCompanionApp() {
		// the companion app answers each request: it can send SOS messages
		BroadcastReceiver companion = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent request) {
				// Answers every request by broadcasting the action the request names, with can and
				// started set.
				context.sendBroadcast(new Intent(request.getStringExtra("action")).putExtra("can", true).putExtra("started", true));
			}
		};
		app.registerReceiver(companion, new IntentFilter("com.oruxsos.INTENT_SEND_SMS"), Context.RECEIVER_EXPORTED);
		// A signed-in user stored in the profile preferences and then loaded into the app.
		app.getSharedPreferences("Perfil_User_OM", Context.MODE_PRIVATE).edit().putLong("multitrack_userid2", 5)
				.putString("multitrack_user2", "me").putBoolean("multitrack_userok2", true).commit();
		app.loadAccount(false);

		// The entry is reached through the opened drawer, as a user taps it.
		activity.drawer.openDrawer(Gravity.START, false);
		ShadowLooper.idleMainLooper();
		activity.onDrawerItem(activity.drawerIds.indexOf(R.id.nav_start_sos));
		assertTrue(app.config.sosRunning);
		List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
		// The last broadcast the app sent is the start request to the companion app.
		assertEquals("start", sent.get(sent.size() - 1).getStringExtra("what"));
	}
}
