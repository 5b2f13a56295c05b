/*
 * Extends Track so that it keeps one segment per string tag, looked up through a map. The segment
 * tagged with the receptor string from resources serves as the current segment.
 */
package com.obdera.oruxmaps.mapas;

import android.location.Location;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.actividades.AppStatus;

import java.util.HashMap;

public class Track2 extends Track {
	public static final int MAXPUNTOS = 1000;
	private String receptorr;
	private HashMap<String, TrackSeg2> segs;

	public Track2() {
		super();
		receptorr = AppStatus.getInstance().getString(R.string.receptor);
		segs = new HashMap<String, TrackSeg2>();
	}

	@Override
	public void init() {
		TrackSeg2 seg = anyadeSegmento(receptorr);
		segs.put(receptorr, seg);
	}

	/**
	 * Always appends a new segment, but the map keeps the first segment registered for each tag,
	 * so getSegmento returns that first one for a repeated tag. trkActual changes only for the
	 * receptor tag.
	 */
	public TrackSeg2 anyadeSegmento(String tag) {
		TrackSeg2 ts = new TrackSeg2();
		ts.tag = tag;
		try {
			cierreSegementos.writeLock().lock();
			ts.name = tag;
			segmentos.add(ts);
		} finally {
			cierreSegementos.writeLock().unlock();
		}
		if (!segs.containsKey(tag))
			segs.put(tag, ts);
		if (receptorr.equals(tag))
			trkActual = ts;
		ts.timeStart = System.currentTimeMillis();
		return ts;
	}

	public TrackSeg2 getSegmento(String tag) {
		return segs.get(tag);
	}

	public class TrackSeg2 extends Track.TrackSeg {
		public Location coordActualesGPS, coordPasadasGPSAltitud, coordPasadasGPS;
		public Location fix;
		public String tag;
		public long lastPointSaved;
	}

}
