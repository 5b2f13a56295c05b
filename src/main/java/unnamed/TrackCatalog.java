package unnamed;

import java.util.ArrayList;

/**
 * The trackers the user follows in multitracking, kept in the "multitrack_trackers" setting as one
 * line a tracker: name, base name of its track and marker type, separated by '|'. A tracker in the
 * catalog counts as active.
 */
public final class TrackCatalog {
    public static final String PREF_KEY = "multitrack_trackers";

    private TrackCatalog() {
    }

    /**
     * The trackers of the catalog, or only the one called name when name is not null. onlyActive
     * is kept for callers: every catalog entry is active.
     */
    public static ArrayList<TrackSummary> listTracks(boolean onlyActive, String name) {
        ArrayList<TrackSummary> list = new ArrayList<>();
        String text = PreferenceStore.getPreferences().getString(PREF_KEY, "");
        if (text == null) return list;
        for (String line : text.split("\n")) {
            String[] p = line.split("\\|", -1);
            if (p[0].trim().isEmpty()) continue;
            if (name != null && !name.equals(p[0].trim())) continue;
            TrackSummary s = new TrackSummary(p[0].trim());
            if (p.length > 1 && !p[1].trim().isEmpty()) s.baseName = p[1].trim();
            if (p.length > 2) {
                try {
                    s.typeId = Integer.parseInt(p[2].trim());
                } catch (NumberFormatException ignored) {
                }
            }
            s.active = true;
            list.add(s);
        }
        return list;
    }
}
