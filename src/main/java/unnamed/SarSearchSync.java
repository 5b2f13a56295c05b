/*
 * Converts a search model to and from an encrypted KMZ track. exportSearch stores the model as
 * JSON in a key-value media item and adds pictures and avatars as image items. It also copies each
 * zone's markers and segments into the track, tagged with the zone id. readSearch reverses this by
 * parsing the JSON, relinking the model, reattaching images by path and moving tagged markers and
 * segments back into their zones. Key-value items join a key and value with " ↣ ", and both
 * directions rely on the "sarsearch-json" and "uuid-sarsearch" keys.
 */
package unnamed;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.sar.modelo.SarSearch;
import com.obdera.oruxmaps.sar.modelo.SarSession;
import com.obdera.oruxmaps.sar.modelo.SarTarget;
import com.obdera.oruxmaps.sar.modelo.SarTeamSession;
import com.obdera.oruxmapsbeta.R;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public abstract class SarSearchSync {
    /**
     * Sessions are searched in order, each session's zone before its team limits, and the search
     * stops at the first whose id equals uuid; if none matches, nothing changes. Missing zone
     * limits are first created as an empty Track.
     */
    public static void addWaypointToZone(String uuid, PolylineShape waypoint, SarSearch sarSearch){
        for(SarSession sess : sarSearch.sessions){
            if (sess.getSessionZone() != null && uuid.equals(sess.getSessionZone().getId())){
                if (sess.getSessionZone().getZoneLimits()==null){
                    sess.getSessionZone().setZoneLimits(new Track());
                }
                // The segment list is copied, extended and handed back through setSegments rather
                // than appended in place.
                List<PolylineShape> sgms = new ArrayList<>(sess.getSessionZone().getZoneLimits().getSegments());
                sgms.add(waypoint);
                sess.getSessionZone().getZoneLimits().setSegments(sgms);
                return;
            }
            for (SarTeamSession st: sess.teamSessions){
                if (st.getSessionTeamLimits() !=null && uuid.equals(st.getSessionTeamLimits().getId())){
                    if (st.getSessionTeamLimits().getZoneLimits() == null){
                        st.getSessionTeamLimits().setZoneLimits(new Track());
                    }
                    List<PolylineShape> sgms = new ArrayList<>(st.getSessionTeamLimits().getZoneLimits().getSegments());
                    sgms.add(waypoint);
                    st.getSessionTeamLimits().getZoneLimits().setSegments(sgms);
                    return;
                }
            }
        }
    }

    /**
     * Same lookup order as addWaypointToZone, but the item is added as a marker of the matched
     * zone limits.
     */
    public static void applyTrackToZone(String uuid, MapOverlayItem waypoint, SarSearch sarSearch){
        for(SarSession sess : sarSearch.sessions){
            if (sess.getSessionZone() != null && uuid.equals(sess.getSessionZone().getId())){
                if (sess.getSessionZone().getZoneLimits()==null){
                    sess.getSessionZone().setZoneLimits(new Track());
                }
                sess.getSessionZone().getZoneLimits().addMarker(waypoint,true, true);
                return;
            }
            for (SarTeamSession st: sess.teamSessions){
                if (st.getSessionTeamLimits() !=null && uuid.equals(st.getSessionTeamLimits().getId())){
                    if (st.getSessionTeamLimits().getZoneLimits() == null){
                        st.getSessionTeamLimits().setZoneLimits(new Track());
                    }
                    st.getSessionTeamLimits().getZoneLimits().addMarker(waypoint,true, true);
                    return;
                }
            }
        }
    }

    /**
     * Matching is by substring: a path containing a target id becomes one of that target's
     * pictures, added once. Otherwise the first team whose id occurs in the path takes it as
     * avatar. Targets are checked before teams, and paths matching nothing are dropped.
     */
    public static void attachPicture(String path, SarSearch sarSearch){
        for(SarTarget tg : sarSearch.targets){
            if(path.contains(tg.getId())){
                if (!tg.getPictures().contains(path)) tg.getPictures().add(path);
                return;
            }
        }
        for (SarSession sess : sarSearch.sessions) {
            for (SarTeamSession st : sess.teamSessions) {
                if (st.getTeam()!=null && path.contains(st.getTeam().getId())) {
                    st.getTeam().setAvatar(path);
                    return;
                }
            }
        }
    }

    public static SarSearch loadSearch(String path){
        try {
            InputStream fin=null;
            // Content URIs are opened through the content resolver, and path is replaced by the
            // resolved file path, so readSearch receives a file name.
            if (path.startsWith("content:")){
                Uri file = Uri.parse(path);
                fin = Aplicacion.instance.getContentResolver().openInputStream(file);
                path = UriUtils.getFilePath(Aplicacion.instance, file);
            }
            else fin= new FileInputStream(path);

            if (fin != null) return readSearch(path, fin);
        }
        catch (Exception e){
            // Any exception, such as a missing file, yields null.
            return null;
        }
        return null;
    }

    /**
     * Returns null when parsing fails, no JSON item is found or Gson yields null;
     * try-with-resources closes the stream in every case.
     */
    public static SarSearch readSearch(String nombre, InputStream inputStream) {
        Track track=null;
        try (inputStream){
            KmlParser wh = new KmlParser();
            // The key comes from a string resource, the same one exportSearch writes with.
            track = wh.parseEncryptedKmz(nombre, inputStream,Aplicacion.instance.getString(R.string.o_k));
        } catch(Exception e ){
            // a failed close after a successful parse keeps the parsed track
        }
        if (track==null){
            return null;
        }

        SarSearch sarSearch=null;
        Gson gson = new GsonBuilder().create();
        try {
            String json=null;

            for(MediaItem item : track.getMediaItems()){
                if (item.type== MediaItem.MediaType.KEY_VALUE && item.getPath().startsWith("sarsearch-json")){
                    // Takes the piece after the first separator; if several items match, the last
                    // one wins.
                    String l = item.getPath().split(" ↣ ")[1];
                    json=l;
                }
            }
            if(json==null) return null;
            sarSearch = gson.fromJson(json,SarSearch.class);
            if (sarSearch==null) return null;

            // Relinks the deserialized model before attachPicture and the zone lookups walk its
            // sessions and teams.
            SarRelations.link((sarSearch));

            //Adding images to Sarsearch items
            for (MediaItem media: track.getMediaItems()) {
                if (media.type== MediaItem.MediaType.IMAGEN){
                    attachPicture(media.getPath(),sarSearch);
                }
            }

            //move track segments and waypoints to zonelimits
            for(MapOverlayItem markerItem: track.getMarkers()){
                // Each tagged marker is added to its zone and its tag removed through the
                // iterator, which allows removal while looping; the marker stays in the track
                // itself.
                Iterator<MediaItem> i = markerItem.getItems().iterator();
                while (i.hasNext()){
                    MediaItem item = i.next();
                    if (item.type== MediaItem.MediaType.KEY_VALUE) {
                        String[] keysValue = item.getPath().split(" ↣ ");
                        if (keysValue.length == 2 && keysValue[0].equals("uuid-sarsearch")) {
                            applyTrackToZone(keysValue[1], markerItem, sarSearch);
                            i.remove();
                        }
                    }
                }

            }
            // Segments follow the same pattern as markers, and their description is also cleared.
            for(PolylineShape pls : track.getSegments()){
                Iterator<MediaItem> i = pls.getItems().iterator();
                while (i.hasNext()){
                    MediaItem item = i.next();
                        if (item.type== MediaItem.MediaType.KEY_VALUE) {
                            String[] keysValue = item.getPath().split(" ↣ ");
                            if (keysValue.length == 2 && keysValue[0].equals("uuid-sarsearch")) {
                                addWaypointToZone(keysValue[1], pls, sarSearch);
                                pls.setDescription("");
                                i.remove();
                            }
                        }
                    }
            }
        }catch (Exception ee){
           // Any failure in JSON parsing, linking or zone moves discards the whole search.
           return null;
        }
        return sarSearch;
    }

    /**
     * Adds one "uuid-sarsearch ↣ id" key-value item to each feature unless an identical one
     * exists, so repeated exports do not stack duplicate tags. An empty list returns at once.
     */
    public static void addSarSearchTags(List<? extends Feature2> items, String id){
        if (items.isEmpty()) return;
        String pathKey="uuid-sarsearch ↣ "+id;
        for (Feature2 o:items){
            boolean addDir = true;
            for(MediaItem ob: o.getItems()) {
                if (ob.type== MediaItem.MediaType.KEY_VALUE && pathKey.equals(ob.getPath())) {
                    addDir = false;
                    break;
                }
            }
            if (addDir) o.addItem(new MediaItem(MediaItem.MediaType.KEY_VALUE,pathKey, 0));
        }
    }

    /**
     * Appends the zone's markers to source and its segments to the shared list, then tags them;
     * addAll copies references, so the tags land on the same objects now held by the export lists.
     */
    public static void mergeZoneLimits(Track source, List<PolylineShape> segments, Track zoneReference, String zoneReferenceId){
        source.getMarkers().addAll(zoneReference.getMarkers());
        addSarSearchTags(zoneReference.getMarkers(),zoneReferenceId);
        segments.addAll(zoneReference.getSegments());
        addSarSearchTags(zoneReference.getSegments(),zoneReferenceId);
    }

    public static Track exportSearch(SarSearch sarSearch, String path){
        GsonBuilder gsonb = new GsonBuilder();
        // Only fields marked with Expose go into the JSON.
        gsonb.excludeFieldsWithoutExposeAnnotation();
        gsonb.setPrettyPrinting();
        Gson gson = gsonb.create();

        try {
            String json = gson.toJson(sarSearch);
            Track track = new Track();
            track.addMediaItem(new MediaItem(MediaItem.MediaType.KEY_VALUE,"sarsearch-json ↣ "+json, 0));
            track.setBaseName(sarSearch.getId());

            //add targets media
            for (SarTarget tg:sarSearch.targets){
                for (String picture:tg.getPictures()){
                    track.addMediaItem(new MediaItem(MediaItem.MediaType.IMAGEN,picture, 0));
                }
            }

            // A zone referenced by several sessions or teams is merged once, keyed by id; the
            // first session zone or team limit seen with that id is used.
            HashSet<String> alreadyIncluded=new HashSet<>();

            ArrayList<PolylineShape> segments = new ArrayList<>();
            for(SarSession sess : sarSearch.sessions){
                if (sess.getSessionZone()!=null && sess.getSessionZone().getZoneLimits()!=null) {
                    if (!alreadyIncluded.contains(sess.getSessionZone().getId())) {
                        alreadyIncluded.add(sess.getSessionZone().getId());
                        mergeZoneLimits(track, segments, sess.getSessionZone().getZoneLimits(), sess.getSessionZone().getId());
                    }
                }
                for (SarTeamSession team :sess.teamSessions){
                    if (team.getSessionTeamLimits()!=null  && team.getSessionTeamLimits().getZoneLimits()!=null) {
                        if (!alreadyIncluded.contains(team.getSessionTeamLimits().getId())) {
                            alreadyIncluded.add(team.getSessionTeamLimits().getId());
                            mergeZoneLimits(track, segments, team.getSessionTeamLimits().getZoneLimits(), team.getSessionTeamLimits().getId());
                        }
                    }
                    // Avatars are added per team session, so a team present in several sessions
                    // yields one image item for each.
                    if(team.getTeam()!=null && team.getTeam().getAvatar() != null){
                        track.addMediaItem(new MediaItem(MediaItem.MediaType.IMAGEN,team.getTeam().getAvatar(), 0));
                    }
                }
            }
            // All collected segments are set on the track at once, after every zone has been
            // merged.
            track.setSegments(segments);
            // linkSegments then runs on each zone's own limits track, after its segments have been
            // shared into the export track.
            for(SarSession sess : sarSearch.sessions) {
                if (sess.getSessionZone()!=null && sess.getSessionZone().getZoneLimits()!=null) {
                    sess.getSessionZone().getZoneLimits().linkSegments();
                }
                for (SarTeamSession team : sess.teamSessions) {
                    if (team.getSessionTeamLimits() != null && team.getSessionTeamLimits().getZoneLimits() != null) {
                        team.getSessionTeamLimits().getZoneLimits().linkSegments();
                    }
                }
            }

            KmlExporter exp = new KmlExporter();

            // Writes id.kmz under path with the same resource key that readSearch decrypts with.
            exp.exportDocument(track, path,sarSearch.getId()+".kmz", Aplicacion.instance.getString(R.string.o_k),true, false, true,true,true,true,false,true,false,false);
            return track;
        }catch (Exception e ){

        }
        // Any failure while building or writing the track returns null.
        return null;
    }
}
