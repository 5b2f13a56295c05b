/*
 * Builds the dashboard of value tiles: rows of tiles wrapped to the screen width, and an upper
 * strip of up to three chosen tiles. Each tile type is an index 0 to 45 into parallel tables,
 * which give its icon, width, visibility mask, reaction mask, the property code passed to
 * dameValor and the Observable that supplies the value. creaDashboard and creaDashboardUp clear
 * and refill dash_comp and dashUp_comp. Callers fetch these through the getters and refresh each
 * tile with actualizate. Which tiles are wanted comes from profile preferences through
 * cuadroMandos, or from AppStatus.dash_up for the strip.
 */
package com.obdera.oruxmaps.misviews;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.PrefManager;

import java.util.ArrayList;

public class DashboardManager {

	/**
	 * Tiles of the wrapped rows; cleared and refilled on every creaDashboard call.
	 */
	protected ArrayList<DashComponentWrapper> dash_comp = new ArrayList<DashComponentWrapper>();
	/**
	 * Tiles of the upper strip, at most three; cleared on every creaDashboardUp call.
	 */
	protected ArrayList<DashComponentWrapper> dashUp_comp = new ArrayList<DashComponentWrapper>(3);
	protected Activity activity;
	protected Observable[] observables;
	protected AppStatus status;
	/**
	 * Display density set in the constructor; dameTextView scales tile widths by this field, while
	 * creaDashboard scales its row accounting by its own dips parameter.
	 */
	private float dips;
	/**
	 * Tile width in dp for each tile type. dameTextView picks the dash_comp layout for 106 and
	 * dash_comp_l otherwise. At density 1.5, 106 becomes 159 px and 212 becomes 318 px.
	 */
	private int[] sizeBackground = { 212 /*0*/,  106 /*1*/, 212 /*2*/, 212 /*3*/, 106 /*4*/, 106 /*5*/, 106 /*6*/, 106 /*7*/, 106 /*8*/,106 /*9*/,106 /*10*/,106 /*11*/,106 /*12*/,106 /*13*/,106 /*14*/,
			106 /*15*/,212 /*16*/, 106 /*17*/, 106 /*18*/, 106 /*19*/, 106 /*20*/, 212 /*21*/, 106 /*22*/, 106 /*23*/, 106 /*24*/, 106 /*25*/,106 /*26*/, 106 /*27*/, 106 /*28*/, 106 /*29*/,106 /*30*/,106 /*31*/,106 /*32*/,106 /*33*/,106 /*34*/,106 /*35*/,
			106 /*36*/,106 /*37*/,106 /*38*/,106 /*39*/, 106 /*40*/,106 /*41*/, 106 /*42*/, 106 /*43*/, 106 /*44*/, 106 /*45*/};
	/**
	 * Ties one tile's container and text view to its value source and property code. The creators
	 * copy nivelMuestra and reacciona from the tables after construction.
	 */
	static public class DashComponentWrapper {
		protected Observable obs;
		protected TextView dash_tv;
		protected int propiedad;
		public ViewGroup dash_ll;
		public int nivelMuestra;
		public int reacciona;
		public Observable getObs() {
			return obs;
		}
		public void setObs(Observable obs) {
			this.obs = obs;
		}
		public DashComponentWrapper(ViewGroup dash_ll, TextView dash_tv, Observable obs, int propiedad) {
			this.dash_ll = dash_ll;
			this.dash_tv = dash_tv;
			this.obs = obs;
			this.propiedad = propiedad;
		}
		/**
		 * Pulls the current text from the source; obs must be non-null, which both creators ensure
		 * by skipping tiles with no source.
		 */
		public void actualizate(){
			dash_tv.setText(obs.dameValor(propiedad));
		}
	}

	/**
	 * Icon for each tile type; dameTextView leaves the icon unset for an entry of -1.
	 */
	protected int[] icons = { R.drawable.latlon,				//0
			R.drawable.zoom_level,			//1
			R.drawable.datum,			//2
			R.drawable.map_name,		//3
			R.drawable.bearing_,		//4
			R.drawable.altitude_,		//5
			R.drawable.speed_,			//6
			R.drawable.gps_accuracy,	//7
			R.drawable.time_recording_track, //8
			R.drawable.current_track_distance,	//9
			R.drawable.slope_,			//10
			R.drawable.avg_speed,		//11
			R.drawable.max_speed,		//12
			R.drawable.altitude_up,		//13
			R.drawable.altitude_down,	//14 
			R.drawable.tmg,				//15
			R.drawable.route_name,		//16
			R.drawable.ete_,			//17
			R.drawable.eta_,			//18
			R.drawable.delay_,			//19
			R.drawable.completed_,		//20
			R.drawable.target_wpt,		//21
			R.drawable.distance_to_target,//22
			R.drawable.bearing_to_target, //23
			R.drawable.vmg,				//24
			R.drawable.heart_rate,		//25
			R.drawable.min_heart,		//26
			R.drawable.max_heart,		//27
			R.drawable.avg_heart,		//28
			R.drawable.monitor_battery,		//29
			R.drawable.sunrise_,		//30
			R.drawable.sunset_,			//31
			R.drawable.compass_bearing,	//32
			R.drawable.distance_to_target_tot, //33
			R.drawable.eta_tot,				//34
			R.drawable.ete_tot,				//35
			R.drawable.slope_,			//36
			R.drawable.slope_,			//37
			R.drawable.baro,			//38
			R.drawable.speed_v,			//39
			R.drawable.speed_v,			//40
			R.drawable.fineza_,			//41
			R.drawable.altitude_up_var,				//42
			R.drawable.slope_wpt,		//43
			R.drawable.slope_meta,		//44
			R.drawable.fat				//45
	};

	// bits de estado: 1 siempre, 2 tracking, 4 logging, 8 ruta, 16 brujula, 32 navegacion wpt, 64 pulso, 128 vario
	protected int[] nivelMuestra = { 1, 			//0 coord
			1, 			//1 zoom
			1, 			//2 datum
			1, 			//3 nombre
			6, //4 bearing
			6, //5 alt
			6, //6 speed
			6, //7 HDOP
			4, //8 tiempo en grabacion
			4, //9 dist en graba
			4, //10 inclinacion
			4, //11 vel avg
			4, //12 vmax
			4, //13 up
			4, //14 down
			4, //15 tmg
			40, 				//16 ruta
			40, 				//17 eta
			40, 				//18 ete
			8, 				//19 delay
			8, 				//20 percent
			32, 			//21 target
			40, //22 dist target
			32, //23 bear target
			32, //24 vmg
			64, 				//25 bpm
			64, 				//26 bpmmin
			64, 				//27 bpmmax
			64, 				//28 bpmavg
			64, 				//29 bat
			6, 	//30 sunrise
			6, 	//31 sunset
			16, 			//32 compass
			32, 	//33 distancia final
			32, 	//34 ete final
			32, 	//35 eta final
			16, 	//36 INCLINACION
			16, 	//37
			6, 				//38 baro
			128, 				//39 VSPEED
			128, 				//40 vspeed med
			4, 			//41 fineza
			128, 				//42 up-down
			32, 				//43 insli wp
			32, 				//44 insli meta
			64				//45 calorias
	};

	/**
	 * Per-tile bitmask copied unchanged into each wrapper's reacciona field. Coord uses 3, which
	 * is 1 plus 2; the other entries are single bits.
	 */
	protected int[] reacciona = { 3, //0 coord
			4, 	//1 zoom
			16, 	//2 datum
			8, 	//3 nombre
			1, 		//4 bearing
			1, 	//5 alt
			1, 	//6 speed
			1, 	//7 HDOP
			1, 	//8 tiempo en grabacion
			1, 	//9 dist en graba
			1, 	//10 inclinacion
			1, 	//11 vel avg
			1, 	//12 vmax
			1, 	//13 up
			1, 	//14 down
			1, 	//15 tmg
			8, 			//16 ruta
			1, 	//17 eta
			1, 	//18 ete
			1, 	//19 delay
			1, 	//20 percent
			1, 			//21 target
			1, 	//22 dist target
			1, 	//23 bear target
			1, 	//24 vmg
			32, 			//25 bpm
			32, 			//26 bpmmin
			32, 			//27 bpmmax
			32, 			//28 bpmavg
			32, 	//29 bat
			1, 	//30 sunrise
			1, 	//31 sunset
			64, 	//32 compass
			1, 	//33 distancia final
			1, 	//34 ete final
			1, 	//35 eta final
			64, 	//36 INCLINACION
			64, 	//37
			1, 	//38 baro
			128, 	//39 VSPEED
			128, 	//40 vspeed med
			1, 	//41 fineza
			128, 	//42 up-down
			1, 	//43 insli wp
			1, 	//44 insli meta
			32		//45 calorias
	};
	
	/**
	 * Property code that the tile's source receives in dameValor. Codes repeat across sources: 0
	 * is asked of app for coord, guardias for bearing, rt for distance to target and bs for bpm.
	 */
	protected int[] propiedad = {	0, //0
			1, //1
			2, //2
			3, //3
			0, //4
			1, //5
			2, //6
			3, //7
			4, //8
			5, //9
			9, //10
			6, //11
			13, //12
			7, //13
			8, //14
			12, //15
			1, //16
			2, //17
			6, //18
			8, //19
			7, //20
			5, //21
			0, //22
			3, //23
			4, //24
			0, //25
			1, //26
			2, //27
			3, //28
			4, //29
			10, //30
			11, //31
			4, //32
			9, //33
			10, //34
			11, //35
			1001, //36
			1002, //37
			14, //38
			15, //39
			18, //40
			16, //41
			17, //42
			12, //43
			13, //44
			5 //45
	};

	/**
	 * app must also be an Activity, or the cast throws ClassCastException. Any of the four sources
	 * may be null, and then every tile fed by it is skipped.
	 */
	public DashboardManager(Observable app, TrackLogger guardias, RutaTracker rt, HeartLogger bs) {
		status = AppStatus.getInstance();
		activity = (Activity) app;
		// Source of each tile type, indexed like the other tables; this local array is stored into
		// the field below.
		Observable[] observables = {	app, //0 coord
				app, //1 zoom
				app, //2 datum
				app, //3 nombre
				guardias, //4 bearing
				guardias, //5 alt
				guardias, //6 speed
				guardias, //7 HDOP
				guardias, //8 tiempo en grabacion
				guardias, //9 dist en graba
				guardias, //10 inclinacion
				guardias, //11 vel avg
				guardias, //12 vmax
				guardias, //13 up
				guardias, //14 down
				guardias, //15 tmg
				rt, //16 ruta
				rt, //17 eta
				rt, //18 ete
				rt, //19 delay
				rt, //20 percent
				rt, //21 target
				rt, //22 dist target
				rt, //23 bear target
				rt, //24 vmg
				bs, //25 bpm
				bs, //26 bpmmin
				bs, //27 bpmmax
				bs, //28 bpmavg
				bs, //29 bat
				guardias, //30 sunrise
				guardias, //31 sunset
				app, //32 compass
				rt, //33 distancia final
				rt, //34 tiempo final
				rt, //35 eta final
				app, //36 INCLINACION
				app, //37
				guardias, //38 baro
				guardias, //39 VSPEED
				guardias, //40 vspeed med
				guardias, //41 fineza
				guardias, //42 up-down
				rt, //43 insl wp
				rt, //44 insl meta
				bs //45 calorias
		};
		this.observables = observables;
		dips = AppStatus.getInstance().getResources().getDisplayMetrics().density;
	}

	public ArrayList<DashComponentWrapper> getDash_comp() {
		return this.dash_comp;
	}

	public ArrayList<DashComponentWrapper> getDashUp_comp() {
		return this.dashUp_comp;
	}

	/**
	 * Returns 46 flags indexed by tile type. Entries 36 and 37 are never assigned, so they stay
	 * false and creaDashboard never shows those tiles. Zoom, header, altitude, speed, time and
	 * distance default to shown.
	 */
	protected boolean[] cuadroMandos(){
		SharedPreferences settings = PrefManager.getSettings(status.perfilActual);
		boolean[] controles = new boolean[46];
		controles[0] = settings.getBoolean("dashboard_coord", false);
		controles[1] = settings.getBoolean("dashboard_zoom", true);
		controles[2] = settings.getBoolean("dashboard_datum", false);
		controles[3] = settings.getBoolean("dashboard_name", false);

		controles[4] = settings.getBoolean("dashboard_header", true);
		controles[5] = settings.getBoolean("dashboard_altitude", true);
		controles[6] = settings.getBoolean("dashboard_speed", true);
		controles[7] = settings.getBoolean("dashboard_precision", false);

		controles[8] = settings.getBoolean("dashboard_time", true);
		controles[9] = settings.getBoolean("dashboard_distance", true);
		controles[10] = settings.getBoolean("dashboard_icl", false);
		controles[11] = settings.getBoolean("dashboard_avgspped", false);
		controles[12] = settings.getBoolean("dashboard_vmax", false);
		controles[13] = settings.getBoolean("dashboard_upalt", false);
		controles[14] = settings.getBoolean("dashboard_downalt", false);
		controles[15] = settings.getBoolean("dashboard_tmg", false);

		controles[16] = settings.getBoolean("dashboard_route", false);
		controles[17] = settings.getBoolean("dashboard_eta", false);
		controles[18] = settings.getBoolean("dashboard_ete", false);
		controles[19] = settings.getBoolean("dashboard_delay", false);
		controles[20] = settings.getBoolean("dashboard_percent", false);
		controles[21] = settings.getBoolean("dashboard_wptname", false);
		controles[22] = settings.getBoolean("dashboard_distgeocache", false);
		controles[23] = settings.getBoolean("dashboard_rumbopoi", false);
		controles[24] = settings.getBoolean("dashboard_vmg", false);

		controles[25] = settings.getBoolean("dashboard_bpm", false);
		controles[26] = settings.getBoolean("dashboard_bpmmin", false);
		controles[27] = settings.getBoolean("dashboard_bpmmax", false);
		controles[28] = settings.getBoolean("dashboard_bpmmed", false);
		controles[29] = settings.getBoolean("dashboard_bpmbat", false);
		
		controles[30] = settings.getBoolean("dashboard_sunrise", false);
		controles[31] = settings.getBoolean("dashboard_sunset", false);
		controles[32] = settings.getBoolean("dashboard_compass", false);
		controles[33] = settings.getBoolean("dashboard_distwptend", false);
		controles[34] = settings.getBoolean("dashboard_etawptend", false);
		controles[35] = settings.getBoolean("dashboard_etewptend", false);

		controles[38] = settings.getBoolean("gps_bar", false);
		controles[39] = settings.getBoolean("vario_vvel", false);
		controles[40] = settings.getBoolean("vario_vvelmed", false);

		controles[41] = settings.getBoolean("vario_finez", false);
		controles[42] = settings.getBoolean("vario_alttermica", false);
		controles[43] = settings.getBoolean("vario_fineznext", false);
		controles[44] = settings.getBoolean("vario_finezmeta", false);
		controles[45] = settings.getBoolean("heart_cal", false);
		return controles;
	}

	/**
	 * Builds the state mask from the flags: 1 always, then 2 recording, 4 rutaAct, 8 paintRoute,
	 * 16 headingAct, 32 navegandoRuta, 64 bpmAct, 128 variometroAct. A tile is shown when enabled,
	 * sourced and nivelMuestra AND state is nonzero. With recording and rutaAct the state is 7, so
	 * time (4) shows; with recording only it is 3, so time hides and speed (6) shows.
	 */
	public ArrayList<LinearLayout> creaDashboard(int anchoPantalla, float dips, boolean navegandoRuta, boolean bpmAct, boolean recording, 
			boolean rutaAct, boolean paintRoute, boolean headingAct, boolean variometroAct) {
		dash_comp.clear();
		ArrayList<LinearLayout> al = new ArrayList<LinearLayout>(6);
		LinearLayout lnrLoDB1 = null;
		boolean[] controles = cuadroMandos();
		// Starting at the full width makes the first shown tile overflow, given a positive dips,
		// so a row exists before the first addView.
		int llevamos = anchoPantalla;
		int estado = 1;
		if(recording) {
			estado+=2;
		}
		if(rutaAct) {
			estado+=4;
		}
		if(paintRoute) {
			estado+=8;
		}
		if(headingAct) {
			estado+=16;
		}
		if(navegandoRuta) {
			estado+=32;
		}
		if(bpmAct) {
			estado+=64;
		}
		if(variometroAct) {
			estado+=128;
		}
		for (int i=0;i<controles.length;i++) {
			if(controles[i]==false ||
					observables[i]==null || 
					(nivelMuestra[i] & estado)==0) 
				continue;
			DashComponentWrapper tvs = dameTextView(i);
			// Adds the scaled width and starts a new row on overflow. At width 480 and dips 1.5,
			// tiles of 159 px go 159, 318, 477 in the first row, and the fourth (636) opens a
			// second row.
			llevamos+=(int) (sizeBackground[i]*dips);
			if(llevamos>anchoPantalla) {
				lnrLoDB1 = new LinearLayout(activity);
				lnrLoDB1.setOrientation(LinearLayout.HORIZONTAL);
				lnrLoDB1.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
				al.add(lnrLoDB1);
				// The new row already holds this tile, so the running width restarts at its width.
				llevamos=(int) (sizeBackground[i]*dips);
			}
			lnrLoDB1.addView(tvs.dash_ll);
			dash_comp.add(tvs);
		}
		return al;
	}
	
	/**
	 * Returns alli at the first index where aqui equals val, or an empty string when val is not
	 * found; alli must be at least as long as aqui.
	 */
	protected static String busca(String[]aqui, String[]alli,String val) {
		for (int d=0; d<aqui.length;d++) {
			if (aqui[d].equals(val)) //ej 8 --> 5
				return alli[d];
		}
		return "";
	}

	/**
	 * Always clears and returns the given layout, and fills it only when muestra_dash_up and
	 * tracking are both set. The state bits here follow a different order from creaDashboard: 2
	 * tracking, 4 recording, 8 rutaAct, 16 headingAct, 32 paintRoute, 64 bpmAct, with no 128.
	 */
	public LinearLayout creaDashboardUp(LinearLayout lnrLoDashUp, int anchoPantalla, float dips, 
			boolean tracking,
			boolean recording,
			boolean paintRoute,
			boolean bpmAct,
			boolean rutaAct,
			boolean headingAct) {
		dashUp_comp.clear();
		lnrLoDashUp.removeAllViews();
		if(status.muestra_dash_up && tracking) {
			String[] valores = status.getResources().getStringArray(R.array.entries_list_control_select);
			String[] numeros = status.getResources().getStringArray(R.array.entries_list_db_sup_val2);
			DashComponentWrapper tv;
			TextView tvc;
			LinearLayout ll;
			// The inflated strip has three fixed slots, each with a value text and a label text.
			View llo = activity.getLayoutInflater().inflate(R.layout.dash_comp_sup, null);
			lnrLoDashUp.addView(llo);
			ll =  (LinearLayout) llo.findViewById(R.id.ld_dash_sup1);
			int estado = 1;
			if(tracking) {
				estado+=2;
			}
			if(recording) {
				estado+=4;
			}
			if(rutaAct) {
				estado+=8;
			}
			if(headingAct) {
				estado+=16;
			}
			if(paintRoute) {
				estado+=32;
			}
			if(bpmAct) {
				estado+=64;
			}
			// A slot shows only if its dash_up index is below 1000, has a source and matches the
			// state mask. Otherwise it is made INVISIBLE, which keeps its space so the other slots
			// do not shift.
			if (status.dash_up[0]<1000 && observables[status.dash_up[0]]!=null && (nivelMuestra[status.dash_up[0]] & estado)!=0) {
				tvc = (TextView) llo.findViewById(R.id.TV_dash_text1);
				tv = new DashComponentWrapper(ll, tvc, observables[status.dash_up[0]], propiedad[status.dash_up[0]]);
				tvc = (TextView) llo.findViewById(R.id.TV_dash_text12);
				// The label is the entry of entries_list_control_select at the position where the
				// tile index appears in entries_list_db_sup_val2; it is empty if the index is
				// absent.
				tvc.setText(DashboardManager.busca(numeros, valores, String.valueOf(status.dash_up[0])));
				tv.nivelMuestra = nivelMuestra[status.dash_up[0]];
				tv.reacciona = reacciona[status.dash_up[0]];
				dashUp_comp.add(tv);				
			} else {
				ll.setVisibility(View.INVISIBLE);
			}
			ll =  (LinearLayout) llo.findViewById(R.id.ld_dash_sup2);
			// Second slot, same rules as the first.
			if(status.dash_up[1]<1000 && observables[status.dash_up[1]]!=null && (nivelMuestra[status.dash_up[1]] & estado)!=0) {
				tvc = (TextView) llo.findViewById(R.id.TV_dash_text2);
				tv = new DashComponentWrapper(ll, tvc, observables[status.dash_up[1]], propiedad[status.dash_up[1]]);
				tvc = (TextView) llo.findViewById(R.id.TV_dash_text22);
				tvc.setText(DashboardManager.busca(numeros, valores, String.valueOf(status.dash_up[1])));
				tv.nivelMuestra = nivelMuestra[status.dash_up[1]];
				tv.reacciona = reacciona[status.dash_up[1]];
				dashUp_comp.add(tv);				
			} else {
				ll.setVisibility(View.INVISIBLE);
			}
			ll =  (LinearLayout) llo.findViewById(R.id.ld_dash_sup3);
			// Third slot, same rules as the first.
			if(status.dash_up[2]<1000 && observables[status.dash_up[2]]!=null && (nivelMuestra[status.dash_up[2]] & estado)!=0) {
				tvc = (TextView) llo.findViewById(R.id.TV_dash_text3);
				tv = new DashComponentWrapper(ll, tvc, observables[status.dash_up[2]], propiedad[status.dash_up[2]]);
				tvc = (TextView) llo.findViewById(R.id.TV_dash_text32);
				tvc.setText(DashboardManager.busca(numeros, valores, String.valueOf(status.dash_up[2])));
				tv.nivelMuestra = nivelMuestra[status.dash_up[2]];
				tv.reacciona = reacciona[status.dash_up[2]];
				dashUp_comp.add(tv);				
			} else {
				ll.setVisibility(View.INVISIBLE);
			}
		}
		return lnrLoDashUp;
	}

	/**
	 * Inflates one tile sized to its scaled width, sets its icon and copies the tile type's tables
	 * into a new wrapper.
	 */
	private DashComponentWrapper dameTextView(int tipo) {
		LinearLayout llo = (LinearLayout) activity.getLayoutInflater().inflate(sizeBackground[tipo]==106 ? R.layout.dash_comp : R.layout.dash_comp_l ,null);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int)(sizeBackground[tipo]*dips),LinearLayout.LayoutParams.WRAP_CONTENT);
		llo.setLayoutParams(llp);
		TextView tvc = (TextView) llo.findViewById(R.id.TV_dash_text);
		ImageView imv = (ImageView)llo.findViewById(R.id.IV_dash);
		if (icons[tipo]!=-1)
			imv.setBackgroundResource(icons[tipo]);
		DashComponentWrapper tv =  new DashComponentWrapper(llo, tvc, observables[tipo],propiedad[tipo]);
		tv.nivelMuestra=nivelMuestra[tipo];
		tv.reacciona = reacciona[tipo];
		return tv;
	}

}
