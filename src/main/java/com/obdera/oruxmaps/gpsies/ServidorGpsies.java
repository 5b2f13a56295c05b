package com.obdera.oruxmaps.gpsies;

import android.os.Handler;

import com.obdera.oruxmaps.everytrail.HTTPRequestHelper;

import java.io.File;
import java.util.HashMap;

import unnamed.ServiceUrls;

/**
 * Uploads a GPX file to GPSies. The server's answer text reaches the handler under "RESPONSE".
 */
public class ServidorGpsies {
	private static final String URL_UPLOAD = "https://www.gpsies.com/upload.do";
	private final HTTPRequestHelper http;

	public ServidorGpsies(Handler h) {
		this.http = new HTTPRequestHelper(HTTPRequestHelper.getResponseHandlerInstance(h, "UTF-8"));
	}

	public void cancelaTodo() {
		http.cancelaTodo();
	}

	/**
	 * status is the track's visibility code; types are the activity types, sent comma-separated.
	 * The post runs on its own thread.
	 */
	public void mandaGPX(String user, String password, String title, String description, String status, String[] types, File gpx) {
		final HashMap<String, String> parameters = new HashMap<>();
		parameters.put("username", user);
		parameters.put("password", password);
		parameters.put("filename", title);
		parameters.put("fileDescription", description);
		parameters.put("trackStatus", status);
		parameters.put("trackTypes", types == null ? "" : String.join(",", types));
		final HashMap<String, File> files = new HashMap<>();
		files.put("formFile", gpx);
		final String url = ServiceUrls.get("gpsies", URL_UPLOAD);
		new Thread() {
			@Override
			public void run() {
				http.performPost(url, null, null, null, parameters, files, "application/gpx+xml");
			}
		}.start();
	}
}
