/*
 * Builds the fixed list of seven top-level entries of the map screen's navigation menu: sensors
 * and GPS, two groups from MenuFactory, maps, map tools, live and other tools. The five entries
 * built here are anonymous NavMenuItems whose prepare fills subItems, either rebuilt on every call
 * or built once and then only adjusted. Sub-items with a checked or executable state get an
 * anonymous NavItemState that reads Aplicacion.instance.config, the service registry or a layer
 * singleton each time it is asked, so no state is copied into the menu.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsbeta.R;

import unnamed.NavMenu.NavItemState;
import unnamed.NavMenu.NavMenuItem;
import unnamed.NavMenu.NavSubItem;

public class NavigationMenu {
	/**
	 * Filled once in the constructor; getItems hands out this same array.
	 */
	public final NavMenuItem[] items;
	public NavigationMenu(ActivityMap2 activity) {
		// activity and activityRef hold the same object, and both are captured by the anonymous
		// classes below.
		final ActivityMap2 activityRef = activity;
		items = new NavMenuItem[]{
				new NavMenuItem(R.id.nav_sensors, 0, R.id.nav_conf_gps, 0, R.drawable.botones_configuracion, R.string.qa_sensores, true, null) {

					@Override
					public boolean isAvailable() {
						return true;
					}

					@Override
					public void prepare() {
						// Rebuilt from scratch on every prepare, so which sensor entries appear,
						// and the ANT label, always follow the state at the time of the call.
						subItems.clear();
						// Each of these four flags adds one entry only when its service is
						// enabled; with all four off, the list holds just the GPS, recording and
						// settings entries, plus SOS when the build flag allows it.
						boolean heartLoggerSensor = Aplicacion.instance.serviceRegistry.isEnabled(SensorService.Type.HEARTLOGGER);
						boolean antLoggerSensor = Aplicacion.instance.serviceRegistry.isEnabled(SensorService.Type.ANTLOGGER);
						boolean cadenceSpeedSensor = Aplicacion.instance.serviceRegistry.isEnabled(SensorService.Type.CADENCESPEED);
						boolean cyclePowerSensor = Aplicacion.instance.serviceRegistry.isEnabled(SensorService.Type.CYCLE_POWER);

						NavSubItem nightItem2 = new NavSubItem(R.id.nav_start_gps2, R.drawable.botones_gps_off, R.string.qa_trk_gps);
						nightItem2.setState(new NavItemState(activity, R.id.nav_start_gps2) {
							@Override
							public boolean canExecute() {
								boolean enlarged = Aplicacion.instance.config.enlarged;
								boolean underline = Aplicacion.instance.config.subtitle;
								// Executable only while both enlarged and subtitle are off; e.g.
								// enlarged on gives false whatever subtitle is.
								return !enlarged && !underline;
							}

							@Override
							public boolean isChecked() {
								// Checked when floating is on and subtitle is off.
								return Aplicacion.instance.config.floating && !Aplicacion.instance.config.subtitle;
							}
						});
						subItems.add(nightItem2);
						NavSubItem nightItem = new NavSubItem(R.id.nav_start_rec2, R.drawable.botones_tracklogging_rec, R.string.qa_trk_rec);
						nightItem.setState(new NavItemState(activity, R.id.nav_start_rec2) {
							@Override
							public boolean isChecked() {
								// The recording entry is checked by config.enlarged, the same flag
								// that makes the GPS entry above not executable.
								return Aplicacion.instance.config.enlarged;
							}
						});
						subItems.add(nightItem);

						// The label is chosen once per prepare from config.checked: the stop text
						// when it is set, the start text otherwise.
						if (antLoggerSensor)
							subItems.add(new NavSubItem(R.id.ant, R.drawable.botones_ant, Aplicacion.instance.config.checked ? R.string.qa_trk_stop_ant : R.string.qa_trk_start_ant));

						if (heartLoggerSensor) {
							NavSubItem nightItemHRM = new NavSubItem(R.id.nav_hrm, R.drawable.botones_pulsometro, R.string.qa_hrm2);
							subItems.add(nightItemHRM);
						}
						if (cadenceSpeedSensor) {
							NavSubItem nightItemCSC = new NavSubItem(R.id.nav_csc, R.drawable.botones_bicycle, R.string.qa_csc2);
							subItems.add(nightItemCSC);
						}
						if (cyclePowerSensor) {
							NavSubItem nightItemCSC = new NavSubItem(R.id.nav_cycle, R.drawable.botones_cycle, R.string.qa_cycle2);
							subItems.add(nightItemCSC);
						}
						if (BuildFlags.sosAvailable) {
							// the companion SOS app is asked now whether it can send (it answers a stop
							// request), so that its answer is in when the entry is tapped; a running SOS
							// is not asked
							if (!Aplicacion.instance.config.sosAvailable && !ActivityMap2.sosSender.isRunning()) ActivityMap2.sosSender.stop();
							// The SOS entry is executable only while sosAvailable is on and
							// checked while sosRunning is on.
							NavSubItem nightItem4 = new NavSubItem(R.id.nav_start_sos, R.drawable.botones_sos, R.string.qa_sos_start);
							nightItem4.setState(new NavItemState(activity, R.id.nav_start_sos) {
								@Override
								public boolean canExecute() {
									// Asked on a tap: while sosAvailable is off a toast tells why
									// nothing starts.
									if (!Aplicacion.instance.config.sosAvailable) {
										hostActivity.safeToast(R.string.err_sos3, 3);
									}
									return Aplicacion.instance.config.sosAvailable;
								}

								@Override
								public boolean isChecked() {
									return Aplicacion.instance.config.sosRunning;
								}

								@Override
								public void update() {
									super.update();
									// The sub-item's checked flag is also synced with sosRunning,
									// on top of the base update.
									nightItem4.setChecked(Aplicacion.instance.config.sosRunning);
								}
							});
							subItems.add(nightItem4);
						}
						// The settings entry goes last, after every conditional entry.
						subItems.add(new NavSubItem(R.id.save_button, R.drawable.botones_ajustes_gps, R.string.qa_twk_gps3));
					}
				},


				// the tracks and routes, and the waypoints: the fuller groups of the two factories
				MenuFactory.create(activity, false),
				MenuFactory.create(activity, true),

				new NavMenuItem(R.id.nav_maps, 0, R.id.nav_conf_maps, 0, R.drawable.botones_configuracion, R.string.pref_mapas, true, null) {

					// Kept so that prepare can set enabled on these three sub-items without
					// searching subItems; they are assigned only inside createItems.
					public NavSubItem refreshItem;
					public NavSubItem lockItem;
					public NavSubItem nightItem;

					// Builds the maps sub-items and their state objects; prepare calls it only
					// while subItems is empty, so later calls reuse them and change just the
					// enabled flags.
					private void createItems() {
						built = true;

						NavSubItem nightItem0 = new NavSubItem(R.id.button_scroll, R.drawable.botones_mover, R.string.qa_mover_gps4, R.string.qa_mover_gps4_sum);
						nightItem0.setState(new NavItemState(activityRef, R.id.button_scroll) {
							@Override
							public boolean isChecked() {
								return hostActivity.hintVisible;
							}
						});
						subItems.add(nightItem0);

						NavSubItem nightItem2 = new NavSubItem(R.id.nav_move_map, R.drawable.botones_mover_a, R.string.qa_move_map2, true);
						subItems.add(nightItem2);
						NavSubItem nightItem2b = new NavSubItem(R.id.nav_map_mode, R.drawable.botones_modo_mapa, R.string.qa_map_mode2);
						subItems.add(nightItem2b);

						// The automatic night entry is created here but added after the manual
						// one, so the manual entry comes first in the list.
						NavSubItem nightItem3_3 = new NavSubItem(R.id.nav_twk_night_auto, R.drawable.botones_brillo_auto, R.string.pref_night_mode, R.string.pref_night_mode_sum, true);
						nightItem = new NavSubItem(R.id.nav_twk_night, R.drawable.botones_brillo, R.string.qa_twk_night2);
						nightItem.setState(new NavItemState(activityRef, R.id.nav_twk_night) {
							@Override
							public boolean isChecked() {
								return Aplicacion.instance.config.xRequired;
							}
						});
						subItems.add(nightItem);

						nightItem3_3.setState(new NavItemState(activityRef, R.id.nav_twk_night_auto) {
							@Override
							public boolean isChecked() {
								return Aplicacion.instance.config.autoNightMode;
							}
						});
						subItems.add(nightItem3_3);

						refreshItem = new NavSubItem(R.id.nav_twk_refresh, R.drawable.botones_refresh, R.string.qa_twk_refresh, R.string.qa_twk_refresh_sum);
						subItems.add(refreshItem);
						NavSubItem nightItem3 = new NavSubItem(R.id.nav_twk_tiles, R.drawable.botones_mapas, R.string.pref_reset_cache, R.string.pref_reset_cache_sum, true);
						subItems.add(nightItem3);


						lockItem = new NavSubItem(R.id.nav_twk_lock, R.drawable.botones_bloquear, R.string.qa_twk_lock, R.string.qa_twk_lock_sum);
						lockItem.setState(new NavItemState(activityRef, R.id.nav_twk_lock) {
							@Override
							public boolean isChecked() {
								return HttpMapSource.isLocked();
							}
						});
						subItems.add(lockItem);
					}


					@Override
					public void prepare() {
						// The first call builds the list; afterwards the fields below still point
						// at the same objects, since createItems is not run again.
						if (subItems.isEmpty())
							createItems();
						// A current source is assumed here, because map is used without a null
						// check.
						MapSource map = activityRef.getMapController().getCurrentSource();
						boolean httpSource = map instanceof HttpMapSource;
						// Refresh follows the source's own flag, while lock is enabled only for
						// HTTP sources; e.g. a refreshable non-HTTP source gets refresh on and
						// lock off.
						refreshItem.enabled = map.isRefreshable();
						lockItem.enabled = httpSource;
						// Manual night mode is disabled while automatic night mode (autoNightMode)
						// is on.
						nightItem.enabled = !Aplicacion.instance.config.autoNightMode;
					}


					@Override
					public boolean isAvailable() {
						return true;
					}
				},
				new NavMenuItem(R.id.nav_maps, R.string.map_tools) {

					public NavSubItem creatorItem;

					// Built once, from prepare, while the list is empty.
					private void createItems() {
						built = true;
						subItems.add(new NavSubItem(R.id.nav_map_share, R.drawable.botones_compartir, R.string.qa_map_share, R.string.qa_map_share_sum));
						subItems.add(new NavSubItem(R.id.nav_map_redes, R.drawable.botones_mail_attachment, R.string.qa_map_redes));
						creatorItem = new NavSubItem(R.id.button_mapcreator, R.drawable.botones_nuevo, R.string.qa_map_creator, R.string.qa_map_creator2_sum);
						subItems.add(creatorItem);
					}

					@Override
					public boolean isAvailable() {
						return true;
					}

					@Override
					public void prepare() {
						if (subItems.isEmpty())
							createItems();
						// Set on every prepare, after the one-time build.
						creatorItem.enabled = true;
					}
				},

				new NavMenuItem(R.id.nav_live, R.id.nav_live, R.id.nav_conf_live, 0, R.drawable.botones_configuracion, R.string.qa_live, true, null) {

					@Override
					public boolean isAvailable() {
						// Returns false only when BuildFlags.liveDisabled is set.
						return !BuildFlags.liveDisabled;
					}

					@Override
					public void prepare() {
						// Unlike the maps entries, the three live sub-items are rebuilt on every
						// call.
						built = true;
						subItems.clear();
						NavSubItem nightItem3_4 = new NavSubItem(R.id.nav_multi, R.drawable.botones_multitracking, R.string.qa_trk_multitrack2, R.string.qa_trk_multitrack_sum);
						nightItem3_4.setState(new NavItemState(activity, R.id.nav_multi) {
							@Override
							public boolean isChecked() {
								return Aplicacion.instance.config.borderless;
							}
						});
						subItems.add(nightItem3_4);

						NavSubItem nightItem2 = new NavSubItem(R.id.nav_alarm_mmt_cer, R.drawable.botones_bell, R.string.start_alarm_near_mmt, R.string.alarm_near_mmt_sum);
						// The two alarm entries take their checked state from the MultiTrackLayer
						// singleton each time they are asked.
						nightItem2.setState(new NavItemState(activity, R.id.nav_alarm_mmt_cer) {
							@Override
							public boolean isChecked() {
								return MultiTrackLayer.getInstance().isLeaveAlarm();
							}
						});
						subItems.add(nightItem2);
						NavSubItem nightItem = new NavSubItem(R.id.nav_alarm_mmt_lej, R.drawable.botones_bell, R.string.start_alarm_far_mmt, R.string.alarm_far_mmt_sum, true);
						nightItem.setState(new NavItemState(activity, R.id.nav_alarm_mmt_lej) {
							@Override
							public boolean isChecked() {
								return MultiTrackLayer.getInstance().isEnterAlarm();
							}
						});
						subItems.add(nightItem);
					}
				},

				new NavMenuItem(R.id.nav_tools, 0, 0, 0, 0, R.string.qa_other_tools, true, null) {

					@Override
					public void prepare() {
						// Built only on the first call: any later call finds entries and returns
						// at once, keeping the same sub-items and state object.
						if (!subItems.isEmpty())
							return;
						built = true;
						subItems.add(new NavSubItem(R.id.nav_dem_down, R.drawable.botones_down, R.string.dem_down, R.string.dem_down_sum));
						subItems.add(new NavSubItem(R.id.nav_sar, R.drawable.botones_sar, R.string.sars_list));
						NavSubItem nightItem3 = new NavSubItem(R.id.inmersion, R.drawable.botones_inmersion, R.string.act_inmers);
						nightItem3.setState(new NavItemState(activity, R.id.inmersion) {
							@Override
							public boolean isChecked() {
								return Aplicacion.instance.config.fillEnabled;
							}
						});
						subItems.add(nightItem3);
					}

					@Override
					public boolean isAvailable() {
						return true;
					}

				}


		};
	}

	/**
	 * Returns the array itself, so changes made by a caller reach this menu.
	 */
	public NavMenuItem[] getItems() {
		return items;
	}
}
