package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * A map made of other maps drawn one over the other (a composite): the first is the base and
 * gives the levels; each layer has an opacity, a flag and an optional URL suffix.
 */
public class ExtendedMapItem extends MapSource {
    public final ArrayList<MapSource> children = new ArrayList<>();
    public final float[] opacities;
    public final boolean[] flags;
    public final String[] suffixes;
    /** The layers as given: online maps by id and kind (WMS and WMTS ids are numbered apart), the others by file name. */
    public final long[] ids;
    public final LayerKind[] kinds;
    public final String[] urls;
    public boolean visible = true;
    /** For each child, the index of its layer in the arrays above. */
    private final ArrayList<Integer> childIndexes = new ArrayList<>();

    /**
     * Layer i is the map of kind kinds[i] with id ids[i] (online maps) or, when urls[i] is set,
     * the map of that file, looked up in onlineSources and then in otherSources. Layers not found
     * are left out.
     */
    public ExtendedMapItem(List<MapSource> onlineSources, List<MapSource> otherSources, String name, long[] ids, LayerKind[] kinds,
                           String[] urls, float[] opacities, boolean[] flags, String[] suffixes) {
        setName(name);
        setType(LayerKind.MULTI);
        this.opacities = opacities;
        this.flags = flags;
        this.suffixes = suffixes;
        this.ids = ids;
        this.kinds = kinds;
        this.urls = urls;
        int n = Math.max(ids != null ? ids.length : 0, urls != null ? urls.length : 0);
        for (int i = 0; i < n; i++) {
            String url = urls != null && i < urls.length ? urls[i] : null;
            long id = ids != null && i < ids.length ? ids[i] : 0;
            MapSource m = find(onlineSources, url, id, kinds[i]);
            if (m == null) m = find(otherSources, url, id, kinds[i]);
            if (m != null) {
                children.add(m);
                childIndexes.add(i);
            }
        }
        if (!children.isEmpty()) {
            MapSource base = children.get(0);
            levels = layers = tileSources = vertices = zoomLevels = maps = items = base.levels;
        }
    }

    /** The composite as the composites table of the map database keeps it (see fromDescription). */
    public String describe() {
        try {
            org.json.JSONObject o = new org.json.JSONObject();
            org.json.JSONArray ja = new org.json.JSONArray(), ka = new org.json.JSONArray(), ua = new org.json.JSONArray(), oa = new org.json.JSONArray(),
                    fa = new org.json.JSONArray(), sa = new org.json.JSONArray();
            for (int i = 0; i < opacities.length; i++) {
                ja.put(ids[i]);
                ka.put(kinds[i] == null ? "" : kinds[i].name());
                ua.put(urls == null || urls[i] == null ? "" : urls[i]);
                oa.put((double) opacities[i]);
                fa.put(flags[i]);
                sa.put(suffixes == null ? "" : suffixes[i]);
            }
            return o.put("ids", ja).put("kinds", ka).put("urls", ua).put("opacities", oa).put("flags", fa).put("suffixes", sa).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The composite named name from its stored description, its layers looked up as the constructor does. */
    public static ExtendedMapItem fromDescription(List<MapSource> onlineSources, List<MapSource> otherSources, String name, String data)
            throws org.json.JSONException {
        org.json.JSONObject o = new org.json.JSONObject(data);
        org.json.JSONArray ja = o.getJSONArray("ids"), ka = o.getJSONArray("kinds"), ua = o.getJSONArray("urls"), oa = o.getJSONArray("opacities"),
                fa = o.getJSONArray("flags"), sa = o.getJSONArray("suffixes");
        int n = oa.length();
        long[] ids = new long[n];
        LayerKind[] kinds = new LayerKind[n];
        String[] urls = new String[n], suffixes = new String[n];
        float[] opacities = new float[n];
        boolean[] flags = new boolean[n];
        for (int i = 0; i < n; i++) {
            ids[i] = ja.getLong(i);
            kinds[i] = ka.getString(i).isEmpty() ? null : LayerKind.valueOf(ka.getString(i));
            urls[i] = ua.getString(i).isEmpty() ? null : ua.getString(i);
            opacities[i] = (float) oa.getDouble(i);
            flags[i] = fa.getBoolean(i);
            suffixes[i] = sa.getString(i);
        }
        return new ExtendedMapItem(onlineSources, otherSources, name, ids, kinds, urls, opacities, flags, suffixes);
    }

    /**
     * The layers' tiles drawn one over the other, each with its opacity; a layer is drawn only
     * within its zoom range (suffix "min-max").
     */
    @Override
    public Bitmap readTile(int column, int row, int zoom, boolean alt) {
        ItemVertex base = levelOf(this, zoom);
        if (base == null) return null;
        int[] first = MapFactory.firstTile(base, getTileSize());
        Bitmap out = null;
        Canvas canvas = null;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (int i = 0; i < children.size(); i++) {
            MapSource layer = children.get(i);
            int k = i < childIndexes.size() ? childIndexes.get(i) : i;
            if (suffixes != null && k < suffixes.length && !inRange(suffixes[k], zoom)) continue;
            ItemVertex level = levelOf(layer, zoom);
            if (level == null) continue;
            int[] own = MapFactory.firstTile(level, layer.getTileSize());
            Bitmap b = layer.readTile(column + first[0] - own[0], row + first[1] - own[1], zoom, alt);
            if (b == null) continue;
            if (out == null) {
                out = Bitmap.createBitmap(getTileSize(), getTileSize(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(out);
            }
            paint.setAlpha(Math.round((k < opacities.length ? opacities[k] : 1f) * 255));
            canvas.drawBitmap(b, null, new Rect(0, 0, getTileSize(), getTileSize()), paint);
        }
        return out;
    }

    private static ItemVertex levelOf(MapSource map, int zoom) {
        for (ItemVertex v : map.levels) {
            if (v.zoom == zoom) return v;
        }
        return null;
    }

    private static boolean inRange(String range, int zoom) {
        String[] z = range.split("-");
        try {
            return zoom >= Integer.parseInt(z[0].trim()) && zoom <= Integer.parseInt(z[1].trim());
        } catch (Exception e) {
            return true;
        }
    }

    private static MapSource find(List<MapSource> sources, String url, long id, LayerKind kind) {
        if (sources == null) return null;
        for (MapSource m : sources) {
            if (url != null ? url.equals(m.getFileName()) : id != 0 && m.getId() == id && m.getType() == kind) return m;
        }
        return null;
    }

    /** The maps, base first. */
    public ArrayList<MapSource> getChildren() {
        return children;
    }

    /** The layers of the composite, bottom first. */
    public ArrayList<MapSource> getLayers() {
        return children;
    }

    public ArrayList<MapSource> getItems() {
        return children;
    }

    public int countItems() {
        return children.size();
    }

    public boolean isVisible() {
        return visible;
    }
}
