/*
 * An Overlay point carrying OSM node metadata (id, version, changeset and edit time) and an
 * ordered list of MapStringEntry key/value tags. Tags can be added in bulk, put, removed, or
 * exported as a map or as HTML. Unless the app config ignores OSM tags, bulk additions run
 * applyEntries, which may set the overlay's tag. The list is created on first use; while it is
 * null, the getters return empty read-only results.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.utilidades.MapStringEntry;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class OsmNode extends Overlay{
    public long id;
    public long version;
    public long changeset;
    public long editDate;
    /**
     * A raw list of MapStringEntry objects. Bulk additions may add duplicate keys, while putEntry
     * replaces the first entry with the same key.
     */
    public List entries;

    public void clearEntries() {
        if(entries != null) entries.clear();
    }
    public void addEntriesFromMap(Map<String,String> map){
        if(entries == null) entries = new ArrayList<>();
        Set<Map.Entry<String,String>> set = map.entrySet();
        for(Map.Entry<String,String> e : set ){
            entries.add(new MapStringEntry(e.getKey(), e.getValue()));
        }
        if (!Aplicacion.instance.config.ignoreOsmTags)  applyEntries();
    }
    public void addEntries(List<MapStringEntry> lista){
        if(entries == null) entries = new ArrayList<>();
        if(lista != null)entries.addAll(lista);

        if (!Aplicacion.instance.config.ignoreOsmTags)  applyEntries();
    }

    /**
     * Tries each entry with TagFactory until one yields a tag. A tag set before the call is kept.
     * entries must be non-null here, because the loop iterates it directly.
     */
    public final void applyEntries(){

        for (MapStringEntry e: (List<MapStringEntry>) entries)
        {
            if (tag == null)
            {
                this.tag = TagFactory.create(e.getKey(), e.getValue() );
                // The alpha drops to 0.5 only when the factory actually produced a tag.
                if (tag != null) this.alpha = 0.5f;
            }
        }
    }

    @Override
    public OsmNode clone(){
        OsmNode t=null;
        // The copy gets its own list, so adding or removing tags on it leaves this node unchanged.
        // The MapStringEntry objects themselves stay shared.
        t = (OsmNode) super.clone();
        t.entries = (entries != null)?new ArrayList(entries): null;
        return t;
    }

    public OsmNode(Track segment, int mapx, int mapy, double latitude,
                   double longitude, float altitude, Date speed, int course, String extras,
                   String name) {
        super(segment, mapx, mapy, latitude, longitude, altitude, speed, course, extras,  name);
    }

    public OsmNode(MapOverlayItem node) {
        // Course is fixed at 91. node.title and node.description fill the extras and name
        // parameters, and setName below then resets the name from node.name.
        super(node.group, node.x, node.y, node.latitude, node.longitude,
                node.altitude, node.date, 91, node.title, node.description);
        trackId = node.trackId;
        sourceId = node.sourceId;

        // pointIds is copied so the two objects do not share one array.
        pointIds = Arrays.copyOf(node.pointIds, node.pointIds.length);
        parentId = node.parentId;
        label = node.label;
        heading = node.heading;
        source = node.source;
        extra = node.extra;
        alias = node.alias;
        setName(node.name);
        level = node.level;
        limit = node.limit;
        items = new ArrayList(node.getItems());
        type = node.type;
        group = node.group;
        bitmapHeight = node.bitmapHeight;
        bitmapWidth = node.bitmapWidth;
        anchorX = node.anchorX;
        anchorY = node.anchorY;
        horizontalAnchor = node.horizontalAnchor;
        alpha = node.alpha;
        fixedAnchor = node.fixedAnchor;
        bottomAligned = node.bottomAligned;
        selected = node.selected;
        offsetX = node.offsetX;
    }

    public long getId() {
        return id;
    }
    /**
     * A read-only view, so later put and remove calls show through it.
     */
    public List getEntries() {
        if (this.entries == null)
            return Collections.emptyList();
        return Collections.unmodifiableList(this.entries);
    }

    public long getVersion() {
        return version;
    }

    public long getChangeset() {
        return changeset;
    }

    public long getEditDate() {
        return editDate;
    }

    public void setId(long id) {
        this.id = id;
    }


    public void setVersion(long version) {
        this.version = version;
    }

    public void setChangeset(long changesetId) {
        this.changeset = changesetId;
    }

    public void setEditDate(long timestampInMin) {
        this.editDate = timestampInMin;
    }

    /**
     * A linear scan replaces the first entry with a matching key in place, keeping the order;
     * otherwise the entry is appended. Unlike the bulk adds, this never calls applyEntries.
     */
    public void putEntry(String key, String value){
        if(entries==null) entries = new ArrayList<>();
        int i=0;
        for(; i< entries.size(); i++){
            if(((MapStringEntry)entries.get(i)).getKey().equals(key)) break;
        }
        if(i< entries.size()) {
            entries.set(i, new MapStringEntry(key,value));
        }
        else {
            entries.add(new MapStringEntry(key, value));
        }
    }
    /**
     * Only the first entry with the key is removed.
     */
    public void removeEntry(String key){
        if (this.entries == null) {
            return;
        }
        Iterator<MapStringEntry> iterator = this.entries.iterator();
        while(iterator.hasNext()) {
            MapStringEntry item = iterator.next();
            if(item.getKey().equals(key)) {
                iterator.remove();
                break;
            }
        }
    }
    /**
     * When keys repeat, the later entry wins. The result is a new mutable HashMap, but without
     * entries it is an immutable empty map.
     */
    public Map toMap() {
        if (this.entries == null)
            return Collections.emptyMap();
        HashMap<String,String> map = new HashMap<String,String>();
        for (Object entryObj : entries) {
            MapStringEntry entry = (MapStringEntry)entryObj;
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }
    public String toHtml() {
        String entriesString = "";
        if(entries!=null && !entries.isEmpty()){
            StringBuilder sb=new StringBuilder();
            sb.append("<br/>");
            for (Object entry : entries) {
                sb.append(((MapStringEntry)entry).getKey()).append(" > ").append(((MapStringEntry)entry).getValue()).append("<br/>");
            }
            entriesString = sb.toString();
        }
        // Locale.US keeps the %d output fixed, while the date uses the default locale's format.
        // editDate is read as epoch milliseconds and shown blank when 0.
        return String.format(Locale.US,"Id: %d<br/>Ve: %d<br/>Ch: %d<br/>Ed: %s<br/>%s",
                this.id,this.version,this.changeset, (this.editDate!=0)?DateFormat.getDateInstance().format(new Date(this.editDate)):"", entriesString);
    }

}
