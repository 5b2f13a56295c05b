/*
 * Manages the Strava OAuth session. It opens the web login page in a browser, exchanges a returned
 * code or a stored refresh token for tokens, keeps them in the "STRAVA_STATS_PREFERENCES" store,
 * and revokes access on disconnect. Each network call runs as an AuthTask on the application's
 * worker executor while a progress dialog is shown. Results are posted back to the main thread and
 * go through handleAuthResult, which dismisses the dialog and saves the token before running the
 * caller's callback. On failure it shows a toast and then reopens the login page or finishes the
 * activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.actividades.MiStravaLoginActivity;
import com.obdera.oruxmaps.actividades.integracion.StravaPrefs;
import com.obdera.oruxmapsbeta.R;
import com.sweetzpot.stravazpot.authenticaton.api.AccessScope;
import com.sweetzpot.stravazpot.authenticaton.api.ApprovalPrompt;
import com.sweetzpot.stravazpot.authenticaton.api.AuthenticationAPI;
import com.sweetzpot.stravazpot.authenticaton.api.StravaLogin;
import com.sweetzpot.stravazpot.authenticaton.model.AppCredentials;
import com.sweetzpot.stravazpot.authenticaton.model.LoginData;
import com.sweetzpot.stravazpot.authenticaton.model.LoginResult;
import com.sweetzpot.stravazpot.authenticaton.model.Token;
import com.sweetzpot.stravazpot.common.api.AuthenticationConfig;
import com.sweetzpot.stravazpot.common.api.StravaConfig;

public abstract class StravaAuth {
    /**
     * Only forwards to handleAuthResult; the tasks below call it from the main thread.
     */
    public static void onLoginResult(Object obj, LoginResult loginResult, boolean retryLogin, boolean finishOnError, Runnable runnable) {
        handleAuthResult(obj, loginResult, retryLogin, finishOnError, runnable);
    }

    public static void loginIfExpired(Fragment fragment) {
        StravaPrefs.StravaStats stats = StravaPrefs.load(fragment.getContext(), "STRAVA_STATS_PREFERENCES");
        // expiresAt is in seconds and is scaled to milliseconds before the comparison, so an
        // expiresAt of 5 becomes 5000. Missing stats count as expired.
        if (stats == null || stats.expiresAt * 1000L < System.currentTimeMillis()) {
            openLoginPageFromFragment(fragment);
        } else {
            Aplicacion.instance.showMessage(R.string.alr_strava, 1, 2);
        }
    }

    public static void requestTokenWithCode(MiSherlockFragmentActivity sherlockFragmentActivity, String code, Runnable runnable, boolean finishOnError) {
        // deliverResult drops the result when the task was cancelled through the dialog, so a
        // cancelled request never saves tokens or runs the callback.
        AuthTask task = new AuthTask() {
            public final void deliverResult(final MiSherlockFragmentActivity sherlockFragmentActivity, final LoginResult loginResult, final boolean finishOnError, final Runnable runnable) {
                if (!super.cancelled) {
                    // retryLogin is false, so a failed code exchange does not reopen the login
                    // page; finishOnError alone decides whether the activity closes.
                    StravaAuth.onLoginResult(sherlockFragmentActivity, loginResult, false, finishOnError, runnable);
                }
            }

            @Override
            public void run() {
                LoginResult withCode = null;
                AuthenticationConfig build = AuthenticationConfig.create().withBaseURL(ServiceUrls.get("strava", StravaConfig.DEFAULT_BASE_URL)).build();
                AuthenticationAPI api = new AuthenticationAPI(build);
                try {
                    // Any exception, including a client id resource that does not parse as an int,
                    // leaves withCode null, which handleAuthResult treats as an authentication
                    // failure.
                    withCode = api.getTokenForApp(AppCredentials.with(Integer.parseInt(Aplicacion.instance.getString(R.string.strava_cli)), Aplicacion.instance.getString(R.string.strava_sec))).withCode(code).execute();
                } catch (Exception unused) {
                }
                final LoginResult result = withCode;
                // The result is delivered on the main thread because handleAuthResult touches the
                // dialog, toasts and activity.
                Aplicacion.instance.runOnMainThread(() -> deliverResult(sherlockFragmentActivity, result, finishOnError, runnable));
            }
        };
        // The listener handed to the dialog cancels the task and finishes the activity.
        sherlockFragmentActivity.displayProgressDialog(sherlockFragmentActivity.getString(R.string.conectando_), (dialogInterface) -> {
            cancelRequest(task, sherlockFragmentActivity, dialogInterface);
        }, false);
        // The dialog is shown before the task is queued, so the later dismissProgressDialog call
        // finds it.
        Aplicacion.instance.getWorkerExecutor().execute(task);
    }

    public static void disconnect(PreferenceFragmentCompat preferenceFragmentCompat, Runnable runnable) {
        StravaPrefs.StravaStats stats = StravaPrefs.load(preferenceFragmentCompat.getContext(), "STRAVA_STATS_PREFERENCES");
        if (stats != null) {
            // Revocation uses the stored access token; with nothing stored, only a message is
            // shown.
            deauthorizeInBackground(preferenceFragmentCompat, new Token(stats.accessToken), runnable);
        } else {
            Aplicacion.instance.showMessage(R.string.not_strava, 1, 2);
        }
    }

    /**
     * obj may be the activity itself or a Fragment hosted by one; the activity is needed for the
     * dialog, the toasts and saving.
     */
    public static void handleAuthResult(Object obj, LoginResult loginResult, boolean retryLogin, boolean finishOnError, Runnable runnable) {
        MiSherlockFragmentActivity miSherlockFragmentActivity;
        if (obj instanceof MiSherlockFragmentActivity) {
            miSherlockFragmentActivity = (MiSherlockFragmentActivity) obj;
        } else {
            // A fragment that has no activity, or any other kind of object, gives null here and
            // ends with a generic error message.
            miSherlockFragmentActivity = obj instanceof Fragment ? (MiSherlockFragmentActivity) ((Fragment) obj).getActivity() : null;
        }
        if (miSherlockFragmentActivity == null) {
            Aplicacion.instance.showMessage(R.string.error, 0, 3);
            return;
        }
        miSherlockFragmentActivity.dismissProgressDialog();
        if (loginResult != null) {
            // Only the token from this LoginData is used; its string form is what gets saved.
            LoginData loginData = new LoginData(loginResult.getToken(), loginResult.getRefresh_token(), loginResult.getExpires_at());
            // The display name joins the first and last names with a space, so "A" and "B" give "A
            // B". A missing first name leaves a leading space, as in " B".
            String firstName = "";
            if (!(loginResult.getAthlete() == null || loginResult.getAthlete().getFirstName() == null)) {
                firstName = loginResult.getAthlete().getFirstName();
            }
            if (!(loginResult.getAthlete() == null || loginResult.getAthlete().getLastName() == null)) {
                firstName = firstName + " " + loginResult.getAthlete().getLastName();
            }
            StravaPrefs.save(miSherlockFragmentActivity, "STRAVA_STATS_PREFERENCES", loginData.token.toString(), loginResult.getRefresh_token(), loginResult.getExpires_at(), firstName);
            // The callback runs only after a successful save.
            if (runnable != null) {
                runnable.run();
                return;
            }
            return;
        }
        miSherlockFragmentActivity.safeToast(R.string.error_auth_strava, 3);
        // A destroyed or finishing activity gets only the toast, with no retry and no finish.
        if (!miSherlockFragmentActivity.destroyed && !miSherlockFragmentActivity.isFinishing()) {
            if (retryLogin) {
                if (obj instanceof MiSherlockFragmentActivity) {
                    openLoginPage(miSherlockFragmentActivity);
                } else {
                    // Reaching here means obj was a Fragment, because any other non-activity
                    // object already returned early.
                    openLoginPageFromFragment((Fragment) obj);
                }
            } else if (finishOnError) {
                miSherlockFragmentActivity.finish();
            }
        }
    }

    public static Intent buildLoginIntent(Context context) {
        // The library's login intent is built only so its login URL extra can be read. The client
        // id is parsed from a string resource, and the request asks for automatic approval and the
        // VIEW_PRIVATE_WRITE scope.
        return StravaLogin.withContext(context).withClientID(Integer.parseInt(Aplicacion.instance.getString(R.string.strava_cli))).withRedirectURI("http://strava.callback.example").withApprovalPrompt(ApprovalPrompt.AUTO).withAccessScope(AccessScope.VIEW_PRIVATE_WRITE).withBaseURL(ServiceUrls.get("strava", StravaConfig.DEFAULT_BASE_URL)).makeIntent(MiStravaLoginActivity.class);
    }

    public static LoginData loadLoginData(Context context) {
        StravaPrefs.StravaStats stats = StravaPrefs.load(context, "STRAVA_STATS_PREFERENCES");
        if (stats != null) {
            // Returns null when nothing is stored, so callers must check for it before refreshing.
            return new LoginData(new Token(stats.accessToken), stats.refreshToken, stats.expiresAt);
        }
        return null;
    }

    public static boolean isTokenExpired(Context context) {
        StravaPrefs.StravaStats stats = StravaPrefs.load(context, "STRAVA_STATS_PREFERENCES");
        // Uses the same seconds-to-milliseconds comparison as loginIfExpired.
        return stats == null || stats.expiresAt * 1000L < System.currentTimeMillis();
    }

    public static void cancelRequest(AuthTask authTask, MiSherlockFragmentActivity sherlockFragmentActivity, DialogInterface dialogInterface) {
        authTask.cancel();
        sherlockFragmentActivity.finish();
    }

    /**
     * Behaves exactly like cancelRequest and is used by refreshToken's dialog.
     */
    public static void cancelRefresh(AuthTask authTask, MiSherlockFragmentActivity sherlockFragmentActivity, DialogInterface dialogInterface) {
        authTask.cancel();
        sherlockFragmentActivity.finish();
    }

    /**
     * Runs on a worker thread. A failed remote revocation is only printed, and the local
     * credentials are cleared regardless, so disconnecting always succeeds locally.
     */
    public static void deauthorize(Token token, PreferenceFragmentCompat preferenceFragmentCompat, MiSherlockFragmentActivity miSherlockFragmentActivity, Runnable runnable) {
        StravaConfig build = StravaConfig.withToken(token).withBaseURL(ServiceUrls.get("strava", StravaConfig.DEFAULT_BASE_URL)).build();
        AuthenticationAPI api = new AuthenticationAPI(build);
        try {
            api.deauthorize().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The saved expiry of 0 makes isTokenExpired report expired even if stats are still loaded
        // afterwards.
        StravaPrefs.save(miSherlockFragmentActivity, "STRAVA_STATS_PREFERENCES", (String) null, (String) null, 0L, (String) null);
        miSherlockFragmentActivity.dismissProgressDialog();
        miSherlockFragmentActivity.safeToast(R.string.ok_auth_strava, 4);
        // The completion callback is posted to the main thread because this method runs on a
        // worker.
        Aplicacion.instance.runOnMainThread(runnable);
    }

    public static void openLoginPage(Activity activity) {
        // The login URL opens in an external browser instead of the library's own activity. If no
        // activity can handle it, or starting one fails, an error message is shown.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(buildLoginIntent(activity).getStringExtra("StravaLoginActivity.EXTRA_LOGIN_URL")));
        try {
            activity.startActivity(intent);
        } catch (Exception unused) {
            Aplicacion.instance.showMessage(R.string.error_auth_strava, 0, 3);
        }
    }

    public static void openLoginPageFromFragment(Fragment fragment) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(buildLoginIntent(fragment.getContext()).getStringExtra("StravaLoginActivity.EXTRA_LOGIN_URL")));
        try {
            fragment.startActivity(intent);
        } catch (Exception unused) {
            Aplicacion.instance.showMessage(R.string.error_auth_strava, 0, 3);
        }
    }

    public static void refreshToken(MiSherlockFragmentActivity sherlockFragmentActivity, LoginData loginData, Runnable runnable) {
        AuthTask task = new AuthTask() {
            public final void deliverResult(final MiSherlockFragmentActivity sherlockFragmentActivity, final LoginResult loginResult, final Runnable runnable) {
                if (!super.cancelled) {
                    // retryLogin is true, so a failed refresh reopens the login page; that branch
                    // is checked first, so finishOnError has no effect while the activity is
                    // alive.
                    StravaAuth.onLoginResult(sherlockFragmentActivity, loginResult, true, true, runnable);
                }
            }

            @Override
            public void run() {
                LoginResult withCode = null;
                AuthenticationConfig build = AuthenticationConfig.create().withBaseURL(ServiceUrls.get("strava", StravaConfig.DEFAULT_BASE_URL)).build();
                AuthenticationAPI api = new AuthenticationAPI(build);
                try {
                    // The refresh uses the refresh token captured from loginData; any failure
                    // leaves the result null.
                    withCode = api.refreshToken(AppCredentials.with(Integer.parseInt(Aplicacion.instance.getString(R.string.strava_cli)), Aplicacion.instance.getString(R.string.strava_sec))).with(loginData.refreshToken).execute();
                } catch (Exception unused) {
                }
                final LoginResult result = withCode;
                Aplicacion.instance.runOnMainThread(() -> deliverResult(sherlockFragmentActivity, result, runnable));
            }
        };
        sherlockFragmentActivity.displayProgressDialog(sherlockFragmentActivity.getString(R.string.conectando_), (dialogInterface) -> {
            cancelRefresh(task, sherlockFragmentActivity, dialogInterface);
        }, false);
        Aplicacion.instance.getWorkerExecutor().execute(task);
    }

    public static void deauthorizeInBackground(final PreferenceFragmentCompat preferenceFragmentCompat, final Token token, final Runnable runnable) {
        final MiSherlockFragmentActivity miSherlockFragmentActivity = (MiSherlockFragmentActivity) preferenceFragmentCompat.getActivity();
        // Without a host activity nothing happens and no message is shown.
        if (miSherlockFragmentActivity != null) {
            miSherlockFragmentActivity.displayProgressDialog(preferenceFragmentCompat.getString(R.string.conectando_), null, false);
            // The returned Future is not kept, so this work is not cancelled.
            Aplicacion.instance.getWorkerExecutor().submit(() -> {
                deauthorize(token, preferenceFragmentCompat, miSherlockFragmentActivity, runnable);
            });
        }
    }
}
