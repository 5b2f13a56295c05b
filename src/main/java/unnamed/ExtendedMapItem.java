package unnamed;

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
    public boolean visible = true;

    /**
     * Layer i is the map with id ids[i] (online maps) or, when urls[i] is set, the map of that
     * file, looked up in onlineSources and then in otherSources. Layers not found are left out.
     */
    public ExtendedMapItem(List<MapSource> onlineSources, List<MapSource> otherSources, String name, long[] ids, String[] urls,
                           float[] opacities, boolean[] flags, String[] suffixes) {
        setName(name);
        setType(LayerKind.MULTI);
        this.opacities = opacities;
        this.flags = flags;
        this.suffixes = suffixes;
        int n = Math.max(ids != null ? ids.length : 0, urls != null ? urls.length : 0);
        for (int i = 0; i < n; i++) {
            String url = urls != null && i < urls.length ? urls[i] : null;
            long id = ids != null && i < ids.length ? ids[i] : 0;
            MapSource m = find(onlineSources, url, id);
            if (m == null) m = find(otherSources, url, id);
            if (m != null) children.add(m);
        }
        if (!children.isEmpty()) {
            MapSource base = children.get(0);
            levels = layers = tileSources = vertices = zoomLevels = maps = items = base.levels;
        }
    }

    private static MapSource find(List<MapSource> sources, String url, long id) {
        if (sources == null) return null;
        for (MapSource m : sources) {
            if (url != null ? url.equals(m.getFileName()) : id != 0 && m.getId() == id) return m;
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
