package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoMapa;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.misviews.LineToPositionView;
import com.obdera.oruxmaps.misviews.MapSelectorView;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.PrecisionView;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.MySensorManager;
import com.obdera.oruxmaps.utilidades.StringUtilities;
import java.util.ArrayList;

public class ActivityMap extends Activity implements GestureDetector.OnGestureListener, 
	Observable, MySensorManager.MySensorListener {
    
    private AppStatus aplicacion;
	private boolean mapConstructorOn;
	private boolean gpsScrolling=true;
	private Runnable runVisibiliza;
	private int tocado;
	private LinearLayout lnrLoUpWrapper;
	private LinearLayout lnrLoDashUp;
	private FrameLayout lnrLoDown;
	private ViewGroup lnrLoLeft;
	private ViewGroup lnrLoRight;
	private LinearLayout lnrLoScale;
	private MapSelectorView pint;
	private int altoPantallaR;
	private int anchoPantallaR;
	private int altoPantalla;

	private boolean rotarMapaDireccionArriba;
	private boolean rotarMapaNorteArriba;
	private boolean rotarMapaConBrujula;
	private int derivaPlano;	
	private TextView textViewDistancia;
	private boolean tracking;
	private Location coodUltimoPuntoTracking;
	
	private boolean muestraDistanciaPuntoVerde;
	private long ultimoMovimiento;
	private boolean quietoparao;
	
	private Handler handler;
	private TextView textViewScale;
	
	// coordenadas actuales del gps
	private Location coordActualesGPS;
	// Coordenadas del centro del mapa
	private Location coordCentroMapa;
	
	private MosaicView mosaicViewMapa;
	private PrecisionView precisionView;
	
	private MapaRaiz mapaActual;
	private int indiceCapaMapaActual;
	
	private boolean hand_scroll;

	
	private View scvDashboard;
	
	/**
	 * Index 8 is factor 1, meaning tiles drawn unscaled. maxZoom must stay the last index of this
	 * table.
	 */
	private float[] zooms ={0.01f,0.02f,0.05f,0.10f,0.2f,0.4f,0.6f,0.8f,1f,1.2f,1.5f,2f,3f,4f,10f}; 
	private int maxZoom=14;
 	private int zoomActual=8;
	private long ultimaTecla;
	private int xReal;
	private int yReal;
	
	private float[] cacheToMapDistance=new float[2];
	private LineToPositionView lineToPositionView;
	private LineToPositionView lineToNextWpt;
	private double[] res;
	private GestureDetector gestureScanner=new GestureDetector(this);
	private long waitingNoMoveTime; 
	
	private RutaTracker rutaActual;
	private TrackLogger trackActual;

	private double metrosEscala;
	private int azimut;

    private void setCursor(int extra){
    	modoRotarSoloFlecha(extra);
    }
	
	/**
	 * Método que desactiva el scrolling automático y pone el temporizador para su vuelta
	 * @param forzar
	 */
	private void desactivaScrolling(boolean forzar){
		// Outside tracking there is no automatic scrolling to turn off, unless the call is forced.
		if (!forzar && !tracking) return;
		ultimoMovimiento=System.currentTimeMillis();
		if (forzar || gpsScrolling){
			gpsScrolling=false;
			if (tracking){
                Toast.makeText(getApplicationContext(), R.string.gps_disabling_scrolling, Toast.LENGTH_SHORT).show();
				precisionView.setPintaCentro(true);			
			}
			// Removing the callback before reposting keeps only one return timer pending. With
			// hand_scroll set, the timer is not restarted.
			handler.removeCallbacks(runGPSScroll);
			if (!hand_scroll){
				handler.postDelayed(runGPSScroll, aplicacion.delayGPSScrolling);
			}
		}
	}
	
	/**
	 * Guarda las coordenadas del centro del mapa y activa la línea hasta ese punto
	 */
	private void activaLineaUltPunto(){
	// Almacena coordenadas temporalmente para dibujar el último tramo
        muestraDistanciaPuntoVerde=true;
		// The map centre becomes the fixed start of the distance line. Both ends start at the
		// current centre.
		coodUltimoPuntoTracking.set(coordCentroMapa);
		if (aplicacion.muestraDistanciaUltimaPosicion){
			lineToPositionView.setPintate(true);
			lineToPositionView.setFirstPosition(xReal, yReal);
			lineToPositionView.setLastPosition(xReal, yReal);
		}
		muestraDistanciaPuntoVerde=true;
		textViewDistancia.setText("");
		// lo mostramos y ocultamos la barra inferior para evitar ruidos
		textViewDistancia.setVisibility(View.VISIBLE);
		lnrLoScale.setVisibility(View.GONE);
	}
		private void desactivaLineaUltPunto(){
			lineToPositionView.setPintate(false);
			muestraDistanciaPuntoVerde=false;
			// Lo ocultamos y restauramos la barra inferior
			textViewDistancia.setVisibility(View.GONE);
			lnrLoScale.setVisibility(View.VISIBLE);
	}
	
	private void hacerZoomUpDigital(int nivZo) {
		// The target index is clamped to maxZoom, so a large step stops at the top of the table.
		if (zoomActual<=maxZoom){
			int fin=zoomActual+nivZo;
			if (fin>maxZoom) fin=maxZoom;
			zoomActual = fin;
			setZoomDigital(zooms[zoomActual]);	
		}
	}
	
	private void hacerZoomDownDigital(int nivZo) {
		if (zoomActual>=0){
			// The target index is clamped to 0. A step of 0 just reapplies the current factor.
			int fin=zoomActual-nivZo;
			if (fin<0) fin=0;
			zoomActual=fin;
			setZoomDigital(zooms[zoomActual]);	
		}
	}
	
	private void setZoomDigital (float z){
		// The same factor goes to every overlay so it stays aligned with the tiles.
		mosaicViewMapa.setImageZoom(z,true);
		rutaActual.setNivelZoom(z);
		trackActual.setNivelZoom(z);
		lineToNextWpt.setNivelZoom(z);
		lineToPositionView.setNivelZoom(z);
		precisionView.setNivelZoom(z);
		setZoomObs();
		actualizaDashboard(4);
		// Metres covered by the scale bar at this zoom. For example, metrosEscala 200 at factor 2
		// gives 100, which is then converted to the display unit.
		int x = (int)(metrosEscala/z);
		textViewScale.setText(StringUtilities.df2.format(aplicacion.coefUnitsDist*x) + aplicacion.unitsDist);
		callBackPrecision();
	}
	
	/**
	 * Subida de zoom por capas
	 * @param nivZoUp
	 */
	private void hacerZoomUp(int nivZoUp){
		// Zooming by layer is blocked while quietoparao is set. The target index is clamped to the
		// last layer.
		if (!quietoparao)
			if (indiceCapaMapaActual < mapaActual.capasMapa.length - 1){
				int fin=indiceCapaMapaActual+nivZoUp;
				if (fin>=mapaActual.capasMapa.length) fin=mapaActual.capasMapa.length-1;
				cargaMapa(mapaActual, fin,true,coordCentroMapa,null);
			}
	}
	private void hacerZoomUp(int quien,int modo){
		if (mapaActual!=null && !quietoparao){
			if (modo==2) hacerZoomUpDigital(1);
			else {
				// zoomActual minus preZoom equal to 8 is the neutral digital level. Mode 0 zooms
				// digitally first, mode 1 changes layers first, and mode 2 only zooms digitally.
				if ((zoomActual-aplicacion.preZoom!=8 && (zoomActual - aplicacion.preZoom<=8 || modo!=1))
						|| indiceCapaMapaActual >= mapaActual.capasMapa.length-1){
					// modo 0: primero digital luego capas
					if (zoomActual-aplicacion.preZoom!=8 && modo==0) hacerZoomUpDigital(1);
					// si capa=precarga reseteo
					else if (modo==1 && zoomActual - aplicacion.preZoom <8) {
						resetZoom();
					}
					else {
						if (mapaActual.online || !aplicacion.zoomAutoload){
							if (modo==0) hacerZoomUpDigital(1);
							else hacerZoomDownDigital(0);
						} else {
							ArrayList<MapaRaiz> mmc=aplicacion.mapasOffManager.mapaAquiCapasNoActualDown(coordCentroMapa.getLongitude(),
									coordCentroMapa.getLatitude(), mapaActual);
							if (mmc.size()>0) {
								// The next level may come from a different offline map. The target
								// is the absolute level capaInicio plus the current layer's
								// nivelCapa plus one.
								cargaMapaDistintoActual(mmc,mapaActual.capaInicio+mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa+1);
							}
							else {
								if (modo==0) hacerZoomUpDigital(1);
								else hacerZoomUpDigital(0);
							}
							}
					}
				}
				// subida capa si cambio =8 y capa<total capas
				else {
					cargaMapa(mapaActual, indiceCapaMapaActual+1,true,coordCentroMapa,null);
				}
			}
		}
	}
	
	/**
	 * Bajada de zoom por capas
	 * @param nivZoDown
	 */
	private void hacerZoomDown(int nivZoDown){
		if (!quietoparao)
			if (indiceCapaMapaActual > 0){
				// The target index is clamped to layer 0.
				int fin=indiceCapaMapaActual-nivZoDown;
				if (fin<0) fin=0;
				cargaMapa(mapaActual, fin,true,coordCentroMapa,null);
			}
	}

	private void hacerZoomDown(int quien,int modo){
		if (mapaActual!=null  && !quietoparao){
			if (modo==2) hacerZoomDownDigital(1);
			else{
			if ((zoomActual-aplicacion.preZoom!=8 && (zoomActual - aplicacion.preZoom>=8 || modo!=1))
					|| indiceCapaMapaActual <= 0){
				// modo 0: primero digital luego capas
				if (zoomActual-aplicacion.preZoom!=8 && modo==0) hacerZoomDownDigital(1);
				// si capa=precarga reseteo
				else if (modo==1 && zoomActual - aplicacion.preZoom >8) {
					resetZoom();
				}

				else {
					if (mapaActual.online || !aplicacion.zoomAutoload){
						if (modo==0) hacerZoomDownDigital(1);
						else hacerZoomDownDigital(0);
					} else {
						ArrayList<MapaRaiz> mmc=aplicacion.mapasOffManager.mapaAquiCapasNoActualUp(coordCentroMapa.getLongitude(),
								coordCentroMapa.getLatitude(), mapaActual);
						if (mmc.size()>0) {
							// This targets the absolute level one below the current one, possibly
							// in another offline map.
							cargaMapaDistintoActual(mmc,mapaActual.capaInicio+mapaActual.capasMapa[indiceCapaMapaActual].nivelCapa-1);
						}
						else {
							if (modo==0) hacerZoomDownDigital(1);
							else hacerZoomDownDigital(0);
						}
					}
				}
			}
			else {
				cargaMapa(mapaActual, indiceCapaMapaActual-1,true,coordCentroMapa,null);
			}
			}
		}
	}

	private void resetZoom() {
		// preZoom + 8 must stay between 0 and maxZoom, or the zooms lookup fails.
		zoomActual = aplicacion.preZoom + 8;
        setZoomDigital(zooms[zoomActual]);

	}

	/**
	 * Asigna el zoom indicado, independientemente de las capas del mapa
	 * @param zoom índice del zoom en zooms
	 */
	private void hacerZoom(int zoom){
		zoomActual = zoom;
		setZoomDigital(zooms[zoomActual]);	
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		return false;
	}

	/**
	 * The returned array is shared and overwritten on every call, so callers must read both values
	 * before calling again. 0.017453293 converts degrees to radians.
	 */
	private float[] toMapDistance(float distanceX, float distanceY){
		// Si el mapa rota con GPS
		if (rotarMapaDireccionArriba){
			double cosA=Math.cos((derivaPlano+(coordActualesGPS!=null?coordActualesGPS.getBearing():0))
					*0.017453293);
			double senA=Math.sin((derivaPlano+(coordActualesGPS!=null?coordActualesGPS.getBearing():0))
					*0.017453293);
			double xx=distanceX*cosA-distanceY*senA;
			double yy=distanceX*senA+distanceY*cosA;
			cacheToMapDistance[0]=(float) xx;		
			cacheToMapDistance[1]=(float) yy;		
		}
		// mapa rota norte arriba
		else if (rotarMapaNorteArriba){
			double cosA=Math.cos(derivaPlano*0.017453293);
			double senA=Math.sin(derivaPlano*0.017453293);
			double xx=distanceX*cosA-distanceY*senA;
			double yy=distanceX*senA+distanceY*cosA;
			cacheToMapDistance[0]=(float) xx;
			cacheToMapDistance[1]=(float) yy;
		}
		// mapa rota con brujula
		else if (rotarMapaConBrujula && azimut!=0){
			double cosA=Math.cos((derivaPlano+azimut)*0.017453293);
			double senA=Math.sin((derivaPlano+azimut)*0.017453293);
			double xx=distanceX*cosA-distanceY*senA;
			double yy=distanceX*senA+distanceY*cosA;
			cacheToMapDistance[0]=(float) xx;
			cacheToMapDistance[1]=(float) yy;
		}
		// mapa planar normal
		else{
			cacheToMapDistance[0]=distanceX;		
			cacheToMapDistance[1]=distanceY;
		}
		return cacheToMapDistance;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		float[] dists = toMapDistance(distanceX, distanceY);
		distanceX=dists[0];
		distanceY=dists[1];
		// The first manual drag while following the GPS pins the last-point line and stops the
		// automatic centering.
		if (tracking && gpsScrolling && !hand_scroll){
			activaLineaUltPunto();
			desactivaScrolling(false);
		}
		ultimoMovimiento = System.currentTimeMillis();
		// Screen distance is divided by the zoom factor to get map pixels. At factor 2, a 100 px
		// drag moves the map 50 px.
		irXY(xReal+(int) (distanceX/zooms[zoomActual]), yReal+(int) (distanceY/zooms[zoomActual]));
		actualizaDashboard(2);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	private void postHideLayout(View view){
		// Any pending hide for this view is cancelled first, so each reveal restarts its 10-second
		// timer.
		handler.removeMessages(11, view);
		if (view!=null){
			Message msg=handler.obtainMessage(11);
			msg.obj=view;
			handler.sendMessageDelayed(msg, 10000);
		}
	}

    private void visibiliza(){
        // tocado is a bit mask: 0x1 is top, 0x2 is bottom plus dashboard, 0x4 is left, and 0x8 is
        // right. -1 means nothing pending, and it is reset after each run.
        if (tocado!=-1){
            if ((tocado& 0x1)!=0){
                lnrLoUpWrapper.setVisibility(View.VISIBLE);
                if (aplicacion.autohideUp)
                    postHideLayout(lnrLoUpWrapper);
            }
            if ((tocado& 0x4)!=0){
                lnrLoLeft.setVisibility(View.VISIBLE);
                if (aplicacion.autohideUp)
                    postHideLayout(lnrLoLeft);
            }
            if ((tocado& 0x8)!=0){
                lnrLoRight.setVisibility(View.VISIBLE);
                if (aplicacion.autohideUp)
                    postHideLayout(lnrLoRight);
            }
            if ((tocado& 0x2)!=0 ){
                scvDashboard.setVisibility(View.VISIBLE);
                lnrLoDown.setVisibility(View.VISIBLE);
                if (aplicacion.autohideUp)
                    postHideLayout(lnrLoDown);
                if (aplicacion.autohide)
                    postHideLayout(scvDashboard);
            }
        }
        tocado=-1;

    }

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		boolean handled=false;
		int y = (int) e.getRawY();
		int x = (int) e.getRawX();
        long tempT = System.currentTimeMillis();
        long difT = tempT - ultimaTecla;
        // Doble tap
        if (difT < 300) {
        	// Resetting to 0 stops a third quick tap from counting as another double tap.
        	ultimaTecla = 0;
         	tocado=-1;
        	tapTapPress(e);
        	handled=true;
        }
        else {
            ultimaTecla = tempT;
        // Tap sencillo
            int cor[] = xyPantallaToMapa(x, y);
            if (mapConstructorOn) {
                double[] res =new double[2];
                mapaActual.capasMapa[indiceCapaMapaActual].traductor.XYToLatLon(cor[0], cor[1], res);
                PuntoMapa p = new PuntoMapa(cor[0], cor[1],res[1],res[0], 0);
                pint.addPoint(p);
                mosaicViewMapa.invalidate();
                handled = true;
            } else {
                // Zona tap para dash
                handled = true;
                // The edge zones are 80 dips wide and are checked top, bottom, left, then right. A
                // tap on a zone whose bar is already visible falls through to the waypoint search.
                if (y<=(lnrLoDashUp.getHeight()+80)*aplicacion.dips){
                    if (!lnrLoUpWrapper.isShown()){
                        tocado=0x1;
                        handler.postDelayed(runVisibiliza, 300);
                        return true;
                    }
                }
                else if (y> altoPantalla-80*aplicacion.dips){
                    if (!scvDashboard.isShown() || !lnrLoDown.isShown()){
                        tocado=0x2;
                        handler.postDelayed(runVisibiliza, 300);
                        return true;
                    }
                }
                else if (x<80*aplicacion.dips && y>80*aplicacion.dips && y<altoPantallaR-80*aplicacion.dips ){
                    if (!lnrLoLeft.isShown()){
                        tocado=0x4;
                        handler.postDelayed(runVisibiliza, 300);
                        return true;
                    }
                }
                else if (x>anchoPantallaR-80*aplicacion.dips && y>80*aplicacion.dips && y<altoPantallaR-80*aplicacion.dips){
                    if (!lnrLoRight.isShown()){
                        tocado=0x8;
                        handler.postDelayed(runVisibiliza, 300);
                        return true;
                    }
                }

                ArrayList<PuntoInteresMapa> res = new ArrayList<PuntoInteresMapa>();
                // Si hay waypoints comprueba cercanía

                trackActual.tap(res, cor[0], cor[1], zooms[zoomActual]);
                boolean trackpoi = true;
                boolean isfake=false;
                // Route points are searched only when the track yields nothing. This keeps track
                // results ahead of route results.
                if (res.size() == 0) {
                    rutaActual.tap(res, cor[0], cor[1], zooms[zoomActual]);
                    trackpoi = false;
                } else {
                    isfake=res.get(0) instanceof PuntoInteresMapa.FakePuntoInteresMapa;
                }

                // Muestra los puntos encontrados
                if (res.size() >= 0) {
                    if (isfake)
                        muestraWpts(res, 2);
                    else if (trackpoi)
                        muestraWpts(res, 0);
                    else
                        muestraWpts(res, 1);
                }
            }
        }
		return handled;
	}

	private void centroPulsado(){
    	if (lnrLoUpWrapper.isShown()) {
            // This cancels every pending auto-hide before hiding the bars.
            handler.removeMessages(11);
            lnrLoUpWrapper.setVisibility(View.GONE);
			lnrLoDown.setVisibility(View.GONE);
			lnrLoLeft.setVisibility(View.GONE);
			lnrLoRight.setVisibility(View.GONE);
		}
		else {
			// Muestra todas las barras
			tocado=0xf;
			visibiliza();
		}    	
	}

	private int mode;
	private float oldDist;
	private float newDist;
    private float oldY;
    @Override
    public boolean onTouchEvent(MotionEvent rawEvent) {
        // For 300 ms after a pinch ends, every touch event is dropped. Otherwise the finger still
        // lifting would reach the gesture detector as a scroll or tap.
        boolean drop=System.currentTimeMillis()- waitingNoMoveTime<300;
        boolean ret=true;

        if (!drop){
        // Modes: 0 is no touch, 1 is one finger, 2 is a second finger down with no gesture decided
        // yet, 3 is pinch zoom, and 4 is perspective tilt.
        switch (rawEvent.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
           mode = 1;
           break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
           if (mode == 3) {
        	   calculaZoom(oldDist, newDist);
        	   waitingNoMoveTime=System.currentTimeMillis();
           }
           mode = 0;
           break;
        case MotionEvent.ACTION_POINTER_DOWN:
        	oldDist = spacing(rawEvent);
        	// A spacing of 2 px or less is too small to divide by when computing the scale.
        	if (oldDist > 2f) {
        		mode = 2;
        	}
           break;
        case MotionEvent.ACTION_MOVE:
           if (mode == 2) { // pinch zoom o perspectiva
        	   // spacing() overwrites oldY as a side effect, so the previous value is saved first.
        	   float oldYY=oldY;
        	   newDist = spacing(rawEvent);
        	   // si se ha movido poco no hacemos nada
        	   if ((Math.abs(newDist - oldDist) + Math.abs(oldYY - oldY) < 15f)){
        		   oldY=oldYY;
        		   break;
                 }
        	   if (aplicacion._3DActivo){
	        	   // Mostly vertical two-finger movement tilts the view. For example, a 4 px
	        	   // spread change against a 20 px vertical move gives 0.2, which is under 0.4, so
	        	   // the view tilts.
	        	   if (oldYY-oldY!=0 && Math.abs((newDist-oldDist)/(oldYY-oldY))<0.4f)
	        		   mode=4;
	        	   else mode=3;
        	   }
        	   else mode=3;
           }
           if (mode==3) {
        	   newDist = spacing(rawEvent);
        	   if (newDist > 2f){
        		   // pequeño escalado
        		   float scale = newDist/oldDist;
        		   // This is a live preview only. It scales the current factor by the finger
        		   // spread and leaves zoomActual unchanged. calculaZoom snaps to a table step
        		   // when the fingers lift.
        		   setZoomDigital(zooms[zoomActual]+(scale-1)*zooms[zoomActual]);
        	   }
           }
           else if (mode==4){
        	   float oldYY=oldY;
        	   newDist = spacing(rawEvent);
        	   if (oldYY-oldY>0) mosaicViewMapa.setPerspectiva(mosaicViewMapa.getPerspectiva()-2);
        	   else mosaicViewMapa.setPerspectiva(mosaicViewMapa.getPerspectiva()+2);
           }
           break;
        }
        // The gesture detector sees only single-finger events, so a pinch never scrolls the map.
        if (mode!=2 && mode!=3 && mode!=4) 
        	ret= gestureScanner.onTouchEvent(rawEvent);
        }
		return ret;
    }

    
    private void calculaZoom(float antes, float despues) {
		if (despues>antes){
			// Each doubling of the finger spread adds one step, plus one. A spread ratio of 3
			// gives floor(1.58) + 1 = 2 steps, and a ratio of 1.5 gives 1 step.
			int nivZoUp=(int)(Math.log(despues/antes) / Math.log(2))+1;
			// When the steps would pass index 8 and a finer layer exists, only the excess goes to
			// layers. For example, zoomActual 7 with 3 steps changes 2 layers. A zoom_pinch of 2
			// keeps pinching purely digital.
			if (aplicacion.zoom_pinch!=2 && zoomActual+nivZoUp>8 && indiceCapaMapaActual<mapaActual.capasMapa.length-1){
				hacerZoomUp(nivZoUp-(8-zoomActual));
			}
			else if (zoomActual==8 && indiceCapaMapaActual==mapaActual.capasMapa.length-1) hacerZoomUp(0,aplicacion.zoom_pinch);
			else 
				{
				// Zero steps reapplies the current factor without moving the index.
				if (zoomActual<maxZoom) hacerZoomUpDigital(nivZoUp);
				else hacerZoomUpDigital(0);
				}
		}
		else if (despues<antes){
			int nivZoDown=(int)(Math.log(antes/despues) / Math.log(2))+1;
			// This mirrors the zoom-in case: steps that would go below index 8 become layer
			// changes while a coarser layer exists.
			if (aplicacion.zoom_pinch!=2 && zoomActual-nivZoDown<8 && indiceCapaMapaActual>0){
				hacerZoomDown(nivZoDown-(zoomActual-8));
			}
			else if (zoomActual==8 && indiceCapaMapaActual==0) hacerZoomDown(0,aplicacion.zoom_pinch);
			else {
				if (zoomActual>0) hacerZoomDownDigital(nivZoDown);
				else hacerZoomDownDigital(0);
				}
		}
	}
    
    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
       float x = event.getX(0) - event.getX(1);
       float y = event.getY(0) - event.getY(1);
       oldY=event.getY(0);
       return FloatMath.sqrt(x * x + y * y);
    }

   	// desplazamiento con trackball	
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
		if (aplicacion.trackBallActivado && event.getAction() == MotionEvent.ACTION_MOVE){
			// Trackball deltas are small fractions, so they are scaled up before being treated as
			// a scroll. onScroll ignores its event arguments, so passing null is accepted.
			float x = event.getRawX()*100.0f;
			float y = event.getRawY()*100.0f;
			onScroll(null, null, x, y);    	
		}
		else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			centroPulsado();
		}
    	return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

    	// Volume key releases are consumed here and never reach the default handling.
    	if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN||keyCode==KeyEvent.KEYCODE_VOLUME_UP) return true;
    	else return super.onKeyUp(keyCode, event);
    }

}
