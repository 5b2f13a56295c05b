package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.misviews.DashboardManager;
import com.obdera.oruxmaps.misviews.DashboardManager2;
import com.obdera.oruxmaps.misviews.LineToPositionView;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.PrecisionView;
import com.obdera.oruxmaps.misviews.QuickActionBuilder;
import com.obdera.oruxmaps.misviews.RotatingViewView;
import com.obdera.oruxmaps.misviews.ViewCursor;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.MySensorManager;
import com.obdera.oruxmaps.utilidades.StringUtilities;
import java.util.ArrayList;

/**
 * Map screen: draws the map layers, keeps the upper and lower dashboards up to date and runs the
 * quick-action menu commands. It also receives gestures and sensor callbacks.
 */
public class ActivityMap extends Activity
    implements GestureDetector.OnGestureListener, Observable, MySensorManager.MySensorListener {



    
    private AppStatus aplicacion;
 

    
    private PrecisionView precisionView;
    private LineToPositionView lineToPositionView;
    private LineToPositionView lineToNextWpt;
    private MosaicView mosaicViewMapa;
    // dashboard
    private View scvDashboard;
    private LinearLayout lnrLoDashboard;
    private LinearLayout lnrLoDashUp;

    private View buttonMenu;
    
    private TextView textViewDistancia;
    
     
    
    private RotatingViewView brujulaView2;
    private TrackLogger trackActual;
    private RutaTracker rutaActual;
    
    private HeartLogger heartLogger;
    private int anchoPantalla,altoPantalla;
    
    private boolean tracking;
    private boolean varioOn;
    private boolean logging;
    private boolean routing;
    private boolean wptNavigation;
    private boolean geocaching;
    private boolean pulsometroActivo;


    private boolean rotarMapaConBrujula;
    private boolean muestraDistanciaPuntoVerde;


    private ViewCursor centroView;
    private Dialog progressDialog;

    
    private double[] res;
    private Location coodUltimoPuntoTracking;
    
    private Location coordCentroMapa;




    private boolean muestraBrujula;

    private ArrayList<DashboardManager.DashComponentWrapper> dash_comp=new ArrayList<DashboardManager.DashComponentWrapper>();
    private ArrayList<DashboardManager.DashComponentWrapper> dashUp_comp=new ArrayList<DashboardManager.DashComponentWrapper>(3);

    private QuickActionBuilder qab=new QuickActionBuilder();



    ///////////////////////////////////////////////////////////////////////////
    //   methods
    ///////////////////////////////////////////////////////////////////////////
    private void anyadePintablesMosaicView() {
    	// The list is emptied before the five layers are added, so calling this again rebuilds the
    	// same set in the same order.
    	mosaicViewMapa.resetPintables();
        mosaicViewMapa.addPintable(precisionView);
        mosaicViewMapa.addPintable(rutaActual);
        mosaicViewMapa.addPintable(trackActual);
        mosaicViewMapa.addPintable(lineToPositionView);
        mosaicViewMapa.addPintable(lineToNextWpt);

    }



	/**
	 * finish() comes first, so this activity is already closing when the menu starts.
	 */
	private void backMainScreen(int retVal) {
        finish();
        // The menu is relaunched when retVal is nonzero or sknt is false. Otherwise the activity
        // just closes.
        if (retVal!=0 || !aplicacion.sknt) {
            // Pauses the calling thread about 100 ms before starting the menu. An interrupt only
            // cuts the pause short.
            try { System.gc();Thread.sleep(100);}catch(InterruptedException e){}
            Intent i = new Intent(getApplicationContext(), ActivityMenuPpal.class);
            // The menu receives retVal under the "ActivityMap" key, plus the "nomemates" flag set
            // to 1.
            i.putExtra("ActivityMap", retVal);
            i.putExtra("nomemates", 1);
            startActivity(i);
        }
    }  

	/**
	 * Puts the center cursor at screen center, or at three quarters of the height when down is
	 * true. The map's vertical center moves with it so the cursor keeps marking the map center.
	 */
	private void mueveCursor(boolean down) {
		FrameLayout.LayoutParams ll;
        ll = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (down) {
        	ll.gravity=Gravity.TOP |Gravity.LEFT;

            int[] sizes=centroView.getBmSIze();

        	// Half the bitmap size is subtracted so the cursor's center, not its corner, lands on
        	// the point. On a 480x800 screen with a 40x40 bitmap the margins are 220 and 580.
        	ll.setMargins(anchoPantalla/2-sizes[0]/2, altoPantalla*3/4-sizes[1]/2, 0, 0);
            centroView.setLayoutParams(ll);
            // Must match the cursor's position, otherwise the cursor and the map center drift
            // apart.
            mosaicViewMapa.setPosTop(altoPantalla,altoPantalla*3/4);
            
        } else {
        	ll.gravity=Gravity.CENTER;
            centroView.setLayoutParams(ll);
            mosaicViewMapa.setPosTop(altoPantalla,altoPantalla/2);
            
        }
        
		
	}
	
	/**
	 * Same placement as mueveCursor for the 200-dip square compass view. The map itself is not
	 * moved here.
	 */
	private void mueveVista(boolean down) {
		FrameLayout.LayoutParams ll;
        ll = new FrameLayout.LayoutParams((int)(200*aplicacion.dips), (int)(200*aplicacion.dips));
        if (down) {
        	ll.gravity=Gravity.TOP |Gravity.LEFT;
        	int ancho=(int) (200*aplicacion.dips);
        	int alto=(int) (200*aplicacion.dips);
        	// For example with dips=1.5 the view is 300 px. On a 480x800 screen the margins are 90
        	// and 450, so its center is at (240, 600).
        	ll.setMargins(anchoPantalla/2-ancho/2, altoPantalla*3/4-alto/2, 0, 0);
        	brujulaView2.setLayoutParams(ll);
        } else {
        	ll.gravity=Gravity.CENTER;
        	brujulaView2.setLayoutParams(ll);
        }
        
		
	}	
	


    /**
     * Shows a cancelable, indeterminate progress dialog. Canceling it runs ocl.
     */
    private void displayProgressDialog(String msg,String title,DialogInterface.OnCancelListener ocl) {
        ProgressDialog progressDialog = new ProgressDialog(ActivityMap.this){

        // Returning false stops the search key from opening search over the dialog.
        @Override
	    public boolean onSearchRequested() {
	        return false;
	    }};
	    
    	progressDialog.setMessage(msg);
        
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(ocl);
        // Kept in the field, replacing any earlier dialog reference.
        this.progressDialog=progressDialog;
        progressDialog.show();

        
    }

    

    
    /**
     * reacciona is a bit mask: a component refreshes only if its own mask shares at least one bit
     * with it.
     */
    private void actualizaDashboard(int reacciona) {
    	// recorre dash_comp para actualizar cada campo

    	if (muestraDistanciaPuntoVerde) {
   		 float dist=coordCentroMapa.distanceTo(coodUltimoPuntoTracking);
             boolean ete=false;
             // An estimated time is shown only when there is a positive speed to divide by: the
             // fixed average speed, or the current track's average while logging. Zero speed never
             // reaches the division.
             boolean calculaETE=(logging && trackActual.track.trkActual.avgSpeed>0) || (aplicacion.useFixedAvgSpeed && aplicacion.avgSpeed>0);
             int tiempoEstimadoLlegada=0;
             if (calculaETE) {
            	 // A positive fixed speed takes priority over the measured one. If the fixed speed
            	 // is enabled but not positive, the track average is used instead.
            	 if (aplicacion.useFixedAvgSpeed && aplicacion.avgSpeed>0) tiempoEstimadoLlegada=(int) (dist/aplicacion.avgSpeed);
            	 else tiempoEstimadoLlegada=(int) (dist/trackActual.track.trkActual.avgSpeed);
            	 ete=true;
             }
             String eteObsPelon="";
             if (ete) {
                 // The quotient is split as seconds. For example 5000 s gives h=1,
                 // min=(5000-3600)/60=23 and sec=5000-3600-1380=20, shown as "->01:23:20".
                 long h=tiempoEstimadoLlegada/3600;
                 long min=(tiempoEstimadoLlegada-3600*h)/60;
                 long sec=(tiempoEstimadoLlegada-3600*h-60*min);
                 eteObsPelon="->"+StringUtilities.formatter00.format(h)+":"+StringUtilities.formatter00.format(min)+":"+StringUtilities.formatter00.format(sec);

         	 }
                // distanceTo returns meters, so the distance is scaled by coefUnitsDist into the
                // user's unit. The bearing runs from the last tracking point to the map center.
                textViewDistancia.setText((StringUtilities.df2
    				.format(dist * aplicacion.coefUnitsDist))
    				+ aplicacion.unitsDist + " ("
    				+ StringUtilities.formatter000.format((int)(((int) coodUltimoPuntoTracking
    						.bearingTo(coordCentroMapa) + 360)) % 360)
    				+ "º)"+eteObsPelon);          
    	}
    	  
		// Both dashboards are checked against the same mask.
		for (DashboardManager.DashComponentWrapper lld:dash_comp) {
            if ((lld.reacciona & reacciona)!=0) lld.actualizate();
        }
		for (DashboardManager.DashComponentWrapper lld:dashUp_comp) {
            if ((lld.reacciona & reacciona)!=0) lld.actualizate();
        }

    }



    /**
     * Rebuilds both dashboards from the current mode flags, so it must run again whenever
     * tracking, logging, routing, navigation, heart rate, compass or vario state changes.
     */
    private void placeDashboard() {
        DashboardManager dashboardManager;
        // dash2 chooses which dashboard layout is built. The same flag also sets the row height
        // below.
        if (aplicacion.dash2) dashboardManager=new DashboardManager2(this,trackActual,rutaActual,heartLogger);
        else dashboardManager= new DashboardManager(this,trackActual,rutaActual,heartLogger);

    		// The old rows and component list are cleared before rebuilding, so nothing from the
    		// previous layout stays behind.
    		lnrLoDashboard.removeAllViews();
            dash_comp.clear();

            ArrayList<LinearLayout> arrayLnrLoDashboard=dashboardManager.creaDashboard(anchoPantalla,aplicacion.dips,(geocaching||wptNavigation),pulsometroActivo,tracking,logging,routing,(rotarMapaConBrujula||muestraBrujula),varioOn);
            // The list is replaced by the manager's, so it is the one actualizaDashboard walks.
            dash_comp=dashboardManager.getDash_comp();



            // When the manager returns null there is no lower dashboard, and the scroll view keeps
            // its previous layout params.
            if (arrayLnrLoDashboard!=null) {
                // SI ES NULO NO HAY DASHBOARD
                int ii=arrayLnrLoDashboard.size();
                // Rows are added last to first, so the first row ends up at the bottom.
                for(int j=ii-1; j>=0; j--){
                    lnrLoDashboard.addView(arrayLnrLoDashboard.get(j));
                }

                // the scrollview never takes more than half the screen height
                int alto= (int) ( (aplicacion.dash2?52:28)*ii*aplicacion.dips);
                // Estimated height is 52 (dash2) or 28 dip per row. For example 4 rows at dips=2
                // with dash2 is 52*4*2=416 px. On an 800 px screen that is over 400, so it is
                // capped at 400.
                if (alto>altoPantalla/2) scvDashboard.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,altoPantalla/2));
                else scvDashboard.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
            }


    	// popula dashboard superior
            dashUp_comp.clear();
        dashboardManager.creaDashboardUp(lnrLoDashUp,anchoPantalla,aplicacion.dips,tracking,logging,(geocaching||wptNavigation),pulsometroActivo,routing,(rotarMapaConBrujula||muestraBrujula));
        dashUp_comp=dashboardManager.getDashUp_comp();
        // An upper dashboard with no components is removed from layout rather than left as an
        // empty strip.
        if (dashUp_comp.size()==0) lnrLoDashUp.setVisibility(View.GONE);
        else lnrLoDashUp.setVisibility(View.VISIBLE);

            // Runs only after both component lists are rebuilt. 63 sets the low six bits, so every
            // component whose mask uses any of them is refreshed at once.
            actualizaDashboard(63);

        
    }



    /**
     * One menu action. Instances are built by commander and run when their menu entry is chosen.
     */
    private interface Command {
        public void execute();
    }


    /**
     * Builds one Command per entry of com1, in the same order, so index i of the result matches
     * index i of the texts and icons that come with com1.
     */
    private Command[] commander(COMMAND[] com1) {
        Command[] res=new Command[com1.length];
        // Advanced for every entry, even ones the switch does not handle, so unhandled entries
        // stay null at their own index and later commands do not shift.
        int cont=0;
        for (COMMAND c:com1) {
            switch (c) {

                // Both tracking cases fall through to the same action, so they behave the same
                // way.
                case c_start_stop_tracking:
                case c_start_stopLogging:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_start_stopLogging(false);
                        }
                    };
                    break;
                case c_deleteTrack:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_deleteTrack();
                        }
                    };
                    break;
                case c_trackStats:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_trackStats();
                        }
                    };
                    break;
                case c_trackCreate:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_trackCreate();
                        }
                    };
                    break;
                case c_startMultitracking:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_startMultitracking();
                        }
                    };
                    break;
                case c_startVario:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_startVario();
                        }
                    };
                    break;

                // A toggle: stops heart-rate logging if it is running, otherwise starts it with
                // logging.
                case c_start_stop_tracking_heart:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            if (pulsometroActivo) desactivaHeartRate();
                            else c_start_tracking_heart(false);
                        }
                    };
                    break;
                case c_startOkMap:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_startOkMap();
                        }
                    };
                    break;
                case c_trackMng:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_trackMng();
                        }
                    };
                    break;
                case c_toolRadar:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_toolRadar();
                        }
                    };
                    break;
                case c_toolStatus:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_toolStatus();
                        }
                    };
                    break;
                case c_toolLayar:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_toolLayar();
                        }
                    };
                    break;
                case c_twkScroll:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_twkScroll();
                        }
                    };
                    break;
                case c_twkGps:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_twkGps();
                        }
                    };
                    break;
                case c_twkMeasure:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_twkMeasure();
                        }
                    };
                    break;
                case c_mapGoto:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_mapGoto();
                        }
                    };
                    break;
                case c_mapNew:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_mapNew();
                        }
                    };
                    break;
                case c_mapHere:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_mapHere();
                        }
                    };
                    break;
                case c_mapShare:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            shareCenter();
                        }
                    };
                    break;
                case c_mapCreate:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_mapCreate();
                        }
                    };
                    break;
                case c_mapResume:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_mapResume();
                        }
                    };
                    break;
                case c_wptCreate:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_wptCreate();
                        }
                    };
                    break;
                case c_wptList:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_wptList();
                        }
                    };
                    break;
                case c_wptSearch:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_wptSearch();
                        }
                    };
                    break;

                case c_wptMng:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_wptMng();
                        }
                    };
                    break;
                case c_rutaLoad:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_rutaLoad();
                        }
                    };
                    break;
                case c_rutaStats:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_rutaStats();
                        }
                    };
                    break;
                case c_rutaDelete:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_rutaDelete();
                        }
                    };
                    break;
                case c_rutaFollow:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_rutaFollow();
                        }
                    };
                    break;
                case c_rutaWptNav:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_rutaWptNav();
                        }
                    };
                    break;
                case c_rutaMng:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_rutaMng();
                        }
                    };
                    break;
                case c_rutaCache:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_rutaCache();
                        }
                    };
                    break;
                case c_rutaAlarm:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_rutaAlarm();
                        }
                    };
                    break;
                case c_wptAlarm:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_wptAlarm();
                        }
                    };
                    break;
                case c_wptSiguiente:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_wptSiguiente();
                        }
                    };
                    break;
                case c_wptPrevio:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_wptPrevio();
                        }
                    };
                    break;
                case c_rutainv:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_rutainv();
                        }
                    };
                    break;
                case c_wptListRuta:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_wptListRuta();
                        }
                    };
                    break;
                // Same start call as above but with the opposite flag, so this entry starts the
                // heart monitor without logging.
                case c_startTrackingHeartNoLog:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_start_tracking_heart(true);
                        }
                    };
                    break;
                case c_start_gps:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_start_gps();
                        }
                    };
                    break;
                case c_start_gps_ext:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_start_gps_ext();
                        }
                    };
                    break;
                case c_wptPhoto:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_wptPhoto();
                        }
                    };
                    break;
                case c_liveTracking:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_liveTracking();
                        }
                    };
                    break;
                case c_trackback:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_trackback();
                        }
                    };
                    break;
                case c_wptGeos:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_wptGeos();
                        }
                    };
                    break;
                case c_oruxMain:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_oruxMain();
                        }
                    };
                    break;
                case c_oruxHelp:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_oruxHelp();
                        }
                    };
                    break;
                case c_oruxTuto:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_oruxTuto();
                        }
                    };
                    break;
                case c_oruxAbout:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_oruxAbout();
                        }
                    };
                    break;
                case c_areaCalculator:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_areaCalculator();
                        }
                    };
                    break;
                case c_calibrator:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_calibrator();
                        }
                    };
                    break;
                case c_mapDatum:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_mapDatum();
                        }
                    };
                    break;
                case c_twkLock:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_twkLock();
                        }
                    };
                    break;
                case c_twkRefresh:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_twkRefresh();
                        }
                    };
                    break;
                case c_twk3D:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_twk3D();
                        }
                    };
                    break;
                case c_perfileNuevo:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            openPerfiles();
                        }
                    };
                    break;
                case c_perAcercaDe:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            showDialog(9998);
                        }
                    };
                    break;
                case c_nightMode:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_nightMode();
                        }
                    };
                    break;
                case c_pref_mapas:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_pref_mapas();
                        }
                    };
                    break;
                case c_pref_tracks:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_pref_tracks();
                        }
                    };
                    break;
                case c_pref_wpts:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            c_pref_wpts();
                        }
                    };
                    break;
                case c_pref_locales:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {
                            openPreferences(-1);
                        }
                    };
                    break;
                case c_submenu_tweaks:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {

                            // cargo qa tweaks

                            QuickActionBuilder.ToolKit tk = qab.creaToolKit(QuickActionBuilder.Tipo.TWEAK, new Status());
                            // Builds a nested menu: the tweaks toolkit is turned into commands the
                            // same way and shown as a new quick action on the menu button.
                            Command[] com1=commander(tk.command);
                            showQuickAction(buttonMenu, tk.textos, tk.iconos, com1);

                        }
                    };
                    break;
                case c_submenu_tools:
                    res[cont] = new Command() {
                        @Override
                        public void execute() {

                // cargo qa tools

                            QuickActionBuilder.ToolKit tk = qab.creaToolKit(QuickActionBuilder.Tipo.TOOLS, new Status());
                            Command[] com1=commander(tk.command);
                            showQuickAction(buttonMenu, tk.textos, tk.iconos, com1);
                        }
                    };
                    break;

                // Unhandled commands leave a null slot; whatever runs the returned array must
                // allow for that.
                default:
                    break;
            }
            cont++;
        }
        return res;
    }


    /**
     * Started with request code 0, so the result comes back through onActivityResult.
     */
    protected void openPerfiles() {
        Intent i = new Intent(this, ActivityProfiles.class);
        startActivityForResult(i, 0);
    }

}
