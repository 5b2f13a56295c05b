package com.obdera.oruxmaps.actividades;

import android.os.Bundle;

import com.obdera.oruxmaps.utilidades.PrefManager;

/**
 * The help pages and the project's web site, shown in the web view. HELP and ORUXWEB are the
 * addresses put in the "url" extra; the settings "help_url" and "web_url" can point them
 * elsewhere.
 */
public class ActivityHelp extends ActivityWebView {
	public static final String HELP = "https://oruxmaps.example/help/";
	public static final String ORUXWEB = "https://oruxmaps.example/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		String url = getIntent().getStringExtra("url");
		if (HELP.equals(url))
			getIntent().putExtra("url", PrefManager.getSettings(null).getString("help_url", HELP));
		else if (ORUXWEB.equals(url))
			getIntent().putExtra("url", PrefManager.getSettings(null).getString("web_url", ORUXWEB));
		super.onCreate(savedInstanceState);
	}
}
