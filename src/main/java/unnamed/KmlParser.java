/*
 * Converts a KML stream into a Track: polyline segments from LineString, LinearRing and gx:Track,
 * Waypoint markers from Point, HiddenPoi markers from GroundOverlay, and media items from
 * ExtendedData and description HTML. When a network link href is read, the result becomes a
 * NetworkLink instead. parseKmlFile, parseKmz and parseEncryptedKmz only open the right stream and
 * hand it to parseKml. parseKml runs one pull loop that switches on each lower-cased tag name and
 * calls a handler or reader; these share the instance's "in…" flags, depth markers, style
 * accumulators and current-segment fields, so each reader acts only when the flags of its
 * enclosing elements are set. Style references that can't be resolved when met are queued, and
 * resolveStyles settles them after the loop, once linkFolders has run; parseKml resets none of
 * this state, so each parse needs a new instance.
 */
package unnamed;

import android.graphics.Color;
import android.text.Html;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * KML pull parser supporting Styles, StyleMaps, ExtendedData, TimeStamps,
 * NetworkLinks and GroundOverlays with LatLonBox support.
 */
public class KmlParser {

    // ==== Core state ====
    public XmlPullParserFactory factory;
    /**
     * Created once in the constructor and pointed at each new stream by parseKml through setInput.
     */
    public XmlPullParser parser;
    /**
     * The format objects belong to this parser; parseDateAny tries them in turn and remembers the
     * one that worked in activeDateFormat.
     */
    public final SimpleDateFormat isoFormatOffset;
    public final SimpleDateFormat isoFormatMillisOffset;
    public final SimpleDateFormat isoFormatZ;
    public final SimpleDateFormat isoFormatMillisZ;
    public final SimpleDateFormat isoFormatLocal;

    /**
     * Checked before each pull event in parseKml. Setting it ends the loop early, but linkFolders,
     * resolveStyles and finishDocument still run, so a partly read Track is returned.
     */
    public boolean stopFlag;
    /**
     * The format that last parsed a date. parseDate tries it first, so a file that writes every
     * time the same way usually needs one attempt per timestamp.
     */
    public SimpleDateFormat activeDateFormat;
    /**
     * Time from a TimeStamp's when element. handleGroundOverlay copies it to the next point it
     * creates, and handlePlacemark clears it at both ends of each Placemark.
     */
    public Date timestamp;
    /**
     * styleId and styleMapId hold the id attributes of the open Style and StyleMap; the other
     * three collect NetworkLink settings for finishNetworkLink.
     */
    public String styleId, styleMapId, networkLinkName, networkLinkHref, viewFormat;
    /**
     * Together with the colour, fill, outline, hotspot and scale fields, these collect the
     * children of the open Style. handleStyle copies them into a Style at the end tag and then
     * restores the defaults.
     */
    public float lineWidth, headingValue;
    public boolean polyOutline, polyFill;
    /**
     * The constructor sets the defaults; readRefreshMode and readViewRefreshMode replace them only
     * when the text exactly matches an enum constant name.
     */
    public NetworkLink.RefreshMode refreshMode;
    public NetworkLink.ViewRefreshMode viewRefreshMode;
    /**
     * Both are in milliseconds, converted from seconds by their readers; refreshInterval starts at
     * Long.MAX_VALUE and networkRefreshInterval at 0.
     */
    public long networkRefreshInterval, refreshInterval;

    /**
     * Marker of the current Point or GroundOverlay, null outside one. When it is null at a
     * Placemark's end, handlePlacemark puts the ExtendedData items on the segments in folderStack
     * instead.
     */
    public Waypoint currentPoint;
    /**
     * HTML table built from ExtendedData rows. It stays null until an ExtendedData starts inside a
     * placemark or as a direct Document child, and handlePlacemark clears it.
     */
    public StringBuilder descriptionBuilder;
    /**
     * Colours in Android ARGB int form, as readColor produces them; iconColor ends up as the
     * Style's labelColor.
     */
    public int lineColor, fillColor, iconColor;
    /**
     * Used for LineString and LinearRing segments whose placemark has neither an inline style nor
     * a styleUrl.
     */
    public final Style defaultStyle;
    /**
     * Style of the open placemark. handleStyleUrl sets it from the registry and handleStyle merges
     * any inline Style into it; it is null while the referenced style has not been read yet.
     */
    public Style currentStyle;
    /**
     * pointIndex is the gx:coord position within the current gx:Track. The three depths are parser
     * depths of the latest Folder, Placemark and Document start tags, and are -1 before any has
     * been seen.
     */
    public int pointIndex, folderDepth, placemarkDepth, documentDepth;
    /**
     * This is the point list of currentFolder itself, so adding here adds straight to the segment;
     * it is pointed at the new list whenever a new segment is created.
     */
    public List coordinates;
    /**
     * Segment most recently created; at a LinearRing end tag, setInLinearRing reads its first and
     * last points to close the ring.
     */
    public PolylineShape currentFolder;
    /**
     * One entry per open Folder, holding its name, or "" until readName replaces it; currentPath
     * joins the entries into segment labels and marker tags.
     */
    public final Stack nameStack;
    /**
     * Segments created inside the current Placemark, so a Polygon with several rings gets the
     * ExtendedData items on each ring; cleared at each Placemark start.
     */
    public final List<PolylineShape> folderStack;
    /**
     * Hotspot as read from the hotSpot x and y attributes; the Pixels flags mark values given in
     * pixels rather than fractions.
     */
    public float hotspotX, hotspotY;
    public boolean hotspotXPixels, hotspotYPixels;
    /**
     * The Track being built. finishNetworkLink may replace it with a NetworkLink that keeps only
     * the base name.
     */
    public Track document;
    public final Geodesy geoidCalculator;
    public String sourceName, placemarkName, placemarkDescription, styleHref, pendingPath;
    /**
     * Each flag is true between the start and end tags of the element it names. Readers check them
     * because the same tag, such as color, href or coordinates, means different things under
     * different parents.
     */
    public boolean embeddedSource, inPlacemark, inTrack, inLineStyle,
            inPolyStyle, inIconStyle, inStyleMap, inPoint,
            inLineString, inLinearRing, inPolygon, inInnerBoundary,
            inOuterBoundary, inDocument, inFolder, inExtendedData,
            inNetworkLink, inPointGeometry, inLatLonBox, inIcon, inTimestamp;
    /**
     * Zoom limits from om:minZoomLevel and om:maxZoomLevel in placemark ExtendedData. They are
     * copied to a point's level and limit when the point is created, and reset to 0 and 25 at each
     * Placemark end.
     */
    public int minZoom, maxZoom;
    public float scaleValue;
    /**
     * SimpleData name/value pairs of the current ExtendedData, turned into MediaItems at the
     * Placemark or ExtendedData end tag.
     */
    public final ArrayList<KeyValue> extendedData;
    /**
     * Maps a StyleMap id to the style id named by its first Pair when that style was not yet
     * registered; resolveStyles adds the aliases after the loop.
     */
    public final HashMap<String, String> styleMapPending;
    /**
     * Segments or points paired with a style id that was unknown when they were created;
     * resolveStyles applies the styles once every Style has been read.
     */
    public final ArrayList<KeyValue> pendingStyles;
    /**
     * Maps a style id, or a StyleMap id used as an alias, to the Style it stands for.
     */
    public final HashMap<String, Style> styleRegistry;

    /**
     * Immutable snapshot of one Style element's settings, built at its end tag and merged or
     * applied later.
     */
    public static class Style {
        public final String id, href;
        public final float lineWidth;
        public final int lineColor, fillColor;
        public final boolean polyFill, polyOutline;
        public final float hotspotX, hotspotY;
        public final int labelColor;
        public final boolean hotspotXPixels, hotspotYPixels;
        public final float headingValue;
        public final float scaleValue;
        /**
         * The argument order differs from the field order: the href comes seventh as h, and the
         * label colour tenth as ic.
         */
        public Style(String id, float lw, int lc, int fc, boolean pf, boolean po,
              String h, float hx, float hy, int ic, boolean hxPx, boolean hyPx,
              float heading, float scale) {
            this.id=id; lineWidth=lw; lineColor=lc; fillColor=fc;
            hotspotX=hx; hotspotY=hy; polyFill=pf; polyOutline=po;
            labelColor=ic; hotspotXPixels=hxPx; hotspotYPixels=hyPx;
            headingValue=heading; scaleValue=scale; href=h;
        }
    }

    /**
     * Builds all per-parse state and a single pull parser. The document and its first segment
     * exist before any tag is read, so coordinates found outside any geometry element land in that
     * first segment.
     */
    public KmlParser() {
        // Date formats tried in turn by parseDateAny
        isoFormatOffset = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        isoFormatMillisOffset = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        isoFormatZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        isoFormatMillisZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        isoFormatLocal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

        inPlacemark = inTrack = inLineStyle = inPolyStyle = inIconStyle = inStyleMap =
                inPoint = inLineString = inLinearRing = inPolygon = inInnerBoundary =
                        inOuterBoundary = inDocument = inFolder = inExtendedData =
                                inNetworkLink = inPointGeometry = inLatLonBox = inIcon = inTimestamp = false;

        extendedData = new ArrayList<>();
        styleMapPending = new HashMap<>();
        pendingStyles = new ArrayList<>();
        // Fallback style: width and line colour from the app config, opaque white fill, fill and
        // outline on, centred fractional hotspot and no icon.
        defaultStyle = new Style("__id__",
                Aplicacion.instance.config.elevated,
                Aplicacion.instance.config.joinCount, 0xFFFFFFFF,
                true, true, null, 0.5f, 0.5f, 0,
                false, false, 0f, 0f);
        styleRegistry = new HashMap<>();
        // The style accumulators start at the same defaults that handleStyle restores after each
        // Style.
        lineWidth = Aplicacion.instance.config.elevated;
        lineColor = Aplicacion.instance.config.joinCount;
        fillColor = lineColor;
        polyFill = polyOutline = true;
        hotspotX = hotspotY = 0.5f;
        nameStack = new Stack();
        placemarkDepth = folderDepth = documentDepth = -1;
        maxZoom = 25;
        // The empty name lets finishDocument see that no Document name was read and derive one
        // from the source path.
        document = new Track("", new Date());
        currentFolder = document.getCurrentSegment();
        coordinates = currentFolder.getPointList();
        folderStack = new ArrayList<>();
        viewRefreshMode = NetworkLink.ViewRefreshMode.never;
        refreshMode = NetworkLink.RefreshMode.onChange;
        refreshInterval = Long.MAX_VALUE;
        geoidCalculator = Geodesy.getInstance();
        // The two 'Z' formats take their zone from this setting, because their Z is a quoted
        // literal. The offset formats read the zone from the text, and isoFormatLocal uses the
        // device's default zone.
        isoFormatZ.setTimeZone(TimeZone.getTimeZone("UTC"));
        isoFormatMillisZ.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Factory and parser are made once here; parseKml reuses this parser for every input.
        try { factory = XmlPullParserFactory.newInstance(); } catch (XmlPullParserException ignored) {}
        try { parser = factory.newPullParser(); } catch (XmlPullParserException ignored) {}

    }


    /**
     * Opens filePath when no stream is given, parses it as plain KML and closes the stream on both
     * paths. Any Throwable during opening or parsing makes it return null.
     */
    public Track parseKmlFile(String filePath, InputStream stream) {
        Track track;
        try {
            if (stream == null) {
                stream = new FileInputStream(filePath);
            }
            track = parseKml(stream, filePath, false);
        } catch (Throwable e) {
            if (stream != null) {
                try { stream.close(); } catch (IOException ignored) {  }
            }
            return null;
        }
        try { stream.close(); } catch (IOException e) {  }
        return track;
    }

    public Track parseKmz(String filePath, InputStream inputStream) {
        Track track = null;
        try (ZipInputStream zip = new ZipInputStream(inputStream)) {
            ZipEntry entry;
            // The empty loop body only moves through the entries until it reaches a KML entry or
            // the end.
            while ((entry = zip.getNextEntry()) != null
                    && !entry.getName().toLowerCase().endsWith(".kml"));
            track = entry != null ? parseKml(zip, filePath, true) : null;
        } catch (Throwable ignored) {
        }
        return track;
    }

    /**
     * Decrypts the whole stream with the cipher from CipherFactory, then walks every zip entry:
     * each KML entry is parsed, and each file under "files/" is copied to a local file.
     * Afterwards, media paths in the track that contain an extracted entry name are rewritten to
     * point at the local copy. Read failures are swallowed, and the track read so far, possibly
     * null, is returned.
     */
    public Track parseEncryptedKmz(String filePath, InputStream inputStream, String password) {
        Cipher cipher = new CipherFactory(password).getCipher();
        Track track = null;
        HashMap<String, String> filesCollected = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new CipherInputStream(inputStream, cipher))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName().toLowerCase();
                // Each KML entry is parsed with the same parser state and document, so a second
                // KML entry adds to what the first produced.
                if (name.endsWith(".kml")) {
                    track = parseKml(zip, filePath, true);
                } else if (!entry.isDirectory() && name.startsWith("files/")) {
                    // Only the base file name is kept and placed after the config.iconName prefix;
                    // for example, entry "files/img/a.jpg" becomes iconName + "a.jpg".
                    File target = new File(Aplicacion.instance.config.iconName + new File(name).getName());
                    // The key is the entry path as stored in the zip, which is the text
                    // replaceFileLinks looks for inside media paths.
                    filesCollected.put(entry.getName(), target.getAbsolutePath());
                    try (FileOutputStream fos = new FileOutputStream(target)) {
                        // Copies the entry in 128 KiB chunks; zip.read returns data of the current
                        // entry only and returns -1 at its end.
                        byte[] buf = new byte[1024 * 128];
                        int len;
                        while ((len = zip.read(buf)) > 0) {
                            fos.write(buf, 0, len);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Rewrites paths in the three item lists the track exposes: track-level media, each
        // marker's items and each segment's excluded items.
        if (track != null && !filesCollected.isEmpty()) {
            replaceFileLinks(track.getMediaItems(), filesCollected);
            for (MapOverlayItem point : track.getMarkers()) {
                replaceFileLinks(point.getItems(), filesCollected);
            }
            for (PolylineShape folder : track.getSegments()) {
                replaceFileLinks(folder.getExcludedItems(), filesCollected);
            }
        }
        return track;
    }


    /* ==============================  Handlers  ============================== */
    public final void handleTrack(boolean start) {
        // Starts a gx:Track segment. Unlike handleLineString, it applies no style and takes stroke
        // width and colour from the config. It also marks the segment selected, so linkFolders can
        // pair it with a plain line of the same shape and copy that line's style. At the end tag
        // only pointIndex resets, so the next track's gx:coord values fill from index 0.
        if (start) {
            currentFolder = document.addNewSegment();
            folderStack.add(currentFolder);
            coordinates = currentFolder.getPointList();
            currentFolder.strokeWidth = Aplicacion.instance.config.quickScale;
            currentFolder.strokeColor = Aplicacion.instance.config.joinCount;
            currentFolder.selected = true;
            currentFolder.setName(placemarkName);
            currentFolder.setDescription(placemarkDescription);
            currentFolder.label = currentPath();
            // Appends the ExtendedData table after any placemark description, with a blank line
            // and two breaks between them.
            if (descriptionBuilder != null && descriptionBuilder.length() > 0) {
                if (currentFolder.getDescription().isEmpty())
                    currentFolder.setDescription(descriptionBuilder.toString());
                else
                    currentFolder.setDescription(currentFolder.getDescription() + "\n\n<br /><br />" + descriptionBuilder.toString());
            }
            // Moves img and embed sources out of the description into media items.
            if (!currentFolder.getDescription().isEmpty()) {
                embedImages(currentFolder, embeddedSource, sourceName);
            }
        } else {
            pointIndex = 0;
        }
        inTrack = start;
    }

    public final void handleLineString(boolean start) {
        // Starts a LineString segment labelled with the folder path. The segment is styled now if
        // its style is known, queued for resolveStyles if only the styleUrl id is known, and given
        // the default style otherwise.
        if (start) {
            currentFolder = document.addNewSegment();
            folderStack.add(currentFolder);
            coordinates = currentFolder.getPointList();
            currentFolder.setName(placemarkName);
            currentFolder.setDescription(placemarkDescription);
            currentFolder.label = currentPath();
            if (descriptionBuilder != null && descriptionBuilder.length() > 0) {
                if (currentFolder.getDescription().isEmpty())
                    currentFolder.setDescription(descriptionBuilder.toString());
                else
                    currentFolder.setDescription(currentFolder.getDescription() + "\n\n<br /><br />" + descriptionBuilder.toString());
            }
            if (!currentFolder.getDescription().isEmpty()) {
                embedImages(currentFolder, embeddedSource, sourceName);
            }
            if (currentStyle != null) {
                applyStyleToFolder(currentStyle, currentFolder);
            } else if (pendingPath != null) {
                pendingStyles.add(new KeyValue(currentFolder, pendingPath));
            } else {
                applyStyleToFolder(defaultStyle, currentFolder);
            }
        }
        inLineString = start;
    }

    public final void handlePlacemark(boolean start) {
        // Both the start and the end of a Placemark clear the per-placemark state (ExtendedData,
        // timestamp, style, names), so nothing leaks in from before or out to the next placemark.
        if (start) {
            placemarkDepth = parser.getDepth();
            currentPoint = null;
            folderStack.clear();      // fresh placemark context
        } else {
            // Turns each name/value pair into a MediaItem. A name made of "@" plus a
            // MediaItem.MediaType constant becomes that type, with the value as its path; for
            // example, "@AUDIO" with "a.mp3" gives an AUDIO item for "a.mp3". Any other name, or
            // an "@" name that valueOf rejects, becomes a KEY_VALUE item such as "speed ↣ 12".
            if (!extendedData.isEmpty()) {
                List<MediaItem> list = new ArrayList<>();
                for (KeyValue entry : extendedData) {
                    String key = entry.getKey().toString();
                    String val = entry.getValue();
                    boolean handled = false;

                    /* keys beginning with '@' name a media type */
                    if (key.startsWith("@")) {
                        try {
                            MediaItem.MediaType type =
                                    MediaItem.MediaType.valueOf(key.substring(1));
                            list.add(new MediaItem(type, val, 0));
                            handled = true;
                        } catch (IllegalArgumentException ignored) {
                            /* keep handled = false */
                        }
                    }
                    if (!handled) {
                        list.add(new MediaItem(MediaItem.MediaType.KEY_VALUE,
                                key + " ↣ " + val, 0));
                    }
                }
                /* store attachments on the point … */
                if (currentPoint != null) {
                    currentPoint.addItems(list);
                }
                /* … or on every folder created for this placemark */
                else if (!folderStack.isEmpty()) {
                    for (PolylineShape seg : folderStack) {
                        seg.setExcludedItems(list);
                    }
                }
            }
            currentPoint = null;
            // Zoom limits only apply to the point created in this placemark, so they go back to 0
            // and 25 here.
            maxZoom = 25;
            minZoom = 0;
        }
        extendedData.clear();
        timestamp = null;
        pendingPath = null;
        currentStyle = null;
        descriptionBuilder = null;
        placemarkName = placemarkDescription = null;
        inPlacemark = start;
    }

    public final void handleDocument(boolean start) {
        // The recorded depth lets the name, description and ExtendedData readers tell direct
        // Document children from nested elements.
        if (start) {
            documentDepth = parser.getDepth();
        }
        inDocument = start;
    }

    public final void handleExtendedData(boolean start) {
        // At both the start and end tag, getDepth is the ExtendedData element's own depth, so
        // documentDepth + 1 means it is a direct child of Document.
        int depth = parser.getDepth();
        if (start) {
            // Starts a new table and drops any earlier one; readSimpleData, or readDataValue with
            // readValue, add the rows.
            if (inPlacemark || depth == documentDepth + 1) {
                (descriptionBuilder = new StringBuilder()).append("<table border=\"1\">\n");
            }
        } else {
            // Closes the table only when it was opened, which is under the same condition as at
            // the start tag.
            if (inExtendedData && (inPlacemark || depth == documentDepth + 1) && descriptionBuilder.length() > 0) {
                descriptionBuilder.append("</table>\n");
            }
            /* document-level extended data is attached to the track itself */
            if (!inPlacemark && depth == documentDepth + 1 && !extendedData.isEmpty()) {
                // Same name-to-MediaItem conversion as in handlePlacemark, applied to
                // document-level pairs.
                List<MediaItem> list = new ArrayList<>();
                for (KeyValue entry : extendedData) {
                    String key = entry.getKey().toString();
                    String val = entry.getValue();
                    boolean handled = false;
                    if (key.startsWith("@")) {
                        try {
                            MediaItem.MediaType type =
                                    MediaItem.MediaType.valueOf(key.substring(1));
                            list.add(new MediaItem(type, val, 0));
                            handled = true;
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    if (!handled) {
                        list.add(new MediaItem(MediaItem.MediaType.KEY_VALUE,
                                key + " ↣ " + val, 0));
                    }
                }
                document.addMediaItems(list);
            }
        }
        inExtendedData = start;
    }

    public final void handleFolder(boolean start) {
        // Pushes an empty placeholder that readName can pop and replace; the pop at the end tag
        // removes this folder's name from the path.
        if (start) {
            nameStack.push("");
            folderDepth = parser.getDepth();
        } else {
            folderDepth = -1;
            nameStack.pop();
        }
        inFolder = start;
    }

    public final void handleStyle(boolean start) {
        // At the start tag only the id is taken. The child readers fill the accumulator fields,
        // and at the end tag these are frozen into a Style.
        if (start) {
            styleId = parser.getAttributeValue(null, "id");
        } else {
            Style style = new Style(styleId, lineWidth, lineColor, fillColor,
                    polyFill, polyOutline, styleHref,
                    hotspotX, hotspotY, iconColor,
                    hotspotXPixels, hotspotYPixels,
                    headingValue, scaleValue);
            // The first Style with a given id stays registered; a later Style with the same id is
            // not stored under that id.
            if (styleId != null && !styleId.isEmpty() && !styleRegistry.containsKey(styleId)) {
                styleRegistry.put(styleId, style);
            }
            // An inline Style inside a StyleMap is also stored under the StyleMap id, replacing
            // any earlier entry, so the last such Style wins.
            if (inStyleMap) {
                if (styleMapId != null && !styleMapId.isEmpty()) {
                    styleRegistry.put(styleMapId, style);
                }
            }
            // An inline placemark style is merged over the style from styleUrl: its set values
            // win, and the referenced style fills the gaps.
            if (inPlacemark) {
                currentStyle = mergeStyles(currentStyle, style);
            }
            // Reset to the same defaults used by the constructor and setInLineStyle, so the next
            // Style starts from scratch.
            styleId = null;
            lineWidth = Aplicacion.instance.config.elevated;
            fillColor = lineColor = Aplicacion.instance.config.joinCount;
            polyFill = polyOutline = true;
            styleHref = null;
            iconColor = 0;
            hotspotX = hotspotY = 0.5f;
            hotspotXPixels = hotspotYPixels = false;
            scaleValue = headingValue = 0;
        }

    }

    public final void handleStyleMap(boolean start) {
        // A StyleMap starts with no current style; inside a placemark, handleStyleUrl then takes
        // the first Pair's styleUrl as the placemark style.
        if (start) {
            currentStyle = null;
            styleMapId = parser.getAttributeValue(null, "id");
        } else {
            styleMapId = null;
        }
        inStyleMap = start;
    }

    public final void handleGroundOverlay(boolean start, boolean isPoint) {
        // Shared by Point (isPoint true: a Waypoint added to the markers) and GroundOverlay (a
        // HiddenPoi added as an auxiliary marker). The marker is created at the start tag at 0,0;
        // readCoordinates or the LatLonBox readers fill in its position later.
        if (start) {
            currentPoint = isPoint
                    ? new Waypoint(document, 0, 0, 0.0, 0.0, 0.0F, null, 1, placemarkName, placemarkDescription)
                    : new HiddenPoi(document, 0, 0, 0.0, 0.0, 0.0F, null, 1, placemarkName, placemarkDescription, false);
            // Same choice as for segments, except that markers have no fallback to the default
            // style.
            if (currentStyle != null) {
                applyStyle(sourceName, currentStyle, currentPoint, embeddedSource);
            } else if (pendingPath != null) {
                pendingStyles.add(new KeyValue(currentPoint, pendingPath));
            }
            // The zoom values must already have been read here, so om:minZoomLevel and
            // om:maxZoomLevel only take effect when they come before the Point or GroundOverlay.
            currentPoint.limit = maxZoom;
            currentPoint.level = minZoom;
            if( timestamp!=null) {
                currentPoint.date = timestamp;
            }
            currentPoint.tag = currentPath();
            if (currentPoint instanceof HiddenPoi) {
                document.addAuxMarker(currentPoint);
            } else {
                document.getMarkers().add(currentPoint);
            }
            // The ExtendedData table goes after the description passed to the constructor. A
            // placemark description read later is put in front of it by readDescription.
            if (descriptionBuilder != null && descriptionBuilder.length() > 0) {
                if (currentPoint.getDescription().isEmpty())
                    currentPoint.setDescription(descriptionBuilder.toString());
                else
                    currentPoint.setDescription(currentPoint.getDescription() + "\n\n<br /><br />" + descriptionBuilder.toString());
            }
        }else{
            // Runs at the end tag, after any later description text has been merged in, so image
            // tags in it also become media items.
            if(currentPoint !=null) embedImages(currentPoint, embeddedSource, sourceName);
        }
        inPoint = start;
        // Only GroundOverlay sets this flag; the colour, LatLonBox and Icon href readers check it.
        inPointGeometry = start && !isPoint;
    }

    public final void handleStyleUrl() throws IOException, XmlPullParserException {
        // Reads a styleUrl, drops a leading '#' (for example "#track" becomes "track"), and works
        // out what it refers to from the enclosing elements.
        String name = parser.nextText();
        if (name != null && name.startsWith("#"))
            name = name.substring(1);
        int depth = parser.getDepth();
        // Inside a StyleMap within a placemark, only the first Pair's styleUrl is used, because
        // later Pairs find pendingPath already set.
        if (inStyleMap) {
            if (inPlacemark) {
                if (pendingPath == null) {
                    pendingPath = name;
                    currentStyle = styleRegistry.get(name);
                }
            } else if (styleMapId != null) {
                Style r = styleRegistry.get(styleMapId);
                if (r == null) {
                    r = styleRegistry.get(name);
                    if (r != null)
                        styleRegistry.put(styleMapId, r);
                    else if (!styleMapPending.containsKey(styleMapId))
                        styleMapPending.put(styleMapId, name);
                }
            }
        } else if (inPlacemark && depth == placemarkDepth + 1) {
            // Outside a StyleMap, only a styleUrl directly under the Placemark counts.
            // currentStyle is null when that style comes later in the file, and the geometry
            // handlers then queue pendingPath instead.
            pendingPath = name;
            currentStyle = styleRegistry.get(name);
        }
    }

    /* ==============================  Leaf setters  ============================== */
    public final void readName() throws IOException, XmlPullParserException {
        // Routes a name element by its parent, found from the depth markers. A Folder name
        // replaces the placeholder in nameStack, a Placemark name becomes placemarkName, and a
        // Document name becomes the track's base name; names anywhere else are skipped.
        int d = parser.getDepth();
        if (inFolder && d == folderDepth + 1) {
            nameStack.pop();
            nameStack.push(parser.nextText());
        } else if (inPlacemark && d == placemarkDepth + 1) {
            String rawText = parser.nextText();
            // Placemark and Document names are reduced to plain text through Html.fromHtml, with
            // U+FFFC object characters and surrounding spaces removed; if the conversion throws,
            // the raw text is kept.
            try {
                rawText = Html.fromHtml(rawText, Html.FROM_HTML_MODE_LEGACY).
                        toString().replace("\ufffc", "").trim();
            } catch (Exception ignored) {
            }
            placemarkName = rawText;
        } else if (inDocument && d == documentDepth + 1) {
            String rawText = parser.nextText();
            try {
                rawText = Html.fromHtml(rawText, Html.FROM_HTML_MODE_LEGACY).
                        toString().replace("\ufffc", "").trim();
            } catch (Exception ignored) {
            }
            document.setBaseName(rawText);
        }
    }

    public final void readDescription() throws IOException, XmlPullParserException {
        // Reads the first event after the start tag with next() and getText(); unlike nextText,
        // next() does not require the element to hold only text.
        int d = parser.getDepth();
        if (inDocument && d == documentDepth + 1) {
            parser.next();
            document.setDescription(parser.getText());
            // Image and embed tags in the Document description become media items on the track.
            embedImages(document, embeddedSource, sourceName);
        } else if (inPlacemark && d == placemarkDepth + 1) {
            parser.next();
            placemarkDescription = parser.getText();
            // If the Point already exists, this description goes first, and what the point already
            // had, such as its ExtendedData table, follows after a blank-line separator.
            if( currentPoint !=null) {
                currentPoint.setDescription(placemarkDescription +
                        (currentPoint.getDescription().isEmpty() ? "" : "\n\n<br /><br />") +
                        currentPoint.getDescription());
            }
        }
    }

    public final void readWidth() {
        // Only LineStyle widths are read. Unparsable text keeps the default set by setInLineStyle,
        // and a negative width falls back to the same default.
        if (inLineStyle) {
            try { lineWidth = Float.parseFloat(parser.nextText()); } catch (Exception ignored) {}
            if (lineWidth < 0) lineWidth = Aplicacion.instance.config.elevated;
        }
    }

    /*  Unified colour reader – works in linestyle / polystyle /
     iconstyle / inline GroundOverlay                */
    public final void readColor() throws IOException, XmlPullParserException {
        // KML colours are written aabbggrr, so the pairs are reordered into Color.argb(alpha, red,
        // green, blue); for example, "ff0000ff" gives alpha ff, red ff, green 00, blue 00, which
        // is opaque red. Text shorter than eight hex digits, or not hex, leaves c at 0. The colour
        // goes to whichever style part is open; a GroundOverlay marker takes only its alpha.
        int c = 0;
        String Text = parser.nextText();
        try {
            c = Color.argb(Integer.parseInt(Text.substring(0, 2), 16),
                    Integer.parseInt(Text.substring(6, 8), 16),
                    Integer.parseInt(Text.substring(4, 6), 16),
                    Integer.parseInt(Text.substring(2, 4), 16));
        } catch (Exception ignored) {
        }
        if (inLineStyle) lineColor = c;
        else if (inPolyStyle) fillColor = c;
        else if (inIconStyle) iconColor = c;
        else if (inPointGeometry) {   // GroundOverlay colour
            if (currentPoint instanceof HiddenPoi)
                ((HiddenPoi) currentPoint).setAlpha(Color.alpha(c));
        }
    }

    public final void readFill() throws IOException, XmlPullParserException {
        // Only the exact text "1" turns fill on; "0", "true" or text with spaces turn it off.
        if (inPolyStyle) polyFill = "1".equals(parser.nextText());
    }

    public final void readOutline() throws IOException, XmlPullParserException {
        // Same rule as readFill: only "1" counts as true.
        if (inPolyStyle) polyOutline = "1".equals(parser.nextText());
    }

    public final void readMinZoom() throws IOException, XmlPullParserException {
        // Read only inside a placemark's ExtendedData; non-integer text keeps the previous value.
        if (inExtendedData && inPlacemark) {
            String text = parser.nextText();
            try {
                minZoom = Integer.parseInt(text);
            } catch (Exception ignored) {

            }
        }
    }

    public final void readMaxZoom() throws IOException, XmlPullParserException {
        // Same rule as readMinZoom; the default limit is 25.
        if (inExtendedData && inPlacemark) {
            String text = parser.nextText();
            try {
                maxZoom = Integer.parseInt(text);
            } catch (Exception ignored) {
            }
        }
    }

    public final void readSimpleData() throws IOException, XmlPullParserException {
        // SimpleData is accepted inside a placemark or two levels below the Document element. The
        // key is the element's first attribute, whatever its name; the pair is kept for MediaItems
        // and also added to the table as an escaped row.
        if (inExtendedData && (inPlacemark || parser.getDepth() == documentDepth + 2)) {
            String name = parser.getAttributeValue(0);
            String val = parser.nextText();
            extendedData.add(new KeyValue(name, val));
            descriptionBuilder.append("<tr>\n");
            descriptionBuilder.append("<td>\n").append(escapeText(name)).append(": ").append("</td>\n").append("<td>\n");
            descriptionBuilder.append(escapeText(val)).append("</td></tr>\n").append("<br />");
        }
    }

    public final void readTrackType() {
        // Inside any ExtendedData, an integer "type" attribute becomes the track's color; a
        // missing or non-integer attribute leaves the color unchanged.
        if (inExtendedData) {
            String sc = parser.getAttributeValue(null, "type");
            try {
                int val = Integer.parseInt(sc);
                document.color = val;
            } catch (Exception ignored) {

            }
        }
    }

    public final void readCoordinates() throws IOException, XmlPullParserException {
        // A Point takes one "lon,lat[,alt]" tuple, normalised through Projection; a missing
        // altitude comes from geoidCalculator.getElevation(lat, lon). Unparsable input leaves the
        // point at 0,0.
        if (inPoint) {
            String text = parser.nextText();
            text = text.trim();
            String[] lonLatAlt = text.split(",");
            if (lonLatAlt.length >= 2) {
                try {
                    double lon = Projection.normalizeLongitude(Double.parseDouble(lonLatAlt[0].trim()));
                    double lat = Projection.normalizeLatitude(Double.parseDouble(lonLatAlt[1].trim()));
                    double alt = (lonLatAlt.length >= 3) ? Double.parseDouble(lonLatAlt[2].trim()) : geoidCalculator.getElevation(lat, lon);
                    currentPoint.latitude = lat;
                    currentPoint.longitude = lon;
                    currentPoint.altitude = (float) alt;
                } catch (Exception ignored) {
                }
            }
        } else if (inLineString || inLinearRing) {
            // LineString and LinearRing text holds tuples separated by single spaces, tabs or
            // newlines. A run of separators yields empty pieces, which fail the length check and
            // are skipped, as are tuples that fail to parse.
            String text = parser.nextText();
            text = text.trim();
            String[] coords = text.split("[\n\t ]");
            TrackPoint previous = null;
            for (String coord : coords) {
                String[] lonLatAlt = coord.split(",");
                if (lonLatAlt.length >= 2) {
                    try {
                        // Unlike the Point branch, these coordinates are not normalised.
                        double lon = Double.parseDouble(lonLatAlt[0].trim());
                        double lat = Double.parseDouble(lonLatAlt[1].trim());
                        double alt = (lonLatAlt.length >= 3) ? Double.parseDouble(lonLatAlt[2].trim()) : 0;
                        // A missing altitude and an explicit 0 are both replaced by the geoid
                        // elevation at that position.
                        if (alt == 0) alt = geoidCalculator.getElevation(lat, lon);
                        // Each point is linked to the previous one from the same element; the
                        // first point of each coordinates element gets null.
                        TrackPoint pt = new TrackPoint(lon, lat, (float) alt, 0L, previous);
                        coordinates.add(pt);
                        previous = pt;
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /* ----- gx:track / TimeStamp times -------- */
    public final void readWhen() throws IOException, XmlPullParserException {
        // Inside a gx:Track, each when adds a placeholder TrackPoint at 0,0 that holds only the
        // time, and readGxCoord later fills in the positions by index. Times never decrease: if
        // the last point has 5000 ms and this one parses to 4000 ms, it is stored as 5000.
        // Unparsable text repeats the previous time, or 0 for the first point.
        if (inTrack) {
            String text = parser.nextText();
            int n = coordinates.size(); 
            long previousTime;
            if (n > 0) previousTime = ((TrackPoint)coordinates.get(n - 1)).time;
            else previousTime=0;
            try {
                long rawTime = parseDate(text).getTime();
                if(rawTime < previousTime) rawTime= previousTime ; // times never go backwards
                TrackPoint pt = new TrackPoint(0.0 , 0.0, 0.0F, rawTime);
                coordinates.add(pt);
            } catch (Exception ignored) {
                TrackPoint pt = new TrackPoint(0.0 , 0.0, 0.0F, previousTime);
                coordinates.add(pt);
            }
        }  else if (inTimestamp) {
            // Inside a TimeStamp, the date goes to timestamp for the next marker; unparsable text
            // leaves it unchanged.
            String text = parser.nextText();
            try {this.timestamp = parseDate(text);
            } catch (Exception ignored) {  }
        }
    }

    /* ----- GroundOverlay helpers ---------- */
    public final void readLatLonBoxEdge( int edge) {
        // Sets one LatLonBox edge on a GroundOverlay marker; edges 0 to 3 are north, south, west
        // and east, as parseKml dispatches them. Unparsable text sets the edge to 0.
        if (inLatLonBox && inPointGeometry) {
            if (currentPoint instanceof HiddenPoi) {
                double coord = 0;
                try {
                    coord = Double.parseDouble(parser.nextText());
                } catch (Exception ignored) {
                }
                switch (edge) {
                    case 0:
                        ((HiddenPoi) currentPoint).setNorth(coord);
                        break;
                    case 1:
                        ((HiddenPoi) currentPoint).setSouth(coord);
                        break;
                    case 2:
                        ((HiddenPoi) currentPoint).setWest(coord);
                        break;
                    case 3:
                        ((HiddenPoi) currentPoint).setEast(coord);
                        break;
                }
            }
        }
    }

    public final void readRotation() {
        // The LatLonBox rotation becomes the overlay marker's heading; unparsable text gives 0.
        if (inLatLonBox && inPointGeometry) {
            if (currentPoint instanceof HiddenPoi) {
                float h = 0;
                try {
                    h = Float.parseFloat(parser.nextText());
                } catch (Exception ignored) {
                }
                currentPoint.heading = h;
            }
        }
    }

    public final void readHref() throws IOException, XmlPullParserException {
        // An href means one of three things, depending on its parent: the icon of the open
        // IconStyle, the target of a NetworkLink, or the image of a GroundOverlay Icon. The
        // NetworkLink target is kept in networkLinkName, and a non-null value there makes
        // finishNetworkLink build a NetworkLink.
        if (inIconStyle) {
            styleHref = parser.nextText();
        } else if (inNetworkLink) {
            networkLinkName = parser.nextText();
        } else if (inIcon && inPointGeometry) {
            if (currentPoint instanceof HiddenPoi) {
                String href = parser.nextText();
                if (embeddedSource && !href.startsWith("http")) {
                    href = "jar://" + sourceName + "!" + href;
                }
                currentPoint.iconPath = href;
            }
        }
    }

    public final void readValue() throws IOException, XmlPullParserException {
        // Finishes the table row opened by readDataValue with the escaped value; Data values,
        // unlike SimpleData, are not kept as MediaItems.
        if (inExtendedData && inPlacemark) {
            String text = parser.nextText();
            descriptionBuilder.append(escapeText(text)).append("</td></tr>\n").append("<br />");
        }
    }

    private static String escapeText(String s) {
        // Html.escapeHtml turns markup characters into entities, so names and values show as text
        // inside the description table.
        return s == null ? null : Html.escapeHtml(s);
    }

    public final void readDataValue() {
        // Opens a table row for a Data element, using its first attribute as the label; readValue
        // closes the row.
        if (inExtendedData && inPlacemark) {
            String name = parser.getAttributeValue(0);
            descriptionBuilder.append("<tr>\n");
            descriptionBuilder.append("<td>\n").append(escapeText(name)).append(": ").append("</td>\n").append("<td>\n");
        }
    }

    public final void readRefreshMode() {
        // valueOf must match a constant name exactly, case included; otherwise the current mode
        // stays.
        if (inNetworkLink) {
            try {
                refreshMode = NetworkLink.RefreshMode.valueOf(parser.nextText());
            } catch (Exception ignored) {

            }
        }
    }

    public final void readRefreshInterval() {
        // Seconds become milliseconds, so "30" gives 30000; text with a fraction fails parseLong
        // and keeps the previous value.
        if (inNetworkLink) {
            try {
                refreshInterval = Long.parseLong(parser.nextText()) * 1000L;
            } catch (Exception ignored) {

            }
        }
    }

    public final void readViewFormat() {
        // The viewFormat text is stored in networkLinkHref, which finishNetworkLink passes as the
        // second NetworkLink argument.
        if (inNetworkLink) {
            try {
                networkLinkHref = parser.nextText();
            } catch (Exception ignored) {
            }
        }
    }

    public final void readHttpQuery() {
        // The httpQuery text is stored in viewFormat, which finishNetworkLink passes as the fifth
        // NetworkLink argument.
        if (inNetworkLink) {
            try {
                viewFormat = parser.nextText();
            } catch (Exception ignored) {

            }
        }
    }

    public final void readViewRefreshMode() {
        // Same exact-name rule as readRefreshMode.
        if (inNetworkLink) {
            try {
                viewRefreshMode = NetworkLink.ViewRefreshMode.valueOf(parser.nextText());
            } catch (Exception ignored) {
            }
        }
    }

    public final void readViewRefreshTime() {
        // Seconds to milliseconds, as in readRefreshInterval, stored in networkRefreshInterval.
        if (inNetworkLink) {
            try {
                networkRefreshInterval = Long.parseLong(parser.nextText()) * 1000L;
            } catch (Exception ignored) {

            }
        }
    }


    /* ----- Style child setters ------------ */
    public final void readHotSpot() {
        // Only "pixels" sets a pixel flag, and no unit clears one here; handleStyle clears both
        // flags after each Style.
        if (inIconStyle) {
            // Raw values as given in the XML
            hotspotX = Float.parseFloat(parser.getAttributeValue(null, "x"));
            hotspotY = Float.parseFloat(parser.getAttributeValue(null, "y"));

            // Units may be spelled 'xunits' or 'xUnits'
            String xUnits = parser.getAttributeValue(null, "xunits");
            if (xUnits == null) xUnits = parser.getAttributeValue(null, "xUnits");

            if (xUnits != null) {
                if (xUnits.equals("pixels")) {
                    hotspotXPixels = true;
                } else if (xUnits.equals("insetPixels")) {
                    // inset pixels fall back to the centre
                    hotspotX = 0.5f;
                }
            }

            String yUnits = parser.getAttributeValue(null, "yunits");
            if (yUnits == null) yUnits = parser.getAttributeValue(null, "yUnits");

            if (yUnits != null) {
                if (yUnits.equals("pixels")) {
                    hotspotYPixels = true;
                } else if (yUnits.equals("insetPixels")) {
                    hotspotY = 0.5f; // Fallback
                }
            }
        }
    }

    public final void readHeading() {
        // IconStyle heading; unparsable text keeps the previous value, which is 0 after each
        // Style.
        if (inIconStyle) {
            try {
                headingValue = Float.parseFloat(parser.nextText());
            } catch (Exception ignored) {
            }
        }
    }

    public final void readScale() {
        // IconStyle scale. It is 0 after each Style, meaning unset, and mergeStyles then takes the
        // scale from the referenced style.
        if (inIconStyle) {
            try {
                scaleValue = Float.parseFloat(parser.nextText());
            } catch (Exception ignored) {
            }
        }
    }

    /* ----- gx:coord  / gx:track helpers ------------ */
    public final void readGxCoord() throws IOException, XmlPullParserException {
        // Fills the placeholder that readWhen made at pointIndex from "lon lat [alt]"
        // (space-separated, unlike the comma tuples of coordinates). It then stores on the
        // previous point its distance to this one; for example, the third gx:coord fills
        // coordinates[2] and sets coordinates[1].distance. gx:coord values beyond the number of
        // when entries are ignored, and pointIndex counts up even outside a track.
        if (inTrack) {
            String text = parser.nextText();
            if (pointIndex < coordinates.size()) {
                TrackPoint pt = (TrackPoint) coordinates.get(pointIndex);
                text = text.trim();
                String[] lonLatAlt = text.split("[\n\t ]");
                if (lonLatAlt.length >= 2) {
                    try {
                        pt.lon = pt.longitude = Projection.normalizeLongitude(Double.parseDouble(lonLatAlt[0].trim()));
                        pt.lat = pt.latitude = Projection.normalizeLatitude(Double.parseDouble(lonLatAlt[1].trim()));
                        pt.altitude = (float) ((lonLatAlt.length >= 3) ? Double.parseDouble(lonLatAlt[2].trim()) : geoidCalculator.getElevation(pt.latitude, pt.longitude));
                    } catch (Exception ignored) {
                    }
                }
                if (pointIndex > 0) {
                    TrackPoint pre = (TrackPoint) coordinates.get(pointIndex - 1);
                    pre.distance = GeoUtils.distance(pre.latitude, pre.longitude, pt.latitude, pt.longitude);
                }
            }
        }
        pointIndex++;
    }

    /* ----- Misc setters ------------ */
    public static void embedImages(Feature2 target, boolean fromZip, String baseName) {
        // Turns img sources into image media and embed sources into audio or video media on
        // target, then strips those tags and any style tags from the description.
        String html = target.getDescription();
        if (html != null && !html.isEmpty()) {
            html = extractMedia(target, html, fromZip, baseName, MediaItem.MediaType.IMAGEN, "img");
            html = extractMedia(target, html, fromZip, baseName, null, "embed");
            html = HtmlUtil.removeTag(html, "style");
            target.setDescription(html);
        }
    }

    public static String extractMedia(Feature2 target, String html, boolean fromZip,
                                       String baseName, MediaItem.MediaType defaultType,
                                       String tag) {
        int i = 0;
        while ((i = html.indexOf("<" + tag, i)) >= 0) {
            // Moving past the '<' makes the next search find the following tag instead of this one
            // again.
            i++;
            int srcStart = html.indexOf("src=", i);
            if (srcStart >= 0) {
                srcStart+=5;
                int srcEnd = html.indexOf("\"", srcStart);
                if (srcEnd >= 0) {
                    String path = html.substring(srcStart, srcEnd);
                    if (fromZip && !path.startsWith("http")) {
                        path = "jar://" + baseName + "!" + path;
                    }
                    MediaItem.MediaType MedType = defaultType;
                    // With no default type, the file extension decides, ignoring case, so
                    // "clip.MP4" is video. Other extensions add no media item, but the tag is
                    // still removed below.
                    if (MedType == null) {
                        if (path.matches("(?si).*\\.(m4a|aac|flac|gsm|mp3|wav|ogg)$")) {
                            MedType = MediaItem.MediaType.AUDIO;
                        } else if (path.matches("(?si).*\\.(3gp|mp4|mkv|webm)$")) {
                            MedType = MediaItem.MediaType.VIDEO;
                        }
                    }
                    if (MedType != null) {
                        target.addMedia(new MediaItem(MedType, path, 0));
                    }
                }
            }
        }
        return HtmlUtil.removeTag(html, tag);
    }

    public static void replaceFileLinks(List<MediaItem> items,
                                         HashMap<String, String> mapping) {
        // For each item, the first mapping key found inside its path replaces the whole path; when
        // several keys match, HashMap iteration order decides which one is used.
        for (MediaItem item : items) {
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                if (item.getPath().contains(entry.getKey())) {
                    item.setPath(entry.getValue());
                    break;
                }
            }
        }
    }


    public final Date parseDate(String raw) throws ParseException {
        // An offset written with a colon, as in "+02:00", is read as "+0200".
        raw = raw.replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
        // The cached format is tried first; if it fails, parseDateAny tries all formats again and
        // caches the one that succeeds.
        if (activeDateFormat != null) {
            try {
                return activeDateFormat.parse(raw);
            } catch (Exception ignored) {
            }
        }
        return parseDateAny(raw);
    }

    public final Date parseDateAny(String raw) throws ParseException {
        // Tries the second-precision format and then the millisecond format, UTC-based for a
        // trailing Z and offset-based otherwise. The last fallback is isoFormatLocal in the device
        // zone, and a ParseException from it reaches the caller. SimpleDateFormat.parse need not
        // consume the whole text, so the local fallback also accepts a value with a trailing Z or
        // offset, ignoring that part.
        if (raw.endsWith("Z")) {
            try {
                Date d = isoFormatZ.parse(raw);
                activeDateFormat = isoFormatZ;
                return d;
            } catch (Exception ignored) {
            }
            try {
                Date d = isoFormatMillisZ.parse(raw);
                activeDateFormat = isoFormatMillisZ;
                return d;
            } catch (Exception ignored) {
            }
            Date d = isoFormatLocal.parse(raw);
            activeDateFormat = isoFormatLocal;
            return d;
        } else {
            try {
                Date d = isoFormatOffset.parse(raw);
                activeDateFormat = isoFormatOffset;
                return d;
            } catch (Exception ignored) {
            }
            try {
                Date d = isoFormatMillisOffset.parse(raw);
                activeDateFormat = isoFormatMillisOffset;
                return d;
            } catch (Exception ignored) {
            }
            Date d = isoFormatLocal.parse(raw);
            activeDateFormat = isoFormatLocal;
            return d;
        }
    }

    public final Style mergeStyles(Style a, Style b) {
        // Combines a referenced style a with a later style b. b wins field by field, except where
        // b holds the unset value (0 or null) and a has one; for example, opaque red in a and line
        // colour 0 in b keeps red. Fill and outline are ORed, the hotspot comes from a whenever
        // b's is the default centred fraction, and the id is always b's.
        if (a == null) return b;
        if (b == null) return a;
        float lw = b.lineWidth;
        int lc = b.lineColor, fc = b.fillColor, lblC = b.labelColor;
        String h = b.href;
        boolean pf = b.polyFill, po = b.polyOutline;
        float hx = b.hotspotX, hy = b.hotspotY;
        boolean hxP = b.hotspotXPixels, hyP = b.hotspotYPixels;
        float hd = b.headingValue, sv = b.scaleValue;
        if (a.lineWidth != 0 && b.lineWidth == 0) lw = a.lineWidth;
        if (a.lineColor != 0 && b.lineColor == 0) lc = a.lineColor;
        if (a.fillColor != 0 && b.fillColor == 0) fc = a.fillColor;
        if (a.href != null && b.href == null) h = a.href;
        if (a.polyFill && !b.polyFill) pf = true;
        if (a.polyOutline && !b.polyOutline) po = true;
        if (a.labelColor != 0 && b.labelColor == 0) lblC = a.labelColor;
        if (b.hotspotX == 0.5f && b.hotspotY == 0.5f && !b.hotspotXPixels && !b.hotspotYPixels) {
            hx = a.hotspotX;
            hy = a.hotspotY;
            hxP = a.hotspotXPixels;
            hyP = a.hotspotYPixels;
        }
        if (a.headingValue != 0 && b.headingValue == 0) hd = a.headingValue;
        if (a.scaleValue != 0 && b.scaleValue == 0) sv = a.scaleValue;
        return new Style(b.id, lw, lc, fc, pf, po, h, hx, hy,
                lblC, hxP, hyP, hd, sv);
    }

    public final void applyStyle(String sourceName, Style r, Waypoint item, boolean fromZip) {
        // A style without an href changes nothing on a point.
        if (r.href != null) {
            // For icons from this host, the Style id must be an integer that names an entry in
            // MapOverlayItem's type table; otherwise the point is left as it is.
            if (r.href.contains("www.trailviewer.example")) {
                try {
                    int id = Integer.parseInt(r.id);
                    item.typeId = id;
                    item.typeName = MapOverlayItem.getTypeTable().getType(item.typeId).name;
                } catch (Exception ignored) {
                }
            } else {
                item.iconPath = r.href;
                item.labelColor = r.labelColor;
                item.hotspotX = r.hotspotX;
                item.hotspotY = r.hotspotY;
                item.hotspotXPixels = r.hotspotXPixels;
                item.hotspotYPixels = r.hotspotYPixels;
                item.heading = r.headingValue;
                item.iconScale = r.scaleValue;
                if (!item.iconPath.startsWith("http")) {
                    if (fromZip) {
                        item.iconPath = "jar://" + sourceName + "!" + r.href;
                    } else {
                        if (!r.href.startsWith(File.separator)) {
                            try {
                                item.iconPath = new File(sourceName).getParent() + File.separator + r.href;
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        }
    }

    public final void applyStyleToFolder(Style r, PolylineShape folder) {
        // The stroke width is the style width times config.velocity. The fill and outline flags
        // matter only for closed shapes, and open lines with zero width get config.quickScale; a
        // null style gives the config defaults.
        if (r != null) {
            folder.strokeWidth = r.lineWidth * Aplicacion.instance.config.velocity;
            folder.strokeColor = r.lineColor;
            folder.fillColor = r.fillColor;
            if (folder.closed) {
                folder.filled = r.polyFill;
                folder.showLabel = r.polyOutline;
            } else {
                if (folder.strokeWidth == 0)
                    folder.strokeWidth = Aplicacion.instance.config.quickScale;
            }
        } else {
            folder.strokeWidth = Aplicacion.instance.config.quickScale;
            folder.strokeColor = Aplicacion.instance.config.joinCount;
        }
    }

    /* ==============================  Utilities  ============================== */
    public final Track parseKml(InputStream stream, String sourceFileName, boolean isZip) throws Exception {
        // Every parse method ends up here. The parser first detects the encoding itself; if that
        // fails and a file name is known, it retries with a charset detected from that file.
        sourceName = sourceFileName;
        embeddedSource = isZip;
        try {
            parser.setInput(stream, null);
        } catch (Exception e) {
            if (sourceFileName == null) throw new Exception(e);
            parser.setInput(stream, CharsetUtil.detectCharset(sourceFileName));
        }
        int eventType = parser.getEventType();
        // Tag names are lower-cased, so matching ignores case, but prefixed names such as gx:track
        // match only with that exact prefix.
        while (eventType != XmlPullParser.END_DOCUMENT && !stopFlag) {
            switch (eventType) {
                // Readers that use nextText leave the parser on the element's end tag, and the
                // loop's next() then skips past it, so that end tag never reaches the END_TAG
                // switch. An element read this way must therefore not need an end handler.
                case XmlPullParser.START_TAG:
                    switch (parser.getName().toLowerCase()) {
                        case "name":
                            readName();
                            break;
                        case "description":
                            readDescription();
                            break;
                        case "width":
                            readWidth();
                            break;
                        case "color":
                            readColor();
                            break;
                        case "scale":
                            readScale();
                            break;
                        case "fill":
                            readFill();
                            break;
                        case "outline":
                            readOutline();
                            break;
                        case "folder":
                            handleFolder(true);
                            break;
                        case "gx:track":
                            handleTrack(true);
                            break;
                        case "linestring":
                            handleLineString(true);
                            break;
                        case "placemark":
                            handlePlacemark(true);
                            break;
                        case "groundoverlay":
                            handleGroundOverlay(true, false);
                            break;
                        case "polygon":
                            inPolygon = true;
                            break;
                        case "outerboundaryis":
                            inOuterBoundary = true;
                            break;
                        case "innerboundaryis":
                            inInnerBoundary = true;
                            break;
                        case "linearring":
                            setInLinearRing(true);
                            break;
                        case "point":
                            handleGroundOverlay(true, true);
                            break;
                        case "coordinates":
                            readCoordinates();
                            break;
                        case "linestyle":
                            setInLineStyle(true);
                            break;
                        case "polystyle":
                            inPolyStyle = true;
                            break;
                        case "stylemap":
                            handleStyleMap(true);
                            break;
                        case "styleurl":
                            handleStyleUrl();
                            break;
                        case "style":
                            handleStyle(true);
                            break;
                        case "icon":
                            inIcon = true;
                            break;
                        case "iconstyle":
                            inIconStyle = true;
                            break;
                        case "extendeddata":
                            handleExtendedData(true);
                            break;
                        case "simpledata":
                            readSimpleData();
                            break;
                        case "networklink":
                            inNetworkLink = true;
                            break;
                        case "om:tracktype":
                            readTrackType();
                            break;
                        case "om:minzoomlevel":
                            readMinZoom();
                            break;
                        case "om:maxzoomlevel":
                            readMaxZoom();
                            break;
                        case "value":
                            readValue();
                            break;
                        case "data":
                            readDataValue();
                            break;
                        case "rotation":
                            readRotation();
                            break;
                        case "north":
                            readLatLonBoxEdge(0);
                            break;
                        case "south":
                            readLatLonBoxEdge(1);
                            break;
                        case "west":
                            readLatLonBoxEdge(2);
                            break;
                        case "east":
                            readLatLonBoxEdge(3);
                            break;
                        case "latlonbox":
                            inLatLonBox = true;
                            break;
                        case "href":
                            readHref();
                            break;
                        case "refreshmode":
                            readRefreshMode();
                            break;
                        case "httpquery":
                            readHttpQuery();
                            break;
                        case "viewformat":
                            readViewFormat();
                            break;
                        case "viewrefreshmode":
                            readViewRefreshMode();
                            break;
                        case "viewrefreshtime":
                            readViewRefreshTime();
                            break;
                        case "document":
                            handleDocument(true);
                            break;
                        case "refreshinterval":
                            readRefreshInterval();
                            break;
                        case "timestamp":
                            inTimestamp = true;
                            break;
                        case "hotspot":
                            readHotSpot();
                            break;
                        case "heading":
                            readHeading();
                            break;
                        case "gx:coord":
                            readGxCoord();
                            break;
                        case "when":
                            readWhen();
                            break;
                        default:
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // End tags clear flags or finish objects; end tags not listed here are
                    // ignored.
                    switch (parser.getName().toLowerCase()) {
                        case "networklink":
                            // The link is built before the flag drops, while its fields still hold
                            // this link's values.
                            finishNetworkLink();
                            inNetworkLink = false;
                            break;
                        case "linestyle":
                            setInLineStyle(false);
                            break;
                        case "latlonbox":
                            inLatLonBox = false;
                            break;
                        case "groundoverlay":
                            handleGroundOverlay(false, false);
                            break;
                        case "iconstyle":
                            inIconStyle = false;
                            break;
                        case "polygon":
                            inPolygon = false;
                            break;
                        case "gx:track":
                            handleTrack(false);
                            break;
                        case "extendeddata":
                            handleExtendedData(false);
                            break;
                        case "point":
                            handleGroundOverlay(false, true);
                            break;
                        case "linearring":
                            setInLinearRing(false);
                            break;
                        case "polystyle":
                            inPolyStyle = false;
                            break;
                        case "linestring":
                            handleLineString(false);
                            break;
                        case "placemark":
                            handlePlacemark(false);
                            break;
                        case "folder":
                            handleFolder(false);
                            break;
                        case "stylemap":
                            handleStyleMap(false);
                            break;
                        case "style":
                            handleStyle(false);
                            break;
                        case "icon":
                            inIcon = false;
                            break;
                        case "document":
                            handleDocument(false);
                            break;
                        case "timestamp":
                            inTimestamp = false;
                            break;
                        case "outerboundaryis":
                            inOuterBoundary = false;
                            break;
                        case "innerboundaryis":
                            inInnerBoundary = false;
                            break;

                        default:
                            break;
                    }
                    break;
            }
            eventType = parser.next();
        }
        // linkFolders runs before resolveStyles so that queued styles see each segment's closed
        // flag, which applyStyleToFolder uses for fill and outline.
        linkFolders();
        resolveStyles();
        finishDocument();
        if (document != null) document.resetSegments();
        return document;
    }

    public final void finishDocument() {
        // A track with no Document name is named after the source path; its creation date comes
        // from the first point's time when that time is positive.
        if (document.getBaseName().isEmpty())
            TrackImporter.setNameFromPath(document, sourceName);
        TrackPoint first = document.getFirstPoint();
        if(first!=null && first.time>0){
            document.setCreatedDate(new Date(first.time));
        }

    }

    public final void resolveStyles() {
        // StyleMap aliases are settled first, so that queued references to a StyleMap id can find
        // their style in the second pass.
        for (Map.Entry<String, String> e : styleMapPending.entrySet()) {
            Style resolved = styleRegistry.get(e.getValue());
            if (resolved != null)
                styleRegistry.put(e.getKey(), resolved);

        }
        for (KeyValue entry : pendingStyles) {
            Object target = entry.getKey();
            String path = entry.getValue();
            Style style = styleRegistry.get(path);
            if (style != null) {
                if (target instanceof PolylineShape) {
                    PolylineShape shape = (PolylineShape) target;
                    // Segments with fewer than two points are left unstyled.
                    if (shape.size() > 1) applyStyleToFolder(style, shape);
                } else if (sourceName != null) {
                    applyStyle(sourceName, style, (Waypoint) target, embeddedSource);
                }
            }
        }
    }

    public final String currentPath() {
        // Joins the open folder names with " | "; for example, folders "Trips" and "Day 1" give
        // "Trips | Day 1". With no open folder, or with two or more folders that are all unnamed,
        // the result is "---", because splitting a string made only of separators yields no
        // pieces. A single unnamed folder gives "".
        if (nameStack.isEmpty()) return "---";
        String result = StringUtils.join(nameStack, " | ");
        String[] pieces = result.split(" \\| ");
        return pieces.length != 0 ? result : "---";
    }

    public final void linkFolders() {
        // Sets each segment's closed flag from its end points. Then, for each selected (gx:Track)
        // segment, it finds the first unselected segment with the same point count and identical
        // first and last points, copies that segment's style and drops it. Removal waits until
        // after the loops, so the segment list is not changed while it is being iterated.
        List<PolylineShape> toRemove = new ArrayList<>();
        for (PolylineShape s : document.getSegments()) {
            int size = s.size();
            if (size > 1) {
                GeoPoint p = s.firstPoint();
                GeoPoint pp = s.lastPoint();
                // Coordinates are compared exactly; a ring closed by setInLinearRing always
                // matches here.
                if (p.latitude == pp.latitude && p.longitude == pp.longitude) {
                    s.closed = true;
                } else {
                    s.closed = false;
                }
                if (s.selected) {
                    for (PolylineShape si : document.getSegments()) {
                        if (si == s) continue;
                        if(si.selected) continue;
                        int size2 = si.size();
                        if (size2 > 1 && size2 == size) {
                            GeoPoint p2 = si.firstPoint();
                            GeoPoint pp2 = si.lastPoint();
                            if (p.latitude == p2.latitude && p.longitude == p2.longitude &&
                                    pp.latitude == pp2.latitude && pp.longitude == pp2.longitude) {
                                s.copyStyleFrom(si);
                                toRemove.add(si);
                                break;
                            }
                        }
                    }
                }
            } else {
                s.closed = false;
            }
        }
        document.removeSegments(toRemove);
    }

    /* ==============================  State/Mode switching  ============================== */
    public final void setInLineStyle(boolean b) {
        // Only the width is reset at a LineStyle start; the colour keeps whatever handleStyle last
        // reset it to.
        if(b) this.lineWidth = Aplicacion.instance.config.elevated;
        inLineStyle = b;
    }

    public final void setInLinearRing(boolean b) {
        // Starts a ring segment marked closed. It is hidden inside innerBoundaryIs and clickable
        // inside outerBoundaryIs, and gets the same description and style handling as
        // handleLineString.
        if (b) {
            currentFolder = document.addNewSegment();
            folderStack.add(currentFolder);
            coordinates = currentFolder.getPointList();
            currentFolder.setName(placemarkName);
            currentFolder.setDescription(placemarkDescription);
            currentFolder.closed = true;
            currentFolder.label = currentPath();
            if (inInnerBoundary) currentFolder.hidden = true;
            if(inOuterBoundary) currentFolder.clickable = true;
            if (descriptionBuilder != null && descriptionBuilder.length() > 0) {
                if (currentFolder.getDescription().isEmpty())
                    currentFolder.setDescription(descriptionBuilder.toString());
                else
                    currentFolder.setDescription(currentFolder.getDescription() + "\n\n<br /><br />" + descriptionBuilder.toString());
            }
            if (!currentFolder.getDescription().isEmpty()) {
                embedImages(currentFolder, embeddedSource, sourceName);
            }
            if (currentStyle != null) {
                applyStyleToFolder(currentStyle, currentFolder);
            } else if (pendingPath != null) {
                pendingStyles.add(new KeyValue(currentFolder, pendingPath));
            } else {
                applyStyleToFolder(defaultStyle, currentFolder);
            }
        } else {
            // close the ring if its last point differs from the first
            if(coordinates.size()>1){
                TrackPoint p = currentFolder.firstPoint();
                TrackPoint pp = currentFolder.lastPoint();
                if(! (p.latitude == pp.latitude && p.longitude == pp.longitude ))
                    coordinates.add(new TrackPoint(p.longitude, p.latitude, p.altitude,p.time, pp));
            }
        }
        inLinearRing=b;
    }

    /**
     * Map.Entry whose key is any Object (a SimpleData name, or a segment or point waiting for a
     * style) and whose value is a String.
     */
    public static class KeyValue implements Map.Entry {
        public final Object key;
        public String value;

        public KeyValue(Object key, String value) {
            this.value = value;
            this.key = key;
        }

        @Override
        public String getValue() {
            return value;
        }

        public String setText(String value) {
            this.value = value;
            return value;
        }

        @Override
        public Object getKey() {
            return key;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object setValue(Object value) {
            return setText((String) value);
        }
    }

    public final void finishNetworkLink() {
        // Replaces the result with a NetworkLink when an href was read inside the link. Only the
        // base name carries over, so segments and markers gathered earlier are not in the returned
        // object.
        if (networkLinkName != null) {
            String name = document.getBaseName();
            document = new NetworkLink(networkLinkName, networkLinkHref,viewRefreshMode,refreshMode,viewFormat,networkRefreshInterval,  refreshInterval);
            document.setBaseName(name);
        }
    }
}
