package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.location.Location;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.mapas.GpsManager;
import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.mapas.interfaces.CallMeLocation;
import com.obdera.oruxmaps.misviews.LineToPositionView;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.PrecisionView;
import com.obdera.oruxmaps.misviews.RotatingView;
import com.obdera.oruxmaps.misviews.RotatingViewView;
import com.obdera.oruxmaps.misviews.ViewCursor;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.MySensorManager;
import com.obdera.oruxmaps.utilidades.Utilities;

public class ActivityMap extends Activity implements	GestureDetector.OnGestureListener, Observable, MySensorManager.MySensorListener {

	private TrackLogger trackActual;
	private RutaTracker rutaActual;
	private HeartLogger heartLogger;

	private MapaRaiz mapaActual;

	// positions control
	private Location coordActualesGPS;  		//posiciones gps recibidas del listener
	private Location coordCentroMapa; 		//coodenadas del centro del mapa
	

	private MosaicView mosaicViewMapa;
	private RotatingView brujulaView;
	private RotatingViewView brujulaView2;
	private ViewCursor centroView;
	private PrecisionView precisionView;
	private LineToPositionView lineToPositionView,lineToNextWpt;

	private boolean quietoparao = false;	//flag para el centrado temporal del mapa mientras se cargan cosas de disco
	private double metrosPixel; 	//metros por pixel en el nivel de zoon visualizado
	private int indiceCapaMapaActual = 0; 	//índice de la capa del mapa que se esta utilizando
	private int azimut; 					//angulo de la brujula actual
	private double shiftLon, shiftLat; 			// shift detectado en el mapa

	// switches

	private boolean alarmaRuta = false, alarmaWpt = false;
	private boolean tracking = false;
	private boolean geocaching = false;  //para saber a que cache se esta yendo
	private boolean wptNavigation = false;	//para saber si estamos navegando a un wpt
	private boolean logging = false;
	private boolean liveTracking = false,okliveTracking = false;
	private boolean multitracking = false; 	//Permite añadir puntos a varios log al mismo tiempo
	private boolean muestraBrujula = false; //modo0 solo mostrar brujula en pantalla
	private boolean rotarMapaConBrujula = false; //modo1 rota el cursor central con la brujula
	private boolean rotarMapaDireccionArriba = false; //modo2 rota el mapa en direccion arriba
	private boolean rotarCursor; 			//modo3 rota la flecha segun la direccion del movimiento
	private boolean rotarMapaNorteArriba = false; //modo4 Para rotar el mapa norte arriba
	private boolean gpsScrolling = true; 			//true si el mapa sigue el movimiento del gps, falso si se desplaza a mano
	private boolean hand_scroll;  // se mueve bola al pulsar el mapa
	private boolean muestraRuta = false, muestraCache = false;
	private boolean routing = false;  
	private boolean gpsExterno = false;
	private boolean trackingAlInicioLogging;
	private boolean pulsometroActivo;
	private boolean viewCursor;
	private boolean varioOn;
	private boolean paused;
	private int     derivaPlano; 			//angulo de rotacion del mapa
	private int     anguloRotacionPantalla;	//set por la orientacion de pantalla para compensar la brujula
	private int wptIr=-1; 					// to identify the wpt in a track

	private MySensorManager mySensorManager;

	// gps mode
	private int modoGps; // desactivado,activado,seguimiendo

	private View[] statusBar;
	private PowerManager.WakeLock lockPantallaSiempreON;

	private int xReal, yReal; 				// coordenates of center of the map

	private AppStatus aplicacion;

	private boolean destroyed = false;

	private double[] res;


	// /////////////////
	//                 //
	// Logging methods //
	//                 //
	// /////////////////

	/**
	 * Start or continue a logging
	 * @param nuevo 0 si es nuevo log, otro valor si es continuar (reanudar)
	 * @return true if success, false if no
	 */
	private boolean activaLogging(int nuevo) {

		if (	(aplicacion.minDGPS==0) && (aplicacion.minTGPS==0)  ) {
			showDialog(55);
		}

		// Remember whether tracking was already on, so that a failed log creation only stops
		// tracking that this method started.
		if (!tracking) {
			trackingAlInicioLogging = false;
			boolean res = activaTracking(false);
			if (!res)
				return false;
		}
		else
			trackingAlInicioLogging = true;

		if (nuevo==0) {
			trackActual.resetTrack();
			if (pulsometroActivo) {
				heartLogger.resetHeartBeatLog();
				trackActual.track.addHeartBeatLog(heartLogger.getHeartBeatLog());
			}
			if (!trackActual.track.updateTrackLogCompletoDB()) {
				// no se pudo crear nuevo
				Toast.makeText(getApplicationContext(),
						R.string.error_no_log_create, Toast.LENGTH_SHORT)
						.show();
				// Tracking that was running before logging began is left running.
				if (!trackingAlInicioLogging)
					desactivaTracking();
				return false;

			}
			else if (aplicacion.pideDatosTrack)
				showDialog(87078);
		}
		else if (pulsometroActivo) {
			// continuing a log
			HeartLogger.HeartBeatLog hb=trackActual.track.getCurrentHeartLog();
			// When resuming a log that has no heart beat log yet, start a fresh one. Otherwise
			// keep appending to the existing one.
			if (hb==null) {
				heartLogger.resetHeartBeatLog();
				trackActual.track.addHeartBeatLog(heartLogger.getHeartBeatLog());
			}
			else {
				heartLogger.setHeartBeatLog(hb);
			}
		}
		trackActual.empiezaTracking(
			gpsExterno, //boolean external
			nuevo,  //firstPt 0:nuevo track
			callMeNewLocation,  //callback
			aplicacion.autoTime,  // autosegment time, milisec
			aplicacion.autoDist // autosegment distance
		);
		logging = true;
		if (aplicacion.liveTracking) {
			trackActual.startService(TrackLogger.SERVICE.LIVETRACKING);
			liveTracking = true;
		}
		//Actualizamos servicios
		startService();
		resetStatusBar();
		mosaicViewMapa.invalidate();
		// The autosegment details are shown only when autoTime or autoDist is non-zero. Time is
		// shown in minutes, so 300000 ms shows as 5. Distance is converted with coefUnitsDist.
		Toast.makeText(getApplicationContext(),
				getString(R.string.gps_logging)+ ((aplicacion.autoTime+aplicacion.autoDist==0)?"":"\n"+getString(R.string.autosegment)+
						":\n"+(getString(R.string.minutos_autosegemt)+": "+aplicacion.autoTime/(1000*60))+"\n"+
						(getString(R.string.dist)+"("+aplicacion.unitsDist+")"+": "+aplicacion.autoDist*aplicacion.coefUnitsDist)),
				Toast.LENGTH_LONG).show();
		placeDashboard();
		return true;
	}

	/**
	 * Desactiva el logging de track
	 * @param trackingTambien true si además de parar el logging queremos parar el tracking
	 */
	private void desactivaLogging(boolean trackingTambien) {
		logging = false;
		// Must be cleared before resetStatusBar so the multitracking icon is hidden.
		multitracking=false;  //antes de resetStatusBar
		stopService();
		resetStatusBar();
		if (trackingTambien) {
			desactivaTracking();
		} else {
			trackActual.terminaTracking(1);
			// desactivaTracking already calls placeDashboard, so it is only needed on this branch.
			placeDashboard();   //done in desactivatacking
		}

		// export gpx KML at the same time
		if (aplicacion.exportaGPX || aplicacion.exportaKML) {
			new Thread(new Runnable() {
				public void run() {
					// The track is reloaded by id on a background thread. When both formats are
					// enabled, ok holds only the KML result.
					Track tk = Track.cargaTrack(trackActual.track.id, false, true, true);
					boolean ok = false;
					if (tk != null) {
						if (aplicacion.exportaGPX)
							ok = Utilities.guardarTrackGPX(aplicacion.directorioRutas, tk);
						if (aplicacion.exportaKML)
							ok = Utilities.guardarTrackKML(aplicacion.directorioRutas, tk, false);
					}
					if (ok) {
						safeToast(R.string.file_create, Toast.LENGTH_LONG);
					} else {
						safeToast(R.string.error_file_create, Toast.LENGTH_LONG);
					}
				}
			}).start();
		}
	}


	private void iniciaStatusBar() {
		// The order of this array fixes the indices used in resetStatusBar. Reordering it changes
		// which icon reflects which state.
		View[] temp = {
				(ImageView) findViewById(R.id.Iv_01),
				(ImageView) findViewById(R.id.Iv_02),
				(ImageView) findViewById(R.id.Iv_06),
				(ImageView) findViewById(R.id.Iv_04),
				(ImageView) findViewById(R.id.Iv_05),
				(ImageView) findViewById(R.id.Iv_08),
				(ImageView) findViewById(R.id.Iv_07),
				(ImageView) findViewById(R.id.Iv_03),
				(ImageView) findViewById(R.id.Vc_Bearing),
				(ImageView) findViewById(R.id.Iv_09),
				(ImageView) findViewById(R.id.Iv_10),
				(ImageView) findViewById(R.id.Iv_11),
				(ImageView) findViewById(R.id.Iv_12),
				(ImageView) findViewById(R.id.Iv_13),
				(ImageView) findViewById(R.id.Iv_14),
				(ImageView) findViewById(R.id.Iv_15)
		};
		statusBar=temp;
	}

	private void resetStatusBar() {
		// Built on first use, so resetStatusBar can run before any explicit initialisation.
		if (statusBar==null) {
			iniciaStatusBar();
		}
		statusBar[0].setVisibility(tracking?View.VISIBLE:View.GONE);
		statusBar[1].setVisibility(logging?View.VISIBLE:View.GONE);

		statusBar[2].setVisibility((liveTracking||okliveTracking)?View.VISIBLE:View.GONE);
		statusBar[3].setVisibility(pulsometroActivo?View.VISIBLE:View.GONE);
		statusBar[4].setVisibility( wptNavigation ? View.VISIBLE : View.GONE);
		statusBar[5].setVisibility( routing ? View.VISIBLE : View.GONE);
		statusBar[6].setVisibility(geocaching ? View.VISIBLE : View.GONE);
		statusBar[7].setVisibility((alarmaRuta||alarmaWpt)?View.VISIBLE:View.GONE);
		statusBar[8].setVisibility((rotarMapaConBrujula||muestraBrujula)?View.VISIBLE:View.GONE);
		// modoGps 2 and 1 each have their own icon. Any other value shows neither.
		statusBar[9].setVisibility((modoGps==2)?View.VISIBLE:View.GONE);
		statusBar[10].setVisibility((modoGps==1)?View.VISIBLE:View.GONE);
		statusBar[11].setVisibility(trackActual.isTrackStarted()?View.VISIBLE:View.GONE);
		statusBar[12].setVisibility((muestraRuta||muestraCache)?View.VISIBLE:View.GONE);
		statusBar[13].setVisibility(hand_scroll?View.VISIBLE:View.GONE);
		statusBar[14].setVisibility(multitracking?View.VISIBLE:View.GONE);
		statusBar[15].setVisibility(varioOn?View.VISIBLE:View.GONE);
	}






	private boolean activaTracking(boolean external) {

		gpsScrolling = true; // para resetear el bicho
		if (hand_scroll)
			precisionView.setPintaCentro(true);
		else
			precisionView.setPintaCentro(false);
		// Plain tracking uses first point 3 and no autosegmenting. A result of 0 is the only value
		// treated as success.
		int res = trackActual.empiezaTracking(external,3,callMeNewLocation,0L,0.0F);
		if (res == 0) {
			//resultado correcto
			gpsExterno = external;
			tracking = true;
			// Acquire only when not held, and desactivaTracking releases only when held, so one
			// stop always balances one start.
			if (aplicacion.alwaysOnOnLogging) {
				if (!lockPantallaSiempreON.isHeld())
					lockPantallaSiempreON.acquire();
			}
			resetStatusBar();
			placeDashboard();
			return true;
		} else {
			safeToast(R.string.error_gps_no_enabled, Toast.LENGTH_LONG);
			tracking=false;
			return tracking;
		}
	}

	private void desactivaTracking() {
		tracking = false;
		// detenemos el tracking
		trackActual.terminaTracking(0);

		if (gpsExterno) {
			GpsManager.getGpsManager().disconnect();
		}
		trackActual.borraCallMe(callMeNewLocation);
		desactivaLineaUltPunto();
		if (lockPantallaSiempreON.isHeld())  lockPantallaSiempreON.release();
		// Clearing the fix makes callBackPrecision skip drawing until a new location arrives.
		coordActualesGPS = null;
		// Drops the bearing component and leaves only the map's own rotation.
		if (rotarMapaDireccionArriba) {
			mosaicViewMapa.setAngulo(derivaPlano);
		}
		centroView.setDireccion(0);
		precisionView.setPintaCentro(false);
		placeDashboard();


		resetStatusBar();
	} // end deactivaTracking




	@Override
	public void notifica(float ang, float pit, float rol) {
		// Pitch and roll are ignored. Passing false lets small changes be filtered out.
		callBackCompass(ang,false);
	}


	private void activaSensorBrujula() {
		mySensorManager=MySensorManager.getMySensorManager();
		mySensorManager.setAnguloRotacionPantalla(anguloRotacionPantalla);
		mySensorManager.addListener(this);
		placeDashboard();
	}

	private void desactivaSensorBrujula() {
		// Also called when the sensor was never activated.
		if (mySensorManager!=null) mySensorManager.removeListener(this);
		mySensorManager=null;
		placeDashboard();
	}

	private void resetRotacionesCentroMapa() {
		mosaicViewMapa.setAngulo(0);
		mosaicViewMapa.setRotacion(false);
		centroView.setDireccion(0);
		brujulaView2.setDireccion(0);
		centroView.invalidate();
		brujulaView2.invalidate();
	}

	private void modoSoloBrujula() {
		muestraBrujula = true;
		activaSensorBrujula();
		callBackCompass(azimut, true);
		resetStatusBar();
		if (aplicacion.viewCursor) {
			viewCursor = true;
			brujulaView2.setVisibility(View.VISIBLE);
		}
		mueveVista(aplicacion.mueveCursor);
	}

	private void modoNorteUp() {
		// Rotating only by derivaPlano keeps north at the top of the screen.
		rotarMapaNorteArriba = true;
		mosaicViewMapa.setRotacion(true);
		mosaicViewMapa
		.setAngulo(derivaPlano);
		centroView.setDireccion(0);
	}

	private void desactivaModoNorteArriba() {
		rotarMapaNorteArriba = false;
		resetRotacionesCentroMapa();
	}


	private void desactivaModoSoloBrujula() {
		muestraBrujula = false;
		// The compass sensor is shared by compass-only mode and rotate-with-compass mode. It is
		// only stopped and azimut zeroed when the other mode is not using it.
		if (!rotarMapaConBrujula) {
			azimut = 0;
			desactivaSensorBrujula();
			resetStatusBar();
			viewCursor = false;
			brujulaView2.setVisibility(View.GONE);
		}
	}

	private void modoRotarMapaConBrujula() {
		rotarMapaConBrujula = true;
		activaSensorBrujula();
		mosaicViewMapa.setRotacion(true);
		resetStatusBar();
		if (aplicacion.viewCursor) {
			viewCursor = true;
			brujulaView2.setVisibility(View.VISIBLE);
		}
		mueveVista(aplicacion.mueveCursor);
		callBackCompass(azimut, true);
	}

	private void desactivaModoRotarMapaConBrujula() {
		rotarMapaConBrujula = false;
		// Same sharing rule as desactivaModoSoloBrujula: keep the sensor running while
		// compass-only mode still needs it.
		if (!muestraBrujula) {
			azimut = 0;
			desactivaSensorBrujula();
			viewCursor = false;
			brujulaView2.setVisibility(View.GONE);
		}
		resetStatusBar();
		resetRotacionesCentroMapa();
	}


	private void modoRotarSoloFlecha(int modo) {
		rotarCursor = true;
		if (coordActualesGPS != null)
			centroView.setDireccion(-derivaPlano-coordActualesGPS.getBearing());
		centroView.setCompassMode(modo);
		mueveCursor(aplicacion.mueveCursor);
		centroView.invalidate();
	}

	private void desactivaModoRotarSoloFlecha() {
		rotarCursor = false;
		centroView.setDireccion(0);
	}

	private void modoRotarMapaDireccionArriba() {
		rotarMapaDireccionArriba = true;
		mosaicViewMapa.setRotacion(true);
		// Starts from the tracker's rumbo. Later GPS fixes replace it with the fix bearing in
		// callBackGPS.
		mosaicViewMapa.setAngulo(derivaPlano+trackActual.rumbo);
		centroView.setDireccion(0);
	}

	private void desactivaModoRotarMapaDireccionArriba() {
		rotarMapaDireccionArriba = false;
		resetRotacionesCentroMapa();
	}



	private void dibujaPrecision(boolean pinta) {
		if (pinta == true) {
			precisionView.setPintate(true);
			callBackPrecision();
		} else {
			precisionView.setPrecision(0, 0, 0);
			precisionView.setPintate(false);
		}
		mosaicViewMapa.invalidate(); //actualiza la pantalla
	}


	private void activaWptNav(PuntoInteresMapa mp) {
		// stop any current navigation first
		if (routing) {
			gestionaRouting(2);
		} else if (wptNavigation) {
			gestionaRouting(3);
		} else if (geocaching) {
			gestionaRouting(33);
		}
		rutaActual.setCache(mp);
		// The route tracker is seeded with the map centre and zero values until a real position
		// arrives.
		rutaActual.posicionActual(coordCentroMapa, 0.0, 0L, 0.0);
		gestionaRouting(44);
	}

	private void activaGeocaching(PuntoInteresMapa mp) {
		// stop any current navigation first
		if (routing) {
			gestionaRouting(2);
		} else if (wptNavigation) {
			gestionaRouting(3);
		} else if (geocaching) {
			gestionaRouting(33);
		}
		rutaActual.setCache(mp);
		rutaActual.posicionActual(coordCentroMapa, 0.0, 0L, 0.0);
		gestionaRouting(33);
	}

	private void desactivaGeocaching() {
		rutaActual.startTracking(0,trackActual);
		gestionaRouting(33);  // to erase line to next
	}




	private void irLatLon(double lat, double lon) {
		if (quietoparao)
			return;
		setXY(lat,lon);
		callBackMovimiento();
	}

	private void setXY(double lat, double lon) {
		coordCentroMapa.setLatitude(lat);
		coordCentroMapa.setLongitude(lon);
		int [] coord = new int[2];
		// The shift is added when going from lat/lon to pixels, and setXY(int,int) subtracts it on
		// the way back. That keeps coordCentroMapa in unshifted coordinates. Both directions must
		// change together.
		mapaActual.capasMapa[indiceCapaMapaActual].traductor.LatLonToXY(lat+shiftLat, lon+shiftLon,coord);
		xReal = coord[0];
		yReal = coord[1];
	}

	private void setXY(int x, int y) {
		xReal = x;
		yReal = y;
		double [] coord = new double[2];
		mapaActual.capasMapa[indiceCapaMapaActual].traductor.XYToLatLon(x,y,coord);
		coordCentroMapa.setLatitude(coord[0]-shiftLat);
		coordCentroMapa.setLongitude(coord[1]-shiftLon);
	}

	private void irXY(int x, int y) {
		if (quietoparao || mapaActual == null)
			return;
		setXY(x,y);
		callBackMovimiento();
	}


	// //////////////////////
	//                      //
	// Comvetivaciones GPS  //
	//                      //
	// //////////////////////

	private CallMeLocation callMeNewLocation = new CallMeLocation() {
		public void callMe(Location location) {
			// Fixes may still arrive after the activity is destroyed; they are ignored. Without a
			// map, the pixel conversion in setXY cannot run.
			if (ActivityMap.this.destroyed)
				return;
			if (mapaActual != null)
				callBackGPS(location);
		}
	};


	private void callBackGPS(Location location) {

		coordActualesGPS = location;
		if ( rotarMapaDireccionArriba) {
			// Map angle is derivaPlano plus the integer part of the GPS bearing.
			mosaicViewMapa.setAngulo(derivaPlano+(int)coordActualesGPS.getBearing());
			if ( viewCursor&& (rotarMapaConBrujula || muestraBrujula)) {
				brujulaView2.setDireccion(-azimut + coordActualesGPS.getBearing());
			}
		} else {
			if ( rotarMapaConBrujula) {
				if (rotarCursor)
					centroView.setDireccion(azimut - coordActualesGPS.getBearing());
			} else if ( rotarCursor || rotarMapaNorteArriba)
				centroView.setDireccion(-derivaPlano-coordActualesGPS
						.getBearing());

		}

		// While paused, the fix and rotations are still stored, but nothing is redrawn or
		// recentred.
		if (!paused) {//salvaguarda de que esta activo, en algun moment lleg com listener de muchas cosas
			this.callBackPrecision();
			actualizaDashboard(1);
			// The map only recentres on the fix when following the GPS and hand scrolling is off.
			// Otherwise it just redraws.
			if (gpsScrolling && !hand_scroll) {
				irLatLon(location.getLatitude(),location.getLongitude());
			}
			else {
				mosaicViewMapa.invalidate();
			}
		}
	}




	private void callBackPrecision() {
		if (mapaActual != null && aplicacion.precision
				&& coordActualesGPS != null && tracking) {
			mapaActual.capasMapa[indiceCapaMapaActual].traductor.LatLonToXY(coordActualesGPS.getLatitude()+shiftLat, coordActualesGPS.getLongitude()+shiftLon, xyGps);
			// Accuracy radius in pixels is dips * accuracy / metros per pixel. For example, 20 m
			// accuracy at 2 m per pixel with dips 1.5 gives a 15 pixel circle.
			precisionView.setPrecision(aplicacion.dips*coordActualesGPS.getAccuracy()/(float)metrosPixel, xyGps[0], xyGps[1]);
		} // end if
	}

	/**
	 * Reused buffer, so a new array is not allocated for every fix.
	 */
	private int[] xyGps = new int[2];

	private void callBackCompass(float amsg, boolean forzado) {
		if (this.destroyed) return;
		// Unless forced, readings within 1.7 degrees of the stored azimut are dropped. azimut
		// holds the truncated integer, so with azimut 100 a reading of 101.5 is skipped, while
		// 101.8 is accepted and stored as 101.
		if ( !forzado && Math.abs(amsg-azimut)<1.7) return;
		azimut = (int) amsg;
		setHeading();

		if (rotarMapaConBrujula) {
			mosaicViewMapa.setAngulo(derivaPlano+azimut);
			if (rotarCursor) {
				centroView.setDireccion(amsg
						- ((coordActualesGPS != null) ? coordActualesGPS
								.getBearing() : 0));
			}
			if (viewCursor)
				brujulaView2.setDireccion(0);
		} else if (rotarMapaDireccionArriba) {
			if (viewCursor) {
				brujulaView2.setDireccion(+ ((coordActualesGPS != null) ? coordActualesGPS
						.getBearing() : 0)
					+ (-amsg ));//viene del track
			}
		} else {
			if (viewCursor) {
				brujulaView2.setDireccion(-derivaPlano- amsg);
			}
		}

		if (viewCursor)
			brujulaView2.invalidate();
		if (muestraBrujula || rotarMapaConBrujula) {
			brujulaView.setDireccion(amsg);
			brujulaView.invalidate();
		}

		actualizaDashboard(64);

	}



	private void callBackMovimiento() {
		setCoordenadasObs();

		if (geocaching || wptNavigation) {
			PuntoInteresMapa p = rutaActual.getCache();
			// Assumes a target cache is set whenever geocaching or waypoint navigation is on.
			lineToNextWpt.setLastPosition(p.x, p.y);
			lineToNextWpt.setFirstPosition(xReal, yReal);
		}

		// When the map is not following the GPS, the line's end point tracks the map centre.
		if (!gpsScrolling)
			lineToPositionView.setLastPosition(xReal, yReal);
		if (!mapaActual.online  && aplicacion.autoLoadMapAlways) {
			// Note the argument order here is longitude, latitude.
			MapaRaiz mmc = aplicacion.mapasOffManager.mapaAquiMejor(coordCentroMapa.getLongitude(), coordCentroMapa.getLatitude());
			if (mmc!=null && mmc!=mapaActual) {
				// The better map is loaded at its last layer, keeping the current centre.
				this.cargaMapa(mmc,mmc.capasMapa.length-1,true,coordCentroMapa,null);
			} else 
				mosaicViewMapa.irXY(xReal, yReal);

		} else if (!mapaActual.online && aplicacion.autoLoadMap && !mapaActual.capasMapa[indiceCapaMapaActual]
		                                                                                .dentroMapa(coordCentroMapa.getLatitude(),
		                                                                                		coordCentroMapa.getLongitude())) {
			cargaMapaDistintoActual();
		} else
			mosaicViewMapa.irXY(xReal, yReal);
	}




	private void vetePrimerPuntoRuta() {
		if (rutaActual.getTrack() != null && mapaActual!=null) {
			// if track is already loaded
			PuntoTrack mpt = rutaActual.getTrack().primerPunto();
			if (mpt != null) {
				irLatLon(mpt.lat,mpt.lon);
			}
			else {
				// no track points, search for first wpt
				PuntoInteresMapa poi =  rutaActual.getTrack().primerWpt();
				if ( poi!= null) {
					irLatLon(poi.lat,poi.lon);
				}
			}
		}
	}

	private void veteWpt(int wpt) {
		// wpt must not be negative. Callers pass -1 only to rutaCargada, which then goes to the
		// first point instead.
		if (rutaActual.getTrack().wayPoints.size()>wpt && mapaActual!=null) {
			PuntoInteresMapa poi =   rutaActual.getTrack().wayPoints.get(wpt);
			irLatLon(poi.lat,poi.lon);
		}
	}

	private void rutaCargada(boolean mueveInicio) {
		if (rutaActual.getTrack() != null) {
			muestraRuta = true;
			rutaActual.setPintate(true);
			if (mueveInicio) {
				if (wptIr==-1)
					vetePrimerPuntoRuta();
				else
					veteWpt(wptIr);
			}
			// Reset after every load so a later load goes to the first point unless a waypoint is
			// set again.
			wptIr=-1;
			placeDashboard();
			mosaicViewMapa.invalidate(); // actualiza la pantalla
			resetStatusBar();
		} else {
			safeToast(R.string.msg_ruta_ko, Toast.LENGTH_SHORT);
		}
	}






	private void resetCentroView() {
		centroView.setVisibility(View.VISIBLE);
		if (rotarCursor)
			desactivaModoRotarSoloFlecha();
	}

	private void resetMapMode() {
		// Only one rotation mode is expected to be active. Only the first one found is turned off.
		if (rotarMapaConBrujula) {
			desactivaModoRotarMapaConBrujula();
		} else if (rotarMapaDireccionArriba) {
			desactivaModoRotarMapaDireccionArriba();
		} else if (rotarMapaNorteArriba) {
			desactivaModoNorteArriba();
		}
	}

	private void setModoMapa(int which) {

		// 0 and values outside 1 to 3 leave the current mode as it is.
		switch (which) {
		case 0:
			// normal
			break;
		case 1:
			// compass
			modoRotarMapaConBrujula();
			break;
		case 2:
			// dir up
			modoRotarMapaDireccionArriba();
			break;
		case 3:
			// north up
			modoNorteUp();
			break;
		}
	}


}
