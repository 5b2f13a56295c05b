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
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

import unnamed.AlertUtils;
import unnamed.BaroTempeSensor;
import unnamed.DataRegistry;
import unnamed.LocationService;
import unnamed.PolylineShape;
import unnamed.PreferenceStore;
import unnamed.SensorProtocol;
import unnamed.ServiceState;
import unnamed.StateStore;
import unnamed.TrackLogger;

/** Sensors restored at the start and the alarm of a lost external GPS, with the devices played by Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class SensorsLeftTest {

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
			Object v = keysAndValues[i + 1];
			if (v instanceof Boolean) e.putBoolean((String) keysAndValues[i], (Boolean) v);
			else e.putString((String) keysAndValues[i], (String) v);
		}
		e.commit();
		PreferenceStore.refresh();
	}

	@Test
	public void bluetoothBarometerOnAtTheLastRunComesBackAtTheStart() {
		String station = "00:11:22:33:44:06";
		settings("barteLE", station);
		Bundle on = new Bundle();
		on.putBoolean("activo", true);
		StateStore.put(on, "ESTADO_BaroTempe"); // as the running sensor kept it
		app.serviceRegistry.startAll(true); // as at the app's start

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
		assertEquals(ServiceState.ServiceStateValue.CREATED, BaroTempeSensor.getInstance().getState());
		assertTrue(app.serviceRegistry.getServices().get(ServiceState.LoggerType.BARO_TEMP.ordinal()) == null);
	}

	@Test
	public void externalGpsLostWhileRecordingSoundsTheAlarmAndTheInternalGpsGoesOn() throws Exception {
		String mac = "00:11:22:33:44:01";
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		settings("externalGps", mac, "app_ringtone", sound.toString());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
		BluetoothSocket link = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
		Shadows.shadowOf(link).blockConnect();
		LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ReflectionHelpers.setStaticField(AlertUtils.class, "current", null);

		activity.onNavAction(R.id.nav_start_rec2);
		link.close(); // the receiver is out of reach: the connection cannot be made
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
		Shadows.shadowOf(gps).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		PolylineShape segment = TrackLogger.getInstance().getCurrentTrack().getCurrentSegment();
		assertEquals("recorded from the internal GPS", 1, segment.size());
	}
}
