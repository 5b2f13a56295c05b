/*
 * Builds a cache key from the installed app's version code and keeps one key per package name in a
 * process-wide concurrent map. getVersionSignature looks the package up and, on a miss, builds a
 * key through createVersionSignature, which reads PackageInfo and wraps its versionCode as a
 * string signature. When the package info cannot be read, the signature is a random UUID. That
 * UUID is fixed once it is cached for the process.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class AppVersionSignature {

    public static final ConcurrentMap<String, CacheKey> signatureCache = new ConcurrentHashMap<>();

    /**
     * Returns null rather than throwing when the package manager cannot resolve the package. The
     * error is only logged.
     */
    public static PackageInfo getPackageInfo2(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AppVersionSignature", "Cannot resolve info for" + context.getPackageName(), e);
        }
        return packageInfo;
    }

    public static String getVersionString(PackageInfo packageInfo) {
        return packageInfo != null ? String.valueOf(packageInfo.versionCode) : UUID.randomUUID().toString();
    }

    public static CacheKey getVersionSignature(Context context) {
        String packageName = context.getPackageName();

        CacheKey cachedSignature = signatureCache.get(packageName);
        if (cachedSignature == null) {
            cachedSignature = createVersionSignature(context);
            // putIfAbsent settles races. If another thread stored a key first, that key is
            // returned and the freshly built one is dropped, so all callers share one instance.
            CacheKey maybeOldCacheKey = signatureCache.putIfAbsent(packageName, cachedSignature);
            cachedSignature = maybeOldCacheKey == null ? cachedSignature : maybeOldCacheKey;
        }

        return cachedSignature;
    }

    public static CacheKey createVersionSignature(Context context) {
        PackageInfo pi = getPackageInfo2(context);
        String versionCode = getVersionString(pi);

        return new StringSignature(versionCode);
    }
}
