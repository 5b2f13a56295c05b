/*
 * Lets the user send one stored track to GPSies. onCreate reads the saved account from the current
 * profile, loads the track named by the "track_id" extra and fills the shared upload form,
 * finishing early if either is missing. A multi-choice dialog picks the activity types into tipos.
 * uploadGPX then writes the track as a UTF-8 GPX temp file and passes it, with the form values, to
 * ServidorGpsies. Replies arrive in handler, which shows their RESPONSE text, closes the progress
 * dialog and drops the partial wake lock held during the upload.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.gpsies.ServidorGpsies;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.utilidades.PrefManager;
import com.obdera.oruxmaps.utilidades.Utilities;

import java.io.File;
import java.io.FileOutputStream;

public class ActivityGpsies extends Activity {
	
	/**
	 * Partial wake lock that keeps the CPU running while an upload is in flight; the handler, the
	 * cancel listener or onDestroy releases it.
	 */
	private PowerManager.WakeLock wakeLockLogging;	
	private ServidorGpsies servidor;
	private EditText et_descripcion,et_titulo,et_etiquetas;
	private Spinner sp_tipo,sp_pri_pub;
	/**
	 * datos and cadenas are parallel arrays (value and caption at the same index); tipos holds the
	 * chosen values to send and stays null until one is matched or picked.
	 */
	private String[] datos,cadenas,tipos;
	private Track tl;
	private ProgressDialog progressDialog;
	private Button bt_uploadGPX;
	private String pri,act;
	private String usuario,password;
	private TextView tv_tipos;
	/**
	 * GPX temp file built for the current upload; it is deleted and reset to null when writing it
	 * fails.
	 */
	private File temp=null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        AppStatus.getInstance().setLocale();       
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.main_everytrail); 
        this.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        
        datos=this.getResources().getStringArray(R.array.entries_list_gpsies_tracks);
        cadenas=this.getResources().getStringArray(R.array.entries_list_gpsies_tracks_val);

    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); 
		wakeLockLogging = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.toString());
		
		// Empty-string defaults mean a missing user or password ends the activity before any view
		// is wired.
		restorePreferences(PrefManager.getSettings(AppStatus.getInstance().perfilActual));
		if (usuario.equals("") || password.equals("")) {
			Toast.makeText(getApplicationContext(), R.string.no_gpsies_user,Toast.LENGTH_LONG).show();
			Toast.makeText(getApplicationContext(), R.string.no_gpsies_user,Toast.LENGTH_LONG).show();
			finish();
			return;
		}
        
        // A missing extra yields -1; if cargaTrack gives null, the activity closes with an error
        // toast instead of showing an empty form.
        long id=getIntent().getLongExtra("track_id", -1);
        tl=Track.cargaTrack(id, false, true,true);
        if (tl==null) {
        	Toast.makeText(getApplicationContext(), R.string.msg_trck_ko,Toast.LENGTH_LONG).show();
    		finish();
    		return;
        }
        TextView img=(TextView)findViewById(R.id.mapa_world_view);
		img.setText(this.getString(R.string.pref_gpsies_selec));
        bt_uploadGPX=(Button)findViewById(R.id.Bt_uploadGPX); 
        
        // The layout is shared with other uploaders, so widgets unused here (image upload, type
        // spinner, tags) are hidden.
        Button btubiIMG=(Button)findViewById(R.id.Bt_uploadIMG);
        btubiIMG.setVisibility(View.GONE);
        
        bt_uploadGPX.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				uploadGPX();
			}
		});
        
        // vals[0] is the saved privacy value and vals[1] the saved activity type value.
        String[] vals=PrefManager.getGpsiesPriAct();
        pri=vals[0];
        act=vals[1]; 
		sp_pri_pub=(Spinner)findViewById(R.id.Sp_privadoPublico);
		// Only the exact string "public" selects position 1; anything else leaves the spinner at
		// its layout default.
		if (pri.equals("public")) {
			sp_pri_pub.setSelection(1);
		}
		
		sp_tipo=(Spinner)findViewById(R.id.Sp_tipoGPX);
		sp_tipo.setVisibility(View.GONE);
		tv_tipos=(TextView)findViewById(R.id.Tv_03b);
		tv_tipos.setVisibility(View.VISIBLE);
		// Preselects the saved type: if act equals datos[2], the label shows cadenas[2] and tipos
		// becomes {datos[2]}; with no match tipos stays null and uploadGPX refuses until types are
		// picked.
		for (int i=0;i<datos.length;i++) {
			if (act.equals(datos[i])) {
				tv_tipos.setText(cadenas[i]);
				tipos=new  String[] {datos[i]};
				break;
			}
		}
		
		Button b=(Button)findViewById(R.id.Bt_tipo);
		b.setVisibility(View.VISIBLE);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(1);
			}
		});
			    
		et_titulo=(EditText)findViewById(R.id.Et_nombreGPX);
		et_titulo.setText(tl.nombre);
		et_descripcion=(EditText)findViewById(R.id.Et_historia);
		et_descripcion.setText(tl.descripcion);
		et_etiquetas=(EditText)findViewById(R.id.Et_tags);
		et_etiquetas.setVisibility(View.GONE);
		TextView tv_etiquetasLbl=(TextView)findViewById(R.id.Tv_03);
		tv_etiquetasLbl.setVisibility(View.GONE);
		
		// handler is non-null here because field initializers run before onCreate.
		servidor=new ServidorGpsies(handler);
        
	}
	
	private void restorePreferences(SharedPreferences settings) {
		usuario=settings.getString("gpsies_user","");
		password=settings.getString("gpsies_pass","");
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	  Dialog dialog = null;

	  // The Activity builds this only the first time showDialog(1) runs and then reuses it, so the
	  // captured bool array keeps its checks between openings.
	  switch(id) {
	  case 1:
	  final boolean [] bool=new boolean[datos.length];
	  for (int i=0;i<datos.length;i++) {
			if (datos[i].equals(act)) bool[i]=true;
		}
	    AlertDialog.Builder builder= new AlertDialog.Builder(this)
	      .setTitle(R.string.trk_tipo)
	      .setMultiChoiceItems(cadenas, bool, new DialogInterface.OnMultiChoiceClickListener() {

			public void onClick(DialogInterface dialog, int whichButton,
					boolean isChecked) {
				bool[whichButton]=isChecked;
				
			}
		})
		  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			// Counts checked boxes to size tipos, then copies the checked values in order; checks
			// at 0 and 2 give tipos {datos[0], datos[2]} and a label of their captions joined by
			// commas. Cancel leaves tipos and the label unchanged.
			public void onClick(DialogInterface dialog, int whichButton) {
				int n=0;
				for (boolean boo:bool) {
					if (boo) n++;
				}
				ActivityGpsies.this.tipos=new String[n];
				n=0;
				  StringBuilder sb=new StringBuilder();
					for (int i=0;i<bool.length;i++) {
						if (bool[i]) {
							ActivityGpsies.this.tipos[n]=datos[i];
							sb.append(cadenas[i]).append(", ");
							n++;
						}
					}
					tv_tipos.setText(sb.toString());

			}
		}).setNegativeButton(R.string.cancel, null);
	    dialog = builder.create();
	    break;
	  }
	  return dialog;
	}
	
	/**
	 * Title and types are checked first, so an invalid form creates no dialog, file or lock.
	 */
	private void uploadGPX() {
		if (et_titulo.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(), R.string.error_falta_titulo,Toast.LENGTH_LONG).show();
			return;
		}
		if (tipos==null || tipos.length==0){
			Toast.makeText(getApplicationContext(), R.string.error_falta_tipos,Toast.LENGTH_LONG).show();
			return;
		}
		// Indeterminate and cancelable; cancelling stops server work through cancelaTodo and frees
		// the wake lock.
		progressDialog=ProgressDialog.show(this,null, getText(R.string.conectandoGP),true,true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Toast.makeText(getApplicationContext(), R.string.noconectandoGP,Toast.LENGTH_LONG).show();
				servidor.cancelaTodo();
				releaseLock();
			}
		});
		// The whole track is written as UTF-8 GPX before sending; the inner finally closes the
		// stream even when writing throws.
		try{
			temp=File.createTempFile("omtempfile", "tmp" );
			FileOutputStream foStream = new FileOutputStream(temp);
			try {
				Utilities.trackToGPX(tl,"UTF-8").writeTo(foStream);
			} finally {
				foStream.close();
			}
		}catch(Exception e){
			Log.e("oruxmaps-->","error mandando gpx");
			safeDismissDialog();
			Toast.makeText(getApplicationContext(), R.string.noconectandoGP,Toast.LENGTH_LONG).show();
			if (temp!=null && temp.exists()) temp.delete();
			temp=null;
			return;
		}
		// Spinner position 0 sends "3" and any other position sends "1"; tipos may list several
		// types.
		servidor.mandaGPX(usuario, password, et_titulo.getText().toString(),
				et_descripcion.getText().toString(),sp_pri_pub.getSelectedItemPosition()==0?"3":"1"  , tipos, temp);
		// The handler dismisses the dialog and releases this lock, as do cancel and onDestroy.
		takeLock();

	}
	
	/**
	 * The isHeld checks keep acquire and release paired, because the lock is reference counted by
	 * default and repeated calls would otherwise stack.
	 */
	private void takeLock() {
		if (!wakeLockLogging.isHeld())
			wakeLockLogging.acquire();

	}
 
	private void releaseLock() {
		if (wakeLockLogging.isHeld())
			wakeLockLogging.release();
	}
	
	@Override
	protected void onDestroy() {
		tl=null;
		releaseLock();
		super.onDestroy();
	}
	
	/**
	 * Created on the main thread with the activity, so it runs there; every message ends the
	 * upload the same way after showing its RESPONSE string.
	 */
	private Handler handler=new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg); 
	        String resp=msg.getData().getString("RESPONSE");

	        Toast.makeText(getApplicationContext(),resp,Toast.LENGTH_LONG).show();
	        safeDismissDialog();
	        releaseLock();
	        return;
	        }
	};
	
	/**
	 * Swallows any exception, for example when progressDialog is still null because no upload was
	 * started.
	 */
	private void safeDismissDialog(){
		try{
			progressDialog.dismiss();
		}catch (Exception e){}
	}

}
