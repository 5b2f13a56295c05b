/*
 * Application object that, on creation, sets up shared services and then runs a staged startup on
 * its own thread pools. onCreate loads app info and the account, then starts an optional
 * background runner and five init tasks. DEM, preferences and files run in parallel, and services
 * waits on those three. Map loading waits on files, then on the background runner's latch for up
 * to six seconds, then on the rest, before it marks the app started. The static instance and many
 * public fields are global state shared by those tasks and by callers elsewhere. Helpers post
 * toasts and other work to the main thread through one Handler, and file watchers on the themes
 * and maps folders feed cache and map-store updates.
 */
package com.obdera.oruxmaps;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.Widget;
import com.obdera.oruxmaps.wearable.WearableMobileListenerService;
import com.obdera.oruxmaps.workers.BackupsWorker;
import com.obdera.oruxmaps.workers.SicamiSyncWorker;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.free.garminimg.GarminContext;
import org.obrenix.proj4j.Proj4Context;

import unnamed.AccountSyncTask;
import unnamed.AlarmChecker;
import unnamed.AppConfig;
import unnamed.AppExecutors;
import unnamed.AppPreferencesLoader;
import unnamed.ApplicationBinder;
import unnamed.BrouterSegments;
import unnamed.BuildFlags;
import unnamed.CacheConfig;
import unnamed.CacheInitializer;
import unnamed.ChannelFactory;
import unnamed.ChannelSupport;
import unnamed.ColorNames;
import unnamed.ContextRegistry;
import unnamed.Credentials;
import unnamed.DEM;
import unnamed.DataRegistry;
import unnamed.DebugTools;
import unnamed.DeviceProfile;
import unnamed.DisplayMode;
import unnamed.EventBus2;
import unnamed.EventBusImpl;
import unnamed.ObservableBase;
import unnamed.EventHandler;
import unnamed.FileUtils;
import unnamed.FileWatcher;
import unnamed.InstallTimeHelper;
import unnamed.LocaleWrapper;
import unnamed.MapManager;
import unnamed.MapObjectIndex;
import unnamed.MapThemeManager;
import unnamed.MemoryMonitor;
import unnamed.PermissionChecker;
import unnamed.PreferenceStore;
import unnamed.ProgressMessage;
import unnamed.ResourceLoader;
import unnamed.ServiceRegistry;
import unnamed.SosAlarm;
import unnamed.StorageUtils;
import unnamed.StringUtils2;
import unnamed.TaskRunner;
import unnamed.ToastMaker;
import unnamed.UpdateEvent;
import unnamed.UserProfiles;
import unnamed.WakeupNotifier;
import unnamed.MapOverlayItem;

/**
 * Implements Configuration.Provider so WorkManager takes its configuration from
 * getWorkManagerConfiguration.
 */
public class Aplicacion extends MultiDexApplication implements Configuration.Provider {

	/**
	 * Set in the constructor, before onCreate, so static helpers and the init tasks can reach the
	 * app through it.
	 */
	public static Aplicacion instance;
	public static Locale currentLocale;

	// Language configuration
	public static Locale systemLocale;

	/**
	 * Loaded from the stored user profile in onCreate and by loadAccount; hasAccount decides
	 * whether it holds a usable user and token.
	 */
	public Credentials account;

	/**
	 * Time in milliseconds of the last widget refresh, used by refreshWidgets to allow one
	 * unforced refresh per ten seconds.
	 */
	private long lastWidgetUpdate;
	public boolean silenced;

	/**
	 * Shared SHA-1 digest created in the constructor; it stays null if the algorithm is
	 * unavailable, and then hashSha1 returns its input unchanged.
	 */
	public MessageDigest md;

	// Thread pools for different types of operations
	public final ExecutorService mainExecutor;
	/**
	 * Fixed at three threads whatever the core count; handed out by getIoExecutor.
	 */
	public final ExecutorService ioExecutor;
	public final ExecutorService workerExecutor;

	// Unique device identifier
	public String deviceId;
	/**
	 * Created on first use by acquireWakeLock and reused afterwards.
	 */
	public PowerManager.WakeLock wl;

	// Core application components and managers
	public FileWatcher folderObserver, periodicMaintainerObserver;
	public MapManager mm;
	public GarminContext garminCtx;
	public Proj4Context proj4;

	// Application configuration and resources
	public final AppConfig config = new AppConfig();

	public DEM demManager;

	/**
	 * Stays INICIANDO until initMaps finishes its last step; isStarted reads it.
	 */
	public StartupState state = StartupState.INICIANDO;
	public boolean playServicesAvailable;
	public boolean scopedStorage;

	/**
	 * Holds the initMaps future while startup runs and is reset to null at its end, so
	 * waitForStartup blocks only during startup.
	 */
	public Future startupTask;
	/**
	 * Counted down once, by releaseInitLatch or directly by startBackgroundInit; initMaps waits on
	 * it and then sets the field to null.
	 */
	public CountDownLatch initLatch = new CountDownLatch(1);
	/**
	 * The no-argument Handler binds to the looper of the constructing thread, which for an
	 * Application is the main thread, so every post below runs there.
	 */
	public final Handler mainHandler = new Handler();

	// Event system
	public final EventBus2 progressNotifier = new EventBusImpl();
	/** Tells observers that the stored map sources changed (TreeManager). */
	public final ObservableBase eventNotifier = new ObservableBase();
	public final DataRegistry broadcaster = new DataRegistry();
	public final ServiceRegistry serviceRegistry = new ServiceRegistry();

	// Helper utilities
	public MapThemeManager mapsHelper = MapThemeManager.getInstance();
	/**
	 * Keyed store for objects handed between components: putExtra adds a value, and removeExtra
	 * returns it and clears it in one step.
	 */
	public final HashMap extras = new HashMap<>();
	/**
	 * Default until migrateStorage or setAppDirectory replaces it.
	 */
	public String appDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Assigned in onCreate before any init task or watcher starts, since logMessage and initMaps
	 * use it without a null check.
	 */
	public MapObjectIndex dataStore;
	/** The screens in the foreground, as they report being resumed and paused. */
	public final unnamed.ActivityMonitor activityMonitor = new unnamed.ActivityMonitor();
	public TaskRunner taskRunner = new TaskRunner();

	// Application startup states
	public enum StartupState{
		INICIANDO, INICIADA
	}

	// Event listener for wakeup events
	public final EventHandler clientListener = (event) -> this.onWakeupEvent(event);

	public Aplicacion() {
		super();
		instance = this;

		// Pool size is the core count plus half of it, with a floor of eight. For 4 cores, 4 + 2 =
		// 6 becomes 8 and the worker pool gets 4; for 8 cores the sizes are 12 and 6. The floor
		// leaves threads for the five startup tasks, two of which block waiting on the others.
		int mainExecutorSize = Runtime.getRuntime().availableProcessors() + (Runtime.getRuntime().availableProcessors()/2);
		if (mainExecutorSize<8) mainExecutorSize=8;
		mainExecutor = Executors.newFixedThreadPool(mainExecutorSize);
		ioExecutor = Executors.newFixedThreadPool(3);
		workerExecutor = Executors.newFixedThreadPool(mainExecutorSize/2);

		try {
			// If SHA-1 is missing the exception is swallowed and md stays null.
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {

		}

		ToastMaker.Builder.getInstance().allowQueue(false).apply();
	}

	/**
	 * Re-reads the routing profile names with the flag set to true; loadAccount runs it on the
	 * main pool.
	 */
	public static void initMapsAsync() {
		BrouterSegments.getProfileNames(true);
	}

	// Accessor methods for application components
	public GarminContext getGarminContext(){
		// Created lazily and cached; onCreate calls this once, so later callers find it ready.
		if (garminCtx ==null) garminCtx = GarminContext.setContext(instance);
		return garminCtx;
	}

	/**
	 * type picks the style: 1 info, 2 warning, 3 error, 4 success, and anything else a plain
	 * toast, including the 5 used by the message helpers. center moves the toast to the middle of
	 * the screen, and a failure while showing it is ignored.
	 */
	public final void showToast(String tx, int duration, boolean isLong, boolean center, int type) {
		Toast toast;
		switch (type) {
			case 1:
				toast = ToastMaker.info(this, tx, duration);
				break;
			case 2:
				toast = ToastMaker.warning(this, tx, duration);
				break;
			case 3:
				toast = ToastMaker.error(this, tx, duration);
				break;
			case 4:
				toast = ToastMaker.success(this, tx, duration);
				break;
			default:
				toast = ToastMaker.normal(this, tx, duration);
		}
		if (center) {
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		try {
			toast.show();
		}catch (Exception e){
		}
	}

	public Proj4Context getProj4Context(){
		if (proj4==null) proj4 = Proj4Context.setContext(instance);
		return proj4;
	}

	public final void startBackgroundInit() {
		// With the background runner enabled, the latch is released by the runner's callback; if
		// starting the runner throws, the error is reported and initMaps waits out its timeout.
		// Otherwise the latch is released at once, so initMaps does not wait.
		if (BuildFlags.useBackgroundInit && !BuildFlags.skipInit){
			try {
				taskRunner.run(this, ()->releaseInitLatch());
			}catch (Exception e){
				reportError(e);
			}
		}else{
			initLatch.countDown();
		}
	}

	public String getAppDirectory() {
		return appDirectory;
	}

	// Starts the wearable listener service when a wearable companion app is installed
	public void startWearableService() {
		// getPackageInfo throws NameNotFoundException for an absent package, so reaching the next
		// line means it is installed. The second package is checked only when the first is
		// missing.
		boolean installed = false;
		try {
			getPackageManager().getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);
			installed = true;
		} catch (Exception ignore) {
		}
		if (!installed) {
			try {
				getPackageManager().getPackageInfo("com.samsung.android.app.watchmanager", PackageManager.GET_META_DATA);
				installed = true;
			} catch (Exception ignore) {
			}
		}
		if (installed) {
			Intent intent = new Intent(this, WearableMobileListenerService.class);
			try {
				startService(intent);
			} catch (Exception ignore) {
			}
		}
	}

	public String getAppDeviceId() {
		// Looked up once and cached.
		if (deviceId == null) {
			deviceId = InstallTimeHelper.getDeviceId(this);
		}
		return deviceId;
	}

	public String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public String getInstallationId() {
		return InstallTimeHelper.getInstallationId(this);
	}

	// Logs map folder events to the waypoint store, and reads the maps again (a copied file once
	// it is written)
	public final void logMessage(int type, String tiles, String msg) {
		// Every event is logged; a CREATE stops there, and other events rebuild the map database
		// and refresh the stores.
		dataStore.getWaypointStore().log(type, tiles, msg);
		if (type == FileObserver.CREATE) return;
		dataStore.getMapDatabase().rebuild(false, false, null);
		dataStore.refreshStores(2);
	}

	public final void setCacheLimit(int percent ) {
		mapsHelper.onTrimMemory(percent);
	}

	// Background task management
	public ExecutorService getIoExecutor() {
		return ioExecutor;
	}

	// Utility methods
	public void refreshWidgets( boolean forced ) {
		// Example: after a refresh at 0 ms, an unforced call at 8000 ms does nothing and one at
		// 10001 ms refreshes. The timestamp moves on even when no widget is placed, and widget
		// errors are ignored.
		long now = System.currentTimeMillis();
		if (forced || now - lastWidgetUpdate > 10000L) {
			lastWidgetUpdate=now;
			try {
				AppWidgetManager mngr = AppWidgetManager.getInstance(this);
				int[] ids = mngr.getAppWidgetIds(new ComponentName(this, Widget.class));
				if (ids != null && ids.length > 0) {
					Widget.update(this);
				}
			}catch (Exception ignore){

			}
		}
	}

	// Memory monitoring
	public long getMaxMemory() {
		return Runtime.getRuntime().maxMemory();
	}

	public long getMemoryUsagePercent() {
		// Used heap as a share of the maximum heap, rounded down: total 200 MB and free 50 MB
		// against a max of 256 MB gives 150*100/256 = 58. Returns 0 when max is not positive.
		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();
		long max = Runtime.getRuntime().maxMemory();
		return max>0?(total-free)*100/max:0;
	}

	public Credentials getAccount() {
		return account;
	}

	// Hash generation
	public String hashSha1(String in) {
		// The hex comes from a positive BigInteger, so leading zero digits are dropped and the
		// result can be shorter than 40 characters.
		if (md != null) {
			try {
				byte[] messageDigest = md.digest(in.getBytes("UTF-8"));
				BigInteger no = new BigInteger(1, messageDigest);
				String hashtext = no.toString(16);
				return hashtext;
			} catch (UnsupportedEncodingException ignore) {
			}
		}
		return in;
	}

	public final void startInitTasks(boolean checkPerm){
		// Initialize cache configuration if enabled
		if (config.rounded) {
			// Runs only on a first run; config.rounded is set by loadAppInfo, which must run
			// before this.
			try {
				CacheConfig.clear();
				CacheInitializer.init();
			} catch (Exception e) {
				reportError(e);
			}
		}

		// Launch initialization tasks
		Future fdem = mainExecutor.submit(() -> initDemManager());
		// DEM, preferences and files run in parallel. The last two tasks receive the earlier
		// futures and block on them: initServices on three, initMaps on four.
		Future fprefs = mainExecutor.submit(() -> initPrefs());
		Future ftiles = mainExecutor.submit(() -> initFiles());
		Future fservs = mainExecutor.submit(() -> initServices(fdem, fprefs, ftiles, checkPerm));
		startupTask = mainExecutor.submit(() -> initMaps(ftiles, fdem, fprefs, fservs));
	}

	public final boolean checkPermissions() {
		// Returns false without checking when config.heavy is off, and any failure also counts as
		// false. onCreate computes this once and passes it to serviceRegistry.startAll.
		if (!config.heavy) return false;
		try {
			return AlarmChecker.canSchedule(this);
		}catch (Exception e){
			return false;
		}
	}

	// Basic state checkers
	public boolean isServicesAvailable() {
		return playServicesAvailable;
	}

	public boolean isScopedStorage() {
		return scopedStorage;
	}

	public boolean isSilenced(){
		return silenced;
	}

	public boolean isMainThread(){
		// True only on the thread of the main looper.
		return Thread.currentThread() == getMainLooper().getThread();
	}

	public boolean isStarted(){
		return state == StartupState.INICIADA;
	}

	// Initializes digital elevation model manager
	public final void initDemManager() {
		// On failure demManager stays null and the error is shown as a toast.
		progressNotifier.publish(new ProgressMessage(getString(R.string.ini_dem)));
		try {
			demManager = DEM.create();
		}catch (Exception e){
			reportError(e);
		}
	}

	// Initializes application preferences
	public final void initPrefs() {
		// Runs only on a first run. The steps run in order, and the first exception skips the
		// rest, loadAccount included.
		if (config.rounded) {
			try{
				progressNotifier.publish(new ProgressMessage(getString(R.string.ini_prefs)));
				instance.getAppDeviceId();
				ApplicationBinder.bind();
				CacheConfig.apply(instance.config.placeholder);
				ResourceLoader.load(false);
				StorageUtils.migrate();
				SyncManager.getInstance().sync(null);
				loadAccount(false);
			}catch (Exception e){
				reportError(e);
			}
		}
	}

	// Initializes file system components
	public final void initFiles() {
		// Below API 30 without external write permission, it returns quietly and creates no
		// folders; the tasks waiting on it still go on, because its future completes normally.
		if (Build.VERSION.SDK_INT<30)
			if (PermissionChecker.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")!= PackageManager.PERMISSION_GRANTED)return;
		try{
			progressNotifier.publish(new ProgressMessage(getString(R.string.ini_files)));
			StorageUtils.createDirectories();
			progressNotifier.publish(new ProgressMessage(getString(R.string.ini_mapsforge_t)));
			MapThemeManager.reloadThemes();
			BrouterSegments.getProfileNames(false);
		}catch (Exception e){
			reportError(e);
		}
	}

	// Initializes application services
	public final void initServices(Future fdem, Future fprefs, Future ftiles, boolean checkPerm) {
		// Each wait ignores failure, since every init task catches its own errors; services start
		// even if an earlier step failed.
		try {
			fdem.get();
		} catch (Exception ignore) {
		}
		try {
			fprefs.get();
		} catch (Exception ignore) {
		}
		try {
			ftiles.get();
		} catch (Exception ignore) {
		}

		try{
			progressNotifier.publish(new ProgressMessage(getString(R.string.ini_services)));
			StringUtils2.init();
			serviceRegistry.startAll(checkPerm);
		}catch (Exception e){
			reportError(e);
		}
	}

	// Initializes map and track data components
	public final void initMaps(Future ftiles, Future fdem, Future fprefs, Future fservs) {
		// t0 marks the start for both the six-second latch budget and the three-second minimum.
		long t0 = System.currentTimeMillis();
		try {
			ftiles.get();
		} catch (Exception ignore) {
		}
		try {
			progressNotifier.publish(new ProgressMessage(getString(R.string.ini_maps, "")));
			dataStore.refreshStores(26);
			AppExecutors.warmUp();
		}catch (Exception e){
			reportError(e);
		}
		try {
			// Waits only for what remains of six seconds since t0: if the first refresh took 2500
			// ms, it waits at most 3500 ms. A spent budget gives a zero or negative timeout, which
			// returns at once, and an interrupt ends the wait silently.
			initLatch.await(6000 - (System.currentTimeMillis() - t0), TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {

		}
		// From here on releaseInitLatch finds no latch and does nothing, so a late background
		// runner is ignored.
		initLatch = null;
		// Refreshes the stores a second time after the latch, with a different argument from the
		// first refresh.
		try {
			progressNotifier.publish( new ProgressMessage(getString(R.string.ini_maps, "")));
			dataStore.refreshStores(5);
		}catch (Exception e){
			reportError(e);
		}

		// wait for others tasks ready
		try {
			// Waits for the remaining tasks before the final progress message; their failures were
			// already reported inside them.
			fdem.get();
		} catch (Exception ignore) {
		}
		try {
			fprefs.get();
		} catch (Exception ignore) {
		}
		try {
			fservs.get();
		} catch (Exception ignore) {
		}
		progressNotifier.publish(new ProgressMessage(getString(R.string.ini_services)));
		// keep the startup message on screen for at least three seconds
		long diff = System.currentTimeMillis()-t0;
		// Example: if everything took 1200 ms, it sleeps 1800 ms more.
		if (diff < 3000) {
			try {
				Thread.sleep(3000 - diff);
			} catch (Exception ignore) {
			}
		}

		// Only now does isStarted turn true and waitForStartup stop blocking.
		state = StartupState.INICIADA;
		startupTask = null;
	}

	// Handles wakeup events
	public final void onWakeupEvent(UpdateEvent ev) {
		// Reached through clientListener, which onCreate registers for WAKEUP events.
		showWakeupNotification(ev.message, ev.icon);
	}

	// Handles folder watcher events
	public final void onWatchEvent(int event, String dir, String file) {
		// The watcher's event code is passed straight on as the argument to setCacheLimit.
		setCacheLimit(event);
	}

	public final void startWatchers() {
		folderObserver.startWatching();
		periodicMaintainerObserver.startWatching();
	}

	// Shows startup toast message
	public final void showStartupToast(int msg, int duration, int rawMode) {
		// Resolves the string resource and shows it, not centered, in the style chosen by rawMode.
		showToast(getString(msg), duration, false, false, rawMode);
	}

	/**
	 * Wrapping the base context before super.attachBaseContext makes every resource lookup in the
	 * app use the wrapper's locale.
	 */
	@Override
	public void attachBaseContext(Context base){
		super.attachBaseContext(LocaleWrapper.wrap(base));
	}

	// Various toast message helpers
	public final void showInfoToast(String msg, int duration, int rawMode) {
		showToast(msg, duration, false, false, rawMode);
	}

	public final void showWarningToast(String msg, int duration, int rawMode) {
		showToast(msg, duration, true, false, rawMode);
	}

	public final void showCenteredToast(int msg, int duration, int rawMode) {
		showToast(getString(msg), duration, true, true, rawMode);
	}

	/**
	 * Reads the field once into a local, so a reset to null by initMaps between the check and the
	 * call cannot cause a null dereference; after the reset the call does nothing.
	 */
	public final void releaseInitLatch() {
		CountDownLatch latch = initLatch;
		if (latch != null) latch.countDown();
	}

	// Lifecycle and initialization
	public void waitForStartup() {
		// Blocks the caller until initMaps ends, which is at least three seconds after it began;
		// errors and interrupts are ignored. Returns at once when startup is done.
		if (startupTask != null) {
			try {
				startupTask.get();
			}catch (Exception ignore) {
			}
		}
	}

	// Error handling and reporting
	public final void reportError(Exception e){
		// Only non-empty messages are shown, through showToastMessage with duration 1; errors
		// without a message are dropped.
		String msg = e.getMessage();
		if (msg != null && !msg.isEmpty()) {
			showToastMessage(msg, 1);
		}
	}

	// Application state accessors
	public boolean hasAccount(){
		// Requires a non-null account whose user and token are both non-null and non-empty.
		return account != null && account.user!=null && account.token!=null &&
				!account.user.isEmpty() && !account.token.isEmpty();
	}

	// Loads application account information
	public void loadAccount(boolean reload) {
		// Always reloads the profile and refreshes the service registry. With reload it also
		// refreshes preferences, resets the overlay type table, reloads colour names and re-reads
		// routing profile names on the main pool.
		account = UserProfiles.loadUserProfile();
		if(reload) {
			PreferenceStore.refresh();
			MapOverlayItem.getTypeTable().reset();
			ColorNames.load();

			mainExecutor.submit(() -> Aplicacion.initMapsAsync());
		}
		serviceRegistry.refresh();
	}

	public void postDelayed(Runnable runnable, long delay) {
		if (runnable != null) {
			mainHandler.postDelayed(runnable, delay);
		}
	}

	public void repostDelayed(Runnable runnable, long delay) {
		if (runnable != null) {
			// Removing pending posts of the same Runnable first means only the newest delay
			// applies, so repeated calls postpone it instead of queueing copies.
			mainHandler.removeCallbacks(runnable);
			mainHandler.postDelayed(runnable, delay);
		}
	}

	// Runs directly when already on the main thread, otherwise posts to it
	public void runOnMainThread(Runnable runnable) {
		// On the main thread the runnable runs before this method returns; elsewhere it runs later
		// on the main looper. Null is ignored.
		if (runnable != null) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				runnable.run();
			} else {
				mainHandler.post(runnable);
			}
		}
	}

	public void post(Runnable runnable) {
		if (runnable != null) {
			mainHandler.post(runnable);
		}
	}

	public void showMessage(int msg, int duration) {
		// Uses rawMode 5, which showToast draws as a plain toast.
		showMessage(msg, duration, 5);
	}

	public void showMessage(int msg, int duration, int rawMode) {
		// Can be called from any thread, since the toast is shown through runOnMainThread.
		runOnMainThread(() -> showStartupToast(msg, duration, rawMode));
	}

	/**
	 * The order matters: the context holder and dataStore are set first, and storage migration
	 * runs before app info and preferences load. App info sets config.rounded before
	 * startInitTasks reads it, and startBackgroundInit sets up the latch before the tasks that
	 * wait on it. The watchers are created last and started on the main pool.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		if (BuildFlags.debugTools) {
			DebugTools.install(this);
		}
		// initApplication keeps the first Application registered and returns it on later calls.
		AppContextHolder.provider.initApplication(this);
		dataStore = MapObjectIndex.getInstance();
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= 26) {
			createNotificationChannels();
		}
		if (sdk > 29) {
			migrateStorage();
		}
		MemoryMonitor.init(50331648);
		ContextRegistry.register(instance);
		playServicesAvailable = checkPlayServices();
		getGarminContext();
		getProj4Context();
		loadAppInfo();
		account = UserProfiles.loadUserProfile();
		PreferenceStore.refresh();
		// A stored account with a user and token but a negative id starts an AccountSyncTask.
		if (account.id < 0L && hasAccount()) {
			new AccountSyncTask().start();
		}
		boolean checkPerm = checkPermissions();
		startBackgroundInit();
		startInitTasks(checkPerm);
		progressNotifier.register(UpdateEvent.WAKEUP, clientListener);
		BackupsWorker.schedule();
		if (config.sicamiSync) {
			SicamiSyncWorker.schedule(180, 24);
		}
		folderObserver = new FileWatcher(config.themesDir, (event, dir, file) -> onWatchEvent(event, dir, file), "(?si).*\\.(zip|xml)$");
		// Each watcher reports only file names matching its pattern, case-insensitively: zip and
		// xml files in the themes folder, and the listed map formats in the maps folder.
		periodicMaintainerObserver = new FileWatcher(config.mapsDir, (i1, s, s1) -> logMessage(i1, s, s1),
				"(?si).*\\.(ozf2|pdf|tif|tiff|map|rmap|mbtiles|img)$");
		// Started on the main pool after both fields are assigned, since startWatchers uses both.
		mainExecutor.execute(() -> startWatchers());
	}

	/** WorkManager starts on first use with this configuration (the app declares no initializer). */
	@NonNull
	@Override
	public Configuration getWorkManagerConfiguration() {
		return new Configuration.Builder().build();
	}

	/**
	 * MemoryMonitor is told first, then the platform handler runs.
	 */
	@Override
	public void onTrimMemory(int level) {
		MemoryMonitor.onTrimMemory(level);
		super.onTrimMemory(level);
	}

	/**
	 * The lock is created once and acquired with a 5000 ms timeout, so it releases itself; a lock
	 * already held is not acquired again.
	 */
	public final void acquireWakeLock() {
		if (wl==null){
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "myApp:wakeLockAlarms");
		}
		if (!wl.isHeld()) wl.acquire(5000);
	}

	public void showToastMessage(String msg, int duration) {
		showToastMessage(msg, duration, 5);
	}

	// Creates the notification channels
	public final void createNotificationChannels() {
		// Without a NotificationManager no channel is created.
		NotificationManager man = (NotificationManager)instance.getSystemService(NOTIFICATION_SERVICE);
		if (man == null) return;
		// create a channel
		final String CHANNEL_ID = "channel_02";
		// Two channels are created with default importance and no sound. Creating a channel with
		// an id that already exists does not add another, so the ids must stay stable.
		ChannelSupport.prepare();
		android.app.NotificationChannel mChannel = ChannelFactory.create(CHANNEL_ID,getString(R.string.background_gps_service), NotificationManager.IMPORTANCE_DEFAULT);
		mChannel.setDescription(getString(R.string.background_gps_service_sum));
		mChannel.setSound(null,null);
		man.createNotificationChannel(mChannel);
		ChannelSupport.prepare();
		mChannel = ChannelFactory.create("gen_chan",getString(R.string.background_tasks_service), NotificationManager.IMPORTANCE_DEFAULT);
		mChannel.setDescription(getString(R.string.background_tasks_service_sum));
		mChannel.setSound(null,null);
		man.createNotificationChannel(mChannel);
	}

	public void showToastMessage(String msg, int duration, int rawMode) {
		runOnMainThread(() -> showInfoToast(msg, duration, rawMode));
	}

	/**
	 * Only ConnectionResult.SUCCESS counts; missing or outdated services give false.
	 */
	public final boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		return result == ConnectionResult.SUCCESS;
	}

	public void showWarningMessage(String msg, int duration) {
		showWarningMessage(msg, duration, 5);
	}

	/**
	 * Reads the stored folder under "ma_fo_ap", falling back to the default app folder. If that
	 * folder's storage is not mounted, the app's internal files folder is used instead. The choice
	 * is saved only when the install has not yet migrated.
	 */
	public final void migrateStorage() {
		android.content.SharedPreferences pfs = PreferenceStore.defaultPrefs();
		String dir = pfs.getString("ma_fo_ap", FileUtils.defaultAppDirectory().getAbsolutePath());
		setAppDirectory(dir, false);

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(new File(getAppDirectory())))) {
			dir = getFilesDir().getAbsolutePath();
			setAppDirectory(dir, false);
		}
		scopedStorage = Build.VERSION.SDK_INT >= 30;
		if (!InstallTimeHelper.isMigrated(this)) {
			// On the first unmigrated run this marks the scoped-storage case, saves the folder,
			// reloads the folder preferences and moves legacy data.
			if (scopedStorage) pfs.edit().putBoolean("_a11_mig_for", true).apply();
			// save the new directory to prefs
			pfs.edit().putString("ma_fo_ap", getAppDirectory()).apply();
			// reload all preferences
			new AppPreferencesLoader().loadDirectoryPreferences(PreferenceStore.getPrefs(PreferenceStore.defaultPrefsName()), false);
			StorageUtils.migrateLegacy();
		}
	}

	public void showWarningMessage(String msg, int duration, int rawMode) {
		runOnMainThread(() -> showWarningToast(msg, duration, rawMode));
	}

	/**
	 * A silenced app shows nothing. Otherwise the wake lock turns the screen on for up to five
	 * seconds. From API 29 a notification is shown; earlier versions open the map screen with the
	 * "weakup" extra set.
	 */
	public final void showWakeupNotification(String msg, Bitmap llimg) {
		if (silenced) return;
		acquireWakeLock();
		if (Build.VERSION.SDK_INT >= 29) {
			WakeupNotifier.showNotification(msg, llimg);
		} else {
			// launch a pop-up
			Intent ssi2 = new Intent(this, ActivityMap2.class);
			ssi2.setAction(Intent.ACTION_VIEW);
			ssi2.putExtra("weakup", true);
			ssi2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PermissionChecker.startActivity(this, ssi2, null);
		}
	}

	public void showCenteredMessage(int msg, int duration, int rawMode) {
		runOnMainThread(() -> showCenteredToast(msg, duration, rawMode));
	}

	public Object removeExtra(String key) {
		return extras.remove(key);
	}

	/**
	 * A runner set after onCreate's startBackgroundInit has no effect on startup.
	 */
	public void setTaskRunner(TaskRunner runner){
		taskRunner = runner;
	}

	// The purchases last loaded by the map selector (always unpaid: no billing service).
	public unnamed.PurchaseLoader purchaseLoader;

	public void setPurchaseLoader(unnamed.PurchaseLoader loader){
		purchaseLoader = loader;
	}

	// get a temp file
	public File getTempFile() {
		// Returns the same path on every call, so all callers share one temp file in the cache
		// folder.
		return new File(getCacheDir(), "temp");
	}

	public void setSilenced(boolean b) {
		silenced = b;
	}

	public MapManager getMapManager() {
		// Created lazily on first request.
		if (mm == null) {
			mm = new MapManager();
		}
		return mm;
	}

	public final void loadAppInfo() {
		PackageInfo pInfo;
		// get version number
		try {
			// If the package lookup fails, versionCode keeps its previous value.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			config.versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException ignore) {
		}
		// With asciiOnlyText the version text has ñ replaced by "ny".
		if (BuildFlags.asciiOnlyText){
			config.versionName = getString(R.string.msg_acercade0).replace("ñ","ny");
		}else{
			config.versionName = getString(R.string.msg_acercade0);
		}
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Velocity and density both start at the display density. PreferenceStore.load(config)
		// runs after these defaults, and the settings that follow it are applied whatever the
		// stored values.
		config.velocity = config.density = metrics.density;
		PreferenceStore.load(config);
		config.verticalPadding = 0;
		config.noAnimation = DisplayMode.get();
		config.overlay= DeviceProfile.get();
		config.paused = SosAlarm.check();
		// the first run, until the first-run steps (About, the wizard) write their marker
		config.rounded = getSharedPreferences("Ft", MODE_PRIVATE).getBoolean("first_time11.0.2d", true);
	}

	public TaskRunner getTaskRunner() {
		return taskRunner;
	}

	/**
	 * With save the folder is written with commit, which is synchronous, so it is stored before
	 * the method returns.
	 */
	public void setAppDirectory(String dir, boolean save) {
		appDirectory = dir;
		if (save) {
			PreferenceStore.defaultPrefs().edit().putString("ma_fo_ap", getAppDirectory()).commit();
		}
	}

	/**
	 * Returns the platform's main-thread executor from Context, not the mainExecutor pool field.
	 */
	public Executor getMainExecutor() {
		return super.getMainExecutor();
	}

	/**
	 * Also saves the profile, which direct assignment of the field does not.
	 */
	public void setAccount(Credentials account) {
		this.account = account;
		UserProfiles.saveUserProfile(account);
	}

	public ExecutorService getWorkerExecutor() {
		return workerExecutor;
	}

	public void putExtra(String key, Object value) {
		extras.put(key, value);
	}
}
