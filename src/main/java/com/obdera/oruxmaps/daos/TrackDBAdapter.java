/*
 * Stores tracks, their segments and points, points of interest, media attachments, OSM tags,
 * per-track JSON bundles and folder lists in one SQLite file, and rebuilds the in-memory objects
 * from it. Most public methods bracket their work with openDb and closeDb, which share one
 * database handle and a nesting counter, so methods can call each other while the file closes only
 * when the outermost caller finishes. Writes that touch several tables run inside a transaction.
 * Helpers such as deleteTrackData, saveTrackChildren, readTrack and addTrackPois use the shared
 * handle directly and expect the caller to have opened it. Reads go through readTrack and readPoi,
 * which read cursor columns by position, so the column arrays passed to the queries must keep
 * their order. Most failures are caught, reported through the err_sqlite message and turned into
 * -1, false, null or an empty list.
 */
package com.obdera.oruxmaps.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.modelo.utils.SlopeSegment;
import com.obdera.oruxmaps.utilidades.MapStringEntry;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kotlin.jvm.internal.DefaultConstructorMarker;

import unnamed.TimestampSeries;
import unnamed.BundleTypeAdapterFactory;
import unnamed.AppConstants;
import unnamed.TrackPoint;
import unnamed.CollectionUtils;
import unnamed.SensorTrackPoint;
import unnamed.TrackProcessor;
import unnamed.FloatArrayCodec;
import unnamed.AppConfig;
import unnamed.WidgetStyle;
import unnamed.MediaItem;
import unnamed.PolylineShape;
import unnamed.PoiIdUtils;
import unnamed.SegmentState;
import unnamed.DatabaseHelper;
import unnamed.GeoPoint;
import unnamed.Track;
import unnamed.GeoUtils;
import unnamed.HiddenPoi;
import unnamed.GeocachePoi;
import unnamed.IbpInfo;
import unnamed.MapOverlayItem;
import unnamed.SampleSeries;
import unnamed.StringUtils2;
import unnamed.MapInfo;
import unnamed.Waypoint;
import unnamed.ElevationProfile;

/**
 * Normally reached through sharedInstance. Constructing an instance runs the schema version check,
 * and the upgrade if needed, against the file at dbPath.
 */
public class TrackDBAdapter {

    /**
     * Handle shared by every method. openDb replaces it whenever the nesting counter is zero, so a
     * reference to it must not be kept across a closeDb that could end the last open.
     */
    public SQLiteDatabase database;

    // contador de aperturas; la bd se cierra cuando llega a 0
    public int openCount;

    /**
     * Set once by the String constructor before the version check, which needs it to open the
     * file.
     */
    public final String dbPath;

    /**
     * Delegates to the no-argument constructor, which builds the default path. InstanceHolder
     * calls it with a null marker.
     */
    public TrackDBAdapter(DefaultConstructorMarker marker) {
        this();
    }

    /**
     * Returns the single instance held by InstanceHolder. That instance is created during class
     * initialization, which the JVM runs once, on the first call. The constructor's version check
     * and upgrade run at that moment.
     */
    public static TrackDBAdapter sharedInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Nesting open. At count 0 it first calls closeDb, which closes any handle still open while
     * the count is 0, then opens the file read-write and sets the count to 1. At a higher count it
     * only increments. For example, saveTrack opens (count 1), then calls insertPoi, which opens
     * (2) and closes (1), so the handle stays open for the outer transaction. If opening fails,
     * createDb builds the file and does the increment itself; if createDb also fails, its
     * exception reaches the caller.
     */
    public final synchronized void openDb() {
        if (openCount == 0) {
            closeDb();
            try {
                database = SQLiteDatabase.openDatabase(dbPath, null,
                        SQLiteDatabase.OPEN_READWRITE);
                openCount++;
            } catch (SQLiteException e) {
                // se va a crear la bd
                createDb();
            }
        } else openCount++;
    }

    /**
     * Decrements without going below 0 and closes the handle when the count reaches 0. Every
     * openDb needs exactly one matching closeDb, which is why callers put it in finally. A missing
     * close keeps the count above 0, so the file stays open.
     */
    public final synchronized void closeDb() {
        if (openCount > 0) openCount--;
        if (openCount == 0 && database != null
                && database.isOpen()) {
            database.close();
        }
    }

    /**
     * Al hacer el insert automaticamente recibira un id de pista
     *
     * @return si falla el insert del track devuelve -1
     */
    public synchronized long insertTrack(Track track) {
        // The track row, segments, points and markers share one transaction, so an exception rolls
        // all of them back together. The outer catch only shows the error message.
        try {
            openDb();
            try {
                database.beginTransaction();
                ContentValues initialValues = buildTrackValues(track);
                // Insert it into the database.
                track.trackId = database.insert("tracks", null, initialValues);

                // error!
                if (track.trackId == -1) {
                    // A failed track insert leaves the id at -1. The empty transaction is
                    // committed and -1 is returned before any child rows are written.
                    database.setTransactionSuccessful();
                    return track.trackId;
                }

                // When jumpOnClick is set, the points go through TrackProcessor with kernelSize
                // before they are stored, so the stored points are the processed ones. Listeners
                // are then told the track changed.
                AppConfig c = Aplicacion.instance.config;
                if (c.jumpOnClick) {
                    TrackProcessor.process(track, c.kernelSize);
                    track.notifyChanged();
                }

                // segmentos
                for (PolylineShape seg : track.getSegments()) {
                    // Empty segments get no row at all, and their id is left as it was.
                    if (seg.size() == 0) continue;
                    initialValues = buildSegmentValues(track, seg);

                    // The new row id becomes seg.id, which the point rows below reference through
                    // trkptseg.
                    seg.id = database.insert("segments", null, initialValues);

                    try {
                        // puntos
                        List<TrackPoint> tpts = seg.getPoints();
                        for (TrackPoint tpt : tpts) {
                            // The ContentValues built for the segment is reused here. Clearing it
                            // drops the segment columns before each point's values are put in.
                            initialValues.clear();
                            initialValues.put("trkptlat", tpt.lat);
                            initialValues.put("trkptlon", tpt.lon);
                            initialValues.put("trkptalt", tpt.altitude);
                            // A time of zero is left out, so the column stays NULL rather than 0.
                            if (tpt.time != 0)
                                initialValues.put("trkpttime", tpt.time);
                            initialValues.put("trkptseg", seg.id);
                            // Only points carrying sensor data get the trkptsen blob, encoded from
                            // values and times by FloatArrayCodec. readTrack decodes it and
                            // rebuilds a SensorTrackPoint.
                            if (tpt instanceof SensorTrackPoint && ((SensorTrackPoint) tpt).hasSensors()) {
                                initialValues.put("trkptsen", FloatArrayCodec.encode(((SensorTrackPoint) tpt).getSensorValues(), ((SensorTrackPoint) tpt).getSensorTimes()));
                            }
                            database.insert("trackpoints", null, initialValues);
                        }
                    } finally {
                        // Runs even when an insert throws, pairing each getPoints call here with
                        // one unlockRead.
                        seg.unlockRead();
                    }
                    // Marks every point as stored, so a later saveTrack appends only points added
                    // after this.
                    seg.savedPointCount = seg.size();
                }
                int cont = 0;
                // Markers are stored as new rows owned by this track. trackId -1 makes
                // buildPoiValues assign a fresh id, old links and the server id are cleared, and
                // cont gives each marker its position.
                for (MapOverlayItem poi : track.getMarkers()) {
                    poi.sourceId = track.trackId;
                    poi.trackId = -1;
                    poi.parentId = -1;
                    poi.pointIds = new long[0];
                    insertPoiWith(poi, cont++, database);
                }
                // false because a freshly inserted track has no earlier media rows to delete.
                saveTrackChildren(track, false);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
        } finally {
            closeDb();
        }
        return track.trackId;
    }

    /**
     * Maps Track fields onto tracks columns whose names differ: color goes into tracktipo, group
     * into trackfolder, category into trackciudad, author into trackpais, filePath into trackuser,
     * checksum into trackdir and typeId into trackdificultad. readTrack reads the same columns
     * back by position, so both must change together. trackestado is always written as 0.
     */
    public final ContentValues buildTrackValues(Track track) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("trackname", track.getBaseName());
        initialValues.put("trackdescr", track.getDescription());
        initialValues.put("trackfechaini", track.getCreatedDate().getTime());
        initialValues.put("tracktipo", track.color);
        initialValues.put("trackestado", 0);
        initialValues.put("trackfolder", track.group);
        initialValues.put("trackciudad", track.category);
        initialValues.put("trackpais", track.author);
        initialValues.put("trackidserver", track.lastSavedId);
        initialValues.put("trackuser", track.filePath);
        initialValues.put("trackstrav", track.revision);
        initialValues.put("trackuserid", track.parentId);
        initialValues.put("trackdificultad", track.typeId);
        initialValues.put("trackdir", track.checksum);
        IbpInfo ibp = track.getTrackInfo();
        if (ibp != null) {
            // mod and modExtra share one column, joined by #-#. For mod A and modExtra B it stores
            // A#-#B; with no modExtra it stores just A.
            initialValues.put("trackibpmod", ibp.mod
                    + (ibp.modExtra != null ? "#-#" + ibp.modExtra : ""));
            initialValues.put("trackibpref", ibp.ref);
        }

        // The first point's position goes into tracklat and tracklon, which readTrack loads into
        // minGap and maxGap. A track with no points leaves both columns out.
        GeoPoint gp = track.getFirstPoint();
        if (gp != null) {
            initialValues.put("tracklat", gp.latitude);
            initialValues.put("tracklon", gp.longitude);
        }
        initialValues.put("trackcoef", track.scale);
        return initialValues;
    }

    /**
     * Writes raw bytes into the tracktb column of one row; getTrackBlob returns them unchanged.
     */
    public synchronized void updateTrackBlob(long trackId, byte[] data) {
        try {
            openDb();
            ContentValues values = new ContentValues();
            values.put("tracktb", data);
            database.update("tracks", values, "_id=" + trackId, null);
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
        } finally {
            closeDb();
        }
    }

    /**
     * Inserts one poi using its own open and close, then returns poi.trackId, which buildPoiValues
     * has assigned or kept. On failure the message is shown and the id is returned as it stands.
     */
    public synchronized long insertPoi(MapOverlayItem poi, int order) {
        try {
            openDb();
            insertPoiWith(poi, order, database);
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
        } finally {
            closeDb();
        }
        return poi.trackId;
    }

    /**
     * Writes the poi row, then OSM data for type 91 MapInfo items, then one ext row per media item
     * keyed by the poi id, with exttrack set to the group's track id or -1. HiddenPoi items write
     * nothing. The caller owns opening the handle and any transaction.
     */
    public final void insertPoiWith(MapOverlayItem poi, int order, SQLiteDatabase db) {
        if (poi instanceof HiddenPoi) return;
        ContentValues vals = buildPoiValues(poi, order);
        db.insert("pois", null, vals);

        // Only type 91 MapInfo items carry OSM data, the same condition updatePoiInto and readPoi
        // use.
        if (poi instanceof MapInfo && poi.zoomLevel == 91)
            saveOsmData((MapInfo) poi, db);
        // componentes

        if (!poi.getItems().isEmpty()) {
            for (MediaItem ext : poi.getItems()) {
                db.insert("ext", null, buildExtValues(poi.trackId, poi.group == null ? -1 : poi.group.trackId, ext));
            }
        }
    }

    /**
     * Wraps all inserts in one transaction. Each insertPoi opens and closes again, which only
     * moves the counter, so the rows commit together. Not synchronized itself; insertPoisQuietly
     * calls it while holding the adapter lock.
     */
    public final void insertPois(List<MapOverlayItem> pois) {
        try {
            openDb();
            database.beginTransaction();
            int cont = 0;
            for (MapOverlayItem poi : pois)
                insertPoi(poi, cont++);

            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
            closeDb();
        }
    }

    /**
     * updatePoi: actualiza nombre y descripcion del poi
     */
    public synchronized void updatePoi(MapOverlayItem poi) {
        // Only poiname and poidescr change; _id is set to the value it already has.
        try {
            openDb();
            ContentValues args = new ContentValues();
            args.put("_id", poi.trackId);
            args.put("poidescr", poi.getDescription());
            args.put("poiname", poi.getTitle());
            args.put("_id", poi.trackId);
            database.update("pois", args, "_id=" + poi.trackId, null);
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
        } finally {
            closeDb();
        }
    }

    /**
     * updateTrack: actualiza nombre descripcion del track
     */
    public synchronized void updateTrack(final Track track) {
        // Only trackname and trackdescr change. Segments, points and the other header columns are
        // left as they are.
        try {
            openDb();
            ContentValues args = new ContentValues();
            args.put("_id", track.trackId);
            args.put("trackdescr", track.getDescription());
            args.put("trackname", track.getBaseName());
            args.put("_id", track.trackId);
            database.update("tracks", args, "_id=" + track.trackId, null);
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
        } finally {
            closeDb();
        }
    }

    /**
     * Updates display fields only: name, description, colors, stroke width, fill flag and label.
     * Statistics and points are untouched.
     */
    public synchronized void updateSegment(PolylineShape segment) {
        try {
            openDb();
            ContentValues args = new ContentValues();
            args.put("_id", segment.id);

            args.put("segdescr", segment.getDescription());
            args.put("segname", segment.getNameOrEmpty());
            args.put("segcolor", segment.strokeColor);
            args.put("segskmlfold", segment.label);
            args.put("segfillColor", segment.fillColor);
            args.put("segfill", segment.filled);
            args.put("segstroke", segment.strokeWidth);
            args.put("_id", segment.id);

            database.update("segments", args, "_id=" + segment.id, null);
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
        } finally {
            closeDb();
        }
    }

    /**
     * Removes the poi row and everything keyed by its id: OSM header and tags, media rows and
     * track links. The five deletes are not wrapped in a transaction.
     */
    public synchronized boolean deletePoi(long poiId) {
        try {
            openDb();
            String where = "_id=" + poiId;
            database.delete("pois", where, null);
            database.delete("poi_osm", "_id=" + poiId, null);
            database.delete("osmtags", "_id=" + poiId, null);
            database.delete("ext", "extpoi=" + poiId, null);
            database.delete("tracks_wpts", "wpt=" + poiId, null);
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            return false;
        } finally {
            closeDb();
        }
        return true;
    }

    /**
     * Adds a tracks_wpts row for every poi and track pair, except the track that already owns the
     * poi through poitrack, so getPoisOfTrack does not list it twice. Empty lists return true
     * without opening the database. Example: two pois and tracks {5, 7}, where the first poi
     * belongs to 5, give three rows.
     */
    public synchronized boolean linkPoisToTracks(List<MapOverlayItem> pois, List<Long> tracks) {
        if (pois.isEmpty()) return true;
        if (tracks.isEmpty()) return true;
        try {
            openDb();
            try {
                database.beginTransaction();
                ContentValues values = new ContentValues();
                for (MapOverlayItem poi : pois) {
                    for (Long trk : tracks) {
                        if (trk == poi.sourceId) continue;
                        values.clear();
                        values.put("trk", trk);
                        values.put("wpt", poi.trackId);
                        // An exception from one insert is swallowed, so the remaining pairs are
                        // still tried within the same transaction.
                        try {
                            database.insert("tracks_wpts", null, values);
                        } catch (Exception e) {
                        }
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            return false;
        } finally {
            closeDb();
        }
        return true;
    }

    /**
     * Deletes every link of each poi, whatever the track. The poi rows and their poitrack owner
     * stay.
     */
    public synchronized boolean unlinkPois(List<MapOverlayItem> pois) {
        if (pois.isEmpty()) return true;
        try {
            openDb();
            try {
                database.beginTransaction();
                for (MapOverlayItem poi : pois) {
                    database.delete("tracks_wpts", "wpt=" + poi.trackId, null);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            return false;
        } finally {
            closeDb();
        }
        return true;
    }

    /**
     * Moves all pois of one type to type 0. For type 5 this builds UPDATE pois SET poitipo=0 WHERE
     * poitipo=5; Locale.US keeps the number in ASCII digits.
     */
    public synchronized boolean resetPoiType(int type) {
        try {
            openDb();
            database.execSQL(String.format(Locale.US, "UPDATE %s SET %s=0 WHERE %s=%d", "pois", "poitipo", "poitipo",
                    type));
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            return false;
        } finally {
            closeDb();
        }
        return true;
    }

    /**
     * Replaces the path of this poi's media row whose stored path equals originalUri exactly.
     * Errors are dropped without a message. openDb and closeDb still take the adapter lock,
     * although this method is not synchronized.
     */
    public void updateExtData(long poiId, String originalUri, String newPath) {
        try {
            openDb();
            ContentValues values = new ContentValues();
            values.put("extdata", newPath);
            database.update("ext", values, "extpoi=" + poiId + " AND extdata=?", new String[]{originalUri});
        } catch (Exception e) {
        } finally {
            closeDb();
        }
    }

    /**
     * Returns deleteTrackData's result, or false after a reported error.
     */
    public synchronized boolean deleteTrack(Track track, boolean checkPois) {
        try {
            openDb();
            return deleteTrackData(track, checkPois);
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
        } finally {
            closeDb();
        }
        return false;
    }

    /**
     * Removes only the JSON bundle row. There is no catch, so an error reaches the caller after
     * the handle is released.
     */
    public synchronized void deleteTrackBundle(Track track) {
        try {
            openDb();
            database.delete("track_bun", ("_id=" + track.trackId), null);
        } finally {
            closeDb();
        }
    }

    /**
     * Needs the handle already open. It runs its own transaction, which joins the caller's if one
     * is active. Rows go in this order: links and unlinked pois (when checkPois is set), each
     * segment's media and points, segments, heart rows, the track's media, then the track row.
     * Returns true only when the tracks row itself was deleted. The track id and every segment id
     * are reset, so a later save inserts everything anew.
     */
    public final boolean deleteTrackData(Track track, boolean checkPois) {
        try {
            boolean ret;
            database.beginTransaction();
            if (checkPois) {
                // solo borra los wpt que no pertenecen a otro track
                database.delete("tracks_wpts", "trk=" + track.trackId, null);

                // This track's links are already gone, so getPoisOfTrack returns only the pois
                // this track owns through poitrack.
                List<MapOverlayItem> pois = getPoisOfTrack(track, false);
                for (MapOverlayItem poi : pois) {
                    // otros tracks
                    Cursor c = null;
                    String wh = "wpt=" + poi.trackId;
                    try {
                        c = database
                                .query(true,
                                        "tracks_wpts",
                                        new String[]{"trk", "wpt"},
                                        wh, null,
                                        null, null, null, null);
                        // A poi still linked to another track is kept. Only pois with no remaining
                        // link lose their row, OSM data and media.
                        if (c.getCount() == 0) {
                            wh = "_id=" + poi.trackId;
                            database.delete("pois", wh, null);
                            database.delete("poi_osm", wh, null);
                            database.delete("osmtags", wh, null);
                            database.delete("ext", "extpoi=" + poi.trackId, null);
                        }
                    } catch (Exception e) {
                    } finally {
                        if (c != null) c.close();
                    }
                    // These are freshly loaded copies, not the objects in track.getMarkers(), so
                    // resetting them leaves the track's markers unchanged.
                    poi.trackId = -1;
                    poi.sourceId = -1;
                }
            } else {
                // Without checkPois the poi rows stay in the table, with poitrack still holding
                // the old track id. Only the in-memory markers are detached.
                for (MapOverlayItem poi : track.getMarkers()) {
                    poi.sourceId = -1;
                }
            }

            // segmentos
            Cursor c = null;
            try {
                c = database.query(true, "segments",
                        new String[]{"_id"}, "segtrack="
                                + track.trackId, null, null, null, null, null);
                int countRow = c.getCount();
                for (int cont = 0; cont < countRow; cont++) {
                    c.moveToNext();
                    long segId = c.getLong(0);
                    // puntos
                    database.delete("ext", "extpoi=" + (-segId), null);
                    database.delete("trackpoints", "trkptseg="
                            + segId, null);
                }
                for (PolylineShape segment : track
                        .getSegments()) {
                    // Every segment of the track is marked unsaved, so saving the track again
                    // inserts each one with all its points.
                    segment.id = -1;
                    segment.savedPointCount = 0;
                }

            } catch (Exception e) {
            } finally {
                if (c != null) c.close();
            }
            database.delete("segments", "segtrack=" + track.trackId,
                    null);
            // datos de sensores
            database.delete("heart", "hrtrack=" + track.trackId,
                    null);

            // borramos dependencias media
            database.delete("ext", "extpoi=" + (-16777215 - track.trackId), null);

            // tracks
            ret = database.delete("tracks", "_id=" + track.trackId,
                    null) > 0;
            // Track media live under extpoi -16777215 minus the track id; track 5, for example,
            // uses -16777220. The id is cleared only after every delete that needs it has run.
            track.trackId = -1;

            database.setTransactionSuccessful();
            return ret;
        } finally {
            database.endTransaction();
        }
    }

    // metodos relativos pois

    /**
     * getPoi: obtiene un poi por id
     */
    public synchronized MapOverlayItem getPoi(long id, boolean asWaypoint) {
        // Negative ids return null without a query; loadPoi opens and closes the database itself.
        MapOverlayItem poi = null;
        if (id > -1)
            try {
                poi = loadPoi(null, id, asWaypoint);
            } catch (Exception e) {
                Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            }

        return poi;
    }

    /**
     * Bounds are inclusive and media items are not loaded. A failure gives an empty list after the
     * message.
     */
    public synchronized ArrayList getPoisInArea(double latLo, double latHi, double lonLo, double lonHi, int type) {
        ArrayList pois;
        try {
            pois = queryPoisInArea(latLo, latHi, lonLo, lonHi, type);
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            pois = new ArrayList<MapOverlayItem>(0);

        }
        return pois;
    }

    /**
     * getPois
     * @param flt:	el filtro puede ser un tipo de poi (de 0 a n), -1 devuelve
     * 	todos los pois
     * @param skipItems indica no leer las referencias a elementos media
     * @return lista de objetos de tipo Poi
     */
    public synchronized ArrayList getPois(int flt, boolean skipItems) {
        // A filter of 2 goes through readWaypoints, so only GeocachePoi results come back for it.
        ArrayList pois;
        try {
            if (flt == -1)
                pois = getAllPois(skipItems);
            else
                pois = getPoisOfType(flt, skipItems);
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            pois = new ArrayList<MapOverlayItem>(0);

        }
        return pois;
    }

    /**
     * getPois por id
     * @return lista de objetos de tipo Poi
     */
    public synchronized ArrayList getPoisByIds(List<Long> poiIds,
                                               boolean asWaypoint) {
        // All loads run inside one transaction on the same open handle; each loadPoi open and
        // close only moves the counter. Ids with no row are skipped, so the result can be shorter
        // than poiIds.
        ArrayList<MapOverlayItem> pois = new ArrayList<MapOverlayItem>();
        try {
            openDb();
            database.beginTransaction();
            for (Long poiId : poiIds) {
                MapOverlayItem poi = loadPoi(null, poiId, asWaypoint);
                if (poi != null) pois.add(poi);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
        } finally {
            database.endTransaction();
            closeDb();
        }
        return pois;
    }

    /**
     * Loads the given pois and appends them, with group set to the track, to a copy of the track's
     * markers. Nothing is written to the database. Null or empty poiIds return true with the
     * markers unchanged, and ids with no row are skipped.
     */
    public synchronized boolean addPoisToTrack(Track track, long[] poiIds, boolean asWaypoint) {
        if (poiIds != null && poiIds.length != 0) {
            ArrayList<MapOverlayItem> pois = new ArrayList<>(track.getMarkers());
            try {
                for (long poiId : poiIds) {
                    MapOverlayItem poi = loadPoi(track, poiId, asWaypoint);
                    if (poi != null) {
                        poi.group = track;
                        pois.add(poi);
                    }
                }
                track.setMarkers(pois);
                return true;
            } catch (Exception e) {
                Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
                return false;
            }
        }
        return true;
    }

    /**
     * Not synchronized itself; getPois calls it while holding the lock. A query error leaves pois
     * null, which becomes an empty list.
     */
    public final ArrayList getAllPois(boolean skipItems) {
        ArrayList pois = null;
        try {
            openDb();
            Cursor cursor = null;
            try {
                // readPoi reads this column list by position: 7 is the type, 8 the uri, 9 the
                // owning track, 15 the folder, 23 the color and 28 the tag. getPoisOfTrack,
                // getPoisOfType, queryPoisInArea and loadPoi repeat the same list, and all must
                // keep this order.
                cursor = database.query(true, "pois", new String[]{"_id", "poiname", "poidescr", "poilat", "poilon", "poialt", "poitime", "poitipo", "poiuri", "poitrack", "poicache", "poifounddate", "poinotes", "poiurl", "poiurlname", "poifolder", "poiciudad", "poipais", "poiidserver", "poiuser", "poiuserid", "poima_z", "poimi_z", "poicolor", "poix_p", "poiy_p", "poix_a", "poiy_a", "segskmlfold"}, null, null, null, null,
                        null, null);
                pois = readPois(null, cursor, skipItems, false);
            } catch (SQLiteException e) {
            } finally {
                if (cursor != null) cursor.close();
            }
        } finally {
            closeDb();
        }
        if (pois == null) pois = new ArrayList<>();
        return pois;
    }

    public synchronized Track getTrack(long trackId, boolean readDetails,
                                       boolean readPoisOfTrack, boolean poisAsWaypoints) {
        // Returns null when no row matches or on error. readDetails loads points, media, the
        // bundle and sensor data; readPoisOfTrack loads owned and linked pois. With readDetails,
        // applyHeartData may rewrite the track under a new id, so the returned id can differ from
        // trackId.
        Track track = null;
        try {
            openDb();
            // readTrack reads these 21 columns by position. getTracks and getTracksByIds repeat
            // the same list and must keep its order.
            Cursor cursor = database.query(true, "tracks", new String[]{"_id", "trackname", "trackdescr", "trackfechaini", "trackestado", "tracktipo", "trackdir", "trackfolder", "tracklat", "tracklon", "trackciudad", "trackpais", "trackidserver", "trackdificultad", "trackuser", "trackuserid", "trackibpmod", "trackibp", "trackibpref", "trackcoef", "trackstrav"}, "_id=" + trackId,
                    null, null, null, null, null);

            try {
                int countRow = cursor.getCount();
                if (countRow > 0) {
                    cursor.moveToNext();
                    track = readTrack(cursor, readDetails, readPoisOfTrack, poisAsWaypoints);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
        } finally {
            closeDb();
        }
        return track;
    }

    /**
     * Appends every stored track to the list passed in and returns that same list. Tracks read
     * before an error stay in it.
     */
    public synchronized ArrayList getTracks(ArrayList tracks, boolean readDetails, boolean readPoisOfTrack) {
        try {
            openDb();
            Cursor cursor = database.query("tracks", new String[]{"_id", "trackname", "trackdescr", "trackfechaini", "trackestado", "tracktipo", "trackdir", "trackfolder", "tracklat", "tracklon", "trackciudad", "trackpais", "trackidserver", "trackdificultad", "trackuser", "trackuserid", "trackibpmod", "trackibp", "trackibpref", "trackcoef", "trackstrav"}, null,
                    null, null, null, null);
            try {
                int countRow = cursor.getCount();
                for (int i = 0; i < countRow; i++) {
                    cursor.moveToNext();
                    tracks.add(readTrack(cursor, readDetails, readPoisOfTrack, false));
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
        } finally {
            closeDb();
        }
        return tracks;
    }

    public synchronized ArrayList getTracksByIds(long[] trackIds) {
        ArrayList<Track> tracks = new ArrayList<>();
        // An empty array returns an empty list at once, without building a query.
        if (trackIds.length == 0) return tracks;
        // For ids {4, 9} this yields _id IN (4,9) once the trailing comma is removed.
        StringBuilder where = new StringBuilder();
        where.append("_id");
        where.append(" IN (");
        for (long trackId : trackIds) {
            where.append(trackId);
            where.append(",");
        }
        // quita la ultima coma
        where.deleteCharAt(where.length() - 1);
        where.append(") ");
        try {
            openDb();
            Cursor cursor = database.query("tracks", new String[]{"_id", "trackname", "trackdescr", "trackfechaini", "trackestado", "tracktipo", "trackdir", "trackfolder", "tracklat", "tracklon", "trackciudad", "trackpais", "trackidserver", "trackdificultad", "trackuser", "trackuserid", "trackibpmod", "trackibp", "trackibpref", "trackcoef", "trackstrav"}, where.toString(),
                    null, null, null, null);
            try {
                int countRow = cursor.getCount();
                for (int i = 0; i < countRow; i++) {
                    cursor.moveToNext();
                    // Only headers are read here: no points, media or pois.
                    tracks.add(readTrack(cursor, false, false, false));
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
        } finally {
            closeDb();
        }
        return tracks;
    }

    /**
     * Incremental save in one transaction. It inserts the track row if there is none, fills the
     * start position once, appends new points to each segment, stores markers that are new or
     * newly attached, and rewrites media and the bundle. reload forces every non-empty segment to
     * be written again and applies TrackProcessor when jumpOnClick is on. If the track insert
     * fails, the id stays -1 and nothing else is written.
     */
    public synchronized boolean saveTrack(final Track track, boolean reload) {
        try {
            openDb();
            try {
                database.beginTransaction();
                ContentValues initialValues = null;

                if (track.trackId == -1) {
                    initialValues = buildTrackValues(track);
                    // Insert it into the database.
                    track.trackId = database.insert("tracks", null,
                            initialValues);
                }

                // actualizamos las cabeceras de segmento
                if (track.trackId != -1) {
                    // no establecimos los valores hasta la save, actualizo
                    if (track.minGap == 999) {
                        // A start latitude (minGap) of 999 marks a position not yet stored. It is
                        // filled from the first point once one exists; otherwise the next save tries
                        // again.
                        GeoPoint gp = track.getFirstPoint();
                        if (gp != null) {
                            track.minGap = gp.latitude;
                            track.maxGap = gp.longitude;
                            ContentValues cv = new ContentValues();
                            cv.put("tracklat", gp.latitude);
                            cv.put("tracklon", gp.longitude);
                            database.update("tracks", cv, "_id="
                                    + track.trackId, null);
                        }

                    }
                    if (reload) {
                        AppConfig c = Aplicacion.instance.config;
                        if (c.jumpOnClick) {
                            TrackProcessor.process(track, c.kernelSize);
                            track.notifyChanged();
                        }
                    }
                    // segmentos
                    for (PolylineShape seg : track.getSegments()) {
                        // si ya existe el seg, y no se está cargando el
                        // track
                        // y el segmento no tiene nuevos puntos
                        if (!reload && seg.id != -1
                                && seg.savedPointCount >= seg.size())
                            continue;

                        saveSegment(track, seg, database);
                    }
                    int cont = 0;
                    for (MapOverlayItem poi : track.getMarkers()) {
                        // A marker that belonged to another track, or to none, is taken over.
                        // Existing rows are updated so poitrack points here, and new ones are
                        // inserted.
                        if (poi.sourceId != track.trackId) {
                            poi.sourceId = track.trackId;
                            if (poi.trackId > 0) {
                                // updatePoiRow opens again and runs its own transaction, which
                                // joins this one.
                                updatePoiRow(poi);
                                continue;
                            } else {
                                // cont counts inserted markers only and is passed on as their
                                // order.
                                insertPoi(poi, cont++);
                                continue;
                            }

                        }
                        // Markers already stored for this track are not rewritten here, even if
                        // they were edited in memory.
                        if (poi.trackId > 0) {
                            continue;
                        } else {
                            insertPoi(poi, cont++);
                        }
                    }

                    // true makes saveTrackChildren delete the old media rows of the track and its
                    // segments before writing them again, so they are not duplicated.
                    saveTrackChildren(track, true);
                }

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            return false;
        } finally {
            closeDb();
        }
        return true;
    }

    /**
     * Deletes the rows of segments at index from onward and clears their ids and saved counts.
     * saveTrack then writes those segments again from their current points. Example: with four
     * segments and from 2, segments 2 and 3 are deleted and re-inserted, while 0 and 1 keep their
     * rows. saveTrack's nested open reuses the same handle.
     */
    public synchronized boolean deleteSegmentsFrom(Track track, int from) {
        try {
            openDb();
            int size = track.getSegments().size();
            for (int i = from; i < size; i++) {
                PolylineShape seg = track.getSegments().get(i);
                if (seg.id != -1) {
                    database.delete("trackpoints", "trkptseg=" + seg.id, null);
                    database.delete("segments", "_id=" + seg.id, null);
                    seg.savedPointCount = 0;
                    seg.id = -1;
                }
            }
            saveTrack(track, false);
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            return false;
        } finally {
            closeDb();
        }
        return true;
    }

    /**
     * Several columns are filled from fields with other names: segavgspeed from averageSpeed, segupalt
     * from ascent, segdownalt from descent, segtimeup from elapsed, segtimedown from descentTime,
     * segtimemov from maxTime, segupdist from totalLength and segdowndist from areaMaxY. readTrack
     * maps the same columns back to the same fields, so any change here needs the matching change
     * there.
     */
    public final ContentValues buildSegmentValues(Track track, PolylineShape seg) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("segname", seg.getNameOrEmpty());
        initialValues.put("segdescr", seg.getDescription());
        initialValues.put("segfechaini", seg.startTime);
        // Stored as an absolute end time; readTrack subtracts segfechaini again. For example,
        // startTime 1000 and duration 500 store 1500, which reads back as duration 500.
        initialValues.put("segfechafin", seg.startTime + seg.duration);
        initialValues.put("segtimeup", seg.elapsed);
        initialValues.put("segtimedown", seg.descentTime);
        initialValues.put("segmaxalt", seg.maxAltitude);
        initialValues.put("segminalt", seg.minAltitude);
        initialValues.put("segavgspeed", seg.averageSpeed);
        initialValues.put("segupalt", seg.ascent);
        initialValues.put("segupdist", seg.totalLength);
        initialValues.put("segdowndist", seg.areaMaxY);
        initialValues.put("segdownalt", seg.descent);
        initialValues.put("segdist", seg.length);
        initialValues.put("segtimemov", seg.maxTime);
        initialValues.put("segtrack", track.trackId);
        initialValues.put("segmaxspeed", seg.maxSpeed);
        initialValues.put("segcolor", seg.strokeColor);
        initialValues.put("segstroke", seg.strokeWidth);
        // segstate holds SegmentState.serialize output or NULL, and readTrack parses it back only
        // when it is non-null.
        SegmentState s = seg.styleHolder;
        initialValues.put("segstate", s == null ? null : SegmentState.serialize(s));

        // Stored as 1 or 0; readTrack treats any value above 0 as filled.
        initialValues.put("segfill", seg.filled ? 1 : 0);
        initialValues.put("segfillColor", seg.fillColor);
        // The position columns also take differently named fields: segmaxaltlat from maxY,
        // segmaxaltlon from maxX, segminaltlat from minWeightY, segminaltlon from minX,
        // segmaxvellat from areaMinY and segmaxvellon from areaMinX. readTrack passes them to
        // setMaxPoint, setMinPoint and setAreaBounds in these pairs.
        initialValues.put("segmaxaltlat", seg.maxY);
        initialValues.put("segmaxaltlon", seg.maxX);
        initialValues.put("segminaltlat", seg.minWeightY);
        initialValues.put("segminaltlon", seg.minX);
        initialValues.put("segmaxvellat", seg.areaMinY);
        initialValues.put("segmaxvellon", seg.areaMinX);
        initialValues.put("segstps", seg.colorIndex);
        initialValues.put("segskmlfold", seg.label);
        return initialValues;
    }

    /**
     * Writes the segment header, inserting when the id is -1 and updating by id otherwise, then
     * appends only the points from savedPointCount on. Example: 10 of 14 points saved inserts
     * indices 10 to 13 and leaves savedPointCount at 14. Empty segments return before any write.
     * The caller supplies the handle and the transaction.
     */
    public final void saveSegment(Track track, PolylineShape seg, SQLiteDatabase database) {
        if (seg.size() == 0) return;
        ContentValues initialValues = buildSegmentValues(track, seg);
        if (seg.id == -1)
            seg.id = database.insert("segments", null,
                    initialValues);
        else
            database.update("segments", initialValues, "_id="
                    + seg.id, null);

        try {
            List<TrackPoint> tpts = seg.getPoints();
            int size = seg.size();
            // A counter larger than the list is logged and clamped to the size, so the loop below
            // inserts nothing instead of indexing past the end.
            if (seg.savedPointCount > size) {
                Log.e("oruxmaps-->", "error puntos de m\u00e1s!");
                seg.savedPointCount = size;
            }
            // solo se insertan los puntos aun no guardados
            for (int cont = seg.savedPointCount; cont < size; cont++) {
                TrackPoint tpt = tpts.get(cont);
                initialValues.clear();
                initialValues.put("trkptlat", tpt.lat);
                initialValues.put("trkptlon", tpt.lon);
                initialValues.put("trkptalt", tpt.altitude);
                if (tpt.time != 0)
                    initialValues.put("trkpttime", tpt.time);
                initialValues.put("trkptseg", seg.id);
                if (tpt instanceof SensorTrackPoint && ((SensorTrackPoint) tpt).hasSensors()) {
                    initialValues.put("trkptsen", FloatArrayCodec.encode(((SensorTrackPoint) tpt).getSensorValues(), ((SensorTrackPoint) tpt).getSensorTimes()));
                }
                database.insert("trackpoints", null, initialValues);
                // Counted per point, in step with each insert.
                seg.savedPointCount++;
            }
        } finally {
            seg.unlockRead();
        }
    }

    /**
     * Writes the track's media rows (extpoi is -16777215 minus the track id, exttrack is the track
     * id), each segment's media and the JSON bundle. With delete true the existing media rows are
     * removed first; false suits a track whose rows were just created. Uses the shared handle, so
     * the caller must already have it open.
     */
    public final void saveTrackChildren(Track track, boolean delete) {
        if (delete)
            database.delete("ext", "extpoi=" + (-16777215 - track.trackId), null);
        if (!track.getMediaItems().isEmpty()) {
            for (MediaItem ext : track.getMediaItems()) {
                database.insert("ext", null, buildExtValues(-16777215 - track.trackId, track.trackId, ext));
            }
        }
        for (PolylineShape seg : track.getSegments()) saveSegmentExtensions(track.trackId, seg, delete);
        if (track.getExtras() != null) {
            saveTrackBundle(track, database);
        }
    }

    /**
     * Segment media are keyed by the negated segment id, so segment 12 uses -12. exttrack holds
     * the track id.
     */
    public final void saveSegmentExtensions(long trackId, PolylineShape seg, boolean delete) {
        if (delete) database.delete("ext", "extpoi=" + (-seg.id), null);
        if (!seg.getExcludedItems().isEmpty()) {
            for (MediaItem ext : (List<MediaItem>) seg.getExcludedItems()) {
                database.insert("ext", null, buildExtValues(-seg.id, trackId, ext));
            }
        }
    }

    /**
     * Has a side effect: a poi with a negative id takes the next id from nextId and keeps it, so
     * the insert uses an explicit _id. When config.queued is off and a new poi of an allowed type
     * has an empty title, the title becomes the id padded to seven digits (id 42 becomes 0000042).
     * Otherwise PoiIdUtils.assignId runs with the id and order.
     */
    public final ContentValues buildPoiValues(MapOverlayItem poi, int order) {
        long poiId = poi.trackId;
        poi.trackId = poiId < 0 ? nextId(database, "pois") : poiId;
        // para waypoint con nombre vacio
        if (!Aplicacion.instance.config.queued && poiId < 0 && poi.getTitle().isEmpty() && MapOverlayItem.isTypeAllowed(poi.zoomLevel)) {
            poi.setTitle(String.format(Aplicacion.systemLocale, "%07d", poi.trackId));
        } else PoiIdUtils.assignId(poi, poi.trackId, order);

        ContentValues initialValues = new ContentValues();
        initialValues.put("_id", poi.trackId);
        initialValues.put("poiname", poi.getTitle());
        initialValues.put("poidescr", poi.getDescription());
        initialValues.put("poilat", poi.latitude);
        initialValues.put("poilon", poi.longitude);
        initialValues.put("poialt", poi.altitude);
        initialValues.put("poiciudad", poi.source);
        initialValues.put("poipais", poi.extra);
        initialValues.put("poiidserver", poi.parentId);
        initialValues.put("poiuser", poi.label);
        initialValues.put("poima_z", poi.limit);
        initialValues.put("poimi_z", poi.level);
        initialValues.put("poix_p", poi.horizontalAnchor);
        initialValues.put("poiy_p", poi.verticalAnchor);
        initialValues.put("poix_a", poi.fixedAnchor);
        initialValues.put("poiy_a", poi.bottomAligned);
        if (poi.date != null)
            initialValues.put("poitime", poi.date.getTime());
        // The item type is stored from zoomLevel, and readPoi uses it to choose the class to
        // build.
        initialValues.put("poitipo", poi.zoomLevel);
        initialValues.put("poitrack", poi.sourceId);

        // Geocache columns are written only for a GeocachePoi of type 2, and Waypoint adds uri and
        // color. Other items leave those columns out.
        if (poi.zoomLevel == 2 && poi instanceof GeocachePoi) {
            GeocachePoi wpt = (GeocachePoi) poi;
            initialValues.put("poicache", wpt.getCache());
            if (wpt.getFoundDate() != null)
                initialValues.put("poifounddate", wpt.getFoundDate()
                        .getTime());

            initialValues.put("poinotes", wpt.getNotes());
            initialValues.put("poiurl", wpt.getUrl());
            initialValues.put("poiurlname", wpt.getUrlName());
        } else if (poi instanceof Waypoint) {
            Waypoint wpt = (Waypoint) poi;
            initialValues.put("poiuri", wpt.uri);
            initialValues.put("poicolor", wpt.color);
        }
        // tag goes into segskmlfold and the folder name into poifolder, the columns readPoi reads
        // at positions 28 and 15.
        initialValues.put("segskmlfold", poi.tag);
        initialValues.put("poifolder", poi.name);
        return initialValues;
    }

    /**
     * Updates the poi row and replaces its media rows by deleting and inserting them. OSM header
     * and tags are rewritten for type 91 MapInfo items and deleted for anything else. Runs in its
     * own transaction, which joins an outer one when the caller holds it. HiddenPoi items are
     * skipped.
     */
    public final void updatePoiInto(MapOverlayItem poi, SQLiteDatabase database1) {
        if (poi instanceof HiddenPoi) return;
        try {
            database1.beginTransaction();
            // With an id that is not negative, buildPoiValues keeps it; order is passed as 0.
            database1.update("pois", buildPoiValues(poi, 0), "_id=" + poi.trackId, null);
            database1.delete("ext", "extpoi=" + poi.trackId, null);
            // actualizamos borrando e insertando
            // Ext
            if (!poi.getItems().isEmpty()) {
                for (MediaItem ext : poi.getItems()) {
                    database1.insert("ext", null, buildExtValues(poi.trackId, poi.group == null ? -1 : poi.group.trackId, ext));
                }
            }
            if (poi instanceof MapInfo
                    && poi.zoomLevel == 91) {
                saveOsmData((MapInfo) poi, database1);
            } else {
                database1.delete("poi_osm", "_id="
                        + poi.trackId, null);
                database1.delete("osmtags",
                        "_id=" + poi.trackId, null);
            }
            database1.setTransactionSuccessful();
        } finally {
            database1.endTransaction();
        }
    }

    /**
     * Builds one ext row. extpoi selects the owner: a poi id, a negated segment id, or -16777215
     * minus a track id. exttipo stores the MediaType ordinal, which getPoiExtensions turns back
     * with values(), so reordering MediaType changes the meaning of stored rows.
     */
    public final ContentValues buildExtValues(long extpoi, long trackId, MediaItem ext) {
        ContentValues restoredContentValues = new ContentValues();
        restoredContentValues.clear();
        restoredContentValues.put("extpoi", extpoi);
        restoredContentValues.put("extdata", ext.getPath());
        restoredContentValues.put("exttipo", ext.type.ordinal());
        restoredContentValues.put("extsubtipo", ext.sourceHash);
        restoredContentValues.put("exttrack", trackId);
        return restoredContentValues;
    }

    // metodos de recuperacion de datos

    public final Track readTrack(Cursor cursor, boolean readDetails,
                                 boolean readPoisOfTrack, boolean poisAsWaypoints) {
        // Builds a Track from the current row of a tracks cursor with the 21-column order used in
        // getTrack, then loads its segments. readDetails adds points, media, the JSON bundle and
        // sensor merging; readPoisOfTrack adds owned and linked pois. Uses the shared handle,
        // which the caller must have opened.
        String tname = cursor.getString(1);
        if (tname == null) tname = "";
        long startDate = cursor.getLong(3);
        Date d = new Date(startDate);
        Track track = new Track(tname, d);
        track.trackId = cursor.getLong(0);
        track.setDescription(cursor.getString(2));
        track.checksum = cursor.getString(6);
        track.setGroup(cursor.getString(7));
        // A missing folder, or one not among the known folders, falls back to ---.
        if (track.group == null || !StringUtils2.getKnownFolders().contains(track.group))
            track.setGroup("---");
        track.color = cursor.getInt(5);

        // tracklat and tracklon land in minGap and maxGap; saveTrack treats a minGap of 999 as not
        // yet set.
        track.minGap = cursor.getDouble(8);
        track.maxGap = cursor.getDouble(9);
        track.category = cursor.getString(10);
        track.author = cursor.getString(11);
        track.lastSavedId = cursor.getInt(12);
        track.typeId = cursor.getInt(13);
        track.filePath = cursor.getString(14);
        track.parentId = cursor.getLong(15);
        // IbpInfo is built only when trackibpmod is non-null, from columns 16, 18 and 17 in that
        // argument order.
        String ibpMod = cursor.getString(16);
        if (ibpMod != null) {
            String modExtra = cursor.getString(18);
            int modType = cursor.getInt(17);
            track.setTrackInfo(new IbpInfo(ibpMod, modExtra, modType));
        }
        float coef = cursor.getFloat(19);
        // A stored coefficient of 0 or less keeps the Track's own default scale.
        if (coef > 0) track.scale = coef;
        track.revision = cursor.getLong(20);

        // lee los media del track
        if (readDetails) {
            // Track media are keyed by -16777215 minus the track id, the same key
            // saveTrackChildren writes.
            track.setMediaItems(getPoiExtensions(-16777215 - track.trackId));
        }

        boolean hasSensors = false;
        Cursor segs = null;
        try {
            // Segment columns are read by position below; for example, index 4 is segfechafin and
            // 27 is segstate.
            segs = database.query(true, "segments", new String[]{"_id", "segname", "segdescr", "segfechaini", "segfechafin", "segtimeup", "segtimedown", "segmaxalt", "segminalt", "segavgspeed", "segupalt", "segdownalt", "segdist", "segtimemov", "segtrack", "segmaxspeed", "segcolor", "segstroke", "segfill", "segfillColor",
                            "segmaxaltlat", "segmaxaltlon", "segminaltlat", "segminaltlon", "segmaxvellat", "segmaxvellon", "segstps", "segstate", "segupdist", "segdowndist", "segskmlfold"}, "segtrack=" + track.trackId, null, null, null, null, null);

            int countRow = segs.getCount();
            ArrayList<PolylineShape> segments = new ArrayList<PolylineShape>();
            // Each segment's endTime is the sum of duration over all segments before it, in cursor
            // order. For example, durations 100, 200 and 50 give endTime 0, 100 and 300.
            long horizon = 0;
            long _previousEndtime;
            for (int contSegs = 0; contSegs < countRow; contSegs++) {
                PolylineShape ms = new PolylineShape(track);
                segments.add(ms);
                segs.moveToNext();
                final String skm = segs.getString(1);
                ms.id = segs.getLong(0);
                ms.setName(skm);
                ms.setDescription(segs.getString(2));
                ms.averageSpeed = segs.getDouble(9);
                ms.length = segs.getDouble(12);
                // The max point comes from segmaxaltlat, segmaxaltlon and segmaxalt; the min point
                // from segminaltlat, segminaltlon and segminalt.
                ms.setMaxPoint(segs.getDouble(20), segs.getDouble(21), segs.getDouble(7));
                ms.setMinPoint(segs.getDouble(22), segs.getDouble(23), segs.getDouble(8));
                ms.totalLength = segs.getDouble(28);
                ms.areaMaxY = segs.getDouble(29);
                ms.descentTime = segs.getLong(6);
                ms.maxTime = segs.getLong(13);
                ms.startTime = segs.getLong(3);
                // Inverse of buildSegmentValues, which stores startTime + duration in segfechafin.
                ms.duration = segs.getLong(4) - ms.startTime;
                _previousEndtime = horizon;
                ms.endTime = _previousEndtime;
                horizon = _previousEndtime + ms.duration;
                ms.elapsed = segs.getLong(5);
                ms.ascent = segs.getDouble(10);
                ms.descent = segs.getDouble(11);
                // Columns 24, 25 and 15 (segmaxvellat, segmaxvellon, segmaxspeed) restore the
                // values buildSegmentValues stored from areaMinY, areaMinX and maxSpeed.
                ms.setAreaBounds(segs.getDouble(24), segs.getDouble(25), segs.getDouble(15));
                int strokeColor = segs.getInt(16);
                // A stored color of 0 keeps the segment's default stroke color.
                if (strokeColor != 0) ms.strokeColor = strokeColor;
                ms.strokeWidth = segs.getFloat(17);
                ms.filled = segs.getInt(18) > 0;
                ms.colorIndex = segs.getInt(26);
                // lineWidth grows by each segment's segstps, so two segments with 3 and 4 add 7.
                track.lineWidth = track.lineWidth + ms.colorIndex;
                ms.showLabel = true;
                ms.fillColor = segs.getInt(19);
                String styleBlob = segs.getString(27);
                ms.label = segs.getString(30);
                if (styleBlob != null)
                    ms.styleHolder = SegmentState.parse(styleBlob);
                if (readDetails) {
                    ms.setExcludedItems(getPoiExtensions(-ms.id));
                    // Points are read in cursor order, and each point's sensor blob decides
                    // whether it becomes a SensorTrackPoint.
                    List<TrackPoint> pts2 = new ArrayList<>();
                    TrackPoint previous = null;
                    try {
                        Cursor points = database
                                .query(true, "trackpoints", new String[]{"_id", "trkptlat", "trkptlon", "trkptalt", "trkpttime", "trkptsen"},
                                        "trkptseg="
                                                + segs.getLong(0), null,
                                        null, null, null, null);
                        try {
                            TrackPoint pt;
                            int size = points.getCount();
                            for (int i = 0; i < size; i++) {
                                points.moveToNext();
                                byte[] sens = points.getBlob(5);
                                if (sens != null) {
                                    // Point constructors take longitude first: column 2
                                    // (trkptlon), then column 1 (trkptlat).
                                    pt = new SensorTrackPoint(points.getDouble(2), points.getDouble(1),
                                            (float) points.getDouble(3),
                                            points.getLong(4));
                                    float[] valuesAndTime = FloatArrayCodec.decode(sens);
                                    ((SensorTrackPoint) pt).setSensorValues(valuesAndTime);
                                    // A single sensor blob anywhere in the track makes
                                    // applyHeartData skip the heart table.
                                    hasSensors = true;
                                } else
                                    pt = new TrackPoint(points.getDouble(2), points.getDouble(1), (float) points.getDouble(3), points.getLong(4));

                                // Each point's distance holds the distance to the point after it;
                                // the last point keeps its default.
                                if (previous != null)
                                    previous.distance = GeoUtils.distance(previous.lat, previous.lon, pt.lat, pt.lon);
                                previous = pt;
                                pts2.add(pt);
                            }
                            ms.setPoints(pts2);
                            ms.updateClosed();
                            // Every row is now counted as stored, so the next saveTrack appends
                            // only newer points.
                            ms.savedPointCount = size;
                        } finally {
                            points.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // A query error skips this line and leaves the track without segments; the exception
            // is dropped.
            track.setSegments(segments);
        } catch (Exception e) {
        } finally {
            if (segs != null) segs.close();
        }
        // The bundle is loaded before pois and sensor merging.
        if (readDetails) loadTrackBundle(track, database);
        if (readPoisOfTrack) {
            // read in pois referencing this track
            track.setMarkers(getPoisOfTrack(track, poisAsWaypoints));
        }
        if (readDetails) {
            applyHeartData(track, hasSensors);
        }
        return track;
    }

    /**
     * When the points already carry sensor data, this only runs ElevationProfile.apply. Otherwise
     * it reads the track's heart rows, merges them into the points as SensorTrackPoints, applies
     * the profile, and rewrites the whole track with deleteTrack and insertTrack. The rewrite
     * deletes the heart rows and stores trkptsen blobs, so later reads take the first branch; it
     * also gives the track a new id.
     */
    public final void applyHeartData(final Track track, boolean hasSensorData) {
        if (hasSensorData) {
            new ElevationProfile().apply(track);
            return;
        }

        ElevationProfile _zone = null;
        openDb();
        try {
            Cursor hrbCursor = null;
            try {
                hrbCursor = database.query("heart", new String[]{"hrbpm",
                        "hrresp", "hrposi", "hrdate", "hrspeed"}, "hrtrack="
                        + track.trackId, null, null, null, null);
            } catch (Exception e) {
            }
            if (hrbCursor != null) {
                try {
                    int countRow = hrbCursor.getCount();
                    if (countRow > 0) {
                        SampleSeries x1 = new SampleSeries(), x2 = new SampleSeries(), x3 = new SampleSeries(), x4 = new SampleSeries();
                        TimestampSeries t1 = new TimestampSeries(), t2 = new TimestampSeries(), t3 = new TimestampSeries(), t4 = new TimestampSeries();
                        _zone = new ElevationProfile();
                        for (int i = 0; i < countRow; i++) {
                            hrbCursor.moveToNext();
                            // Each row goes to one series, picked by the first positive value in
                            // this order: hrbpm, hrposi, hrresp, hrspeed. A row with none of them
                            // adds nothing.
                            float bpm = hrbCursor.getInt(0);
                            final long time = hrbCursor.getLong(3);
                            if (bpm > 0) {
                                x1.add(bpm);
                                t1.add(time);
                            } else {
                                float temp = hrbCursor.getFloat(2);
                                if (temp > 0) {
                                    // hrposi values go into the third series shifted down by
                                    // 273.16.
                                    x3.add(temp - 273.16f);
                                    t3.add(time);
                                } else {
                                    float resp = hrbCursor.getFloat(1);
                                    if (resp > 0) {
                                        x2.add(resp);
                                        t2.add(time);
                                    } else {
                                        float speed = hrbCursor.getFloat(4);
                                        if (speed > 0) {
                                            x4.add(speed);
                                            t4.add(time);
                                        }
                                    }
                                }
                            }
                        }
                        for (PolylineShape shape : track.getSegments()) {
                            ArrayList<TrackPoint> copy = new ArrayList<TrackPoint>();
                            TrackPoint prev = null;
                            for (TrackPoint p : (List<TrackPoint>) shape.getPoints()) {
                                // Each series is interpolated at the point's time with its own
                                // empty value (-1, or -273.16 for the third series) and limit
                                // (4000, or 8000 for the third).
                                float bpm = _zone.seriesAt(0).interpolate(x1, t1, p.time, -1f, 4000L);
                                float resp = _zone.seriesAt(1).interpolate(x2, t2, p.time, -1f, 4000L);
                                float temp = _zone.seriesAt(2).interpolate(x3, t3, p.time, -273.16f, 8000L);
                                float speed = _zone.seriesAt(3).interpolate(x4, t4, p.time, -1f, 4000L);
                                // A point is replaced only when at least one series gave a value
                                // above its empty value. The replacement keeps position, altitude
                                // and time and carries {bpm, resp, temp, speed}.
                                if (bpm > 0 || resp > 0 || temp > -273.16f || speed > 0) {
                                    TrackPoint mix = new SensorTrackPoint(p.lon, p.lat, p.altitude, p.time);
                                    float[] sensors = new float[]{bpm, resp, temp, speed};
                                    ((SensorTrackPoint) mix).setSensorValues(sensors);
                                    p = mix;
                                }
                                copy.add(p);
                                if (prev != null)
                                    prev.distance = GeoUtils.distance(prev.lat, prev.lon, p.lat, p.lon);
                                prev = p;
                            }
                            // The read lock is released before setPoints swaps in the merged copy.
                            shape.unlockRead();
                            shape.setPoints(copy);
                        }
                    }
                } catch (Exception e) {
                } finally {
                    hrbCursor.close();
                }
            }
        } finally {
            closeDb();
        }
        // The rewrite runs after closeDb; deleteTrack and insertTrack open and close the database
        // themselves.
        if (_zone != null) {
            _zone.apply(track);
            deleteTrack(track, true);
            insertTrack(track);
        }
    }

    /**
     * slp_sgmts holds a JSON list of SlopeSegment. It is taken out of the bundle, parsed, and set
     * as simplified points unless empty; parse errors are ignored. All remaining keys are merged
     * into the track's extras.
     */
    public final void loadTrackBundle(Track track, SQLiteDatabase database) {
        Bundle bun = queryTrackBundle(track, database);
        if (bun != null) {
            String simplified = bun.getString("slp_sgmts");
            if (simplified != null) {
                bun.remove("slp_sgmts");
                try {
                    List<SlopeSegment> t = new GsonBuilder()
                            .registerTypeAdapterFactory(new BundleTypeAdapterFactory()).create()
                            .fromJson(simplified, new TypeToken<ArrayList<SlopeSegment>>() {
                            }.getType());
                    if (!SlopeSegment.isEmpty(t)) track.setSimplifiedPoints(t);
                } catch (Exception e) {

                }
            }
            // Merged after slp_sgmts is removed, so that key never reaches the extras.
            track.getOrCreateExtras().putAll(bun);
        }
    }

    /**
     * Returns the first non-null tkdata of the track parsed into a Bundle, or null when there is
     * none or on error. It uses the handle passed in and does not touch the counter.
     */
    public final Bundle queryTrackBundle(Track track, SQLiteDatabase database) {
        try {
            try (Cursor tripInfoCursor = database.rawQuery("SELECT tkdata FROM track_bun WHERE _id=" + track.trackId, null)) {
                int countRow = tripInfoCursor.getCount();
                if (countRow > 0) {
                    for (int i = 0; i < countRow; i++) {
                        tripInfoCursor.moveToNext();
                        final String selectedTrip = tripInfoCursor.getString(0);
                        if (selectedTrip != null) {
                            return new GsonBuilder()
                                    .registerTypeAdapterFactory(new BundleTypeAdapterFactory()).create()
                                    .fromJson(selectedTrip, Bundle.class);

                        }
                    }
                }
            }
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
        }
        return null;
    }

    /**
     * Merges the current extras over the stored bundle: keys only in the stored bundle survive,
     * and shared keys take the new value.
     */
    public final void saveTrackBundle(Track track, SQLiteDatabase db) {
        if (track.getExtras() != null) {
            Bundle existing = queryTrackBundle(track, db);
            if (existing == null) existing = new Bundle();
            existing.putAll(track.getExtras());
            ContentValues initialValues = new ContentValues();
            initialValues.put("_id", track.trackId);
            Gson gson = new GsonBuilder().registerTypeAdapterFactory(new BundleTypeAdapterFactory()).create();
            try {
                initialValues.put("tkdata", gson.toJson(existing));
            } catch (Exception e) {
            }
            // CONFLICT_REPLACE turns the write into an upsert keyed by the track id, so each track
            // keeps at most one bundle row.
            db.insertWithOnConflict("track_bun", null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);

        }
    }

    /**
     * Returns the tracktb bytes of one track, or null when there is no row or on error.
     */
    public synchronized byte[] getTrackBlob(long trackid) {
        byte[] bytes = null;
        Cursor tracksCursor = null;
        try {
            openDb();
            tracksCursor = database.query(true, "tracks", new String[]{"tracktb"}, "_id=" + trackid, null, null, null, null, null);
            int countRow = tracksCursor.getCount();
            if (countRow > 0) {
                tracksCursor.moveToNext();
                bytes = tracksCursor.getBlob(0);
            }
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
        } finally {
            if (tracksCursor != null) tracksCursor.close();
            closeDb();
        }
        return bytes;
    }

    /**
     * Returns the integer in the first column of the first version row, or -1 when the file cannot
     * be opened or the table cannot be read. A missing file is created by openDb through createDb,
     * which already writes 32.
     */
    public final int getDbVersion() {
        Cursor c = null;
        int ver = -1;
        try {
            try {
                openDb();
            } catch (SQLiteException e) {
                return ver;
            }
            try {
                c = database.query("version", null, null, null, null, null,
                        null);
                c.moveToNext();
                ver = c.getInt(0);
            } catch (Exception e) {
            } finally {
                if (c != null && !c.isClosed()) c.close();
            }
        } finally {
            closeDb();
        }
        return ver;
    }

    /**
     * Opens or creates the file, builds the tables and leaves one version row with _id 32; errors
     * while writing the version are ignored. Its increment takes the place of openDb's. On
     * SQLiteException it closes the handle, resets the counter to 0 and rethrows.
     */
    public final void createDb() {
        try {
            database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
            DatabaseHelper.createTables(database);
            try {
                ContentValues initialValues = new ContentValues();
                initialValues.put("_id", 32);
                database.delete("version", null, null);
                database.insert("version", null, initialValues);
            } catch (Exception e) {
            }
            openCount++;
        } catch (SQLiteException ex) {
            try {
                if (database != null && database.isOpen())
                    database.close();
            } catch (Exception e) {
            } finally {
                database = null;
                openCount = 0;
            }

            throw ex;
        }
    }

    /**
     * Replaces the OSM data of one poi in its own transaction, which joins the caller's. The
     * poi_osm row is deleted and written again only when getId() is above 0; all tag rows are
     * deleted and rewritten from getEntries().
     */
    public final void saveOsmData(MapInfo mapi, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            db.delete("poi_osm", "_id=" + mapi.trackId, null);
            if (mapi.getId() > 0) {
                ContentValues initialValues = new ContentValues();
                initialValues.put("_id", mapi.trackId);
                initialValues.put("osmserv", mapi.getId());
                initialValues.put("osmchan", mapi.getChangeset());
                initialValues.put("osmver", mapi.getVersion());
                initialValues.put("osmedt", mapi.getEditDate());
                db.insertWithOnConflict("poi_osm", null, initialValues,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.delete("osmtags", "_id=" + mapi.trackId, null);
            if (!mapi.getEntries().isEmpty()) {
                for (Map.Entry<String, String> mapStringEntry : (List<Map.Entry<String, String>>) mapi.getEntries()) {
                    ContentValues ctv = new ContentValues();
                    ctv.put("_id", mapi.trackId);
                    ctv.put("osmtgname", mapStringEntry.getKey());
                    ctv.put("osmtagval", mapStringEntry.getValue());
                    db.insertWithOnConflict("osmtags", null, ctv,
                            SQLiteDatabase.CONFLICT_REPLACE);
                }

            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Fills the MapInfo from poi_osm and osmtags. The poi_osm query lists osmver before osmchan,
     * so index 2 is the version and 3 the changeset. Tags with a null or empty name are skipped,
     * null values become empty strings, and errors are ignored.
     */
    public final void loadOsmData(MapInfo info, long poiId) {
        try {
            Cursor c = null;
            try {
                c = database.query(true, "poi_osm",
                        new String[]{"_id", "osmserv", "osmver", "osmchan", "osmedt"}, "_id=" + poiId, null,
                        null, null, null, null);
                if (c.getCount() > 0) {
                    c.moveToNext();
                    info.setChangeset(c.getLong(3));
                    info.setId(c.getLong(1));
                    info.setEditDate(c.getLong(4));
                    info.setVersion(c.getLong(2));
                }
                c.close();
                c = database.query(true, "osmtags",
                        new String[]{"_id", "osmtgname", "osmtagval"}, "_id=" + poiId, null,
                        null, null, null, null);
                int countRow = c.getCount();
                if (countRow > 0) {
                    List<MapStringEntry> ads = new ArrayList<>();
                    for (int cont = 0; cont < countRow; cont++) {
                        c.moveToNext();
                        String key = c.getString(1);
                        if (key == null || key.isEmpty()) continue;
                        String val = c.getString(2);
                        ads.add(new MapStringEntry(key, val == null ? "" : val));
                    }
                    info.addEntries(ads);
                }
                c.close();
            } finally {
                if (c != null && !c.isClosed())
                    c.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rewrites every header column from buildTrackValues; segments and points are untouched.
     */
    public synchronized boolean updateTrackRow(Track track) {
        try {
            openDb();
            ContentValues initialValues = buildTrackValues(track);
            database.update("tracks", initialValues, "_id=" + track.trackId, null);
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            return false;
        } finally {
            closeDb();
        }
        return true;
    }

    /**
     * All updates share one transaction, and each updateTrackFull nests inside it.
     */
    public synchronized boolean updateTracks(ArrayList<Track> tracks) {
        try {
            openDb();
            database.beginTransaction();
            for (Track track : tracks)
                updateTrackFull(track);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            return false;
        } finally {
            database.endTransaction();
            closeDb();
        }
        return true;
    }

    /**
     * Updates the header and every segment header by id, then rewrites media and the bundle. A
     * segment with id -1 matches no row and gets nothing, and no points are written.
     */
    public synchronized boolean updateTrackFull(Track track) {
        try {
            ContentValues initialValues;
            openDb();
            initialValues = buildTrackValues(track);

            database.beginTransaction();
            database.update("tracks", initialValues, ("_id=" + track.trackId), null);
            for (PolylineShape seg : track.getSegments()) {
                initialValues = buildSegmentValues(track, seg);
                database.update("segments", initialValues, ("_id=" + seg.id), null);
            }
            saveTrackChildren(track, true);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            return false;
        } finally {
            database.endTransaction();
            closeDb();
        }
        return true;
    }

    /**
     * Updates segment headers and, for segments that list media, replaces their media rows.
     * Points, the track header and segments without media keep what is stored.
     */
    public synchronized boolean saveTrackBACKUP(Track track) {
        try {
            openDb();
            ContentValues initialValues = null;
            database.beginTransaction();

            for (PolylineShape seg : track.getSegments()) {
                initialValues = buildSegmentValues(track, seg);
                database.update("segments", initialValues, "_id="
                        + seg.id, null);
                if (!seg.getExcludedItems().isEmpty()) {
                    // borramos ext previas generadas
                    saveSegmentExtensions(track.trackId, seg, true);
                }
            }

            database.setTransactionSuccessful();

        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            return false;
        } finally {
            database.endTransaction();
            closeDb();
        }
        return true;
    }

    /**
     * Runs updatePoiInto on the shared handle. When called from saveTrack, its transaction joins
     * the one saveTrack holds.
     */
    public synchronized boolean updatePoiRow(MapOverlayItem poi) {
        try {
            openDb();
            updatePoiInto(poi, database);
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            return false;
        } finally {
            closeDb();
        }
        return true;
    }

    /**
     * Wraps updatePois, turning any exception into the error message and false.
     */
    public synchronized boolean updatePoisQuietly(List<MapOverlayItem> poiWaypoints) {
        try {
            updatePois(poiWaypoints);
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            return false;
        }
        return true;
    }

    /**
     * Wraps insertPois, turning any exception into the error message and false.
     */
    public synchronized boolean insertPoisQuietly(List<MapOverlayItem> poiWaypoints) {
        try {
            insertPois(poiWaypoints);
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            return false;
        }
        return true;
    }

    /**
     * Not synchronized itself. All updates share one transaction, and each updatePoiInto nests
     * into it.
     */
    public final void updatePois(List<MapOverlayItem> pois) {
        try {
            openDb();
            database.beginTransaction();
            for (MapOverlayItem poi : pois) {
                updatePoiInto(poi, database);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            closeDb();
        }
    }

    /**
     * Loads only each track's header and deletes it with checkPois true; ids with no row are
     * skipped. All deletions share one transaction.
     */
    public synchronized boolean deleteTracks(ArrayList<Long> ids) {
        try {
            openDb();
            try {
                database.beginTransaction();
                for (long id : ids) {
                    Track track = getTrack(id, false, false, false);
                    if (track != null) deleteTrackData(track, true);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            return false;
        } finally {
            closeDb();
        }
        return true;
    }

    /**
     * Deletes each track with the given checkPois mode inside one shared transaction.
     */
    public synchronized boolean deleteTracksList(List<Track> tracks, boolean checkPois) {
        try {
            openDb();
            try {
                database.beginTransaction();
                for (Track track : tracks)
                    deleteTrackData(track, checkPois);

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            return false;
        } finally {
            closeDb();
        }
        return true;
    }

    /**
     * A null list counts as success.
     */
    public synchronized boolean deletePoisQuietly(List<MapOverlayItem> pois) {
        if (pois == null) return true;
        try {
            deletePois(pois);
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            return false;
        }
        return true;
    }

    /**
     * Deletes the rows of saved segments and marks them unsaved. Media rows are deleted only when
     * the segment currently lists media, and unsaved segments (id -1) are skipped.
     */
    public synchronized void deleteSegments(List<PolylineShape> segments) {
        try {
            openDb();
            database.beginTransaction();
            for (PolylineShape seg : segments) {
                if (seg.id == -1) continue;
                database.delete("trackpoints", "trkptseg="
                        + seg.id, null);
                database.delete("segments", "_id=" + seg.id,
                        null);
                if (!seg.getExcludedItems().isEmpty())
                    database.delete("ext", "extpoi=" + (-seg.id), null);
                seg.savedPointCount = 0;
                seg.id = -1;
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
        } finally {
            database.endTransaction();
            closeDb();
        }

    }

    /**
     * Runs the same five deletes as deletePoi for each poi, in one transaction.
     */
    public final void deletePois(List<MapOverlayItem> pois) {
        try {
            openDb();
            database.beginTransaction();
            for (MapOverlayItem poi : pois) {
                database.delete("pois", ("_id=" + poi.trackId), null);
                database.delete("poi_osm", "_id=" + poi.trackId, null);
                database.delete("osmtags", "_id=" + poi.trackId, null);
                database.delete("ext", "extpoi=" + poi.trackId, null);
                database.delete("tracks_wpts", "wpt=" + poi.trackId, null);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            closeDb();
        }
    }

    /**
     * Default folders come first, then distinct track and poi folders not already present, in
     * cursor order; null names are dropped.
     */
    public synchronized String[] getFolders() {
        ArrayList<String> folders = new ArrayList<>(CollectionUtils.toList(StringUtils2.getDefaultFolders()));
        try {
            openDb();

            Cursor c = null;
            try {
                c = database.rawQuery("SELECT DISTINCT trackfolder FROM tracks", null);
                int countRow = c.getCount();
                for (int i = 0; i < countRow; i++) {
                    c.moveToNext();
                    String name = c.getString(0);
                    if (name != null && !folders.contains(name)) folders.add(name);
                }
            } catch (Exception e) {
                Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            } finally {
                if (c != null)
                    c.close();
            }

            c = null;
            try {
                c = database.rawQuery("SELECT DISTINCT poifolder FROM pois", null);
                int countRow = c.getCount();
                for (int i = 0; i < countRow; i++) {
                    c.moveToNext();
                    String name = c.getString(0);
                    if (name != null && !folders.contains(name)) folders.add(name);
                }
            } catch (Exception e) {
                Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            } finally {
                if (c != null)
                    c.close();
            }
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
        } finally {
            closeDb();
        }
        return folders.toArray(new String[0]);
    }

    /**
     * Locks on the string literal folders, which Java interns, so saveFolders and getActiveFolders
     * exclude each other but not the adapter's synchronized methods; openDb and closeDb still take
     * the adapter lock. Replaces the whole folders table with the given names, all marked active.
     */
    public void saveFolders(String[] folders) {
        synchronized ("folders") {
            try {
                openDb();
                try {
                    database.beginTransaction();
                    database.delete("folders", null, null);
                    for (String folder : folders) {
                        ContentValues values = new ContentValues();
                        values.put("folname", folder);
                        values.put("folactive", 1);
                        database.insert("folders", null, values);
                    }
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
                } finally {
                    database.endTransaction();
                }
            } catch (Exception e) {
                Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            } finally {
                closeDb();
            }
        }
    }

    /**
     * Returns the active folder names, reading column 1 as the name and column 3 as the active
     * flag.
     */
    public String[] getActiveFolders() {
        String[] folders;
        synchronized ("folders") {
            folders = null;
            try {
                openDb();
                try (Cursor c = database.query("folders", null, null, null, null, null, null)) {
                    int countRow = c.getCount();
                    ArrayList<String> list = new ArrayList<>();
                    for (int i = 0; i < countRow; i++) {
                        c.moveToNext();
                        if (c.getInt(3) == 1) list.add(c.getString(1));
                    }
                    // Unless the first name is ---, the localized default label is put in front.
                    // If nothing could be read, the fallback below returns {---}.
                    if (list.isEmpty() || !"---".equals(list.get(0))) {
                        list.add(0, Aplicacion.instance.getString(R.string.defaultt));
                    }
                    folders = list.toArray(new String[0]);
                } catch (Exception e) {
                    Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
                }
            } catch (Exception e) {
                Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            } finally {
                closeDb();
            }
            if (folders == null || folders.length == 0) {
                folders = new String[]{"---"};
            }
        }
        return folders;
    }

    /**
     * Moves tracks and pois from one folder name to another, with both names passed as bound
     * arguments. The two updates run as separate statements.
     */
    public synchronized boolean renameFolder(String from,
                                             String to) {
        try {
            openDb();
            ContentValues cv = new ContentValues();
            cv.put("trackfolder", to);
            database.update("tracks", cv, "trackfolder=?",
                    new String[]{from});
            cv.clear();
            cv.put("poifolder", to);
            database.update("pois", cv, "poifolder=?",
                    new String[]{from});
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            return false;
        } finally {
            closeDb();
        }
        return true;
    }

    // pois de un track concreto
    public synchronized ArrayList<MapOverlayItem> getPoisOfTrack(Track track,
                                                                 boolean asWaypoint) {
        // Owned pois (poitrack equal to the track id) come first, then pois linked through
        // tracks_wpts. Any error gives an empty list.
        ArrayList<MapOverlayItem> pois = null;
        try {
            openDb();
            Cursor c = null;
            try {
                c = database.query(true, "pois",
                        new String[]{"_id", "poiname", "poidescr",
                                "poilat", "poilon", "poialt", "poitime", "poitipo",
                                "poiuri", "poitrack", "poicache",
                                "poifounddate", "poinotes", "poiurl",
                                "poiurlname", "poifolder", "poiciudad",
                                "poipais", "poiidserver", "poiuser", "poiuserid", "poima_z", "poimi_z", "poicolor", "poix_p", "poiy_p", "poix_a", "poiy_a", "segskmlfold"},
                        "poitrack=" + track.trackId, null, null, null, null, null);

                pois = readPois(track, c, false, asWaypoint);
            } catch (SQLiteException e) {
            } finally {
                if (c != null)
                    c.close();
            }
            if (pois == null) pois = new ArrayList<>();
            // Linked pois are appended after the owned ones, using the handle still open here.
            addTrackPois(track, pois, asWaypoint);

        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.err_sqlite, 1, 3);
            pois = new ArrayList<MapOverlayItem>(0);

        } finally {
            closeDb();
        }
        return pois;
    }

    /**
     * Type 2 is read with readWaypoints, which keeps only GeocachePoi results; other types keep
     * every row.
     */
    public final ArrayList getPoisOfType(int type, boolean skipItems) {
        ArrayList pois = null;
        try {
            openDb();
            Cursor c = null;
            try {
                c = database.query(true, "pois",
                        new String[]{"_id", "poiname", "poidescr",
                                "poilat", "poilon", "poialt", "poitime", "poitipo",
                                "poiuri", "poitrack", "poicache",
                                "poifounddate", "poinotes", "poiurl",
                                "poiurlname", "poifolder", "poiciudad",
                                "poipais", "poiidserver", "poiuser", "poiuserid",
                                "poima_z", "poimi_z", "poicolor",
                                "poix_p", "poiy_p", "poix_a", "poiy_a", "segskmlfold"},
                        "poitipo=" + type, null, null, null, null, null);
                pois = type == 2 ?
                        readWaypoints(c, skipItems) :
                        readPois(null, c, skipItems, false);

            } catch (SQLiteException e) {
            } finally {
                if (c != null)
                    c.close();
            }
        } finally {
            closeDb();
        }
        if (pois == null) pois = new ArrayList<>();
        return pois;
    }

    /**
     * Bounds are passed as string arguments and compared inclusively; media items are skipped.
     */
    public final ArrayList queryPoisInArea(double latLo, double latHi, double lonLo,
                                           double lonHi, int type) {
        ArrayList pois = null;
        try {
            openDb();
            Cursor c = null;
            try {
                c = database.query(true, "pois",
                        new String[]{"_id", "poiname", "poidescr",
                                "poilat", "poilon", "poialt", "poitime", "poitipo",
                                "poiuri", "poitrack", "poicache",
                                "poifounddate", "poinotes", "poiurl",
                                "poiurlname", "poifolder", "poiciudad",
                                "poipais", "poiidserver", "poiuser", "poiuserid", "poima_z", "poimi_z", "poicolor", "poix_p", "poiy_p", "poix_a", "poiy_a", "segskmlfold"},
                        "poilat>=? AND poilat<=? AND poilon>=? AND poilon<=?", new String[]{String.valueOf(latLo), String.valueOf(latHi), String.valueOf(lonLo), String.valueOf(lonHi)}, null,
                        null, null, null);
                pois = readPois(null, c, true, false);
            } catch (Exception e) {
            } finally {
                if (c != null)
                    c.close();
            }
        } finally {
            closeDb();
        }
        if (pois == null) pois = new ArrayList<>();
        return pois;
    }

    /**
     * Loads each poi linked to the track with loadPoi and appends it. Uses the shared handle, so
     * the caller must have it open.
     */
    public final void addTrackPois(Track track, ArrayList pois, boolean asWaypoint) {
        Cursor c = null;
        try {
            c = database
                    .query(true, "tracks_wpts", new String[]{"trk", "wpt"},
                            "trk=" + track.trackId, null,
                            null, null, null, null);

            int countRow = c.getCount();
            for (int i = 0; i < countRow; i++) {
                c.moveToNext();
                long poiId = c.getLong(1);
                MapOverlayItem poi = loadPoi(track, poiId, asWaypoint);
                pois.add(poi);
            }
        } catch (SQLException e) {
        } finally {
            if (c != null)
                c.close();
        }

    }

    /**
     * Loads one poi by id. Returns null when no row exists or the query fails.
     */
    public final MapOverlayItem loadPoi(Track track, long poiId, boolean asWaypoint) {
        MapOverlayItem p = null;
        try {
            openDb();
            try {
                Cursor cur = database.query(true, "pois",
                        new String[]{"_id", "poiname",
                                "poidescr", "poilat", "poilon", "poialt",
                                "poitime", "poitipo", "poiuri", "poitrack",
                                "poicache", "poifounddate", "poinotes",
                                "poiurl", "poiurlname", "poifolder", "poiciudad",
                                "poipais", "poiidserver", "poiuser", "poiuserid",
                                "poima_z", "poimi_z", "poicolor", "poix_p", "poiy_p", "poix_a", "poiy_a", "segskmlfold"},
                        ("_id=" + poiId), null, null, null, null,
                        null);
                try {
                    int poiCount = cur.getCount();
                    if (poiCount > 0) {
                        cur.moveToNext();
                        p = readPoi(track, cur, false, asWaypoint);
                    }
                } finally {
                    cur.close();
                }
            } catch (SQLiteException e) {
            }
        } finally {
            closeDb();
        }
        return p;
    }

    /**
     * Reads every row and keeps only GeocachePoi results, dropping other types.
     */
    public final ArrayList readWaypoints(Cursor c, boolean skipItems) {
        final int poiCount = c.getCount();
        final ArrayList<GeocachePoi> out = new ArrayList<>(poiCount);
        for (int x = 0; x < poiCount; x++) {
            c.moveToNext();
            MapOverlayItem poi = readPoi(null, c, skipItems, false);
            if (!(poi instanceof GeocachePoi)) continue;
            out.add((GeocachePoi) poi);
        }
        return out;
    }

    /**
     * Reads every row from the cursor's current position, so the cursor must sit before its first
     * row.
     */
    public final ArrayList readPois(Track track, Cursor c, boolean skipItems, boolean forceWaypoint) {
        int poiCount = c.getCount();
        ArrayList<MapOverlayItem> pois = new ArrayList<MapOverlayItem>(poiCount);
        for (int x = 0; x < poiCount; x++) {
            c.moveToNext();
            pois.add(readPoi(track, c, skipItems, forceWaypoint));
        }
        return pois;
    }

    public final MapOverlayItem readPoi(Track track, Cursor cur,
                                        boolean skipItems, boolean forceWaypoint) {
        MapOverlayItem poi = null;
        // Class choice: type 2 gives a GeocachePoi, type 91 a MapInfo with its OSM data, a
        // non-empty uri or forceWaypoint a Waypoint, and anything else a plain MapOverlayItem.
        final int type = cur.getInt(7);
        long id = cur.getLong(0);

        if (type == 2) {
            // Constructors take longitude (column 4) before latitude (column 3).
            GeocachePoi wpt = new GeocachePoi(null, 0, 0, cur.getDouble(4),
                    cur.getDouble(3), (float) cur.getDouble(5), new Date(
                    cur.getLong(6)), type, cur.getString(1),
                    cur.getString(2), cur.getString(10),
                    cur.getString(14), cur.getString(13),
                    cur.getString(12), null);
            // A found date of 0 means none and leaves it unset.
            long fd = cur.getLong(11);
            if (fd != 0)
                wpt.setFoundDate(new Date(fd));
            poi = wpt;
        } else {
            String uri = cur.getString(8);
            // A stored uri turns the item into a Waypoint even when forceWaypoint is false.
            boolean asWaypoint = uri != null && !uri.isEmpty() ? true : forceWaypoint;
            if (type == 91) {
                MapInfo wpt = new MapInfo(track, 0, 0, cur.getDouble(4),
                        cur.getDouble(3), (float) cur.getDouble(5), new Date(
                        cur.getLong(6)), type, cur.getString(1),
                        cur.getString(2));
                loadOsmData(wpt, id);
                poi = wpt;
            } else if (asWaypoint) {
                Waypoint wpt = new Waypoint(track, 0, 0, cur.getDouble(4),
                        cur.getDouble(3), (float) cur.getDouble(5), new Date(
                        cur.getLong(6)), type, cur.getString(1),
                        cur.getString(2));
                wpt.uri = uri;
                wpt.color = cur.getInt(23);
                poi = wpt;
            } else {
                poi = new MapOverlayItem(track, 0, 0, cur.getDouble(4),
                        cur.getDouble(3),
                        (float) cur.getDouble(5), new Date(
                        cur.getLong(6)), type, cur.getString(1),
                        cur.getString(2));
            }
        }
        poi.tag = cur.getString(28);
        poi.alias = MapOverlayItem.getTypeTable().lookup(poi.zoomLevel).typeName;

        // Waypoint basic
        poi.trackId = id;
        poi.sourceId = cur.getLong(9);
        // pointIds lists every track linked through tracks_wpts, not the owning track.
        poi.pointIds = getPoiTrackIds(poi.trackId);
        poi.setName(cur.getString(15));

        // Waypoint ext
        poi.parentId = cur.getInt(18);
        poi.source = cur.getString(16);
        poi.extra = cur.getString(17);

        poi.label = cur.getString(19);
        poi.limit = cur.getInt(21);
        poi.level = cur.getInt(22);
        poi.horizontalAnchor = cur.getFloat(24);
        poi.verticalAnchor = cur.getFloat(25);
        poi.fixedAnchor = cur.getInt(26) > 0;
        poi.bottomAligned = cur.getInt(27) > 0;
        // A missing folder, or one not among the known folders, becomes ---, as in readTrack.
        if (poi.name == null || !StringUtils2.getKnownFolders().contains(poi.name))
            poi.setName("---");

        // media
        if (!skipItems) {
            poi.addItems(getPoiExtensions(poi.trackId));
        }

        return poi;
    }

    /**
     * Returns the trk value of each link row for the poi, or an empty array when there are none or
     * on error.
     */
    public final long[] getPoiTrackIds(long poiId) {
        long[] ids = new long[0];
        Cursor c = null;
        try {
            c = database
                    .query(true, "tracks_wpts", new String[]{"trk", "wpt"},
                            "wpt=" + poiId, null,
                            null, null, null, null);

            int countRow = c.getCount();
            ids = new long[countRow];
            for (int i = 0; i < countRow; i++) {
                c.moveToNext();
                ids[i] = c.getLong(0);
            }
        } catch (Exception e) {
        } finally {
            if (c != null) c.close();
        }
        return ids;
    }

    /**
     * Returns media in cursor order, with exttipo turned back into a MediaType by ordinal. No rows
     * or an error give an immutable empty list, so callers must not add to it.
     */
    public final List getPoiExtensions(long poiId) {
        Cursor extCursor = null;
        List<MediaItem> extresult = null;
        try {
            extCursor = database.query(true, "ext", new String[]{"_id", "extpoi", "exttipo", "extsubtipo", "extdata", "exttrack"}, "extpoi=" + poiId, null, null, null, null, null);
            int cc = extCursor.getCount();
            for (int i = 0; i < cc; i++) {
                extCursor.moveToNext();
                MediaItem ext = new MediaItem(MediaItem.MediaType.values()[extCursor.getInt(2)], extCursor.getString(4), extCursor.getInt(3));
                if (extresult == null) extresult = new ArrayList<>();
                extresult.add(ext);
            }
        } catch (Exception e) {
        } finally {
            if (extCursor != null) extCursor.close();
        }
        if (extresult == null) extresult = Collections.emptyList();
        return extresult;
    }

    /**
     * The database file is oruxmapstracks.db inside the application directory.
     */
    public TrackDBAdapter() {
        this(Aplicacion.instance.getAppDirectory() + AppConstants.PATH_SEPARATOR + "oruxmapstracks.db");
    }

    /**
     * Holds the single adapter in a static field created during class initialization, which first
     * happens in sharedInstance.
     */
    public abstract static class InstanceHolder {

        public static final TrackDBAdapter instance = new TrackDBAdapter((DefaultConstructorMarker) null);

        public static TrackDBAdapter getInstance() {
            return instance;
        }
    }

    /**
     * Sets the path, then compares the stored version with 32. When it is lower, including -1 for
     * an unreadable file, it runs DatabaseHelper.upgrade and records 32. A new file needs no
     * upgrade because createDb already writes 32. Upgrade errors are shown unless silentMode is
     * on.
     */
    public TrackDBAdapter(String path) {
        dbPath = path;
        if (32 > getDbVersion()) {
            try {
                openDb();
                DatabaseHelper.upgrade(database, dbPath);
                DatabaseHelper.setVersion(database, 32);
            } catch (Exception e) {
                Aplicacion aplicacion = Aplicacion.instance;
                if (!aplicacion.config.silentMode)
                    aplicacion.showMessage(R.string.err_sqlite, 1, 3);
            } finally {
                closeDb();
            }

        }

    }

    /**
     * Predicts the next AUTOINCREMENT id from sqlite_sequence: the stored seq plus 1, or 1 when
     * the table has no entry. Example: seq 41 gives 42.
     */
    public final long nextId(SQLiteDatabase db, String tableName) {
        Cursor c = null;
        try {
            c = db.rawQuery("select seq from sqlite_sequence where name=?", new String[]{tableName});
            long cont = c.moveToFirst() ? c.getLong(0) : 0;
            return cont + 1;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Relinks media files that moved. For each ext row with exttipo below 3 whose file is missing,
     * a file with the same name in dirMedia replaces the stored path. Returns how many rows
     * changed. Example: a missing /a/b/x.jpg, with dirMedia /m holding x.jpg, becomes /m/x.jpg.
     */
    public int repairExtPaths(String dirMedia) {
        int found = 0;
        try {
            openDb();
            database.beginTransaction();
            Cursor c = null;
            try {
                c = database.query(true, "ext", new String[]{"_id", "extpoi", "exttipo", "extsubtipo", "extdata", "exttrack"}, null, null, null, null, null, null);
                int cc = c.getCount();
                for (int i = 0; i < cc; i++) {
                    c.moveToNext();
                    // Rows with exttipo 3 or above are left as they are, as are rows with a null
                    // path.
                    if (c.getInt(2) >= 3) continue;
                    String ext = c.getString(4);
                    if (ext == null) continue;
                    File original = new File(ext);
                    boolean existOriginal = original.exists();
                    if (!existOriginal) {
                        String filenameOnly = original.getName();
                        File relinked = new File(dirMedia, filenameOnly);
                        if (relinked.exists()) {
                            String extPath = relinked.getAbsolutePath();
                            ContentValues cv = new ContentValues();
                            cv.put("extdata", extPath);
                            database.update("ext", cv, "_id=" + c.getLong(0), null);
                            found++;
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (c != null) c.close();
                } catch (Exception e) {
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            database.endTransaction();
            closeDb();
        }
        return found;
    }

}
