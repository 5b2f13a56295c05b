/*
 * Static helpers that send track, segment, folder and blob operations to the shared TrackDBAdapter
 * instance, under names that do not always match the adapter call they make. The synchronous
 * methods call the adapter directly, and several of them catch SQLException and return null, an
 * empty list or nothing. The methods that submit work to Aplicacion.instance.mainExecutor call a
 * public worker method further down, and two of them report the outcome to a Handler held through
 * a WeakReference. Saving through saveTrackWithPreview or insertTrack can also render a preview
 * bitmap unless previews are disabled in the configuration.
 */
package unnamed;

import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.daos.TrackDBAdapter;
import com.obdera.oruxmapsbeta.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public abstract class TrackDbHelper {
    /**
     * Delegates to updateTrackIfExists, so a track with a negative trackId is not written;
     * updateTrackInBackground runs this on mainExecutor.
     */
    public static void updateTrackLoaded(Track track){
        updateTrackIfExists(track);
    }

    /**
     * The source tracks are deleted (by their ids) only after the merged track was inserted, so a
     * merge that throws or an insert that fails leaves them untouched and returns null.
     */
    public static Track createTrackFromPoints(ArrayList trackPoints,boolean deleteRelatedTrack,boolean split,String s){
        TrackDBAdapter db=TrackDBAdapter.sharedInstance();
        Track t = null;
        try {
            t=TrackMerger.merge(trackPoints,split,s);
            if (db.insertTrack(t)==-1) return null;
            if (deleteRelatedTrack){
                ArrayList<Long> ids=new ArrayList<>();
                // Each element of trackPoints is cast to Track, so the list must hold Track
                // objects.
                for (Object o:trackPoints) ids.add(((Track)o).trackId);
                // An SQLException thrown here is swallowed below, so the merged track, already
                // inserted, is still returned.
                db.deleteTracks(ids);
            }
        }catch (SQLException e){}
        return t;
    }

    /**
     * Passes the whole list and writeRow to deleteTracksList; an SQLException is swallowed, so the
     * caller gets no sign of failure.
     */
    public static void storeTracks(List tracks,boolean writeRow){
        TrackDBAdapter db=TrackDBAdapter.sharedInstance();
        try {
            db.deleteTracksList(tracks,writeRow);
        }catch (SQLException e){}
    }

    /**
     * Loads the track with aPoints false, aChunk true and load_passive false (in loadTrack's
     * parameter order), then hands it to deleteTrack; when getTrack returns null nothing happens.
     */
    public static void updateTrackById(long trackId,boolean removePoints){
        Track t=TrackDBAdapter.sharedInstance().getTrack(trackId,false,true,false);
        if (t!=null) TrackDBAdapter.sharedInstance().deleteTrack(t,removePoints);
    }

    public static void updateTrackInfo(Track t,boolean removePoints){
        TrackDBAdapter.sharedInstance().deleteTrack(t,removePoints);
    }

    public static void removeTrack(Track t){
        TrackDBAdapter dba = TrackDBAdapter.sharedInstance();
        try {
            dba.deleteTrackBundle(t);
        }catch (SQLException e){}
    }

    /**
     * The Handler is held only weakly, so the queued task does not keep it alive;
     * notifyTrackUpdated skips the message if it has been collected by then.
     */
    public static void updateTrackAsyncNotify(final Track t,final Handler ha,final boolean b) {
        final WeakReference<Handler> weakReference = new WeakReference<>(ha);
        Aplicacion.instance.mainExecutor.submit(()->{notifyTrackUpdated(t,b,weakReference);});
    }

    public static void deleteTracks(List trackSegments){
        TrackDBAdapter db=TrackDBAdapter.sharedInstance();
        db.deleteSegments(trackSegments);
    }

    public static void deleteTrackFiles(String[]trackFolders){
        TrackDBAdapter db=TrackDBAdapter.sharedInstance();
        db.saveFolders(trackFolders);
    }

    /**
     * Submits clearTrackData and reports nothing back; saveWaypointAsync and setTrackStatus follow
     * the same pattern.
     */
    public static void deleteTrackAsync(final Track t){
        Aplicacion.instance.mainExecutor.submit(()->{clearTrackData(t);});
    }

    public static void saveWaypointAsync(final PolylineShape t){
        Aplicacion.instance.mainExecutor.submit(()->{deleteWaypoint(t);});
    }

    /**
     * Only tracks with trackId >= 0 are written; a negative id, which saveTrack treats as not yet
     * inserted, makes this a no-op.
     */
    public static void updateTrackDates(Track t){
        TrackDBAdapter db=TrackDBAdapter.sharedInstance();
        if (t.trackId>=0) db.updateTrackRow(t);
    }

    public static void updateTrackMeta(String oldGroup,String newGroup){
        TrackDBAdapter db=TrackDBAdapter.sharedInstance();
        db.renameFolder(oldGroup,newGroup);
    }

    public static void setTrackStatus(final Track t,final int layout){
        Aplicacion.instance.mainExecutor.submit(()->{setTrackFlags(t,layout);});
    }

    /**
     * Returns only saveTrack's result; the preview runs only when that save succeeded, setGroup is
     * true and previews are enabled, and the returned bitmap is not kept but passed to
     * BitmapRecycler at once.
     */
    public static boolean saveTrackWithPreview(Track track,boolean deleteOldPoints,boolean setGroup){
        Bitmap b;
        TrackDBAdapter trackDBOpened = TrackDBAdapter.sharedInstance();
        boolean result=trackDBOpened.saveTrack(track,deleteOldPoints);
        if (result&&setGroup&&!Aplicacion.instance.config.disableTrackPreviews){//hay que hacer un preview
            b=TrackPreviewRenderer.getInstance().renderPreview(track,false,true,true);
            if(b!=null) BitmapRecycler.recycle(b);
        }
        return result;
    }

    /**
     * Same WeakReference handoff as updateTrackAsyncNotify, ending in saveTrackNotify.
     */
    public static void saveTrackAsync(Track track, Handler h, boolean deleteOld, boolean setGroup) {
        final WeakReference<Handler> handlerRef = new WeakReference<>(h);
        Aplicacion.instance.mainExecutor.submit(()->{saveTrackNotify(track,deleteOld,setGroup,handlerRef);});
    }

    /**
     * Chooses update or insert by the sign of trackId; the id returned by insertTrack is not
     * stored on the track here, unlike insertTrack(Track) below.
     */
    public static void saveTrack(Track track){
        TrackDBAdapter trackDBOpened = TrackDBAdapter.sharedInstance();
        if (track.trackId>=0){
            trackDBOpened.updateTrackFull(track);
        }else {
            trackDBOpened.insertTrack(track);
        }
    }

    public static void updateTracks(ArrayList tracks){
        TrackDBAdapter db=TrackDBAdapter.sharedInstance();
        db.updateTracks(tracks);
    }

    public static void saveTrackInBackground(final Track t) {
        Aplicacion.instance.mainExecutor.submit(()->{saveTrackOnly(t);});
    }

    public static void saveTrackListInBackground(final ArrayList listaTracks) {
        Aplicacion.instance.mainExecutor.submit(()->{saveTrackList(listaTracks);});
    }


    public static void updateTrackIfExists(Track track){
        TrackDBAdapter trackDBOpened = TrackDBAdapter.sharedInstance();
        if (track.trackId>=0){
            trackDBOpened.updateTrackRow(track);
        }
    }

    public static void updateTrackInBackground(final Track t) {
        Aplicacion.instance.mainExecutor.submit(()->{updateTrackLoaded(t);});
    }

    /**
     * An SQLException leaves t null, so callers cannot tell a failed query from getTrack returning
     * null.
     */
    public static Track loadTrack(long trackId,boolean aPoints,boolean aChunk,boolean load_passive){
        Track t=null;
        TrackDBAdapter db=TrackDBAdapter.sharedInstance();
        try {
            t= db.getTrack(trackId,aPoints,aChunk,load_passive);
        }catch (SQLException e){}
        return t;
    }

    /**
     * The list passed to getTracks is also the fallback: if getTracks throws SQLException, this
     * empty list is returned rather than null.
     */
    public static ArrayList loadAllTracks(boolean chunks,boolean avoidSinglePoint) {
        ArrayList<Track> lMetaTrackList = new ArrayList<Track>();
        TrackDBAdapter db=TrackDBAdapter.sharedInstance();
        try {
            lMetaTrackList=db.getTracks(lMetaTrackList,chunks,avoidSinglePoint);
        }catch (SQLException e){}
        return lMetaTrackList;
    }

    /**
     * On SQLException the empty list created here is returned.
     */
    public static ArrayList loadTracksByIds(long[] anArray){
        ArrayList<Track> lMetaTrackList = new ArrayList<Track>();
        TrackDBAdapter db=TrackDBAdapter.sharedInstance();
        try {
            lMetaTrackList=db.getTracksByIds(anArray);
        }catch (SQLException e){}
        return lMetaTrackList;
    }

    public static String[] getTrackNames(){
        return TrackDBAdapter.sharedInstance().getFolders();
    }

    /**
     * Wraps buildFilteredTrack(groups) in ObservableSingle.fromCallable; the lambda captures the
     * groups array reference.
     */
    public static ObservableSingle loadFilteredTrack(final String[] groups) {
        return ObservableSingle.fromCallable( ()->{
            return (buildFilteredTrack(groups));
        });
    }

    public static String[] getTrackKeys(){
        return  TrackDBAdapter.sharedInstance().getActiveFolders();
    }

    public static byte[] getTrackData(long id){
        return TrackDBAdapter.sharedInstance().getTrackBlob(id);
    }

    /**
     * The adapter's id is stored on t before the preview is rendered; if the insert returns -1,
     * that value is still stored and returned, and the preview step still runs when there is a
     * first point.
     */
    public static long insertTrack(Track t){
        t.trackId = TrackDBAdapter.sharedInstance().insertTrack(t);
        if (!Aplicacion.instance.config.disableTrackPreviews){
            if (t.getFirstPoint()!=null){//se forza a crear/regenerar previews
                Bitmap b = TrackPreviewRenderer.getInstance().renderPreview(t,false,true,true);
                if (b!=null) BitmapRecycler.recycle(b);
            }
        }
        return t.trackId;
    }

    public static void setTrackData(long trackId, byte[] data){
        TrackDBAdapter.sharedInstance().updateTrackBlob(trackId,data);
    }

    /**
     * Loads every track without chunks and turns each track whose minGap and maxGap are both
     * non-zero and whose group is in groups into a TRACK2 marker on one new Track; for groups
     * {"A"}, a group-A track with minGap 0 and a group-B track are both skipped.
     */
    public static Track buildFilteredTrack(String[] groups){
        Track r;
        MapOverlayItem wpt;
        ArrayList<Track> s=loadAllTracks(false, false );
        TreeSet<String> t = new TreeSet<>(CollectionUtils.asList(groups));
        r=new Track();
        r.setBaseName(Aplicacion.instance.getString(R.string.pref_tracks));
        ArrayList l=new ArrayList();
        for (Track tr:s) {
            if (tr.minGap!=0&&tr.maxGap!=0 && t.contains(tr.group)){
                // maxGap is passed before minGap; each marker gets its own decoded bitmap, its
                // sourceId points back to the track, and its name is replaced by the display form
                // of the group.
                wpt=new Waypoint(null,0,0,tr.maxGap,tr.minGap,0.0f,tr.getCreatedDate(),38,tr.getBaseName(),tr.getDescription());
                wpt.type= MapOverlayItem.ItemType.TRACK2;
                wpt.sourceId=tr.trackId;
                wpt.name= StringUtils2.toDisplayName(tr.group);
                wpt.verticalAnchor=0.5f;
                wpt.setBitmap(BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.route_96_2),false);
                l.add(wpt);
            }
        }
        r.setMarkers(l);
        return r;
    }

    /**
     * The boolean from deleteTrack picks one of two message codes, the first for true and the
     * second for false; nothing is sent if the Handler is gone.
     */
    public static void notifyTrackUpdated(Track t, boolean b, WeakReference<Handler> weakReference) {
        if (TrackDBAdapter.sharedInstance().deleteTrack(t,b)){
            Handler h = weakReference.get();
            if (h!=null) h.sendEmptyMessage(268431363);
        }else{
            Handler h = weakReference.get();
            if (h!=null) h.sendEmptyMessage(268431364);
        }
    }

    /**
     * Worker for deleteTrackAsync; it calls the adapter's updateTrack.
     */
    public static void clearTrackData(Track t) {
        TrackDBAdapter.sharedInstance().updateTrack(t);
    }

    public static void deleteWaypoint(PolylineShape t) {
        TrackDBAdapter.sharedInstance().updateSegment(t);
    }

    /**
     * Worker for setTrackStatus; layout becomes deleteSegmentsFrom's second argument.
     */
    public static void setTrackFlags(Track t,int layout) {
        TrackDBAdapter.sharedInstance().deleteSegmentsFrom(t,layout);
    }

    /**
     * The first code is sent when saveTrackWithPreview returns true and the second otherwise,
     * again only while the Handler is still reachable.
     */
    public static void saveTrackNotify(Track track,boolean deleteOld,boolean setGroup,WeakReference<Handler> handlerRef) {
        boolean result = saveTrackWithPreview(track, deleteOld,setGroup);
        Handler h=handlerRef.get();
        if (h!=null)h.sendEmptyMessage(result ? 268431361 : 268431362);
    }

    /**
     * Thin wrapper that saveTrackInBackground runs on mainExecutor; saveTrackList plays the same
     * role for saveTrackListInBackground.
     */
    public static void saveTrackOnly(final Track t) {
        saveTrack(t);
    }

    public static void saveTrackList(final ArrayList listaTracks) {
        updateTracks(listaTracks);
    }

}
