/*
 * Uploads a GPX file to a remote track service. mandaGPX puts the URL-encoded user name and
 * password into the upload URL, attaches the file under the part name "gpx", and starts a new
 * thread for the POST. The reply goes to the Handler given at construction through the shared
 * HTTPRequestHelper, which cancelaTodo also stops.
 */
package com.obdera.oruxmaps.wikirutas;

import android.os.Handler;

import com.obdera.oruxmaps.everytrail.HTTPRequestHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import unnamed.ServiceUrls;

public class ServidorWikiRutas {
	private final String URL_ADD_GPX ="https://www.wikirutas.es/api/uploadtrack.asp?clave=YOUR_API_KEY&username=%s&password=%s";  
	private HTTPRequestHelper http;    

	public ServidorWikiRutas(Handler h) {
		this.http = new HTTPRequestHelper(HTTPRequestHelper.getResponseHandlerInstance(h,"ISO-8859-1"));
	} 
	
	public void cancelaTodo(){
		this.http.cancelaTodo();
	}
	
	public void mandaGPX(String user, String password, File fgpx) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		HashMap<String, File> pf = new HashMap<String, File>();
		pf.put("gpx", fgpx);
		// The template comes from ServiceUrls under the key wikirutas_upload, with URL_ADD_GPX
		// passed alongside. It needs two %s slots, filled with the user and then the password.
		String urlPost = String.format(ServiceUrls.get("wikirutas_upload", URL_ADD_GPX), codificaParametro(user), codificaParametro(password));
		launchHttp(urlPost, parameters,pf);
	}

	/**
	 * A null input returns null, which String.format prints as the text null. If the charset is
	 * unsupported, the value is used unencoded.
	 */
	private static String codificaParametro(String valor) {
		if (valor == null) return null;
		try {
			return URLEncoder.encode(valor, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return valor;
		}
	}

	private void launchHttp(final String url,final HashMap<String, String> parameters,final HashMap<String, File> pf) {
    	new Thread() {
    		@Override
    		public void run() {   
    			http.performPost(url, null, null, null, parameters,pf, "application/octet-stream");
    		}
    	}.start();
	} 
}
