/*
 * Runs each sharing client against a local stub server, TrackShareServer, and checks what it
 * stored and what the client answered. setUp starts the server with user ana and writes each
 * service's URL into the default preferences. The clients therefore send their requests to the
 * stub. Answers come back as main-looper Handler messages, or through a callback for MapMyTracks.
 * await() idles the looper until the expected number of answers has arrived, and then the server's
 * stored tracks are compared field by field.
 */
package com.obdera.oruxmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.obdera.oruxmaps.gpsies.ServidorGpsies;
import com.obdera.oruxmaps.ikimap.EveryTrailMessageHandler;
import com.obdera.oruxmaps.ikimap.EveryTrailResponse;
import com.obdera.oruxmaps.ikimap.EveryTrailTrip;
import com.obdera.oruxmaps.ikimap.EveryTrailUser;
import com.obdera.oruxmaps.ikimap.ServidorEveryTrail;
import com.obdera.oruxmaps.wikirutas.ServidorWikiRutas;
import com.obdera.oruxmaps.wikirutas.WikiRutasMessageHandler;
import com.obdera.oruxmaps.wikirutas.WikiRutasResponse;
import com.obdera.oruxmaps.wikirutas.WikiRutasTrip;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.server.TrackShareServer;
import unnamed.MapMyTracksClient;
import unnamed.PreferenceStore;
import unnamed.ServiceUrls;
import unnamed.TrackPoint;

/** Track upload to the sharing services: GPSies, Ikimap, WikiRutas and MapMyTracks. */
@RunWith(RobolectricTestRunner.class)
public class TrackSharingTest {

	/**
	 * Holds the GPX files written by gpx() and by the WikiRutas test; JUnit deletes them after
	 * each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TrackShareServer server;

	/**
	 * Start-up has to finish before the preferences are rewritten. The URLs are committed before
	 * any client is built, so every client reads the stub server's address.
	 */
	@Before
	public void setUp() throws Exception {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		server = new TrackShareServer();
		server.users.put("ana", "s3cret");
		server.start();
		// The WikiRutas URL keeps two %s slots for username and password, and the key K1 is fixed
		// in the template.
		PreferenceStore.defaultPrefs().edit()
				.putString(ServiceUrls.PREFIX + "gpsies", server.url() + "/gpsies/upload.do")
				.putString(ServiceUrls.PREFIX + "ikimap", server.url() + "/ikimap/")
				.putString(ServiceUrls.PREFIX + "wikirutas_upload", server.url() + "/wikirutas/uploadtrack.asp?clave=K1&username=%s&password=%s")
				.putString("mapmytracks_url", server.url() + "/mapmytracks/")
				.commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Polls at most 500 times, 20 ms apart (about ten seconds). It idles the main looper on each
	 * pass so Handler messages are delivered. It returns without failing when time runs out, and
	 * the assertions that follow then report the missing answer.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// A last idle delivers any message posted after the condition was last checked.
		ShadowLooper.idleMainLooper();
	}

	private File gpx(String name) throws Exception {
		// Spaces in the name become underscores in the file name only; the track name inside the
		// GPX keeps them.
		File f = folder.newFile(name.replace(' ', '_') + ".gpx");
		// Always three points, which is why the upload tests expect points == 3.
		Files.write(f.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>" + name + "</name><trkseg>"
				+ "<trkpt lat=\"43.36\" lon=\"-8.41\"/><trkpt lat=\"43.37\" lon=\"-8.40\"/><trkpt lat=\"43.38\" lon=\"-8.39\"/>"
				+ "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Collects the answers the clients hand to the screen's handler. */
	private static Handler collector(List<String> answers) {
		// The handler is bound to the main looper, so answers is only added to while await() idles
		// that looper.
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				// Each client's reply text is read from the "RESPONSE" key of the message bundle.
				answers.add(msg.getData().getString("RESPONSE"));
			}
		};
	}

	@Test
	public void gpsiesUploadStoresTheTrack() throws Exception {
		List<String> answers = new ArrayList<>();
		// The tag array is sent joined by commas, as the stored value "trekking,walking" below
		// shows.
		new ServidorGpsies(collector(answers)).mandaGPX("ana", "s3cret", "Ridge walk", "Along the ridge", "3",
				new String[]{"trekking", "walking"}, gpx("Ridge walk"));
		await(() -> answers.size() == 1);
		List<TrackShareServer.Track> stored = server.tracks("gpsies");
		assertEquals(1, stored.size());
		assertEquals("ana", stored.get(0).user);
		assertEquals("Ridge walk", stored.get(0).title);
		assertEquals("Along the ridge", stored.get(0).description);
		assertEquals("trekking,walking", stored.get(0).tags);
		assertEquals("3", stored.get(0).visibility);
		assertEquals(3, stored.get(0).points);
		assertEquals("Track uploaded: Ridge walk (3 points)", answers.get(0));
	}

	@Test
	public void ikimapLogsInAndUploadsTheTrack() throws Exception {
		List<String> answers = new ArrayList<>();
		ServidorEveryTrail ikimap = new ServidorEveryTrail(collector(answers));
		ikimap.logIn("ana", "s3cret");
		await(() -> answers.size() == 1);
		// The login reply is parsed into an EveryTrailUser, and its token is what the upload call
		// below must carry.
		EveryTrailResponse login = new EveryTrailMessageHandler().trataMensaje(answers.get(0));
		assertEquals(EveryTrailResponse.ET_USERLOGIN, login.getTipo());
		assertTrue(((EveryTrailUser) login).ok);
		String token = ((EveryTrailUser) login).token;

		// This second request reuses the same client and handler, so its reply is answers.get(1).
		ikimap.mandaGPX(token, "Ridge walk", "Along the ridge", "ridge,walk,galicia", "public", gpx("Ridge walk"));
		await(() -> answers.size() == 2);
		EveryTrailTrip trip = (EveryTrailTrip) new EveryTrailMessageHandler().trataMensaje(answers.get(1));
		assertTrue(trip.ok);
		List<TrackShareServer.Track> stored = server.tracks("ikimap");
		assertEquals(1, stored.size());
		// The trip id the client parsed must be the id under which the server stored the track.
		assertEquals(String.valueOf(stored.get(0).id), trip.id);
		assertEquals("ana", stored.get(0).user);
		assertEquals("Ridge walk", stored.get(0).title);
		assertEquals("ridge,walk,galicia", stored.get(0).tags);
		assertEquals("public", stored.get(0).visibility);
		assertEquals(3, stored.get(0).points);
	}

	@Test
	public void wikiRutasUploadGivesTheTrackPage() throws Exception {
		File gpx = folder.newFile("walk.gpx");
		// The name has a non-ASCII letter; writing it as UTF-8 checks that the title arrives
		// unchanged.
		Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>Ría walk</name><trkseg>"
				+ "<trkpt lat=\"43.36\" lon=\"-8.41\"/><trkpt lat=\"43.37\" lon=\"-8.40\"/></trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
		AtomicReference<String> answer = new AtomicReference<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				answer.set(msg.getData().getString("RESPONSE"));
			}
		};
		new ServidorWikiRutas(handler).mandaGPX("ana", "s3cret", gpx);
		await(() -> answer.get() != null);

		WikiRutasResponse r = new WikiRutasMessageHandler().trataMensaje(answer.get());
		assertEquals(WikiRutasResponse.ET_TRIPCREATION, r.getTipo());
		WikiRutasTrip trip = (WikiRutasTrip) r;
		List<TrackShareServer.Track> stored = server.tracks("wikirutas");
		assertEquals(1, stored.size());
		assertEquals("Ría walk", stored.get(0).title);
		assertEquals(2, stored.get(0).points);
		assertEquals(String.valueOf(stored.get(0).id), trip.id);
		// The page address the client returns must carry both the new track id and the user name.
		assertTrue(trip.url_show, trip.url_show.contains("trackid=" + trip.id + "&userid=ana"));
	}

	private static TrackPoint point(double lat, double lon, long time) {
		// The helper takes latitude first, but TrackPoint's constructor takes longitude first,
		// then altitude 100 and the time.
		return new TrackPoint(lon, lat, 100, time);
	}

	@Test
	public void mapMyTracksLiveActivityIsStartedUpdatedAndStopped() throws Exception {
		List<String> answers = new ArrayList<>();
		// The callback appends under a lock on the list.
		MapMyTracksClient client = new MapMyTracksClient(text -> {
			synchronized (answers) {
				answers.add(text);
			}
		});
		assertEquals(server.url() + "/mapmytracks/", client.baseUrl);
		List<TrackPoint> first = new ArrayList<>();
		// 120 points one second apart, with latitude rising 0.001 degrees per point.
		for (int i = 0; i < 120; i++) first.add(point(43.0 + i * 0.001, -8.0, 1_700_000_000_000L + i * 1000));
		client.startActivity("ana", "s3cret", "Morning ride", "public", "bike", "cycling", first, null, null, "OruxMaps", "1");
		await(() -> answers.size() == 1);
		assertTrue(answers.get(0), answers.get(0).contains("<type>activity_started</type>"));
		// Keeps only the digits between the activity_id tags of the first answer; this id drives
		// the update and stop calls.
		String activityId = answers.get(0).replaceAll("(?s).*<activity_id>(\\d+)</activity_id>.*", "$1");
		assertEquals(1, server.tracks("mapmytracks").size());
		assertEquals(40, server.tracks("mapmytracks").get(0).points); // 120 points sampled every 3rd

		List<TrackPoint> more = new ArrayList<>();
		more.add(point(43.2, -8.0, 1_700_000_200_000L));
		client.updateActivity("ana", "s3cret", activityId, more, null, null);
		await(() -> answers.size() == 2);
		assertTrue(answers.get(1), answers.get(1).contains("activity_updated"));
		client.stopActivity("ana", "s3cret", activityId);
		await(() -> answers.size() == 3);
		assertTrue(answers.get(2), answers.get(2).contains("activity_stopped"));

		TrackShareServer.Track t = server.tracks("mapmytracks").get(0);
		assertEquals("Morning ride", t.title);
		assertEquals("cycling", t.description);
		// 40 sampled points from the start plus the one point sent by the update.
		assertEquals(41, t.points);
		assertTrue(t.finished);

		// a wrong password is refused and nothing is stored
		client.uploadActivity("ana", "wrong", "<gpx/>", "public", null, "x");
		await(() -> answers.size() == 4);
		assertTrue(answers.get(3), answers.get(3).contains("unauthorised"));
		// Still only the activity stored earlier, so the refused upload added no track.
		assertEquals(1, server.tracks("mapmytracks").size());
		assertNotNull(activityId);
	}
}
