package unnamed;

import com.obdera.oruxmaps.sar.modelo.SarItem;
import com.obdera.oruxmaps.sar.modelo.SarSearch;
import com.obdera.oruxmaps.sar.modelo.SarSession;
import com.obdera.oruxmaps.sar.modelo.SarTeamSession;
import com.obdera.oruxmaps.sar.modelo.SarZone;
import com.obdera.oruxmaps.sar.modelo.SarTeam;

import java.util.HashMap;
import java.util.Map;

/**
 * A search read from the database or from a KMZ holds one object per mention of a zone or a team,
 * even when several sessions or team sessions name the same id. These calls make every mention
 * point at one instance, so limits, avatars or edits set on it are seen from all of them (a zone
 * shared by several sessions gets its limits once, and is exported once).
 */
public abstract class SarRelations {

    /** Links a search built from the JSON of a KMZ. */
    public static void link(SarSearch search) {
        linkSearch(search);
    }

    /** Links the zones and teams of every session of the search, across sessions. */
    public static void linkSearch(SarSearch search) {
        Map shared = new HashMap();
        for (SarSession session : search.sessions) {
            linkSession(session, shared);
        }
    }

    /**
     * Links the zone and the team sessions' teams and limits of one session; shared holds the
     * instances already seen (key: kind and id), and is filled with the new ones.
     */
    public static void linkSession(SarSession session, Map shared) {
        if (session.getSessionZone() != null) {
            session.setSessionZone((SarZone) sharedItem(shared, session.getSessionZone()));
        }
        for (SarTeamSession teamSession : session.teamSessions) {
            if (teamSession.getTeam() != null) {
                teamSession.setTeam((SarTeam) sharedItem(shared, teamSession.getTeam()));
            }
            if (teamSession.getSessionTeamLimits() != null) {
                teamSession.setSessionTeamLimits((SarZone) sharedItem(shared, teamSession.getSessionTeamLimits()));
            }
        }
    }

    private static SarItem sharedItem(Map shared, SarItem item) {
        String key = item.getClass().getSimpleName() + ":" + item.getId();
        SarItem first = (SarItem) shared.get(key);
        if (first == null) {
            shared.put(key, item);
            return item;
        }
        return first;
    }
}
