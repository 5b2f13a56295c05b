/*
 * Reads and writes SAR searches, sessions, team sessions, teams, targets and zones through the
 * shared SarDatabase instance, and offers most reads as an ObservableSingle as well. Each database
 * access opens the helper, makes the calls and closes it in a finally block, so no connection is
 * held between methods; database exceptions are printed and turned into null or an empty list.
 * Zone and team limits are kept as separate tracks through TrackDbHelper, with only the track id
 * in the SAR record, so saves write the track first and copy its id in, and loads read it back
 * when asked. Saves of sessions, team sessions, targets and zones also mark the owning search as
 * not synced, stamped with the current time in seconds.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.sar.modelo.SarItem;
import com.obdera.oruxmaps.sar.modelo.SarSearch;
import com.obdera.oruxmaps.sar.modelo.SarSession;
import com.obdera.oruxmaps.sar.modelo.SarTarget;
import com.obdera.oruxmaps.sar.modelo.SarTeam;
import com.obdera.oruxmaps.sar.modelo.SarTeamSession;
import com.obdera.oruxmaps.sar.modelo.SarZone;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public abstract class SearchRepository {

    /**
     * The single succeeds with the loaded search or fails with err_getSearch when loadSearch
     * returns null, which happens both for an unknown id and for a database error.
     */
    public static ObservableSingle<SarSearch> loadSearchSingle(final String searchId, final boolean loadLimits, final String filterId) {
        return ObservableSingle.create(emitter -> emitSearch(searchId, loadLimits, filterId, emitter));
    }

    /**
     * Returns the ids from listOwnedSearchIds; the failure result is the immutable
     * Collections.emptyList, so callers must not add to it.
     */
    public static List listActiveSearches() {
        SarDatabase sarDbHelper = SarDatabase.getInstance();
        try {
            sarDbHelper.open();
            return sarDbHelper.listOwnedSearchIds();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sarDbHelper.close();
        }
        return Collections.emptyList();
    }

    /**
     * With storeLimits, each old limit track id is passed to updateTrackById and the new limits
     * are saved before the search row, because the row stores only the track ids copied in during
     * this pass. Without it, only the row is written, with whatever track ids the objects already
     * hold.
     */
    public static void saveSearch(SarSearch sarSearch, boolean storeLimits, String filterId) {
        if (storeLimits) {
            // Remove the limit tracks stored with the previous version of the search
            SarSearch search = loadSearch(sarSearch.getId(), false, null);
            if (search != null) {
                if (filterId != null) {
                    search.cleanAsSearcher(filterId);
                }
                Iterator<SarSession> iterator = search.sessions.iterator();
                while (iterator.hasNext()) {
                    SarSession next = iterator.next();
                    // A track id of -1 or less means nothing was stored, so such zones are
                    // skipped: a zone with track id 5 is passed on, one with -1 is not.
                    if (!(next.getSessionZone() == null || next.getSessionZone().getTrackId() <= -1)) {
                        TrackDbHelper.updateTrackById(next.getSessionZone().getTrackId(), true);
                    }
                    Iterator it = next.teamSessions.iterator();
                    while (it.hasNext()) {
                        SarTeamSession sarTeamSession = (SarTeamSession) it.next();
                        if (!(sarTeamSession.getSessionTeamLimits() == null || sarTeamSession.getSessionTeamLimits().getTrackId() <= -1)) {
                            TrackDbHelper.updateTrackById(sarTeamSession.getSessionTeamLimits().getTrackId(), true);
                        }
                    }
                }
            }
            // Store each limit track once and keep the id it was stored with
            HashSet hashSet = new HashSet();
            Iterator<SarSession> iterator2 = sarSearch.sessions.iterator();
            while (iterator2.hasNext()) {
                SarSession next2 = iterator2.next();
                // The set holds zone ids, not track ids: when several sessions carry the same zone
                // id, only the first one visited saves its limits and gets the new track id, and
                // later ones keep the track id they had.
                if (!(next2.getSessionZone() == null || next2.getSessionZone().getZoneLimits() == null || hashSet.contains(next2.getSessionZone().getId()))) {
                    TrackDbHelper.saveTrackWithPreview(next2.getSessionZone().getZoneLimits(), true, true);
                    // The id read back from the limits track after saving is what the zone row
                    // will reference.
                    next2.getSessionZone().setTrackId(next2.getSessionZone().getZoneLimits().trackId);
                    hashSet.add(next2.getSessionZone().getId());
                }
                Iterator it2 = next2.teamSessions.iterator();
                while (it2.hasNext()) {
                    SarTeamSession sarTeamSession2 = (SarTeamSession) it2.next();
                    // Team limits share the set with session zones, so an id already seen for
                    // either kind is not saved again.
                    if (!(sarTeamSession2.getSessionTeamLimits() == null || sarTeamSession2.getSessionTeamLimits().getZoneLimits() == null || hashSet.contains(sarTeamSession2.getSessionTeamLimits().getId()))) {
                        TrackDbHelper.saveTrackWithPreview(sarTeamSession2.getSessionTeamLimits().getZoneLimits(), true, true);
                        sarTeamSession2.getSessionTeamLimits().setTrackId(sarTeamSession2.getSessionTeamLimits().getZoneLimits().trackId);
                        hashSet.add(sarTeamSession2.getSessionTeamLimits().getId());
                    }
                }
            }
        }
        // Runs whether or not storeLimits was set; a failure here is only printed, and the caller
        // gets no result to check.
        SarDatabase sarDbHelper = SarDatabase.getInstance();
        try {
            sarDbHelper.open();
            sarDbHelper.saveSearch(sarSearch);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sarDbHelper.close();
        }
    }

    /**
     * Saves the session under its idSearch and, in the same open connection, marks that search as
     * not synced; the time is whole seconds, e.g. 3500 ms becomes 3. If saveSession throws, the
     * sync mark is not written.
     */
    public static void saveSession(SarSession sarSession) {
        SarDatabase sarDbHelper = SarDatabase.getInstance();
        try {
            sarDbHelper.open();
            sarDbHelper.saveSession(sarSession.idSearch, sarSession);
            sarDbHelper.updateSearchSync(sarSession.idSearch, false, System.currentTimeMillis() / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sarDbHelper.close();
        }
    }

    /**
     * Same pattern as saveSession, keyed by the target's search id.
     */
    public static void saveTarget(SarTarget sarTarget) {
        SarDatabase sarDbHelper = SarDatabase.getInstance();
        try {
            sarDbHelper.open();
            sarDbHelper.saveTarget(sarTarget.getIdSearch(), sarTarget);
            sarDbHelper.updateSearchSync(sarTarget.getIdSearch(), false, System.currentTimeMillis() / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sarDbHelper.close();
        }
    }

    /**
     * Teams are written without touching any search's sync state, unlike sessions, team sessions,
     * targets and zones.
     */
    public static void saveTeam(SarTeam sarTeam) {
        SarDatabase sarDbHelper = SarDatabase.getInstance();
        try {
            sarDbHelper.open();
            sarDbHelper.saveTeam(sarTeam);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sarDbHelper.close();
        }
    }

    /**
     * Stored under both its search id and session id; only the search's sync state is changed.
     */
    public static void saveTeamSession(SarTeamSession sarTeamSession) {
        SarDatabase sarDbHelper = SarDatabase.getInstance();
        try {
            sarDbHelper.open();
            sarDbHelper.saveTeamSession(sarTeamSession.idSearch, sarTeamSession.idSession, sarTeamSession);
            sarDbHelper.updateSearchSync(sarTeamSession.idSearch, false, System.currentTimeMillis() / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sarDbHelper.close();
        }
    }

    /**
     * With storeLimits and limits present, the old track id (if above -1) goes to updateTrackById
     * before the new limits are saved and their id copied in, so the row written next points at
     * the new track. Only one zone is handled, so there is no id set as in saveSearch.
     */
    public static void saveZone(SarZone zone, boolean storeLimits) {
        if (storeLimits && zone.getZoneLimits() != null) {
            // Replace the previously stored limit track
            if (zone.getTrackId() > -1) {
                TrackDbHelper.updateTrackById(zone.getTrackId(), true);
            }
            TrackDbHelper.saveTrackWithPreview(zone.getZoneLimits(), true, true);
            zone.setTrackId(zone.getZoneLimits().trackId);
        }
        SarDatabase sarDbHelper = SarDatabase.getInstance();
        try {
            sarDbHelper.open();
            sarDbHelper.saveZone(zone.getIdSearch(), zone);
            sarDbHelper.updateSearchSync(zone.getIdSearch(), false, System.currentTimeMillis() / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sarDbHelper.close();
        }
    }

    /**
     * Deletes the item. Only zones and targets expose a search id, so only they mark a search as
     * not synced. Other items are deleted alone.
     */
    public static void updateItem(SarItem item) {
        SarDatabase sarDbHelper = SarDatabase.getInstance();
        try {
            sarDbHelper.open();
            // The delete comes first, so the sync mark is written only when deleteItem did not
            // throw.
            sarDbHelper.deleteItem(item);
            String idSearch;
            if (item instanceof SarZone) {
                idSearch = ((SarZone) item).getIdSearch();
            } else if (item instanceof SarTarget) {
                idSearch = ((SarTarget) item).getIdSearch();
            } else {
                idSearch = null;
            }
            if (idSearch != null) {
                sarDbHelper.updateSearchSync(idSearch, false, System.currentTimeMillis() / 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sarDbHelper.close();
        }
    }

    /**
     * Fills in limits only where they are missing and a track id above -1 exists, so a second call
     * reloads no limits already present; the team KMZ paths, though, are parsed again on every
     * call. Each path file sits in the app directory's .searches folder, named by team id then
     * session id, e.g. team T7 and session S2 give T7S2.kmz.
     */
    public static void loadZoneLimits(SarSearch sarSearch) {
        for (SarSession sarSession : sarSearch.sessions) {
            // Skipped when there is no zone, the limits are already loaded, or there is no stored
            // track.
            if (!(sarSession.getSessionZone() == null || sarSession.getSessionZone().getZoneLimits() != null || sarSession.getSessionZone().getTrackId() <= -1)) {
                sarSession.getSessionZone().setZoneLimits(TrackDbHelper.loadTrack(sarSession.getSessionZone().getTrackId(), true, true, true));
            }
            Iterator it = sarSession.teamSessions.iterator();
            while (it.hasNext()) {
                SarTeamSession sarTeamSession = (SarTeamSession) it.next();
                if (!(sarTeamSession.getSessionTeamLimits() == null || sarTeamSession.getSessionTeamLimits().getZoneLimits() != null || sarTeamSession.getSessionTeamLimits().getTrackId() <= -1)) {
                    sarTeamSession.getSessionTeamLimits().setZoneLimits(TrackDbHelper.loadTrack(sarTeamSession.getSessionTeamLimits().getTrackId(), true, true, true));
                }
                if (sarTeamSession.getTeam() != null) {
                    File file = new File(Aplicacion.instance.config.appDir + ".searches/" + sarTeamSession.getTeam().getId() + sarTeamSession.idSession + ".kmz");
                    if (file.exists()) {
                        // Any failure opening or parsing the file is ignored and setPathTeam is
                        // not called for that team; the stream is closed by try-with-resources
                        // either way.
                        try (FileInputStream fileInputStream = new FileInputStream(file)) {
                            // The parser gets the path, the open stream and a string resource; a
                            // null result is still passed to setPathTeam, and only a parsed track
                            // is saved.
                            Track parseEncryptedKmz = new KmlParser().parseEncryptedKmz(file.getAbsolutePath(), fileInputStream, Aplicacion.instance.getString(R.string.o_k));
                            if (parseEncryptedKmz != null) {
                                parseEncryptedKmz.save();
                            }
                            sarTeamSession.setPathTeam(parseEncryptedKmz);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    public static ObservableSingle<SarSession> getSearchSessionDisposable(final String sessionId, final boolean loadPaths, final String searcherId) {
        return ObservableSingle.create(emitter -> emitSearchSession(sessionId, loadPaths, searcherId, emitter));
    }

    public static ObservableSingle<SarTarget> getSearchTargetDisposable(final String targetId) {
        return ObservableSingle.create(emitter -> emitSearchTarget(targetId, emitter));
    }

    public static ObservableSingle<SarTeam> getSearchTeamDisposable(final String teamId) {
        return ObservableSingle.create(emitter -> emitSearchTeam(teamId, emitter));
    }

    public static ObservableSingle<SarTeamSession> getSearchTeamSessionDisposable(final String teamSessionId, final boolean loadPaths) {
        return ObservableSingle.create(emitter -> emitSearchTeamSession(teamSessionId, loadPaths, emitter));
    }

    public static ObservableSingle<SarZone> getSearchZoneDisposable(final String zoneId, final boolean loadLimits) {
        return ObservableSingle.create(emitter -> emitSearchZone(zoneId, loadLimits, emitter));
    }

    /**
     * Fails with err_getSearch when the parser returns null; a missing file makes emitKmz throw
     * FileNotFoundException instead of calling onError itself.
     */
    public static ObservableSingle<Track> getKmzDisposable(final File file) {
        return ObservableSingle.create(emitter -> emitKmz(file, emitter));
    }

    /**
     * The database is closed before cleanAsSearcher and loadZoneLimits run, so their track and
     * file reads happen outside the SAR connection. A database error gives null, and both later
     * steps are skipped for null.
     */
    public static SarSearch loadSearch(String searchId, boolean loadLimits, String filterId) {
        SarSearch search;
        SarDatabase sarDbHelper = SarDatabase.getInstance();
        try {
            sarDbHelper.open();
            search = sarDbHelper.getSearch(searchId);
        } catch (Exception e) {
            e.printStackTrace();
            search = null;
        } finally {
            sarDbHelper.close();
        }
        if (!(search == null || filterId == null)) {
            search.cleanAsSearcher(filterId);
        }
        if (!(search == null || !loadLimits)) {
            loadZoneLimits(search);
        }
        return search;
    }

    /**
     * Everything here runs while the database is open, and any exception from track or KMZ reads
     * reaches the outer catch and makes the whole result null. With a filterId, a session left
     * with no team sessions after cleanAsSearcher counts as not found and returns null.
     */
    public static SarSession loadSearchSession(String sessionId, boolean loadPaths, String filterId) {
        SarDatabase sarDbHelper = SarDatabase.getInstance();
        try {
            sarDbHelper.open();
            SarSession session = sarDbHelper.getSession(sessionId);
            if (!(session == null || filterId == null)) {
                session.cleanAsSearcher(filterId);
                if (session.teamSessions.isEmpty()) {
                    return null;
                }
            }
            if (!(session == null || !loadPaths)) {
                // Zone limits are loaded here even when already set, unlike in loadZoneLimits.
                if (!(session.getSessionZone() == null || session.getSessionZone().getTrackId() <= -1)) {
                    session.getSessionZone().setZoneLimits(TrackDbHelper.loadTrack(session.getSessionZone().getTrackId(), true, true, true));
                }
                Iterator<SarTeamSession> it = session.teamSessions.iterator();
                while (it.hasNext()) {
                    SarTeamSession next = it.next();
                    // Team limits are loaded only when not already present.
                    if (!(next.getSessionTeamLimits() == null || next.getSessionTeamLimits().getZoneLimits() != null)) {
                        next.getSessionTeamLimits().setZoneLimits(TrackDbHelper.loadTrack(next.getSessionTeamLimits().getTrackId(), true, true, true));
                    }
                    if (next.getTeam() != null) {
                        // The file name is the team id followed by the sessionId argument and
                        // .kmz.
                        File file = new File(Aplicacion.instance.config.appDir + ".searches/" + next.getTeam().getId() + sessionId + ".kmz");
                        if (file.exists()) {
                            KmlParser kmlParser = new KmlParser();
                            String absolutePath = file.getAbsolutePath();
                            Aplicacion aplicacion = Aplicacion.instance;
                            Track parseEncryptedKmz;
                            // A parse failure is not swallowed here; it goes to the outer catch
                            // and the method returns null.
                            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                                parseEncryptedKmz = kmlParser.parseEncryptedKmz(absolutePath, fileInputStream, aplicacion.getString(R.string.o_k));
                            }
                            if (parseEncryptedKmz != null) {
                                parseEncryptedKmz.save();
                            }
                            next.setPathTeam(parseEncryptedKmz);
                        }
                    }
                }
            }
            return session;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            sarDbHelper.close();
        }
    }

    /**
     * Null for an unknown id or a database error; emitSearchTarget turns that null into an error.
     */
    public static SarTarget loadSearchTarget(String targetId) {
        SarDatabase sarDbHelper = SarDatabase.getInstance();
        try {
            sarDbHelper.open();
            return sarDbHelper.getTarget(targetId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            sarDbHelper.close();
        }
    }

    /**
     * Same null rule as loadSearchTarget, checked by emitSearchTeam.
     */
    public static SarTeam loadSearchTeam(String teamId) {
        SarDatabase sarDbHelper = SarDatabase.getInstance();
        try {
            sarDbHelper.open();
            return sarDbHelper.getTeam(teamId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            sarDbHelper.close();
        }
    }

    /**
     * Same path loading as loadSearchSession for a single team session, with no filter; any track
     * or file failure makes the result null.
     */
    public static SarTeamSession loadSearchTeamSession(String teamSessionId, boolean loadPaths) {
        SarDatabase sarDbHelper = SarDatabase.getInstance();
        try {
            sarDbHelper.open();
            SarTeamSession teamSession = sarDbHelper.getTeamSession(teamSessionId);
            if (!(teamSession == null || !loadPaths)) {
                if (!(teamSession.getSessionTeamLimits() == null || teamSession.getSessionTeamLimits().getTrackId() <= -1)) {
                    teamSession.getSessionTeamLimits().setZoneLimits(TrackDbHelper.loadTrack(teamSession.getSessionTeamLimits().getTrackId(), true, true, true));
                }
                if (teamSession.getTeam() != null) {
                    // The file name uses the session id after the team id.
                    File file = new File(Aplicacion.instance.config.appDir + ".searches/" + teamSession.getTeam().getId() + teamSession.idSession + ".kmz");
                    if (file.exists()) {
                        KmlParser kmlParser = new KmlParser();
                        String absolutePath = file.getAbsolutePath();
                        Aplicacion aplicacion = Aplicacion.instance;
                        Track parseEncryptedKmz;
                        try (FileInputStream fileInputStream = new FileInputStream(file)) {
                            parseEncryptedKmz = kmlParser.parseEncryptedKmz(absolutePath, fileInputStream, aplicacion.getString(R.string.o_k));
                        }
                        if (parseEncryptedKmz != null) {
                            parseEncryptedKmz.save();
                        }
                        teamSession.setPathTeam(parseEncryptedKmz);
                    }
                }
            }
            return teamSession;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            sarDbHelper.close();
        }
    }

    /**
     * Limits are read only when loadPaths is set and the zone has a track id above -1; otherwise
     * the zone is returned as getZone built it.
     */
    public static SarZone loadSearchZone(String zoneId, boolean loadPaths) {
        SarDatabase sarDbHelper = SarDatabase.getInstance();
        try {
            sarDbHelper.open();
            SarZone zone = sarDbHelper.getZone(zoneId);
            if (!(zone == null || !loadPaths || zone.getTrackId() <= -1)) {
                zone.setZoneLimits(TrackDbHelper.loadTrack(zone.getTrackId(), true, true, true));
            }
            return zone;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            sarDbHelper.close();
        }
    }

    /**
     * The list emitters succeed even on a database failure, because the list methods already turn
     * failures into an empty list, so subscribers cannot tell a failure from no data.
     */
    public static void emitActiveSearches(SingleEmitter emitter) {
        emitter.onSuccess(listActiveSearches());
    }

    public static void emitAllSearches(SingleEmitter emitter) {
        emitter.onSuccess(listAllSearches());
    }

    public static void emitAllTeams(SingleEmitter emitter) {
        emitter.onSuccess(listAllTeams());
    }

    /**
     * The stream is closed in finally, with close errors ignored, whether or not parsing throws; a
     * parse exception leaves the method before the emitter is called.
     */
    public static void emitKmz(File file, SingleEmitter emitter) throws FileNotFoundException {
        KmlParser kmlParser = new KmlParser();
        String absolutePath = file.getAbsolutePath();
        FileInputStream fileInputStream = new FileInputStream(file);
        Aplicacion aplicacion = Aplicacion.instance;
        Track parseEncryptedKmz;
        try {
            parseEncryptedKmz = kmlParser.parseEncryptedKmz(absolutePath, fileInputStream, aplicacion.getString(R.string.o_k));
        } finally {
            try {
                fileInputStream.close();
            } catch (IOException e) {
            }
        }
        if (parseEncryptedKmz != null) {
            emitter.onSuccess(parseEncryptedKmz);
        } else {
            emitter.onError(new RuntimeException("err_getSearch"));
        }
    }

    public static void emitPendingSearches(SingleEmitter emitter) {
        emitter.onSuccess(listPendingSearches());
    }

    /**
     * err_getSearch covers both a missing search and a read failure, since loadSearch returns null
     * for either.
     */
    public static void emitSearch(String searchId, boolean loadLimits, String filterId, SingleEmitter emitter) {
        SarSearch search = loadSearch(searchId, loadLimits, filterId);
        if (search != null) {
            emitter.onSuccess(search);
        } else {
            emitter.onError(new RuntimeException("err_getSearch"));
        }
    }

    /**
     * restoreLimits becomes loadPaths, and a filtered session with no team sessions left also ends
     * in err_getSearchSessionDisposable.
     */
    public static void emitSearchSession(String sessionId, boolean restoreLimits, String filterId, SingleEmitter emitter) {
        SarSession session = loadSearchSession(sessionId, restoreLimits, filterId);
        if (session != null) {
            emitter.onSuccess(session);
        } else {
            emitter.onError(new RuntimeException("err_getSearchSessionDisposable"));
        }
    }

    public static void emitSearchTarget(String targetId, SingleEmitter emitter) {
        SarTarget loadSearchTarget = loadSearchTarget(targetId);
        if (loadSearchTarget != null) {
            emitter.onSuccess(loadSearchTarget);
        } else {
            emitter.onError(new RuntimeException("err_getSearchTargetDisposable"));
        }
    }

    public static void emitSearchTeam(String teamId, SingleEmitter emitter) {
        SarTeam team = loadSearchTeam(teamId);
        if (team != null) {
            emitter.onSuccess(team);
        } else {
            emitter.onError(new RuntimeException("err_getSearchTeamDisposable"));
        }
    }

    public static void emitSearchTeamSession(String sessionId, boolean restoreLimits, SingleEmitter emitter) {
        SarTeamSession teamSession = loadSearchTeamSession(sessionId, restoreLimits);
        if (teamSession != null) {
            emitter.onSuccess(teamSession);
        } else {
            emitter.onError(new RuntimeException("err_getSearchTeamSessionDisposable"));
        }
    }

    public static void emitSearchZone(String zoneId, boolean restoreLimits, SingleEmitter emitter) {
        SarZone zone = loadSearchZone(zoneId, restoreLimits);
        if (zone != null) {
            emitter.onSuccess(zone);
        } else {
            emitter.onError(new RuntimeException("err_getSearchTargetDisposable"));
        }
    }

    public static void emitSessionsBySearch(String searchId, SingleEmitter emitter) {
        emitter.onSuccess(listSessionsBySearch(searchId));
    }

    public static void emitTeamSessions(String sessionId, SingleEmitter emitter) {
        emitter.onSuccess(listTeamSessions(sessionId));
    }

    /**
     * These list singles wrap the emit methods above, so a database failure reaches subscribers as
     * an empty list, not an error.
     */
    public static ObservableSingle<List> getActiveSearchDisposable() {
        return ObservableSingle.create(emitter -> emitActiveSearches(emitter));
    }

    public static ObservableSingle<List> getAllSearchDisposable() {
        return ObservableSingle.create(emitter -> emitAllSearches(emitter));
    }

    public static ObservableSingle<List> getAllTeamsDisposable() {
        return ObservableSingle.create(emitter -> emitAllTeams(emitter));
    }

    public static ObservableSingle<List> getPendingSearchDisposable() {
        return ObservableSingle.create(emitter -> emitPendingSearches(emitter));
    }

    public static ObservableSingle<List> getSessionBySearchDisposable(final String searchId) {
        return ObservableSingle.create(emitter -> emitSessionsBySearch(searchId, emitter));
    }

    public static ObservableSingle<List> getTeamSessionsDisposable(final String sessionId) {
        return ObservableSingle.create(emitter -> emitTeamSessions(sessionId, emitter));
    }

    /**
     * The other lists of the SAR list screen: the searches a team takes part in, the teams not yet
     * in a session (every team for null), every target, every zone. Empty when the database fails.
     */
    public static ObservableSingle<List> getSearchesByTeamDisposable(final String teamId) {
        return ObservableSingle.fromCallable(() -> listSearchesByTeam(teamId));
    }

    public static ObservableSingle<List> getTeamsDisposable(final String sessionId) {
        return ObservableSingle.fromCallable(() -> queryDatabase(db -> db.listTeams(sessionId)));
    }

    public static ObservableSingle<List> getAllTargetsDisposable() {
        return ObservableSingle.fromCallable(() -> queryDatabase(SarDatabase::listAllTargets));
    }

    public static ObservableSingle<List> getAllZonesDisposable() {
        return ObservableSingle.fromCallable(() -> queryDatabase(SarDatabase::listZones));
    }

    /**
     * Shared open, query, close helper for the fromCallable singles: the query runs with the
     * database open, and any exception yields an immutable empty list instead of reaching the
     * single.
     */
    private static List queryDatabase(java.util.function.Function<SarDatabase, List> query) {
        SarDatabase sarDbHelper = SarDatabase.getInstance();
        try {
            sarDbHelper.open();
            return query.apply(sarDbHelper);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sarDbHelper.close();
        }
        return Collections.emptyList();
    }

    /**
     * Does synchronously what getTeamsDisposable(null) does through a single.
     */
    public static List listAllTeams() {
        SarDatabase sarDbHelper = SarDatabase.getInstance();
        try {
            sarDbHelper.open();
            return sarDbHelper.listTeams(null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sarDbHelper.close();
        }
        return Collections.emptyList();
    }

    public static List listAllSearches() {
        SarDatabase sarDbHelper = SarDatabase.getInstance();
        try {
            sarDbHelper.open();
            return sarDbHelper.listSearches();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sarDbHelper.close();
        }
        return Collections.emptyList();
    }

    /**
     * Synchronous form of getSearchesByTeamDisposable, with the same empty list on failure.
     */
    public static List listSearchesByTeam(String teamId) {
        SarDatabase sarDbHelper = SarDatabase.getInstance();
        try {
            sarDbHelper.open();
            return sarDbHelper.listSearchesByTeam(teamId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sarDbHelper.close();
        }
        return Collections.emptyList();
    }

    /**
     * Ids of the searches the team takes part in (SarWebApi syncs each of them).
     */
    public static List<String> queryTargetsBySearch(String teamId) {
        SarDatabase sarDbHelper = SarDatabase.getInstance();
        try {
            sarDbHelper.open();
            return sarDbHelper.listSearchIdsByTeam(teamId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sarDbHelper.close();
        }
        return Collections.emptyList();
    }

    /**
     * Sessions of one search; emitSessionsBySearch passes the result on unchanged.
     */
    public static List listSessionsBySearch(String searchId) {
        SarDatabase sarDbHelper = SarDatabase.getInstance();
        try {
            sarDbHelper.open();
            return sarDbHelper.listSessions(searchId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sarDbHelper.close();
        }
        return Collections.emptyList();
    }

    /**
     * Team sessions of one session; emitTeamSessions passes the result on unchanged.
     */
    public static List listTeamSessions(String sessionId) {
        SarDatabase sarDbHelper = SarDatabase.getInstance();
        try {
            sarDbHelper.open();
            return sarDbHelper.listTeamSessions(sessionId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sarDbHelper.close();
        }
        return Collections.emptyList();
    }

    /**
     * On failure, the printed stack trace is the only sign; the caller sees the same empty list as
     * when nothing is pending.
     */
    public static List listPendingSearches() {
        SarDatabase sarDbHelper = SarDatabase.getInstance();
        try {
            sarDbHelper.open();
            return sarDbHelper.listPendingSearches();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sarDbHelper.close();
        }
        return Collections.emptyList();
    }
}
