package unnamed;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;

/**
 * Helper for accessing features in {@link AppOpsManager}.
 */
public abstract class AppOpsCompat {
    /**
     * Thin wrappers around {@link AppOpsManager} calls.
     */
    public abstract static class AppOpsApi {
        /**
         * Wraps Context.getSystemService().
         */
        public static <T> T getSystemService(Context context, Class<T> cls) {
            return context.getSystemService(cls);
        }

        /**
         * Wraps AppOpsManager.noteProxyOp().
         */
        public static int noteProxyOp(AppOpsManager appOpsManager, String op, String proxiedPackageName) {
            // Unlike the NoThrow variant, this throws SecurityException when the package does not
            // match the uid.
            return appOpsManager.noteProxyOp(op, proxiedPackageName);
        }

        /**
         * Wraps AppOpsManager.noteProxyOpNoThrow().
         */
        public static int noteProxyOpNoThrow(AppOpsManager appOpsManager, String op,
                                      String proxiedPackageName) {
            // Records a proxy use of the op, not just a check, and returns a mode instead of
            // throwing.
            return appOpsManager.noteProxyOpNoThrow(op, proxiedPackageName);
        }

        /**
         * Wraps AppOpsManager.permissionToOp().
         */
        public static String permissionToOp(String permission) {
            // Returns null when the permission has no app op.
            return AppOpsManager.permissionToOp(permission);
        }
    }

    /**
     * Helpers for the API 29 path.
     */
    public abstract static class AppOpsApi29 {
        /**
         * Wraps AppOpsManager.checkOpNoThrow(); a missing manager counts as ignored.
         */
        public static int checkOpNoThrow(AppOpsManager appOpsManager, String op, int uid,
                                  String packageName) {
            // A null manager is treated as MODE_IGNORED instead of throwing.
            if (appOpsManager == null) {
                return AppOpsManager.MODE_IGNORED;
            }
            return appOpsManager.checkOpNoThrow(op, uid, packageName);
        }

        /**
         * Wraps Context.getOpPackageName().
         */
        public static String getOpPackageName(Context context) {
            return context.getOpPackageName();
        }

        public static AppOpsManager getAppOpsManager(Context context) {
            return context.getSystemService(AppOpsManager.class);
        }
    }

    /**
     * Checks an app op. On API 29+ the op is first checked for the calling uid and the
     * given package; unless that is allowed, its result is returned, otherwise the op is
     * checked for the given uid with the context's own package name. Below API 29 the op
     * is noted with noteProxyOpNoThrow() for the given package.
     *
     * @param context     The context to check in.
     * @param uid         uid of the process to check
     * @param op          The app op to check
     * @param packageName Package to check
     * @return the app op mode.
     */
    public static int checkOp(Context context, int uid,
                               String op, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AppOpsManager appOps = AppOpsApi29.getAppOpsManager(context);

            // Try the passed package name first.
            int result = AppOpsApi29.checkOpNoThrow(appOps, op, Binder.getCallingUid(), packageName);
            // Outside a binder call, the calling uid is this process's own uid. Only an allowed
            // first result moves on to the second check, against the given uid and the context's
            // own package.
            if (result != AppOpsManager.MODE_ALLOWED) {
                return result;
            }

            // Next use the package name from the context.
            return AppOpsApi29.checkOpNoThrow(appOps, op, uid, AppOpsApi29.getOpPackageName(context));
        } else {
            return checkOpLegacy(context, op, packageName);
        }
    }

    /**
     * Map a manifest permission, e.g. {@link android.Manifest.permission#CAMERA}
     * to an app op name.
     *
     * @param permission The permission.
     *
     * @return The app op associated with the permission or {@code null}.
     */
    public static String permissionToOp(String permission) {
        return AppOpsApi.permissionToOp(permission);
    }

    public static int checkOpLegacy(Context context, String op,
                                     String packageName) {
        // The class-based getSystemService() needs API 23.
        AppOpsManager appOpsManager = AppOpsApi.getSystemService(context, AppOpsManager.class);
        return AppOpsApi.noteProxyOpNoThrow(appOpsManager, op, packageName);
    }
}
