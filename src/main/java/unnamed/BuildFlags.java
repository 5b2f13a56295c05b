package unnamed;

/**
 * Static build flags: which edition this build is (the standard "beta" build of the app,
 * with all its own features and no region limits). The licence, purchase and trial flags
 * keep their checks in force: nothing here unlocks a paid feature or skips the trial check.
 */
public final class BuildFlags {

	// edition
	public static boolean fullBuild = true;
	public static boolean full = true;
	public static boolean proBuild = false;
	public static boolean plusBuild = false;
	public static boolean teamBuild = false;
	public static boolean integrationBuild = false;
	public static boolean searchBuild = false;
	public static boolean featuredBuild = false;
	public static boolean sicEdition = false;
	public static boolean spainBuild = false;
	public static boolean useIgnOnly = false;

	// reduced editions
	public static boolean lite = false;
	public static boolean isLite = false;
	public static boolean liteBuild = false;
	public static boolean demo = false;
	public static boolean limitedBuild = false;
	public static boolean reducedFeatures = false;
	public static boolean restricted = false;
	public static boolean restrictedBuild = false;
	public static boolean storeRestricted = false;
	public static boolean offlineOnly = false;
	public static boolean overlaysDisabled = false;
	public static boolean liveDisabled = false;
	public static boolean noAddons = false;
	public static boolean hideStatusIcons = false;
	public static boolean hideAlternativeAltitude = false;
	public static boolean hideAlternativeAltitudes = false;

	// licence, purchase and trial: checks stay in force
	public static boolean trialBuild = true;
	public static boolean billingEnabled = true;
	public static boolean fullVersion = false;
	public static boolean premium = false;
	public static boolean graphhopperUnlocked = false;
	public static boolean purchasesUnavailable = false;
	public static boolean freeVersion = false;
	public static boolean isFreeBuild = false;
	public static boolean useTestKey = false;

	// region limits (lat min, lat max, lon min, lon max), used only when the flags are set
	public static boolean boundsLimited = false;
	public static boolean restrictedArea = false;
	public static double[] bounds = {-90d, 90d, -180d, 180d};
	public static double[] areaBounds = {-90d, 90d, -180d, 180d};
	public static double[] regionBounds = {-90d, 90d, -180d, 180d};

	// features
	public static boolean mapboxEnabled = true;
	public static boolean forceMapbox = false;
	public static boolean mbtilesEnabled = true;
	public static boolean sosAvailable = true;
	public static boolean primaryFlag = true;
	public static boolean secondaryFlag = false;
	public static boolean tertiaryFlag = false;
	public static boolean quaternaryFlag = false;
	public static boolean keepResources = false;
	public static boolean ignoreOldInstall = false;
	public static boolean asciiOnlyText = false;

	// start-up and debugging
	public static boolean useBackgroundInit = true;
	public static boolean skipInit = false;
	public static boolean debugMode = false;
	public static boolean debugTools = false;

	private BuildFlags() {
	}
}
