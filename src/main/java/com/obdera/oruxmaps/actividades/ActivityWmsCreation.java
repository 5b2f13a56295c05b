/*
 * Lets the user define a WMS map source, preview it and save it to the maps database. A button
 * fetches the server description in an AsyncTask, which fills the shared wms object and the
 * layers/layerstexto arrays. Those arrays feed a multi-choice dialog, and a non-empty choice calls
 * setMapa to build mapaRaiz. The test button then asks mapaRaiz's downloader for one tile, and a
 * worker thread saves wms to the database. Both report back through handler, and every message it
 * gets closes the progress dialog.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.geoloc.Translator;
import com.obdera.oruxmaps.mapas.MapDownloaderFactory2;
import com.obdera.oruxmaps.mapas.MapDownloaderInterface;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.MapaUrlManager2;
import com.obdera.oruxmaps.mapas.Tile;
import com.obdera.oruxmaps.utilidades.MapasDBAdapter;
import com.obdera.oruxmaps.utilidades.WMStool;

import java.util.Locale;

public class ActivityWmsCreation extends Activity {

	private EditText et_url,et_lat,et_lon,et_zoomTest,et_name,et_minz,et_maxz,
					et_style;
	private CheckBox cb_down,cb_cache;
	private ImageView iv_test;
	private Button bt_okUrl,bt_testZ,bt_create,bt_layers;
	private Dialog curDialog;
	private MapaRaiz mapaRaiz;
	private double lat,lon;
	/**
	 * Null until a fetch succeeds; the test and create buttons are only enabled after layers are
	 * chosen, which requires a successful fetch.
	 */
	private MapaUrlManager2.Wms wms;
	/**
	 * Parallel arrays: the dialog lists layerstexto, and checked position j selects layers[j].
	 */
	private String[] layers,layerstexto; 
	private String selLayers;
	/**
	 * Set in onPause and cleared in onResume, so a fetch that finishes while the activity is
	 * paused does not open the layer dialog.
	 */
	private boolean paused;
    private ProgressDialog progressDialog;
    private AppStatus status;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		status = AppStatus.getInstance();
		status.setLocale();
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.wms_creation);
        getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);			
		et_url = (EditText) findViewById(R.id.Et_url);
		et_zoomTest = (EditText) findViewById(R.id.Et_z);
		et_lat = (EditText) findViewById(R.id.Et_lat);
		et_minz = (EditText) findViewById(R.id.Et_minz);
		et_maxz = (EditText) findViewById(R.id.Et_maxz);		
		et_lon = (EditText) findViewById(R.id.Et_lon);
		et_name = (EditText) findViewById(R.id.Et_name);
		et_style = (EditText) findViewById(R.id.Et_style);
		cb_down = (CheckBox) findViewById(R.id.cb_down);
		cb_cache = (CheckBox) findViewById(R.id.cb_cache);
		iv_test = (ImageView) findViewById(R.id.Iv_test);		
		bt_okUrl = (Button) findViewById(R.id.Bt_ok_url);
		bt_okUrl.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String texto = et_url.getText().toString();
				//limpieza http://
				if (texto.startsWith("http://")){
					texto = texto.substring(7);
					et_url.setText(texto);
				}
				final AsyncTask<String, Void, Boolean> at = new AsyncTask<String, Void, Boolean>(){
					@Override
					protected void onPostExecute(Boolean result) {
						dismissDialog();
						if(result){
							if (layers != null && layers.length>0){
								bt_create.setEnabled(false);
								bt_layers.setText("");
								bt_layers.setEnabled(true);								
								if (!paused)
									showDialog(1);
							}else{
								bt_layers.setEnabled(false);
								bt_layers.setText("");
								bt_testZ.setEnabled(false);
								bt_create.setEnabled(false);
								Toast.makeText(status, R.string.err_nolayers, Toast.LENGTH_LONG).show();
							}	
						}else{

							bt_layers.setEnabled(false);
							bt_layers.setText("");
							bt_testZ.setEnabled(false);
							bt_create.setEnabled(false);
							Toast.makeText(status, R.string.err_wms, Toast.LENGTH_LONG).show();
						}
					}
					@Override
					protected Boolean doInBackground(String... params) {						
						// Any exception from getWms turns into false; the layer arrays are filled
						// on this background thread and read later in onPostExecute.
						try{
							wms = WMStool.getWms(params[0]);							
						}catch(Exception e){
							return new Boolean(false);
						}
						layers = WMStool.avalLayers(wms, false);
						layerstexto = WMStool.avalLayers(wms, true);
						return new Boolean(true);
					}
				};
				at.execute(new String[]{texto.startsWith("https://") ? texto : "http://"+texto});
				displayProgressDialog(getString(R.string.proceso_largo),new DialogInterface.OnCancelListener() {					
					@Override
					public void onCancel(DialogInterface dialog) {
						// Once an AsyncTask is cancelled, onCancelled runs instead of
						// onPostExecute, so the buttons keep their previous state.
						at.cancel(true);						
					}
				});
			}
		});
		bt_testZ = (Button) findViewById(R.id.Bt_test);
		bt_testZ.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				//compruebo z
				String s = et_zoomTest.getText().toString();
				int zoom;
				try{
					zoom = Integer.parseInt(s);
					// Zoom must be 0 to 20 inclusive, because it indexes mapaRaiz.capasMapa below.
					if (zoom <0 || zoom >20) throw new Exception();
				}catch(Exception e){
					Toast.makeText(status, R.string.err_zoomtest, Toast.LENGTH_LONG).show();
					return;
				}
				String lati = et_lat.getText().toString();
				String longi = et_lon.getText().toString();
				// These locals shadow the fields, so a test does not change the stored location.
				double lat,lon;
				try{
					lat = Double.parseDouble(lati);
					lon = Double.parseDouble(longi);
				}catch(Exception e ){
					Toast.makeText(status, R.string.err_latlon, Toast.LENGTH_LONG).show();
					return;
				}
				// mapaRaiz exists here because this button is only enabled after setMapa has run.
				final MapDownloaderInterface md = mapaRaiz.getDownloader();
				boolean open = md.openSource(status.directorioMapas);
				if (!open){
					Toast.makeText(status, R.string.error_open_map, Toast.LENGTH_LONG).show();
					return;
				}				
				displayProgressDialog(getString(R.string.proceso_largo),new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling closes the downloader's source; the handler then never gets a
						// tile message to close the dialog.
						if (md != null)
							md.closeSource();						
					}
				});
				md.setCacheSize(1);
				// The handler treats message 0 as a Tile and shows its image in iv_test.
				md.setHandler(handler);
				md.resetCache();
				Translator t = mapaRaiz.capasMapa[zoom].traductor;
				int[] xy = new int[2];
				// Dividing by 256, the tile size asked for in the URL, gives the tile column and
				// row; for example x = 1000 gives column 3.
				t.LatLonToXY(lat, lon, xy);
				//Añadir la carga
				md.getTile(mapaRaiz.capasMapa[zoom], new int[][]{{xy[0]/256},{xy[1]/256}}, 1);
			}
		});
		bt_create = (Button) findViewById(R.id.Bt_create);
		bt_create.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String nombre = et_name.getText().toString();
				if (nombre.length() == 0){
					Toast.makeText(status, R.string.error_nombre, Toast.LENGTH_LONG).show();
					return;
				}else{
					wms.name = nombre;
				}
				String maxz = et_maxz.getText().toString();
				String minz = et_minz.getText().toString();
				//checkeo z
				try{
					// Out-of-range values are clamped rather than rejected: minz -2 becomes 0,
					// maxz 25 becomes 20.
					wms.maxz=Integer.parseInt(maxz);
					wms.minz=Integer.parseInt(minz);
					if (wms.minz<0)wms.minz=0;
					if (wms.maxz>20)wms.maxz=20;
				}catch(Exception e){
					Toast.makeText(status, R.string.err_zoomtest, Toast.LENGTH_LONG).show();
					return;
				}
				boolean cache = cb_cache.isChecked();
				boolean down = cb_down.isChecked();
				String styles = et_style.getText().toString();
				wms.cache=cache;
				wms.down = down;
				// Styles are normalized to a query fragment: "styles=a" becomes "&styles=a", "x=1"
				// becomes "&x=1&styles=", and empty text becomes "&styles=".
				if(styles.length() > 0 && !styles.startsWith("&"))
					styles="&"+styles;				
				wms.style=styles;
				if (!(styles.toLowerCase().contains("styles")))
					wms.style += "&styles=";
				// A null listener makes this dialog non-cancelable; the handler message sent by
				// the worker thread closes it.
				displayProgressDialog(getString(R.string.proceso_largo),null);
				new Thread(){
					@Override
					public void run(){
						// The insert runs off the UI thread. Message 1 means insertWms returned a
						// value above -1, and message 2 means -1 or an exception; both paths close
						// the database in finally.
						MapasDBAdapter db = MapasDBAdapter.getMapasDBAdapter();
						try{						
							db.open();
							long r = db.insertWms(wms);
							if (r > -1)
								handler.sendEmptyMessage(1);
							else
								handler.sendEmptyMessage(2);
						}catch(Exception e){
							handler.sendEmptyMessage(2);
						}finally{
							db.close();
						}
					}					
				}.start();				
			}
		});
		bt_layers = (Button) findViewById(R.id.Bt_selelect_layers);
		bt_layers.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (layers != null && layers.length>0)
					showDialog(1);				
			}
		});
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);	    
    	Location l = null;
		try{
			// Network location is tried first and GPS only if it has none. Any exception is
			// swallowed and leaves the fields empty for manual entry.
			l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (l == null)
		    	l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}catch(Exception e){
			//No tenemos permisos probablemente
		}
		if (l!=null){
			lat = l.getLatitude();
			lon = l.getLongitude();
			// Locale.US forces a dot decimal separator, which Double.parseDouble in the test
			// handler accepts.
			et_lat.setText(String.format(Locale.US, "%.4f", lat));
			et_lon.setText(String.format(Locale.US, "%.4f", lon));				
		}
	}	
	private void dismissDialog(){
		// Callers include the handler and onPostExecute, so the dismissal is posted to the UI
		// thread and the field is cleared even if dismiss throws.
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				try {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				} catch (Exception e) {
					Log.e("oruxmaps->", "error dismissing dialog");
				}				
				progressDialog = null;
			}
		});
	}

	private void displayProgressDialog(String msg, DialogInterface.OnCancelListener ocl){
		// Returning false from onSearchRequested keeps the search key from acting while the dialog
		// is up.
		ProgressDialog progressDialog = new ProgressDialog(this){
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(ocl!=null);
		progressDialog.setOnCancelListener(ocl);
		// The field is overwritten without dismissing a dialog that is already showing, so
		// dismissDialog only closes the most recent one.
		this.progressDialog = progressDialog;
		progressDialog.show();		
	}
	
	@Override
	protected void onPause() {
		paused = true;
		// Dismisses whichever managed dialog was last prepared and closes the downloader source,
		// so a pending tile test does not outlive the pause.
		if (curDialog != null && curDialog.isShowing()){
			try{
				curDialog.dismiss();
			}catch(Exception e){
			}							
		}
		if (mapaRaiz != null)
			mapaRaiz.getDownloader().closeSource();		
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Records the dialog so onPause can dismiss it.
		curDialog = dialog;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			// Sized from layers when the dialog is built. Every exit calls removeDialog(1), so the
			// next showDialog rebuilds it from the current arrays with nothing checked.
			final boolean[] bool = new boolean[layers.length]; 
			dialog =  new AlertDialog.Builder(this)
					.setTitle(R.string.select_layers)
					.setMultiChoiceItems(layerstexto, bool, 
					   		  new DialogInterface.OnMultiChoiceClickListener() {
					   		      public void onClick(DialogInterface dialog, int whichButton,
					   		          boolean isChecked) {
					   		    	  bool[whichButton] = isChecked;
					   		      }
					})
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					   		      public void onClick(DialogInterface dialog, int whichButton) {
					   		    	  removeDialog(1);
					   		    	  // Joins the checked layer ids with commas and drops the
					   		    	  // trailing one: with layers {a,b,c} and a and c checked,
					   		    	  // selLayers is "a,c".
					   		    	  StringBuilder sb = new StringBuilder();
					   		    	  for (int j=0; j<bool.length; j++){
					   		    		  if (bool[j])
					   		    			  sb.append(layers[j]).append(",");
					   		    	  }
					   		    	  if (sb.length()>0) 
					   		    		  sb.deleteCharAt(sb.length()-1);
					   		    	  selLayers = sb.toString();
					   		    	  bt_layers.setText(selLayers);
					   		    	  if (selLayers.length()>0){
					   		    		  bt_testZ.setEnabled(true);
					   		    		  bt_create.setEnabled(true);
					   		    		  setMapa();
					   		    	  }else{ 
					   		    		  bt_testZ.setEnabled(false);
					   		    		  bt_create.setEnabled(false);					   		    		  
					   		    	  }
					   		    }
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						   		 	public void onClick(DialogInterface dialog, int whichButton) {
						   		 		removeDialog(1);
										}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {						
						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(1);							
						}
					}).create();
			break;		 
		}
		return dialog;
	}
	@Override
	protected void onResume() {
		paused = false;		
		super.onResume();
	}
	
	/**
	 * dispatchMessage is overridden, so every message is handled here directly, and each one ends
	 * by closing the progress dialog.
	 */
	private Handler handler = new Handler() {
    	@Override
    	public void dispatchMessage(Message msg) {
    		if (msg.what == 0){ //imagen test
    			//Borrar y poner tile
    			Tile tile = (Tile) msg.obj;
    			if (tile != null && !isFinishing()) {
    				Bitmap bm = tile.image;
    				if (bm != null){    				
    					iv_test.setImageBitmap(bm);
    				}
    			}
    		}else if (msg.what == 1){    			
    			Toast.makeText(status, R.string.wms_ok, Toast.LENGTH_LONG).show();
    		}else if (msg.what == 2){
    			Toast.makeText(status, R.string.wms_ko, Toast.LENGTH_LONG).show();
    		}
    		dismissDialog();
    	}
    };
	private void setMapa(){
		if (mapaRaiz != null)
			mapaRaiz.getDownloader().closeSource();
		// Rebuilds the preview map from the current selection, closing the previous map's
		// downloader first.
		wms.uid = -1;
		wms.layers = this.selLayers;
		wms.style=et_style.getText().toString();
		// Unlike the create button, an "&" is only added when styles are present: "" becomes
		// "&styles=", and "styles=a" becomes "&styles=a".
		if (!wms.style.toLowerCase().contains("styles"))
			wms.style += "&styles=";
		else if (!wms.style.startsWith("&"))
			wms.style="&"+wms.style;
		// The four %f placeholders in BBOX stay in the template; the GetMap request always asks
		// for 256x256 images.
		String url = wms.url+"version=1.1.1&request=GetMap&Layers="+wms.layers+wms.style+
				"&SRS="+wms.srs+"&BBOX=%f,%f,%f,%f&width=256&height=256&format="+wms.format;		
		
		// EPSG:4326 takes the MERCATORESFERICA map type; any other SRS takes its builder arguments
		// from getParamEpsg, with param[1] passed as an Integer and param[0] compared to "N".
		if (wms.srs.equals("EPSG:4326")){
			mapaRaiz = MapaUrlManager2.getMapaUrlManager2().mapaUrlBuilder("WMS:"+wms.name, wms.uid, url, wms.website, 
					0, 20, MapaUrlManager2.MAP_TYPE.MERCATORESFERICA);
		}else{					
			Object[] param = MapaUrlManager2.Wms.getParamEpsg(wms.srs);
			mapaRaiz = MapaUrlManager2.getMapaUrlManager2().mapaUrlBuilder("WMS:"+wms.name, wms.uid, url, wms.website, 
					0, 20, (Integer)param[1], "N".equals(param[0]));
			mapaRaiz.online = false; 
			mapaRaiz.initTranslator(false);
			mapaRaiz.online = true;
		}
		mapaRaiz.calVersion = "3.2";
		mapaRaiz.cacheable = false;
		//al crear se usa el downloader nuevo
		mapaRaiz.setDownloader(MapDownloaderFactory2.getInstance(mapaRaiz, null, null));		
	}
}
