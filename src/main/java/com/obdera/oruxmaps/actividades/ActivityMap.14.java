package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.MySensorManager;

import net.londatiga.android.ActionItem;
import net.londatiga.android.CustomPopupWindow;
import net.londatiga.android.QuickAction;
import net.londatiga.android.QuickActionExtended;

public class ActivityMap extends Activity implements GestureDetector.OnGestureListener, Observable, MySensorManager.MySensorListener {

    private AppStatus aplicacion;

    private TrackLogger trackActual;
    private boolean tracking;
    private RutaTracker rutaActual;
    private boolean routing;
    private boolean wptNavigation;
    private boolean logging;
    private MapaRaiz mapaActual;
    private int indiceCapaMapaActual;
    private boolean geocaching;
    private Location coordCentroMapa;
    private boolean varioOn;
    private boolean pulsometroActivo;
    private boolean alarmaRuta;
    private boolean alarmaWpt;

    private int anchoPantalla; // ancho pantalla
    private int altoPantalla; // alto pantalla
    private int xReal; // x mapa
    private int yReal; // y mapa
    private int anchoPantallaR; // ancho pantalla de los mapas
    private int altoPantallaR; // alto pantalla de los mapas
    private double metrosPixel; // metros por pixel

    private MosaicView mosaicViewMapa;

    private Handler handler;

    private int mode;
    private double[] res;
    private int[] cacheXY;
    private CustomPopupWindow qa;

    private interface Command {
        void execute();
    }

    public enum COMMAND {
        START_TRACKING,
        STOP_TRACKING,
        DELETE_TRACK,
        TRACK_STATS,
        TRACK_CREATE,
        MULTITRACKING,
        VARIO,
        START_HRM,
        START_OKMAP,
        TRACK_MNG,
        TOOL_RADAR,
        TOOL_STATUS,
        TOOL_LAYAR,
        GPS_SCROLL,
        TWK_GPS,
        TWK_MEASURE,
        MAP_GOTO,
        MAP_NEW,
        MAP_HERE,
        MAP_SHARE,
        MAP_CREATE,
        MAP_RESUME,
        WPT_CREATE,
        WPT_LIST,
        WPT_SEARCH,
        WPT_MNG,
        RUTA_LOAD,
        RUTA_STAT,
        RUTA_DELETE,
        RUTA_FOLLOW,
        RUTA_WPTNAV,
        RUTA_MNG,
        RUTA_CACHE,
        RUTA_ALARM_RUTA,
        RUTA_ALARM_WPT,
        RUTA_WPT_NEXT,
        RUTA_WPT_PREV,
        RUTA_INV,
        WPT_LIST_RUTA,
        START_TRACKING_HEART,
        START_GPS,
        START_GPS_EXT,
        WPT_CREATE_PHOTO,
        TRACK_LIVE_TRK,
        TRACK_BACKTRK,
        WPT_CACHES,
        ORUX_MAIN,
        ORUX_HELP,
        ORUX_TUTO,
        ORUX_ACERCADE,
        TOOL_AREAS,
        TOOL_CAL,
        MAP_DATUM,
        TWK_LOCK,
        TWK_REFRESH,
        TWK_3D,
        TWK_PERFIL,
        TWK_BAROMETER,
        TWK_NIGHT,
        MAPA_PREF, 
        TRACK_PREF,
        WPT_PREF,
        MENU_CONF,
        MENU_TWEAK,
        MENU_TOOL,
    }
    
    public class Status {
        public boolean tracking;
        public boolean extGps; // Tengo GPS ext mac
        public boolean heartMonitor;
        public boolean logging;
        public boolean onlineMap;
        public boolean downloadable;
        public boolean isTrack;
        public boolean isRuta;
        public boolean followingRuta;
        public boolean wptNav;
        public boolean alarmRuta;
        public boolean alarmWpt;
        public boolean caching;
        public boolean isWptTrack;
        public boolean isWptRuta;
        public boolean canLiveTracking;
        public boolean locked;
        public boolean pulsometroOn;
        public boolean barometer;
        public boolean vario; 
        public boolean okmap;
        
        /**
         * Snapshot of the state at construction; later changes are not reflected. Requires
         * mapaActual, trackActual and rutaActual to be non-null.
         */
        public Status(){
            tracking = ActivityMap.this.tracking;
            // Only a 17-character MAC string (six hex pairs with separators) counts as configured.
            extGps = aplicacion.externalGpsMac != null && aplicacion.externalGpsMac.length()==17;
            // ANT+ alone is enough; otherwise a 17-character heart-rate MAC is needed.
            heartMonitor = aplicacion.antPlus || (aplicacion.heartRateMac != null && aplicacion.heartRateMac.length()==17);
            logging = ActivityMap.this.logging;
            onlineMap = mapaActual.online;
            // A map is only downloadable when it is also online.
            downloadable = onlineMap && mapaActual.downloadable;
            isTrack = trackActual.isTrackStarted();
            isRuta = rutaActual.isRutaLoaded();
            followingRuta = routing;
            wptNav = wptNavigation;
            alarmRuta = alarmaRuta;
            alarmWpt = alarmaWpt;
            caching = geocaching;
            isWptTrack = trackActual.track.primerWpt() != null;
            isWptRuta = (rutaActual.getTrack().primerWpt() != null);
            canLiveTracking = aplicacion.canLiveTracking;
            locked = mapaActual.lockDownloads;
            pulsometroOn = pulsometroActivo;
            barometer = aplicacion.barometer;
            vario = varioOn;
            okmap = aplicacion.okmap;
        }
    }

    /**
     * Zoom factors indexed by zoomActual; valid indices are 0 to 14.
     */
    private float[] zooms = new float[] { 0.01F, 0.02F, 0.05F, 0.1F, 0.2F, 0.4F, 0.6F, 0.8F, 1F, 1.2F, 1.5F, 2F, 3F,
            4F, 10F };
    private int zoomActual = 8; // este es el zoom predeterminado

	@Override
	public String dameDescr(int propiedad) {
		return "";
	}

	@Override
	public String dameUnidades(int propiedad) {
		// Property indices match dameValorPelon: 0 coordinates, 1 zoom, 2 datum, 3 map name, 4
		// heading. Unknown indices give "".
		String units = "";
		switch (propiedad) {
		case 1:
			units = "%";
			break;
		case 4:
			units = "0";
			break;
		default:
			break;
		}
		return units;
	}

	private String coordenadasObs;
	private String zoomObsPelon;
	private String zoomObsDec;

	private String headingPelon;

	private void setNombreMapaObs() {
		// With no map or no name, the previous nombreMapaObs is kept.
		if (mapaActual != null) {
			if (mapaActual.mapName != null) {
				// Names under 23 characters are kept. Longer ones become the first 18 characters
				// plus "..", e.g. 30 characters become 20.
				if (mapaActual.mapName.length() < 23) {
					nombreMapaObs = (mapaActual.mapName);
				} else {
					nombreMapaObs = (mapaActual.mapName.substring(0, 18) + "..");
				}
			}
		}
	}

	private String datumObs;
	private String nombreMapaObs;

	@Override
	public String dameValorPelon(int propiedad) {
		String value = "";
		switch (propiedad) {
		case 0:
			value = coordenadasObs;
			break;
		case 1:
			value = zoomObsPelon;
			break;
		case 2:
			value = datumObs;
			break;
		case 3:
			value = nombreMapaObs;
			break;
		case 4:
			value = headingPelon;
			break;
		default:
			break;
		}
		return value;
	}

	@Override
	public String dameValorDecimales(int propiedad) {
		String decimales = "";
		// Only the zoom (property 1) has a decimal part; the rest return "".
		switch (propiedad) {
		case 1:
			decimales = zoomObsDec;
			break;
		default:
			break;
		}
		return decimales;
	}

    /**
     * Converts screen coordinates into map pixel coordinates.
     * @param x screen x
     * @param y screen y
     * @return the shared cacheXY array holding map x and y
     */
    private int[] xyPantallaToMapa(int x, int y) {
        // Screen offset from the map origin, divided by the zoom factor. At zoomActual 11 (2F),
        // 100 screen px become 50 map px. At the default index 8 (1F) nothing is scaled.
        float xx = x - (anchoPantallaR - anchoPantalla / 2);
        xx /= zooms[zoomActual];
        // Only y is also shifted by mosaicViewMapa.getDiffM().
        float yy = y - (altoPantallaR - altoPantalla / 2) - mosaicViewMapa.getDiffM();
        yy /= zooms[zoomActual];
        float[] dists = toMapDistance(xx, yy);
        // Results go into the shared cacheXY array, so the next call overwrites them. Callers must
        // read or copy both values before converting again.
        cacheXY[0] = xReal + (int) dists[0];
        cacheXY[1] = yReal + (int) dists[1];
        return cacheXY;
    }

    /**
     * Method called when long click over map
     * @param e
     */
    @Override
    public void onLongPress(MotionEvent e) {

        // Long presses are ignored unless mode is 1 and both the view and a map are present.
        if (mode == 1 && mosaicViewMapa != null && mapaActual != null ) {
	        QuickAction quickAction;
	        final CustomPopupWindow qa;
            int y = (int) e.getRawY();
            int x = (int) e.getRawX();
            int[] xy = xyPantallaToMapa(x, y);
            // res is a field, and the click listener reads it when an item is clicked, not at
            // press time. Any later conversion into res changes what the listener uses.
            mapaActual.capasMapa[indiceCapaMapaActual].traductor.XYToLatLon(xy[0], xy[1], res);
            quickAction = new QuickAction(findViewById(R.id.main_mapa_view));
            qa = quickAction;

            View.OnClickListener ocl = new View.OnClickListener() {
				@Override
				public void onClick(View dialog) {
					qa.dismiss();
                    ActivityMap.this.qa = null;
					// The ActionItem tag holds the index set below, so cases 0 to 5 follow the
					// order of R.array.long_press_opt. Extra entries in that array do nothing.
					switch ((Integer) ((ActionItem) dialog.getTag()).getTag()) {
					case 0: // go-to
                        irLatLon(res[0], res[1]);
						break;
					case 1: // redibuja in situ
                        coordCentroMapa.setLatitude(res[0]);
                        coordCentroMapa.setLongitude(res[1]);
                        mapasCurrentPos(coordCentroMapa);
						break;
					case 2: // search
                        abrirSearchActivity(null, res[0], res[1]);
						break;
					case 3: // create wpt
                        Location l = new Location("");
                        l.setLatitude(res[0]);
                        l.setLongitude(res[1]);
                        creaWptThere(l);
						break;
					case 4: // wpt here
                        Intent i = new Intent(ActivityMap.this, ActivityWaypoints.class);
                        i.putExtra("lat", res[0]);
                        i.putExtra("lon", res[1]);
                        // Search radius is one screen width in metres, e.g. 2.5 m/px * 480 px =
                        // 1200 m.
                        i.putExtra("dist", metrosPixel * anchoPantalla);
						// The result comes back to onActivityResult with request code 666.
						startActivityForResult(i, 666);//Lanzar actividad resultado
						break;
					case 5: // load geo URI
						cargaGeo(false, "geo:" + res[0] + "," + res[1], false);
						break;
					}
				}
			};

            String[] datos = getResources().getStringArray(R.array.long_press_opt);
			for (int i = 0; i < datos.length; i++) {
                ActionItem first = new ActionItem();
                first.setTitle(datos[i]);
	            first.setOnClickListener(ocl);
	            first.setTag(i);
	            quickAction.addActionItem(first);
	            quickAction.setAnimStyle(3);
	        }
			quickAction.show(x,y);
            // Keeps the open popup; item clicks reset it to null when they dismiss it.
            this.qa = qa;
        }
    }

    /**
     * @param anchor
     * @param textos
     * @param icon
     * @param acciones
     */
    private void showQuickAction(View anchor, String[] textos, Drawable[] icon, final Command[] acciones) {
        final CustomPopupWindow qa;
        // dropDown selects QuickAction; otherwise QuickActionExtended is used.
        if (aplicacion.dropDown)  {
           qa = new QuickAction(anchor);
        } else {
            qa = new QuickActionExtended(anchor);
        }
		// icon and acciones must have at least textos.length entries, or this throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < textos.length; i++) {
            ActionItem first = new ActionItem();
            first.setTitle(textos[i]);
		    first.setIcon(icon[i]);
		    final Command c = acciones[i];
            final CustomPopupWindow window = qa;

			first.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    try {
                        window.dismiss();
                        ActivityMap.this.qa = null;
                        // The command is posted, so it runs on the handler's thread after onClick
                        // returns and the popup is dismissed.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                c.execute();
                            }
                        });
                    } catch (Exception e) {}
				}
			});
			first.setTag(i);
			qa.addActionItem(first);
		}
		qa.setAnimStyle(3);
		qa.show();
        this.qa = qa;
    }

    private void tapTapPress(MotionEvent e) {
    }
	
	private void shareCenter() {
		// With no map centre, nothing is shared.
		if (coordCentroMapa != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String pos = coordCentroMapa.getLatitude() + "," + coordCentroMapa.getLongitude();
			// The shared text holds a geo URI, then on a new line a maps query for the same
			// position.
			intent.putExtra(Intent.EXTRA_TEXT, "geo:" + pos + "\n" + "http://maps.google.com/maps?q=" + pos);
			startActivity(Intent.createChooser(intent, ""));
		}
	}


}
