/*
 * Writes a track with its waypoints, overlays, segments and attached media as a KML document. In
 * packaged mode it writes into a temporary folder holding doc.kml plus a files subfolder, which is
 * then archived as a .kmz and moved into place. exportDocument stores its option flags in the
 * public fields, then writes, in order, the header, the description, the shared styles, the
 * per-zoom-level icon styles, the waypoint folders and the track or path folders, and finally
 * closes the document. All helpers append to one shared BufferedWriter in call order, so each tag
 * they open is closed later by the same or a paired call. Media referenced by items or
 * descriptions is copied into the files folder under its bare file name and referred to as files/
 * plus that name.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Instances carry per-export state: the flags set by exportDocument steer every helper, so a
 * helper called on its own sees whatever flags the last export left.
 */
public class KmlExporter {
    /**
     * When true, exportDocument builds a packaged export with a files folder; the media-table code
     * and the icon-file copy in writeIconStyles also require it.
     */
    public boolean includeTables;
    /**
     * Allows copying and referencing image media, both IMAGEN items and image key-value
     * attachments.
     */
    public boolean includeImages;
    /**
     * Selects the buffered copy routine in copyMediaFile even when config.dismissed is false.
     */
    public boolean useAltCopy;
    /**
     * Allows copying and embedding AUDIO and VIDEO items and non-image key-value attachments.
     */
    public boolean includeMedia;
    /**
     * Media tables are added to descriptions only when this and includeTables are both true.
     */
    public boolean includeDataTables;
    /**
     * The pattern ends in a literal Z, and exportDocument sets this format to UTC before writing,
     * so times come out in UTC; a time of 0 formats as 1970-01-01T00:00:00.000Z.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    /**
     * Two decimals, used for waypoint altitude.
     */
    public final String coordFormat2 = "%.2f";
    /**
     * Chosen once at construction from config.attached: nine or seven decimals for longitude and
     * latitude. For example, 8.123456789 becomes 8.1234568 under %.7f.
     */
    public final String coordFormat = Aplicacion.instance.config.attached ? "%.9f" : "%.7f";

    /**
     * Callback that receives one batch of segments to write inside the folder currently open;
     * writeTracksAndPaths supplies lambdas that write them as tracks or as paths.
     */
    public interface ListConsumer {
        void accept(List<PolylineShape> items);
    }

    /**
     * Defines the multiTrack style map that writeTrackPlacemarks refers to through styleUrl
     * #multiTrack. Normal and highlight differ only in the icon scale of 1.2, and colors are in
     * KML aabbggrr hex.
     */
    public static void writeStyleMaps(BufferedWriter writer) throws IOException {
        String style = "<StyleMap id=\"multiTrack\"><Pair><key>normal</key><styleUrl>#multiTrack_n</styleUrl></Pair><Pair><key>highlight</key><styleUrl>#multiTrack_h</styleUrl></Pair></StyleMap>\n";
        writer.write(style);
        style = "<Style id=\"multiTrack_n\"><IconStyle><Icon><href>http://earth.google.com/images/kml-icons/track-directional/track-0.png</href></Icon></IconStyle><LineStyle><color>f0260abe</color><width>4</width></LineStyle><PolyStyle><fill>0</fill><outline>1</outline></PolyStyle></Style>\n";
        writer.write(style);
        style = "<Style id=\"multiTrack_h\"><IconStyle><scale>1.2</scale><Icon><href>http://earth.google.com/images/kml-icons/track-directional/track-0.png</href></Icon></IconStyle><LineStyle><color>f0260abe</color><width>4</width></LineStyle><PolyStyle><fill>0</fill><outline>1</outline></PolyStyle></Style>\n";
        writer.write(style);
    }

    /**
     * KML colors are aabbggrr while Android colors are aarrggbb, so the red and blue bytes swap
     * while alpha and green stay. For example, 0x80FF0000 (half-transparent red) becomes
     * 0x800000FF.
     */
    public final int argbToAbgr(int c) {
        // The mask after the signed shift drops the sign bits that a negative int, meaning alpha
        // 0x80 or higher, would bring in.
        int alpha = (c >> 24) & 0xFF;
        int blue = (c) & 0xFF;
        int green = (c >> 8) & 0xFF;
        int red = (c >> 16) & 0xFF;
        return (alpha << 24) | (blue << 16) | (green << 8) | red;
    }

    /**
     * Wraps the text in CDATA so that HTML in descriptions passes through without escaping.
     */
    public static void writeDescriptionCdata(BufferedWriter writer, String description) throws IOException {
        writer.write("<description>");
        writer.write("<![CDATA[");
        writer.write(description);
        writer.write("]]>");
        writer.write("</description>\n");
    }

    /**
     * Opens the kml and Document elements, which exportDocument closes at the end. The om prefix
     * declared here is used by om:minZoomLevel, om:maxZoomLevel and om:TrackType. An XML comment
     * records the device model and the creator string from resources.
     */
    public static void writeHeader(BufferedWriter writer) throws IOException {
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        writer.write("<kml xmlns=\"http://earth.google.com/kml/2.2\" xmlns:om=\"http://www.trackapp.example/trackextensions/1/0\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n");
        writer.write("<!--\nowner: ");
        writer.write(Aplicacion.instance.getDeviceModel());
        writer.write("\ncreator: ");
        writer.write(Aplicacion.instance.getString(R.string.msg_acercade0));
        writer.write("\n-->\n");
        writer.write("<Document>\n");
    }

    /**
     * Uses the same CDATA wrapping as writeDescriptionCdata, for the name element.
     */
    public void writeName(BufferedWriter writer, String name) throws IOException {
        writer.write("<name>");
        writer.write("<![CDATA[");
        writer.write(name);
        writer.write("]]>");
        writer.write("</name>\n");
    }

    /**
     * Opens a Folder with an optional name and an optional description, each skipped when null;
     * each call must be matched by a later writeFolderEnd. The texts are written as given, with no
     * escaping or CDATA.
     */
    public void writeFolderStart(final BufferedWriter writer, final String name, final String description) throws IOException {
        writer.write("<Folder>\n");
        if (name != null) {
            writer.write("<name>");
            writer.write(name);
            writer.write("</name>\n");
        }
        if (description != null) {
            writer.write("<description>");
            writer.write(description);
            writer.write("</description>\n");
        }
    }

    /**
     * Writes the open flag given in v (0 or 1 at the callers) and a fixed visibility of 1. It
     * follows the placemarks of each batch and appears once more at document level.
     */
    public static void writeVisibility(BufferedWriter writer, int v) throws IOException {
        writer.write("<open>" + v + "</open>\n");
        writer.write("<visibility>1</visibility>\n");
    }

    /**
     * Writes one SimpleData per media item. When a destination folder is given and embedding is
     * allowed for the item's kind, it first copies the file into that folder, so the value becomes
     * files/ plus the bare name. With wrap false the caller supplies the ExtendedData element
     * itself, as writeWaypoints and exportDocument do. An empty list writes nothing, not even the
     * wrapper.
     */
    public void writeExtendedData(final BufferedWriter writer, final List<MediaItem> mediaItems, boolean wrap, File destFolder, boolean embedImg, boolean embedMedia) throws IOException {
        if (mediaItems.isEmpty()) {
            return;
        }
        if (wrap) {
            writer.write("<ExtendedData>\n");
        }
        for (MediaItem mi : mediaItems) {
            String srcToWrite = null;
            // With no files folder (plain .kml export) or with both flags off, nothing is copied
            // and values keep their stored paths.
            if (destFolder != null && (embedImg || embedMedia)) {
                switch (mi.type) {
                    case AUDIO:
                    case VIDEO:
                        // Copy failures are swallowed after srcToWrite is set, so the entry still
                        // names files/ plus the file name.
                        if (embedMedia) {
                            try {
                                File src = new File(mi.getPath());
                                srcToWrite = "files/" + src.getName();
                                copyMediaSimple(new File(destFolder, src.getName()).getAbsolutePath(), src.getAbsolutePath());
                            } catch (Exception ignored) {
                            }
                        }
                        break;
                    // Images go through copyMediaFile, which may use the buffered copy, while
                    // audio and video go through copyMediaSimple.
                    case IMAGEN:
                        try {
                            if (embedImg) {
                                File src = new File(mi.getPath());
                                srcToWrite = "files/" + src.getName();
                                copyMediaFile(new File(destFolder, src.getName()).getAbsolutePath(), src.getAbsolutePath());
                            }
                        } catch (Exception ignored) {
                        }
                        break;
                    case KEY_VALUE:
                        if (mi.getPath().contains("file://") || mi.getPath().contains("content://")) {
                            String[] parts = mi.getPath().split(" ↣ ");
                            // Exactly one separator is required; text that contains ' ↣ ' twice
                            // splits into three parts and is left as plain text.
                            if (parts.length == 2) {
                                String localPath = parts[1].contains("file://") ? parts[1] : UriResolver.resolvePath(Aplicacion.instance, Uri.parse(parts[1]));
                                if (localPath != null) {
                                    File src = new File(localPath);
                                    // The extension test is case-insensitive, so photo.JPG counts
                                    // as an image. A non-image attachment, or an image when
                                    // embedImg is false, is copied only if embedMedia is true.
                                    if (embedImg && localPath.matches("(?si).*\\.(jpeg|jpg|png|webp|gif|bmp)$")) {
                                        srcToWrite = "files/" + src.getName();
                                        // The copy source is the resolved localPath.
                                        copyMediaFile(new File(destFolder, src.getName()).getAbsolutePath(), localPath);
                                    } else if (embedMedia) {
                                        srcToWrite = "files/" + src.getName();
                                        copyMediaSimple(new File(destFolder, src.getName()).getAbsolutePath(), localPath);
                                    }
                                }
                            }
                        }
                        break;
                }
            }
            // For key-value items, the attribute is the key from ItemKeys.splitKeyValue and the
            // value is the files/ reference when one was set, otherwise the value part.
            if (mi.type == MediaItem.MediaType.KEY_VALUE) {
                writer.write("<SimpleData name=\"");
                String[] kvSplit = ItemKeys.splitKeyValue(mi);
                writer.write(kvSplit[0]);
                writer.write("\">");
                if (srcToWrite == null) {
                    srcToWrite = kvSplit[1];
                }
                writer.write(srcToWrite);
                writer.write("</SimpleData>\n");
            } else {
                // Other kinds are named by @ plus the enum constant, for example @IMAGEN, with the
                // copied reference or else the stored path as the value.
                writer.write("<SimpleData name=\"");
                writer.write("@" + mi.type);
                writer.write("\">");
                if (srcToWrite == null) {
                    srcToWrite = mi.getPath();
                }
                writer.write(srcToWrite);
                writer.write("</SimpleData>\n");
            }
        }
        if (wrap) {
            writer.write("</ExtendedData>\n");
        }
    }

    /**
     * Builds an HTML table with one row per displayable item, to be placed inside a CDATA
     * description. Image and media rows only point at files/ plus the bare file name, so they show
     * only where another step copied that file into the files folder. An empty list writes no
     * table.
     */
    public final void writeDescriptionTable(final List<MediaItem> mediaItems, BufferedWriter writer) throws IOException {
        if (!mediaItems.isEmpty()) {
            writer.write("<table border=\"1\">\n");
            for (MediaItem mi : mediaItems) {
                switch (mi.type) {
                    case IMAGEN:
                        try {
                            if (includeImages) {
                                String fileName = new File(mi.getPath()).getName();
                                writeImageEmbed(writer, fileName);
                            }
                        } catch (Exception ignored) {
                        }
                        break;
                    case AUDIO:
                    case VIDEO:
                        try {
                            if (includeMedia) {
                                String fileName = new File(mi.getPath()).getName();
                                writeVideoEmbed(writer, fileName);
                            }
                        } catch (Exception ignored) {
                        }
                        break;
                    // Text and form items are written as raw HTML cell content.
                    case TEXTO:
                    case FORM:
                        writer.write("<tr><td>\n");
                        writer.write(mi.getPath());
                        writer.write("</td></tr>\n");
                        break;
                    // Key-value items get a text row holding the full key ↣ value string, and
                    // attachments also get an image or embed row.
                    case KEY_VALUE:
                        writer.write("<tr><td>\n");
                        writer.write(mi.getPath());
                        writer.write("</td></tr>\n");
                        if (mi.getPath().contains("file://") || mi.getPath().contains("content://")) {
                            String[] parts = mi.getPath().split(" ↣ ");
                            if (parts.length == 2) {
                                String localPath = parts[1].contains("file://") ? parts[1] : UriResolver.resolvePath(Aplicacion.instance, Uri.parse(parts[1]));
                                if (localPath != null) {
                                    // Splitting on the separator leaves the file name as the last
                                    // element, the same bare name writeExtendedData used when it
                                    // copied the file.
                                    String[] name = localPath.split(File.separator);
                                    // A non-image path, or an image path when includeImages is
                                    // false, gets an embed row if includeMedia is true.
                                    if (includeImages && localPath.matches("(?si).*\\.(jpeg|jpg|png|webp|gif|bmp)$") && name.length > 0) {
                                        writeImageEmbed(writer, name[name.length - 1]);
                                    } else if (includeMedia) {
                                        writeVideoEmbed(writer, name[name.length - 1]);
                                    }
                                }
                            }
                        }
                        break;
                }
            }
            writer.write("</table>\n");
        }
    }

    /**
     * Uses a fixed width of 400 pixels; the image is looked up in the files folder next to
     * doc.kml.
     */
    public final void writeImageEmbed(BufferedWriter writer, String imgFile) throws IOException {
        writer.write("<tr><td>\n");
        writer.write("<img width=\"");
        writer.write("400");
        writer.write("\" src=\"files/");
        writer.write(imgFile);
        writer.write("\" />");
        writer.write("</td></tr>\n");
    }

    /**
     * Audio and video both use an embed element pointing into files/.
     */
    public final void writeVideoEmbed(BufferedWriter writer, String videoFile) throws IOException {
        writer.write("<tr><td>\n");
        writer.write("<embed src=\"files/");
        writer.write(videoFile);
        writer.write("\" />");
        writer.write("</td></tr>\n");
    }

    /**
     * Writes a GroundOverlay for a raster item: the image file named by its grid settings is
     * copied into the files folder and placed by a gx:LatLonQuad. If that file does not exist, the
     * href stays empty and nothing is copied.
     */
    public final void writeRasterOverlay(BufferedWriter writer, RasterOverlayItem item, File destFolder) throws IOException {
        writer.write("<GroundOverlay>\n");
        writeName(writer, item.getTitle());
        writeDescriptionCdata(writer, embedDescriptionImages(destFolder, item.getDescription()));
        writer.write("<Icon>\n<href>\n");
        MapSource gridSettings = item.getGridSettings();
        // Directory and file name are joined by plain concatenation, so the directory string needs
        // a trailing separator.
        File src = new File(gridSettings.getDirectory() + gridSettings.getFileName());
        if (src.exists()) {
            FileUtils.copyFile(src.getAbsolutePath(), new File(destFolder, src.getName()).getAbsolutePath());
            writer.write("files/" + src.getName());
        }
        writer.write("</href>\n</Icon>\n");
        // gx:LatLonQuad lists its corners counter-clockwise from the lower left, each as
        // longitude,latitude, so the vertex order 3, 1, 2, 0 decides which grid corner is pinned
        // where.
        writer.write("<gx:LatLonQuad>\n<coordinates>\n");
        // Only the first ItemVertex of the grid settings is used.
        ItemVertex vertex = gridSettings.vertices[0];
        writer.write(vertex.getPoint(3).longitude + "," + vertex.getPoint(3).latitude + "\n");
        writer.write(vertex.getPoint(1).longitude + "," + vertex.getPoint(1).latitude + "\n");
        writer.write(vertex.getPoint(2).longitude + "," + vertex.getPoint(2).latitude + "\n");
        writer.write(vertex.getPoint(0).longitude + "," + vertex.getPoint(0).latitude + "\n");
        writer.write("</coordinates>\n</gx:LatLonQuad>\n");
        writer.write("</GroundOverlay>\n");
    }

    /**
     * Writes a GroundOverlay for a viewshed: the overlay bitmap is saved as a PNG in the files
     * folder and stretched over the four corners.
     */
    public final void writeViewshedOverlay(BufferedWriter writer, final HiddenPoi overlay, File destFolder) throws IOException {
        writer.write("<GroundOverlay>\n");
        writeName(writer, overlay.getTitle());
        writeDescriptionCdata(writer, embedDescriptionImages(destFolder, overlay.getDescription()));
        writer.write("<Icon>\n<href>\n");
        // Each viewshed gets its own file name, so several viewsheds in one export stay
        // separate.
        File viewshed = new File(destFolder, "viewshed_" + UUID.randomUUID() + ".png");
        try (FileOutputStream out = new FileOutputStream(viewshed)) {
            // PNG is lossless, so the quality argument 0 does not lower image quality.
            overlay.bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
        }
        writer.write("files/" + viewshed.getName());
        writer.write("</href>\n</Icon>\n");
        writer.write("<gx:LatLonQuad>\n<coordinates>\n");
        // Each corner array holds latitude at index 0 and longitude at index 1, which are swapped
        // here into KML longitude,latitude order.
        writer.write(overlay.getCorner1()[1] + "," + overlay.getCorner1()[0] + "\n");
        writer.write(overlay.getCorner2()[1] + "," + overlay.getCorner2()[0] + "\n");
        writer.write(overlay.getCorner3()[1] + "," + overlay.getCorner3()[0] + "\n");
        writer.write(overlay.getCorner4()[1] + "," + overlay.getCorner4()[0] + "\n");
        writer.write("</coordinates>\n</gx:LatLonQuad>\n</GroundOverlay>\n");
    }

    /**
     * Exact, case-sensitive match between a folder path and a segment label.
     */
    public static boolean nameMatchesTrack(String name, final PolylineShape t) {
        return name.equals(t.label);
    }

    /**
     * Writes a segment description, with its images rewritten by embedDescriptionImages when a
     * files folder exists, then optionally its media table. The newline only separates non-empty
     * text from the table.
     */
    public final void writeTrackDescription(BufferedWriter writer, File destFolder, final PolylineShape shape) throws IOException {
        writer.write("<description>");
        writer.write("<![CDATA[");
        String desc = shape.getDescription();
        if (destFolder != null) {
            desc = embedDescriptionImages(destFolder, desc);
        }
        writer.write(desc);
        if (includeDataTables && includeTables && !shape.getMediaItems().isEmpty()) {
            if (!desc.isEmpty()) {
                writer.write("\n");
            }
            writeDescriptionTable(shape.getMediaItems(), writer);
        }
        writer.write("]]>");
        writer.write("</description>\n");
    }

    /**
     * Serves as a stream filter with a side effect: it adds each non-empty label to names once, in
     * first-seen order, and keeps only labelled segments. A null or empty label returns false, so
     * that segment ends up in the ungrouped list.
     */
    public static boolean collectTrackName(List<String> names, final PolylineShape shape) {
        if (!StringUtils.isEmpty(shape.label)) {
            if (!names.contains(shape.label)) {
                names.add(shape.label);
            }
            return true;
        }
        return false;
    }

    /**
     * Callback for one folder-tree node. It first closes folders until it is back at this node's
     * parent level, then opens a folder for the node and writes the segments whose label equals
     * the full path. depthCounter holds the depth of the last opened folder. Write errors are
     * swallowed so the walk continues.
     */
    public final void emitTrackFolder(DepthCounter depthCounter, Stack<String> stack, final BufferedWriter writer, List<PolylineShape> tracks, ListConsumer consumer, final FolderNode node, String parent, int depth) {
        int prevSize = depthCounter.depth;
        // Example: with a last depth of 2 and a new depth of 1, it pops 2 - 1 + 1 = 2 folders,
        // closing the depth-2 folder and its depth-1 parent, so the new folder opens beside that
        // parent. A deeper node, such as depth 3 after 2, pops nothing and nests.
        if (depth <= prevSize) {
            int count = depthCounter.depth - depth + 1;
            for (int i = 0; i < count; i++) {
                stack.pop();
                try {
                    writeFolderEnd(writer);
                } catch (Exception e) {
                }
            }
        }
        try {
            writeFolderStart(writer, node.getName(), null);
        } catch (Exception e) {
        }
        stack.push(node.getName());
        // Recorded after the pops, so the next node compares against this folder's depth.
        depthCounter.depth = depth;
        // When the walk passes parent 'A' and node 'B', only segments labelled exactly 'A | B' are
        // written into this folder.
        final String parentName = (parent == null) ? node.getName() : parent + " | " + node.getName();
        final List<PolylineShape> stepTracklist = tracks.stream().filter(p -> nameMatchesTrack(parentName, p)).collect(Collectors.toList());
        try {
            consumer.accept(stepTracklist);
        } catch (Exception e) {
        }
    }

    /**
     * Writes segments grouped into nested folders built from their labels, then any unlabelled
     * segments in one folder named name. If no segment has a label, all go flat into that folder.
     * Nothing is written for an empty list, and consumer writes each batch inside the folder
     * currently open.
     */
    public final void writeTrackGroups(final List<PolylineShape> tracks, BufferedWriter writer, ListConsumer consumer, String name) throws IOException {
        // Group tracks in folders
        if (!tracks.isEmpty()) {
            // The stack mirrors the open Folder elements, so its size tells how many
            // writeFolderEnd calls remain.
            final Stack<String> stack = new Stack<>();
            List<String> names = new ArrayList<>();
            // A sequential stream keeps encounter order, so names lists labels in first-seen
            // order.
            final List<PolylineShape> groupTrackList = tracks.stream().filter(t -> collectTrackName(names, t)).collect(Collectors.toList());
            // Within this branch, a DepthCounter starting at -1 is used as a mutable holder,
            // because the walk lambda can only capture effectively final locals. The value -1
            // means no folder is open yet, so the first node pops nothing.
            if (!groupTrackList.isEmpty()) {
                // Preparo estructura
                DepthCounter depthCounter = new DepthCounter(-1);
                FolderTree tree = new FolderTree();
                // A static setting made before setNames; the same ' | ' joins path parts in
                // emitTrackFolder.
                FolderNode.setSeparator(" | ");
                tree.setNames(names);
                tree.walk((node, parent, depth) -> emitTrackFolder(depthCounter, stack, writer, groupTrackList, consumer, node, parent, depth));
                // Closes every folder the walk left open, keeping Folder tags balanced.
                while (!stack.isEmpty()) {
                    writeFolderEnd(writer);
                    stack.pop();
                }
                // Additional list
                List<PolylineShape> additional = new ArrayList<>(tracks);
                // What remains are the segments without a label.
                additional.removeAll(groupTrackList);
                if (!additional.isEmpty()) {
                    writeFolderStart(writer, name, null);
                    consumer.accept(additional);
                    writeFolderEnd(writer);
                }
            } else {
                // No grouping , flat list
                writeFolderStart(writer, name, null);
                consumer.accept(tracks);
                writeFolderEnd(writer);
            }
        }
    }

    /**
     * Writes each non-empty segment as a styled Placemark with its own inline line and fill style:
     * a Polygon with a LinearRing when closed, otherwise a LineString. embedAllowed is false when
     * the same segments were already written as tracks, so media is then referenced without being
     * copied again.
     */
    public void writePathPlacemarks(BufferedWriter writer, final List<PolylineShape> tracks, File destFolder, boolean embedAllowed) throws IOException {
        for (PolylineShape t : tracks) {
            // Segments with no points are skipped entirely.
            if (t.size() == 0) {
                continue;
            }
            writer.write("<Placemark>\n");
            writeName(writer, t.getNameOrEmpty());
            writeTrackDescription(writer, destFolder, t);
            writer.write("<Style>\n");
            writer.write("<LineStyle>\n");
            writer.write("<color>");
            writer.write(Integer.toHexString(argbToAbgr(t.strokeColor)));
            writer.write("</color>\n");
            writer.write("<width>");
            // The stroke width is divided by config.velocity and printed with two decimals; a
            // width of 6 with a velocity of 1.5 gives 4.00.
            writer.write(String.format(Locale.US, "%.2f", t.strokeWidth / Aplicacion.instance.config.velocity));
            writer.write("</width>\n");
            writer.write("</LineStyle>\n");
            writer.write("<PolyStyle>\n");
            writer.write("<color>");
            writer.write(Integer.toHexString(argbToAbgr(t.fillColor)));
            writer.write("</color>\n");
            // Fill is 1 only for segments that are both closed and filled; the outline is drawn in
            // every case.
            writer.write("<fill>" + (t.closed && t.filled ? "1" : "0") + "</fill>\n");
            writer.write("<outline>1</outline>\n");
            writer.write("</PolyStyle>\n");
            writer.write("</Style>\n");
            writeExtendedData(writer, t.getMediaItems(), true, destFolder, embedAllowed && includeImages, embedAllowed && includeMedia);
            if (t.closed) {
                writer.write("<Polygon>\n<outerBoundaryIs>\n<LinearRing>\n");
            } else {
                writer.write("<LineString>\n");
            }
            writer.write("<altitudeMode>");
            // config.autoHide picks clampToGround, which ignores the written altitudes, instead of
            // absolute.
            writer.write(Aplicacion.instance.config.autoHide ? "clampToGround" : "absolute");
            writer.write("</altitudeMode>\n");
            writer.write("<coordinates>\n");
            // unlockRead runs in finally, so it is called even when writing a point throws.
            try {
                for (TrackPoint tp : (List<TrackPoint>) t.getPoints()) {
                    // Each point is lon,lat,alt formatted with Locale.US so the decimal mark is a
                    // dot. For example, 2.5, 41.25 and 120 become 2.5000000,41.2500000,120.00 with
                    // seven decimals.
                    writer.write(String.format(Locale.US, coordFormat, tp.lon) + ",");
                    writer.write(String.format(Locale.US, coordFormat, tp.lat) + ",");
                    writer.write(String.format(Locale.US, "%.2f", tp.altitude) + "\n");
                }
            } finally {
                t.unlockRead();
            }
            writer.write("</coordinates>\n");
            // tessellate makes the line follow the terrain between points.
            writer.write("<tessellate>1</tessellate>\n");
            if (t.closed) {
                writer.write("</LinearRing>\n</outerBoundaryIs>\n</Polygon>\n");
            } else {
                writer.write("</LineString>\n");
            }
            writer.write("</Placemark>\n");
        }
        // Written once after the whole batch, with open 0.
        writeVisibility(writer, 0);
    }

    /**
     * Writes each non-empty segment as a time-stamped gx:Track Placemark styled by #multiTrack
     * from writeStyleMaps. The media flags apply here without the embedAllowed gate, so this pass
     * copies media when tracks are included.
     */
    public void writeTrackPlacemarks(BufferedWriter writer, final List<PolylineShape> tracks, File destFolder) throws IOException {
        for (PolylineShape t : tracks) {
            if (t.size() == 0) {
                continue;
            }
            writer.write("<Placemark>\n");
            writeName(writer, t.getNameOrEmpty());
            writeTrackDescription(writer, destFolder, t);
            writer.write("<styleUrl>#multiTrack</styleUrl>\n");
            writeExtendedData(writer, t.getMediaItems(), true, destFolder, includeImages, includeMedia);
            writer.write("<gx:Track>\n");
            // gx:Track lists all when elements and then all gx:coord elements, paired by position,
            // so two buffers collect them in one pass over the points.
            StringBuilder sbWhen = new StringBuilder();
            StringBuilder sbCoord = new StringBuilder();
            try {
                for (TrackPoint tp : (List<TrackPoint>) t.getPoints()) {
                    // for each point:
                    sbWhen.append("<when>");
                    // Point times go through the shared UTC dateFormat, whose format accepts a
                    // Date or a Number of milliseconds.
                    sbWhen.append(dateFormat.format(tp.time));
                    sbWhen.append("</when>\n");
                    sbCoord.append("<gx:coord>");
                    // gx:coord separates lon, lat and altitude with spaces, unlike the comma form
                    // used in coordinates.
                    sbCoord.append(String.format(Locale.US, coordFormat, tp.lon));
                    sbCoord.append(" ");
                    sbCoord.append(String.format(Locale.US, coordFormat, tp.lat));
                    sbCoord.append(" ");
                    sbCoord.append(String.format(Locale.US, "%.2f", tp.altitude));
                    sbCoord.append("</gx:coord>\n");
                }
            } finally {
                t.unlockRead();
            }
            writer.write(sbWhen.toString());
            writer.write(sbCoord.toString());
            writer.write("</gx:Track>\n");
            writer.write("</Placemark>\n");
        }
        writeVisibility(writer, 0);
    }

    /**
     * Works like collectTrackName but for waypoints: only Waypoint instances with a non-empty tag
     * count as grouped, and every other item falls into the ungrouped list.
     */
    public static boolean collectWaypointName(List<String> names, MapOverlayItem item) {
        if (item instanceof Waypoint && !StringUtils.isEmpty(item.tag)) {
            if (!names.contains(item.tag)) {
                names.add(item.tag);
            }
            return true;
        }
        return false;
    }

    /**
     * Exact match between a folder path and a waypoint tag.
     */
    public static boolean waypointNameMatches(String name, MapOverlayItem item) {
        return name.equals(item.tag);
    }

    /**
     * Waypoint counterpart of emitTrackFolder, with the same depth-driven folder closing and path
     * matching; it writes the matching items with writeWaypoints.
     */
    public final void emitWaypointFolder(DepthCounter depthCounter, Stack<String> stack, final BufferedWriter writer, List<MapOverlayItem> waypoints, File destFolder, final FolderNode node, String parent, int depth) {
        int prevSize = depthCounter.depth;
        if (depth <= prevSize) {
            int count = depthCounter.depth - depth + 1;
            for (int i = 0; i < count; i++) {
                stack.pop();
                try {
                    writeFolderEnd(writer);
                } catch (Exception e) {
                }
            }
        }
        try {
            writeFolderStart(writer, node.getName(), null);
        } catch (Exception e) {
        }
        stack.push(node.getName());
        depthCounter.depth = depth;
        final String parentName = (parent == null) ? node.getName() : parent + " | " + node.getName();
        final List<MapOverlayItem> stepWplist = waypoints.stream().filter(p -> waypointNameMatches(parentName, p)).collect(Collectors.toList());
        try {
            writeWaypoints(writer, destFolder, stepWplist);
        } catch (Exception e) {
        }
    }

    /**
     * Writes the track's markers and aux markers in folders built from waypoint tags, then the
     * untagged ones in a folder named Waypoints. Without any tags, all of them go flat into
     * Waypoints.
     */
    public final void writeWaypointGroups(final Track source, File destFolder, BufferedWriter writer) throws IOException {
        // Group waypoints in folders

        List<MapOverlayItem> wpList = source.getAuxMarkers() != null && !source.getAuxMarkers().isEmpty() ?
                new ArrayList<>(source.getMarkers()) :
                source.getMarkers();
        // The marker list was copied above whenever aux markers are appended, so the track's own
        // marker list is never changed; with no aux markers, the original list is only read.
        if (null != source.getAuxMarkers() && !source.getAuxMarkers().isEmpty()) {
            wpList.addAll(source.getAuxMarkers());
        }

        if (!wpList.isEmpty()) {
            final Stack<String> stack = new Stack<>();
            List<String> names = new ArrayList<>();
            // A filter with a side effect: it fills names with distinct tags in first-seen order.
            final List<MapOverlayItem> groupWpList = wpList.stream().filter(w -> collectWaypointName(names, w)).collect(Collectors.toList());
            if (!groupWpList.isEmpty()) {
                // Preparo estructura
                DepthCounter depthCounter = new DepthCounter(-1);
                FolderTree tree = new FolderTree();
                FolderNode.setSeparator(" | ");
                tree.setNames(names);
                // Uses the same stack, depth counter and separator handling as writeTrackGroups.
                tree.walk((node, parent, depth) -> emitWaypointFolder(depthCounter, stack, writer, groupWpList, destFolder, node, parent, depth));
                while (!stack.isEmpty()) {
                    writeFolderEnd(writer);
                    stack.pop();
                }
                // Additional waypoints
                List<MapOverlayItem> additional = new ArrayList<>(wpList);
                // What remains after removing the grouped items has no tag or is not a Waypoint.
                additional.removeAll(groupWpList);
                if (!additional.isEmpty()) {
                    writeFolderStart(writer, "Waypoints", null);
                    writeWaypoints(writer, destFolder, additional);
                    writeFolderEnd(writer);
                }
            } else {
                // No grouping , flat waypoint list
                writeFolderStart(writer, "Waypoints", null);
                writeWaypoints(writer, destFolder, wpList);
                writeFolderEnd(writer);
            }
        }
    }

    /**
     * Writes the track's segments as tracks, as paths, or both. onlyTracks or config.bordered
     * enables tracks unless onlyPaths is set; onlyPaths or config.collapsed enables paths unless
     * onlyTracks is set. With both arguments false, bordered and collapsed both true write tracks
     * and then paths, and the paths then reference media without copying it again.
     */
    public final void writeTracksAndPaths(final Track track, boolean onlyTracks, boolean onlyPaths, BufferedWriter writer, File destFolder) throws IOException {
        if (track.getFirstPoint() != null) { // skip tracks without points
            // FlagHolder lets the later path lambda read a value set in the track branch, since
            // lambdas capture only effectively final locals.
            FlagHolder embedAllowed = new FlagHolder(true); // toggle embed media
            if ((Aplicacion.instance.config.bordered || onlyTracks)) {
                if (!onlyPaths) {
                    embedAllowed.value = false; // paths skip media embedding when tracks are written too
                    // IOExceptions inside the consumer are swallowed, so one failed batch does not
                    // stop the rest.
                    ListConsumer consumer = list -> {
                        try {
                            writeTrackPlacemarks(writer, list, destFolder);
                        } catch (IOException e) {
                        }
                    };
                    // Tracks are written before paths, so any media copy happens in the track
                    // pass.
                    writeTrackGroups(track.getSegments(), writer, consumer, "Tracks");
                }
            }
            if ((onlyPaths || Aplicacion.instance.config.collapsed)) {
                if (!onlyTracks) {
                    ListConsumer consumer = list -> {
                        try {
                            writePathPlacemarks(writer, list, destFolder, embedAllowed.value);
                        } catch (IOException e) {
                        }
                    };
                    writeTrackGroups(track.getSegments(), writer, consumer, "Paths");
                }
            }
        }
    }

    /**
     * Rewrites the img sources found by HtmlUtil.extractTags in a description. Absolute paths
     * starting with / are copied to destfolder under their file name, and content: URIs are
     * streamed there under their resolved display name; each is then replaced in the text by
     * files/ plus the name. Other sources, such as http URLs, stay unchanged.
     */
    public final String embedDescriptionImages(File destfolder, String description) {
        List<String> imgs = HtmlUtil.extractTags(description, "img");
        String text = description;
        for (String s : imgs) {
            if (s.startsWith("/")) {
                File src = new File(s);
                String relative = "files/" + src.getName();
                copyMediaFile(new File(destfolder, src.getName()).getAbsolutePath(), src.getAbsolutePath());
                // String.replace swaps every occurrence, so a path used twice is rewritten in both
                // places.
                text = text.replace(s, relative);
            } else if (s.startsWith("content:")) {
                try {
                    // Any failure in resolving, opening or copying skips the replacement, leaving
                    // the content: URI in the text.
                    Uri uri = Uri.parse(s);
                    String name = UriResolver.resolveFileName(Aplicacion.instance, uri);
                    InputStream ins = Aplicacion.instance.getContentResolver().openInputStream(uri);
                    // A content URI is copied under its resolved display name, and the description
                    // then refers to files/ plus that name.
                    FileUtils.copyStream(ins, new File(destfolder, name).getAbsolutePath(), null, 0);
                    text = text.replace(s, "files/" + name);
                } catch (Exception e) {
                }
            }
        }
        return text;
    }

    /**
     * Builds an inline Style for a waypoint with its own icon. A color of 0 omits the color
     * element, and the scale is printed with %f, so 1.0 becomes 1.000000.
     */
    public final String buildIconStyle(String href, float scale, int color) {
        String c = color == 0 ? "" : String.format(Locale.US, "<color>%s</color>", Integer.toHexString(argbToAbgr(color)));
        return String.format(Locale.US, "<Style><IconStyle>%s<scale>%f</scale><Icon><href>%s</href></Icon></IconStyle></Style>\n", c, scale, href);
    }

    // Build a style entry
    public void writeIconStyles(final List<MapOverlayItem> items, File destFolder, BufferedWriter writer) {
        // Writes one shared Style per distinct zoomLevel, with an id equal to that level, which
        // waypoints without their own icon reference as #level. The sparse array marks levels
        // already written, with -1 meaning not yet seen.
        SparseIntArray table = new SparseIntArray();
        for (MapOverlayItem ii : items) {
            if (table.get(ii.zoomLevel, -1) == -1) {
                try {
                    IconEntry icon = MapOverlayItem.getTypeTable().lookup(ii.zoomLevel);
                    String iconFile = icon.getHref();
                    // Icons of type 2 that have a local file are copied into the files folder only
                    // in packaged exports; otherwise the href from the icon entry is used as is.
                    if (includeTables && icon.type == 2 && icon.getFilePath() != null) {
                        try {
                            File src = new File(icon.getFilePath());
                            if (src.exists()) {
                                FileUtils.copyFile(src.getAbsolutePath(), new File(destFolder, src.getName()).getAbsolutePath());
                                iconFile = "files/" + src.getName();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    writer.write("<Style id=\"");
                    writer.write(String.valueOf(ii.zoomLevel));
                    writer.write("\"><BalloonStyle><text><![CDATA[<p align=\"left\"><font size=\"+1\"><b>$[name]</b></font></p> <p align=\"left\">$[description]</p>]]></text>");
                    writer.write("</BalloonStyle><IconStyle><Icon><href>");
                    writer.write(iconFile);
                    writer.write("</href></Icon><color>FFFFFFFF</color><colorMode>normal</colorMode>");
                    // The hot spot takes the item's anchors as fractions of the icon size, so x
                    // 0.5 and y 0 pin the bottom center.
                    writer.write("<hotSpot x=\"" + ii.horizontalAnchor + "\" xunits=\"fraction\" y=\"" + ii.verticalAnchor + "\" yunits=\"fraction\" /></IconStyle><LabelStyle><color>FFFFFFFF</color></LabelStyle></Style>\n");
                    // A level is marked only after a complete write; if the lookup or a write
                    // throws, the level stays unmarked and a later item with the same level tries
                    // again.
                    table.put(ii.zoomLevel, ii.zoomLevel); // each style is written only once
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Writes each item as a Placemark, except overlays: HiddenPoi items become GroundOverlays, but
     * only when a files folder exists, since their images must be written into it. Overlay errors
     * are swallowed so one overlay does not stop the list.
     */
    public void writeWaypoints(BufferedWriter writer, File destFolder, List<MapOverlayItem> items) throws IOException {
        for (MapOverlayItem w : items) {
            if (w instanceof HiddenPoi) {
                if (null == destFolder) {
                    continue;
                }
                try {
                    // Among HiddenPoi items, a RasterOverlayItem is written from its grid image
                    // and any other from its bitmap.
                    if (w instanceof RasterOverlayItem) {
                        writeRasterOverlay(writer, (RasterOverlayItem) w, destFolder);
                    } else {
                        writeViewshedOverlay(writer, (HiddenPoi) w, destFolder);
                    }
                } catch (Exception e) {
                }
                continue;
            }
            writer.write("<Placemark>\n");
            writer.write("<TimeStamp>\n");
            writer.write("<when>");
            // A missing date is replaced by the time of export.
            writer.write(dateFormat.format(w.date == null ? new Date() : w.date));
            writer.write("</when>\n");
            writer.write("</TimeStamp>\n");
            writeName(writer, w.getTitle());
            writer.write("<description>");
            writer.write("<![CDATA[");
            String desc = w.getDescription();
            if (destFolder != null) {
                desc = embedDescriptionImages(destFolder, desc);
            }
            writer.write(desc);
            // Adds the same optional media table as writeTrackDescription.
            if (includeDataTables && includeTables && !w.getItems().isEmpty()) {
                if (!desc.isEmpty()) {
                    writer.write("\n");
                }
                writeDescriptionTable(w.getItems(), writer);
            }
            writer.write("]]>");
            writer.write("</description>\n");
            // A Waypoint with its own iconHref gets an inline style; every other item refers to
            // the shared style that writeIconStyles wrote for its zoomLevel.
            if (w instanceof Waypoint) {
                Waypoint ww = (Waypoint) w;
                if (null != ww.iconHref) {
                    writer.write(buildIconStyle(ww.iconHref, 1.0f, ww.iconColor));
                } else {
                    writer.write("<styleUrl>#");
                    writer.write(String.valueOf(w.zoomLevel));
                    writer.write("</styleUrl>\n");
                }
            } else {
                writer.write("<styleUrl>#");
                writer.write(String.valueOf(w.zoomLevel));
                writer.write("</styleUrl>\n");
            }

            writer.write("<ExtendedData>\n");
            // wrap is false because this method opens ExtendedData itself, so it can add the om
            // zoom range after the media entries.
            writeExtendedData(writer, w.getItems(), false, destFolder, includeImages, includeMedia);
            // level and limit are written as the minimum and maximum zoom levels in the om
            // namespace.
            writer.write("<om:minZoomLevel>");
            writer.write(String.valueOf(w.level));
            writer.write("</om:minZoomLevel>\n");
            writer.write("<om:maxZoomLevel>");
            writer.write(String.valueOf(w.limit));
            writer.write("</om:maxZoomLevel>\n");
            writer.write("</ExtendedData>\n");
            writer.write("<Point>\n");
            writer.write("<altitudeMode>");
            writer.write(Aplicacion.instance.config.autoHide ? "clampToGround" : "absolute");
            writer.write("</altitudeMode>\n");
            writer.write("<coordinates>");
            // Longitude comes before latitude in KML, and altitude uses the two-decimal format.
            writer.write(String.format(Locale.US, coordFormat, w.longitude));
            writer.write(",");
            writer.write(String.format(Locale.US, coordFormat, w.latitude));
            writer.write(",");
            writer.write(String.format(Locale.US, coordFormat2, w.altitude));
            writer.write("</coordinates>\n");
            writer.write("</Point>\n");
            writer.write("</Placemark>\n");
        }
        // Written once after the list, not per Placemark.
        writer.write("<visibility>1</visibility>\n");
    }

    /**
     * Closes the Folder opened by writeFolderStart.
     */
    public void writeFolderEnd(final BufferedWriter writer) throws IOException {
        writer.write("</Folder>\n");
    }

    /**
     * Copies src to dest, using the buffered routine with config.bufferSize when config.dismissed
     * or useAltCopy is set. Failures are swallowed, so the caller's files/ reference is written
     * either way.
     */
    public final void copyMediaFile(final String dest, final String src) {
        try {
            AppConfig conf = Aplicacion.instance.config;
            if (conf.dismissed || useAltCopy) {
                FileUtils.copyFileBuffered(src, dest, conf.bufferSize);
            } else {
                FileUtils.copyFile(src, dest);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plain copy used for audio and video; failures are swallowed.
     */
    public final void copyMediaSimple(final String dest, final String src) {
        try {
            FileUtils.copyFile(src, dest);
        } catch (Exception e) {
        }
    }

    /**
     * Runs a full export. When includeTables is true, it writes doc.kml into a fresh temporary
     * folder with a files subfolder, archives that folder as a .kmz and moves the result into
     * destFolder; otherwise it writes a .kml directly into destFolder. The file is then renamed to
     * destFile or to a name the track builds, and the temporary folder is deleted. It shows a
     * toast and returns false if the folder cannot be created or any step fails.
     */
    public boolean exportDocument(Track track, String destFolder, String destFile, String script, boolean includeTables, boolean includeGpx, boolean includeImages, boolean useAltCopy, boolean includeMedia, boolean includeDescription, boolean includeTracks, boolean includePaths, boolean includeDataTables, boolean includeMapTable) {
        // Xml export
        this.includeTables = includeTables;
        this.useAltCopy = useAltCopy;
        this.includeMedia = includeMedia;
        this.includeDataTables = includeDataTables;
        this.includeImages = includeImages;
        // Set before any timestamp is written, so the literal Z in the pattern matches UTC values.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        File filesFolder;
        String kmlFilePath;
        if (this.includeTables) {
            // create destination folder
            File dest = new File(Aplicacion.instance.getAppDirectory() + AppConstants.TEMP_DIR, UUID.randomUUID().toString());
            if (dest.exists() && dest.isDirectory()) {
                SafFileUtils.deleteRecursive(Aplicacion.instance, dest, true);
            }
            // mkdir fails if the parent temp folder is missing, and the export then stops with a
            // message.
            if (!dest.mkdir()) {
                Aplicacion.instance.showToastMessage(Aplicacion.instance.getString(R.string.err_write_folder, dest.getAbsolutePath()), Toast.LENGTH_SHORT, 3);
                return false;
            }
            filesFolder = new File(dest, "files");
            // Every media copy targets this files folder; its parent, the UUID folder, is what
            // gets archived.
            filesFolder.mkdir();
            kmlFilePath = dest.getAbsolutePath() + File.separator + "doc.kml";
            // export the track as gpx
            if (includeGpx && GpxExporter.export(filesFolder.getAbsolutePath() + File.separator, track, false, false)) {
                // Force correct name in kmz file
                if (null != track.getFilePath()) {
                    // The rename stays within the folder of the track's reported file path.
                    File src = new File(track.getFilePath());
                    File dst = new File(src.getParent(), "gpx.gpx");
                    src.renameTo(dst);
                }
            }


        } else {
            // In plain mode there is no files folder, so media is referenced by its stored paths
            // and overlays are skipped.
            kmlFilePath = new File(destFolder, track.buildFileName(".kml")).getAbsolutePath();
            filesFolder = null;
        }
        // try-with-resources closes the writer even on failure, and the output is UTF-8 to match
        // the header.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(SafFileUtils.openOutputStream2(Aplicacion.instance, new File(kmlFilePath), false),
                "UTF8"))) {

            // start xml doc
            track.setComment(kmlFilePath);
            writeHeader(writer);
            writeName(writer, track.getBaseName());
            if (includeDescription) {
                writer.write("<description>");
                writer.write("<![CDATA[");
                // In packaged mode, images in the track description are copied and rewritten;
                // otherwise the description is written as is.
                String desc = filesFolder != null ? embedDescriptionImages(filesFolder, track.getDescription()) : track.getDescription();
                writer.write(desc);
                // The media and map tables are added only when no GPX is included.
                if (!includeGpx) {
                    // appnd records whether a separating newline is still needed before the map
                    // table; after a media table, which already ends with a newline, none is
                    // added.
                    boolean appnd = true;
                    if (includeDataTables && includeTables && !track.getMediaItems().isEmpty()) {
                        if (!desc.isEmpty()) {
                            writer.write("\n");
                        }
                        writeDescriptionTable(track.getMediaItems(), writer);
                        writer.write("\n");
                        appnd = false;
                    }
                    if (includeMapTable) {
                        if (appnd && !desc.isEmpty()) {
                            writer.write("\n");
                        }
                        writer.write(TrackNamer.buildDescription(track, false));
                    }
                }
                writer.write("]]>");
                writer.write("</description>\n");
            }
            // Shared styles come before any Placemark that references them.
            writeStyleMaps(writer);
            // write the icons table
            List<MapOverlayItem> styleItems = new ArrayList<>(track.getMarkers());
            // Icon styles cover both marker lists, matching the items that writeWaypointGroups
            // writes.
            if (track.getAuxMarkers() != null) {
                styleItems.addAll(track.getAuxMarkers());
            }
            // filesFolder is null in plain mode, where includeTables is false, so no icon files
            // are copied then.
            writeIconStyles(styleItems, filesFolder, writer);
            // write waypoint folders
            writeWaypointGroups(track, filesFolder, writer);
            // write tracks and paths
            writeTracksAndPaths(track, includeTracks, includePaths, writer, filesFolder);
            // Document-level open flag 1 and visibility.
            writeVisibility(writer, 1);
            // write the whole media table
            writer.write("<ExtendedData>\n");
            // The ExtendedData element is written even without media, since it also carries the
            // track type.
            if (!track.getMediaItems().isEmpty()) {
                writeExtendedData(writer, track.getMediaItems(), false, filesFolder, includeImages, includeMedia);
            }
            // Write a tag with the track type
            writer.write("<om:TrackType type=\"");
            // track.color goes out as the type attribute, and the subtype is written as 0.
            writer.write(String.valueOf(track.color));
            writer.write("\" subtype=\"0\" />\n");
            writer.write("</ExtendedData>\n");
            writer.write(" </Document>\n");
            writer.write("</kml>\n");
            // Flushed before archiving, so doc.kml is complete on disk when the folder is zipped.
            writer.flush();
            if (filesFolder != null) {
                // doc is the UUID folder, and the archive path recorded here is that folder's name
                // plus .kmz next to it.
                File doc = filesFolder.getParentFile();
                if (null != doc) {
                    track.setComment(doc.getParent() + File.separator + doc.getName() + ".kmz");
                    // The archive is built from the UUID folder at the path the track reports, and
                    // moved into destFolder when it lies elsewhere.
                    new KmzArchiver().archive(doc.getAbsolutePath(), track.getFilePath(), false, script);
                    File from = new File(track.getFilePath());
                    File to = new File(destFolder, from.getName());
                    if (!from.equals(to)) {
                        SafFileUtils.moveFile(Aplicacion.instance, from, to, null);
                        track.setComment(to.getAbsolutePath());
                    }
                }
            }
            // destFile overrides the name; otherwise the track builds one ending in .kmz or .kml,
            // depending on the mode.
            String fileName = destFile != null ? destFile : track.buildFileName(this.includeTables ? ".kmz" : ".kml");
            File from = new File(track.getFilePath());
            File to = new File(from.getParent(), fileName);
            SafFileUtils.moveFile(Aplicacion.instance, from, to, null);
            track.setComment(to.getAbsolutePath());
            FileUtils.cleanUp(new File(track.getFilePath()), Aplicacion.instance);
        } catch (Exception e) {
            // Any failure in writing, archiving or moving shows an error toast, falling back to
            // the text KM... when the exception has no message, and returns false.
            Aplicacion.instance.showToastMessage(Aplicacion.instance.getString(R.string.err_write_file, e.getMessage() != null ? e.getMessage() : "KM..."), Toast.LENGTH_SHORT, 3);
            return false;
        }

        // Cleanup runs only after a successful export; the UUID folder is removed with all its
        // contents.
        if (filesFolder != null && filesFolder.getAbsoluteFile().getParentFile() != null) {
            deleteRecursive(filesFolder.getAbsoluteFile().getParentFile());
        }
        return true;
    }

    /**
     * Deletes the children before the directory itself, since File.delete cannot remove a
     * non-empty directory. A null listFiles result, from an unreadable or vanished folder, is
     * skipped.
     */
    public void deleteRecursive(File file) {
        if (file.isDirectory()) {
            final File[] ls = file.listFiles();
            if (ls != null) {
                for (File fileEntry : ls) {
                    deleteRecursive(fileEntry);
                }
            }
        }
        file.delete();
    }


    /**
     * Convenience form: embedMedia selects the packaged mode, embedImages and embedDescMedia set
     * the image and media flags, and the description with its media and map tables is included. No
     * GPX is added and neither onlyTracks nor onlyPaths is set, so config.bordered and
     * config.collapsed decide whether tracks and paths are written; script is null.
     */
    public boolean exportDocumentSimple(String destPath, Track itemToExport, boolean embedMedia, final String filename, boolean embedImages, boolean useAltCopy, boolean embedDescMedia) {
        return exportDocument(itemToExport, destPath, filename, null, embedMedia, false, embedImages, useAltCopy, embedDescMedia, true, false, false, true, true);
    }
}
