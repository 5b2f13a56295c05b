package unnamed;

import android.util.SparseArray;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.mapas.VarioService;
import com.obdera.oruxmapsbeta.R;

/**
 * The background services of the app (loggers, trackers, overlay services), one per
 * {@link ServiceState.LoggerType}. A started service is kept here until it stops; the map reads
 * the running ones to draw their overlays.
 */
public class ServiceRegistry {

	private final SparseArray<AbstractTrackController> services = new SparseArray<>();

	/** The controller that carries out a kind of service, or null when it has none. */
	public static AbstractTrackController controllerFor(ServiceState.LoggerType type) {
		switch (type) {
			case RUTATRACKER:
				return RouteTracker.getInstance();
			case ANTLOGGER:
				return AntLogger.obtain();
			case HEARTLOGGER:
			case CADENCESPEED:
			case CYCLE_POWER:
				return BleSensorLogger.get(type);
			case BARO_TEMP:
				return BaroTempeSensor.getInstance();
			case TPMS:
				return TpmsBluetoothLogger.Holder.getInstance();
			case TRACCARTRACKING:
				return TraccarTrackingService.getInstance();
			case SAR:
				return SarController.getInstance();
			case OVERLAYLAYERSERVICE:
				return OverlayLayerManager.getInstance();
			case MULTITRACKING:
				return MultiTrackLayer.getInstance();
			default:
				return null;
		}
	}

	public SparseArray getServices() {
		return services;
	}

	/** Whether a sensor has been set up in the settings. */
	public boolean isEnabled(SensorService.Type type) {
		AppConfig config = Aplicacion.instance.config;
		switch (type) {
			case ANTLOGGER:
				return config.antEnabled;
			case HEARTLOGGER:
				return config.rtl;
			case CADENCESPEED:
				return config.xHidden;
			case CYCLE_POWER:
				return config.allCaps;
			default:
				return false;
		}
	}

	public synchronized void start(ServiceState.LoggerType type, Object... args) {
		AbstractTrackController controller = controllerFor(type);
		if (controller == null) return;
		// a Bluetooth sensor with no device in the settings starts nothing and says so
		AppConfig c = Aplicacion.instance.config;
		if (type == ServiceState.LoggerType.CADENCESPEED && !c.xHidden || type == ServiceState.LoggerType.CYCLE_POWER && !c.allCaps
				|| type == ServiceState.LoggerType.BARO_TEMP && !c.sticky) {
			Aplicacion.instance.showMessage(R.string.err_not_conf, 0, 3);
			return;
		}
		services.put(type.ordinal(), controller);
		controller.start(args);
	}

	/**
	 * Starts the services that run by themselves: the overlay service, Traccar tracking when switched
	 * on in the settings ("traccar_on"), and the sensors when set to start ("auto_sens").
	 */
	public void start() {
		start(ServiceState.LoggerType.OVERLAYLAYERSERVICE);
		if (Aplicacion.instance.config.traccarEnabled) {
			start(ServiceState.LoggerType.TRACCARTRACKING);
		}
		AppConfig c = Aplicacion.instance.config;
		if (c.autoSensors) {
			if (c.antEnabled) startAntSensors();
			if (c.rtl) start(ServiceState.LoggerType.HEARTLOGGER);
			if (c.xHidden) start(ServiceState.LoggerType.CADENCESPEED);
			if (c.allCaps) start(ServiceState.LoggerType.CYCLE_POWER);
		}
		// the variometer ("vario_on") and AIS with the marine values of the NMEA source ("ais_on")
		if (c.varioEnabled) VarioService.getTrackingService().start();
		if (c.aisOn) GpsNmeaManager.getInstance().start3();
	}

	/** Starts the ANT+ logger with each sensor that has a device id in the settings. */
	public void startAntSensors() {
		AppConfig c = Aplicacion.instance.config;
		start(ServiceState.LoggerType.ANTLOGGER, c.antHrmId > 0, c.antSdmId > 0, c.antBikeId > 0, c.antBike2Id > 0,
				c.antBike3Id > 0, c.antTempId > 0, c.antBikePowerId > 0);
	}

	/**
	 * At the app's start: the route tracker comes back as it was left; without the permissions the
	 * services need, only the overlay service runs besides.
	 */
	public void startAll(boolean permissions) {
		// its saved routes and its alarm settings; registered, the map draws its routes and the
		// registry's pause/resume/refresh reach it
		RouteTracker.getInstance().restore(false);
		setLogger(ServiceState.LoggerType.RUTATRACKER);
		if (permissions) {
			restoreSensors();
			start();
		} else {
			start(ServiceState.LoggerType.OVERLAYLAYERSERVICE);
		}
	}

	/**
	 * The sensors that were on when the app last ran (each keeps its state while on) come back paused
	 * from their saved state (only those that kept one are built); they are registered and resumed.
	 */
	public void restoreSensors() {
		ServiceState.LoggerType[] types = {ServiceState.LoggerType.ANTLOGGER, ServiceState.LoggerType.BARO_TEMP, ServiceState.LoggerType.TPMS};
		String[] keys = {"ESTADO_AntLogger", "ESTADO_BaroTempe", "ESTADO_TPMSLogger"};
		for (int i = 0; i < types.length; i++) {
			if (StateStore.get(keys[i], null) == null) continue;
			ServiceState.LoggerType type = types[i];
			AbstractTrackController controller = controllerFor(type);
			ServiceState.ServiceStateValue before = controller.state, beforeService = controller.serviceState;
			controller.restoreState(false);
			// after the restore, which runs on the main thread: one that was saved as on has moved to paused
			Aplicacion.instance.runOnMainThread(() -> {
				if (controller.state != before || controller.serviceState != beforeService) {
					setLogger(type);
					controller.resume();
				}
			});
		}
	}

	public synchronized void stop(ServiceState.LoggerType type) {
		AbstractTrackController controller = services.get(type.ordinal());
		if (controller == null) return;
		services.remove(type.ordinal());
		controller.stop();
	}

	/** Starts a service that records a session (e.g. a search and rescue session). */
	public void startLogging(ServiceState.LoggerType type, Object session, boolean readOnly) {
		start(type, session, readOnly);
	}

	public void stopLogging(ServiceState.LoggerType type) {
		stop(type);
	}

	public void setLogger(ServiceState.LoggerType type) {
		AbstractTrackController controller = controllerFor(type);
		if (controller != null) services.put(type.ordinal(), controller);
	}

	public synchronized void pause() {
		for (int i = 0; i < services.size(); i++) services.valueAt(i).pause();
	}

	public synchronized void resume() {
		for (int i = 0; i < services.size(); i++) services.valueAt(i).resume();
	}

	/** The settings changed: each running service reads them again. */
	public synchronized void refresh() {
		for (int i = 0; i < services.size(); i++) services.valueAt(i).loadPreferences();
	}

	public synchronized void shutdown() {
		for (int i = services.size() - 1; i >= 0; i--) services.valueAt(i).stop();
		services.clear();
	}
}
