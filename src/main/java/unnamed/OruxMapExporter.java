/*
 * Produces calibration XML for map layers and writes it to disk. buildCalibrationXml turns one
 * catalog entry's layer into an XML block with tile counts, dimensions, bounds and four corner
 * calibration points. writeMapFile places one such block per entry inside an outer layered
 * MapCalibration element, in a UTF-8 file in the given directory.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;

public abstract class OruxMapExporter {
    public static String buildCalibrationXml(final MapCatalog.Entry entryMap, String fileName) {
        int tileSize = entryMap.map.getTileSize();
        StringBuilder xml = new StringBuilder();
        // inicio XML
        double LATTL = entryMap.map.vertices[entryMap.layerIndex].getPoint(0).lat;
        double LONTL = entryMap.map.vertices[entryMap.layerIndex].getPoint(0).lon;
        double LATBR = entryMap.map.vertices[entryMap.layerIndex].getPoint(1).lat;
        double LONBR = entryMap.map.vertices[entryMap.layerIndex].getPoint(1).lon;
        double LATTR = entryMap.map.vertices[entryMap.layerIndex].getPoint(2).lat;
        double LONTR = entryMap.map.vertices[entryMap.layerIndex].getPoint(2).lon;
        double LATBL = entryMap.map.vertices[entryMap.layerIndex].getPoint(3).lat;
        double LONBL = entryMap.map.vertices[entryMap.layerIndex].getPoint(3).lon;

        xml.append("<OruxTracker  versionCode=\"2.1\">\n");
        xml.append("<MapCalibration layers=\"false\" layerLevel=\"" + entryMap.map.vertices[entryMap.layerIndex].zoom + "\">\n");
        // The name goes into CDATA unescaped here, before the escaping on the next line, which
        // applies only to the file_name attribute further down.
        xml.append("<MapName><![CDATA[" + fileName + "]]></MapName>\n");
        fileName = fileName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
        String projection = entryMap.map.getProjectionName();
        // Tile counts round up; a width of 1000 with 256-pixel tiles gives (1000+255)/256 = 4.
        // Names starting with MERCATORESFERICA or LATLON become Mercator, those starting with
        // MERCATORELIPSOIDAL become Mercator Ellipsoidal, and any other name is written unchanged.
        xml.append(
                "<MapChunks xMax=\"" + (entryMap.map.vertices[entryMap.layerIndex].width + tileSize - 1) / tileSize + "\" yMax=\"" + (entryMap.map.vertices[entryMap.layerIndex].height + tileSize - 1) /
                        tileSize + "\" datum=\"" + "WGS84" + "\""
                        + " projection=\"" + ((projection.startsWith("MERCATORESFERICA") ||
                        projection.startsWith("LATLON")) ? "Mercator" :
                        (projection.startsWith("MERCATORELIPSOIDAL") ? "Mercator Ellipsoidal" : projection)) + "\""
                        + " img_height=\"" + tileSize + "\" img_width=\"" + tileSize + "\"" + " file_name=\"" + fileName + "\" />\n"
        );
        xml.append("<MapDimensions height=\"" + entryMap.map.vertices[entryMap.layerIndex].height + "\" width=\"" + entryMap.map.vertices[entryMap.layerIndex].width + "\" />\n");
        // Bounds use only the TL and BR corners: latitude from BR to TL, longitude from TL to BR.
        xml.append("<MapBounds minLat=\"" + LATBR + "\" maxLat=\"" + LATTL + "\" minLon=\"" + LONTL + "\" maxLon=\"" + LONBR + "\" />\n");
        xml.append("<CalibrationPoints>\n");
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale is.
        xml.append(
                String.format(Locale.ENGLISH, "<CalibrationPoint corner=\"%s\" lon=\"%2.6f\" lat=\"%2.6f\" />\n", "TL", LONTL, LATTL));
        xml.append(String.format(Locale.ENGLISH, "<CalibrationPoint corner=\"%s\" lon=\"%2.6f\" lat=\"%2.6f\" />\n", "BR", LONBR, LATBR));
        xml.append(String.format(Locale.ENGLISH, "<CalibrationPoint corner=\"%s\" lon=\"%2.6f\" lat=\"%2.6f\" />\n", "TR", LONTR, LATTR));
        xml.append(String.format(Locale.ENGLISH, "<CalibrationPoint corner=\"%s\" lon=\"%2.6f\" lat=\"%2.6f\" />\n", "BL", LONBL, LATBL));
        xml.append("</CalibrationPoints>\n");

        xml.append("</MapCalibration>\n");
        xml.append("</OruxTracker>\n");
        return xml.toString();
    }
    /**
     * Each entry's block, including its own OruxTracker element, is appended inside the outer
     * MapCalibration element. Returns false on any IOException and true only after the whole file
     * has been written and flushed.
     */
    public static boolean writeMapFile(final String sdMapDir, String newName, String version, ArrayList<MapCatalog.Entry> entries){
        File f=new File(sdMapDir,newName+".otrk2.xml");
        try (OutputStreamWriter out=new OutputStreamWriter(new FileOutputStream(f), "UTF8")){
            out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            out.append("<OruxTracker xmlns=\"http://oruxtracker.com/app/res/calibration\"\n versionCode=\"" + version + "\">\n");
            out.append("<MapCalibration layers=\"true\" layerLevel=\"0\">\n");
            out.append("<MapName><![CDATA[" + newName + "]]></MapName>\n");
            for (MapCatalog.Entry entry : entries) {
                out.append(buildCalibrationXml(entry, newName));
            }
            out.append("</MapCalibration>\n");
            out.append("</OruxTracker>\n");
            out.flush();
            return true;
        } catch (IOException e) {
        }
        return false;
    }
}
