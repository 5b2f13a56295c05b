/*
 * Main menu screen of the app. On creation it either forwards straight to another screen and
 * closes (skip-menu setting, a saved map or stats state, or not being the task root) or builds the
 * button menu and runs a numbered start-up chain through start(int). That chain checks external
 * storage, restores bundled files, does first-run setup, then checks the offline map database on a
 * worker thread before offering the tour. Progress is driven by managed dialogs identified by
 * integer ids, whose buttons resume the chain at later steps. Results from the selector, waypoint,
 * track and preference screens are turned into intents for the map screen. All methods share the
 * AppStatus singleton and a single progressDialog field that worker threads clear only through
 * dismissDialog.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.MapasManager;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.utilidades.MapasImagenCacheDBAdapter;
import com.obdera.oruxmaps.utilidades.MyLogger;
import com.obdera.oruxmaps.utilidades.PrefManager;
import com.obdera.oruxmaps.utilidades.TreeNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Only one progress dialog is tracked at a time; worker threads never touch it directly but go
 * through dismissDialog, which posts the work to the UI thread.
 */
public class ActivityMenuPpal extends Activity{ 
	
 	/**
 	 * Fetched at the start of onCreate; every other method assumes it is already set.
 	 */
 	private AppStatus status;
 	/**
 	 * Replaced by the map check, the cache deletion and the cache compaction; set to null by
 	 * dismissDialog and by the map check's cancel listener.
 	 */
 	private ProgressDialog progressDialog;
 	final static int REQUEST_SHOW_MAP = 2;
	final static int REQUEST_GOOGLE = 3;
	/**
	 * Request code for the preferences screen; its result reloads preferences and reruns the start
	 * chain from step 0.
	 */
	final static int WHO_CONFIG_RESULT = 4; 
	
 	public void onCreate(Bundle icicle) {	 
        super.onCreate(icicle);
      	status = AppStatus.getInstance();
      	status.setLocale();            	
        MyLogger.getLogger().log(System.currentTimeMillis()+"ActivityMenuPpal created\n"); 
        Intent i = getIntent();
        // 999 is the default when the launching intent has no ActivityMap extra, so none of the
        // three error dialogs below is shown.
        int activityMapCode = i.getIntExtra("ActivityMap", 999);
        // -1 means the extra is absent; any other value skips the root-task and skip-menu checks,
        // so the menu is always built or restored.
        int noMemates = i.getIntExtra("nomemates", -1);
        PuntoInteresMapa.tiposWpts.clear();
        // Short-circuit order matters: when this is not the task root the menu closes without
        // calling checkSkNT, and on first run checkSkNT (and its tracks backup) is not called at
        // all.
        if (noMemates == -1 && (!isTaskRoot() || (status.firstTime!=true && checkSkNT()))) {
        	finish();
        } else if (restoreKilled()) {
			finish();
        } else {
	       	// The no-title feature must be requested before setViews calls setContentView, or the
	       	// platform rejects it.
	       	if (status.versionAndroid<Build.VERSION_CODES.HONEYCOMB) 
	       		requestWindowFeature(Window.FEATURE_NO_TITLE);  
	        setViews();	 
	        // Codes -5, -6 and -7 from the map screen become dialogs 0, 1 and 2: map open error,
	        // GPS open error, and GPS disabled with a link to location settings.
	        if (activityMapCode == -5) showDialog(0);
	        else if (activityMapCode == -6) showDialog(1);
	        else if (activityMapCode == -7) showDialog(2);
	        // Runs the start chain from its first step, the storage check.
	        start(0);
        }
    }
    
    /**
     * Drawables are unbound before super.onDestroy so that background drawables no longer hold
     * callbacks into the destroyed views.
     */
    protected void onDestroy() {
    	unbindDrawables(findViewById(android.R.id.content));
    	super.onDestroy();
    }
    
	/**
	 * Walks the view tree depth first, clearing each background's callback, then detaching
	 * children after they were visited; AdapterView is skipped because removeAllViews throws
	 * UnsupportedOperationException on it.
	 */
	private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
        	view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView<?>)) {
        	for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
    
    /**
     * Checks the map state file first, so it takes priority over the stats state file; returns
     * true only when one of the two screens was launched.
     */
    private boolean restoreKilled() {
    	boolean res=true;
    	File dir = getFilesDir();
    	File state = new File(dir,ActivityMap.STATE_);
    	if (state != null && state.exists()){
            Intent intent = new Intent(this, ActivityMap.class);
            startActivity(intent);
    	} else {
    		state = new File(dir,ActivityStats.STATE_);
    		if (state != null && state.exists()){
    			Intent intent = new Intent(this, ActivityStats.class).putExtra("mainTrack", true);
    			startActivity(intent);	        		
    		} else res = false;
    	}	
    	return res;
    }
    
    /**
     * A new layout is inflated and all button listeners are wired again, since setContentView
     * replaces every view.
     */
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	setViews();	    
    }
    
    private void setViews(){
        setContentView(R.layout.main_menuppal2);
        setButtons();
    }
    
    /**
     * Each of the six menu buttons is looked up in the freshly inflated layout and given its click
     * and, where present, long-click handler.
     */
    private void setButtons() {      
        Button b = (Button) findViewById(R.id.ver_mapa);
        OnClickListener oclSimpleMap = new OnClickListener() {
			public void onClick(View v) {
				nuevoMapa(true) ;						
			}
		};
		// Long press skips the map selector and opens the offline map view directly with the
		// mapaaqui flag, then closes the menu.
		b.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Intent ii = new Intent(ActivityMenuPpal.this,ActivityMap.class);
        		ii.setAction("com.oruxmaps.VIEW_MAP_OFFLINE");
        		ii.putExtra("main_screen",true);
        		ii.putExtra("mapaaqui", true);
		        startActivity(ii);
				finish();	
				return true;
			}
		});
        b.setOnClickListener(oclSimpleMap);
        b = (Button) findViewById(R.id.wpts);
    	OnClickListener mOnWptsClicked = new OnClickListener() {
			public void onClick(View v) {
				Intent iwptselect = new Intent(ActivityMenuPpal.this,ActivityWaypoints.class);
		 		// Last known position comes from the network provider first and falls back to GPS;
		 		// any exception, such as a missing provider, leaves loc null.
		 		LocationManager  locationManager = (LocationManager) ActivityMenuPpal.this.getSystemService(Context.LOCATION_SERVICE);
		 		Location loc=null;
		 		try { 
		 			loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		 			if (loc==null) loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		 		} catch (Exception e) {
		 		}
		 		// Coordinates are only passed when a fix was found, so the waypoints screen gets
		 		// no lat/lon extras otherwise.
		 		if (loc !=null) {
		 			iwptselect.putExtra("lat", loc.getLatitude());
		 			iwptselect.putExtra("lon", loc.getLongitude());
		 		}
				// Request code 666 is handled together with 363 in onActivityResult.
				startActivityForResult(iwptselect,666);	
				
			}
		};
		b.setOnClickListener(mOnWptsClicked);
		b = (Button) findViewById(R.id.abrir_mapa_aqui);
    	OnClickListener mOnAbrirMapaAquiClicked = new OnClickListener() {
			public void onClick(View v) {
				// Same intent restoreKilled uses for a saved stats state; the menu closes
				// afterwards.
				Intent i = new Intent(ActivityMenuPpal.this,ActivityStats.class).putExtra("mainTrack", true);
				startActivity(i);
				finish();					
			}
		};
		b.setOnClickListener(mOnAbrirMapaAquiClicked);
		b = (Button) findViewById(R.id.tracks);
		OnClickListener mOnTracks = new OnClickListener() {
			public void onClick(View v) {
				Intent ii = new Intent(ActivityMenuPpal.this,ActivityTracks.class);
				// Request code 363 returns a track, route or waypoint choice that onActivityResult
				// turns into a map intent.
				startActivityForResult(ii,363);				
			}
		};
		b.setOnClickListener(mOnTracks);
		b = (Button) findViewById(R.id.abrir_google);
		OnClickListener mOnGoogleClicked = new OnClickListener() {
			public void onClick(View v) {
				// Short press opens the selector limited to online maps; its result arrives with
				// request code 87878.
				nuevoMapa(false) ;		
			}
		};
		b.setOnClickListener(mOnGoogleClicked);
		b.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// With a null name no map_name extra is added, so the map screen chooses the
				// online map itself.
				cargaMapaOnline(null);
				return true;
			}
		});

		b = (Button) findViewById(R.id.configurar);
		OnClickListener mConfigClicked = new OnClickListener() {
			public void onClick(View v) {
				Intent iii = new Intent (ActivityMenuPpal.this, ActivityPreferencesXML.class);
	        	// The result is handled under WHO_CONFIG_RESULT, which restarts the start chain.
	        	startActivityForResult(iii,WHO_CONFIG_RESULT);				
			}
		};
		b.setOnClickListener(mConfigClicked);
    }
    
    /**
     * Adds map_name only when a name is given; the menu always closes after launching the online
     * map.
     */
    protected void cargaMapaOnline(String name) {
    	Intent ii = new Intent(ActivityMenuPpal.this,ActivityMap.class);
		ii.setAction("com.oruxmaps.VIEW_MAP_ONLINE");
		ii.putExtra("main_screen",true);
		if (name != null) ii.putExtra("map_name",name);
		startActivity(ii);
		finish();	
	}

	/**
	 * Cases fall through on purpose: step 0 with storage mounted falls into 1, then 2; on a normal
	 * launch step 2 falls into 3, which starts the worker that later posts start(4), and 4 falls
	 * into 5. Dialog 999 resumes at step 1 and dialog 33 at step 3.
	 */
	private void start (int step) {
    	// Dialog callbacks and the map-check worker can call back after the menu has closed, so
    	// nothing runs once finishing.
    	if (isFinishing()) return;
		boolean res;
    	switch (step) {
    	case 0:
       		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {   
        	} else {
        		// Without mounted storage the chain stops here; dialog 999's OK or cancel resumes
        		// at step 1, which checks the mount state again before restoring files.
        		showDialog(999);
        		break; 
        	}      	
    	case 1:
       		// Restores bundled files when storage is mounted and either the map directory or
       		// onlinemapsources.xml is missing.
       		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && ( !new File(status.directorioMapas).exists() || !new File(status.sdcard+"/oruxmaps/mapfiles/"+"onlinemapsources.xml").exists())) {  
           		restoreFiles();        		
        	} 
    	case 2:
       		// On first run the chain always stops at step 2; the dialogs decide when step 3 runs.
       		if (status.firstTime) { 
       			res=firstTime();
       			if (res) {  
       				// The donation dialog and welcome dialog 33 are both shown; dismissing 33 by
       				// OK or cancel resumes at step 3.
       				showDialog(9876);
       				showDialog(33);
       			} else showDialog(3333);
       			break;  // salimos incondicionalmente
       		}
    	case 3:          	

       		// Step 3 returns immediately after starting the worker; the worker itself posts step 4
       		// when done.
       		checkBK_MapDB_Cache();
    		break;
    	case 4:
    	case 5:
       		// Steps 4 and 5 only offer the tour, unless the user chose to skip the info.
       		if (!status.skip_info) showDialog(99);// pedimos tour
       		break;
    	}	
    }
        
	/**
	 * The worker loads the map list, compares it with the map directory, rebuilds it when they
	 * differ, and checks the cache size. The progress dialog can be cancelled, which interrupts
	 * the thread and clears the field. Whatever happens, the worker finally dismisses the dialog
	 * and posts step 4.
	 */
	private void checkBK_MapDB_Cache() {
        	final Thread hiloTrabajador = new Thread() {
            	public void run() {
            		try {
            			// The map list is loaded from the database only the first time; later runs
            			// reuse the loaded list.
            			if (!status.mapasOffManager.isInit()) status.mapasOffManager.reiniciaMapasDesdeBaseDatos();	 
		   			  	if (!status.skipDBTest) {		 	
		   			  		// True means the stored map tree no longer matches the folders on
		   			  		// disk, so the list is rebuilt by scanning the map directory.
		   			  		boolean sigo = checkeaMapasBaseDatosConDirectorio();			   
		   					if (sigo){
		   						status.mapasOffManager.reiniciaMapasDesdeDirectorioMapas();   							
		   						if (status.mapasOffManager.mapas().size()==0) {
		   							safeToast(R.string.no_mapas_db,Toast.LENGTH_LONG);
		   							safeToast(R.string.no_mapas_db,Toast.LENGTH_LONG);
		   						}
		   					 }
		   			  	}
		   			  	
						// Runs on this worker thread; it only posts dialog 44 to the UI thread
						// when the cache file exceeds its limit.
						checkDBSIze();
						
	            	} catch (Exception e) {
	            		safeToast(R.string.err_mapdbinit,Toast.LENGTH_LONG);
	            		
	            	}
					// Both runnables are posted from this thread in order, so the dialog is gone
					// before step 4 runs.
					dismissDialog();
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if (!isFinishing()) ActivityMenuPpal.this.start(4);							
						}							
					});
            	}           	
        	};
        	// Called on the UI thread, where runOnUiThread runs at once, so any earlier dialog is
        	// closed and the field cleared before the new one is shown.
        	dismissDialog();
        	// Indeterminate and cancelable, so back cancels the dialog and triggers the listener
        	// below.
        	progressDialog = ProgressDialog.show(this, null, getText(R.string.checking_maps), true,true);
        	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          	  public void onCancel(DialogInterface dialog) {
          		 hiloTrabajador.interrupt();
          		 Toast.makeText(getApplicationContext(),R.string.mapdbinit, Toast.LENGTH_SHORT).show();
          		progressDialog = null;
				}
          	});
        	hiloTrabajador.start(); 
	}	
	
	/**
	 * Keeps two rotating copies of the tracks database. A diasBk of 0 turns this off. When the
	 * newer copy is older than diasBk days, the older copy is overwritten with the current
	 * database. When the first backup file is missing, two empty placeholders are created instead.
	 */
	private void checkBk(AppStatus status) {
		File f = new File(status.sdcard+"/oruxmaps/tracklogs/","oruxmapstracks.db");
		if (status.diasBk!=0 && f.exists()){
			File bk = new File(status.sdcard+"/oruxmaps/tracklogs/","oruxmapstracks.db.backup");
			File bk2 = new File(status.sdcard+"/oruxmaps/tracklogs/","oruxmapstracks.db.backup2");
			if (bk!=null && bk.exists()){
				// Ties go to the first backup file; the other file becomes the one to overwrite.
				File masreciente = bk.lastModified()>=bk2.lastModified()?bk:bk2;
				File masantiguo = masreciente==bk?bk2:bk;
				// Despite its name this holds milliseconds: a newest copy last written 8 days ago
				// gives 691,200,000, which exceeds 7 × 86,400,000 = 604,800,000 when diasBk is 7,
				// so a new copy is made.
				long dias = (System.currentTimeMillis() - masreciente.lastModified());
				if (dias>status.diasBk*(86400000l)){
					masantiguo.delete();
					byte[] buffer = new byte[4096];
					OutputStream myOutput = null;
					InputStream myInput = null;
					try {
						myOutput = new FileOutputStream(masantiguo);
						myInput = new FileInputStream(f);
						// Copies in 4 KB chunks until read returns -1 at end of file.
						while (true){
							int len= myInput.read(buffer);
							if (len<0) break;
							myOutput.write(buffer, 0, len);
						}
					} catch (Exception e) {
						Log.e("oruxmaps-->","error backup");
					} finally {
						try {
							// Each stream is closed in its own try so a failing input close does
							// not skip closing the output.
							if (myInput != null) myInput.close();
						} catch (IOException e) {
						}
						try {
							if (myOutput != null) myOutput.close();
						} catch (IOException e) {
							Log.e("oruxmaps-->","error backup");
						}
					}
				}
			} else {
				try {
					// Fresh placeholders carry the current time, so the first real copy is made
					// only after diasBk days have passed.
					bk.createNewFile();
					bk2.createNewFile();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * With the skip-menu setting on, the last map is opened directly: online if tipo_ult_mapa is
	 * set (true by default), otherwise the saved offline map path. With no saved offline map it
	 * returns false before the backup step, so the menu is shown. Otherwise the tracks backup runs
	 * and the setting's value is returned, and onCreate closes the menu when it is true.
	 */
	private boolean checkSkNT() {
		if (status.sknt==true ) {
			SharedPreferences settings = PrefManager.getSettings(status.perfilActual);
			boolean lastMapOnline = settings.getBoolean("tipo_ult_mapa", true);
			if (lastMapOnline) {
				Intent ii = new Intent(this,ActivityMap.class);
				ii.setAction("com.oruxmaps.VIEW_MAP_ONLINE");
				ii.putExtra("main_screen",true);
				startActivity(ii);
			} else {
				String dir = settings.getString("ultimoMapaOff", null);
				if (dir==null) return false;
				loadMap(dir);
			}
		}
		checkBk(status);
		return status.sknt;
	}

	/**
	 * The flag is cleared first so the first-run steps are not repeated. Default preferences are
	 * then applied and missing folder paths filled in. The three upper dashboard slots of the
	 * current profile are set to 1000 in memory and in settings. Finally it offers to replace an
	 * older online sources file and restores bundled files.
	 */
	private boolean firstTime() {
		status.firstTime=false;
		com.obdera.oruxmaps.utilidades.Installation.id(this);
		//Forzamos los defaults
		PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
		SharedPreferences sp = PrefManager.getSettings(null);
		SharedPreferences.Editor ed = sp.edit();
    	
		String dirrutas;
		String dirmapas;
		String dircrsr;
		String dirwpts;
		String dircaches;
		
		dirrutas = sp.getString("dir_routes",null);
		dirmapas = sp.getString("dir_calibration",null);
		dircrsr = sp.getString("dir_cursor",null);
		dirwpts = sp.getString("dir_customwpts",null);	
		dircaches = sp.getString("dir_caches",null);	
		
		// Only absent paths get defaults, so folders the user set earlier are preserved.
		if (dirrutas==null) ed.putString("dir_routes",status.sdcard+"/oruxmaps/tracklogs/");
		if (dirmapas==null) ed.putString("dir_calibration",status.sdcard+"/oruxmaps/mapfiles/");
		if (dircrsr==null) ed.putString("dir_cursor",status.sdcard+"/oruxmaps/cursors/");
		if (dirwpts==null) ed.putString("dir_customwpts",status.sdcard+"/oruxmaps/customwpts/");
		if (dircaches==null) ed.putString("dir_caches",status.sdcard+"/oruxmaps/geocaches/");
		boolean res = true;	    	 
		PrefManager.saveFirstTime(false);
		
	    ed.commit();
	     
	    // A second editor on the current profile's settings, separate from the global settings
	    // committed just above.
	    ed = PrefManager.getSettings(status.perfilActual).edit();
	    status.dash_up[0]=1000;
	    ed.putString("dashboard_upper_left","1000");
	    status.dash_up[1]=1000;
	    ed.putString("dashboard_upper_center","1000");
	    status.dash_up[2]=1000;
	    ed.putString("dashboard_upper_right","1000");
	    ed.commit();

	    // Dialog 98890 asks whether to back up and replace an existing onlinemapsources.xml from
	    // the assets.
	    if (checkOnlinemapsources()) showDialog(98890);    	
	    restoreFiles();
		return res;
	}
	
	private boolean checkOnlinemapsources() {
		File carpeta = new File(status.sdcard+"/oruxmaps/mapfiles/");
    	File onlinemapsources = new File(carpeta,"onlinemapsources.xml");
		// True only for an existing file last changed more than one hour ago: a file written two
		// hours earlier gives 7,200,000 ms, above the 3,600,000 ms limit.
		return onlinemapsources.exists() && (System.currentTimeMillis() - onlinemapsources.lastModified())>3600000;
	}
	
	private void replaceOnlineMapSources() {
		File carpeta = new File(status.sdcard+"/oruxmaps/mapfiles/");
    	File onlinemapsources = new File(carpeta,"onlinemapsources.xml");
		try {
			// The old file is kept as onlinemapsources.xml.backup before the bundled copy is
			// written in its place; a copy failure is swallowed.
			onlinemapsources.renameTo(new File(carpeta,"onlinemapsources.xml.backup"));
			copyFromAssets("onlinemapsources.xml", carpeta.getAbsolutePath()+File.separator+ "onlinemapsources.xml");
		} catch (IOException e) {
		}
	}
	
	/**
	 * The map screen receives the offline map path as fichero_mapa, and the menu closes.
	 */
	private void loadMap(String dir) {    	 
		Intent i = new Intent(ActivityMenuPpal.this,ActivityMap.class);
		i.putExtra("fichero_mapa", dir);
		i.putExtra("main_screen",true);
		startActivity(i);	
		finish();	
	}
	
	private void nuevoMapa(boolean offline) {
		Intent i = new Intent(this,ActivityMapSelector.class);
		// Offline sets onlyOffline; online sets both online and onlyOnline, so the selector gets
		// two extras in that case.
		i.putExtra(offline?"onlyOffline":"online",true);		
		if (offline==false) i.putExtra("onlyOnline",true);
		startActivityForResult(i,87878);	
	}
	
	private void cargaMapaOffline(long id) {
		// Linear search by id; the first match is loaded, and an unknown id leaves the menu open
		// without any message.
		for (MapaRaiz m : status.mapasOffManager.mapas()){			
			if (m.id == id) {
				loadMap(m.mapName);
				break;					
			}
		}
	}
	
	/**
	 * Uses the managed-dialog API: each id is built once and cached until removeDialog, which is
	 * why the cache and storage dialogs remove themselves so the next show rebuilds them with
	 * fresh data.
	 */
	protected Dialog onCreateDialog(int id) {
    	Dialog di = null;   	
    	AlertDialog.Builder builder;
    	String mensaje;
    	String titulo;
    	
    	if (id==0){
    		mensaje=getString(R.string.error_open_map);
    		titulo=getString(R.string.error);
    		builder = new AlertDialog.Builder(this);
    		builder.setMessage(mensaje).setTitle(titulo).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(R.string.ok),
    		    	new DialogInterface.OnClickListener() {
    		    	    public void onClick(DialogInterface dialog, int id) {
    		    	    	// Reopens the map selector without any filter extras; its result
    		    	    	// arrives under request code 87878.
    		    	    	Intent i = new Intent(ActivityMenuPpal.this,ActivityMapSelector.class);
						    	startActivityForResult(i,87878);		    	
			    	}
			});
    		di=builder.create(); 
    	} else if (id ==ConstantesActividades.DIALOG_CLEAN_CACHE) {
    		// Map names are read when the dialog is built; clicados is a parallel array of checked
    		// flags indexed like mapas.
    		final String[] mapas = status.mapasOnManager.getMapas();
    	 	final boolean[] clicados = new boolean[mapas.length];
    	 	di = new AlertDialog.Builder(this).setTitle(R.string.clean_cache)
    	 			.setMultiChoiceItems(mapas, clicados,
    	 					new DialogInterface.OnMultiChoiceClickListener() {
    	 						public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
    	 							clicados[whichButton] = isChecked;
    	 						}
    	 					})
    	 			.setIcon(android.R.drawable.ic_dialog_alert)
    	 			.setNeutralButton(
    	 					getString(R.string.all),
    	 					new DialogInterface.OnClickListener() {
    	 						public void onClick(DialogInterface dialog, int which) {
    	 							// All maps leads to confirmation dialog 7677766, which deletes
    	 							// the whole cache database file instead of entries per map.
    	 							removeDialog(ConstantesActividades.DIALOG_CLEAN_CACHE);
    	 							showDialog(7677766);	                                    
    	 						}
    	 					}).setPositiveButton(getString(R.string.ok),
    	 							new DialogInterface.OnClickListener() {
    	 								public void onClick(DialogInterface dialog, int which) {
    	 								removeDialog(ConstantesActividades.DIALOG_CLEAN_CACHE);
    	 								// The subclass returns false from onSearchRequested so the
    	 								// search key cannot open search over this non-cancelable
    	 								// dialog.
    	 								progressDialog = new ProgressDialog(ActivityMenuPpal.this) {
    	                    	          	  public boolean onSearchRequested() {
    	                    	          		  return false;
    	                    				}
    	     	                    	};
    	 								progressDialog.setMessage(getText(R.string.deleting_cache));
    	 								progressDialog.setIndeterminate(true);
    	 								progressDialog.setCancelable(false);
       	                            	progressDialog.show();
       	                            	new Thread() {
											public void run() {
												MapasImagenCacheDBAdapter dbcachedb = MapasImagenCacheDBAdapter
														.getMapasImagenCacheDBAdapter();
												try {
													dbcachedb.open();
													// For each checked index the name is resolved to its
													// map definition and that map's URL source is used
													// to delete its cached tiles; an exception ends the
													// loop without a message, but the database is still
													// closed and the dialog dismissed.
													for (int i = 0; i < clicados.length; i++) {
														if (clicados[i]) {
															dbcachedb.deleteCache(status.mapasOnManager.getMapa(mapas[i],status.sdcard+"/oruxmaps/mapfiles/").urlSource);
														}
													}
												} catch (Exception e) {	
												} finally {
													if (dbcachedb != null)
														dbcachedb.close();
													dismissDialog();
												}
											}
										}.start();
									}		
								}).setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int which) {removeDialog(ConstantesActividades.DIALOG_CLEAN_CACHE);}
								}).create();
    	 	
    	}	else if (id ==7677766) {
    		builder = new AlertDialog.Builder(this);
    		builder.setMessage(R.string.all_maps).setTitle(R.string.info).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(getString(R.string.yes),
		    	new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					MapasImagenCacheDBAdapter dbcachedb = MapasImagenCacheDBAdapter.getMapasImagenCacheDBAdapter();
						// Deletes the cache database file directly in the adapter's folder; the
						// toast reports whether a file was there.
						File f = new File(dbcachedb.getPath(),"OruxMapsCacheImages.db");
						if (f.exists()){
    						f.delete();
    						Toast.makeText(getApplicationContext(),R.string.success_delete, Toast.LENGTH_LONG).show();
							} else {
    							Toast.makeText(getApplicationContext(),R.string.unsuccess_delete, Toast.LENGTH_LONG).show();
    						} 						
    				}
    			}).setNegativeButton(getString(R.string.no), null);
    		di = builder.create();  
    	} else if (id==98890) {
    		builder = new AlertDialog.Builder(this);
    		builder.setMessage(R.string.onlinemapsources_backup).setTitle(R.string.info).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(getString(R.string.yes),
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						replaceOnlineMapSources();
    					}
    				}).setNegativeButton(R.string.no, null);
    		di = builder.create();  	
    	} else if (id==1){
    		mensaje=getString(R.string.error_open_gps);
    		titulo=getString(R.string.error);
    		builder = new AlertDialog.Builder(this);
    		builder.setMessage(mensaje).setTitle(titulo).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(R.string.ok),null);
    		di=builder.create();
    	} else if (id==2) {
        	builder = new AlertDialog.Builder(this);
    		builder.setMessage(R.string.error_gps_no_enabled).setTitle(R.string.error).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(getString(R.string.ok),
		    	new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int id) {
			    		// Opens the system location settings; if no activity handles that action
			    		// the button simply does nothing.
			    		Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		            	try {
		                	startActivity(intent);
		            	} catch (ActivityNotFoundException e) {
		            	}
			    	}
			});
    		di=builder.create();
    	}  else if (id==4) {  
    	 	final View v = getLayoutInflater().inflate(R.layout.acercade, null);
    		TextView tv = (TextView) v.findViewById(R.id.msg2);
    		// Shows the installation id in the about dialog's second message field.
    		tv.setText("Id: "+com.obdera.oruxmaps.utilidades.Installation.id(this.getApplicationContext()));
    		di = new AlertDialog.Builder(this)
    		.setView(v) 
			.setTitle(R.string.acercade)
			.setIcon(R.drawable.logoorux48)
		 	.setPositiveButton(getString(R.string.ok), null).create();
    	} else if (id==33) {  
    		builder = new AlertDialog.Builder(this);
    		builder.setMessage(R.string.bienvenido2).setTitle(R.string.info).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(getString(R.string.ok),
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						// OK and cancel both continue the start chain at step 3, so the map
    						// check runs however the welcome is closed.
    						start(3);
    					}
    				}).setOnCancelListener(new DialogInterface.OnCancelListener() {						
    				    @Override
			    public void onCancel(DialogInterface dialog) {
			    	start(3);
				}
			});
    		di = builder.create();            	
    	} else if (id==3333) {  
    		// Lists the tracks database and the image cache database found in custom folders other
    		// than the defaults, each with its source and target path, then leads on to welcome
    		// dialog 33.
    		String mensaje2=getString(R.string.warning_rutascaches);
    		SharedPreferences sp = PrefManager.getSettings(null);
    		String dirrutas;
    		String dirmapas; 	
    		dirrutas = sp.getString("dir_routes",null);
    		dirmapas = sp.getString("dir_calibration",null);
 
    		if (dirrutas!=null && !dirrutas.equals(status.sdcard+"/oruxmaps/tracklogs/") && new File (dirrutas,"oruxmapstracks.db").exists()) {
    			mensaje2+=getString(R.string.from)+" "+dirrutas+"oruxmapstracks.db\n"+
    				getString(R.string.to)+" "+status.sdcard+"/oruxmaps/tracklogs/\n\n";
    		}
    		if (dirmapas!=null && !dirmapas.equals(status.sdcard+"/oruxmaps/mapfiles/") && new File (dirmapas,"OruxMapsCacheImages.db").exists()) {
    			mensaje2+=getString(R.string.from)+" "+dirmapas+"OruxMapsCacheImages.db\n"+
    				getString(R.string.to)+" "+status.sdcard+"/oruxmaps/mapfiles/";
    		}
    		builder = new AlertDialog.Builder(this);
    		builder.setMessage(mensaje2).setTitle(R.string.info).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(getString(R.string.ok),
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						showDialog(33);
    					}
    				}).setOnCancelListener(new DialogInterface.OnCancelListener() {						
    				    @Override
			    public void onCancel(DialogInterface dialog) {
			    	showDialog(33);
				}
			});
    		di = builder.create();            	
    	} else if (id==44) {  
    		builder = new AlertDialog.Builder(this);
    		builder.setMessage(R.string.reset_cache).setTitle(R.string.info).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(getString(R.string.compact),
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						// Compacts the cache now; postpone does nothing, so the check can
    						// offer this again on a later start.
    						resetCacheImagenes();
    					}
    				}).setNegativeButton(getString(R.string.postpone), null);
    		di = builder.create(); 
    	} else if (id==999) {  
    		builder = new AlertDialog.Builder(this);
    		builder.setMessage(R.string.no_sd).setTitle(R.string.info).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(getString(R.string.ok),
    				new DialogInterface.OnClickListener() {
    			    	public void onClick(DialogInterface dialog, int id) {
    			    		// Removed so that a later show builds it again; then the chain resumes
    			    		// at step 1.
    			    		removeDialog(999);
    			    		start(1);
    			    	}
    			})
    			.setOnCancelListener(new DialogInterface.OnCancelListener() {						
    			    @Override
			    public void onCancel(DialogInterface dialog) {
    					removeDialog(999);
			    		start(1);
				}
			});
    		di = builder.create(); 
    	} else if (id==99) {
    		// The tour dialog's cancel listener does nothing, so closing the tour does not resume
    		// the start chain.
    		di = new com.obdera.oruxmaps.misviews.TourDialog(this,0, new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
        } else if (id==9876) {  
    		di = new AlertDialog.Builder(this)
			.setTitle(R.string.donate) 
			.setMessage(R.string.donate_opt) 
			.setIcon(R.drawable.logoorux48_d)
       	 	.setPositiveButton(getString(R.string.go_market), new DialogInterface.OnClickListener() {
       	 		public void onClick(DialogInterface dialog, int whichButton) {
       	 			// Opening the store can throw when no app handles the market URI; the
       	 			// exception is caught and ignored.
       	 			try {
		        	     ActivityMenuPpal.this.startActivity(new Intent(android.content.Intent.ACTION_VIEW,
		        	       Uri.parse("market://search?q=pname:com.obdera.oruxmapsDonate")));
		        	    } catch (Exception e) {
		        	     //market app not installed?
		        	    };
       	 		}})
	  		.setNeutralButton(getString(R.string.go_web), new DialogInterface.OnClickListener() {
      	 		public void onClick(DialogInterface dialog, int whichButton) {
      	 			Intent ii = new Intent(ActivityMenuPpal.this,ActivityHelp.class);
					ii.putExtra("url", ActivityHelp.ORUXWEB);
					startActivity(ii);
      	 		}
   		})
       	 	.setNegativeButton(getString(R.string.cancel), null)
       	 		.create();
    	}
    	
    	return di;
	}
    
    
  
    
    /**
     * Builds the app's folder tree on external storage and copies bundled assets only where a file
     * is missing, never overwriting. The world map files are copied only when the mapfiles folder
     * itself had to be created and the world folder was made. Each copy swallows its own
     * IOException so one failure does not stop the rest.
     */
    private void restoreFiles(){
    	File carpeta = new File(status.sdcard+"/oruxmaps/mapfiles/");
    	if (!carpeta.exists()) {
    		carpeta.mkdirs();
    		File world = new File(carpeta,"world");
    		if (world.mkdir()) {
        		try {
        			copyFromAssets("OruxMapsImages.db", world.getAbsolutePath()+File.separator+ "OruxMapsImages.db");
        			copyFromAssets("world.otrk2.xml",  world.getAbsolutePath()+File.separator+"world.otrk2.xml");
        		} catch (IOException e) {	
        		}
    		}     	
    	}

    	File onlinemapsources = new File(carpeta,"onlinemapsources.xml");    	
    	if (!onlinemapsources.exists()) {
    		try {
    			copyFromAssets("onlinemapsources.xml", carpeta.getAbsolutePath()+File.separator+ "onlinemapsources.xml");
    		} catch (IOException e) {	
    		}      	
    	}    
    	
    	File wms_services = new File(carpeta,"wms_services.xml");    	
    	if (!wms_services.exists()) {
    		try {
    			copyFromAssets("wms_services.xml", carpeta.getAbsolutePath()+File.separator+ "wms_services.xml");    			
    		} catch (IOException e) {	
    		}      	
    	}
    	
    	carpeta = new File(status.sdcard+"/oruxmaps/tracklogs/");
    	if (!carpeta.exists()) {
    		carpeta.mkdirs();
    	}
    	
    	carpeta = new File(status.sdcard+"/oruxmaps/overlay/");
    	if (!carpeta.exists()) {
    		carpeta.mkdirs();
    	}
    	
    	carpeta = new File(status.sdcard+"/oruxmaps/customwpts/");
    	if (!carpeta.exists()) {
    		carpeta.mkdirs();
    	}
    	
    	File customwpts = new File(carpeta,"customwpts.txt");    	
    	if (!customwpts.exists()) {
    		try {
    			copyFromAssets("customwpts.txt", carpeta.getAbsolutePath()+File.separator+ "customwpts.txt");
    		} catch (IOException e) {	
    		}      	
    	}

    	carpeta = new File(status.sdcard+"/oruxmaps/preferences/");
    	if (!carpeta.exists()) {
    		carpeta.mkdirs();
    	}
    	
    	// Caches and cursors use paths held in status, which may differ from the default folders
    	// created above.
    	carpeta = new File(status.directorioCaches);
    	if (!carpeta.exists()) {
    		carpeta.mkdirs();
    	}
    	
    	carpeta = new File(status.customCursor);
    	if (!carpeta.exists()) {
    		carpeta.mkdirs();
    	}
    	
    	// Cursor images go into the custom cursor folder, not into a fixed subfolder.
    	File cursor = new File(carpeta,"transparent.png");    	
    	if (!cursor.exists()) {
    		try {
    			copyFromAssets("transparent.png", carpeta.getAbsolutePath()+File.separator+ "transparent.png");
    		} catch (IOException e) {	
    		}      	
    	}
    	
    	cursor = new File(carpeta,"neodraig2.png");    	
    	if (!cursor.exists()) {
    		try {
    			copyFromAssets("neodraig2.png", carpeta.getAbsolutePath()+File.separator+ "neodraig2.png");
    		} catch (IOException e) {	
    		}
    	}		
	}
  
    /**
     * Nested finally blocks close the output before the input, and close the input even when the
     * output cannot be opened; FileOutputStream creates or truncates the target.
     */
    private void copyFromAssets(String in,String out) throws IOException{ 
   		InputStream inps = getAssets().open(in);
   		try {
   			OutputStream os = new FileOutputStream(out);
   			try {
   				byte[] buf = new byte[1024];
   				int len;
   				// Stops when read returns 0 or -1; data is copied in 1 KB chunks.
   				while ((len = inps.read(buf)) > 0) {
   					os.write(buf, 0, len);
   				}
   			} finally {
   				os.close();
   			}
   		} finally {
   			inps.close();
   		}
    }
    
    
    /**
     * Runs on the map-check worker; the file length in bytes is compared directly with cache_max,
     * and dialog 44 is posted to the UI thread only if the menu is not closing.
     */
    private void checkDBSIze() {
    	final File f = new File(AppStatus.getInstance().sdcard + "/oruxmaps/mapfiles/",	"OruxMapsCacheImages.db");    
    	if (f!=null && f.exists()) {
    		long size = f.length();
    		if (size>status.cache_max)  runOnUiThread(new Runnable() {	
    					@Override
    					public void run() {
    		    			if (!isFinishing()) showDialog(44);
    		    		}
    				});  			
    	}
    }
    
    /**
     * Returns true, meaning the list must be rebuilt, either when the map directory is missing or
     * when the stored tree differs from the folders inside it.
     */
    private synchronized boolean checkeaMapasBaseDatosConDirectorio(){
		boolean sigo = true;

		TreeNode<MapaRaiz> mapasTree = status.mapasOffManager.mapasTree();
    	File carpetaMapas = new File(status.directorioMapas);
    	
		if (carpetaMapas.exists()){
			sigo = checkBaseDatosYdirectorio(carpetaMapas,mapasTree);
		}
		return sigo;
	}
    
    /**
     * A folder node without data compares the number of map subfolders on disk with its child
     * count, one fewer at the root when the blank map is on: root with 3 children and mapaBlanco
     * gives 2, so 3 folders on disk returns true. Inactive nodes count as matching. Each child's
     * folder must exist, and the recursion stops at the first mismatch.
     */
    private boolean checkBaseDatosYdirectorio(File carpeta, TreeNode<MapaRaiz> t){
    	boolean sigo = false;
    	if (t.isInactivo()) return false; 
    	if (t.getData()==null) {
    		File[] mapas = carpeta.listFiles(MapasManager.filterDirRMAP);
    		int tam=t.getHijos().size();
    		if (status.mapaBlanco && "raiz".equals(t.getName())) tam--;
    		// A null listing, when the folder cannot be read, skips the count comparison.
    		if(mapas!=null && mapas.length!=tam) return true;
    	} 
    	for (TreeNode<MapaRaiz> h : t.getHijos()){
	    		File fh = new File(h.getDir());
	    		if (!fh.exists()) return true;
	    		else sigo = checkBaseDatosYdirectorio(fh,h);
	    		if (sigo) break;
    	}
		return sigo;
	}
        
    private void setIcon(MenuItem menu,int icon){
    	try{
    		// Any Throwable from setting the icon is ignored, so the menu item still appears
    		// without an icon.
    		menu.setIcon(icon);
    	}catch (Throwable e) {}
    }

    public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		// Four items are added; their ids are handled in onOptionsItemSelected.
		item = menu.add(0, ConstantesActividades.MENU_ACERCADE, 0, getString(R.string.acercade));
		setIcon(item,android.R.drawable.ic_menu_info_details);
		item = menu.add(0, ConstantesActividades.MENU_HELP, 0, getString(R.string.help));
		setIcon(item,android.R.drawable.ic_menu_help);
		item = menu.add(0, ConstantesActividades.MENU_TOUR, 0, getString(R.string.tour));
		setIcon(item,android.R.drawable.ic_menu_more);
		item = menu.add(0, ConstantesActividades.MENU_CLEAN_CACHE, 0, getString(R.string.clean_cache));
		setIcon(item,android.R.drawable.ic_menu_delete);
		return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Requests garbage collection before the map screen, which may be launched next, is
    	// started.
    	System.gc();
    	Intent ii2;
    	switch (requestCode) {
    	case WHO_CONFIG_RESULT:
    		// Preferences may have changed paths or settings, so they are reloaded and the whole
    		// start chain runs again from step 0.
    		status.restorePreferences();
    		start(0);
    		break;
    	case 666: // vienen wpts
    	case 363: // vienen tracks
    		// Null data means the screen was left without a choice, so the menu stays open.
    		if (data!=null) {
        		ii2 = new Intent(ActivityMenuPpal.this,ActivityMap.class);
        		ii2.setAction("com.oruxmaps.VIEW_MAP_OFFLINE");
        		ii2.putExtra("main_screen",true);
        		// resultCode says what was chosen: 363 a track to continue, 364 one route, 33633
        		// several, 636 or 696 waypoints, 686 or 575 route points; any other code opens the
        		// offline map with no extra content.
        		if (resultCode==363) {
        			long t = data.getLongExtra("track",-1);
	     	    	if (t>-1) {
	     	    		ii2.putExtra("continuaTrack", true);  			 
	     	    		ii2.putExtra("trackId", t);	    	    		  
	     	    	}
        		} else if (resultCode==364) { // vienen rutas
	     	    	long t = data.getLongExtra("route",-1);
	     	    	if (t>-1) {
	     	    		ii2.putExtra("cargaRuta", true);  			 
	     	    		// The single route id is wrapped in a one-element array, the same type the
	     	    		// several-routes branch puts under trackId.
	     	    		ii2.putExtra("trackId", new long[] {t});	    	    		  
	     	    	}
	     	    } else if (resultCode == 33633) { // vienen rutas varias
	     	    	long t[] = data.getLongArrayExtra("tracks");
	     	    	if (t!=null) {
	     	    		ii2.putExtra("cargaRuta", true);  			 
	     	    		ii2.putExtra("trackId", t);

	     	    	}
	     	    } else if (resultCode==636 || resultCode==696) { // vienen wpts
	     	    	long wpts[] = data.getLongArrayExtra("wpts");
	     	    	if (wpts.length>0) {
	     	    		ii2.putExtra("cargaPuntos", true);
	     	    		ii2.putExtra("wpts",wpts);
	     	    		ii2.putExtra("verenmapa", true); 
	     	    	}	     	    	
	     	    } else if (resultCode==686 || resultCode==575) { // hay ruta preponderante o varias rutas
	     	    	long wpts[] = data.getLongArrayExtra("ruta");
	     	    	if (wpts.length>0) {
	     	    		ii2.putExtra("cargaPuntos", true);
	     	    		ii2.putExtra("wpts",wpts);
	     	    		// Only 686 asks the map to load the points as a route; 575 loads them as
	     	    		// plain points.
	     	    		if (resultCode==686) ii2.putExtra("cargarcomoruta", true);
	     	    	}	   	    	
	     	    }
	     	    startActivity(ii2);
				finish();
			}
    		break;
    	case 87878: //vienen de slecciona mapa
    		// 99 marks a selection; a map name means an online map, otherwise the id picks an
    		// offline map, with -1 as the missing value.
    		if (resultCode==99) {
    			String mapName = data.getStringExtra("mapaName");
    			if (mapName!=null) cargaMapaOnline(mapName);
    			else {
        			long mapId = data.getLongExtra("mapaId",-1);
        			if (mapId>-1) {
        				cargaMapaOffline(mapId);
        			}

    			}
    		}
    		break;	
    	}			
	}
 
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean res=true; 
    	// Unknown ids return false so the platform can handle them.
    	switch (item.getItemId()) {
		case ConstantesActividades.MENU_ACERCADE:
			showDialog(4);            	
			break;
		case ConstantesActividades.MENU_HELP:
			Intent ii = new Intent(this,ActivityHelp.class);
			ii.putExtra("url", ActivityHelp.HELP);
			startActivity(ii);
			break;
		case ConstantesActividades.MENU_TOUR:
			showDialog(99);
			break;
		case ConstantesActividades.MENU_CLEAN_CACHE:
			showDialog(ConstantesActividades.DIALOG_CLEAN_CACHE);
			break;
		default:
			res=false;
		}
		return res;
    }
    
    
    
    /**
     * Compacts the image cache on a worker thread behind a non-cancelable progress dialog, passing
     * the current file size and cache_min to resetDB; the database is closed in finally before the
     * dialog is dismissed.
     */
    private void resetCacheImagenes(){ 
		final Thread hiloTrabajador = new Thread() {
        	public void run() {
        		File f = new File(status.sdcard + "/oruxmaps/mapfiles/",	"OruxMapsCacheImages.db"); 
        		if (f!=null && f.exists()){  
    				MapasImagenCacheDBAdapter dbcachedb = MapasImagenCacheDBAdapter.getMapasImagenCacheDBAdapter();
					try {
						dbcachedb.open();
						dbcachedb.resetDB(f.length(),status.cache_min);
					} catch (Exception e) {	
					} finally {
						if (dbcachedb != null)dbcachedb.close();
					}
    				dismissDialog();
	    		}
			}	
    	};
    
		progressDialog = ProgressDialog.show(this, getText(R.string.preparando_dev), 
				getText(R.string.compact_cache), true,false);
		hiloTrabajador.start(); 
	}
    
    /**
     * Callable from any thread because the work is posted to the UI thread; errors while
     * dismissing, such as a window already gone, are logged and the field is still cleared only
     * when no exception occurs.
     */
    private void dismissDialog() {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {					
					if (progressDialog !=null && progressDialog.isShowing()) progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception e) {
					Log.e("oruxmaps->","error dismissing dialog");
				}				
			}							
		});		
	}
    
    /**
     * Posts the toast to the UI thread and uses the application context, so worker threads can
     * report messages.
     */
    private void safeToast(final int msg, final int length) {
    	runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(),msg,length).show();	
			}
    	});
    }	   
}
