/*
 * Gives every placed instance of this widget one label and one tap target. The label is the pause
 * text while recording and the record text otherwise. A tap opens the map screen in a new task.
 */
package com.obdera.oruxmaps.actividades;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

/** Home-screen widget: shows whether a track is being recorded and opens the map screen. */
public class Widget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
		update(context);
	}

	public static void update(Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int[] ids = manager.getAppWidgetIds(new ComponentName(context, Widget.class));
		if (ids == null || ids.length == 0) return;
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		// Before the application object exists, the widget shows the record label.
		boolean recording = Aplicacion.instance != null && Aplicacion.instance.config.enlarged;
		views.setTextViewText(R.id.widget_text, context.getString(recording ? R.string.qa_trk_pause : R.string.qa_trk_rec));
		Intent intent = new Intent(context, ActivityMap2.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Newer Android requires a mutability flag on every PendingIntent. The same request code
		// and intent give back the same PendingIntent on each refresh.
		views.setOnClickPendingIntent(R.id.widget_text, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		manager.updateAppWidget(ids, views);
	}
}
