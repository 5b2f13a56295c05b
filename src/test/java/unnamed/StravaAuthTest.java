/*
 * Drives the Strava sign-in flow end to end against a local stub server: the login URL from
 * StravaAuth is opened like a browser, and the resulting redirect is handed to the settings
 * activity, which exchanges the code for tokens. The test then refreshes the token and
 * deauthorizes, checking both the stored stats and the stub's set of valid tokens after each step.
 * The Strava base URL preference must point at the stub before any StravaAuth call.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import androidx.preference.PreferenceFragmentCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.StravaPrefs;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmapsbeta.R;
import com.sweetzpot.stravazpot.authenticaton.model.Token;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import stubs.server.StravaServer;

/** Strava sign-in: the browser's redirect code is exchanged for tokens, refreshed and revoked. */
@RunWith(RobolectricTestRunner.class)
public class StravaAuthTest {

	private static final String PREFS = "STRAVA_STATS_PREFERENCES";

	/**
	 * Pumps the main looper and sleeps 20 ms per round, for at most 500 rounds (about 10 s). It
	 * returns quietly on timeout, so the assertions after each call are what fail when the work
	 * never finishes.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	@Test
	public void signInRefreshAndDisconnect() throws Exception {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		app.waitForStartup();
		StravaServer server = new StravaServer();
		// The stub accepts the client id and secret taken from the app's own string resources, so
		// the app's credentials match.
		server.clients.put(app.getString(R.string.strava_cli), app.getString(R.string.strava_sec));
		// The athlete name the stub reports for the signed-in user; it is checked against the
		// stored stats after the exchange.
		server.signedIn = "Ana Pérez";
		server.start();
		ActivityController<ActivityPreferencesXML2> c = null;
		try {
			PreferenceStore.defaultPrefs().edit().putString(ServiceUrls.PREFIX + "strava", server.url()).commit();
			// Stores an empty login so the run starts signed out, which the expiry check on the
			// next line confirms.
			StravaPrefs.save(app, PREFS, null, null, 0, null);
			assertTrue(StravaAuth.isTokenExpired(app));

			// the browser opens the login address and the user approves: Strava redirects with a code
			String login = StravaAuth.buildLoginIntent(app).getStringExtra("StravaLoginActivity.EXTRA_LOGIN_URL");
			assertTrue(login, login.startsWith(server.url() + "oauth/authorize?"));
			HttpURLConnection browser = (HttpURLConnection) new URL(login).openConnection();
			// Redirects are not followed so that the 302 and its Location header, which carries
			// the code, can be read directly.
			browser.setInstanceFollowRedirects(false);
			assertEquals(302, browser.getResponseCode());
			String redirect = browser.getHeaderField("Location");
			browser.disconnect();

			// the redirect comes back to the settings screen, which exchanges the code for tokens
			c = Robolectric.buildActivity(ActivityPreferencesXML2.class).setup();
			// Lets the work posted during setup run before the redirect intent arrives.
			ShadowLooper.idleMainLooper();
			// Delivers the redirect URI as a VIEW intent, as the browser would when it returns to
			// the app.
			c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
			await(() -> StravaPrefs.load(app, PREFS) != null);
			StravaPrefs.StravaStats stats = StravaPrefs.load(app, PREFS);
			assertNotNull(stats);
			assertEquals("Ana Pérez", stats.name);
			// The stored access token must be one the stub issued and still holds as valid.
			assertTrue(server.validTokens().contains(stats.accessToken));
			assertFalse(StravaAuth.isTokenExpired(app));

			// refresh: a new access token replaces the old one
			String first = stats.accessToken;
			AtomicBoolean refreshed = new AtomicBoolean();
			StravaAuth.refreshToken(c.get(), StravaAuth.loadLoginData(app), () -> refreshed.set(true));
			await(refreshed::get);
			assertTrue(refreshed.get());
			String second = StravaPrefs.load(app, PREFS).accessToken;
			assertFalse(second.equals(first));
			// Exactly one valid token is left, so the refresh also invalidated the first token on
			// the stub.
			assertEquals(1, server.validTokens().size());
			assertTrue(server.validTokens().contains(second));

			// disconnect revokes the token and forgets the login
			AtomicBoolean disconnected = new AtomicBoolean();
			// The preferences fragment in the R.id.content2 container is the screen that
			// deauthorize is given.
			PreferenceFragmentCompat screen = (PreferenceFragmentCompat) c.get().getSupportFragmentManager().findFragmentById(R.id.content2);
			StravaAuth.deauthorize(new Token(second), screen, c.get(), () -> disconnected.set(true));
			await(disconnected::get);
			assertTrue(server.validTokens().isEmpty());
			assertNull(StravaPrefs.load(app, PREFS));
			assertTrue(StravaAuth.isTokenExpired(app));
		} finally {
			// The controller is null if something failed before the activity was built, so it is
			// destroyed only when it exists; the stub is stopped in every case.
			if (c != null) c.destroy();
			server.stop();
		}
	}
}
