/*
 * Records recent search queries (query text only) under an authority built from the app's package
 * name plus ".MySuggestionProvider".
 */
package com.obdera.oruxmaps.actividades;

import android.content.SearchRecentSuggestionsProvider;

import com.obdera.oruxmaps.Aplicacion;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = Aplicacion.instance.getPackageName() +".MySuggestionProvider";

	public MySuggestionProvider() {
		setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
	}
}
