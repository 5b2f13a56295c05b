/*
 * Static helpers for vibration, temporary volume changes and alert playback. upVol and downVol
 * form a pair: when volume_max is set, upVol saves a stream's volume in previos and raises it to
 * the maximum, and downVol restores the saved value; on versionAndroid 8 or higher they also
 * request and release audio focus. playAlarm plays a ringtone and stops it on a helper thread
 * after five seconds. alarmaWpt chooses between that ringtone and a waypoint's own audio files,
 * which playList plays in order on its own thread.
 */
package com.obdera.oruxmaps.utilidades;

import android.app.Service;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.WaypointExtension;

import java.util.ArrayList;
import java.util.HashMap;

public class SoundPlayer {
	/**
	 * lastSound is the time the last audio list started; noSound is true while a list is playing
	 * and is cleared when playList finishes.
	 */
	private static long lastSound;
	static boolean noSound;
	/**
	 * Cleared after the first vibration failure, so all later calls skip vibrating.
	 */
	public static boolean vibra = true;

	private static HashMap<Integer, Integer>  previos = new HashMap<Integer,Integer>();
	
	public static void vibra(){
		if (vibra && AppStatus.getInstance().vibraTot)
			try {
				Vibrator vb = (Vibrator)AppStatus.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
				// The pattern waits 100 ms, vibrates 100 ms, pauses 100 ms and vibrates 100 ms; -1
				// means it does not repeat.
				vb.vibrate(new long[] {100, 100, 100, 100},-1);	
			} catch (Exception ex) {
				vibra = false;
			}
	}


	public static void vibra2(){
		if (vibra)
			try {
				Vibrator vb = (Vibrator)AppStatus.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
				vb.vibrate(new long[] {0, 30},-1);
			} catch (Exception ex) {
				vibra= false;
			}
	}

	public static void upVol(int tipo) {
		AppStatus st = AppStatus.getInstance();
		AudioManager am = (AudioManager)st.getSystemService(Service.AUDIO_SERVICE);
		if (st.volume_max) {

			//pongo a maximo el volumen de sonido	con todas las metedidas de precaucion
			previos.put(tipo, am.getStreamVolume(tipo));
			int maxA = am.getStreamMaxVolume(tipo);
			am.setStreamVolume(tipo, maxA, 0);
		}
		if (st.versionAndroid >= 8) VersionWrapper.requestAudioFocus(am, tipo);
	}


	public static void downVol(int tipo) {
		AppStatus st = AppStatus.getInstance();
		AudioManager am = (AudioManager)st.getSystemService(Service.AUDIO_SERVICE);
		if (st.volume_max) {

			// restore the volume saved by upVol
			am.setStreamVolume(tipo,previos.get(tipo), 0);
		}
		if (st.versionAndroid >= 8) VersionWrapper.releaseAudioFocus(am);
	}


	public static void playAlarm(String alarma) {		
		Uri alert;

		if (alarma != null)
			alert =Uri.parse(alarma);
		else {
			// A null alarma falls back to the default notification sound, and then to the default
			// alarm sound.
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (alert == null) 
				//call backup for those devices that don't have ANY default notification
				alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);							
		}
		if (alert != null) {
			final Ringtone rt = RingtoneManager.getRingtone(AppStatus.getInstance(), alert);
			if (rt !=null) {
				SoundPlayer.upVol(rt.getStreamType());
				rt.play();

				// The ringtone may end before five seconds pass; the volume is restored in either
				// case.
				new Thread(){							
					@Override
					public void run() {		
						try {sleep(5000);} catch (InterruptedException e) {}
						if (rt!=null && rt.isPlaying()) rt.stop();
						SoundPlayer.downVol(rt.getStreamType());						
					};
				}.start();
			}
		}


	}

	public static synchronized void alarmaWpt(PuntoInteresMapa poi, boolean activaSonidoWpts)  {
		
		ArrayList<String> audios = null;
		
		if (activaSonidoWpts && poi.extensiones.size()>0) {
			audios = new ArrayList<String>();
			for (WaypointExtension ext :poi.extensiones) {
				if (ext.tipo.equals(WaypointExtension.TIPO.AUDIO))
						audios.add(ext.getData());
			}
		}
		
		if (audios==null || audios.size()==0) {
			playAlarm(PrefManager.getAlarma("app_ringtone_wpt"));
		} else {

			long t = System.currentTimeMillis();
			// A list plays if more than 120 s have passed or no list is playing, and only if more
			// than 20 ms have passed. For example, with a list started at t0 and still playing, a
			// call at t0+60 s is skipped, while a call at t0+130 s starts another list.
			if (t-lastSound>120*1000 || !noSound) {
				if ((t-lastSound)>20) {
					lastSound = t;
					noSound =true;
					playList(audios);
				}			
			}

		}

	}

	/**
	 * The completion and error listeners interrupt this thread, which ends its wait. On that
	 * interrupt the player is reset, the head of lista is removed, and the loop moves to the next
	 * path. If a track gives no callback within 120 s, the wait returns normally and the loop
	 * stops. Any other exception is logged and stops the rest of the list.
	 */
	private static void playList(final ArrayList<String> lista) {
		new Thread(){

			final MediaPlayer mp = new MediaPlayer();

			// The method is synchronized so it can call wait on the thread object.
			public synchronized void run() {
				mp.setOnErrorListener(new OnErrorListener() {
					public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
						interrupt();
						return true;
					}
				});

				mp.setOnCompletionListener(new OnCompletionListener() {				
					public void onCompletion(MediaPlayer arg0) {
						interrupt();
					}
				});

				SoundPlayer.upVol(AudioManager.STREAM_MUSIC);
				while (true) {

					try {
						mp.setDataSource(lista.get(0));
						mp.prepare();
						mp.start();
						this.wait(120000);																						
					} catch (Exception ex) {
						if (ex instanceof InterruptedException) {
							mp.reset();
							lista.remove(0);
							if (lista.size()>0) continue;
						} else {
							Log.e("oruxmaps-->", String.valueOf(ex.getMessage()));
						}
					} 
					break;

				}
				mp.release();
				SoundPlayer.downVol(AudioManager.STREAM_MUSIC);
				noSound = false;
			}
		}.start();					
	}

}
