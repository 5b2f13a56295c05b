package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.view.GestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.ViewConstructor;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.MySensorManager;
import com.obdera.oruxmaps.utilidades.StringUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class ActivityMap extends Activity implements
		GestureDetector.OnGestureListener, Observable, MySensorManager.MySensorListener {

	/**
	 * Used both as the buffer size of the streams in restoreFromState and as the chunk size of
	 * copy.
	 */
	private static final int IO_BUFFER_SIZE = 256;

	/**
	 * Name of the file in the app's private storage where saveState writes the marshalled map
	 * state and restoreFromState reads it back.
	 */
	public static String STATE_ = "state_";

	private AppStatus aplicacion;

	// objetos molones
	private TrackLogger trackActual;
	
	private int indiceCapaMapaActual;
	private boolean logging, tracking, paused, destroyed, muestraRuta,
			muestraCache, trackingAlInicioLogging, gpsExterno;
	private boolean pulsometroActivo;
	
	private Location coordCentroMapa=null;
	private Location coordActualesGPS=null;

	private MapaRaiz mapaActual;
	private MosaicView mosaicViewMapa;

	private double shiftLon, shiftLat;

	private int modoGps;
	private int zoomActual = 8;

	private RutaTracker rutaActual; 
	private Dialog progressDialog;

	private View.OnClickListener ldelete;
	private View.OnClickListener ledit;
	private View.OnClickListener lActiva;
	private View.OnClickListener lirA;
	private View.OnClickListener noGrabar;
	private View.OnClickListener grabaSolo;
	private View.OnClickListener lgeocaching;
	private View.OnClickListener lnavto;

	private double[] res;
	private Handler handler;
	

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Writes state only while a map is loaded and a track is being logged; otherwise an earlier
	 * state file is left untouched.
	 */
	private void saveState() {
		if (mapaActual != null && logging) {
			Bundle outState = new Bundle();

			// track
			trackActual.track.updateTrackLogCompletoDB(null);
			outState.putLong("track", trackActual.track.id);

			outState.putString("mapa", mapaActual.mapName);// mapa
			outState.putBoolean("online", mapaActual.online); // online
			outState.putString("onlineSource", mapaActual.mapName);// fuentenlinea
			// Any reader must index this array in the same order: tracking, logging, muestraRuta,
			// trackingAlInicioLogging, pulsometroActivo.
			outState.putBooleanArray("status", new boolean[] { tracking,
					logging, muestraRuta, trackingAlInicioLogging,
					pulsometroActivo });
			outState.putDouble("x", coordCentroMapa.getLongitude()); // center
			outState.putDouble("y", coordCentroMapa.getLatitude());
			outState.putInt("zoom", zoomActual); // zoom
			outState.putBoolean("autoLoadMap", aplicacion.autoLoadMap);
			outState.putBoolean("autoLoadMapAlways", aplicacion.autoLoadMapAlways);
			outState.putInt("gpsStatus", modoGps);
			outState.putInt("indiceCapaMapaActual", indiceCapaMapaActual);
			outState.putBoolean("externalgps", gpsExterno);

			// ruta
			Track tr = rutaActual.getTrack();
			if (tr != null) {
				// A route with an id is stored as "ruta"; one with only a file path is stored as
				// "rutaFile" and then has no "ruta" key; anything else stores -1 as "no route".
				if (tr.id>-1)
					outState.putLong("ruta", tr.id);
				else if (tr.filePath!=null)
					outState.putString("rutaFile", tr.filePath);
				else
					outState.putLong("ruta", -1l);					
			} else {
				outState.putLong("ruta", -1l);
			}

			// Write errors are ignored, so a failed save leaves either no file or a partial one.
			try {
				FileOutputStream fos = openFileOutput(STATE_, MODE_PRIVATE);
				Parcel p = Parcel.obtain();
				outState.writeToParcel(p, 0);
				fos.write(p.marshall());
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {

			} catch (IOException e) {

			}
		}
	}

	private void deleteState() {
		File sdcard = getFilesDir();
		if (sdcard != null && sdcard.exists()) {
			File miState = new File(sdcard, STATE_);
			if (miState != null && miState.exists())
				miState.delete();
		}
	}

	/**
	 * Returns null when the file is missing, reading fails, or the stored bundle is empty.
	 */
	private Bundle restoreFromState() {
		Bundle res = null;
		try {

			FileInputStream fileIn = openFileInput(STATE_);
			BufferedInputStream in = new BufferedInputStream(fileIn,
					IO_BUFFER_SIZE);

			// We need the input stream as raw bytes before reading each Parcel.  so use a buffered output stream to do that
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			BufferedOutputStream out = new BufferedOutputStream(dataStream,
					IO_BUFFER_SIZE);

			copy(in, out, IO_BUFFER_SIZE);
			out.flush();
			byte[] data = dataStream.toByteArray();

			Parcel p = Parcel.obtain();
			p.unmarshall(data, 0, data.length); // we are reading in raw bytes from the ByteArrayOutput stream built above
			p.setDataPosition(0);// and do not forget to reset the internal pointer of the Parcel to its start, so it can be read properly.
			res = p.readBundle();

			if (res.isEmpty()) {
				res = null;
			}
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}

		return res;
	}

	private void copy(InputStream in, OutputStream out, int IO_BUFFER_SIZE)
			throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		// Writes only the bytes actually read, so short reads and a final partial chunk are copied
		// exactly.
		while ((read = in.read(b)) != -1)
			out.write(b, 0, read);
	}

	@SuppressWarnings("unchecked")
	private void muestraWpts() {
		// With no route and no geocaches shown there is only the track list, so no choice is
		// offered.
		if (!muestraRuta && !muestraCache)
			muestraWpts(0);
		else { // hay que elegir que lista pedir
			CharSequence[] el = new CharSequence[2];
			el[0] = getString(R.string.wpt_lista_track);
			el[1] = (muestraRuta) ? getString(R.string.wpt_lista_ruta)
					: getString(R.string.menu_geocache);
			new AlertDialog.Builder(ActivityMap.this)
					.setTitle(R.string.select_opt).setItems(el,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// which is 0 for the track list and 1 for the route or
									// geocache list.
									muestraWpts(which);
								}
							}).create().show();
		}
	}

	@SuppressWarnings("unchecked")
	private void muestraWpts(int modo){
		// 0 track - 1 ruta - 2 old
		List<PuntoInteresMapa> res;
		// Any nonzero modo reads the route's waypoints.
		if (modo == 0)
			res = (List<PuntoInteresMapa>) trackActual.track.wayPoints.clone();
		else
			res = (List<PuntoInteresMapa>) rutaActual.getTrack().wayPoints.clone();
		muestraWpts(res, modo);

	}
	
	private void muestraWpts(final List<PuntoInteresMapa> puntos,final int modo) {

		// pintamos la lista de puntos en un scrollview
		int cont = puntos.size();
		// An empty list shows nothing; more than 100 points only shows a warning.
		if (cont != 0) {
			if (cont > 100) // controla el numero maximo de puntos
				Toast.makeText(getApplicationContext(), R.string.error_too_many,
						Toast.LENGTH_LONG).show();
			else {

				Toast
						.makeText(getApplicationContext(),
								R.string.proceso_largo, Toast.LENGTH_SHORT)
						.show();
				// Views are built off the UI thread; the dialog itself is shown through handler on
				// the UI thread.
				new Thread() {
					public void run() {
						final ScrollView sc = (ScrollView) getLayoutInflater().inflate(
								R.layout.lista_wpt, null);
						LinearLayout ll = (LinearLayout) sc
								.findViewById(R.id.LinearLayout_lista_wpt_track);

						TextView nombre = (TextView) sc
								.findViewById(R.id.LinearLayout_lista_nombre);
						if (modo == 0)
							nombre.setText(R.string.wpt_lista_track);
						else
							nombre.setText(((muestraRuta) ? R.string.wpt_lista_ruta
									: R.string.menu_geocache));
						ViewConstructor vc = new ViewConstructor();
						float[] d = new float[1];
						for (PuntoInteresMapa p : puntos) {
							// d[0] is in metres from the map centre; e.g. 1500 m with a
							// coefficient of 0.001 gives 1.5 before formatting and the unit
							// suffix.
							Location.distanceBetween(p.lat, p.lon,
									coordCentroMapa.getLatitude(), coordCentroMapa
											.getLongitude(), d);

							View llo = null;
							switch (modo) {
							case 0: // waypoints track
								llo = vc.dameViewWpt(ActivityMap.this, p, 1, ""
										+ StringUtilities.df2.format(d[0]
												* aplicacion.coefUnitsDist)
										+ aplicacion.unitsDist, lirA, ldelete,
										ledit, lirAGoogleNav, lnavto, lgeocaching);
								break;
							case 1: // waypoints ruta
								// Only non-NORMAL points get the delete and activate actions.
								if (p.t != PuntoInteresMapa.TIPO.NORMAL)
									llo = vc.dameViewWpt(ActivityMap.this, p, 3, ""
											+ StringUtilities.df2.format(d[0]
													* aplicacion.coefUnitsDist)
											+ aplicacion.unitsDist, lirA, lnavto,
											ldelete, lirAGoogleNav, lActiva,
											lgeocaching);
								else
									llo = vc.dameViewWpt(ActivityMap.this, p, 2, ""
											+ StringUtilities.df2.format(d[0]
													* aplicacion.coefUnitsDist)
											+ aplicacion.unitsDist, lirA, lnavto,
											null, lirAGoogleNav, null, lgeocaching);
								break;
							case 2: // old
								llo = vc.dameViewWpt(ActivityMap.this, p, -1, ""
										+ StringUtilities.df2.format(d[0]
												* aplicacion.coefUnitsDist)
										+ aplicacion.unitsDist, noGrabar, (logging) ? null
										: grabaSolo, lnavto, null, null, null);
								break;
							}
							ll.addView(llo);

						}
						// Checked again inside the posted task because the activity may be
						// destroyed before it runs.
						if (!paused && !isFinishing())
							handler.post(new Runnable() {
								public void run() {
									if (!destroyed) {
										progressDialog = new AlertDialog.Builder(
												ActivityMap.this).setView(sc)
												.setOnCancelListener(
														new DialogInterface.OnCancelListener() {

															public void onCancel(
																	DialogInterface dialog) {
																progressDialog = null;

															}
														}).create();
										progressDialog.show();
									}
								}
							});
					}
				}.start();
			}
		}
	}

	private void setShifts(){
		
		// Swaps the map centre with the stored shift values, so a second call swaps them back.
		double temp=  coordCentroMapa.getLatitude();
		coordCentroMapa.setLatitude(shiftLat);
		shiftLat=temp;
		
		temp=  coordCentroMapa.getLongitude();
		coordCentroMapa.setLongitude(shiftLon);
		shiftLon=temp;
		
		rutaActual.setShifts(shiftLat, shiftLon);
		trackActual.setShifts(shiftLat, shiftLon);
		rutaActual.setTraductor(trackActual.getTraductor());
		trackActual.setTraductor(trackActual.getTraductor());
		
		irLatLon(coordCentroMapa.getLatitude(), coordCentroMapa.getLongitude());
	}
	
	private void creaWptThere(Location coordCentroMapa) {
		double alt = 0;
		// Altitude is taken from the GPS fix only when the map centre equals it exactly; otherwise
		// 0 is used.
		if (coordActualesGPS != null
				&& coordActualesGPS.getLatitude() == coordCentroMapa.getLatitude()
				&& coordCentroMapa.getLongitude() == coordActualesGPS.getLongitude())
			alt = coordActualesGPS.getAltitude();

		if (aplicacion.autoWpt) {
			// Auto-named from the next index; with 4 waypoints the new one is numbered 5.
			PuntoInteresMapa poi= new PuntoInteresMapa(trackActual.track, 0, 0,
					coordCentroMapa.getLongitude(), coordCentroMapa.getLatitude(),
					(float) alt, new Date(), 1, "WPT"
							+ StringUtilities.formatter000.format(trackActual.track.wayPoints.size() + 1), "");
			poi.createInDB();
			trackActual.anyadeWpt(poi, false);
			mosaicViewMapa.invalidate();
		} else {
			Intent i = new Intent(this, ActivityWptCreation.class);
			i.putExtra("track_id", trackActual.track.id);
			i.putExtra("lat", coordCentroMapa.getLatitude());
			i.putExtra("lon", coordCentroMapa.getLongitude());
			i.putExtra("alt", alt);
			// Request code 4554 marks the result coming back from the waypoint creation screen.
			startActivityForResult(i, 4554);
		}
	}
}
