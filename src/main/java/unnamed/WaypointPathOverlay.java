/*
 * Draws tracks as paths and waypoints as icons, balls or clusters on the map. On each map or level
 * change, updateForMap cancels any running GeocodeTask and submits a new one to executor. That
 * task builds each visible segment's Path relative to its first point and projects the waypoints,
 * clustered or not. It then publishes the list to items and sets drawing on the main thread.
 * drawOverlay does nothing until drawing is true: mode 1 draws paths with holes cut out, and mode
 * 2 draws waypoints. initPaints must run before loadPreferences and before any drawing, since both
 * use the paints and bitmaps it creates.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Typeface;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.MapContext.OverlayListener;
import unnamed.OverlayLayerManager.SegmentItem;
import unnamed.OverlayLayerManager.TrackGroup;

public class WaypointPathOverlay extends Overlay2 {
    /**
     * This class calls only getVisibleTracks (lists of TrackGroup), getItems (waypoints) and
     * getOverlays (in collectVisible) on its host.
     */
    public interface OverlayHost {

        void addTrack(PolylineShape track);

        boolean containsItem(Track item);

        void removeItem(Track item);

        void addItem(Track item);

        void clearSelection();

        void focusTrack(PolylineShape track);

        List getItems();

        void selectItem(Track item);

        boolean isEnabled();

        List getOverlays();

        void updateTrack(PolylineShape track);

        void updateItem(Track item);

        List getVisibleTracks();

        boolean isTrackVisible(PolylineShape item);
        boolean isItemVisible(Track item);

        void hideTrack(PolylineShape item);

        boolean isReady();

        boolean isLoading();

        boolean addItems(List items);

        boolean isInteractive();

        boolean removeTrack(PolylineShape item);

        void refresh();
    }

    public final OverlayHost host;

    /**
     * The value comparePriority subtracts from; it matches what getPriority returns.
     */
    public final int priority = 200;

    public boolean showOverText;
    /**
     * Divides a natural log to give a base-2 exponent of the zoom scale.
     */
    public static final double LN_2 = Math.log(2);

    /**
     * Set in initPaints, scaled by config.velocity; labelOffset is the baseline of cluster labels.
     */
    public float
            textSize,
            labelOffset;

    public Bitmap
            ballBitmap,
            clusterBitmap;

    public Paint
            textPaint,
            haloPaint,
            linePaint,
            fillPaint,
            clusterTextPaint;

    /**
     * Zoom of the current level, refreshed in updateForMap. Waypoint min/max filtering and label
     * thresholds compare against it.
     */
    public int zoomLevel;

    /**
     * drawing gates drawOverlay: it is false while a rebuild runs and true once a task publishes.
     * showLabels and labelsVisible are reset on each publish and turned off after a slow frame.
     */
    public boolean
            drawing,
            showLabels,
            labelsVisible,
            showWaypoints = true,
            showPaths = true;

    /**
     * Replaced as a whole by applyResult and clearItems, never changed in place here.
     */
    public List items = new ArrayList();

    public GeocodeTask updateTask;

    /**
     * Built on demand by the update task when clustering is on. It is dropped on a map change or
     * when there is nothing to show, so it is rebuilt for the new waypoints.
     */
    public WaypointClusterer clusters;

    public int ballRadius, clusterOffset;

    public boolean iconMode;

    /**
     * Extra zoom steps added when choosing cluster granularity. It stays 0 unless clustering is on
     * and the scale exceeds 1.9.
     */
    public int clusterZoom = 0;

    /**
     * Latest scale passed to setZoomLevel; the update task reads it to derive clusterZoom.
     */
    public float zoomScale;

    public WaypointPathOverlay(OverlayHost host){
        this.host = host;
    }

    @Override
    public void updateForMap(MapSource mapSource, int tile) {
        // Clusters are built against currentMap, so a different map drops them. The check runs
        // before the super call.
        if(mapSource!=currentMap)clusters = null;

        super.updateForMap(mapSource, tile);
        // Without a coordinateProvider no positions can be computed, and the previous items are
        // left as they are.
        if(coordinateProvider == null)
            return;
        zoomLevel = currentMap.levels[this.levelIndex].zoom;

        List paths = host.getVisibleTracks();
        List waypoints = host.getItems();
        // With nothing to show, a pending task is cancelled and the items and clusters are
        // cleared. The clear is skipped when both are already empty.
        if(paths.isEmpty() && waypoints.isEmpty()){
            if (updateTask != null)
                updateTask.cancel();
            if(clusters!=null || !items.isEmpty()) clearItems();
            return;
        }

        // Keeps drawOverlay from using paths and items while the new task rebuilds them.
        drawing = false;

        // Only the newest task may publish, because a cancelled task checks its flag before
        // applying.
        if (updateTask != null)
            updateTask.cancel();

        // Captured so the whole run uses one provider even if the field changes meanwhile.
        final CoefficientProvider provider = coordinateProvider;
        updateTask = new GeocodeTask() {
            @Override
            public void run() {
                // Cancellation is checked once per track group, not per segment.
                for (TrackGroup sg : (List<TrackGroup>) paths){
                    if (cancelled)
                        break;
                    for (SegmentItem segmentItem : (ArrayList<SegmentItem>) sg.segmentItems){
                        if(segmentItem.isVisible())
                            buildPath(provider, segmentItem);
                    }
                }

                // config.removable switches clustering on.
                boolean debugClustering = Aplicacion.instance.config.removable;
                // Creates the clusterer on demand and keeps a local reference for this run
                WaypointClusterer localClusters;
                if (debugClustering && WaypointPathOverlay.this.clusters == null) {
                    WaypointPathOverlay.this.clusters = localClusters = new WaypointClusterer(currentMap, (int) (36 * Aplicacion.instance.config.velocity), 64, waypoints);
                } else {
                    localClusters = clusters;
                }
                // For example, zoomScale 4 gives log(4)/log(2) = 2, so clusters are taken two
                // levels deeper. At 1.9 or below it stays 0.
                clusterZoom = 0;
                if (debugClustering)
                    if (zoomScale > 1.9)
                        clusterZoom = (int) (Math.log(zoomScale) / LN_2);

                // With clustering, the clusters for level zoom + clusterZoom are used; otherwise
                // the raw waypoint list is used.
                List wpSrc = debugClustering ? localClusters.getClusters(currentMap.levels[levelIndex].zoom + clusterZoom) : waypoints;
                // Scratch buffer shared by every updateBounds call in this loop.
                int[] tempOut = new int[2];
                for (MapOverlayItem item : (List < MapOverlayItem >) wpSrc) {
                    item.updateBounds(provider, tempOut);
                }
                if (cancelled)
                    return;
                // In iconMode every non-cluster waypoint is drawn as the small ball bitmap.
                // config.swipeEnabled forces it; otherwise it applies without clustering, at zoom
                // 9 or below, with more than 400 waypoints.
                iconMode = Aplicacion.instance.config.swipeEnabled || (!debugClustering && zoomLevel <= 9 && wpSrc.size() > 400);

                final List finalWaypoints = wpSrc;
                // The result moves to the main thread, where drawOverlay reads items.
                Aplicacion.instance.runOnMainThread(() -> applyResult(finalWaypoints));
            }

            // cancelled is checked again because a newer task may have started between posting and
            // running.
            private void applyResult(List waypoints) {
                if (cancelled)
                    return;
                // Restores label flags that a slow frame may have switched off.
                labelsVisible = Aplicacion.instance.config.showWaypointNames;
                showLabels = showOverText;
                items = waypoints;
                drawing = true;
                Aplicacion.instance.progressNotifier.post(new AppEvent(0));

            }
        };
        executor.submit(updateTask);

    }

    /**
     * The segment's read lock is taken here by getPoints and always released here, even for an
     * empty segment or on an exception.
     */
    public final void buildPath(CoefficientProvider provider, SegmentItem item){
        // Receives the projected x,y from each getTransformedInts call.
        int[] point = new int[2];
        try {
            List<TrackPoint> points = item.segment.getPoints();
            int pointsNo = points.size();

            if (pointsNo > 0) {
                Path path = new Path();
                TrackPoint tp = points.get(0);
                provider.getTransformedInts(tp.lat, tp.lon, point);

                // The first point becomes the anchor. The path is stored relative to it, and
                // drawOverlay shifts it by the anchor minus the view offset.
                item.anchor[0] = point[0];
                item.anchor[1] = point[1];

                boolean westernHemisphere = tp.lon < 0;

                int projectedWidth = provider.getDefaultValue();
                // Wrapping is corrected only when provider.isCacheable() and the track starts
                // beyond 140° east or west. Points with |lon| ≤ 140 are never shifted.
                boolean normalizePoint = provider.isCacheable() && (tp.lon > 140.0 || tp.lon < -140.0);

                for (int i = 1; i < pointsNo; i++) {
                    tp = points.get(i);
                    provider.getTransformedInts(tp.lat, tp.lon, point);

                    // For example, a track starting at lon 170 with a later point at lon -175
                    // moves that point right by one projected width from getDefaultValue, so it
                    // continues past the start instead of jumping across the map.
                    if (normalizePoint) {
                        if (westernHemisphere) {
                            if (tp.lon > 140.0)
                                point[0] -= projectedWidth;
                        } else if (tp.lon < -140.0)
                            point[0] += projectedWidth;
                    }

                    // The Path has no moveTo, so it starts at (0,0), which is the anchor itself.
                    path.lineTo(point[0] - item.anchor[0], point[1] - item.anchor[1]);
                }
                item.path = path;
            }
        }finally {
            item.segment.unlockRead();
        }
    }

    /**
     * config.lazy forces both paths and waypoints on whatever the stored toggles say. The keys
     * read here are the ones togglePaths and toggleWaypoints write.
     */
    @Override
    public void loadPreferences(){
        applyColors();

        textPaint.setTextSize(Aplicacion.instance.config.nudge);
        haloPaint.setTextSize(Aplicacion.instance.config.nudge);
        SharedPreferences prefs = PreferenceStore.getPreferences(Aplicacion.instance.config.placeholder);
        this.showOverText = prefs.getBoolean("over_text", false);
        this.showWaypoints = Aplicacion.instance.config.lazy || prefs.getBoolean("__sh_wp_ov", true);
        this.showPaths = Aplicacion.instance.config.lazy || prefs.getBoolean("__sh_ph_ov", true);
    }

    @Override
    public void applyColors() {
        // config.xRequired forces white text; the halo takes the contrasting color so labels read
        // on both light and dark ground.
        textPaint.setColor(Aplicacion.instance.config.xRequired ? 0xffffffff : Aplicacion.instance.config.lineSpacing);
        haloPaint.setColor(ColorUtils.getContrastColor(textPaint.getColor()));
    }

    @Override
    public void drawOverlay(Canvas canvas,int mode, int offsetX, int offsetY, int tileWidth, int tileHeight, float mapRotation, float mapZoom){
        // Nothing is drawn until an update task has published.
        if(!drawing) return;
        long ini = System.currentTimeMillis();
        switch(mode){
            case 1:
                // Mode 1 draws tracks.
                if (showPaths){
                    SegmentItem item;
                    for (TrackGroup sg : (List<TrackGroup>) host.getVisibleTracks()){
                        if(!sg.isVisible()) continue;
                        int segCnt = sg.segmentItems.size();
                        for (int i = 0; i < segCnt; i ++) {
                            item = (SegmentItem)sg.segmentItems.get(i);
                            if(!item.isVisible()) continue;

                            Path path = item.path;
                            // Moves the anchor-relative path into canvas coordinates. The opposite
                            // offset at the end of the loop body undoes this for rejected paths
                            // too, so the stored path stays anchor-relative.
                            path.offset(-offsetX + item.anchor[0], -offsetY + item.anchor[1]);
                            if (canvas.quickReject(path, Canvas.EdgeType.BW))
                            {
                                // Shape is out of the draw area => skip drawing it!
                            }
                            else
                            {
                                // If the clip region is not void, then we draw the track
                                canvas.save();     // Save Canvas in its current state on top of its stack
                                if(showLabels){
                                    if(!item.segment.getNameOrEmpty().isEmpty()){
                                        canvas.drawTextOnPath(item.segment.getNameOrEmpty(), path, 0, -4,  haloPaint);
                                        canvas.drawTextOnPath(item.segment.getNameOrEmpty(), path, 0,  -4,  textPaint);
                                    }

                                }

                                // Following segments flagged as holes are cut out of this shape
                                int lastHole = i;
                                // Hole segments that directly follow this one are clipped out of
                                // the canvas. lastHole records the last of them so the outer loop
                                // skips them afterwards.
                                for (int m = i; m < segCnt - 1; m++)
                                {
                                    SegmentItem pItem2 = (SegmentItem)sg.segmentItems.get(m + 1);
                                    if(!pItem2.hole){
                                        break;
                                    }
                                    lastHole = m + 1;
                                    Path path2 = pItem2.path;
                                    path2.offset(-offsetX + pItem2.anchor[0], -offsetY + pItem2.anchor[1]);
                                    canvas.clipPath(path2, Region.Op.DIFFERENCE);
                                    // Moves the hole back so it stays anchor-relative for the next
                                    // frame.
                                    path2.offset(offsetX - pItem2.anchor[0], offsetY - pItem2.anchor[1]);
                                }
                                // False only for a closed, filled segment with a non-transparent
                                // fill. That case is filled inside the hole-clipped canvas.
                                boolean continueDrawing = !(item.segment.closed && item.segment.filled && item.fillColor != Color.TRANSPARENT);
                                if(!continueDrawing){
                                    fillPaint.setColor(item.fillColor);
                                    canvas.drawPath(path, fillPaint);
                                }
                                // Dropping the hole clipping here keeps the outlines below from
                                // being clipped.
                                canvas.restore();           // Restore original Canvas
                                canvas.save();
                                // With showLabel set, the following hole segments are outlined
                                // with this segment's stroke width and color.
                                if(item.segment.showLabel){

                                    for (int m = i; m < segCnt - 1; m++)
                                    {
                                        SegmentItem pItem2 = (SegmentItem)sg.segmentItems.get(m + 1);
                                        if(!pItem2.hole){
                                            break;
                                        }
                                        Path path2 = pItem2.path;
                                        path2.offset(-offsetX + pItem2.anchor[0], -offsetY + pItem2.anchor[1]);
                                        linePaint.setStrokeWidth(item.strokeWidth/mapZoom);
                                        linePaint.setColor(item.strokeColor);
                                        canvas.drawPath(path2, linePaint);
                                        path2.offset(offsetX - pItem2.anchor[0], offsetY - pItem2.anchor[1]);
                                    }
                                }
                                // The outline is drawn when the width is positive and the segment
                                // is open, not visibly filled, or flagged showLabel. A closed
                                // shape with a visible fill and no showLabel gets only its fill.
                                if(item.strokeWidth>0 && (!item.segment.closed || continueDrawing || item.segment.showLabel)){
                                    linePaint.setStrokeWidth(item.strokeWidth/mapZoom);
                                    linePaint.setColor(item.strokeColor);
                                    canvas.drawPath(path, linePaint);
                                }

                                canvas.restore();           // Restore original Canvas
                                // The holes were handled together with this shape
                                i = lastHole;
                            }
                            path.offset(offsetX - item.anchor[0], offsetY - item.anchor[1]);
                        }
                    }
                }
                break;
            // Mode 2 draws waypoints on a canvas scaled by 1/mapZoom. drawWaypoints multiplies
            // positions by mapZoom, so icons keep their pixel size while their positions follow
            // the map.
            case 2:
                if (showWaypoints){
                    canvas.save();
                    canvas.scale(1/mapZoom, 1/mapZoom);
                    drawWaypoints(items, canvas,offsetX,offsetY,mapRotation,mapZoom);
                    canvas.restore();
                }
                break;
        }
        long fin = System.currentTimeMillis();
        // Drawing took too long: stop drawing labels
        if(fin-ini > 120){
            // The next applyResult turns labels back on from config and showOverText.
            showLabels = false;
            labelsVisible = false;
        }
    }

    /**
     * Skips items that are hidden, outside their minZoom..maxZoom, or that have minZoom 0 while
     * the zoom is below config.offsetY. Each drawn item is translated and rotated into place, and
     * the transform is reversed afterwards instead of using save/restore.
     */
    public final void drawWaypoints(List waypoints, Canvas canvas,int offsetX, int offsetY, float rotation, float scale) {
        float outX,outY;
        float windowSize = Math.max(canvas.getHeight(),canvas.getWidth());
        for (int i=0; i < waypoints.size(); i++) {
            Overlay item = (Overlay) waypoints.get(i);
            if (!item.isVisible()) continue;
            if (zoomLevel < item.minZoom) continue;
            if(zoomLevel > item.maxZoom) continue;

            if (zoomLevel < Aplicacion.instance.config.offsetY
                    && item.minZoom==0)
                continue;

            outX = (item.screenX - offsetX)*scale;
            outY = (item.screenY - offsetY)*scale;
            // The bound is a square of the larger canvas side. On a 1080×1920 canvas an x of 1500
            // still passes, while positions at exactly 0 or at the bound are dropped.
            if(outX<=0 || outY<=0 || outX >= windowSize || outY >= windowSize) continue;
            canvas.translate(outX, outY);
            canvas.rotate(rotation + item.rotation);
            // The cluster bitmap is centered, since clusterOffset is minus half its height, and
            // the count label is centered horizontally at labelOffset.
            if(item.type == MapOverlayItem.ItemType.CLUSTER){
                canvas.drawBitmap(clusterBitmap, clusterOffset, clusterOffset, null);
                float len = clusterTextPaint.measureText(item.getLabel());
                canvas.drawText(item.getLabel(), -len/2, labelOffset, clusterTextPaint);
            }else {
                if (iconMode) {
                    // Ball centered on the point, with the label at its lower right.
                    canvas.drawBitmap(ballBitmap, -ballRadius, -ballRadius, null);
                    // Labels need labelsVisible and a zoom of at least config.progress. The halo
                    // is drawn first so the text sits on top.
                    if (labelsVisible && zoomLevel >= Aplicacion.instance.config.progress) {
                        canvas.drawText(item.getLabel(), ballRadius, ballRadius, haloPaint);
                        canvas.drawText(item.getLabel(), ballRadius, ballRadius, textPaint);
                    }
                } else {
                    // Icons are built the first time they are drawn.
                    if (item.icon == null)
                        item.buildIcon(true);
                    canvas.drawBitmap(item.icon, -item.anchorX, -item.anchorY, null);
                    if (labelsVisible && zoomLevel >= Aplicacion.instance.config.progress) {
                        canvas.drawText(item.getLabel(), item.labelX - item.anchorX, item.labelY - item.anchorY, haloPaint);
                        canvas.drawText(item.getLabel(), item.labelX - item.anchorX, item.labelY - item.anchorY, textPaint);
                    }
                }
            }
            canvas.rotate(-rotation-item.rotation);
            canvas.translate(-outX, -outY);
        }
    }

    /**
     * Must run before loadPreferences, applyColors and any drawing.
     */
    @Override
    public void initPaints(){
        textSize = 12*Aplicacion.instance.config.velocity;
        labelOffset = Aplicacion.instance.config.velocity*4.5f;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        haloPaint = new StrokePaint();
        linePaint = new StrokePaint();
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);


        ballRadius = (int)(6 * Aplicacion.instance.config.velocity);
        ballBitmap = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.bola_36);
        clusterBitmap = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.circle_o2);
        // Half the bitmap's height, so the ball centers on the point.
        ballRadius = ballBitmap.getHeight() / 2;
        clusterOffset = -clusterBitmap.getHeight() / 2;

        fillPaint.setStyle(Paint.Style.FILL);

        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.LEFT);
        haloPaint.setTypeface(Typeface.DEFAULT_BOLD);
        haloPaint.setTextAlign(Paint.Align.LEFT);
        // Stroke width of the halo drawn behind label text, scaled by config.velocity.
        haloPaint.setStrokeWidth(2 * Aplicacion.instance.config.velocity);

        clusterTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clusterTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        clusterTextPaint.setColor(Color.WHITE);
        clusterTextPaint.setTextSize(textSize);
    }

    @Override
    public int getPriority(){
        return 200;
    }

    /**
     * Orders overlays by ascending priority: a negative result means this overlay's 200 is below
     * the other's.
     */
    @Override
    public int compareTo(Object another) {
        return comparePriority((MapContext)another);
    }

    public int comparePriority(MapContext another) {
        return priority - another.getPriority();
    }

    @Override
    public void setDrawing(boolean b) {
        drawing = b;
    }


    public void togglePaths(){
        // The message reflects the state before the flip.
        Aplicacion.instance.showMessage(showPaths?R.string.paths_hiden:R.string.paths_shown, 1, 4);
        showPaths = !showPaths;
        // Saved under the key loadPreferences reads.
        PreferenceStore.getPreferences(Aplicacion.instance.config.placeholder).edit().putBoolean("__sh_ph_ov", showPaths).apply();

    }

    public boolean isPathsHidden(){
        return !showPaths;
    }

    public boolean isWaypointsHidden(){
        return !showWaypoints;
    }

    public void toggleWaypoints(){
        // The message reflects the state before the flip. The new state is saved under the key
        // loadPreferences reads.
        Aplicacion.instance.showMessage(showWaypoints?R.string.wpts_hiden:R.string.wpts_shown, 1, 4);
        showWaypoints = !showWaypoints;
        PreferenceStore.getPreferences(Aplicacion.instance.config.placeholder).edit().putBoolean("__sh_wp_ov", showWaypoints).apply();
    }

    @Override
    public void setZoomLevel(float zoomLevel, boolean tileFinished){
        this.zoomScale = zoomLevel;
        // Only with clustering on, after a tile finishes and at the map's last level. A change in
        // the integer log2 of the scale, for example 3.9 (1) to 4.1 (2), triggers a rebuild.
        // Passing null also drops clusters, since null differs from currentMap.
        if(Aplicacion.instance.config.removable && tileFinished && currentMap!=null && levelIndex==currentMap.levels.length-1){
            int oldCLusterZoom = clusterZoom;
            clusterZoom = (int)(Math.log(zoomLevel) / LN_2);
            if(oldCLusterZoom != clusterZoom)
                updateForMap(null,-1);
        }
    }

    @Override
    public void collectVisible(List intersects, OverlayListener listener){
        if(currentMap==null) return;
        for (Track sg : (List<Track>)host.getOverlays()){
            sg.collectPoints(intersects, listener);
        }
        for (MapOverlayItem w : (List<MapOverlayItem>)items){
            if(w.isNear(listener)){
                if(w.clusterData!=null && w.type == MapOverlayItem.ItemType.CLUSTER) {
                    intersects.addAll(((WaypointCluster)w.clusterData).getItems());
                }else
                    intersects.add(w);
            }
        }
    }

    /**
     * Also drops the clusterer, so the next task builds a new one.
     */
    public void clearItems() {
        clusters = null;
        items = new ArrayList();
    }
}
