/*
 * Decodes a Mapbox Vector Tile stream into JTS layers with MvtReader and re-emits each geometry as
 * one feature through a shared TileBuilder. For every geometry, encodeFeature clears the builder,
 * copies the tags, adds vertices scaled from the 4096-unit grid to TileConstants.extent and hands
 * the builder to the TileConsumer, while unsupported geometry types are skipped. Polygons between
 * minZoom and maxZoom may be simplified first. The same builder is reused for every feature, so
 * its contents are replaced by the next feature once the consumer returns.
 */
package unnamed;

import edu.colorado.cires.cmg.mvt.adapt.jts.MvtReader;
import edu.colorado.cires.cmg.mvt.adapt.jts.TagKeyValueMapConverter;
import edu.colorado.cires.cmg.mvt.adapt.jts.model.JtsLayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

import org.locationtech.jts.geom.GeometryFactory;

/**
 * Reads the features of a vector tile and passes them to a tile consumer.
 */
public class VectorTileEncoder implements TileParser{


    /**
     * Inclusive zoom range in which simplifyForZoom may simplify polygons.
     */
    public static int minZoom = 8;
    public static int maxZoom = 11;

    /**
     * Divisor for input coordinates, 4096 / TileConstants.extent, set again on each parse.
     */
    public float tileScale;
    // Suffix of the localized "name:" tags to use
    public final String layerName;

    public final TileBuilder tileBuilder;
    public TileConsumer outputSink;


    public final GeometryFactory geometryFactory;

    public VectorTileEncoder(String layerName) {
        this.layerName = layerName;
        this.geometryFactory = new GeometryFactory();
        this.tileBuilder=new TileBuilder();
        this.tileBuilder.bufferPixels=5;
    }

    /**
     * Reads the layers of the tile and passes each feature to the consumer
     */
    @Override
    public boolean parse(TileConstants tileid, TileConsumer codeConsumer, InputStream mvt) throws IOException {
        outputSink=codeConsumer;
        // For example, an extent of 512 gives 8, so an input coordinate of 4096 becomes 512.
        tileScale =4096.0F/ TileConstants.extent;
        for(JtsLayer jtsLayer:MvtReader.loadMvt(mvt,geometryFactory, new TagKeyValueMapConverter(), MvtReader.RING_CLASSIFIER_V1).getLayers()){
            for(GeometryBase geometry:(Collection<GeometryBase>) (Collection) jtsLayer.getGeometries()){
                // Each geometry's user data holds its decoded tags as a map, and features are
                // encoded in layer order.
                encodeFeature(jtsLayer.getName(),geometry, (Map) geometry.getUserData(),tileid.zoom);
            }
        }
        // Always returns true once every layer has been read.
        return true;
    }

    public final void encodeFeature(String layerName, GeometryBase geometry, Map attributes, int zoom){
        // Both builder and attribute list are cleared, so nothing carries over from the previous
        // feature.
        tileBuilder.reset();
        tileBuilder.layer.clear();
        // Tags go in before any geometry because simplifyForZoom tests the visible filter against
        // these attributes.
        addTags(attributes, layerName);
        if(tileBuilder.layer.size()==0)return;
        if (geometry instanceof LineString) {
            tileBuilder.startLine();
            // Lines are open, so every coordinate is kept.
            addRing(geometry.getCoordinates(), false);
        } else if (geometry instanceof PolygonCollection) {
            // Each member of the collection starts its own line within the same feature.
            GeometryCollection multiLineString = (PolygonCollection) geometry;
            for(int i=0;i<multiLineString.getNumGeometries();i++){
                tileBuilder.startLine();
                GeometryBase lineString = multiLineString.getGeometryN(i);
                addRing(lineString.getCoordinates(), false);
            }
        } else if (geometry instanceof Point) {
            addPoint((Point) geometry);
        } else if (geometry instanceof MultiPoint) {
            GeometryCollection multiPoint = (MultiPoint) geometry;
            for(int i=0;i<multiPoint.getNumGeometries();i++){
                GeometryBase point = multiPoint.getGeometryN(i);
                addPoint((Point) point);
            }
        } else if (geometry instanceof Polygon) {
            geometry=simplifyForZoom(geometry,zoom);
            Polygon polygon = (Polygon) geometry;
            addPolygon(polygon);
        } else if (geometry instanceof MultiPolygon) {
            GeometryCollection multiPolygon = (MultiPolygon) geometry;
            for(int i=0;i<multiPolygon.getNumGeometries();i++){
                GeometryBase polygon = multiPolygon.getGeometryN(i);

                Polygon g=(Polygon)simplifyForZoom(polygon,zoom);

                addPolygon(g);
            }
        } else {
            // Any other geometry type is dropped without reaching the consumer.
            return;
        }
        outputSink.accept(tileBuilder);
    }

    public final void addTags(Map<String, Object> tags, String layerName) {
        // Each feature first gets a layer attribute from the MVT layer name. That parameter
        // shadows the field, which is read below as this.layerName for the language suffix.
        this.tileBuilder.layer.addAttribute(new Segment("layer", layerName));
        String baseName = null;
        boolean hasLocalizedName = false;
        for (Map.Entry<String, Object> entry : tags.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            String valueString;
            if (value instanceof String) {
                valueString = (String) value;
            } else {
                valueString = String.valueOf(value);
            }
            // The plain name key is kept as a fallback. Keys of 7 or more characters lose their
            // first five and are compared with the configured suffix, so name:en matches en, while
            // name keys of 5 or 6 characters are dropped.
            if (key.startsWith("name")){
                int keyLength=key.length();
                if(keyLength==4){// name tag
                    baseName=valueString;
                }else if(keyLength>=7){
                    String lcode=key.substring("name:".length());
                    if(this.layerName.equals(lcode)){
                        this.tileBuilder.layer.addAttribute(new Segment("name", valueString,false));
                        hasLocalizedName=true;
                    }
                }
            }else{
                this.tileBuilder.layer.addAttribute(new Segment(key, valueString));
            }
        }
        // For example, name=A and name:en=B with suffix en store only B; without a matching
        // localized key, A is stored.
        if(!hasLocalizedName && baseName!=null){
            this.tileBuilder.layer.addAttribute(new Segment("name", baseName, false));
        }
 }

    public final void addRing(Coordinate[] coordinates, boolean isArea)  {
        // Closed rings repeat the first coordinate at the end, so areas omit the last one; for
        // example, a 5-coordinate square adds 4 vertices.
        int ringSize = isArea ? coordinates.length - 1 : coordinates.length;
        Coordinate c;
        for (int i = 0; i < ringSize; i++) {
            c=coordinates[i];
            tileBuilder.addVertex((float)c.x/tileScale, (float)c.y/tileScale);
        }
    }

    public final void addPoint(Point point)  {
        tileBuilder.startPoint();
        // A point contributes its single coordinate as an open sequence.
        addRing(point.getCoordinates(), false);
    }

    public final void addPolygon(Polygon polygon)  {
        tileBuilder.startPolygon();
        // The shell starts the polygon, and each hole follows as an additional ring.
        addRing(polygon.getShell().getCoordinates(), true);
        for (int i = 0; i < polygon.getHoleCount(); i++) {
            tileBuilder.startRing();
            addRing(polygon.getHole(i).getCoordinates(), true);
        }
    }

    // Simplifies the geometry in the middle zoom range unless the feature matches the visible filter
    public final GeometryBase simplifyForZoom(GeometryBase g,int z){
        // Simplifies only when visibleCount is positive, the zoom lies within minZoom..maxZoom and
        // the feature's attributes fail the visible filter. The amount passed is visibleCount*10,
        // so 3 gives 30.
        if (MapSettings.visibleCount>0 && z>=minZoom && z<=maxZoom) {
            if (!tileBuilder.layer.matchesFilter(MapSettings.visibleIds)) {
                g = GeometrySimplifier.simplify(g,MapSettings.visibleCount*10);
            }
        }

        return g;
    }
}
