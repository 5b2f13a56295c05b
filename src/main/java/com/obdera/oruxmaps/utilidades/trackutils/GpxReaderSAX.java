/*
 * Turns a GPX XML stream into a list of Track objects, using a SAX handler that keeps its parsing
 * state in fields of the enclosing reader. startElement clears a text buffer, and both
 * startElement and endElement pass each element's local name to a handleX method, with true on
 * open and false on close. Text elements switch the capturing flag so that characters collects
 * their content. Track points go into the current segment's point list, and waypoints go onto the
 * current track or, outside any trk or rte, onto an orphan list. After a successful parse,
 * parseTrack attaches orphan waypoints, names, dates and sensor profiles to each track and returns
 * the list.
 */
package com.obdera.oruxmaps.utilidades.trackutils;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.modelo.utils.SlopeSegment;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import unnamed.BundleTypeAdapterFactory;
import unnamed.ColorNames;
import unnamed.ElevationProfile;
import unnamed.Geodesy;
import unnamed.GeoUtils;
import unnamed.GeocachePoi;
import unnamed.IconEntry;
import unnamed.MapOverlayItem;
import unnamed.MediaItem;
import unnamed.PolylineShape;
import unnamed.PreferenceStore;
import unnamed.Projection;
import unnamed.SegmentState;
import unnamed.SensorTrackPoint;
import unnamed.TextUtil;
import unnamed.TrackImporter;
import unnamed.Track;
import unnamed.TrackPoint;
import unnamed.Waypoint;

/**
 * Builds Track objects from trk and rte elements and attaches their waypoints. The tracks and
 * orphanItems lists are emptied when a document starts, so a parse keeps only its own results.
 */
public class GpxReaderSAX {
    /**
     * Waypoints read outside any trk or rte. parseTrack gives them to each track at the end, or to
     * a track it creates when the document had none.
     */
    public final ArrayList orphanItems = new ArrayList();
    /**
     * The trk or rte being built, set when such an element opens. Elements like name, desc, type
     * or ext that are not inside a point apply to it.
     */
    public Track currentTrack;
    /**
     * Media entry being filled between a cmt opening and its close, then added to currentItem.
     */
    public MediaItem currentMedia;
    /**
     * Waypoint of the current wpt, rtept or named trkpt. Handlers add title, description, icon,
     * altitude and media to it, and the point close handlers reset it to null.
     */
    public MapOverlayItem currentItem;
    /**
     * Point of the open trkpt, rtept or rpt. It is null when lat or lon did not parse, and the
     * null checks in the child handlers then skip that point's children.
     */
    public TrackPoint currentPoint;
    /**
     * Segment that receives new points. trackPoints is its point list and is replaced whenever a
     * new segment is created.
     */
    public PolylineShape currentShape;
    public List trackPoints;
    /**
     * Slope segments read from a BUNDLE extension. They are handed to the track when it closes and
     * then cleared, so the next track does not inherit them.
     */
    public List slopeSegments;
    /**
     * Values taken from metadata name, desc and time. Each new track starts with them, and
     * parseTrack reuses them for a track made for orphan waypoints or one left without a
     * description.
     */
    public String currentName = "";
    public String trackDescription = "";
    public Date trackDate = null;
    /**
     * Stroke color for new segments. It starts as the configured track color and can be changed by
     * DisplayColor or a COLOR extension for the rest of the track.
     */
    public int currentColor = Aplicacion.instance.config.trackColor;
    /**
     * Timestamp patterns tried by parseDateFallback. The constructor sets the two patterns with a
     * literal 'Z' to UTC, the offset patterns read the zone from the text, and isoNoZoneFormat
     * uses the default time zone.
     */
    public final SimpleDateFormat isoOffsetFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    public final SimpleDateFormat isoMillisOffsetFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    public final SimpleDateFormat isoZFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    public final SimpleDateFormat isoMillisZFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    public final SimpleDateFormat isoNoZoneFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    /**
     * Result of parseTrack. It is cleared at each startDocument and receives only tracks whose
     * hasLocation is true.
     */
    public final ArrayList tracks = new ArrayList();
    /**
     * SAX callbacks that track which elements are open through boolean flags set by matching open
     * and close events. They match elements by local name only and rely on properly nested input.
     */
    public final DefaultHandler handler = new DefaultHandler() {
        // Text of the element being read. It is cleared at every startElement, so a close handler
        // sees only text that followed the last opening tag.
        public final StringBuilder textBuffer = new StringBuilder();
        public final Geodesy geodesy = Geodesy.getInstance();
        public boolean inTrackOrRoute;
        public boolean inTrkpt;
        public boolean inRtept;
        public boolean inWpt;
        public boolean inLink;
        // True while inside an element whose text is wanted. Each text handler sets it to its open
        // flag, so text is gathered from the opening tag to the closing tag.
        public boolean capturing;
        public boolean inTrackExtension;
        public boolean inTrkseg;
        public boolean inMetadata;
        public boolean inAuthor;
        public boolean inRoutePointExtension;
        public boolean inCache;
        public boolean inLogs;
        // Link data of the current wpt, reset when the wpt opens. handleCache copies them onto the
        // geocache made from the waypoint, so link, url or urlname must come before cache to be
        // kept.
        public String url;
        public String urlName;
        // Outer point and item, set aside while a nested rpt is read and restored when it closes.
        public TrackPoint savedPoint;
        public MapOverlayItem savedItem;
        // Optional preferred pattern, tried by parseDate before the fallback chain and only when
        // non-null.
        public SimpleDateFormat dateFormat;
        // SAX may split one text node into several calls, so the chunks are appended and the full
        // text is read at close.
        @Override
        public void characters(char[] ch, int start, int length) {
            if (capturing) {
                String texto = new String(ch, start, length);
                textBuffer.append(texto);
            }
        }

        @Override
        public void startDocument() {
            // Each parse of a document starts from an empty state.
            tracks.clear();
            orphanItems.clear();
            // parseTrack parses a second time after a failure, and this reset makes the second
            // pass start from the same state as the first.
            inTrackOrRoute = inTrkpt = inRtept = inWpt = inLink = capturing = false;
            inTrackExtension = inTrkseg = inMetadata = inAuthor = inRoutePointExtension = inCache = inLogs = false;
            currentTrack = null;
            currentItem = null;
            currentPoint = null;
            currentMedia = null;
            currentShape = null;
            slopeSegments = null;
            hasSensorData = false;
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Close events reach the same handlers with false. metadata, author and
            // RoutePointExtension only clear their flags, and names not listed are ignored.
            switch (localName) {
                case "trk":
                case "rte":
                    handleTrack(false);
                    break;
                case "trkpt":
                    handleTrkpt(false, null);
                    break;
                case "trkseg":
                    handleTrkseg(false);
                    break;
                case "name":
                    handleName(false);
                    break;
                case "desc":
                    handleDesc(false);
                    break;
                case "cmt":
                    handleCmt(false);
                    break;
                case "ext":
                    handleExt(false, uri, null);
                    break;
                case "type":
                    handleType(false);
                    break;
                case "sym":
                    handleSym(false);
                    break;
                case "wpt":
                    handleWpt(false, null);
                    break;
                case "time":
                    handleTime(false);
                    break;
                case "ele":
                    handleEle(false);
                    break;
                case "hr":
                    handleHr(false);
                    break;
                case "cad":
                    handleCad(false);
                    break;
                case "atemp":
                    handleAtemp(false);
                    break;
                case "power":
                    handlePower(false);
                    break;
                case "speed":
                    handleSpeed(false);
                    break;
                case "netw":
                    handleNetw(false);
                    break;
                case "text":
                    handleText(false);
                    break;
                case "rtept":
                    handleRtept(false, null);
                    break;
                case "rpt":
                    handleRpt(null, false);
                    break;
                case "DisplayColor":
                    handleDisplayColor(false);
                    break;
                case "TrackExtension":
                    handleTrackExtension(false);
                    break;
                case "metadata":
                    inMetadata = false;
                    break;
                case "author":
                    inAuthor = false;
                    break;
                case "RoutePointExtension":
                    inRoutePointExtension = false;
                    break;
                case "link":
                    handleLink(null, false);
                    break;
                case "urlname":
                    handleUrlName(false);
                    break;
                case "url":
                    handleUrl(false);
                    break;
                case "cache":
                    handleCache(false);
                    break;
                case "logs":
                    handleLogs(false);
                    break;
                case "difficulty":
                    handleDifficulty(false);
                    break;
                case "long_description":
                    handleLongDescription(false);
                    break;
                case "terrain":
                    handleTerrain(false);
                    break;
                case "owner":
                    handleOwner(false);
                    break;
                case "placed_by":
                    handlePlacedBy(false);
                    break;
                case "container":
                    handleContainer(false);
                    break;
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Clearing here keeps a leaf element's text from being mixed with the text of earlier
            // siblings or of the parent.
            textBuffer.setLength(0);
            switch (localName) {
                case "trk":
                case "rte":
                    handleTrack(true);
                    break;
                case "trkpt":
                    handleTrkpt(true, attributes);
                    break;
                case "trkseg":
                    handleTrkseg(true);
                    break;
                case "name":
                    handleName(true);
                    break;
                case "desc":
                    handleDesc(true);
                    break;
                case "cmt":
                    handleCmt(true);
                    break;
                case "ext":
                    handleExt(true, uri, attributes);
                    break;
                case "type":
                    handleType(true);
                    break;
                case "sym":
                    handleSym(true);
                    break;
                case "wpt":
                    handleWpt(true, attributes);
                    break;
                case "time":
                    handleTime(true);
                    break;
                case "ele":
                    handleEle(true);
                    break;
                case "hr":
                    handleHr(true);
                    break;
                case "cad":
                    handleCad(true);
                    break;
                case "atemp":
                    handleAtemp(true);
                    break;
                case "power":
                    handlePower(true);
                    break;
                case "speed":
                    handleSpeed(true);
                    break;
                case "netw":
                    handleNetw(true);
                    break;
                case "text":
                    handleText(true);
                    break;
                case "rtept":
                    handleRtept(true, attributes);
                    break;
                case "rpt":
                    handleRpt(attributes, true);
                    break;
                case "DisplayColor":
                    handleDisplayColor(true);
                    break;
                case "TrackExtension":
                    handleTrackExtension(true);
                    break;
                case "metadata":
                    inMetadata = true;
                    break;
                case "author":
                    inAuthor = true;
                    break;
                case "RoutePointExtension":
                    inRoutePointExtension = true;
                    break;
                case "link":
                    handleLink(attributes, true);
                    break;
                case "urlname":
                    handleUrlName(true);
                    break;
                case "url":
                    handleUrl(true);
                    break;
                case "cache":
                    handleCache(true);
                    break;
                case "logs":
                    handleLogs(true);
                    break;
                case "difficulty":
                    handleDifficulty(true);
                    break;
                case "long_description":
                    handleLongDescription(true);
                    break;
                case "terrain":
                    handleTerrain(true);
                    break;
                case "owner":
                    handleOwner(true);
                    break;
                case "placed_by":
                    handlePlacedBy(true);
                    break;
                case "container":
                    handleContainer(true);
                    break;
            }
        }

        // Inside a wpt's link, the text element gives the link name. Elsewhere its text is
        // captured but not stored.
        public final void handleText(boolean open) {
            if (!open) {
                if (inWpt && inLink) {
                    urlName = textBuffer.toString();
                }
            }
            capturing = open;
        }

        // Each sensor element passes a fixed index to addSensorValue at close: hr 0, cad 1, atemp
        // 2, speed 3, power 4, netw 5.
        public final void handleSpeed(boolean open) {
            if (!open) addSensorValue(3);
            capturing = open;
        }

        public final void handleNetw(boolean open) {
            if (!open) addSensorValue(5);
            capturing = open;
        }

        public final void handlePower(boolean open) {
            if (!open) addSensorValue(4);
            capturing = open;
        }

        public final void handleAtemp(boolean open) {
            if (!open) addSensorValue(2);
            capturing = open;
        }

        public final void handleCad(boolean open) {
            if (!open) addSensorValue(1);
            capturing = open;
        }

        public final void handleHr(boolean open) {
            if (!open) addSensorValue(0);
            capturing = open;
        }

        // The parsed altitude goes to whatever is open; inside a trkpt or rtept, both the point
        // and a named waypoint receive it. Unparseable text is dropped, which leaves altitude at
        // 0, so the close handler looks it up with geodesy.getElevation.
        public final void handleEle(boolean open) {
            if (!open) {
                try {
                    float alt = (float) Double.parseDouble(textBuffer.toString());
                    if (inWpt) {
                        if (currentItem != null) {
                            currentItem.altitude = alt;
                        }
                    } else if (inTrkpt) {
                        if (currentPoint != null) {
                            currentPoint.altitude = alt;
                        }
                        if (currentItem != null) {
                            currentItem.altitude = alt;
                        }
                    } else if (inRtept) {
                        if (currentPoint != null) {
                            currentPoint.altitude = alt;
                        }
                        if (currentItem != null) {
                            currentItem.altitude = alt;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            capturing = open;
        }

        // Point times are stored as epoch milliseconds and also set as the waypoint date, and a
        // metadata time becomes the default track date. A time that no pattern accepts is dropped
        // by the catch and leaves the point's time at 0, which later makes addSensorValue skip
        // that point.
        public final void handleTime(boolean open) {
            if (!open) {
                try {
                    String tiempo = textBuffer.toString();
                    if (inRtept || inTrkpt) {
                        Date d0 = parseDate(tiempo);
                        if (currentPoint != null) {
                            currentPoint.time = d0.getTime();
                        }
                        if (currentItem != null) {
                            currentItem.date = d0;
                        }
                    } else if (inWpt) {
                        if (currentItem != null) {
                            currentItem.date = parseDate(tiempo);
                        }
                    } else if (inMetadata) {
                        trackDate = parseDate(tiempo);
                    }
                } catch (Exception ignored) {
                }
            }
            capturing = open;
        }

        // Opening reads lat and lon; a missing or bad value leaves currentItem null, so every
        // child of this wpt is ignored. Closing files the waypoint under the current track or the
        // orphan list, then replaces an altitude of 0 with the geodesy lookup when that lookup
        // exceeds -9999.
        public final void handleWpt(boolean open, Attributes attrs) {
            if (open) {
                url = null;
                urlName = null;
                String slat = attrs.getValue("lat");
                String slon = attrs.getValue("lon");
                try {
                    double lat = Projection.normalizeLatitude(Double.parseDouble(slat));
                    double lon = Projection.normalizeLongitude(Double.parseDouble(slon));
                    currentItem = new Waypoint(currentTrack, 0, 0, lon, lat, 0f, null, 1, null, null);
                } catch (Exception e) {
                    currentItem = null;
                }
            } else {
                if (currentItem != null) {
                    if (inTrackOrRoute) {
                        currentTrack.getMarkers().add(currentItem);
                    } else {
                        orphanItems.add(currentItem);
                    }
                }
                // The waypoint is already in a list by now, but it is the same object, so setting
                // its altitude after adding still shows in the list.
                if (currentItem != null && currentItem.altitude == 0f) {
                    float alt = geodesy.getElevation(currentItem.lat, currentItem.lon);
                    if (alt > -9999f) {
                        currentItem.altitude = alt;
                    }
                }
                currentItem = null;
                currentPoint = null;
            }
            inWpt = open;
        }

        // Read only inside a TrackExtension. Opening resets to the configured color, closing maps
        // the name with colorFromName, and both steps apply the color to the current segment; an
        // unknown name gives 0.
        public final void handleDisplayColor(boolean open) {
            if (inTrackExtension) {
                if (open) {
                    currentColor = Aplicacion.instance.config.trackColor;
                } else {
                    String colorName = textBuffer.toString();
                    currentColor = colorFromName(colorName);
                }
                if (currentShape != null) {
                    currentShape.strokeColor = currentColor;
                }
            }
            capturing = open;
        }

        public final void handleTrackExtension(boolean open) {
            // Gates handleDisplayColor, so a DisplayColor outside a TrackExtension only toggles
            // capturing.
            inTrackExtension = open;
        }

        // A cmt becomes a text MediaItem on the waypoint. Inside a trkpt, with named points
        // enabled, a waypoint is first created from the point if none exists yet.
        public final void handleCmt(boolean open) {
            if (open) {
                if (inWpt || inRtept) {
                    currentMedia = new MediaItem(MediaItem.MediaType.TEXTO, "", 0);
                } else if (inTrkpt && namedPointsEnabled) {
                    if (currentItem == null) addCurrentWaypoint();
                    currentMedia = new MediaItem(MediaItem.MediaType.TEXTO, "", 0);
                }
            } else {
                if (currentMedia != null && currentItem != null) {
                    currentMedia.setPath(textBuffer.toString());
                    currentItem.addItem(currentMedia);
                    currentMedia = null;
                }
            }
            capturing = open;
        }

        // Inside a geocache, a blank cache code takes the waypoint's earlier title and the cache's
        // name becomes the title; a later name inside the cache then changes nothing. Outside
        // points, a metadata name (not the author's) becomes the default track name, and a trk or
        // rte name sets that track's base name.
        public final void handleName(boolean open) {
            if (!open) {
                if (inWpt || inRtept) {
                    if (currentItem != null) {
                        if (inCache) {
                            if (currentItem instanceof GeocachePoi) {
                                GeocachePoi caching = (GeocachePoi) currentItem;
                                if (TextUtil.isBlank(caching.getCacheCode())) {
                                    caching.setCacheCode(currentItem.getTitle());
                                    currentItem.setTitle(textBuffer.toString());
                                }
                            }
                        }
                        if (!inCache) currentItem.setTitle(textBuffer.toString());
                    }
                } else if (inMetadata) {
                    if (!inAuthor) currentName = textBuffer.toString();
                } else if (inTrkpt) {
                    if (namedPointsEnabled) {
                        if (currentItem == null) addCurrentWaypoint();
                        if (currentItem != null) currentItem.setTitle(textBuffer.toString());
                    }
                } else if (inTrackOrRoute) {
                    currentTrack.setBaseName(textBuffer.toString());
                }
            }
            capturing = open;
        }

        // Descriptions of waypoints and named points are appended after a newline when the item
        // already has one. A metadata desc becomes the default track description, and a trk or rte
        // desc replaces the track's description.
        public final void handleDesc(boolean open) {
            if (!open) {
                if (inWpt || inRtept) {
                    if (currentItem != null) {
                        if (currentItem.getDescription().isEmpty()) {
                            currentItem.setDescription(textBuffer.toString());
                        } else {
                            currentItem.setDescription(currentItem.getDescription() + "\n" + textBuffer.toString());
                        }
                    }
                } else if (inMetadata) {
                    trackDescription = textBuffer.toString();
                } else if (inTrkpt) {
                    if (namedPointsEnabled) {
                        if (currentItem == null) addCurrentWaypoint();
                        if (currentItem != null && currentItem.getDescription().isEmpty()) {
                            currentItem.setDescription(textBuffer.toString());
                        } else if (currentItem != null) {
                            currentItem.setDescription(currentItem.getDescription() + "\n" + textBuffer);
                        }
                    }
                } else if (inTrackOrRoute) {
                    currentTrack.setDescription(textBuffer.toString());
                }
            }
            capturing = open;
        }

        // Opening seeds the track from the metadata values and creates its first segment in the
        // current default color. Closing keeps the track only if hasLocation is true, after
        // handing it any slope segments.
        public final void handleTrack(boolean open) {
            if (open) {
                currentTrack = new Track();
                currentTrack.setBaseName(currentName);
                currentTrack.setDescription(trackDescription);
                if (trackDate != null) {
                    currentTrack.setCreatedDate(trackDate);
                }
                // Reset so that a color from the previous track's extensions does not carry over.
                currentColor = Aplicacion.instance.config.trackColor;
                currentShape = currentTrack.addNewSegment();
                trackPoints = currentShape.getPointList();
                currentShape.strokeColor = currentColor;
            } else {
                if (currentTrack.hasLocation()) {
                    currentTrack.setSimplifiedPoints(slopeSegments);
                    slopeSegments = null;
                    tracks.add(currentTrack);
                }
            }
            this.inTrackOrRoute = open;
        }

        // A route point is added to the segment as soon as it opens, whereas a trkpt is added at
        // close. When routeAsTrackPoints is set, each rtept also becomes a waypoint at once. On
        // bad coordinates both point and item are null, and children are skipped.
        public final void handleRtept(boolean open, Attributes attrs) {
            if (open) {
                String slat = attrs.getValue("lat");
                String slon = attrs.getValue("lon");
                try {
                    double lat = Projection.normalizeLatitude(Double.parseDouble(slat));
                    double lon = Projection.normalizeLongitude(Double.parseDouble(slon));
                    currentPoint = new TrackPoint(lon, lat, 0f, 0L);
                    addPoint(currentPoint);
                    if (routeAsTrackPoints) {
                        currentItem = new Waypoint(currentTrack, 0, 0, lon, lat, 0f, null, 1, null, null);
                        if (inTrackOrRoute) {
                            currentTrack.getMarkers().add(currentItem);
                        } else {
                            orphanItems.add(currentItem);
                        }
                    }
                } catch (Exception e) {
                    currentItem = null;
                    currentPoint = null;
                }
            } else {
                // One elevation lookup serves both point and item. Example: point altitude 0 and
                // lookup 812, so point and item both get 812 and the item's own lookup is skipped.
                // If elev is still 0, the item makes its own lookup.
                float elev = 0f;
                if (currentPoint != null && currentPoint.altitude == 0f) {
                    elev = geodesy.getElevation(currentPoint.lat, currentPoint.lon);
                    if (elev > -9999f) {
                        currentPoint.altitude = elev;
                    }
                }
                if (currentItem != null && currentItem.altitude == 0f) {
                    if (elev == 0f) {
                        elev = geodesy.getElevation(currentItem.lat, currentItem.lon);
                    }
                    if (elev > -9999f) {
                        currentItem.altitude = elev;
                    }
                }
                currentItem = null;
                currentPoint = null;
            }
            inRtept = open;
        }

        // The point is built at open but added at close, so a SensorTrackPoint that addSensorValue
        // swapped in while children were read is the object that ends up in the list.
        public final void handleTrkpt(boolean open, Attributes attrs) {
            if (open) {
                String slat = attrs.getValue("lat");
                String slon = attrs.getValue("lon");
                try {
                    double lat = Projection.normalizeLatitude(Double.parseDouble(slat));
                    double lon = Projection.normalizeLongitude(Double.parseDouble(slon));
                    currentPoint = new TrackPoint(lon, lat, 0f, 0L);
                } catch (Exception e) {
                    currentPoint = null;
                }
            } else {
                // Added before the elevation lookup. addPoint uses only lat and lon to set the
                // previous point's distance, so this order does not change that distance.
                if (currentPoint != null) {
                    addPoint(currentPoint);
                }
                float elev = 0f;

                // Calculate the elevation
                if (currentPoint != null && currentPoint.altitude == 0f) {
                    elev = geodesy.getElevation(currentPoint.lat, currentPoint.lon);
                    if (elev > -9999f) {
                        currentPoint.altitude = elev;
                    }
                }
                if (currentItem != null && currentItem.altitude == 0f) {
                    if (elev == 0f) {
                        elev = geodesy.getElevation(currentItem.lat, currentItem.lon);
                    }
                    if (elev > -9999f) {
                        currentItem.altitude = elev;
                    }
                }
                currentItem = null;
                currentPoint = null;
            }
            inTrkpt = open;
        }

        // A trkseg reuses the segment made by handleTrack while that segment is still empty, so
        // the first trkseg leaves no empty segment; later ones start new segments in the current
        // color. Example: a trk with a trkseg of 3 points and another of 2 yields two segments.
        public final void handleTrkseg(boolean open) {
            if (open) {
                if (currentShape == null || !trackPoints.isEmpty()) {
                    currentShape = currentTrack.addNewSegment();
                    trackPoints = currentShape.getPointList();
                    currentShape.strokeColor = currentColor;
                }
            }
            inTrkseg = open;
        }

        // sym sets the icon through the symbol table. On a trkpt with named points enabled, it
        // first creates the waypoint if needed and uses the symbol as the title when the title is
        // empty.
        public final void handleSym(boolean open) {
            if (!open) {
                String symbol = textBuffer.toString();
                if (inWpt || inRtept) {
                    if (currentItem != null) {
                        setIconByName(symbol);
                    }
                } else if (inTrkpt) {
                    if (namedPointsEnabled) {
                        if (currentItem == null) {
                            addCurrentWaypoint();
                        }
                        if (currentItem.getTitle().isEmpty()) {
                            currentItem.setTitle(symbol);
                        }
                        setIconByName(symbol);
                    }
                }
            }
            capturing = open;
        }

        // url and urlname are kept only inside a wpt, for handleCache to copy.
        public final void handleUrl(boolean open) {
            if (inWpt) {
                if (!open) {
                    url = textBuffer.toString();
                }
            }
            capturing = open;
        }

        public final void handleUrlName(boolean open) {
            if (inWpt) {
                if (!open) {
                    urlName = textBuffer.toString();
                }
            }
            capturing = open;
        }

        // A waypoint type inside a cache but outside its logs is stored as a "type" key-value
        // media entry. Otherwise the type table maps the name to typeId and alias. A type directly
        // in a trk or rte sets the track color through ColorNames.
        public final void handleType(boolean open) {
            if (!open) {
                if (inWpt || inRtept) {
                    if (currentItem != null) {
                        if (inLogs || !inCache) {
                            IconEntry tipo = MapOverlayItem.getTypeTable().byTypeName(textBuffer.toString());
                            currentItem.zoomLevel = tipo.typeId;
                            currentItem.alias = tipo.alias;
                        } else {
                            MediaItem sym = new MediaItem(MediaItem.MediaType.KEY_VALUE, "type \u21a3 " + textBuffer.toString(), 0);
                            currentItem.addItem(sym);
                        }
                    }
                } else if (inTrackOrRoute) {
                    currentTrack.color = ColorNames.fromName(textBuffer.toString());
                }
            }
            capturing = open;
        }

        public final void handleExt(boolean open, String uri, Attributes attrs) {
            // Only elements in this one namespace are handled; others return before capturing is
            // touched.
            if (!"http://www.oruxmaps.com/oruxmapsextensions/1/0".equals(uri)) return;
            // The type and subtype attributes are held until close; a missing or non-numeric
            // subtype becomes 0.
            if (open) {
                currentExtensionType = attrs.getValue("type");
                String ssub = attrs.getValue("subtype");
                if (ssub != null) {
                    try {
                        currentSubtype = Integer.parseInt(ssub);
                    } catch (Exception e) {
                        currentSubtype = 0;
                    }
                } else {
                    currentSubtype = 0;
                }
            } else {
                String text = textBuffer.toString();
                // Each type writes only when its owner is open, and parse failures are ignored,
                // leaving the old value.
                if (currentExtensionType != null) {
                    switch (currentExtensionType) {
                        case "DIFFICULTY":
                            if (inTrackOrRoute) {
                                try {
                                    currentTrack.typeId = Integer.parseInt(text);
                                } catch (Exception ignored) {
                                }
                            }
                            break;
                        case "ICON":
                            if (inWpt || inRtept) {
                                if (currentItem != null) {
                                    try {
                                        currentItem.zoomLevel = Integer.parseInt(text);
                                        IconEntry tipo = MapOverlayItem.getTypeTable().byId(currentItem.zoomLevel);
                                        currentItem.alias = tipo.alias;
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                            break;
                        case "NAME":
                            if (inTrkseg && currentShape != null) {
                                currentShape.setName(text);
                            }
                            break;
                        case "TYPE":
                            if (inTrackOrRoute) {
                                try {
                                    currentTrack.color = Integer.parseInt(text);
                                } catch (Exception ignored) {
                                }
                            }
                            break;
                        // A COLOR recolors each segment already made and becomes the color for
                        // segments created later in the track.
                        case "COLOR":
                            if (inTrackOrRoute) {
                                try {
                                    int cl = Color.parseColor(text);
                                    currentColor = cl;
                                    for (PolylineShape traza : currentTrack.getSegments()) {
                                        traza.strokeColor = currentColor;
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            break;
                        case "DISTANCE":
                            if (inWpt || inRtept) {
                                if (currentItem != null) {
                                    try {
                                        currentItem.heading = Double.parseDouble(text);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                            break;
                        case "TRACKSEGSTATE":
                            // The JSON text is read with Gson into the segment's SegmentState.
                            if (inTrkseg && currentShape != null) {
                                Gson gson = new GsonBuilder().create();
                                try {
                                    currentShape.styleHolder = gson.fromJson(text, SegmentState.class);
                                } catch (Exception ignored) {
                                }
                            }
                            break;
                        // BUNDLE text is Gson JSON, read with BundleTypeAdapterFactory into a
                        // Bundle that is merged into the track extras. Its slp_sgmts string is
                        // itself JSON for a SlopeSegment list. A list that SlopeSegment.isEmpty
                        // accepts is dropped; otherwise it is set on the track now and again when
                        // the track closes.
                        case "BUNDLE":
                            if (inTrackOrRoute) {
                                Gson gson = new GsonBuilder().registerTypeAdapterFactory(new BundleTypeAdapterFactory()).create();
                                try {
                                    Bundle data = gson.fromJson(text, Bundle.class);
                                    currentTrack.getOrCreateExtras().putAll(data);
                                    String slp = data.getString("slp_sgmts");
                                    if (slp != null) {
                                        data.remove("slp_sgmts");
                                        Type listType = new TypeToken<ArrayList<SlopeSegment>>() {
                                        }.getType();
                                        slopeSegments = gson.fromJson(slp, listType);
                                        if (SlopeSegment.isEmpty(slopeSegments)) slopeSegments = null;
                                        else
                                            currentTrack.setSimplifiedPoints(slopeSegments);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            break;
                        // Any other type names a MediaType constant; valueOf throws for unknown
                        // names, and the text then becomes a TEXTO item. The item goes to the
                        // first open owner in this order: point waypoint, segment, track.
                        default:
                            try {
                                currentMedia = new MediaItem(MediaItem.MediaType.valueOf(currentExtensionType), text, currentSubtype);
                            } catch (Exception e) {
                                currentMedia = new MediaItem(MediaItem.MediaType.TEXTO, text, currentSubtype);
                            }
                            if ((inWpt || inRtept) && currentItem != null) {
                                currentItem.addItem(currentMedia);
                            } else if (inTrkseg) {
                                currentShape.addItem(currentMedia);
                            } else if (inTrackOrRoute) {
                                currentTrack.addItem(currentMedia);
                            }
                            currentMedia = null;
                            break;
                    }
                }
                currentExtensionType = null;
                currentSubtype = 0;
            }
            capturing = open;
        }

        // Inside a cache, container, placed_by, owner, terrain and difficulty each become a
        // key-value media entry of the form "name ↣ value" on the waypoint; outside a cache their
        // text is captured but dropped.
        public final void handleContainer(boolean open) {
            if (inCache) {
                if (!open) {
                    if (currentItem != null) {
                        MediaItem sym = new MediaItem(MediaItem.MediaType.KEY_VALUE, "container \u21a3 " + textBuffer, 0);
                        currentItem.addItem(sym);
                    }
                }
            }
            capturing = open;
        }

        public final void handlePlacedBy(boolean open) {
            if (inCache) {
                if (!open) {
                    if (currentItem != null) {
                        MediaItem sym = new MediaItem(MediaItem.MediaType.KEY_VALUE, "placed_by \u21a3 " + textBuffer, 0);
                        currentItem.addItem(sym);
                    }
                }
            }
            capturing = open;
        }

        public final void handleOwner(boolean open) {
            if (inCache) {
                if (!open) {
                    if (currentItem != null) {
                        MediaItem sym = new MediaItem(MediaItem.MediaType.KEY_VALUE, "owner \u21a3 " + textBuffer, 0);
                        currentItem.addItem(sym);
                    }
                }
            }
            capturing = open;
        }

        public final void handleTerrain(boolean open) {
            if (inCache) {
                if (!open) {
                    if (currentItem != null) {
                        MediaItem sym = new MediaItem(MediaItem.MediaType.KEY_VALUE, "terrain \u21a3 " + textBuffer, 0);
                        currentItem.addItem(sym);
                    }
                }
            }
            capturing = open;
        }

        // long_description is appended to a geocache's description after an HTML line break. Only
        // GeocachePoi items receive it.
        public final void handleLongDescription(boolean open) {
            if (inCache) {
                if (!open) {
                    if (currentItem instanceof GeocachePoi) {
                        final String longdes;
                        if (currentItem.getDescription().isEmpty()) {
                            longdes = textBuffer.toString();
                        } else {
                            longdes = currentItem.getDescription() + "<br/>" + textBuffer;
                        }
                        currentItem.setDescription(longdes);
                    }
                }
            }
            capturing = open;
        }

        public final void handleDifficulty(boolean open) {
            if (inCache) {
                if (!open) {
                    if (currentItem != null) {
                        MediaItem sym = new MediaItem(MediaItem.MediaType.KEY_VALUE, "difficulty \u21a3 " + textBuffer, 0);
                        currentItem.addItem(sym);
                    }
                }
            }
            capturing = open;
        }

        public final void handleLogs(boolean open) {
            // While inside logs, handleType treats type elements as it does outside a cache.
            inLogs = open;
        }

        // Replaces the current waypoint with a GeocachePoi built by fromItem and copies the link
        // data gathered so far. A wpt is added to its list only at close, so for a wpt the
        // GeocachePoi is the object stored.
        public final void handleCache(boolean open) {
            if (open) {
                if (currentItem != null) {
                    currentItem = GeocachePoi.fromItem(currentItem);
                    if (url != null) ((GeocachePoi) currentItem).setUrl(url);
                    if (urlName != null) ((GeocachePoi) currentItem).setUrlName(urlName);
                }

            }
            this.inCache = open;
        }

        // Only a wpt's link href is kept, as url, and inLink lets handleText take the link name.
        public final void handleLink(Attributes attrs, boolean open) {
            if (open && inWpt) {
                url = attrs.getValue("href");
            }
            this.inLink = open;
        }

        // An rpt inside a RoutePointExtension is an extra shape point. The outer point and item
        // are set aside, the rpt's point is added to the segment at close with its elevation
        // filled, and then the outer ones are restored. Bad coordinates leave currentPoint null,
        // so nothing is added; an rpt outside the extension is ignored.
        public final void handleRpt(Attributes attrs, boolean open) {
            if (inRoutePointExtension) {
                if (open) {
                    savedPoint = currentPoint;
                    savedItem = currentItem;
                    currentPoint = null;
                    currentItem = null;
                    String slat = attrs.getValue("lat");
                    String slon = attrs.getValue("lon");
                    try {
                        double lat = Projection.normalizeLatitude(Double.parseDouble(slat));
                        double lon = Projection.normalizeLongitude(Double.parseDouble(slon));
                        currentPoint = new TrackPoint(lon, lat, 0f, 0L);
                    } catch (Exception ignored) {
                    }
                } else {
                    if (currentPoint != null) {
                        addPoint(currentPoint);
                    }
                    float elev = 0f;
                    if (currentPoint != null && currentPoint.altitude == 0f) {
                        elev = geodesy.getElevation(currentPoint.lat, currentPoint.lon);
                        if (elev > -9999f) {
                            currentPoint.altitude = elev;
                        }
                    }
                    if (currentItem != null && currentItem.altitude == 0f) {
                        if (elev == 0f) {
                            elev = geodesy.getElevation(currentItem.lat, currentItem.lon);
                        }
                        if (elev > -9999f) {
                            currentItem.altitude = elev;
                        }
                    }
                    currentItem = savedItem;
                    currentPoint = savedPoint;
                }
            }
        }

        // Creates a waypoint at the current point's position and puts it straight onto the current
        // track's markers. Without a current point, currentItem is left unchanged.
        public final void addCurrentWaypoint() {
            if (currentPoint != null) {
                currentItem = new Waypoint(currentTrack, 0, 0, currentPoint.lon, currentPoint.lat, 0f, null, 1, null, null);
                currentTrack.getMarkers().add(currentItem);
            }
        }

        // Maps DisplayColor names to ARGB ints; a null or unknown name gives 0.
        public final int colorFromName(String name) {
            if (name == null) return 0;
            switch (name) {
                case "Blue":
                    return Color.BLUE;
                case "Red":
                    return Color.RED;
                case "Black":
                    return Color.BLACK;
                case "Green":
                    return Color.GREEN;
                case "Cyan":
                    return Color.CYAN;
                case "Magenta":
                    return Color.MAGENTA;
                case "Yellow":
                    return Color.YELLOW;
                case "White":
                    return Color.WHITE;
                case "LightGray":
                    return 0xffD3D3D3;
                case "DarkRed":
                    return 0xff8B0000;
                case "DarkGreen":
                    return 0xff008B00;
                case "DarkBlue":
                    return 0xff00008B;
                case "DarkCyan":
                    return 0xff008B8B;
                case "DarkYellow":
                    return 0xff8B8B00;
                case "DarkMagenta":
                    return 0xff8B008B;
                case "DarkGray":
                    return 0xffA9A9A9;
                case "Transparent":
                    return 0x00ffffff;
            }
            return 0;
        }

        // Looks up the symbol in the type table and copies its typeId and alias onto currentItem,
        // which must be non-null.
        public final void setIconByName(String sym) {
            IconEntry tipo = MapOverlayItem.getTypeTable().bySymbol(sym);
            currentItem.zoomLevel = tipo.typeId;
            currentItem.alias = tipo.alias;
        }

        // Only trkpt points that already have a time get sensor values, so time must come before
        // the sensor elements. A plain TrackPoint is first replaced by a SensorTrackPoint with the
        // same position, altitude, time and distance. A non-numeric value is dropped, and any
        // stored value sets hasSensorData for parseTrack.
        public final void addSensorValue(int tipo) {
            try {
                if (inTrkpt && currentPoint != null && currentPoint.time > 0) {
                    float value = Float.parseFloat(textBuffer.toString());
                    if (!(currentPoint instanceof SensorTrackPoint)) {
                        double dist = currentPoint.distance;
                        SensorTrackPoint stp = new SensorTrackPoint(currentPoint.lon, currentPoint.lat, currentPoint.altitude, currentPoint.time);
                        stp.distance = dist;
                        currentPoint = stp;
                    }
                    ((SensorTrackPoint) currentPoint).setSensorValue(tipo, value);
                    hasSensorData = true;
                }
            } catch (Exception ignored) {
            }
        }

        // Tries dateFormat when it is set and falls back on any failure. A ParseException from the
        // fallback chain goes to the caller, which ignores it.
        public final Date parseDate(String value) throws ParseException {
            if (dateFormat != null) {
                try {
                    return dateFormat.parse(value);
                } catch (Exception ignore) {
                }
            }
            return parseDateFallback(value);
        }

        public final Date parseDateFallback(String value) throws ParseException {
            // A trailing offset such as +02:00 becomes +0200, which the Z pattern letter accepts.
            value = value.replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
            // Text ending in Z tries seconds and then milliseconds in UTC; other text tries the
            // offset patterns. The last step of each chain is the pattern without a zone, and its
            // ParseException is thrown.
            if (value.endsWith("Z")) {
                try {
                    return isoZFormat.parse(value);
                } catch (Exception ignored) {
                }
                try {
                    return isoMillisZFormat.parse(value);
                } catch (Exception e) {
                    return isoNoZoneFormat.parse(value);
                }
            }
            try {
                return isoOffsetFormat.parse(value);
            } catch (Exception ignored) {
            }
            try {
                return isoMillisOffsetFormat.parse(value);
            } catch (Exception e) {
                return isoNoZoneFormat.parse(value);
            }
        }

        // Appends to the current segment and sets the previous point's distance to the new point,
        // so each point holds the distance to its successor. Example with 3 points: p0.distance =
        // d(p0,p1), p1.distance = d(p1,p2), and p2 keeps its own value.
        public final void addPoint(TrackPoint point) {
            trackPoints.add(point);
            int pts = trackPoints.size();
            if (pts > 1) {
                TrackPoint previous = (TrackPoint) trackPoints.get(pts - 2);
                previous.distance = GeoUtils.distance(previous.lat, previous.lon, point.lat, point.lon);
            }
        }

    };
    /**
     * Read once in the constructor. The named_tp preference lets name, desc, cmt and sym inside a
     * trkpt create waypoints.
     */
    public final boolean namedPointsEnabled;
    /**
     * True only when the rtp_as_trp preference is false; the preference defaults to true, so by
     * default this is false.
     */
    public final boolean routeAsTrackPoints;
    /**
     * Set by addSensorValue; it makes parseTrack run ElevationProfile on each track.
     */
    public boolean hasSensorData;
    /**
     * Attributes of the open ext element, consumed and reset at its close.
     */
    public int currentSubtype;
    public String currentExtensionType;

    public GpxReaderSAX() {
        // Those two patterns end in a literal 'Z', which gives no zone while parsing, so UTC is
        // set here.
        this.isoZFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.isoMillisZFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SharedPreferences prefs = PreferenceStore.getPreferences(Aplicacion.instance.config.preferencesName);
        this.namedPointsEnabled = prefs.getBoolean("named_tp", false);
        this.routeAsTrackPoints = !prefs.getBoolean("rtp_as_trp", true);
    }

    /**
     * Returns a new list of each item's copy(), so several tracks do not share the same marker
     * objects.
     */
    public final ArrayList copyItems(ArrayList tpts) {
        ArrayList copia = new ArrayList();
        for (Object t : tpts)
            copia.add(((MapOverlayItem) t).copy());
        return copia;
    }

    /**
     * Parses the stream, attaches orphan waypoints and finishes each track. If the first parse
     * throws and a path is known, the file is read again with the encoding named in its XML
     * declaration, and startDocument clears the partial results first. Any other failure returns
     * whatever tracks holds, without the finishing steps.
     */
    public ArrayList parseTrack(String path, InputStream is) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // the handler matches elements by local name, which only a namespace-aware parser gives
        factory.setNamespaceAware(true);
        try {
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(handler);
            // external entities are never loaded
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            try {
                reader.parse(new InputSource(is));
            } catch (Exception e) // read it again with the encoding declared in the file
            {
                // Without a path there is no file to reopen, so the partial result is returned as
                // it is.
                if (path == null) {
                    return tracks;
                }
                String enc = detectEncoding(path);
                try (InputStream fis = new FileInputStream(path)) {
                    reader.parse(new InputSource(new InputStreamReader(fis, enc)));
                }
            }
        } catch (Exception e) {
            return tracks;
        }
        if (tracks.isEmpty() && !orphanItems.isEmpty()) {
            // Orphan items must belong to a track
            Track t = new Track();
            t.setBaseName(currentName);
            t.setDescription(trackDescription);
            if (trackDate != null) {
                t.setCreatedDate(trackDate);
            }
            tracks.add(t);
        }
        // Each track loses its empty segments, takes a name from the file path if it has none, and
        // takes the metadata description if its own is empty.
        for (Object o : tracks) {
            Track track = (Track) o;
            track.removeEmptySegments();
            track.resetSegments();
            if (track.getBaseName().isEmpty()) {
                TrackImporter.setNameFromPath(track, path);
            }
            if (track.getDescription().isEmpty()) {
                track.setDescription(trackDescription);
            }
            // With several tracks, each gets its own copies of the orphans; a single track takes
            // the originals. Each marker's group is set to its track.
            if (!orphanItems.isEmpty()) {
                ArrayList markers;
                if (tracks.size() > 1) {
                    markers = copyItems(orphanItems);
                } else {
                    markers = orphanItems;
                }
                for (Object marker : markers)
                    ((MapOverlayItem) marker).group = track;
                track.getMarkers().addAll(markers);
            }
            // The first point's time, when set, overrides the metadata date as the creation date.
            TrackPoint firstPoint = track.getFirstPoint();
            if (firstPoint != null && firstPoint.time > 0) {
                track.setCreatedDate(new Date(firstPoint.time));
            }
            if (hasSensorData) {
                new ElevationProfile().process(track);
            }
        }
        return tracks;
    }

    /**
     * Reads the first line, lowercased, and returns the text between the first quote after
     * "encoding" and the next quote. Example: a declaration with encoding="ISO-8859-1" gives
     * "iso-8859-1". If there is no encoding word or the read fails, it returns "utf-8".
     */
    public final String detectEncoding(String path) {
        String result = "utf-8";
        try (BufferedReader r = new BufferedReader(new FileReader(path))) {
            String line = r.readLine().toLowerCase(Locale.US);
            int pos = line.indexOf("encoding");
            if (pos > -1) {
                int pos2 = line.indexOf("\"", pos);
                result = line.substring(pos2 + 1, line.indexOf("\"", pos2 + 1));
            }
        } catch (Exception ignored) {
        }
        return result;
    }
}
