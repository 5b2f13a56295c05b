/*
 * Builds toolbar button views and fills the four button bars kept in AppStatus from
 * comma-separated index lists stored in preferences. The three arrays are parallel: position p in
 * botones gives a button's view id, and the same p in botones_d or botones_dl gives its normal or
 * large icon. resetButtons turns stored indices into view ids in
 * AppStatus.botonesUp/Down/Left/Right, and purge later reads one of those arrays to create an
 * ImageView for each id. Bars 0 to 3 are therefore empty or null until resetButtons has run.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.actividades.AppStatus;

public class Botonator {

	/**
	 * Button view ids. Preference strings store positions in this array, so reordering it changes
	 * which button every saved position names.
	 */
	public static final int[] botones = {
			R.id.enable_gps_button,
			R.id.save_button,
			R.id.enable_tracklog_button,
			R.id.zoom_mas_button,
			R.id.zoom_eq_button,
			R.id.zoom_menos_button,
			R.id.waypoint_button,
			R.id.button_clean,
			R.id.waypoint_view_button,
			R.id.button_doroute,
			R.id.button_goto,
			R.id.button_chart,
			R.id.button_mapas,
			R.id.button_mapas_curr,
			R.id.button_mapcreator,
			R.id.button_measurement,
			R.id.button_scroll,
			R.id.button_track_creator,
			R.id.button_search,
			R.id.button_herra,
			R.id.button_gpsstatus,
			R.id.button_radar,
			R.id.layar		
	};
			
	/**
	 * Normal-size icons, one for each id in botones at the same index; the length and order must
	 * match botones.
	 */
	static public final int[] botones_d = {
			R.drawable.gps_on,
			R.drawable.gps_twk,
			R.drawable.tracklogging,
			R.drawable.zoom_in,
			R.drawable.zoom_reset,
			R.drawable.zoom_out,
			R.drawable.wpt_create,
			R.drawable.clean_curr_track,
			R.drawable.wpt_display,
			R.drawable.routing_twk,
			R.drawable.ira,
			R.drawable.stats,
			R.drawable.new_map,	
			R.drawable.maps_current_position,
			R.drawable.map_creator,
			R.drawable.measurement_mode,
			R.drawable.map_scroll,	 	
			R.drawable.track_creator,
			R.drawable.search,
			R.drawable.settings,
			R.drawable.gps_status,
			R.drawable.radar,
			R.drawable.layar_
	};

	/**
	 * Large icons used when purge is called with largos true; parallel to botones in the same way.
	 */
	static public final int[] botones_dl = {
		R.drawable.gps_on_l,
		R.drawable.gps_twk_l,
		R.drawable.tracklogging_l,
		R.drawable.zoom_in_l,
		R.drawable.zoom_reset_l,
		R.drawable.zoom_out_l,
		R.drawable.wpt_create_l,
		R.drawable.clean_curr_track_l,
		R.drawable.wpt_display_l,
		R.drawable.routing_twk_l,
		R.drawable.ira_l,
		R.drawable.stats_l,
		R.drawable.new_map_l,	
		R.drawable.maps_current_position_l,
		R.drawable.map_creator_l,
		R.drawable.measurement_mode_l,
		R.drawable.map_scroll_l,	 	
		R.drawable.track_creator_l,
		R.drawable.search_l,
		R.drawable.settings_l,
		R.drawable.gps_status_l,
		R.drawable.radar_l,
		R.drawable.layar_l
	};

	/**
	 * a_donde 0 to 3 picks the up, down, left or right bar from AppStatus, and 4 picks every
	 * button. Any other value leaves aTratar null and the loop throws NullPointerException. New
	 * views are appended to v, so the returned child count includes views that v already held.
	 */
	public int purge(Context ctx, ViewGroup v, int a_donde, boolean largos) {

		int[] aTratar = null;
		AppStatus app = AppStatus.getInstance();

		switch(a_donde) {
		case 0:
			aTratar = app.botonesUp;
			break;
		case 1:
			aTratar = app.botonesDown;
			break;
		case 2:
			aTratar = app.botonesLeft;
			break;
		case 3:
			aTratar = app.botonesRight;
			break;
		case 4:
			aTratar = botones;
			break;
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Looks up each id's position in botones to find its icon; ids not listed there are
		// skipped without creating a view.
		for(int idb:aTratar) {
			int p=-1;
			for(int c=0;c<botones.length;c++) {
				if(botones[c]==idb) {
					p=c;
					break;
				}
			}
			if(p>-1) {
				ImageView iv = new ImageView(ctx);
				iv.setBackgroundResource(R.drawable.fondo_boton_select2);
				iv.setImageResource(largos ? botones_dl[p] : botones_d[p]);
				// One LayoutParams instance is shared by all the created ImageViews.
				iv.setLayoutParams(params);
				iv.setId(botones[p]);
				v.addView(iv);
				iv.setTag(idb); //tag de comportamiento
			}
		}
		return v.getChildCount();
	}
	
	/**
	 * Rellena las listas de botones de AppStatus a partir de las preferencias
	 * @param sp
	 */
	static public void resetButtons(SharedPreferences sp) {
		// Each preference holds positions in botones, e.g. right bar default "0,2,16,21" gives
		// enable_gps_button, enable_tracklog_button, button_scroll, button_radar. An empty string
		// yields an empty array; a non-numeric entry throws NumberFormatException and a position
		// past 22 throws ArrayIndexOutOfBoundsException.
		AppStatus status = AppStatus.getInstance();
		String bUp = sp.getString("botonesArriba", "");
		if(bUp.length()>0) {
			String[] b = bUp.split(",");
			status.botonesUp = new int[b.length];
			for(int i=0;i<b.length;i++){
				status.botonesUp[i] = botones[Integer.parseInt(b[i])];
			}
		} else
			status.botonesUp = new int[] {};

		String bDw = sp.getString("botonesAbajo", "");
		if(bDw.length()>0) {
			String[] b = bDw.split(",");
			status.botonesDown = new int[b.length];
			for(int i=0;i<b.length;i++){
				status.botonesDown[i] = botones[Integer.parseInt(b[i])];
			}
		} else
			status.botonesDown = new int[] {};

		// Left bar defaults to "3,4,5,15": the three zoom buttons and button_measurement. Up and
		// down default to empty.
		String bLf = sp.getString("botonesIzquierda", "3,4,5,15");
		if(bLf.length()>0) {
			String[] b = bLf.split(",");
			status.botonesLeft = new int[b.length];
			for(int i=0;i<b.length;i++){
				status.botonesLeft[i] = botones[Integer.parseInt(b[i])];
			}
		} else
			status.botonesLeft = new int[] {};

		String bRg = sp.getString("botonesDerecha", "0,2,16,21");
		if(bRg.length()>0) {
			String[] b = bRg.split(",");
			status.botonesRight = new int[b.length];
			for(int i=0;i<b.length;i++){
				status.botonesRight[i] = botones[Integer.parseInt(b[i])];
			}
		}else
			status.botonesRight = new int[] {};
	}

}
