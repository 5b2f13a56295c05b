/*
 * Runs the first-launch setup wizard as an AppIntro2 slide sequence. onCreate builds the slides,
 * dropping some in the lite build and adding text slides only for permissions not yet granted.
 * Each permission request is tied to the slide that explains it. Done, or Skip when reset_end is
 * true, calls finishSetup, which marks setup as complete in preferences and restarts the app from
 * its launch intent. Permission denials reported by the library are counted and answered with a
 * dialog.
 */
package com.obdera.oruxmaps.actividades;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro2;
import com.github.appintro.AppIntroPageTransformerType;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import unnamed.BuildFlags;
import androidx.core.content.res.ResourcesCompat;
import unnamed.FinishSlide;
import unnamed.DataSlide;
import unnamed.GpsSlide;
import unnamed.LanguageSlide;
import unnamed.LocaleWrapper;
import unnamed.MapSlide;
import unnamed.OfflineSlide;
import unnamed.PermissionChecker;
import unnamed.PermissionUtils;
import unnamed.PermissionsSlide;
import unnamed.PreferencesSlide;
import unnamed.StorageSlide;
import unnamed.TextFragment;
import unnamed.ThemeSlide;
import unnamed.WelcomeSlide;

public class ActivityConfigurator extends AppIntro2 {


    /**
     * Counts denials reported to onUserDisabledPermission; after 7, the denied dialog gets its
     * last argument set to true.
     */
    public int deniedCount;

    /**
     * Read from the "reset_end" extra, defaulting to true; decides whether Skip completes setup or
     * only returns to the caller.
     */
    public boolean resetEnd = true;



    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleWrapper.wrap(base));
    }

    public void setSkipEnabled(boolean enabled) {
        this.setSkipButtonEnabled(enabled);
    }


    /**
     * Saves the current time as guardTime and in the "Ft" preferences, clears the first-time flag
     * and loads the account. It then relaunches the app's launch activity in a new task that
     * replaces the current one.
     */
    public final void finishSetup() {
        Aplicacion.instance.config.rounded = false;
        Aplicacion.instance.config.guardTime = System.currentTimeMillis();
        Aplicacion.instance.getSharedPreferences("Ft", 0).edit().putLong("l_upd_ft", Aplicacion.instance.config.guardTime).putBoolean("first_time11.0.2d", false).apply();
        Aplicacion.instance.loadAccount(true);
        final Intent i = this.getBaseContext().getPackageManager().getLaunchIntentForPackage(this.getBaseContext().getPackageName());
        // getLaunchIntentForPackage can return null, in which case no restart happens.
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_back_slide1, null));

        Intent intent = getIntent();
        resetEnd = intent.getBooleanExtra("reset_end", true);

        addSlide(new WelcomeSlide());


        if (!BuildFlags.isLite) {
            this.addSlide(StorageSlide.newInstance());
        }
        //permission to write enabled?
        boolean isWriteEnabled = true;
        // Write storage is checked only below Android 11 (R); from R on it counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            isWriteEnabled = PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        //permission to access media location enabled?
        boolean isMediaAccessEnabled = true;
        // Media location is checked from Android 10 (Q) on; older versions count it as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isMediaAccessEnabled = PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        //permission to notify enabled?
        boolean isNotifyEnabled = true;
        // Notifications are checked from Android 13 on; older versions count them as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            isNotifyEnabled = PermissionChecker.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }

        // indexWrite ends as the 1-based position of the permissions text slide. E.g. in the full
        // build, Welcome and Storage give 2, and adding the text slide makes it 3.
        int indexWrite = BuildFlags.isLite ? 1 : 2; //number of slides added so far
        if (!isWriteEnabled || !isMediaAccessEnabled || !isNotifyEnabled) {
            this.addSlide(TextFragment.newInstance(getString(R.string.conf_write) + "\n\n" + getString(R.string.conf_notifica) + "\n\n" + getString(R.string.conf_media)));
            indexWrite++;
        }
        //permission to gps enabled?
        boolean isGpsEnabled = PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        int gpsindex = 0;
        if (!isGpsEnabled) {
            this.addSlide(TextFragment.newInstance(getString(R.string.conf_gps) + "\n\n"));

            // The GPS text slide comes right after it: e.g. position 4 in the full build with the
            // other text slide, or 3 without it (indexWrite stays 2).
            gpsindex = indexWrite + 1;
        }


        if (!BuildFlags.isLite) {
            if (!Aplicacion.instance.hasAccount()) {
                this.addSlide(MapSlide.newInstance());
            }
        }
        this.addSlide(PermissionsSlide.newInstance(!isWriteEnabled));

        this.addSlide(ThemeSlide.newInstance());
        if (!BuildFlags.isLite) {
            this.addSlide(LanguageSlide.newInstance());
        }
        this.addSlide(DataSlide.newInstance());
        if (!BuildFlags.isLite) {
            this.addSlide(OfflineSlide.newInstance());
        }
        this.addSlide(GpsSlide.newInstance());
        this.addSlide(FinishSlide.newInstance());
        if (!BuildFlags.isLite) {
            this.addSlide(PreferencesSlide.newInstance());
        }
        // Below R this asks for write storage, otherwise for media location. The request is tied
        // to the permissions text slide and marked required, unlike the notification and GPS
        // requests.
        if (!isWriteEnabled || !isMediaAccessEnabled) {
            this.askForPermissions(Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE} : new String[]{Manifest.permission.ACCESS_MEDIA_LOCATION}, indexWrite, true);
        }
        if (!isNotifyEnabled) {
            this.askForPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, indexWrite, false);
        }
        if (!isGpsEnabled) {
            this.askForPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, gpsindex, false);
        }

        this.setTransformer(AppIntroPageTransformerType.Depth.INSTANCE);
        this.showStatusBar(false);
        this.setSystemBackButtonLocked(false);
        this.setWizardMode(true);
        this.setSkipButtonEnabled(true);
        this.setImmersiveMode();
        this.setIndicatorEnabled(true);
        this.setButtonsEnabled(true);

    }


    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        this.finishSetup();

    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        if (resetEnd)
            this.finishSetup();
        else {
            // Returns a fixed result code to the calling activity instead of restarting the app.
            setResult(0x29a);
            finish();
        }
    }

    @Override
    public void onUserDeniedPermission(String permissionName) {
        super.onUserDeniedPermission(permissionName);
    }

    @Override
    public void onUserDisabledPermission(String permissionName) {
        super.onUserDisabledPermission(permissionName);

        // From R on, write storage is never requested here, so a denial of it is ignored and not
        // counted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissionName))
            return;
        deniedCount++;
        // The dialog code is picked per permission: one for write storage below R, one each for
        // fine location and notifications, and a default for anything else, such as media
        // location. The last argument becomes true from the eighth denial on.
        PermissionUtils.showDeniedDialog(this, permissionName, Build.VERSION.SDK_INT < Build.VERSION_CODES.R && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissionName)
                ? 12 : Manifest.permission.ACCESS_FINE_LOCATION.equals(permissionName) ? 14 : Manifest.permission.POST_NOTIFICATIONS.equals(permissionName) ? 22 : 19, false, null, deniedCount > 7);


    }

    @Override
    public void onUserRequestedPermissionsDialog() {
        super.onUserRequestedPermissionsDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }


}
