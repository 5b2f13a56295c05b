/*
 * Lets the user send one stored track to the service behind ServidorEveryTrail, which needs a
 * login before an upload. onCreate reads the saved account, loads the track from the "track_id"
 * extra, fills the shared form and starts servidor.logIn under a progress dialog; the login reply
 * stores userToken. uploadGPX validates the title and tags, then a worker thread writes the track
 * as a UTF-8 GPX temp file and calls mandaGPX with that token. Every server reply arrives in
 * handler, which parses it with messageHandler, dispatches on its type, closes the dialog and
 * releases the partial wake lock.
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
import com.obdera.oruxmaps.ikimap.EveryTrailMessageHandler;
import com.obdera.oruxmaps.ikimap.EveryTrailResponse;
import com.obdera.oruxmaps.ikimap.EveryTrailTrip;
import com.obdera.oruxmaps.ikimap.EveryTrailUser;
import com.obdera.oruxmaps.ikimap.ServidorEveryTrail;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.utilidades.PrefManager;
import com.obdera.oruxmaps.utilidades.Utilities;

import java.io.File;
import java.io.FileOutputStream;

public class ActivityIkimap extends Activity {
	
	private PowerManager.WakeLock wakeLockLogging;	
	private ServidorEveryTrail servidor;
	private EditText et_descripcion,et_titulo,et_etiquetas;
	private Spinner sp_pri_pub;
	private Track tl;
	private ProgressDialog progressDialog;
	private Button bt_uploadGPX;
	private String usuario,password;
	/**
	 * GPX file for the pending upload; the worker thread sets it, and the handler deletes it once
	 * the upload reply arrives, or the worker deletes it at once if writing fails.
	 */
	private File temp;
	/**
	 * Id passed to showDialog for the unrecoverable-error alert built in onCreateDialog.
	 */
	private static final int DIALOG_ERR1=0;
	private EveryTrailMessageHandler messageHandler;
	/**
	 * Token from a successful login reply; it is null until then, and mandaGPX receives it as it
	 * is.
	 */
	private String userToken;
	private SharedPreferences settings;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        AppStatus.getInstance().setLocale();       
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.main_everytrail); 
        this.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        
    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); 
		wakeLockLogging = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.toString());
		
		settings=PrefManager.getSettings(AppStatus.getInstance().perfilActual);
		restorePreferences(settings);
		// Empty defaults from restorePreferences end the activity before any network work starts.
		if (usuario.equals("") || password.equals("")) {
			Toast.makeText(getApplicationContext(), R.string.no_ikimap_user,Toast.LENGTH_LONG).show();
			Toast.makeText(getApplicationContext(), R.string.no_ikimap_user,Toast.LENGTH_LONG).show();
			finish();
			return;
		}
        
        long id=getIntent().getLongExtra("track_id", -1);
        tl=Track.cargaTrack(id, false, true,true);
        if (tl==null) {
        	Toast.makeText(getApplicationContext(), R.string.msg_trck_ko,Toast.LENGTH_LONG).show();
    		finish();
    		return;
        }else{
	        bt_uploadGPX=(Button)findViewById(R.id.Bt_uploadGPX); 
	        
	        Button btubiIMG=(Button)findViewById(R.id.Bt_uploadIMG);
	        btubiIMG.setVisibility(View.GONE);
	        
	        bt_uploadGPX.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					uploadGPX();
				}
			});
	        
			sp_pri_pub=(Spinner)findViewById(R.id.Sp_privadoPublico);

			// The type spinner and image button of the shared layout are unused here; the tags
			// field stays visible because uploadGPX requires tags.
			Spinner sp_tipo=(Spinner)findViewById(R.id.Sp_tipoGPX);
			sp_tipo.setVisibility(View.GONE);

		    et_titulo=(EditText)findViewById(R.id.Et_nombreGPX);
			et_titulo.setText(tl.nombre);
			et_descripcion=(EditText)findViewById(R.id.Et_historia);
			et_descripcion.setText(tl.descripcion);
			et_etiquetas=(EditText)findViewById(R.id.Et_tags);
			
			TextView img=(TextView)findViewById(R.id.mapa_world_view);
			img.setText(this.getString(R.string.ikimap));
			
			servidor=new ServidorEveryTrail(handler);	
			// If the reply parser cannot be built, the activity closes without a message, since no
			// reply could then be read.
			try{
				messageHandler=new EveryTrailMessageHandler();
			}catch(Exception e){
				finish();
				return;
			}
			// log in and fill userToken
			progressDialog=ProgressDialog.show(this,null, getText(R.string.conectandoIK),true,true);
			// Cancelling the login dialog stops server work and closes the activity, because there
			// is no token to upload with.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Toast.makeText(getApplicationContext(), R.string.noconectandoIK,Toast.LENGTH_LONG).show();
					servidor.cancelaTodo();
					finish();
				}
			});
			// The reply is handled asynchronously in handler case 5, and the dialog stays up until
			// then.
			servidor.logIn(usuario, password);
        }
	}
	
	
	private void restorePreferences(SharedPreferences settings) {
		usuario=settings.getString("ikimap_user","");
		password=settings.getString("ikimap_pass","");
		
	}
	
	private void uploadGPX() {
		if (et_titulo.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(), R.string.error_falta_titulo,Toast.LENGTH_LONG).show();
			return;
		}
		// At least three comma-separated parts are needed: "a,b,c" passes and "a,b" fails; "a,b,"
		// also fails because split drops trailing empty strings.
		String[] cad=et_etiquetas.getText().toString().split(",");
		if (cad.length < 3) {
			Toast.makeText(getApplicationContext(), R.string.error_falta_tags,Toast.LENGTH_LONG).show();
			return;
		}
		
		// Cancelling stops server work and frees the wake lock taken by the worker thread.
		progressDialog=ProgressDialog.show(this,null, getText(R.string.conectandoIK),true,true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Toast.makeText(getApplicationContext(), R.string.noconectandoIK,Toast.LENGTH_LONG).show();
				servidor.cancelaTodo();
				releaseLock();
			}
		});
		// File writing and the mandaGPX call run off the main thread; the lock is taken first so
		// the CPU stays awake for both.
		new Thread(){
		public void run(){
			takeLock();
			try{
				temp=File.createTempFile("omtempfile", "tmp" );
				FileOutputStream foStream = new FileOutputStream(temp);
				try{
					Utilities.trackToGPX(tl,"UTF-8").writeTo(foStream);
				}finally{
					foStream.close();
				}
			}catch(Exception e){
				Log.e("oruxmaps-->","error mandando gpx");
				if (temp!=null && temp.exists()) temp.delete();
				temp=null;
				releaseLock();
				runOnUiThread(new Runnable() {
					public void run() {
						safeDismissDialog();
						Toast.makeText(getApplicationContext(), R.string.error_creando_trip,Toast.LENGTH_LONG).show();
					}
				});
				return;
			}
			// Sends the login token, the three text fields and the privacy choice with the file;
			// spinner position 0 sends "private" and any other sends "public".
			servidor.mandaGPX(userToken, et_titulo.getText().toString(),
							et_descripcion.getText().toString(), et_etiquetas.getText().toString(),
							(sp_pri_pub.getSelectedItemPosition()==0?"private":"public"), temp);
			}
		}.start();
	}
	
	private void takeLock() {
		if (!wakeLockLogging.isHeld())
			wakeLockLogging.acquire();

	}
 
	private void releaseLock() {
		if (wakeLockLogging.isHeld())
			wakeLockLogging.release();
	}
	
	private Handler handler=new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg); 
			// Replies that arrive after the activity began finishing are ignored, for example a
			// login reply after the user cancelled.
			if(ActivityIkimap.this.isFinishing())
				return;
	        String resp=msg.getData().getString("RESPONSE");
	        boolean err=false;
	    	EveryTrailResponse evt=null;
			try {
				// A parse exception and a null result are treated alike: all server work is
				// cancelled and the unrecoverable-error alert is shown.
				evt=messageHandler.trataMensaje(resp);
			} catch (Exception e) {
				err=true;
			}
			if (err || evt==null) {
		        safeDismissDialog();
		        servidor.cancelaTodo();
		        showDialog(DIALOG_ERR1);
		        releaseLock();
		        return;
			}
			
			// Reply types other than 5 and 3 fall through without dismissing the dialog or
			// releasing the lock.
			switch(evt.getTipo()){
			// user / login response
			case 5:
				EveryTrailUser evtt=(EveryTrailUser)evt;
				// A failed login shows the server's error text and closes the activity.
				if (evtt.ok) {
					userToken=evtt.token;
				}else{
					Toast.makeText(getApplicationContext(),evtt.error,Toast.LENGTH_LONG).show();
					finish();
				}	
				safeDismissDialog();
				releaseLock();
			break;
			// trip upload response
			case 3:
				// The temp file is deleted for both success and failure replies, so each upload
				// writes a fresh one.
				if (temp!=null && temp.exists()) temp.delete();
				temp=null;
				EveryTrailTrip evp=(EveryTrailTrip)evt;
				if (evp.ok) {
					Toast.makeText(getApplicationContext(),R.string.trip_cargado_ok,Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(getApplicationContext(),evp.error,Toast.LENGTH_LONG).show();
				}
				safeDismissDialog();
				releaseLock();
			break;
			}
	    }// end handler
	};
	
	/**
	 * The Activity builds this once for DIALOG_ERR1; other ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog ad=null;
		switch(id){
			case DIALOG_ERR1:
			 ad = new AlertDialog.Builder(this)
			.setMessage(R.string.error_irrecuperableIK)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(getString(R.string.ok),null).create();
			break;
		}
		return ad;
	}
	
	@Override
	protected void onDestroy() {
		// Releases the lock if the activity closes while a login or upload is still pending.
		tl=null;
		releaseLock();
		super.onDestroy();
	}
	
	/**
	 * Swallows any exception, for example when progressDialog is still null.
	 */
	private void safeDismissDialog(){
		try{
			progressDialog.dismiss();
		}catch (Exception e){}
	}

}
