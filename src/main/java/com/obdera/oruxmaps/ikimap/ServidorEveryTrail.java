package com.obdera.oruxmaps.ikimap;

import android.os.Handler;

import com.obdera.oruxmaps.everytrail.HTTPRequestHelper;

import java.io.File;
import java.util.HashMap;

import unnamed.ServiceUrls;

/**
 * Client of the Ikimap API (EveryTrail style): login, then GPX upload as a trip. Each answer's
 * XML text reaches the handler under "RESPONSE"; requests run on their own threads.
 */
public class ServidorEveryTrail {
	private static final String URL_API = "https://www.ikimap.com/api/";
	private final HTTPRequestHelper http;

	public ServidorEveryTrail(Handler h) {
		this.http = new HTTPRequestHelper(HTTPRequestHelper.getResponseHandlerInstance(h, "UTF-8"));
	}

	public void cancelaTodo() {
		http.cancelaTodo();
	}

	public void logIn(String user, String password) {
		HashMap<String, String> parameters = new HashMap<>();
		parameters.put("username", user);
		parameters.put("password", password);
		post("user/login", parameters, null);
	}

	/** visibility is "private" or "public"; tags are comma-separated. */
	public void mandaGPX(String userToken, String title, String description, String tags, String visibility, File gpx) {
		HashMap<String, String> parameters = new HashMap<>();
		parameters.put("user_id", userToken);
		parameters.put("name", title);
		parameters.put("description", description);
		parameters.put("tags", tags);
		parameters.put("visibility", visibility);
		HashMap<String, File> files = new HashMap<>();
		files.put("gpx", gpx);
		post("trip/create", parameters, files);
	}

	private void post(String path, final HashMap<String, String> parameters, final HashMap<String, File> files) {
		final String url = ServiceUrls.get("ikimap", URL_API) + path;
		new Thread() {
			@Override
			public void run() {
				http.performPost(url, null, null, null, parameters, files, "application/gpx+xml");
			}
		}.start();
	}
}
