/*
 * Stores search-and-rescue searches and their sessions, targets, teams, team sessions and zones in
 * a local SQLite database, mapping model objects to rows and back. Callers bracket their use with
 * open() and close(), which share a reference count over the one SQLiteDatabase handle held by the
 * instance from getInstance(). Saving a search cascades down through sessions, team sessions,
 * teams, zones and targets inside one transaction. Loading a search rebuilds the same graph with a
 * separate query per child list and per referenced team or zone. Readers take columns by position,
 * so each *FromCursor method depends on the table's column order. Read methods catch any Exception
 * and return the list built so far, or null.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.sar.modelo.SarItem;
import com.obdera.oruxmaps.sar.modelo.SarSearch;
import com.obdera.oruxmaps.sar.modelo.SarSession;
import com.obdera.oruxmaps.sar.modelo.SarTarget;
import com.obdera.oruxmaps.sar.modelo.SarTeam;
import com.obdera.oruxmaps.sar.modelo.SarTeamSession;
import com.obdera.oruxmaps.sar.modelo.SarZone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SarDatabase {
    /**
     * Built once with the application object as context; raising the version number passed here
     * makes SQLiteOpenHelper run onUpgrade on an existing file.
     */
    public final SarOpenHelper dbHelper = new SarOpenHelper(Aplicacion.instance, "Sar.db", null, 22);
    /**
     * Null until the first successful open(); every data method uses it directly, so callers must
     * open() first.
     */
    public SQLiteDatabase database;
    /**
     * Count of open() calls not yet matched by close(); only open and close are synchronized, the
     * data methods are not.
     */
    public int openCount;

    /**
     * Returns the holder's single instance, which is created when SingletonHolder is first
     * initialised on the first call.
     */
    public static SarDatabase getInstance() {
        return SarDatabase.SingletonHolder.get();
    }

    public SarDatabase() {
    }

    /**
     * Fills the three columns every item table shares (_id, name, desc); each save method then
     * adds its own columns.
     */
    public final ContentValues toContentValues(SarItem item) {
        ContentValues values = new ContentValues();
        values.put("_id", item.getId());
        values.put("name", item.getName());
        values.put("desc", item.getDescription());
        return values;
    }

    /**
     * Saves the search together with all of its sessions and targets.
     */
    public void saveSearch(SarSearch search) {
        this.saveSearchData(search, true);
    }

    // fullSave also stores the search's sessions and targets
    public void saveSearchData(SarSearch search, boolean fullSave) {
        // Everything below commits together: if any nested save throws, endTransaction in finally
        // runs without setTransactionSuccessful, so the whole batch rolls back and the exception
        // reaches the caller.
        try {
            this.database.beginTransaction();
            ContentValues values = this.toContentValues(search);
            values.put("start", search.getStartDate());
            values.put("end", search.getEndDate());
            // Each local save marks the search unsynced, so listPendingSearches (sync = 0) picks
            // it up. It also stamps a fresh lastupdate on both the model and the row;
            // updateSearchSync changes these two columns later.
            values.put("sync", false);
            search.setLastUpdate(System.currentTimeMillis());
            values.put("lastupdate", search.getLastUpdate());
            // owner is written as 1 or 0, and listOwnedSearchIds and searchFromCursor read it back
            // as any positive value.
            values.put("owner", search.iAmOwner() ? 1 : 0);
            this.database.insertWithOnConflict("searchs", null, values, 5);
            if (fullSave) {
                // Children are saved with the search's id as their idsar, the column that
                // deleteSearch and the list queries later filter on.
                Iterator iterator = search.sessions.iterator();

                while (iterator.hasNext()) {
                    SarSession session = (SarSession) iterator.next();
                    this.saveSession(search.getId(), session);
                }

                iterator = search.targets.iterator();

                while (iterator.hasNext()) {
                    SarTarget target = (SarTarget) iterator.next();
                    this.saveTarget(search.getId(), target);
                }
            }

            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Writes the session's zone row before the session row, then each team session. Called on its
     * own, outside saveSearchData, these inserts are not wrapped in a transaction unless the
     * caller opens one.
     */
    public void saveSession(String idSar, SarSession session) {
        ContentValues values = this.toContentValues(session);
        values.put("start", session.getStartDate());
        values.put("end", session.getEndDate());
        values.put("idsar", idSar);
        // idzon is set only when the session has a zone; with no zone the column is left out of
        // values.
        if (session.getSessionZone() != null) {
            values.put("idzon", session.getSessionZone().getId());
            this.saveZone(idSar, session.getSessionZone());
        }

        this.database.insertWithOnConflict("sessions", null, values, 5);
        Iterator iterator = session.teamSessions.iterator();

        while (iterator.hasNext()) {
            SarTeamSession teamSession = (SarTeamSession) iterator.next();
            this.saveTeamSession(idSar, session.getId(), teamSession);
        }

    }

    /**
     * Stores the lost and found dates in the shared start and end columns, which targetFromCursor
     * reads back from positions 3 and 4.
     */
    public void saveTarget(String idSar, SarTarget target) {
        ContentValues values = this.toContentValues(target);
        values.put("idsar", idSar);
        values.put("start", target.getLostDate());
        values.put("end", target.getFoundDate());
        values.put("lat", target.getLocationLatCoordinates());
        values.put("lon", target.getLocationLonCoordinates());
        // Pictures are joined with ';', so [a.jpg, b.jpg] becomes "a.jpg;b.jpg", and
        // targetFromCursor splits on the same character. Picture names therefore must not contain
        // ';' to survive the round trip. An empty list writes no pic value.
        if (!target.getPictures().isEmpty()) {
            String joinedPictures = String.join(";", target.getPictures());
            values.put("pic", joinedPictures);
        }

        this.database.insertWithOnConflict("targets", null, values, 5);
    }

    /**
     * Teams carry no idsar, so one team row can be shared by team sessions of several searches.
     */
    public void saveTeam(SarTeam team) {
        ContentValues values = this.toContentValues(team);
        values.put("pic", team.getAvatar());
        values.put("phone", team.getPhone());
        values.put("color", team.getPathColor());
        this.database.insertWithOnConflict("teams", null, values, 5);
    }

    /**
     * Saves the team and the limits zone before the team-session row that refers to them by idteam
     * and idzon; either reference is left out when absent.
     */
    public void saveTeamSession(String idSar, String idSession, SarTeamSession teamSession) {
        ContentValues values = this.toContentValues(teamSession);
        values.put("idsar", idSar);
        values.put("idsession", idSession);
        if (teamSession.getTeam() != null) {
            values.put("idteam", teamSession.getTeam().getId());
            this.saveTeam(teamSession.getTeam());
        }

        if (teamSession.getSessionTeamLimits() != null) {
            values.put("idzon", teamSession.getSessionTeamLimits().getId());
            this.saveZone(idSar, teamSession.getSessionTeamLimits());
        }

        this.database.insertWithOnConflict("teamsessions", null, values, 5);
    }

    /**
     * idsar ties the zone to its search, so deleteSearch removes it along with the search's other
     * rows.
     */
    public void saveZone(String idSar, SarZone zone) {
        ContentValues values = this.toContentValues(zone);
        values.put("trackid", zone.getTrackId());
        values.put("idsar", idSar);
        this.database.insertWithOnConflict("zones", null, values, 5);
    }

    // Reference-counted: only the first caller opens the database
    public synchronized void open() {
        // The handle is fetched only on the first open. A SQLiteException is caught and ignored,
        // which leaves database at its previous value while the count still rises.
        if (this.openCount == 0) {
            try {
                this.database = this.dbHelper.getReadableDatabase();
            } catch (SQLiteException e) {
            }
        }

        ++this.openCount;
    }

    /**
     * Dispatches on the runtime type in this order; an item matching none of the six types is
     * ignored.
     */
    public void deleteItem(SarItem item) {
        if (item instanceof SarSearch) {
            this.deleteSearch((SarSearch) item);
        } else if (item instanceof SarTarget) {
            this.deleteTarget((SarTarget) item);
        } else if (item instanceof SarZone) {
            this.deleteZone((SarZone) item);
        } else if (item instanceof SarTeam) {
            this.deleteTeam((SarTeam) item);
        } else if (item instanceof SarTeamSession) {
            this.deleteTeamSession((SarTeamSession) item);
        } else if (item instanceof SarSession) {
            this.deleteSession((SarSession) item);
        }

    }

    /**
     * In one transaction, removes the search row and every session, team session, target and zone
     * that carries its id as idsar. Team rows stay, because they hold no idsar.
     */
    public void deleteSearch(SarSearch search) {
        try {
            this.database.beginTransaction();
            this.database.delete("searchs", "_id=?", new String[]{String.valueOf(search.getId())});
            this.database.delete("sessions", "idsar=?", new String[]{String.valueOf(search.getId())});
            this.database.delete("teamsessions", "idsar=?", new String[]{String.valueOf(search.getId())});
            this.database.delete("targets", "idsar=?", new String[]{String.valueOf(search.getId())});
            this.database.delete("zones", "idsar=?", new String[]{String.valueOf(search.getId())});
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    /**
     * Deletes only the session row; its team-session and zone rows are left in place.
     */
    public void deleteSession(SarSession session) {
        this.database.delete("sessions", "_id=?", new String[]{String.valueOf(session.getId())});
    }

    public void deleteTarget(SarTarget target) {
        this.database.delete("targets", "_id=?", new String[]{String.valueOf(target.getId())});
    }

    public void deleteTeam(SarTeam team) {
        this.database.delete("teams", "_id=?", new String[]{String.valueOf(team.getId())});
    }

    public void deleteTeamSession(SarTeamSession teamSession) {
        this.database.delete("teamsessions", "_id=?", new String[]{String.valueOf(teamSession.getId())});
    }

    public void deleteZone(SarZone zone) {
        this.database.delete("zones", "_id=?", new String[]{String.valueOf(zone.getId())});
    }

    /**
     * Updates only the sync flag and lastupdate of an existing row, rewriting _id with the same
     * value; an unknown id matches no row and changes nothing.
     */
    public void updateSearchSync(String id, boolean sync, long lastupdate) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("sync", sync);
        values.put("lastupdate", lastupdate);
        this.database.update("searchs", values, "_id=?", new String[]{String.valueOf(id)});
    }

    // Closes the database once every open() has been matched by a close()
    public synchronized void close() {
        // The count never goes below zero. For example, open, open, close keeps the handle, and
        // the second close brings the count to 0 and closes it.
        if (this.openCount > 0) {
            --this.openCount;
        }

        if (this.openCount == 0 && this.database != null) {
            this.database.close();
        }

    }

    /**
     * Loads every search with its full child graph. The loop steps getCount() times with
     * moveToNext rather than testing its result. On any Throwable the cursor is closed and the
     * error rethrown, and an Exception is then swallowed, so the caller gets the searches built so
     * far. The other readers below follow the same pattern.
     */
    public List listSearches() {
        List lista = new ArrayList();

        try {
            Cursor cursor = this.database.query("searchs", null, null, null, null, null, null);

            try {
                int max = cursor.getCount();

                for (int i = 0; i < max; ++i) {
                    cursor.moveToNext();
                    lista.add(this.searchFromCursor(cursor));
                }
            } catch (Throwable throwable) {
                if (cursor != null) try {
                    cursor.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
                throw throwable;
            }

            cursor.close();
        } catch (Exception e) {
        }

        return lista;
    }

    /** The searches changed here since their last upload (sync 0), as in listSearches. */
    public List listPendingSearches() {
        // try-with-resources closes the cursor on every path, and the loop ends when moveToNext
        // returns false.
        List lista = new ArrayList();
        try (Cursor cursor = this.database.query("searchs", null, "sync = 0", null, null, null, null)) {
            while (cursor.moveToNext()) {
                lista.add(this.searchFromCursor(cursor));
            }
        } catch (Exception e) {
        }
        return lista;
    }

    /**
     * Returns only the _id strings of searches whose owner column is positive, without loading any
     * children.
     */
    public List listOwnedSearchIds() {
        List lista = new ArrayList();
        try {
            Cursor cursor = this.database.query("searchs", new String[]{"_id"}, "owner > 0", null, null, null, null);
            try {
                int max = cursor.getCount();
                for (int i = 0; i < max; ++i) {
                    cursor.moveToNext();
                    lista.add(cursor.getString(0));
                }
            } catch (Throwable throwable) {
                if (cursor != null) try {
                    cursor.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
                throw throwable;
            }

            cursor.close();
        } catch (Exception e) {
        }

        return lista;
    }


    /**
     * Column 8 holds the owning search's id, which targetFromCursor needs because this query is
     * not filtered by search.
     */
    public List listAllTargets() {
        List lista = new ArrayList();

        try {
            Cursor cursor = this.database.query("targets", null, null, null, null, null, null);

            try {
                int max = cursor.getCount();

                for (int i = 0; i < max; ++i) {
                    cursor.moveToNext();
                    lista.add(this.targetFromCursor(cursor.getString(8), cursor));
                }
            } catch (Throwable throwable) {
                if (cursor != null) try {
                    cursor.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
                throw throwable;
            }

            cursor.close();
        } catch (Exception e) {
        }

        return lista;
    }

    /**
     * With an idSession, the subquery excludes teams already linked to that session; for teams A,
     * B and C with A in the session, it returns B and C. The IS NOT NULL filter matters because in
     * SQL, NOT IN against a list containing NULL matches no rows. A null idSession returns all
     * teams.
     */
    public List listTeams(String idSession) {
        List lista = new ArrayList();

        try {
            Cursor cursor;

            if (idSession != null) {
                cursor = this.database.rawQuery("SELECT * FROM teams WHERE _id NOT IN (SELECT DISTINCT idteam FROM teamsessions WHERE idteam IS NOT NULL AND idsession = ?)", new String[]{idSession});
            } else {
                cursor = this.database.query("teams", null, null, null, null, null, null);
            }

            try {
                int max = cursor.getCount();

                for (int i = 0; i < max; ++i) {
                    cursor.moveToNext();
                    lista.add(this.teamFromCursor(cursor));
                }
            } catch (Throwable throwable) {
                if (cursor != null) try {
                    cursor.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }

                throw throwable;
            }

            cursor.close();
        } catch (Exception e) {
            // Unlike the other readers, this one prints failures before returning the partial
            // list.
            e.printStackTrace();
        }

        return lista;
    }


    /**
     * Builds zones inline with the same column mapping as getZone: column 4 is the first
     * constructor argument and column 3 the trackid.
     */
    public List listZones() {
        List lista = new ArrayList();

        try {
            Cursor cursor = this.database.query("zones", null, null, null, null, null, null);

            try {
                int max = cursor.getCount();

                for (int i = 0; i < max; ++i) {
                    cursor.moveToNext();
                    SarZone zone = new SarZone(cursor.getString(4), cursor.getString(0), cursor.getString(1), cursor.getString(2));
                    zone.setTrackId(cursor.getLong(3));
                    lista.add(zone);
                }
            } catch (Throwable throwable) {
                if (cursor != null) try {
                    cursor.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
                throw throwable;
            }

            cursor.close();
        } catch (Exception e) {
        }
        return lista;
    }

    /**
     * Columns 3, 4, 6 and 7 feed start, end, lastupdate and owner. Each call runs further queries
     * for targets and sessions, and for each session its team sessions, teams and zones.
     * SarRelations.linkSearch is then applied to the filled search.
     */
    public final SarSearch searchFromCursor(Cursor cursor) {
        SarSearch search = new SarSearch(cursor.getString(0), cursor.getString(1), cursor.getString(2));
        search.setStartDate(cursor.getLong(3));
        search.setEndDate(cursor.getLong(4));
        search.setLastUpdate(cursor.getLong(6));
        search.targets.addAll(this.listTargetsOfSearch(search.getId()));
        search.sessions.addAll(this.listSessions(search.getId()));
        search.setAsOwner(cursor.getInt(7) > 0);
        SarRelations.linkSearch(search);
        return search;
    }

    /**
     * Column 5 is the zone id. When it is present, a separate getZone query resolves it, and an id
     * with no zone row leaves the session zone null.
     */
    public final SarSession sessionFromCursor(String idSearch, Cursor cursor) {
        SarSession session = new SarSession(idSearch, cursor.getString(0), cursor.getString(1), cursor.getString(2));
        session.setStartDate(cursor.getLong(3));
        session.setEndDate(cursor.getLong(4));
        String idzon = cursor.getString(5);
        if (idzon != null) {
            session.setSessionZone(this.getZone(idzon));
        }

        return session;
    }

    /**
     * The owning search id is supplied by the caller. Columns 5 and 6 are read as doubles for
     * latitude and longitude, and column 7 holds the ';'-joined pictures, which are skipped when
     * null or empty.
     */
    public final SarTarget targetFromCursor(String idSearch, Cursor cursor) {
        SarTarget target = new SarTarget(idSearch, cursor.getString(0), cursor.getString(1), cursor.getString(2));
        target.setLostDate(cursor.getLong(3));
        target.setFoundDate(cursor.getLong(4));
        target.setLocationLatCoordinates(cursor.getDouble(5));
        target.setLocationLonCoordinates(cursor.getDouble(6));
        String string = cursor.getString(7);
        if (!StringUtils.isEmpty(string)) {
            target.getPictures().addAll(CollectionUtils.toList(string.split(";")));
        }

        return target;
    }

    /**
     * Column 5 is read as an int for the path colour; the other fields come back as strings.
     */
    public final SarTeam teamFromCursor(Cursor cursor) {
        SarTeam team = new SarTeam(cursor.getString(0), cursor.getString(1), cursor.getString(2));
        team.setAvatar(cursor.getString(3));
        team.setPhone(cursor.getString(4));
        team.setPathColor(cursor.getInt(5));
        return team;
    }

    /**
     * Columns 3 and 4 hold the team and zone ids, each resolved with its own query; an id with no
     * matching row leaves that reference null.
     */
    public final SarTeamSession teamSessionFromCursor(String idSearch, Cursor cursor) {
        SarTeamSession sess = new SarTeamSession(cursor.getString(7), idSearch, cursor.getString(0), cursor.getString(1), cursor.getString(2));
        sess.setTeam(this.getTeam(cursor.getString(3)));
        sess.setSessionTeamLimits(this.getZone(cursor.getString(4)));
        return sess;
    }

    /**
     * Returns null when no row has this id or the query fails; otherwise returns the search with
     * its whole child graph.
     */
    public SarSearch getSearch(String id) {
        SarSearch search = null;

        try {
            Cursor cursor = this.database.query("searchs", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);

            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    search = this.searchFromCursor(cursor);
                }
            } catch (Throwable throwable) {
                if (cursor != null) try {
                    cursor.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
                throw throwable;
            }

            cursor.close();
        } catch (Exception e) {
        }
        return search;
    }

    /**
     * Grouping by idsar lists each search once, however many team sessions the team has in it;
     * three team sessions across two searches give two ids.
     */
    public List listSearchIdsByTeam(String idTeam) {
        List lista = new ArrayList();

        try {
            Cursor cursor = this.database.query("teamsessions", new String[]{"idsar"}, "idteam=?", new String[]{String.valueOf(idTeam)}, "idsar", null, null);

            try {
                int max = cursor.getCount();

                for (int i = 0; i < max; ++i) {
                    cursor.moveToNext();
                    lista.add(cursor.getString(0));
                }
            } catch (Throwable throwable) {
                if (cursor != null) try {
                    cursor.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
                throw throwable;
            }

            cursor.close();
        } catch (Exception e) {
        }

        return lista;
    }

    /**
     * Runs the same query as listSearchIdsByTeam but loads each id through getSearch, so a missing
     * search row adds a null entry.
     */
    public List listSearchesByTeam(String idTeam) {
        List lista = new ArrayList();

        try {
            Cursor cursor = this.database.query("teamsessions", new String[]{"idsar"}, "idteam=?", new String[]{String.valueOf(idTeam)}, "idsar", null, null);

            try {
                int max = cursor.getCount();

                for (int i = 0; i < max; ++i) {
                    cursor.moveToNext();
                    lista.add(this.getSearch(cursor.getString(0)));
                }
            } catch (Throwable throwable) {
                if (cursor != null) try {
                    cursor.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
                throw throwable;
            }

            cursor.close();
        } catch (Exception e) {
        }

        return lista;
    }

    /**
     * The owning search id comes from column 6 of the session row. Unlike listSessions, this
     * method then links the team sessions through SarRelations.linkSession with a fresh map.
     */
    public SarSession getSession(String id) {
        SarSession session = null;

        try {
            Cursor cursor = this.database.query("sessions", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);

            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    SarSession sess = this.sessionFromCursor(cursor.getString(6), cursor);
                    sess.teamSessions.addAll(this.listTeamSessions(id));
                    SarRelations.linkSession(sess, new HashMap());
                    session = sess;
                }
            } catch (Throwable throwable) {
                if (cursor != null) try {
                    cursor.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
                throw throwable;
            }

            cursor.close();
        } catch (Exception e) {
        }
        return session;

    }

    /**
     * Each session gets its team sessions through a further query, so a search with n sessions
     * costs 1 + n queries here before the team and zone lookups.
     */
    public final List listSessions(String idSearch) {
        List lista = new ArrayList();

        try {
            Cursor cursor = this.database.query("sessions", null, "idsar=?", new String[]{String.valueOf(idSearch)}, null, null, null);

            try {
                int max = cursor.getCount();

                for (int i = 0; i < max; ++i) {
                    cursor.moveToNext();
                    SarSession session = this.sessionFromCursor(idSearch, cursor);
                    session.teamSessions.addAll(this.listTeamSessions(session.getId()));
                    lista.add(session);
                }
            } catch (Throwable throwable) {
                if (cursor != null) try {
                    cursor.close();
                } catch (Throwable throwable1) {
                    throwable.addSuppressed(throwable1);
                }

                throw throwable;
            }

            cursor.close();
        } catch (Exception e) {
        }

        return lista;
    }

    /**
     * Like listAllTargets, takes the owning search id from column 8; returns null when the id is
     * unknown.
     */
    public SarTarget getTarget(String id) {
        SarTarget target = null;

        try {
            Cursor cursor = this.database.query("targets", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);

            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    target = this.targetFromCursor(cursor.getString(8), cursor);
                }
            } catch (Throwable throwable) {
                if (cursor != null) try {
                    cursor.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
                throw throwable;
            }

            cursor.close();
        } catch (Exception e) {
        }

        return target;
    }

    /**
     * Unlike getTarget, uses the query's own idSearch argument as the search id rather than column
     * 8.
     */
    public List listTargetsOfSearch(String idSearch) {
        List lista = new ArrayList();

        try {
            Cursor cursor = this.database.query("targets", null, "idsar=?", new String[]{String.valueOf(idSearch)}, null, null, null);

            try {
                int max = cursor.getCount();
                for (int i = 0; i < max; ++i) {
                    cursor.moveToNext();
                    lista.add(this.targetFromCursor(idSearch, cursor));
                }
            } catch (Throwable throwable) {
                if (cursor != null) try {
                    cursor.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
                throw throwable;
            }

            cursor.close();
        } catch (Exception e) {
        }

        return lista;
    }

    /**
     * Returns null for an unknown id, which teamSessionFromCursor passes on as a missing team.
     */
    public SarTeam getTeam(String id) {
        SarTeam team = null;

        try {
            Cursor cursor = this.database.query("teams", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);

            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    team = this.teamFromCursor(cursor);
                }
            } catch (Throwable throwable) {
                if (cursor != null) try {
                    cursor.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
                throw throwable;
            }

            cursor.close();
        } catch (Exception e) {
        }
        return team;
    }

    /**
     * Passes column 6 of the row as the search id to teamSessionFromCursor; returns null when no
     * row matches.
     */
    public SarTeamSession getTeamSession(String id) {
        SarTeamSession sess = null;

        try {
            Cursor cursor = this.database.query("teamsessions", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);

            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    sess = this.teamSessionFromCursor(cursor.getString(6), cursor);
                }
            } catch (Throwable throwable) {
                if (cursor != null) try {
                    cursor.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
                throw throwable;
            }

            cursor.close();
        } catch (Exception e) {
        }

        return sess;
    }

    /**
     * Loads the team sessions of one session, each with its team and zone fetched by id.
     */
    public final List listTeamSessions(String idSession) {
        List lista = new ArrayList();

        try {

            Cursor cursor = this.database.query("teamsessions", null, "idsession=?", new String[]{String.valueOf(idSession)}, null, null, null);
            try {
                int max = cursor.getCount();
                for (int i = 0; i < max; ++i) {
                    cursor.moveToNext();
                    lista.add(this.teamSessionFromCursor(idSession, cursor));
                }
            } catch (Throwable throwable) {
                if (cursor != null) try {
                    cursor.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
                throw throwable;
            }

            cursor.close();
        } catch (Exception e) {
        }

        return lista;
    }


    /**
     * Zone columns map as in listZones; returns null when no row matches or the query fails.
     */
    public SarZone getZone(String id) {
        SarZone zone = null;

        try {
            Cursor cursor = this.database.query("zones", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);

            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    zone = new SarZone(cursor.getString(4), cursor.getString(0), cursor.getString(1), cursor.getString(2));
                    zone.setTrackId(cursor.getLong(3));
                }
            } catch (Throwable throwable) {
                if (cursor != null) try {
                    cursor.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
                throw throwable;
            }

            cursor.close();
        } catch (Exception e) {
        }

        return zone;
    }

    /**
     * Delegates table creation and every upgrade to SarSchema. onUpgrade ignores the version
     * numbers it receives and runs the same upgrade whatever the old version.
     */
    public static class SarOpenHelper extends SQLiteOpenHelper {
        public SarOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            SarSchema.createTables(sqLiteDatabase);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int currentVersion, int newVersion) {
            SarSchema.upgradeTables(sqLiteDatabase);
        }
    }

    /**
     * Keeps the instance in a nested class, so it is created only when get() first touches the
     * holder.
     */
    public abstract static class SingletonHolder {
        public static final SarDatabase instance = new SarDatabase();

        public static SarDatabase get() {
            return instance;
        }
    }
}
