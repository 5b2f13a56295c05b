/*
 * Carries display values from producers to the UI, keyed by each DataKeys constant's integer id.
 * Listeners register per id. publishAll stores each field as the latest one for its key, then,
 * under the instance lock, builds one delivery per listener from a snapshot of that id's list. It
 * runs those deliveries after the lock is released: at once if the caller is on the main thread,
 * otherwise posted to the main looper. The many alias methods all funnel into publishAll or
 * isRegistered. The listener map and the last-field map are guarded only by this object's monitor.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Hub of the values shown in the dashboard and panels: producers (loggers, sensors, the map view)
 * fill a {@link DataField} and publish it; every listener registered for the field's key id gets
 * it on the UI thread. The last published field of each key is kept for late readers.
 */
public class DataRegistry {

	/** Receives the fields published for the key ids it registered. */
	public interface MetricListener {
		/**
		 * The argument is the same DataField instance the producer published, not a copy, so later
		 * changes the producer makes to it are visible to the listener.
		 */
		void onMetricUpdate(DataField field);
	}

	/** Listener form used by dialogs (a lambda on the field). */
	public interface DataListener extends MetricListener {
	}

	/**
	 * The displayable values. category 0 = general, 1 = route and navigation, 2 = external sensors
	 * (kept out of the upper dashboard slots). key is the preference key of the item's dashboard
	 * visibility, defaultValue its default.
	 */
	public enum DataKeys {
		/**
		 * Ids come from declaration order (NULO is 0, ALTITUD 1, and so on), so inserting or
		 * reordering constants shifts every later id. The preference key comes from the name, so
		 * it does not shift.
		 */
		NULO(0, R.string.dk_nulo, R.drawable.placeholder, false),
		ALTITUD(0, R.string.dk_altitud, R.drawable.altitude_, true),
		ALTURADEM(0, R.string.dk_alturadem, R.drawable.altitude_, false),
		VELOCIDAD(0, R.string.dk_velocidad, R.drawable.speed_, true),
		DISTANCIA_RECORRIDA(0, R.string.dk_distancia_recorrida, R.drawable.current_track_distance, true),
		TIEMPO_GRABANDO(0, R.string.dk_tiempo_grabando, R.drawable.dash_time_recording_track, true),
		MAPA(0, R.string.dk_mapa, R.drawable.map_name, false),
		ZOOM(0, R.string.dk_zoom, R.drawable.map_name, false),
		COORDENADAS(0, R.string.dk_coordenadas, R.drawable.latlon, false),
		COORDENADAS_LAT(0, R.string.dk_coordenadas_lat, R.drawable.dash_lat, false),
		COORDENADAS_LON(0, R.string.dk_coordenadas_lon, R.drawable.dash_lon, false),
		DECLINACION_MAGNETICA(0, R.string.dk_declinacion_magnetica, R.drawable.compass_bearing, false),
		DECLINACION_CUADRICULA(0, R.string.dk_declinacion_cuadricula, R.drawable.compass_bearing, false),
		DECLINACION_CUADRICULA_UTM(0, R.string.dk_declinacion_cuadricula_utm, R.drawable.compass_bearing, false),
		CONVERGENCIA_CUADRICULA(0, R.string.dk_convergencia_cuadricula, R.drawable.compass_bearing, false),
		CONVERGENCIA_CUADRICULA_UTM(0, R.string.dk_convergencia_cuadricula_utm, R.drawable.compass_bearing, false),
		FINEZA(0, R.string.dk_fineza, R.drawable.fineza_, false),
		VELOCIDAD_VERTICAL(0, R.string.dk_velocidad_vertical, R.drawable.speed_v, false),
		VELOCIDAD_MEDIA_VERTICAL(0, R.string.dk_velocidad_media_vertical, R.drawable.speed_v, false),
		ALTURA_TERMICA(0, R.string.dk_altura_termica, R.drawable.altitude_up, false),
		ETA(1, R.string.dk_eta, R.drawable.eta_, false),
		ETE(1, R.string.dk_ete, R.drawable.ete_, false),
		ETA_FINAL(1, R.string.dk_eta_final, R.drawable.eta_tot, false),
		ETE_FINAL(1, R.string.dk_ete_final, R.drawable.ete_tot, false),
		VMG(1, R.string.dk_vmg, R.drawable.speed_, false),
		XTE(1, R.string.dk_xte, R.drawable.distance_to_target, false),
		RETRASO(1, R.string.dk_retraso, R.drawable.delay_, false),
		WPT(1, R.string.dk_wpt, R.drawable.dash_wpt_name, false),
		PORCENTAJE_RUTA(1, R.string.dk_porcentaje_ruta, R.drawable.completed_, false),
		RUTA(1, R.string.dk_ruta, R.drawable.route_name, false),
		DISTANCIA_DESTINO(1, R.string.dk_distancia_destino, R.drawable.distance_to_target_tot, false),
		RUMBO_DESTINONORTEVERDADERO(1, R.string.dk_rumbo_destinonorteverdadero, R.drawable.bearing_to_target, false),
		RUMBO_DESTINOMAGNETICO(1, R.string.dk_rumbo_destinomagnetico, R.drawable.bearing_to_target, false),
		FINEZA_FINAL(1, R.string.dk_fineza_final, R.drawable.fineza_, false),
		FINEZA_SIGUIENTE(1, R.string.dk_fineza_siguiente, R.drawable.fineza_, false),
		ESCALATOR_DISTANCIA_PENDIENTE(1, R.string.dk_escalator_distancia_pendiente, R.drawable.slope_, false),
		ESCALATOR_DISTANCIA_TRAMO(1, R.string.dk_escalator_distancia_tramo, R.drawable.slope_, false),
		ESCALATOR_INC_ALT_PENDIENTE(1, R.string.dk_escalator_inc_alt_pendiente, R.drawable.slope_, false),
		ESCALATOR_PENDIENTE_ACTUAL(1, R.string.dk_escalator_pendiente_actual, R.drawable.slope_, false),
		ESCALATOR_PENDIENTE_MEDIA_TRAMO(1, R.string.dk_escalator_pendiente_media_tramo, R.drawable.slope_meta, false),
		ETE_NEXTPOI(1, R.string.dk_ete_nextpoi, R.drawable.ete_, false),
		DISTANCIA_NEXTPOI(1, R.string.dk_distancia_nextpoi, R.drawable.distance_to_target, false),
		RUMBO_NEXTPOINORTEVERDADERO(1, R.string.dk_rumbo_nextpoinorteverdadero, R.drawable.bearing_to_target, false),
		PULSO(2, R.string.dk_pulso, R.drawable.heart_rate, false),
		PULSO_KAR(2, R.string.dk_pulso_kar, R.drawable.heart_rate, false),
		PULSO_MIN(2, R.string.dk_pulso_min, R.drawable.min_heart, false),
		PULSO_MAX(2, R.string.dk_pulso_max, R.drawable.max_heart, false),
		PULSO_MED(2, R.string.dk_pulso_med, R.drawable.avg_heart, false),
		PULSO_MED_KAR(2, R.string.dk_pulso_med_kar, R.drawable.avg_heart, false),
		CALORIAS(2, R.string.dk_calorias, R.drawable.heart_rate, false),
		ANTVELO(2, R.string.dk_antvelo, R.drawable.speed_, false),
		ANTDIST(2, R.string.dk_antdist, R.drawable.current_track_distance, false),
		ANTSTRIDES(2, R.string.dk_antstrides, R.drawable.running, false),
		ANTCADENCE(2, R.string.dk_antcadence, R.drawable.running, false),
		TEMPERATURA_ANT(2, R.string.dk_temperatura_ant, R.drawable.botones_tempe, false),
		ANT_BIKE_CADENCE(2, R.string.dk_ant_bike_cadence, R.drawable.botones_bicycle, false),
		ANT_BIKE_TICKS(2, R.string.dk_ant_bike_ticks, R.drawable.botones_bicycle, false),
		ANT_POWER(2, R.string.dk_ant_power, R.drawable.botones_bicycle, false),
		ANT_TORQUE(2, R.string.dk_ant_torque, R.drawable.botones_bicycle, false),
		ANT_POWER_TOT(2, R.string.dk_ant_power_tot, R.drawable.botones_bicycle, false),
		ANT_TORQUE_TOT(2, R.string.dk_ant_torque_tot, R.drawable.botones_bicycle, false),
		ANT_SDM_BATERIA(2, R.string.dk_ant_sdm_bateria, R.drawable.monitor_battery, false),
		ANT_BIKE_BATERIA(2, R.string.dk_ant_bike_bateria, R.drawable.monitor_battery, false),
		ANT_TEMP_BATERIA(2, R.string.dk_ant_temp_bateria, R.drawable.monitor_battery, false),
		CSCCADENCE_T1(2, R.string.dk_csccadence_t1, R.drawable.botones_bicycle, false),
		CSCCADENCE_T2(2, R.string.dk_csccadence_t2, R.drawable.botones_bicycle, false),
		CYCLEPOWER_T1(2, R.string.dk_cyclepower_t1, R.drawable.botones_bicycle, false),
		CYCLEPOWER_T2(2, R.string.dk_cyclepower_t2, R.drawable.botones_bicycle, false),
		CYCLEPOWER(2, R.string.dk_cyclepower, R.drawable.botones_bicycle, false),
		CYCLETORQUE(2, R.string.dk_cycletorque, R.drawable.botones_bicycle, false),
		CYCLEMAX_FORCE(2, R.string.dk_cyclemax_force, R.drawable.botones_bicycle, false),
		CYCLEMIN_FORCE(2, R.string.dk_cyclemin_force, R.drawable.botones_bicycle, false),
		CYCLEMAX_TORQUE(2, R.string.dk_cyclemax_torque, R.drawable.botones_bicycle, false),
		CYCLEMIN_TORQUE(2, R.string.dk_cyclemin_torque, R.drawable.botones_bicycle, false),
		CYCLEACCUM_ENERGY(2, R.string.dk_cycleaccum_energy, R.drawable.botones_bicycle, false),
		TEMPERATURA_BT(2, R.string.dk_temperatura_bt, R.drawable.botones_tempe, false),
		HUMEDAD_RELATIVA_BT(2, R.string.dk_humedad_relativa_bt, R.drawable.botones_tempe, false),
		BATERIA_BT(2, R.string.dk_bateria_bt, R.drawable.monitor_battery, false),
		BAROMETRO_BT(2, R.string.dk_barometro_bt, R.drawable.baro, false),
		TPMS_P1(2, R.string.dk_tpms_p1, R.drawable.botones_tires, false),
		TPMS_P2(2, R.string.dk_tpms_p2, R.drawable.botones_tires, false),
		TPMS_P3(2, R.string.dk_tpms_p3, R.drawable.botones_tires, false),
		TPMS_P4(2, R.string.dk_tpms_p4, R.drawable.botones_tires, false),
		TPMS_T1(2, R.string.dk_tpms_t1, R.drawable.botones_tires, false),
		TPMS_T2(2, R.string.dk_tpms_t2, R.drawable.botones_tires, false),
		TPMS_T3(2, R.string.dk_tpms_t3, R.drawable.botones_tires, false),
		TPMS_T4(2, R.string.dk_tpms_t4, R.drawable.botones_tires, false),
		DBS(2, R.string.dk_dbs, R.drawable.botones_vario, false),
		DBT(2, R.string.dk_dbt, R.drawable.botones_vario, false),
		AWS(2, R.string.dk_aws, R.drawable.botones_weather, false),
		AWA(2, R.string.dk_awa, R.drawable.botones_weather, false),
		TWS(2, R.string.dk_tws, R.drawable.botones_weather, false),
		TWA(2, R.string.dk_twa, R.drawable.botones_weather, false),
		HDM(2, R.string.dk_hdm, R.drawable.compass_bearing, false);

		/**
		 * id is the lookup key in the registry's listener map, and register and unregister receive
		 * it as a plain int.
		 */
		public final int id;
		/**
		 * field and label copy id and labelRes. descRes is always 0 and hasSubtexts is always
		 * false for every constant.
		 */
		public final int field;
		public final int category;
		public final int labelRes;
		public final int label;
		public final int iconRes;
		public final int descRes;
		public final String key;
		public final boolean defaultValue;
		public final boolean hasSubtexts;

		DataKeys(int category, int labelRes, int iconRes, boolean defaultValue) {
			this.id = ordinal();
			this.field = this.id;
			this.category = category;
			this.labelRes = labelRes;
			this.label = labelRes;
			this.iconRes = iconRes;
			this.descRes = 0;
			// Built from the constant's name, for example VELOCIDAD gives "dash_velocidad".
			// Locale.US keeps the lowercasing independent of the device locale, so a dotless i
			// cannot appear in the key.
			this.key = "dash_" + name().toLowerCase(java.util.Locale.US);
			this.defaultValue = defaultValue;
			this.hasSubtexts = false;
		}
	}

	/** Keys of the route tracker's fields (same values as {@link DataKeys}). */
	public interface DataKey {
		/**
		 * These are the very enum instances from DataKeys, not copies, so == comparisons and map
		 * lookups match across both names.
		 */
		DataKeys ETA = DataKeys.ETA;
		DataKeys ETE = DataKeys.ETE;
		DataKeys ETA_FINAL = DataKeys.ETA_FINAL;
		DataKeys ETE_FINAL = DataKeys.ETE_FINAL;
		DataKeys VMG = DataKeys.VMG;
		DataKeys XTE = DataKeys.XTE;
		DataKeys RETRASO = DataKeys.RETRASO;
		DataKeys WPT = DataKeys.WPT;
		DataKeys PORCENTAJE_RUTA = DataKeys.PORCENTAJE_RUTA;
		DataKeys RUTA = DataKeys.RUTA;
		DataKeys DISTANCIA_DESTINO = DataKeys.DISTANCIA_DESTINO;
		DataKeys RUMBO_DESTINONORTEVERDADERO = DataKeys.RUMBO_DESTINONORTEVERDADERO;
		DataKeys RUMBO_DESTINOMAGNETICO = DataKeys.RUMBO_DESTINOMAGNETICO;
		DataKeys FINEZA_FINAL = DataKeys.FINEZA_FINAL;
		DataKeys FINEZA_SIGUIENTE = DataKeys.FINEZA_SIGUIENTE;
		DataKeys ESCALATOR_DISTANCIA_PENDIENTE = DataKeys.ESCALATOR_DISTANCIA_PENDIENTE;
		DataKeys ESCALATOR_DISTANCIA_TRAMO = DataKeys.ESCALATOR_DISTANCIA_TRAMO;
		DataKeys ESCALATOR_INC_ALT_PENDIENTE = DataKeys.ESCALATOR_INC_ALT_PENDIENTE;
		DataKeys ESCALATOR_PENDIENTE_ACTUAL = DataKeys.ESCALATOR_PENDIENTE_ACTUAL;
		DataKeys ESCALATOR_PENDIENTE_MEDIA_TRAMO = DataKeys.ESCALATOR_PENDIENTE_MEDIA_TRAMO;
	}

	/**
	 * One value of a key, as texts: prefix, value (main part), its fractional part (text and
	 * detail, fraction or decimals, extra), a zone label and the unit (unit, units, label or
	 * suffix). toString() joins the parts that are set.
	 */
	public static class DataField {
		/**
		 * key, kind and active are all set to the constructor's argument and cannot change
		 * afterwards.
		 */
		public final DataKeys key;
		public final DataKeys kind;
		public final DataKeys active;
		/**
		 * value, topText and bottomText start as empty strings. The other texts start as null, and
		 * toString skips null parts.
		 */
		public String value = "";
		public String text;
		public String detail;
		public String fraction;
		public String decimals;
		public String extra;
		public String zoneLabel;
		public String prefix;
		public String suffix;
		public String unit;
		public String units;
		public String label;
		public String topText = "";
		public String bottomText = "";
		/**
		 * reset sets changed when the colour goes from non-zero back to 0. publishAll then turns
		 * changed into colorChanged and clears changed.
		 */
		public int color;
		public boolean colorChanged;
		public boolean changed;

		public DataField(DataKeys key) {
			this.key = key;
			this.kind = key;
			this.active = key;
		}

		/** Drops the value parts; the unit and label stay. */
		public void clear() {
			// Only the value parts are touched. prefix, suffix, unit, units, label, topText,
			// bottomText and color keep their values.
			value = "";
			text = null;
			detail = null;
			fraction = null;
			decimals = null;
			extra = null;
			zoneLabel = null;
		}

		/** Drops the value parts and the colour. */
		public void reset() {
			clear();
			// changed is raised only if there was a colour to drop, so resetting a field whose
			// colour is already 0 leaves changed unset.
			if (color != 0) {
				color = 0;
				changed = true;
			}
		}

		@Override
		public String toString() {
			// Parts are joined with no separators, in this fixed order. For example, value "12",
			// decimals ".5" and unit "km" give "12.5km".
			StringBuilder sb = new StringBuilder();
			append(sb, prefix);
			append(sb, value);
			append(sb, text);
			append(sb, detail);
			append(sb, fraction);
			append(sb, decimals);
			append(sb, extra);
			append(sb, zoneLabel);
			append(sb, unit);
			append(sb, units);
			append(sb, label);
			append(sb, suffix);
			return sb.toString();
		}

		private static void append(StringBuilder sb, String s) {
			if (s != null) sb.append(s);
		}
	}

	/**
	 * Maps a key id to its listeners in registration order. unregister removes a list once it
	 * becomes empty.
	 */
	private final HashMap<Integer, List<MetricListener>> listeners = new HashMap<>();
	/**
	 * Holds the published object itself, so getField shows any later changes the producer makes to
	 * that field.
	 */
	private final HashMap<DataKeys, DataField> lastFields = new HashMap<>();
	/**
	 * Bound to the main looper, so posted deliveries always run on the UI thread, whichever thread
	 * published.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public DataRegistry() {
	}

	/**
	 * Registering the same listener twice for one id is ignored (checked with equals), so it
	 * receives each update only once.
	 */
	public synchronized void register(MetricListener listener, int id) {
		List<MetricListener> list = listeners.get(id);
		if (list == null) {
			list = new ArrayList<>();
			listeners.put(id, list);
		}
		if (!list.contains(listener)) list.add(listener);
	}

	/**
	 * Unknown ids or listeners are ignored. Dropping the empty list keeps isRegistered false for
	 * that id.
	 */
	public synchronized void unregister(MetricListener listener, int id) {
		List<MetricListener> list = listeners.get(id);
		if (list != null) {
			list.remove(listener);
			if (list.isEmpty()) listeners.remove(id);
		}
	}

	/**
	 * Each id is registered separately. An empty ids array does nothing.
	 */
	public void registerListener(MetricListener listener, int... ids) {
		for (int id : ids) register(listener, id);
	}

	/**
	 * Each id goes through unregister, so ids the listener never registered are skipped without
	 * error.
	 */
	public void unregisterListener(MetricListener listener, int... ids) {
		for (int id : ids) unregister(listener, id);
	}

	/** The last field published for the key, or null. */
	public synchronized DataField getField(DataKeys key) {
		return lastFields.get(key);
	}

	/** True while some listener shows the key: producers skip the work of unseen values. */
	public synchronized boolean isRegistered(DataKeys key) {
		// Looks the key up by its ordinal-based id, the same number listeners were registered
		// with.
		List<MetricListener> list = listeners.get(key.id);
		return list != null && !list.isEmpty();
	}

	/**
	 * isActive, isDirty, isVisible, isEnabled and contains all return exactly what isRegistered
	 * returns.
	 */
	public boolean isActive(DataKeys key) {
		return isRegistered(key);
	}

	public boolean isDirty(DataKeys key) {
		return isRegistered(key);
	}

	public boolean isVisible(DataKeys key) {
		return isRegistered(key);
	}

	public boolean isEnabled(DataKeys key) {
		return isRegistered(key);
	}

	public boolean contains(DataKeys key) {
		return isRegistered(key);
	}

	/** Stores the fields and hands them to their listeners on the UI thread. */
	public void publishAll(DataField... fields) {
		// Deliveries are collected while the lock is held and run after it is released, so
		// listener code never runs while holding this registry's monitor.
		final List<Runnable> deliveries = new ArrayList<>();
		synchronized (this) {
			for (final DataField field : fields) {
				// Null entries are skipped, so publishAll(a, null) still publishes a.
				if (field == null) continue;
				// colorChanged is set here and never cleared by the registry. Clearing changed
				// means the same change is not seen again on a later publish.
				if (field.changed) {
					field.colorChanged = true;
					field.changed = false;
				}
				// Stored before the listener check, so getField returns the field even when nobody
				// is listening for its key.
				lastFields.put(field.key, field);
				List<MetricListener> list = listeners.get(field.key.id);
				if (list == null) continue;
				// Iterates over a copy, so a listener registering or unregistering during a later
				// delivery does not affect this round's list.
				for (final MetricListener l : new ArrayList<>(list)) {
					deliveries.add(() -> l.onMetricUpdate(field));
				}
			}
		}
		// If there are no listeners for any of the fields, nothing is posted or run. The fields
		// are still stored.
		if (deliveries.isEmpty()) return;
		Runnable all = () -> {
			for (Runnable r : deliveries) r.run();
		};
		// When called on the main thread, listeners have run before publishAll returns. From other
		// threads they run later, as one posted batch in field order.
		if (Looper.myLooper() == Looper.getMainLooper()) all.run();
		else handler.post(all);
	}

	/**
	 * publish, update, updateAll, updatePair, publishPair, broadcast, markDirty and markDirtyAll
	 * all just call publishAll with their arguments.
	 */
	public void publish(DataField field) {
		publishAll(field);
	}

	public void update(DataField... fields) {
		publishAll(fields);
	}

	public void updateAll(DataField... fields) {
		publishAll(fields);
	}

	public void updatePair(DataField a, DataField b) {
		publishAll(a, b);
	}

	public void publishPair(DataField a, DataField b) {
		publishAll(a, b);
	}

	public void broadcast(DataField... fields) {
		publishAll(fields);
	}

	public void markDirty(DataField field) {
		publishAll(field);
	}

	public void markDirtyAll(DataField... fields) {
		publishAll(fields);
	}
}
