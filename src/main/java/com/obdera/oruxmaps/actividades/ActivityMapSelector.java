/*
 * Shows a picker of maps in two tabs, online and offline, and returns the chosen map to the
 * launching screen. Each tab's content is built by createTabContent from a TreeNode tree supplied
 * by the matching maps manager. visitaNodo turns one level of that tree into buttons. A tap on a
 * folder expands or collapses it in place. A tap on a map puts its id (offline) or name (online)
 * into the launching intent and finishes with result 99. A long press switches a folder's active
 * state on a worker thread, or offers to delete a WMS map; the busy flag and the shared
 * progressDialog field tie those jobs back to the UI thread.
 */
package com.obdera.oruxmaps.actividades;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.Toast;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.MapasManager;
import com.obdera.oruxmaps.misviews.DatumDialog;
import com.obdera.oruxmaps.utilidades.MapasDBAdapter;
import com.obdera.oruxmaps.utilidades.PrefManager;
import com.obdera.oruxmaps.utilidades.TreeNode;

import java.util.ArrayList;

public class ActivityMapSelector extends TabActivity implements
		TabHost.TabContentFactory {
	/**
	 * Root of the offline tree; expandirHasta starts from it, and it is rebuilt after a database
	 * restore or a folder activation.
	 */
	private TreeNode<MapaRaiz> mapasTree;
	private TreeNode<MapaRaiz> mapasTreeOnline;
	/**
	 * Map waiting for delete confirmation; the long press sets it before showDialog(23332), and
	 * the delete thread clears it.
	 */
	private MapaRaiz mr;
	private ProgressDialog progressDialog;
	private LinearLayout ll_containerOFF, ll_containerON;
	private Button bt_actMaps, bt_actWms, bt_creaWms;
	private TabHost tabHost;
	/**
	 * Every button made by visitaNodo, in creation order; each node's tag holds its button's index
	 * here, which lets expandirHasta find the button for a folder node. Buttons are only removed
	 * in onDestroy, so stored indices stay valid after their views are removed.
	 */
	private ArrayList<Button> bts = new ArrayList<Button>();
	/**
	 * Last folder the user expanded; the back key saves it as the folder to reopen next time.
	 */
	private String ultimoDir;
	/**
	 * Tracks the visible tab; it decides which extra is returned and whether resetOnline redraws.
	 */
	private boolean online;
	/**
	 * Set by doWork and cleared on the UI thread when the job ends; while it is true, taps and
	 * long presses are ignored.
	 */
	private boolean busy;
	private AppStatus aplicacion;
	private Thread hiloTrabajador;
	/**
	 * Vertical padding of every list button, 9 dp in pixels.
	 */
	private int ancho;
	/**
	 * Text colours: ACTIVO for maps after a folder is re-enabled, INACTIVO for disabled folders.
	 */
	private static int ACTIVO = -4268282, INACTIVO = -1111531;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		aplicacion = AppStatus.getInstance();
		aplicacion.setLocale();
		// With a density of 2.0 this is 18 px.
		ancho = (int) (9 * getResources().getDisplayMetrics().density);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		tabHost = getTabHost();
		// Width is 90% of the smaller screen side; on 1080x1920 that is min(972, 1728) = 972 px.
		tabHost.setLayoutParams(new FrameLayout.LayoutParams(
				Math.min((int) (getResources().getDisplayMetrics().widthPixels * .9),
						(int) (getResources().getDisplayMetrics().heightPixels * .90)),
				LayoutParams.FILL_PARENT));
		Intent i = getIntent();
		online = i.getBooleanExtra("online", false);
		boolean onlyOffline = i.getBooleanExtra("onlyOffline", false);
		boolean onlyOnline = i.getBooleanExtra("onlyOnline", false);
		// The online tab is added first, so it comes first whenever both tabs exist.
		if (!onlyOffline)
			tabHost.addTab(tabHost
					.newTabSpec("online")
					.setIndicator(
							"online",
							getResources().getDrawable(R.drawable.new_map_on))
					.setContent(this));
		if (!onlyOnline)
			tabHost.addTab(tabHost
					.newTabSpec("offline")
					.setIndicator(
							"offline",
							getResources().getDrawable(R.drawable.new_map_off))
					.setContent(this));
		if (online)
			tabHost.setCurrentTabByTag("online");
		else
			tabHost.setCurrentTabByTag("offline");
		// The requested tab may have been left out by the only* extras, so online is re-read from
		// the tab actually shown.
		online = "online".equals(tabHost.getCurrentTabTag());
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if ("online".equals(tabId))
					online = true;
				else
					online = false;
			}
		});
		tabHost.setBackgroundDrawable(null);
	}
	
	@Override
	protected void onDestroy() {
		// Drops the button list and the tree and view references, and unhooks drawables, so
		// nothing still points at this activity's views.
		bts.clear();
		unbindDrawables(tabHost);
		ll_containerOFF = null;
		ll_containerON = null;
		tabHost = null;
		bt_actMaps = null;
		bt_actWms = null;
		bt_creaWms = null;
		mapasTree = null;
		mapasTreeOnline = null;
		super.onDestroy();
	}

	/**
	 * Works depth first: it clears each background's callback, recurses into the children, then
	 * empties the group. Some ViewGroup subclasses such as AdapterView throw from removeAllViews,
	 * hence the empty catch.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			try {
				((ViewGroup) view).removeAllViews();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public View createTabContent(String tag) {
		// TabHost calls this once per tab. Both tabs inflate the same layout with the same ids, so
		// the per-tab fields below keep their views apart.
		View tv = View.inflate(this, R.layout.mapselector, null);
		if (tag.equals("offline")) {
			mapasTree = aplicacion.mapasOffManager.mapasTree();
			ll_containerOFF = (LinearLayout) tv.findViewById(R.id.Ll_container);
			bt_actMaps = (Button) tv.findViewById(R.id.button_act_maps);
			bt_actMaps.setOnClickListener(ocl2);
			visitaNodo(ll_containerOFF, mapasTree);
			// Reopens the folder path saved in the current profile's preferences.
			ultimoDir = PrefManager.getSettings(AppStatus.getInstance().perfilActual).getString(
					"directorioMapas", null);
			if (ultimoDir != null)
				expandirHasta(ultimoDir);
		} else {
			mapasTreeOnline = aplicacion.mapasOnManager.mapasTree(false);
			ll_containerON = (LinearLayout) tv.findViewById(R.id.Ll_container);
			bt_actWms = (Button) tv.findViewById(R.id.button_act_maps);
			bt_actWms.setOnClickListener(ocl2);
			bt_creaWms = (Button) tv.findViewById(R.id.button_wms_creator);
			bt_creaWms.setOnClickListener(ocl3);
			bt_creaWms.setVisibility(View.VISIBLE);
			visitaNodo(ll_containerON, mapasTreeOnline);
		}
		return tv;
	}

	/**
	 * Walks down from the root. At each level, every folder child whose dir is a prefix of st is
	 * expanded through ocl, which adds its children to bts, and the walk continues from it. The
	 * loop stops at the first level where no folder child matches.
	 */
	private void expandirHasta(String st) {
		TreeNode<MapaRaiz> raiz = mapasTree;
		boolean acaba;
		do {
			acaba = true;
			for (TreeNode<MapaRaiz> tn : raiz.getHijos()) {
				if (tn.getData() == null) {
					if (st.startsWith(tn.getDir())) {
						// Index into bts that visitaNodo stored in the node's tag; the size check
						// skips a node whose button is missing.
						int i = (Integer) tn.getTag();
						if (bts.size() > i)
							ocl.onClick(bts.get(i));
						acaba = false;
						raiz = tn;
					}
				}
			}
		} while (!acaba);
	}

	/**
	 * Opens the WMS creation screen; onActivityResult reloads the online list when it returns with
	 * this request code.
	 */
	private OnClickListener ocl3 = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(ActivityMapSelector.this,
					ActivityWmsCreation.class);
			startActivityForResult(i, 8778778);
		}
	};

	/**
	 * Rebuilds the online tree, passing true to the manager, but redraws only while the online tab
	 * is shown.
	 */
	private void resetOnline() {
		mapasTreeOnline = aplicacion.mapasOnManager.mapasTree(true);
		if (online) {
			ll_containerON.removeAllViews();
			visitaNodo(ll_containerON, mapasTreeOnline);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 8778778:
			resetOnline();
			break;
		}
	}

	/**
	 * Both tabs' refresh buttons share this listener and are told apart by identity.
	 */
	private OnClickListener ocl2 = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == bt_actMaps)
				restauraBaseDatosMapas();
			else if (v == bt_actWms)
				resetOnline();
		}
	};

	/**
	 * Rescans the maps directory on a worker thread behind a cancelable progress dialog. On an
	 * exception the dialog is closed, an error toast shows, and the list is left as it was. On
	 * success the offline list is redrawn on the UI thread unless the activity is finishing, and
	 * then any errors are reported.
	 */
	private void restauraBaseDatosMapas() {
		hiloTrabajador = new Thread() {
			public void run() {
				MapasManager.Report rep;
				try {
					rep = aplicacion.mapasOffManager
							.reiniciaMapasDesdeDirectorioMapas();
				} catch (Exception e) {
					dismissDialog();
					safeToast(R.string.err_mapdbinit, Toast.LENGTH_LONG);
					return;
				}
				dismissDialog();
				if (aplicacion.mapasOffManager.mapas().size() == 0) {
					safeToast(R.string.no_mapas_db, Toast.LENGTH_LONG);
					safeToast(R.string.no_mapas_db, Toast.LENGTH_LONG);
				}
				final MapasManager.Report res = rep;
				if (!isFinishing())
					runOnUiThread(new Runnable() {
						public void run() {
							mapasTree = aplicacion.mapasOffManager.mapasTree();
							ll_containerOFF.removeAllViews();
							visitaNodo(ll_containerOFF, mapasTree);
							if (res.datumsMal.size() > 0
									|| res.errores.size() > 0)
								reportErrores(res);
						}
					});
			}
		};
		// The dialog is stored before the thread starts, so the worker's dismissDialog finds it;
		// cancelling it interrupts the worker.
		progressDialog = ProgressDialog.show(this, null,
				getText(R.string.generando_mapdb), true, true);
		progressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				hiloTrabajador.interrupt();
				Toast.makeText(getApplicationContext(), R.string.mapdbinit,
						Toast.LENGTH_SHORT).show();
			}
		});
		hiloTrabajador.start();
	}

	/**
	 * Can show two dialogs, a general one for errors and a DatumDialog for bad datums. Cancelling
	 * the DatumDialog runs a full rescan again.
	 */
	private void reportErrores(MapasManager.Report res) {
		if (res.errores.size() > 0) {
			StringBuffer sb = new StringBuffer();
			sb.append(getString(R.string.problems_maps));
			for (String s : res.errores)
				sb.append(s).append("\n\n");
			Dialog d = new AlertDialog.Builder(ActivityMapSelector.this)
					.setTitle(getString(R.string.error))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(sb.toString())
					.setOnCancelListener(new OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();
			d.show();
		}
		if (res.datumsMal.size() > 0) {
			final DatumDialog dd = new DatumDialog(this, res.datumsMal);
			dd.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					restauraBaseDatosMapas();
				}
			});
			dd.show();
		}
	}

	/**
	 * Posts to the UI thread so worker threads can close the dialog; a failed dismiss is only
	 * logged.
	 */
	private void dismissDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					Log.e("oruxmaps->", "error dismissing dialog");
				}
			}
		});
	}

	/**
	 * Lets worker threads show a toast by posting it to the UI thread.
	 */
	private void safeToast(final int msg, final int length) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), msg, length).show();
			}
		});
	}

	/**
	 * A folder button's parent is the LinearLayout made in visitaNodo. Its tag holds a Boolean for
	 * expanded, and its first child is the button itself, so collapsing removes every view after
	 * index 0: with 4 children it removes 3.
	 */
	private OnClickListener ocl = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// comprobamos si se esta realizando alguna actividad en segundo
			// plano (señal de que esta todo ocupado):
			if (busy)
				return;
			TreeNode<MapaRaiz> tn = (TreeNode<MapaRaiz>) v.getTag();
			final MapaRaiz mr = tn.getData();
			// Si no es un mapa, es un directorio:
			if (mr == null) {
				LinearLayout llo = (LinearLayout) v.getParent();
				if (!(Boolean) llo.getTag()) {
					((Button) v).setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.expander),
							null, null, null);
					visitaNodo(llo, tn);
					llo.setTag(true);
					ultimoDir = tn.getDir();
				} else {
					llo.removeViews(1, llo.getChildCount() - 1);
					((Button) v).setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.expander_),
							null, null, null);
					llo.setTag(false);
				}
			} else {
				// es un mapa y hay que cerrar el dialogo actual y devolver el
				// control.
				// salvamos el directorio actual:
				if (!online) {
					// Offline only: the map's parent folder becomes the folder to reopen next
					// time.
					SharedPreferences.Editor editor = PrefManager.getSettingsEditor(AppStatus.getInstance().perfilActual);
					editor.putString("directorioMapas", tn.getPadre().getDir());
					editor.commit();
				}
				// The extra goes on this activity's own intent, which is the one handed back to
				// setResult.
				Intent i = getIntent();
				if (online)
					i.putExtra("mapaName", tn.getName());
				else
					i.putExtra("mapaId", mr.id);

				setResult(99, getIntent());
				finish();
			}
		}
	};

	private OnLongClickListener olcl = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View _v) {
			// comprobamos si se esta realizando alguna actividad en segundo
			// plano (señal de que esta todo ocupado):
			if (busy)
				return true;
			TreeNode<MapaRaiz> tn = (TreeNode<MapaRaiz>) _v.getTag();
			final MapaRaiz mr = tn.getData();
			// Si no es un mapa, es un directorio:
			if (mr != null) {
				// >>> borrar wms:
				if (mr.online && mr.mapName.startsWith("WMS")) {
					ActivityMapSelector.this.mr = mr;
					showDialog(23332);
				}
			} else {
				final View v = _v;
				// es un directorio. Puede estar desactivado o no...
				if (tn.isInactivo()) {
					// An inactive folder can be re-enabled only when its parent is active;
					// otherwise a toast explains and nothing changes.
					TreeNode<MapaRaiz> padre = tn.getPadre();
					if (padre.isInactivo()) {
						Toast.makeText(ActivityMapSelector.this,
								R.string.no_activo, Toast.LENGTH_LONG).show();
					} else {
						((Button) _v).setTextColor(ACTIVO);
						doWork(new Runnable() {
							@Override
							public void run() {
								// Runs on the doWork thread; the UI part then rebuilds the
								// folder's children as expanded, closes the dialog and clears
								// busy.
								aplicacion.mapasOffManager.activaNodo(
										mapasTree, tn,
										aplicacion.mapasOffManager.mapas());
								runOnUiThread(new Runnable() {
									public void run() {
										if (!isFinishing()) {
											LinearLayout llo = (LinearLayout) v
													.getParent();
											llo.removeViews(1,
													llo.getChildCount() - 1);
											((Button) v)
													.setCompoundDrawablesWithIntrinsicBounds(
															getResources()
																	.getDrawable(
																			R.drawable.expander),
															null, null, null);
											visitaNodo(llo, tn);
											llo.setTag(true);
											safeDismissDialog();
											Toast.makeText(
													ActivityMapSelector.this,
													R.string.folder_en,
													Toast.LENGTH_LONG).show();
											busy = false;
										}
									}
								});
							}
						});
					}
				} else {
					((Button) _v).setTextColor(INACTIVO);
					doWork(new Runnable() {
						@Override
						public void run() {
							// Disables the folder and its maps on the worker; true is passed as
							// the third argument.
							aplicacion.mapasOffManager.desactivaNodo(tn,
									aplicacion.mapasOffManager.mapas(), true);
							runOnUiThread(new Runnable() {
								public void run() {
									if (!isFinishing()) {
										// busy is cleared before ocl.onClick, because ocl ignores
										// taps while busy and would not collapse the now disabled
										// folder.
										busy = false;
										LinearLayout llo = (LinearLayout) v
												.getParent();
										if ((Boolean) llo.getTag())
											ocl.onClick(v);
										safeDismissDialog();
										Toast.makeText(ActivityMapSelector.this,
												R.string.folder_dis,
												Toast.LENGTH_LONG).show();
									}
								};
							});
						};
					});
				}
			}
			return true;
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 23332 confirms a WMS deletion. On yes, the map in mr is removed by its urlSource
		// on a worker thread. The database is closed in finally, and a failure counts as not
		// deleted. On success the online list is reloaded on the UI thread unless onDestroy has
		// already nulled tabHost.
		switch (id) {
		case 23332:
			return new AlertDialog.Builder(this)
					.setMessage(R.string.confirma_borrado)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(
							getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									if (mr != null) {
										displayProgressDialog(
												ActivityMapSelector.this
														.getString(R.string.proceso_largo),
												null);
										new Thread() {
											public void run() {
												boolean res = false;
												// Read into a local once, so the delete uses the
												// same map even if mr changes meanwhile.
												MapaRaiz m = mr;
												if (m != null) {
													MapasDBAdapter db = MapasDBAdapter
															.getMapasDBAdapter();
													try {
														db.open();
														res = db.removeWms(m.urlSource);
													} catch (Exception e) {
														res = false;
													} finally {
														db.close();
													}
												}
												if (res) {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															if (tabHost != null)
																resetOnline();
														}
													});
													safeToast(R.string.wms_del,
															Toast.LENGTH_SHORT);
												} else
													safeToast(R.string.wms_del_ko,
															Toast.LENGTH_SHORT);
												ActivityMapSelector.this
														.dismissDialog();
												mr = null;
											}
										}.start();
									}
								}
							})
					.setNegativeButton(getString(R.string.no), null)
					.create();
		default:
			return null;
		}
	}

	/**
	 * Sets busy and shows a progress dialog that cannot be cancelled, then runs the job. The job
	 * itself must clear busy and close the dialog.
	 */
	private void doWork(Runnable run) {
		busy = true;
		displayProgressDialog(getString(R.string.proceso_largo), null);
		new Thread(run).start();
	}

	private void safeDismissDialog() {
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds an indeterminate dialog that cannot be cancelled and ignores the search key. It is
	 * stored in the field so safeDismissDialog and dismissDialog close this one.
	 */
	private void displayProgressDialog(String title,
			final DialogInterface.OnCancelListener ocl) {
		ProgressDialog progressDialog = new ProgressDialog(this) {
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
		progressDialog.setMessage(title);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setOnCancelListener(ocl);
		this.progressDialog = progressDialog;
		progressDialog.show();
	}

	/**
	 * Appends one button per child of the node. Folders are wrapped in a vertical LinearLayout
	 * tagged false (collapsed), so expanding later nests their children under the button. Maps are
	 * added directly.
	 */
	private void visitaNodo(LinearLayout ll_container, TreeNode<MapaRaiz> mapasTree) {

		for (TreeNode<MapaRaiz> trn : mapasTree.getHijos()) {
			Button tv = new Button(this);
			tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.fondo_boton_select));
			tv.setMaxLines(2);
			LayoutParams llp = new AbsListView.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			tv.setLayoutParams(llp);
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			// Indent is 24 px per tree level plus 24: a node at level 2 gets 72 px of left
			// padding.
			tv.setPadding(trn.getNivel() * 24 + 24, ancho, 8, ancho);
			tv.setTag(trn);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			// Stores the button's future index in bts so expandirHasta can find it.
			trn.setTag(bts.size());
			bts.add(tv);
			tv.setOnClickListener(ocl);
			tv.setOnLongClickListener(olcl);
			String n = trn.getName();
			tv.setText(n);

			// Inactive wins over type: an inactive folder gets INACTIVO, an active map ACTIVO, an
			// active folder white.
			if (trn.isInactivo())
				tv.setTextColor(INACTIVO);
			else if (trn.getData() != null)
				tv.setTextColor(ACTIVO);
			else
				tv.setTextColor(0xffffffff); // blanco

			if (trn.getData() == null) {
				tv.setCompoundDrawablesWithIntrinsicBounds(getResources()
						.getDrawable(R.drawable.expander_), null, null, null);
				LinearLayout llo = new LinearLayout(this);
				llo.setOrientation(LinearLayout.VERTICAL);
				llo.addView(tv);
				llo.setTag(false);
				ll_container.addView(llo);
			} else
				ll_container.addView(tv);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key saves the last expanded folder and finishes. The method returns true for
		// every key, so all key presses are consumed here.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// poner el último directorio como seleccionado
			if (ultimoDir != null) {
				SharedPreferences.Editor editor = PrefManager.getSettingsEditor(AppStatus.getInstance().perfilActual);
				editor.putString("directorioMapas", ultimoDir);
				editor.commit();
			}
			finish();
			break;
		}
		return true;
	}
}
