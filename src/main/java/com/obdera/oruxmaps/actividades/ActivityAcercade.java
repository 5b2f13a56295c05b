/*
 * Shows the about screen: device id, a credits text with live links, and buttons for the
 * changelog, the licence page and closing. When config.rounded is set, it also runs a first-run
 * chain. checkInstallState picks the configurator or a warning dialog. The warning leads to
 * checkStorageAndProceed, which may open SD migration or an old-install dialog, or go straight to
 * the storage permission. With the permission granted, the map database is built on mainExecutor
 * behind a progress dialog. Back on the UI thread, markFirstTimeDone records completion and
 * compares the online map sources file with the bundled asset, offering a backup before the
 * licence terms; most dialog steps first check destroyed and isFinishing.
 */
package com.obdera.oruxmaps.actividades;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.io.IOException;

import unnamed.ActivityUtils;
import unnamed.AlertDialogBuilder;
import unnamed.AppConstants;
import unnamed.BuildFlags;
import unnamed.FileUtils;
import unnamed.InstallTimeHelper;
import unnamed.LicenceDialogs;
import unnamed.LinkMovement;
import unnamed.MapDatabase;
import unnamed.PermissionUtils;
import unnamed.StorageUtils;

public class ActivityAcercade extends MiSherlockFragmentActivity
{
    /**
     * Nesting counter for onRequestPermissionsResult; starts at 0.
     */
    public int permissionRequestDepth;

    /**
     * Clears the MapDatabase cache, renames the current xml to a .backup file, copies the bundled
     * asset into its place and sets the data store state to 1. It is static and uses only
     * Aplicacion.instance, so it needs no activity. An IOException is ignored.
     */
    public static void restoreOnlineMapSources()
    {
        File appDir = new File(Aplicacion.instance.getAppDirectory() + AppConstants.APP_FOLDER);
        File outFile = new File(appDir, "onlinemapsources.xml");
        try
        {
            MapDatabase.clearCache(null);
            File copyFile = new File(appDir, "onlinemapsources.xml.backup");
            outFile.renameTo(copyFile);
            FileUtils.copyAsset("onlinemapsources.mp3", appDir.getAbsolutePath() + File.separator + "onlinemapsources.xml");
            Aplicacion.instance.dataStore.setState(1);
        }
        catch (IOException ignored)
        {
        }
    }

    private void checkStorageAndProceed()
    {
        // Above Q means API 30 and up. There, available storage opens SD migration. Otherwise an
        // existing old app folder in external storage shows the old-install dialog, unless
        // ignoreOldInstall is set. Older APIs go straight to the permission check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
        {
            if (StorageUtils.isStorageAvailable(true))
            {
                openSdMigration();
            }
            else
            {
                String sdDirString2 = Environment.getExternalStorageDirectory().getAbsolutePath();
                File oldir = new File(sdDirString2, AppConstants.APP_FOLDER);
                if (oldir.exists() && !BuildFlags.ignoreOldInstall)
                {
                    showFoundOldInstallDialog();
                }
                else
                {
                    checkStoragePermissionAndInit();
                }
            }
        }
        else
        {
            checkStoragePermissionAndInit();
        }
    }

    /**
     * Reached from both the OK button and cancelling the old-install dialog, so either path
     * continues to the permission step.
     */
    public final void onOldInstallDismissed(DialogInterface dialog)
    {
        checkStoragePermissionAndInit();
    }

    public final void openChangelog(View v)
    {
        startActivity(new Intent(ActivityAcercade.this, ActivityChangelog.class));
    }

    public final void closeActivity(View v)
    {
        finish();
    }

    public final void openLicence(View v)
    {
        openLicenceUrl();
    }

    public final void continueIfAlive()
    {
        // Runs after the background build, so the activity may have gone meanwhile.
        if (destroyed || isFinishing())
        {
            return;
        }
        markFirstTimeDone();
    }

    /**
     * Runs on mainExecutor. State 31 is set only when generation succeeds. On any exception an
     * error message is shown, and the progress dialog is still dismissed and the chain still moves
     * on to markFirstTimeDone.
     */
    public final void generateMapDb()
    {
        try
        {
            StorageUtils.prepareStorage();
            MapDatabase.generate(Aplicacion.instance.getAppDirectory() + AppConstants.APP_FOLDER, ".", true, true, true);
            Aplicacion.instance.dataStore.setState(31);
        }
        catch (Exception e1)
        {
            Aplicacion.instance.showMessage(R.string.err_mapdbinit, 1, 3);
        }
        dismissProgressDialog();
        runOnUiThread(this::continueIfAlive);
    }

    public final void onInstallPromptAccepted(DialogInterface dialog, int which)
    {
        checkStorageAndProceed();
    }

    public final void onBackupConfirmed(DialogInterface dialog, int which)
    {
        restoreOnlineSourcesInBackground();
    }

    public final void onBackupDismissed(DialogInterface dialog)
    {
        maybeShowTerms();
    }

    public final void startMapDbGeneration()
    {
        // The progress dialog is shown on the calling thread before the work is submitted, so it
        // is up before generateMapDb can dismiss it.
        displayProgressDialog(getString(R.string.generando_mapdb), null, false);
        aplicacion.mainExecutor.submit(this::generateMapDb);
    }

    public final void openSdMigration()
    {
        startActivity(new Intent(ActivityAcercade.this, ActivitySDMigratorInvert11.class));
    }

    public final void openLicenceUrl()
    {
        try
        {
            String url = getString(R.string.licence);
            int pos = url.indexOf("http");
            if (pos > 0)
            {
                url = url.substring(pos);
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (ActivityNotFoundException e)
        {
        }
    }

    public final void restoreOnlineSourcesInBackground()
    {
        Aplicacion.instance.mainExecutor.submit(ActivityAcercade::restoreOnlineMapSources);
    }

    public final void checkInstallState()
    {
        String sdDirString = Environment.getExternalStorageDirectory().getAbsolutePath();
        File oldir = new File(sdDirString, AppConstants.APP_FOLDER);
        boolean isOld = oldir.exists();
        // On API 30 and up, the configurator opens only when there is no old folder and the app
        // was installed at most 10 minutes ago (600000 ms). For example, 5 minutes gives 300000,
        // so the configurator opens; otherwise the warning is shown. Below 30, only the old folder
        // decides.
        if (Build.VERSION.SDK_INT >= 30)
        {
            long installed = InstallTimeHelper.getInstallTime(this);
            long install = System.currentTimeMillis() - installed;
            if (!isOld && install <= 10 * 60 * 1000)
            {
                openConfigurator();
            }
            else
            {
                showWarningDialog();
            }
        }
        else
        {
            if (isOld)
            {
                showWarningDialog();
            }
            else
            {
                openConfigurator();
            }
        }
    }

    public final void showWarningDialog()
    {
        if (destroyed || isFinishing())
        {
            return;
        }

        // The app name is substituted into the message. The dialog cannot be cancelled, so the
        // positive button, which leads to checkStorageAndProceed, is the only way on.
        AlertDialogBuilder dialog = new AlertDialogBuilder.Builder(this)
                .setType(3)
                .setMessage(getString(R.string.warn_4).replace("OruxMaps", getString(R.string.app_name)))
                .setPositiveButton(R.string.aceptar, this::onInstallPromptAccepted)
                .setCancelable(false)
                .create();
        dialog.setCancelable(false);
        // Posted through aplicacion rather than shown inline.
        aplicacion.post(dialog::show);
    }

    /**
     * Without permission it asks for it; the chain resumes from onRequestPermissionsResult.
     */
    public final void checkStoragePermissionAndInit()
    {
        if (PermissionUtils.hasStoragePermission(this))
        {
            startMapDbGeneration();
        }
        else
        {
            // Request code 12 is the one handled in onRequestPermissionsResult.
            PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 12,
                    true, null, false);
        }
    }

    public final void markFirstTimeDone()
    {
        // Clearing rounded stops onCreate from running this setup chain again. The same time is
        // kept in config and in the "Ft" preferences.
        Aplicacion.instance.config.rounded = false;
        Aplicacion.instance.config.guardTime = System.currentTimeMillis();
        SharedPreferences prefs = Aplicacion.instance.getSharedPreferences("Ft", MODE_PRIVATE);
        prefs.edit()
                .putLong("l_upd_ft", Aplicacion.instance.config.guardTime)
                .putBoolean("first_time11.0.2d", false)
                .apply();

        // Verify onlinemapsources
        File dirOruxMaps = new File(Aplicacion.instance.getAppDirectory() + AppConstants.APP_FOLDER);
        File outFile = new File(dirOruxMaps, "onlinemapsources.xml");
        try
        {
            AssetFileDescriptor fd = Aplicacion.instance.getAssets().openFd("onlinemapsources.mp3");
            long assetLength = fd.getLength();
            fd.close();
            // Si el archivo es diferente ofrezco un backup
            if (!outFile.exists() || assetLength == outFile.length())
            {
                maybeShowTerms();
            }
            else
            {
                showBackupDialog();
            }

        }
        catch (IOException e)
        {
            // If the asset cannot be opened, the backup is offered as well.
            showBackupDialog();
        }
    }

    public final void showBackupDialog()
    {
        if (destroyed || isFinishing())
        {
            return;
        }

        AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(this);

        builder
                .setMessage(R.string.onlinemapsources_backup)
                .setType(3)
                .setPositiveButton(R.string.aceptar, this::onBackupConfirmed)
                .setNegativeButton(R.string.cancel, null);

        AlertDialogBuilder dialog = builder.create();
        dialog.setOnDismissListener(this::onBackupDismissed);
        dialog.show();
    }

    public final void maybeShowTerms()
    {
        if (destroyed || isFinishing())
        {
            return;
        }
        // Terms are shown only in lite or demo builds; other builds end the chain here.
        if (BuildFlags.lite || BuildFlags.demo)
        {
            showLicenceDialog();
        }
    }

    public final void showLicenceDialog()
    {
        if (destroyed || isFinishing())
        {
            return;
        }
        LicenceDialogs.showLicence(this, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 989 is the configurator request from openConfigurator. Result 666 brings the user back
        // to the install warning.
        if (requestCode == 989 && resultCode == 666)
        {
            showWarningDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Passes null rather than savedInstanceState, so the parent never receives saved state.
        super.onCreate(null, Aplicacion.instance.config.pivotX);

        setContentView(R.layout.activity_acercade);
        removeActionBar();

        TextView tv = findViewById(R.id.msg2);
        tv.setText(String.format("Id: %s", Aplicacion.instance.getAppDeviceId()));

        TextView tvc = findViewById(R.id.tv_acercade);
        SpannableString s = new SpannableString(getString(R.string.msg_acercade, getString(R.string.website),
                getString(R.string.author),
                getString(R.string.designer),
                getString(R.string.libraries),
                getString(R.string.licence)));
        tvc.setText(s);
        // A mask of -1 sets every link bit. Any exception while setting up the links is ignored,
        // so the screen still opens.
        tvc.setAutoLinkMask(-1);
        try
        {
            tvc.setMovementMethod(LinkMovement.getInstance());
            Linkify.addLinks(s, Linkify.ALL);
        }
        catch (Exception e)
        {
        }

        Button b1 = findViewById(R.id.button1);
        b1.setOnClickListener(this::openChangelog);

        Button b2 = findViewById(R.id.button2);
        b2.setOnClickListener(this::closeActivity);

        Button policy = findViewById(R.id.bt_policy);
        policy.setOnClickListener(this::openLicence);

        // The setup chain runs only while config.rounded is true; markFirstTimeDone clears it.
        if (Aplicacion.instance.config.rounded)
        {
            checkInstallState();
            ActivityUtils.configureActivity(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back closes the screen and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Counts repeated storage requests; it is decremented on exit unless asking again. The
        // retry's last argument becomes true only beyond seven.
        permissionRequestDepth++;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 12)
        {
            // Below API 30, an empty or denied result asks again and returns before the decrement,
            // so each refusal leaves the counter one higher. For example, the eighth consecutive
            // refusal sees 8 and passes true.
            if (Build.VERSION.SDK_INT < 30 && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED))
            {
                PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 12,
                        true, null, permissionRequestDepth > 7);
                return;
            }
            else
            {
                // On API 29 and up, generation starts only if the permission is now held. On 28
                // and below, a grant starts it directly.
                if (Build.VERSION.SDK_INT >= 29)
                {
                    if (PermissionUtils.hasStoragePermission(this))
                    {
                        startMapDbGeneration();
                    }
                }
                else
                {
                    startMapDbGeneration();
                }
            }
        }
        else if (requestCode == 19)
        {
            startMapDbGeneration();
        }
        permissionRequestDepth--;
    }

    public final void showFoundOldInstallDialog()
    {
        // OK and cancel both end in onOldInstallDismissed, so the chain continues either way.
        new AlertDialogBuilder.Builder(this)
                .setMessage(getString(R.string.found_old_install, getString(R.string.app_name)))
                .setType(3)
                .setTitle(R.string.warning)
                .setPositiveButton(R.string.ok, (d, which) -> onOldInstallDismissed(d))
                .setOnCancelListener(this::onOldInstallDismissed)
                .create()
                .show();
    }

    public final void openConfigurator()
    {
        Intent cfg = new Intent(ActivityAcercade.this, ActivityConfigurator.class);
        // Started with code 989, and "reset_end" is false; its result is handled in
        // onActivityResult.
        cfg.putExtra("reset_end", false);
        startActivityForResult(cfg, 989);
    }
}
