/*
 * Builds a bug-report email from name/value pairs, one "name-->value" line each, addressed to
 * bugmail, and opens the system chooser for it. A null or empty list sends nothing. If starting
 * the chooser throws, a long toast shows an error message instead.
 */
package com.obdera.oruxmaps.utilidades;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.obdera.oruxmapsbeta.R;

import java.util.List;

import org.apache.http.NameValuePair;

public class EnviarCorreo {
	public static final String bugmail="bugreport@mail.example";
	  public static void enviar(List<NameValuePair> nvps, Activity activity){
		if (nvps==null || nvps.size()<=0)return;
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/xml");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{bugmail});				
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "OruxMaps bug report");		
		StringBuilder sb = new StringBuilder();
		for (NameValuePair nvp : nvps) {
			sb.append(nvp.getName()).append("-->").append(nvp.getValue()).append("\n");			
		}
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
		try {							
			// The chooser title comes from a string resource, so it follows the app's language.
			activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.sending)));					
		}catch (Exception e2){    			
			Toast.makeText(activity, 
					R.string.msg_err_mail, 
					Toast.LENGTH_LONG).show();		
		}
	}
}
