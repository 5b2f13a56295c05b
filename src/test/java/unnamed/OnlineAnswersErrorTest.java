/*
 * Runs the app's online clients against local stub servers and checks how they report failures. A
 * refused login or upload becomes an error object carrying the server's text, a document that is
 * no service answer becomes null, and an empty answer throws. The feed request raises
 * HttpRequestException with the status, or IOException for a page that is no feed. The NTRIP
 * client posts a bad-answer, table or connect-error message to a Handler. Each stub server is
 * stopped in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityNtripSourceTable;
import com.obdera.oruxmaps.everytrail.HTTPRequestHelper;
import com.obdera.oruxmaps.ikimap.EveryTrailMessageHandler;
import com.obdera.oruxmaps.ikimap.EveryTrailTrip;
import com.obdera.oruxmaps.ikimap.EveryTrailUser;
import com.obdera.oruxmaps.wikirutas.WikiRutasError;
import com.obdera.oruxmaps.wikirutas.WikiRutasMessageHandler;
import com.obdera.oruxmaps.wikirutas.WikiRutasResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.FeedServer;
import stubs.server.NtripCaster;
import stubs.server.TrackShareServer;

/** Error answers of the online services: refused uploads, HTTP errors, empty results. */
@RunWith(RobolectricTestRunner.class)
public class OnlineAnswersErrorTest {

	/**
	 * The answer is read right after performPost returns, so this returns null unless onResponse
	 * ran during that call.
	 */
	private static String post(String url, HashMap<String, String> fields, HashMap<String, File> files) throws InterruptedException {
		AtomicReference<String> answer = new AtomicReference<>();
		new HTTPRequestHelper(new HTTPRequestHelper.ResponseHandler("ISO-8859-1") {
			@Override
			public void onResponse(String text) {
				answer.set(text);
			}
		}).performPost(url, null, null, null, fields, files, "application/gpx+xml");
		return answer.get();
	}

	@Test
	public void refusedUploadsGiveTheServersMessage() throws Exception {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		TrackShareServer server = new TrackShareServer();
		// The only account the stub accepts; the requests below send a wrong password or no login.
		server.users.put("ana", "s3cret");
		server.start();
		try {
			// WikiRutas: a wrong password
			File gpx = File.createTempFile("walk", ".gpx");
			java.nio.file.Files.write(gpx.toPath(), "<gpx><trk><trkseg><trkpt lat=\"1\" lon=\"2\"/></trkseg></trk></gpx>".getBytes());
			HashMap<String, File> files = new HashMap<>();
			files.put("gpx", gpx);
			WikiRutasResponse r = new WikiRutasMessageHandler().trataMensaje(
					post(server.url() + "/wikirutas/uploadtrack.asp?clave=K&username=ana&password=bad", new HashMap<>(), files));
			// An error answer has type ET_ERROR and is a WikiRutasError, whose msg holds the
			// server's text.
			assertEquals(WikiRutasResponse.ET_ERROR, r.getTipo());
			assertEquals("Wrong user or password. ", ((WikiRutasError) r).msg);
			// another document is no answer of the service
			assertNull(new WikiRutasMessageHandler().trataMensaje("<html/>"));

			// Ikimap: a wrong password, then a trip without a login
			HashMap<String, String> login = new HashMap<>();
			login.put("username", "ana");
			login.put("password", "bad");
			EveryTrailUser user = (EveryTrailUser) new EveryTrailMessageHandler().trataMensaje(post(server.url() + "/ikimap/user/login", login, null));
			assertFalse(user.ok);
			assertEquals("Wrong user or password. ", user.error);
			HashMap<String, String> trip = new HashMap<>();
			trip.put("user_id", "nobody");
			// The user id "nobody" never logged in, so the trip is refused.
			EveryTrailTrip t = (EveryTrailTrip) new EveryTrailMessageHandler().trataMensaje(post(server.url() + "/ikimap/trip/create", trip, files));
			assertFalse(t.ok);
			assertEquals("Not logged in. ", t.error);
			// Neither refusal left a track on the server.
			assertTrue(server.tracks("wikirutas").isEmpty());
			assertTrue(server.tracks("ikimap").isEmpty());

			// an empty answer cannot be parsed
			try {
				new EveryTrailMessageHandler().trataMensaje("");
				fail();
			} catch (Exception expected) {
			}
			gpx.delete();
		} finally {
			server.stop();
		}
		// nothing listening: the handler gets the connection error's text
		String down = post("http://127.0.0.1:1/api/user/login", new HashMap<>(), null);
		assertTrue(down, down.contains("Exception"));
	}

	@Test
	public void feedHttpErrorAndEmptyFeed() throws Exception {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		FeedServer server = new FeedServer();
		server.start();
		try {
			RssRequest request = new RssRequest(server.url());
			assertEquals(0, request.load().items.size()); // a channel without posts
			// From here on the stub is down and load reports status 503.
			server.down = true;
			try {
				request.load();
				fail();
			} catch (HttpRequestException e) {
				assertEquals(503, e.statusCode);
			}
			try {
				RssRequest.parse(new java.io.ByteArrayInputStream("<html><body/></html>".getBytes()));
				fail();
			} catch (IOException expected) {
			}
		} finally {
			server.stop();
		}
	}

	@Test
	public void ntripCasterErrorsAndBadTableLines() throws Exception {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		AtomicReference<Message> got = new AtomicReference<>();
		// Message.obtain(msg) keeps a copy, since a dispatched message is recycled once
		// handleMessage returns.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.set(Message.obtain(msg));
			}
		};
		NtripCaster caster = new NtripCaster();
		caster.start();
		try {
			// a mountpoint the caster does not have: not a source table
			new NtripClient.Builder().setHandler(handler).setServer("127.0.0.1", caster.port(), "NOPE", "ntripv1").build().start();
			// Polls up to 250 times with 20 ms sleeps, about 5 s, idling the main looper each
			// round so the client's posted message reaches the handler.
			for (int i = 0; i < 250 && got.get() == null; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(20);
			}
			assertEquals(NtripClient.MSG_BAD_ANSWER, got.get().what);
			assertTrue(String.valueOf(got.get().obj), String.valueOf(got.get().obj).contains("404"));
			// an empty table
			got.set(null);
			// got was cleared so the loop waits for this answer; an empty mountpoint asks for the
			// caster's source table.
			new NtripClient.Builder().setHandler(handler).setServer("127.0.0.1", caster.port(), "", "ntripv1").build().start();
			for (int i = 0; i < 250 && got.get() == null; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(20);
			}
			assertEquals(NtripClient.MSG_TABLE, got.get().what);
			assertTrue(ActivityNtripSourceTable.MountEntry.parseEntries((String) got.get().obj, Double.NaN, Double.NaN).isEmpty());
		} finally {
			caster.stop();
		}
		// nothing listening
		got.set(null);
		// Port 1 has nothing listening, so the connection fails.
		new NtripClient.Builder().setHandler(handler).setServer("127.0.0.1", 1, "", "ntripv1").build().start();
		for (int i = 0; i < 250 && got.get() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertEquals(NtripClient.MSG_CONNECT_ERROR, got.get().what);

		// records with too few fields or a bad number are skipped; CRLF lines are read
		String table = "CAS;caster;2101;x;x;0;ESP;43.0;-8.0;0.0.0.0;0;\r\n"
				+ "STR;A;A;RTCM 3.2;;2;GPS;NET;ESP;43.00;-8.00;1;0;gen;none;B;N;9600;\r\n"
				+ "STR;B;B;RTCM 3.2;;two;GPS;NET;ESP;43.00;-8.00;1;0;gen;none;B;N;9600;\r\n"
				+ "STR;C;C;RTCM 3.2\r\n";
		// Only A is kept: B differs from A only by "two" where A has 2, and C stops after four
		// fields.
		java.util.List<ActivityNtripSourceTable.MountEntry> entries = ActivityNtripSourceTable.MountEntry.parseEntries(table, 43.0, -8.0);
		assertEquals(1, entries.size());
		assertEquals("A", entries.get(0).mountpoint);
		// A lies at 43.00, -8.00, the reference position passed in, so its distance is 0.
		assertEquals(0, entries.get(0).distance, 1e-6);
	}
}
