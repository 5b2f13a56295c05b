/*
 * Supplies GPS fixes from either the platform GPS provider or an external Bluetooth receiver,
 * through one lazily created shared instance. On the external path, connect builds a message
 * handler and a BluetoothService once. The handler forwards connection events to the caller's
 * handler as the MSG_ constants and hands received text lines to the NMEA parsers. GGA sentences
 * with a matching checksum update position and altitude in one shared Location and send a copy to
 * the listener registered through requestLocationUpdates. RMC sentences only store speed and
 * bearing there, so they reach the listener with the next GGA fix.
 */
package com.obdera.oruxmaps.mapas;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.bluetooth.BluetoothService;
import com.obdera.oruxmaps.mapas.TrackLogger3.LocationMulti;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Clase para gestionar los GPS
 */
public class GpsManager {

	/*
	 * Constantes
	 */
	public static final int MSG_EXTERNAL_CONNECTED = 33330;
	public static final int MSG_CONNECTION_LOST = 33331;
	public static final int MSG_UNABLE_CONNECT = 33332;
	
	/*
	 * Atributos
	 */
	private static GpsManager instance = null; 		// instancia de la clase singleton	
	/**
	 * Set by requestLocationUpdates and cleared by removeUpdates, whichever source is in use.
	 */
	public boolean requestingUpdates; 				// control de las actualizaciones
	private BluetoothService mBTService; 			// servicio de Bluetooth si lo hay
	private Handler mHandler; 						// manejador de los mensajes del Bluetooth
	private String mConnectedDeviceName = "";
	private LocationManager locationManager; 		// Manejador de localizacion
	/**
	 * Non-null only while an external receiver is selected; parsed sentences are dropped while it
	 * is null.
	 */
	private LocationListener gpsListener; 			// Para comunicar con el ultimo listener
	private Context status; 						// la aplicacion
	/**
	 * Shared between trataGGA and trataRMC, so speed and bearing from an RMC persist into later
	 * GGA fixes.
	 */
	private Location currentLocation = new Location(
			LocationManager.GPS_PROVIDER); 
	/**
	 * Per-user fixes for the tagged sentence format, keyed by the user name taken from the tag.
	 */
	private HashMap<String, LocationMulti> currentLocationSet = new HashMap<String, LocationMulti>();// Localizacion actual
    /**
     * Parses the NMEA time field (hhmmss) joined with the date field (ddmmyy).
     */
    private SimpleDateFormat formatoDelTexto = new SimpleDateFormat("HHmmssddMMyy");
	private Handler stateListener;
	
	/**
	 * Constructor privado
	 */
	private GpsManager() {
		// la aplicacion
		status = Aplicacion.instance;
		locationManager = 
        (LocationManager) status.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Devuelve la instancia del manejador
	 */
	public static GpsManager getGpsManager() {
		// The instance is created on first use and reused by every later call.
		if (instance==null)
			instance = new GpsManager();
		return instance;
	}
	/**
	 * Conecta a un BT GPS
	 * @param address direccion del dispositivo
	 * @param handler Handler para notificar el estado de la conexion
	 */
	public void connect(String address, Handler handler) {
		// Replaced on every call, so only the latest caller receives connection events.
		stateListener = handler;
		// The handler and service are built on the first connect only; later calls reuse the same
		// service with a new address.
		if (mHandler==null) {
			initHandler();
			mBTService = new BluetoothService(status, mHandler, BluetoothService.BTMsgType.STRING);
		}
		  mBTService.connect(address);
	}
	
	public void disconnect() {
		mBTService.stop();
	}
	
	public void requestLocationUpdates(boolean isExternal, long minTime,
			float minDistance, LocationListener listener, Looper looper) {
		// An external listener is only stored here; fixes reach it from the Bluetooth handler
		// rather than from LocationManager.
		if (isExternal) gpsListener = listener;
		else locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance,
                listener, looper);
		requestingUpdates = true;
	}

	public void removeUpdates(LocationListener listener) {
		// With an external listener set, this clears it and the listener argument is not used.
		if (gpsListener!=null) gpsListener=null;	
		else locationManager.removeUpdates(listener);
		requestingUpdates = false;
	}

	public boolean isProviderEnabled(boolean isExternal, String provider) {
		// For an external receiver, it counts as enabled when the service state equals the same
		// code the handler treats as just connected.
		return isExternal?mBTService.getState()==9993:locationManager.isProviderEnabled(provider);
	}

	public String getmConnectedDeviceName() {
		return mConnectedDeviceName;
	}

	/*
	 * Manejador de mensajes del Bluetooth
	 * 
	 * Se encarga de monitorizar los mensajes sobre estado de la conexion y procesar los mensajes enviados por el GPS externo
	 */
	
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 8881: // mensaje de estado
					switch (msg.arg1) {
						case 9993: // Si acabamos de conectar 
							if (stateListener!=null) stateListener.sendEmptyMessage(MSG_EXTERNAL_CONNECTED);
							break;
					}
					break;
				case 8884: // se ha conectado un dispositivo concreto
					// guardamos su nombre
					mConnectedDeviceName = msg.getData().getString("device_name");
					break;
				case 8882: // leemos un mensaje
					// arg1 carries the message length, which trataMensaje uses to ignore short
					// lines.
					trataMensaje((String)msg.obj, msg.arg1);
					break;
				case 8885: // no se puede conectar
					if (stateListener!=null) stateListener.sendEmptyMessage(MSG_UNABLE_CONNECT);
					break;
				case 8886: // conexion perdida
					if (stateListener!=null) stateListener.sendEmptyMessage(MSG_CONNECTION_LOST);
					break;
				
				}

			}

		};
	}
	
	private void trataMensaje(String mensaje, int size) {
		if (gpsListener==null) return;
		// Lines of six characters or fewer cannot hold a sentence tag and are skipped.
		if ( size > 6 ) {
			if (mensaje.startsWith("$GPGGA")) trataGGA(mensaje.trim());
			else if (mensaje.startsWith("$GPRMC")) trataRMC(mensaje.trim());
		}
	}
	
	private void trataGGA(String mensaje) {
		if (!checkSum(mensaje)) return;
		String valores[] = mensaje.split(",");

		// Requires exactly 15 fields and non-empty latitude, longitude and altitude; otherwise the
		// sentence is ignored and no fix is sent.
		if (valores.length==15 && valores[2].length()>0 &&valores[4].length()>0 && valores[9].length()>0) {
			double altitud, latitud, longitud;
			try {
				altitud = Double.parseDouble(valores[9]);
				latitud = latitud(valores[2],valores[3]);
	    		longitud = longitud(valores[4],valores[5]);
			} catch (Exception e) {
				return;
			}
    		
    		currentLocation.setAltitude(altitud);
    		currentLocation.setLatitude(latitud);
    		currentLocation.setLongitude(longitud);
    		// Time comes from the device clock, not from the sentence.
    		currentLocation.setTime(System.currentTimeMillis());
    		// The listener receives a copy, so later updates to currentLocation do not change
    		// fixes already delivered.
    		gpsListener.onLocationChanged(new Location(currentLocation));
			
		}
	}
	
	private void trataRMC(String mensaje) {
		if (!checkSum(mensaje)) return;
		String valores[] = mensaje.split(",");

		if (valores.length>=12 && valores[7].length()>0 &&valores[8].length()>0) {
			float velocidad, rumbo;
			try {
    			// Converts the speed field from knots to metres per second, for example 10 knots
    			// becomes 5.14444.
    			velocidad = Float.parseFloat(valores[7])*0.514444f;
    			rumbo = Float.parseFloat(valores[8]);
			} catch (Exception e) {
				return;
			}
    		
    		currentLocation.setSpeed(velocidad);
    		currentLocation.setBearing(rumbo);

		}
		
	}
	
	/**
	 * Handles lines whose first field is a tag: one leading character, the user name, one
	 * separator and two hex checksum digits. Because of that tag, the NMEA fields sit one index
	 * later than in trataGGA and trataRMC.
	 */
	private void trataMensaje3(String mensaje) {
		// primero se determina si el mensaje no es corrupto
		String sentencias[]=mensaje.split(",");
		if (sentencias.length<2) return; // corrupto
		int len=sentencias[0].length();
		if (len<4) return; // corrupto
		
		// se determina el usuario y su punto si lo hay
		String user = sentencias[0].substring(1,len -3);
		LocationMulti loc;
		int ck;
		try { ck = Integer.parseInt(sentencias[0].substring(len -2, len), 16); }
		catch (NumberFormatException ne) { return; }
		// The NMEA text starts right after the tag and its comma.
		String nmea = mensaje.substring(len+1);
		loc = currentLocationSet.get(user);
		if (sentencias[1].startsWith("$GPGGA")) {
			// GGA only adds altitude to a user that an earlier RMC has created.
			if (loc!=null) trataGGA2(sentencias, nmea.trim(), loc, ck);
		} else if (sentencias[1].startsWith("$GPRMC")) {
			if (loc == null) {
				loc = new LocationMulti("gps");
				loc.setUser(user);
				currentLocationSet.put(user, loc);
			}
			if (trataRMC2(sentencias, nmea.trim(), loc, ck)) {
				if (mHandler!=null) {
					// The listener gets a copy; the stored entry keeps being updated in place.
					LocationMulti loc1 = new LocationMulti(loc);
					loc1.setUser(user);
					// aviso al listener
					if (gpsListener!=null) gpsListener.onLocationChanged(loc1);
				}
			}
		}		
		
	}
	
	private boolean trataRMC2(String sentencias[], String mensaje, LocationMulti loc, int ck) {
		// Returns true without touching loc when the checksum fails or fields are missing; false
		// only when a field fails to parse.
		if (!checkSum(mensaje, loc.getUser(), ck)) return true;
		// comprobo los campos minimos
		if (sentencias.length<13) return true;
		double latitud, longitud;
		float velocidad =0 , rumbo=0;
		long hora;
		try {
			latitud = latitud(sentencias[4], sentencias[5]);
			longitud = longitud(sentencias[6], sentencias[7]);
			if (sentencias[8].length() > 0)
				velocidad = Float.parseFloat(sentencias[8]) * 0.514444f;
			if (sentencias[9].length() > 0)
				rumbo = Float.parseFloat(sentencias[9]);
			hora = getTime(sentencias[2], sentencias[10]);

		} catch (Exception e) {
			return false; // errores en las sentencias
		}
		loc.setLatitude(latitud);
		loc.setLongitude(longitud);
		loc.setSpeed(velocidad);
		loc.setBearing(rumbo);
		loc.setTime(hora);
		return true;
	}
	
	private void trataGGA2(String sentencias[], String mensaje, LocationMulti loc, int ck) {
		// comprobo los campos minimos
		if (sentencias.length<16) return;
		if (!checkSum(mensaje, loc.getUser(), ck)) return;
		double altitud;
		try {
			altitud = Double.parseDouble(sentencias[10]);
		} catch (Exception e) {
			return; // errores en las sentencias
		}
		loc.setAltitude(altitud);
	}
	
	/**
	 * Converts ddmm.mmmm to decimal degrees: "4124.8963","N" gives 41 + 24.8963/60 = 41.41494; "S"
	 * negates it.
	 */
	private double latitud(String lat, String o) {
		double res = Double.parseDouble(lat.substring(0, 2));
		res += Double.parseDouble(lat.substring(2, lat.length())) / 60;
		if (o.equals("S"))
			res = -res;
		return res;
	}

	/**
	 * Same as latitud with three degree digits: "00210.1234","W" gives -(2 + 10.1234/60) =
	 * -2.16872.
	 */
	private double longitud(String lat, String o) {
		double res = Double.parseDouble(lat.substring(0, 3));
		res += Double.parseDouble(lat.substring(3, lat.length())) / 60;
		if (o.equals("W"))
			res = -res;
		return res;
	}
	
	private boolean checkSum(String cadena) {
		// Assumes the form $...*hh: XORs every character after the first up to the one before '*',
		// then compares the result with the final two hex digits.
		int posas = cadena.length();
		if (posas < 5)
			return false;
		int checksum = 0;
		char actual;
		int suma;
		try {
			suma = Integer.parseInt(cadena.substring(posas - 2,
					posas), 16);
			int x = 1;
			while (x < posas - 3) {

				actual = cadena.charAt(x);
				checksum ^= actual;
				x++;
			}
		} catch (Exception e) {
			return false;
		}
		if (checksum == suma) {
			return true;
		}
		return false;
	}

	private boolean checkSum(String mensaje, String user, int ck) {
		int posas = mensaje.length();
		if (posas < 5)
			return false;
		int checksum = 0;
		char actual;
		int suma;
		try {
			suma = Integer.parseInt(mensaje.substring(posas - 2,
					posas), 16);
			int x = 1;
			while (x < posas - 3) {

				actual = mensaje.charAt(x);
				checksum ^= actual;
				x++;
			}
		} catch (Exception e) {
			return false;
		}
		if (checksum != suma)
			return false;
		// ahora el usuario
		int x = 0;
		posas=user.length();
		while (x < posas) {

			actual = user.charAt(x);
			checksum ^= actual;
			x++;
		}
		if (checksum == ck) {
			return true;
		}
		return false;
	}

	
	private long getTime(String hora, String fecha) {
		Date date;
		try {
			date = formatoDelTexto.parse(hora.substring(0, 6) + fecha);
			return date.getTime();
		} catch (ParseException e) {
			// An unparseable time falls back to the device clock instead of failing the fix.
			return System.currentTimeMillis();
		}
	}

}
