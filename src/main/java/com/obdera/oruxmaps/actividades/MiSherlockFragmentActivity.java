/*
 * A base activity that the app's screens extend. It wraps the context with LocaleWrapper and
 * applies the configured theme before the platform's onCreate, and it records paused and destroyed
 * flags from lifecycle callbacks. After each setContentView it re-evaluates lock-screen display
 * and window insets. A single progress dialog lives in progressDialog: showing a new one dismisses
 * the old one, and an optional orientation lock is released when a locked dialog is dismissed.
 * ActivityHandler delivers main-looper messages to manageHandlerMessage only while the activity is
 * still alive.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obdera.oruxmaps.Aplicacion;

import java.lang.ref.WeakReference;

import unnamed.AlertDialog2;
import unnamed.ActivityUtils;
import unnamed.LocaleWrapper;
import unnamed.NightModeSwitcher;
import unnamed.OrientationSensor;
import unnamed.StorageMigration;
import unnamed.StorageUtils;
import unnamed.ViewHelper;
import unnamed.ViewUnbinder;
import unnamed.AppConfig;
import unnamed.WidgetStyle;
import androidx.core.view.WindowInsetsCompat;

public class MiSherlockFragmentActivity extends AppCompatActivity {

    /**
     * Bundle key that onRestoreInstanceState strips from the restored state once the framework has
     * finished its own restore.
     */
    private static final String SAVED_DIALOGS_TAG = "android:savedDialogs";
    /**
     * Holds at most one dialog: displayProgressDialog replaces it, while clearProgressDialog and a
     * user cancel set it back to null.
     */
    public Dialog progressDialog;
    /**
     * Set first in onDestroy and reset in onCreate; ActivityHandler reads it to drop messages
     * during and after teardown.
     */
    public boolean destroyed;
    protected Aplicacion aplicacion;
    /**
     * True from onCreate until the first onStart, and again after each onStop, so it means "not
     * started" rather than onPause.
     */
    protected boolean paused;

    public MiSherlockFragmentActivity() {
        super();
        // Captured at construction; the two-argument onCreate reads Aplicacion.instance again, so
        // the field matches the singleton at creation time.
        this.aplicacion = Aplicacion.instance;
    }

    @Override
    public void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so every resource lookup in the activity already
        // sees the wrapped locale.
        super.attachBaseContext(LocaleWrapper.wrap(base));
    }

    public void checkFileManager() {
        // The storage check and its warning run only from API level 30.
        if (Build.VERSION.SDK_INT >= 30) {
            if (StorageUtils.needsFileManager(false)) {
                StorageMigration.showStorageWarning(this, null, true);
            }
        }
    }

    public void checkLock() {
        // The condition groups as warned, or primed together with either enlarged or ((loop or
        // modal) and floating). For example, primed=true, enlarged=false, loop=true and
        // floating=false fall to the else branch and clear the flags.
        final AppConfig cfg = Aplicacion.instance.config;
        // show over the lock screen

        if (cfg.warned || (cfg.primed && ((cfg.enlarged || (cfg.loop || cfg.modal) && cfg.floating)))) {

            // setShowWhenLocked exists only from API 27, so older levels rely on the window flags,
            // which are set on every level.
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(true);
            }

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        } else {
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(false);
            }
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

    }

    public void dismissProgressDialog() {
        if (Aplicacion.instance == null) return;
        // Dismissal must happen on the UI thread. It runs inline when already there; otherwise it
        // is posted, so progressDialog can still be non-null when this returns.
        final Runnable clear = this::clearProgressDialog;
        if (Aplicacion.instance.isMainThread()) {
            clear.run();
        } else {
            runOnUiThread(clear);
        }
    }

    public void displayProgressDialog(String progressMsg, DialogInterface.OnCancelListener onCancel, boolean lock) {
        // The old dialog's listener is detached before it is dismissed, so its orientation reset
        // cannot arrive after the new lock below and undo it.
        if (lock && this.progressDialog != null) this.progressDialog.setOnDismissListener(null);
        this.dismissProgressDialog();
        this.progressDialog = new AlertDialog2(this, 6, false).setMessage(progressMsg);
        // The dismiss listener captures lock as its unlock flag, so only a dialog that locked the
        // orientation releases it again.
        this.progressDialog.setOnDismissListener(dialog -> this.onProgressDialogDismissed(lock, dialog));
        if (onCancel != null) {
            this.progressDialog.setOnCancelListener(dialog -> {
                this.onProgressDialogCancelled(onCancel, dialog);
            });
        }
        // With no cancel callback, the back key cannot close the dialog; only
        // dismissProgressDialog or clearProgressDialog removes it.
        this.progressDialog.setCancelable(onCancel != null);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.show();
        if (lock) {
            // The orientation is locked only after show() has returned.
            ActivityUtils.lockOrientation(this);
        }
    }

    public boolean finishIfAppNotStarted() {
        final Aplicacion app = Aplicacion.instance;
        // Returns true after calling finish(), so the caller can skip the rest of its setup; this
        // also covers a missing application singleton.
        if (app == null || !app.isStarted()) {
            finish();
            return true;
        }
        return false;
    }

    public int getSurfaceRotation() {
        try {
            // Any failure while reading the display falls back to 0.
            return this.getWindowManager().getDefaultDisplay().getRotation();
        } catch (Exception ex) {
            return 0;
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Hook called by ActivityHandler on the main thread; subclasses override it to react to posted
     * messages.
     */
    public void manageHandlerMessage(Message msg) {
        // nothing here
    }

    /**
     * Subclasses return true so that applyInsets installs the listener that routes insets into
     * setInsets.
     */
    public boolean mustApplyInsets() {
        return false;
    }

    /**
     * Adapts setInsets to the listener signature; the view argument is ignored.
     */
    public final WindowInsetsCompat dispatchInsets(View view, WindowInsetsCompat insetsCompat) {
        return setInsets(insetsCompat);
    }

    public final void clearProgressDialog() {
        // Exceptions are swallowed. Because the null assignment sits inside the try after
        // dismiss(), a failing dismiss leaves the old dialog in the field.
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            progressDialog = null;
        } catch (Exception ignore) {
        }
    }

    /**
     * Reached from the dismiss listener; with unlock=false the requested orientation is left as it
     * is.
     */
    public final void onProgressDialogDismissed(boolean unlock, DialogInterface dialog) {
        if (unlock) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public final void onProgressDialogCancelled(DialogInterface.OnCancelListener onCancel, DialogInterface dialog) {
        // The field is cleared before the callback runs, so a callback that opens a new dialog
        // does not see the cancelled one.
        this.progressDialog = null;
        onCancel.onCancel(dialog);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pushes the new display rotation to the shared orientation sensor after every
        // configuration change.
        OrientationSensor.getInstance().setSurfaceRotation(this.getSurfaceRotation());
        final Aplicacion app = this.aplicacion;
        final AppConfig cfg = app.config;
        // Only when numStops equals 3 is the system night flag compared. light is true when the ui
        // mode says not-night; if that differs from cfg.reversed, NightModeSwitcher.apply runs.
        // For example, the system switching to night gives light=false, and with reversed=true the
        // switcher is applied.
        if (cfg.numStops == 3) {
            final boolean light = (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO;
            if (light != cfg.reversed) {
                NightModeSwitcher.apply(app);
            }
        }
    }

    /**
     * Delegates to the two-argument overload, which sets the theme before the platform onCreate
     * runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme id comes from config.actionBarTheme.
        onCreate(savedInstanceState, Aplicacion.instance.config.actionBarTheme);
    }

    @Override
    public void onDestroy() {
        // The flag is raised before teardown so that handler messages still queued are skipped
        // from here on.
        destroyed = true;
        this.dismissProgressDialog();
        // Content views are unbound before the platform's onDestroy.
        ViewUnbinder.unbind(findViewById(android.R.id.content));
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only the entry is removed from the bundle; its contents are never read.
        final Bundle streState = savedInstanceState.getBundle(SAVED_DIALOGS_TAG);
        if (streState != null)
            savedInstanceState.remove(SAVED_DIALOGS_TAG);
    }

    @Override
    public void onStart() {
        super.onStart();
        paused = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        paused = true;
    }

    /**
     * Default hook that handles nothing and returns false; subclasses override it to claim an
     * action.
     */
    public boolean onAction(int what, Object extra) {
        return false;
    }

    public void removeActionBar() {
        ActionBar ac = getSupportActionBar();
        if (ac != null) ac.hide();
    }

    public void safeToast(final int resource) {

        Aplicacion.instance.showMessage(resource, 1);

    }

    public void safeToast(final String message) {

        Aplicacion.instance.showToastMessage(message, 1);

    }

    public void setActionBar() {
        setActionBar(null, true);
    }

    public void setActionBar(String title) {
        setActionBar(title, true);
    }

    /**
     * The logo and home icon are always shown, while the up arrow and home button are enabled only
     * when home is true. A null title hides the title area instead of changing it.
     */
    public void setActionBar(final String title, final boolean home) {
        final ActionBar abar = getSupportActionBar();
        if (abar != null) {
            abar.setDisplayShowHomeEnabled(true);
            abar.setDisplayUseLogoEnabled(true);
            abar.setDisplayHomeAsUpEnabled(home);
            abar.setHomeButtonEnabled(home);
            abar.setDisplayShowTitleEnabled(title != null);
            if (title != null) {
                abar.setTitle(title);
            }
        }
    }

    public void setActionBarNoBack() {
        setActionBar(null, false);
    }

    public void setActionBarNoBack(String title) {
        setActionBar(title, false);
    }

    public void safeToast(final int resource, final int separation) {

        Aplicacion.instance.showMessage(resource, 1, separation);

    }

    public void safeToast(final String message, final int separation) {

        Aplicacion.instance.showToastMessage(message, 1, separation);

    }

    /**
     * Both setContentView overloads run checkLock and applyInsets after the content exists,
     * because applyInsets looks up android.R.id.content.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        checkLock();
        applyInsets();
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        checkLock();
        applyInsets();
    }

    /**
     * Returns the insets unchanged by default; subclasses override it to consume or adjust them.
     */
    public WindowInsetsCompat setInsets(WindowInsetsCompat insetsCompat) {
        return insetsCompat;
    }

    public void applyInsets() {
        if (mustApplyInsets()) {
            // The listener is installed only if mustApplyInsets is true at this call, so a later
            // change in that answer has no effect until content is set again.
            ViewHelper.setOnApplyInsetsListener(findViewById(android.R.id.content), this::dispatchInsets);
        }
    }

    /**
     * 0 releases the orientation, 1 locks the current one, 2 forces portrait and 3 forces
     * landscape; any other value changes nothing.
     */
    public void setRotation(int flag) {
        switch (flag) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            case 1:
                ActivityUtils.lockOrientation(this);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 3:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }

    public void onCreate(Bundle savedInstanceState, int themeId) {
        aplicacion = Aplicacion.instance;
        paused = true;
        destroyed = false;
        // The theme must be set before the platform onCreate so that the decor and action bar are
        // built with it.
        setTheme(themeId);
        super.onCreate(savedInstanceState);
    }

    public interface UiThreadPoster {
        void post2(Runnable runnable);
    }

    /**
     * Bound to the main looper. It holds the activity only weakly, so pending messages do not keep
     * a finished activity in memory.
     */
    public static class ActivityHandler extends Handler {

        public final WeakReference activityRef;

        public ActivityHandler(final MiSherlockFragmentActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            final MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity) activityRef.get();
            // Messages are dropped if the activity was collected, is destroyed or is finishing.
            if (activity != null && !activity.destroyed && !activity.isFinishing()) {
                activity.manageHandlerMessage(msg);
            }
            // The payload reference is cleared after every message, whether it was delivered or
            // dropped.
            msg.obj = null;
        }
    }
}
