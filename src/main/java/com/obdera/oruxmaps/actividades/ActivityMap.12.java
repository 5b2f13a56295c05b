package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmapsbeta.R;
import com.nullwire.trace.ExceptionHandler;
import com.obdera.oruxmaps.geoloc.Datum;
import com.obdera.oruxmaps.geoloc.DatumFactory;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.TourDialog;
import com.obdera.oruxmaps.misviews.ViewGoto;
import com.obdera.oruxmaps.misviews.ViewRoute;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.BarometerSensor;
import com.obdera.oruxmaps.utilidades.EnviarCorreo;
import com.obdera.oruxmaps.utilidades.Installation;
import com.obdera.oruxmaps.utilidades.MySensorManager;
import com.obdera.oruxmaps.utilidades.PrefManager;

public class ActivityMap extends Activity 
implements GestureDetector.OnGestureListener,
Observable,
MySensorManager.MySensorListener {

	// Tracks
	private TrackLogger trackActual;
	private RutaTracker rutaActual;




	// Mapas
	private MapaRaiz mapaActual;
	private int indiceCapaMapaActual;



	// Estados
	private boolean tracking;
	private boolean logging;
	private boolean routing;
	private boolean alarmaWpt;
	private boolean alarmaRuta;



	private Location coordActualesGPS;



	// Modo Track
	private boolean routeMode;

	// Vistas y fullScreen
	private MosaicView mosaicViewMapa;

	private boolean liveTracking;

	private int modoGps;

	private PuntoInteresMapa poinav;



	private boolean wptNavigation;

	private boolean geocaching;

	private AppStatus aplicacion;


	// * Dialogos
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialogo=null;
		if (id==8999) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this)
			.setMessage(R.string.error_gps_no_enabled)
			.setTitle(R.string.error)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					// Exceptions from opening the location settings screen are ignored, and the
					// dialog simply closes.
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					try {
						startActivity(intent);
					} catch (Exception ex) {
					}
				}
			});
			dialogo=builder.create();
		} else if (id==6666) {
			final View view = View.inflate(ActivityMap.this, R.layout.dialog_nav,null);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(ActivityMap.this)
			.setView(view)
			.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					if (poinav!=null) {
						boolean google = ((RadioButton) view.findViewById(R.id.Rb_google_nav))
						.isChecked();
						boolean coche = ((RadioButton) view.findViewById(R.id.Rb_en_coche))
						.isChecked();
						String url;
						if (google){
							// Google navigation gets "&mode=w" only when walking is selected. The
							// other branch puts the mode in the type path.
							url="google.navigation:ll="+poinav.lat+","+poinav.lon;
							if (!coche) url+="&mode=w";
						} else {
							url="http://com.sygic.aura/type="+(coche?"drive":"walk")+"?lon="+poinav.lon+"?lat="+poinav.lat;
						}	
						try {
							// If no installed app handles the URL, the exception is caught and a
							// toast is shown.
							startActivity(new Intent("android.intent.action.VIEW",Uri.parse(url)));
						} catch (Exception e){
							safeToast(R.string.no_navigator,Toast.LENGTH_LONG);
						}
						// The target is cleared after every attempt, so a second OK without a new
						// target does nothing.
						poinav=null;
					}
				}
			})
			.setNegativeButton(getString(R.string.cancel), null);
			dialogo=builder2.create();
		} else if (id==1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this)
			.setMessage(R.string.continuar_tracklog)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.aviso)
			.setPositiveButton(getString(R.string.continuar),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					// Argument 1 continues the existing log, 2 starts a new segment and 0 starts a
					// new track. A false result means logging could not start, and the GPS error
					// is shown.
					if (activaLogging(1)){
						Toast.makeText(getApplicationContext(), R.string.gps_logging,Toast.LENGTH_SHORT).show();	
					} else {
						Toast.makeText(getApplicationContext(), R.string.error_gps_no_enabled,Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setNeutralButton(getString(R.string.nuevo_seg),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					if (activaLogging(2)){
						Toast.makeText(getApplicationContext(), R.string.gps_logging,Toast.LENGTH_SHORT).show();	
					} else {
						Toast.makeText(getApplicationContext(), R.string.error_gps_no_enabled,Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setNegativeButton(getString(R.string.nuevo_trk),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					// The result of starting a new track is not reported to the user.
					activaLogging(0);
				}
			});
			dialogo=builder.create();
		} else if (id==5555) {
			final View vvv =View.inflate(ActivityMap.this, R.layout.dialog_altitude, null);
			TextView message= (TextView)vvv.findViewById(R.id.Tv_msg);
			final SpannableString s = new SpannableString(this.getText(R.string.warn_hxm));
			Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
			message.setText(s);
			message.setMovementMethod(LinkMovementMethod.getInstance());
			final CheckBox cb=(CheckBox) vvv.findViewById(R.id.checkBox1);
			cb.setText(R.string.no_otravez);

			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this)
			.setView(vvv).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.aviso)
			.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The first-time flag is saved only when the checkbox is ticked; otherwise the
					// warning can show again.
					if (cb.isChecked())	PrefManager.saveFirstTimeZephyr(false);
				}
			});
			dialogo = builder.create();
		} else if (id == 7777) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this)
			.setTitle(R.string.select_opt).setItems(PrefManager.getLayars(),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// The item list and this lookup both call getLayars, so the index is valid
					// only while both calls return the same order.
					openLayar(PrefManager.getLayars()[arg1]);
				}
			});
			dialogo = builder.create();
		}else if (id == 5559) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this)
			.setTitle(R.string.select_opt).setItems(R.array.entries_list_which_stats,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					android.content.Intent enableIntent = new android.content.Intent(ActivityMap.this, ActivityStats.class);
					// Position 0 opens stats for the main track, and any other position opens
					// stats for the main route.
					if (arg1==0) enableIntent.putExtra("mainTrack", true);
					else enableIntent.putExtra("mainRoute", true);
					startActivity(enableIntent);
				}
			});
			dialogo = builder.create();

		} else if (id==654645)	{
			// Replay mode depends on the route track having a first waypoint. rutaActual must be
			// non-null when this dialog is requested.
			final boolean replayMode = rutaActual.getTrack().primerWpt() != null;
			final ViewRoute textEntryView = new ViewRoute(this, replayMode,true);
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this).setView(textEntryView)
			.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(654645);
					if (routing) gestionaRouting(2);
					else if (wptNavigation || geocaching) gestionaRouting(3);
					if (textEntryView.isInvertir()) gestionaRouting(1);
					if (textEntryView.isWptNav()) gestionaRouting(3);
					else if (!textEntryView.noNav()) gestionaRouting(2);
					if (textEntryView.isAlarmaRuta()) gestionaRouting(4);
					if (textEntryView.isAlarmaWptSeguir() || textEntryView.isAlarmaWptWptNav()) gestionaRouting(5);
					// Only one of these runs. A new track stops any running log before starting,
					// and the GPS is started only when not already tracking.
					if (textEntryView.isNuevoTrack()) {
						if (logging) c_start_stopLogging(false);
						activaLogging(0);
					} else if (textEntryView.startGPS()) {
						if (!tracking) c_start_gps();
					} else if (textEntryView.isContinueTrack()) {
						if (logging) c_start_stopLogging(false);
						c_start_stopLogging(false);
					}
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					removeDialog(654645);
				}					
			});
			dialogo = builder.create();

		} else if	(id == 1111) {
			final View textEntryView = getLayoutInflater().inflate(R.layout.mapmytracks,null);
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this)
			.setView(textEntryView)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.enable_live_tracking)
			.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final Spinner privacidad=(Spinner)textEntryView.findViewById(R.id.Spinner01);
					// Spinner position 0 means "private", and any later position means "public".
					final String s1 = privacidad.getSelectedItemPosition() > 0 ? "public":"private";
					final String actividad=((Spinner)textEntryView.findViewById(R.id.Spinner02)).getSelectedItem().toString();
					trackActual.startService(TrackLogger.SERVICE.LIVETRACKING,s1,actividad);
					liveTracking=true;
					Toast.makeText(getApplicationContext(), R.string.start_livetracking, Toast.LENGTH_LONG).show();
					resetStatusBar();
				}	 
			}); 
			dialogo = builder.create();
		} else if (id==87078) {
			final View textEntryView = getLayoutInflater().inflate(R.layout.entry_text2,null);
			Spinner sp=((Spinner)textEntryView.findViewById(R.id.Sp_TipoTrack));
			sp.setSelection(Track.posicionTipo(aplicacion.defTrackTipo));
			dialogo = new AlertDialog.Builder(ActivityMap.this)
			.setView(textEntryView)
			.setTitle(getString(R.string.track_actual))
			.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					// Name and description are read before the fields are cleared, so the cached
					// dialog opens empty next time.
					Track ttl=trackActual.track;
					String nombre = ((EditText)textEntryView.findViewById(R.id.entry_text_et)).getText().toString();
					((EditText)textEntryView.findViewById(R.id.entry_text_et)).setText("");
					String descr = ((EditText)textEntryView.findViewById(R.id.entry_text_descr)).getText().toString();
					((EditText)textEntryView.findViewById(R.id.entry_text_descr)).setText("");									
					ttl.nombre=nombre;
					ttl.descripcion=descr;
					String tipo = ((Spinner)textEntryView.findViewById(R.id.Sp_TipoTrack)).getSelectedItem().toString();
					try {
						// A type name missing from the map, or of the wrong type, falls back to
						// type 0.
						ttl.tipo=(Integer) Track.tiposTrack().get(tipo);
					} catch(Exception e){
						ttl.tipo=0;
					}
					ttl.updateTrackLogSoloDB();
				}
			}).create();	
			//Borrar
		} else if (id == 11) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this).setMessage(R.string.clean)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.aviso)
			.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					// The map is redrawn and the status bar refreshed after the clear, so the
					// removed track disappears from view.
					trackActual.resetTrack();
					mosaicViewMapa.invalidate();
					resetStatusBar();;
				}
			}).setNegativeButton(getString(R.string.no), null);
			dialogo = builder.create();
			// Borrar ruta
		} else if (id == 7999) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this)
			.setMessage(R.string.clean_)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.aviso)
			.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					// Leaving route mode removes the route creator view, if present, before the
					// track is cleared.
					routeMode=false;
					if (aplicacion.mueveCursor) mueveCursor(true);
					FrameLayout fl=(FrameLayout) findViewById(R.id.main_mapa_view);
					final View v=fl.findViewById(R.id.route_creator);
					if (v!=null) {
						fl.removeView(v);	
						v.setVisibility(View.GONE);	
					}	
					trackActual.resetTrack();
				}
			}).setNegativeButton(getString(R.string.no), null);
			dialogo = builder.create();
		} else if (id==919) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this)
			.setMessage(R.string.send_fc_orux)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.aviso)
			.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					// All three exits (yes, no and cancel) clear the stored exception data,
					// whether or not it was sent.
					EnviarCorreo.enviar(ExceptionHandler.getNvps(),ActivityMap.this);
					ExceptionHandler.setNvps(null);
				}
			}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ExceptionHandler.setNvps(null);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ExceptionHandler.setNvps(null);
				}
			});
			dialogo = builder.create();
		} else if (id==7) {
			LayoutInflater li = getLayoutInflater();
			View v = li.inflate(R.layout.acercade,null);
			TextView tv=(TextView)v.findViewById(R.id.msg2);
			tv.setText("Id: "+Installation.id(getApplicationContext()));
			dialogo = new AlertDialog.Builder(ActivityMap.this)
			.setView(v)
			.setTitle(R.string.acercade).setIcon(R.drawable.logoorux48)
			.setPositiveButton(getString(R.string.ok),null).create();
		} else if (id==65669) {
			// The tour dialog is created as its own Dialog, not through the builder.
			dialogo = new TourDialog(this, 1, null);
		} else if (id==8) {
			final ViewGoto v = new ViewGoto(this);
			dialogo = new AlertDialog.Builder(ActivityMap.this)
			.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					// Removed so the next request shows a fresh coordinate form.
					removeDialog(8);
					double[] latlon = {0.0,0.0};
					try {
						latlon = v.getLatLon();
					} catch (Exception e){
						Toast.makeText(getApplicationContext(), R.string.error_parsing_coord,Toast.LENGTH_SHORT).show();
						return;
					}
					desactivaScrolling(false);
					irLatLon(latlon[0], latlon[1]);
					actualizaDashboard(2);
				}
			})
			.setNegativeButton(getString(R.string.cancel), null)
			.setView(v).create();
		} else if (id==55) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this)
			.setTitle(R.string.aviso)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.gps_warning)
			.setPositiveButton(getString(R.string.ok), null);
			dialogo = builder.create();
		} else if (id==1122) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this)
			.setTitle(R.string.gps_mode).setItems(R.array.entries_gps_menu,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int which) {
					// Choosing the current mode again does nothing.
					if (modoGps!=which){
						modoGps=which;
						resetStatusBar();
						trackActual.setStatusGps(which);
					}	
				}
			});
			dialogo = builder.create();
		} else if (id == 9998) {
			final View v = View.inflate(this, R.layout.dialog_barometer, null);
			final EditText et=(EditText)v.findViewById(R.id.Et_alt_bar);
			final CheckBox cb=(CheckBox)v.findViewById(R.id.Cb_reset_alts) ;
			dialogo = new AlertDialog.Builder(this).setTitle(R.string.pref_gps_pstb).setView(v)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					BarometerSensor bar=BarometerSensor.getMySensorManager();
					double val;
					try {
						val=Double.parseDouble(et.getText().toString());
					}catch (NumberFormatException e) {
						Toast.makeText(aplicacion, R.string.error_barometer, Toast.LENGTH_LONG).show();
						return;
					}
					// Altitude is read before and after the recalibration, and only the difference
					// is passed on. For example, 100 before and 112 after gives an offset of 12.
					double alt0= bar.getAlt();
					bar.setCurrLat(val);
					double pstb = bar.getPstb();
					aplicacion.pstb=pstb;
					PrefManager.savePstb(pstb);
					double alt1=bar.getAlt();
					trackActual.resetBarometer(alt1-alt0,cb.isChecked());
				}
			})
			.setNeutralButton(R.string.auto, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(aplicacion, R.string.bar_cal, Toast.LENGTH_LONG).show();
					trackActual.resetAutoBarometro(cb.isChecked());
				}
			})
			.setNegativeButton(getString(R.string.cancel),null).create();		
		} else if (id==4445) {
			// The labels are built in the same order as the datums array, so the clicked index
			// selects the matching Datum.
			final Datum[] datums = DatumFactory.dameDatums();
			final String[] datumsS= new String[datums.length];
			for (int i=0;i<datums.length;i++){
				datumsS[i]=datums[i].datum+":"+datums[i].region;
			}
			AlertDialog.Builder builder28 = new AlertDialog.Builder(ActivityMap.this)
			.setTitle(R.string.select_datum)
			.setItems(datumsS,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// The datum is stored even with no map loaded. Translator reset, display
					// refresh and saving the preferences happen only when a map is present.
					aplicacion.datum=datums[arg1];
					if (mapaActual!=null) {
						MapaRaiz._datum=aplicacion.datum;
						mapaActual.initTranslator(true);
						mapaActual.resetUtm();
						setCoordenadasObs();
						setDatumObs();
						actualizaDashboard(17);
						PrefManager.saveDatumPreferences(aplicacion.perfilActual);
					}
				}
			});
			// Returned directly rather than through dialogo.
			return builder28.create();
		} else if (id==44){
			dialogo = new AlertDialog.Builder(ActivityMap.this)
			.setTitle(R.string.select_opt)
        	.setItems(R.array.entries_list_autoloadmap_entr,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0,int arg1) {
					// Only one of the two autoload flags is ever set: 0 means always, 1 means on
					// and 2 means off.
					switch (arg1) {
					case 0:
						Toast.makeText(getApplicationContext(),getString(R.string.modo_auto_alw),Toast.LENGTH_SHORT).show();
						aplicacion.autoLoadMapAlways=true;
						aplicacion.autoLoadMap=false;
						break;
					case 1:
						Toast.makeText(getApplicationContext(),getString(R.string.modo_auto_on),Toast.LENGTH_SHORT).show();
						aplicacion.autoLoadMap=true;
						aplicacion.autoLoadMapAlways=false;
						break;
					case 2:
						Toast.makeText(getApplicationContext(),getString(R.string.modo_auto_off),Toast.LENGTH_SHORT).show();
						aplicacion.autoLoadMapAlways=false;
						aplicacion.autoLoadMap=false;
						break;
					}
				}

			}).create();
		} else if (id==16) {
			dialogo = new AlertDialog.Builder(ActivityMap.this)
			.setTitle(R.string.ira)
			.setItems(R.array.entries_list_ira_entr, new 
					DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						showDialog(8);
						break;
					case 1:
						vetePrimerPuntoRuta();
						break;
					case 2:
						PuntoTrack mp;
						// Nothing happens when the current track has no points yet.
						if ((mp=trackActual.track.primerPunto())!=null){
							desactivaScrolling(false);
							irLatLon(mp.lat, mp.lon);
						}
						break;
					case 3:
						desactivaScrolling(false);
						// Centres on the current layer at half the calibration width and height.
						// For example, a 2000×1500 layer centres at 1000, 750.
						irXY(mapaActual.capasMapa[indiceCapaMapaActual].anchoPuntosCalibracion/2,
								mapaActual.capasMapa[indiceCapaMapaActual].altoPuntosCalibracion/2);
						actualizaDashboard(2);
						break;
					case 4:
						// Nothing happens until a GPS fix has been received.
						if (coordActualesGPS!=null){
							irLatLon(coordActualesGPS.getLatitude(), coordActualesGPS.getLongitude());
						}
						break;
					}
					// Runs after every choice, including opening the coordinate dialog.
					desactivaScrolling(false);
				}
			}).create();
		}else if (id==699) {
			// The on/off suffixes are added by fixed index, so each menu array must have at least
			// as many entries as the highest index used in its branch.
			String[] entradas; 
			if (routing) {
				entradas=getResources().getStringArray(R.array.entries_routing_menu2);
				entradas[2]+=" "+getString(R.string.on);
				entradas[3]+=" "+getString(alarmaRuta?R.string.on:R.string.off);
				entradas[4]+=" "+getString(alarmaWpt?R.string.on:R.string.off);
			} else if (wptNavigation) {
				entradas=getResources().getStringArray(R.array.entries_routing_menu3);
				entradas[1]+=" "+getString(R.string.on);
				entradas[2]+=" "+getString(alarmaWpt?R.string.on:R.string.off);
			} else {
				entradas=getResources().getStringArray(R.array.entries_routing_menu);
				entradas[2]+=" "+getString(R.string.off);
				entradas[3]+=" "+getString(R.string.off);
			}
			dialogo = new AlertDialog.Builder(ActivityMap.this)
			.setTitle(R.string.select_opt)
			.setItems(entradas, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Map the visible menu position to the routing action code
							int which2 = which;
							// Removing the dialog forces the next request to rebuild the labels
							// from the current routing and alarm flags.
							ActivityMap.this.removeDialog(699);
							if (routing) {
								switch (which) {
								case 3:
									which2 = 4;
									break;  
								case 4:which2 = 5;
								break;

								}
							} else if (wptNavigation) {
								switch (which) {
								case 1: which2 = 3;
								break;
								case 2: which2 = 5;
								break;
								case 3: which2 = 6;
								break;
								case 4: which2 = 7;
								break;
								}
							}
							ActivityMap.this.gestionaRouting(which2);
						}
					}).create();
		} else if (id==599) {
			String[] entradas;
			if (geocaching){
				entradas=getResources().getStringArray(R.array.entries_caching_menu);
				if (alarmaWpt){
					entradas[2]+=" "+getString(R.string.on);
				} else entradas[2]+=" "+getString(R.string.off);
			} else {
				entradas=getResources().getStringArray(R.array.entries_caching_no_menu);
			}
			dialogo = new AlertDialog.Builder(ActivityMap.this)
			.setTitle(R.string.select_opt).setItems(entradas, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(599);
					gestionaGeocaching(which);
				}


			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(599);
				}
			}).create();
		}
		// The result is null for any id not handled above.
		return dialogo;
	}

}
