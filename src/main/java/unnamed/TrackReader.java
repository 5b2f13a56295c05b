package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reader of a POI file: a Mapsforge POI SQLite database with the tables poi_categories (id, name,
 * parent), poi_index (id, lat_min, lat_max, lon_min, lon_max), poi_data (id, data: the tags as
 * "key=value" joined by '\r') and either poi_category_map (id, category) or a category column in
 * poi_data. A POI in several categories comes back once per category.
 */
public class TrackReader {

    private final SQLiteDatabase db;
    private final boolean categoryMap;
    private CategoryManager categories;

    public TrackReader(String path, boolean readOnly) {
        db = SQLiteDatabase.openDatabase(path, null,
                readOnly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE);
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE name='poi_category_map'", null)) {
            categoryMap = c.moveToFirst();
        }
    }

    public TrackHeader readHeader() {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM poi_index", null)) {
            return new TrackHeader(c.moveToFirst() ? c.getInt(0) : 0);
        }
    }

    public void close() {
        db.close();
    }

    /** The category tree of the file, read once. */
    public synchronized CategoryManager getCategoryManager() {
        if (categories == null) {
            Map<Integer, EventPayload> byId = new HashMap<>();
            Map<Integer, Integer> parents = new HashMap<>();
            try (Cursor c = db.rawQuery("SELECT id, name, parent FROM poi_categories", null)) {
                while (c.moveToNext()) {
                    int id = c.getInt(0);
                    byId.put(id, new EventPayload(id, c.getString(1), null));
                    if (!c.isNull(2)) parents.put(id, c.getInt(2));
                }
            }
            for (Map.Entry<Integer, Integer> e : parents.entrySet()) {
                EventPayload parent = byId.get(e.getValue());
                if (parent != null && parent != byId.get(e.getKey())) byId.get(e.getKey()).setParent(parent);
            }
            CategoryManager m = new CategoryManager();
            for (EventPayload p : byId.values()) m.add(p);
            categories = m;
        }
        return categories;
    }

    /**
     * POIs inside rect whose category passes filter (null: any) and whose tags match the patterns
     * (Attribute(key or "*", "%text"): all of them, or any one when anyPattern), at most limit,
     * the closest to center first when byDistance.
     */
    public List<PoiNode> find(Frame rect, CategoryFilter filter, List<Attribute> patterns, Geometry2 center,
                              int limit, boolean byDistance, boolean anyPattern) {
        ArrayList<String> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT i.id, i.lat_min, i.lat_max, i.lon_min, i.lon_max, d.data, ")
                .append(categoryMap ? "m.category FROM poi_index i JOIN poi_data d ON d.id = i.id JOIN poi_category_map m ON m.id = i.id"
                        : "d.category FROM poi_index i JOIN poi_data d ON d.id = i.id");
        sql.append(" WHERE i.lat_max >= ? AND i.lat_min <= ? AND i.lon_max >= ? AND i.lon_min <= ?");
        args.add(String.valueOf(rect.minLatitude));
        args.add(String.valueOf(rect.maxLatitude));
        args.add(String.valueOf(rect.minLongitude));
        args.add(String.valueOf(rect.maxLongitude));
        if (patterns != null && !patterns.isEmpty()) {
            sql.append(" AND (");
            for (int i = 0; i < patterns.size(); i++) {
                Attribute a = patterns.get(i);
                if (i > 0) sql.append(anyPattern ? " OR " : " AND ");
                sql.append("d.data LIKE ?");
                args.add("*".equals(a.name) ? a.value + "%" : "%" + a.name + "=" + a.value + "%");
            }
            sql.append(")");
        }
        if (byDistance && center != null) {
            sql.append(" ORDER BY (i.lat_min - ?) * (i.lat_min - ?) + (i.lon_min - ?) * (i.lon_min - ?)");
            args.add(String.valueOf(center.y));
            args.add(String.valueOf(center.y));
            args.add(String.valueOf(center.x));
            args.add(String.valueOf(center.x));
        }
        CategoryManager cats = getCategoryManager();
        ArrayList<PoiNode> out = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql.toString(), args.toArray(new String[0]))) {
            while (c.moveToNext() && (limit <= 0 || out.size() < limit)) {
                EventPayload category = cats.getCategory(c.getInt(6));
                if (filter != null && !filter.accepts(category)) continue;
                out.add(new PoiNode(c.getLong(0), (c.getDouble(1) + c.getDouble(2)) / 2,
                        (c.getDouble(3) + c.getDouble(4)) / 2, category, parseTags(c.getString(5))));
            }
        }
        return out;
    }

    /**
     * POIs inside frame matching the patterns in keys (all of them), at most limit, the closest
     * to location first when inclusive (farthest first when also descending); handler (may be
     * null) is told when the results are ready.
     */
    public List<PoiNode> query(Frame frame, EventHandler handler, ArrayList keys, Geometry2 location, int limit,
                               boolean inclusive, boolean descending) {
        List<PoiNode> res = find(frame, null, keys, location, limit, inclusive, false);
        if (descending) java.util.Collections.reverse(res);
        if (handler != null) handler.onEvent(new UpdateEvent());
        return res;
    }

    /**
     * Like query, over the box of half sizes bounds (x = longitude, y = latitude) around
     * location, matching the patterns in sort, skipping the first offset results.
     */
    public List<PoiNode> queryWithSort(Geometry2 bounds, int limit, EventHandler handler, List sort, Geometry2 location,
                                       int offset, boolean inclusive, boolean descending) {
        Frame frame = new Frame(location.y - bounds.y, location.x - bounds.x, location.y + bounds.y, location.x + bounds.x);
        List<PoiNode> res = query(frame, handler, sort == null ? null : new ArrayList(sort), location,
                limit <= 0 ? 0 : limit + offset, inclusive, descending);
        return offset <= 0 ? res : new ArrayList<>(res.subList(Math.min(offset, res.size()), res.size()));
    }

    private static List<Attribute> parseTags(String data) {
        ArrayList<Attribute> tags = new ArrayList<>();
        if (data == null) return tags;
        for (String t : data.split("\r")) {
            int eq = t.indexOf('=');
            if (eq > 0) tags.add(new Attribute(t.substring(0, eq), t.substring(eq + 1)));
        }
        return tags;
    }
}
