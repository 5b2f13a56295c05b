/*
 * Receives broadcasts for the package-derived action strings and turns each one into an app
 * operation. These include starting or stopping track recording, adding segments or waypoints,
 * ANT+ and Bluetooth heart-rate loggers, mock tracks, the search logger, and reporting map
 * folders. onReceive passes the action to dispatchAction, which runs handleAction on the main
 * thread at once if the app has started. Otherwise it first waits for startup on mainExecutor.
 * handleAction tests the action against the constants in a fixed order, runs at most one branch,
 * and then publishes a SERVICIO GeofenceEvent for every action, known or not.
 */
package com.obdera.oruxmaps.actividades;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BaseBundle;
import android.os.Build;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.Date;

import unnamed.BluetoothConnection;
import unnamed.GeofenceEvent;
import unnamed.MapOverlayItem;
import unnamed.PermissionHelper;
import unnamed.ServiceState;
import unnamed.TrackDbHelper;
import unnamed.TrackLogger;
import unnamed.AppConfig;
import unnamed.WidgetStyle;

public class TaskIntentReceiver extends BroadcastReceiver {


	/**
	 * Does nothing when every flag is false. Otherwise the flags go to the ANT logger start
	 * unchanged, or an error is shown if ANT is not enabled in config. handleAction always passes
	 * exactly one true flag.
	 */
	public final void startAntLogger(boolean hr, boolean ped, boolean cad, boolean spe, boolean cadspe, boolean temp, boolean bikepower) {
		if (hr || ped || cad || spe || cadspe || temp || bikepower) {
			Aplicacion aplicacion = Aplicacion.instance;
			if (aplicacion.config.antEnabled) {
				aplicacion.showMessage(R.string.title_connecting, 0);
				Aplicacion.instance.serviceRegistry.start(ServiceState.LoggerType.ANTLOGGER,
								hr, ped, cad, spe, cadspe, temp, bikepower);
			} else {
				aplicacion.showMessage(R.string.err_not_conf, 3);
			}
		}
	}

	/**
	 * Each check returns early and in this order: config toggled with inverted, the Bluetooth scan
	 * permission (Android 12 and later), the connect permission, a device already connected, and
	 * config.rtl being false. Only if all pass is the search dialog opened and the heart logger
	 * started.
	 */
	public final void startHeartSearch() {
		AppConfig conf = Aplicacion.instance.config;
		if (conf.toggled && conf.inverted) return;
		// en Android 12 o superior hacen falta los permisos de bluetooth
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (PermissionHelper.checkSelfPermission(Aplicacion.instance, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
				Aplicacion.instance.showMessage(R.string.perm_scan, 0, 3);
				return;
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (PermissionHelper.checkSelfPermission(Aplicacion.instance, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				Aplicacion.instance.showMessage(R.string.perm_con, 0, 3);
				return;
			}
		}
		if (BluetoothConnection.getConnectedCount()>0) return;
		if (!Aplicacion.instance.config.rtl) {
			Aplicacion.instance.showMessage(R.string.err_not_conf, 0, 3);
			return;
		}
		Aplicacion.instance.showMessage(R.string.title_connecting, 0);
		Intent intent = new Intent(Aplicacion.instance, ActivityBluetoothSmartSearchDialog.class);
		// The dialog gets the target address from config.query; "close" is true and "device_name"
		// carries a string resource id, not text.
		intent.putExtra("mac", Aplicacion.instance.config.query);
		// NEW_TASK is required because the activity is started from the application context rather
		// than from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("close", true);
		intent.putExtra("device_name", R.string.graph_heart);
		Aplicacion.instance.startActivity(intent);
		Aplicacion.instance.serviceRegistry.start(ServiceState.LoggerType.HEARTLOGGER);
	}


	/**
	 * Mode 0 creates a new track and saves it asynchronously before recording starts; any other
	 * mode keeps recording into the current track.
	 */
	public final void startRecording(int mode) {
		Aplicacion aplicacion = Aplicacion.instance;
		TrackLogger logger = TrackLogger.getInstance();

		if (mode == 0) {
			logger.createNewTrack();
			TrackDbHelper.saveTrackAsync(logger.getCurrentTrack(), null, false, false);
		}
		logger.startRecording(aplicacion.config.subtitle, mode);
	}

	/**
	 * Uses the visible location; if there is none, an error is shown and nothing is saved. The
	 * waypoint is stored in the current track with the location's longitude, latitude and altitude
	 * and the current time. Its name text is config.resourceName when config.queued is set and
	 * empty otherwise.
	 */
	public final void createWaypoint() {
		Aplicacion aplicacion = Aplicacion.instance;
		TrackLogger logger = TrackLogger.getInstance();
		Location loc = logger.getVisibleLocation();
		if (loc == null) {
			aplicacion.showMessage(R.string.error_creado_wpt, 1);
			return;
		}

		MapOverlayItem item;
		double elevation = loc.getAltitude();
		item = new MapOverlayItem(logger.getCurrentTrack(), 0, 0,
						loc.getLongitude(), loc.getLatitude(), (float) elevation,
						new Date(), 1,
						Aplicacion.instance.config.queued ? Aplicacion.instance.config.resourceName : "", "");

		logger.saveWaypointToTrack(item, true);
		aplicacion.showMessage(R.string.creado_wpt, 1);
	}

	public final void stopAntLogger() {
		Aplicacion.instance.serviceRegistry.stop(ServiceState.LoggerType.ANTLOGGER);
	}

	public final void stopHeartLogger() {
		Aplicacion.instance.serviceRegistry.stop(ServiceState.LoggerType.HEARTLOGGER);
	}


	public final void stopRecording() {
		TrackLogger.getInstance().stopLogging(0, null, false);
	}

	public final void pauseMock() {
		TrackLogger.getInstance().stopMockService();
	}

	public final void handleActionLater(String action, Intent intent) {
		handleAction(action, intent);
	}

	/**
	 * waitForStartup is called on the executor thread that dispatchAction uses, and only after it
	 * returns is handling posted to the main thread.
	 */
	public final void dispatchInBackground(String action, Intent intent) {
		Aplicacion.instance.waitForStartup();
		Aplicacion.instance.runOnMainThread(() -> {
			handleActionLater(action, intent);
		});
	}

	public final void handleActionNow(String action, Intent intent) {
		handleAction(action, intent);
	}

	/**
	 * Each action is the package name with ".orux." replaced by ".", plus a fixed suffix; for a
	 * package "a.orux.b" this gives "a.b.INTENT_START_RECORD_NEWTRACK", and a name without
	 * ".orux." is used unchanged. These fields are computed when the class initializes, so
	 * Aplicacion.instance must already exist then.
	 */
	public static final String newTrackAction = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_RECORD_NEWTRACK";
	public static final String newSegmentAction = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_RECORD_NEWSEGMENT";
	public static final String stopRecordAction = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_STOP_RECORD";
	public static final String newWaypointAction = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_NEW_WAYPOINT";
	public static final String continueRecordAction = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_RECORD_CONTINUE";
	public static final String startBtHrAction = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_BT_HR_MONITOR";
	public static final String stopBtHrAction = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_STOP_BT_HR_MONITOR";
	public static final String startAntHrAction = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_ANT_HR_MONITOR";
	public static final String startAntCadenceAction = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_ANT_BIKE_CADENCE";
	public static final String startAntCadenceSpeedAction = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_ANT_BIKE_CADENCE_SPEED";
	public static final String startAntSpeedAction = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_ANT_BIKE_SPEED";
	public static final String startAntTempAction = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_ANT_TEMP";
	public static final String startAntPowerAction = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_ANT_BIKPOWER";
	public static final String startAntPedometerAction = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_ANT_PEDOMETER";
	public static final String stopAntAction = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_STOP_ANT";
	public static final String mapFolderAction = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_MAP_FOLDER";
	public static final String mapDownloadAction = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_MAP_DOWNLOAD";
	public static final String stopMockAction = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_STOP_MOCK";
	public static final String startMockAction = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_MOCK";
	public static final String pauseMockAction = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_PAUSE_MOCK";
	public static final String stopSarAction = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_STOP_SAR";

	/**
	 * Until the app reports it has started, work is handed to mainExecutor, which waits for
	 * startup; after that, actions go straight to the main thread. Either way, handleAction runs
	 * on the main thread.
	 */
	public final void dispatchAction(String action, Intent intent) {
		if (!Aplicacion.instance.isStarted()) {
			Aplicacion.instance.mainExecutor.execute(() -> {
				dispatchInBackground(action, intent);
			});
		} else Aplicacion.instance.runOnMainThread(() -> {
			handleActionNow(action, intent);
		});
		}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent or an intent without an action is ignored, and no event is published.
		if (intent == null) return;
		String action = intent.getAction();
		if (action != null) dispatchAction(action, intent);
	}

	public final void handleAction(String action, Intent intent) {
		Aplicacion aplicacion = Aplicacion.instance;
		// A plain stop takes effect only when config.enlarged is set.
		if (stopRecordAction.equals(action)) {
			if (aplicacion.config.enlarged)
				stopRecording();
		} else if (newTrackAction.equals(action)) {
			if (aplicacion.config.enlarged)
				stopRecording();
			startRecording(0);

		} else if (continueRecordAction.equals(action)) {
			TrackLogger tl = TrackLogger.getInstance();
			if (!aplicacion.config.enlarged)
				if (tl.getCurrentTrack().hasPoints())
					startRecording(1);
				else
					startRecording(0);
		} else if (newSegmentAction.equals(action)) {
			TrackLogger tl = TrackLogger.getInstance();
			// A segment is added only when config.enlarged is set; otherwise the user is told
			// nothing is being logged.
			if (aplicacion.config.enlarged) {
				tl.newSegment();
				Aplicacion.instance.showMessage(R.string.new_segment_created, 1);
			} else {
				Aplicacion.instance.showMessage(R.string.no_logging, 1);
			}
		} else if (newWaypointAction.equals(action)) {
			createWaypoint();
		} else if (startAntCadenceAction.equals(action)) {
			startAntLogger(false, false, true, false, false, false, false);
		} else if (startAntCadenceSpeedAction.equals(action)) {
			startAntLogger(false, false, false, false, true, false, false);
		} else if (startAntSpeedAction.equals(action)) {
			startAntLogger(false, false, false, true, false, false, false);
		} else if (startAntHrAction.equals(action)) {
			startAntLogger(true, false, false, false, false, false, false);
		} else if (startAntPedometerAction.equals(action)) {
			startAntLogger(false, true, false, false, false, false, false);
		} else if (startAntTempAction.equals(action)) {
			startAntLogger(false, false, false, false, false, true, false);
		} else if (startAntPowerAction.equals(action)) {
			startAntLogger(false, false, false, false, false, false, true);
		} else if (stopAntAction.equals(action)) {
			stopAntLogger();
		} else if (stopBtHrAction.equals(action)) {
			stopHeartLogger();
		} else if (startBtHrAction.equals(action)) {
			startHeartSearch();
		} else if (mapFolderAction.equals(action)) {
			// getResultExtras(true) creates the bundle if there is none. The maps, DEM and styles
			// folder names from config are then stored under fixed keys as broadcast result data.
			BaseBundle retExt = getResultExtras(true);
			retExt.putString("mapsfolder", aplicacion.config.groupName);
			retExt.putString("demsfolder", aplicacion.config.message);
			retExt.putString("stylesfolder", aplicacion.config.name);
		} else if (stopMockAction.equals(action)) {
			stopMock();
		} else if (pauseMockAction.equals(action)) {
			pauseMock();
		} else if (startMockAction.equals(action)) {
			// A missing "mockid" extra becomes -1, and a missing "mockpath" extra becomes null.
			startMock(intent.getLongExtra("mockid", -1), intent.getStringExtra("mockpath"));
		} else if (stopSarAction.equals(action)) {
			stopSar();
		}
		// publica un evento de servicio
		Aplicacion.instance.progressNotifier.publish(new GeofenceEvent(GeofenceEvent.GeofenceEventType.SERVICIO));
	}

	public final void startMock(long id, String path) {
		TrackLogger.getInstance().startMockTrack(id, path);
	}

	public final void stopMock() {
		TrackLogger.getInstance().stopMockTracking();
	}

	public final void stopSar() {
		Aplicacion.instance.serviceRegistry.stopLogging(ServiceState.LoggerType.SAR);
	}
}
