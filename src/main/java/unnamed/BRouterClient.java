/*
 * Turns picked map items into a routing request, runs it, and hands back a Track. routeWithHandler
 * and routeWithCallback both pass through routeInternal and buildRequestBundle. With the local
 * flag set, the bundle's values go into an HTTP GET (runLocalRoute, requestOnline). Otherwise the
 * bundle goes to a bound IRouterService (bindRouterService, handleResult). Either path fetches a
 * GPX reply and a GeoJSON reply, parses them in parseTrack, and ends in deliverResult, which posts
 * a Handler message or calls a RouteCallback. The cancelled flag is checked before parsing and at
 * delivery. Static helpers read profile parameters from .brf files and open a dialog to edit them.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.brouter.Feature;
import com.obdera.oruxmaps.brouter.GeoJson;
import com.obdera.oruxmaps.brouter.Properties;
import com.obdera.oruxmaps.utilidades.MapStringEntry;
import com.obdera.oruxmaps.utilidades.trackutils.GpxReaderSAX;
import com.obdera.oruxmapsbeta.R;
import com.routingapp.RoutingParameterDialog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * BRouter implementation of the RouteProvider interface
 */
public class BRouterClient implements RouteProvider {
    /**
     * Log tag; readParameters uses it to log a profile line that fails to parse.
     */
    public static String TAG = "RoutingParameterDialog";
    /**
     * Set by cancel(). Once true, parseTrack returns null, handleResult skips the second service
     * call, and deliverResult drops the result.
     */
    public boolean cancelled;
    /**
     * Name and text of the last "OM_" profile read from disk. buildRequestBundle reuses the cached
     * text when the same name is requested again.
     */
    public String lastProfile;
    public String lastProfileContent;
    /**
     * The result arrives as a Handler message built by sendResult. The osrm argument becomes
     * routeInternal's local flag, and true selects the HTTP path.
     */
    @Override
    public void routeWithHandler(List picked, Handler handler, final boolean osrm,int profileid,  int engine, double heading, double distance, final String... strings) {
       routeInternal(osrm,picked,handler,null,profileid,engine,heading,distance,strings);
    }

    /**
     * The result arrives through RouteCallback.onResult on the main thread, with profileid passed
     * back unchanged (0 on the HTTP path).
     */
    @Override
    public void routeWithCallback(List picked, RouteCallback callback, final boolean osrm,int profileid,  int engine, double heading, double distance, String... strings) {
       routeInternal(osrm,picked,null,callback,profileid,engine,heading,distance,strings);
    }

    /**
     * Only raises the flag. A request already running still finishes, but its result is not
     * delivered.
     */
    @Override
    public void cancel() {
        cancelled = true;
    }

    /**
     * splits the picked items into route points and no-go areas and builds the request
     */
    public final void routeInternal(boolean local, List<MapOverlayItem> picked, Handler handler, RouteCallback callback,
                                    int profileid, int engine, double heading, double distance, String... urlParts) {
        // Items keep their order, so route points stay in the sequence they were picked.
        ArrayList<MapOverlayItem> points = new ArrayList<>();
        ArrayList<MapOverlayItem> nogos = new ArrayList<>();
        for (MapOverlayItem item : picked) {
            // type 78 marks a no-go area
            if (item.zoomLevel == 78) {
                nogos.add(item);
                continue;
            }
            points.add(item);
        }
        // Parallel arrays: index n of lats and lons is the nth route point.
        int size = points.size();
        double[] lats = new double[size];
        double[] lons = new double[points.size()];
        for (int n = 0; n < size; n++) {
            MapOverlayItem point = points.get(n);
            lats[n] = point.lat;
            lons[n] = point.lon;
        }
        double[] nogoLats;
        double[] nogoLons;
        double[] nogoRadius;
        if (!nogos.isEmpty()) {
            int nogoCount = nogos.size();
            nogoLats = new double[nogoCount];
            nogoLons = new double[nogos.size()];
            nogoRadius = new double[nogos.size()];
            for (int n = 0; n < nogoCount; n++) {
                MapOverlayItem nogo = nogos.get(n);
                double[] extra = nogo.getExtraData();
                nogoLats[n] = nogo.lat;
                nogoLons[n] = nogo.lon;
                // The radius comes from the first extra-data value, or 0 when the item has no
                // extra data.
                nogoRadius[n] = extra != null ? extra[0] : 0.0;
            }
        } else {
            // Null arrays make buildRequestBundle leave out the nogo keys entirely.
            nogoLats = null;
            nogoLons = null;
            nogoRadius = null;
        }
        buildRequestBundle(local, lats, lons, nogoLats, nogoLons, nogoRadius, handler, callback, profileid, engine, heading, distance, urlParts);
    }

    /**
     * builds the routing request and sends it to the web engine or to the BRouter service
     */
    public final void buildRequestBundle(boolean local, double[] lats, double[] lons, double[] nogoLat, double[] nogoLon,
                                    double[] nogoRadius,
                                    Handler handler, RouteCallback callback,
                                     int profileid,  int engine, double heading, double distance, String... urlParts) {
        // Weak references keep a pending request from holding the handler or callback alive. If
        // either has been collected by delivery time, deliverResult silently drops the result.
        WeakReference<Handler> weakReferenceHandler=handler==null?null:new WeakReference<>(handler);
        WeakReference<RouteCallback> weakReferenceCallback=callback==null?null:new WeakReference<>(callback);
        Bundle parameters = new Bundle();
        parameters.putString("turnInstructionFormat", "locus");
        parameters.putInt("timode",6);
        parameters.putString("trackFormat","gpx");
        parameters.putInt("engineMode", engine);
        // For engine mode 4 only, the round-trip distance is distance/6 truncated, and the heading
        // is truncated to an int. For example, distance 12000 and heading 92.7 give "2000" and
        // "92".
        if (engine == 4) {
            parameters.putString("roundTripDistance", String.valueOf((int) (distance / 6)));
            parameters.putString("direction", String.valueOf((int) heading));
        }
        // profileid is also carried separately to the callback. The HTTP path ignores this key and
        // always sends 0.
        parameters.putInt("alternativeidx", profileid);
        parameters.putDoubleArray("lats", lats);
        parameters.putDoubleArray("lons", lons);
        if (nogoLat != null) {
            parameters.putDoubleArray("nogoLats", nogoLat);
            parameters.putDoubleArray("nogoLons", nogoLon);
            parameters.putDoubleArray("nogoRadi", nogoRadius);
        }
        String lastProfileName=null;
        // urlParts[0] is the profile name. requestOnline reads it back from "v", and the service
        // path uses it to pick the profile. The service path also reads urlParts[1], so it needs
        // at least two elements.
        parameters.putString("v", urlParts[0]);
        if (local) {
            runLocalRoute(weakReferenceHandler, weakReferenceCallback, parameters);
        } else {
            // A non-null urlParts[1] is sent as "fast", and then neither a profile nor extraParams
            // is added.
            String file=urlParts[1];
            if (file != null) {
                parameters.putString("fast", file);
            } else {
                // Profiles named with the "OM_" prefix are sent as file content ("remoteProfile")
                // from the app directory's brouter folder. Any other name is sent as a plain
                // profile name. lastProfileName is set only in the "OM_" case, so only those
                // profiles reach parseTrack's "Running" check on this path.
                if(urlParts[0].startsWith("OM_")){
                    String rawContent;
                    // The file is reread when the name changes or when nothing is cached yet.
                    if(!urlParts[0].equals(lastProfile) || lastProfileContent==null) {
                        File profileFile=new File(Aplicacion.instance.getAppDirectory(), "oruxmaps/brouter/"+urlParts[0] + ".brf");
                        rawContent = FileUtils.readText(profileFile);
                    } else {
                        rawContent=this.lastProfileContent;
                    }
                    lastProfile= urlParts[0];
                    this.lastProfileContent=rawContent;
                    parameters.putString("remoteProfile", rawContent);
                    lastProfileName=urlParts[0];
                }else{
                    parameters.putString("profile", urlParts[0]);
                }
                // Saved per-profile settings are keyed by profile name and added only when
                // non-empty.
                String params= BrouterPrefs.getSetting(urlParts[0]);
                if(!params.isEmpty())parameters.putString("extraParams",params);
            }
            bindRouterService(weakReferenceHandler, weakReferenceCallback, parameters,lastProfileName,profileid);
        }
    }

    /**
     * Binds with BIND_AUTO_CREATE to the component named by getRouterPackage and
     * getRouterServiceClass. The connection unbinds itself after one result or on cancellation.
     */
    public final void bindRouterService(final WeakReference<Handler> weakReferenceHandler, final WeakReference<RouteCallback> weakReferenceCallback, final Bundle parameters, final String lastProfileName, final int profileid) {
        ServiceConnection conn = new ServiceConnection() {
            // Calls getTrack twice on the same bundle: first with trackFormat "gpx", then, if that
            // returned text and nothing was cancelled, with trackFormat switched to "json". Any
            // exception leaves track null while msg keeps whatever the first call returned, so a
            // service error text becomes the failure reason. The method always unbinds and
            // delivers.
            public final void handleResult(IRouterService sas,Bundle parameters,String lastProfileName,WeakReference<Handler> weakReferenceHandler, WeakReference<RouteCallback> weakReferenceCallback,int profileid ){
                String msg = null;
                Track track = null;
                try {
                    msg = sas.getTrack(parameters);
                    if (msg != null && !isCancelled(BRouterClient.this)) {
                        parameters.putString("trackFormat", "json");
                        String gson = sas.getTrack(parameters);
                        track = parseTrackFor(BRouterClient.this,msg, gson,lastProfileName);
                    }
                } catch (Exception ignored) {
                }
                // Unbinding before delivery releases the connection even when the call failed.
                Aplicacion.instance.unbindService(this);
                deliverFor(BRouterClient.this,track, msg, weakReferenceHandler, weakReferenceCallback,profileid);
            }
            @Override
            public void onServiceConnected(ComponentName arg0, IBinder service) {
                // A request cancelled before the connection arrives is dropped without any
                // delivery.
                if (isCancelled(BRouterClient.this)) {
                    Aplicacion.instance.unbindService(this);
                    return;
                }
                IRouterService sas = IRouterService.Stub.asInterface(service);
                // The two getTrack calls and the parsing run as a task on mainExecutor, not inside
                // this binder callback.
                Aplicacion.instance.mainExecutor.execute(()->handleResult(sas,parameters,lastProfileName,weakReferenceHandler,weakReferenceCallback,profileid));
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
            }
        };
        // An explicit package and class name, so only that service component is bound.
        Intent intent = new Intent();
        intent.setClassName(getRouterPackage(), getRouterServiceClass());
        Aplicacion.instance.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Queues the HTTP request on mainExecutor. Delivery works as on the service path, but with
     * profileid fixed at 0.
     */
    public final void runLocalRoute(WeakReference<Handler> weakReferenceHandler, WeakReference<RouteCallback> weakReferenceCallback, final Bundle parameters) {
        Aplicacion.instance.mainExecutor.execute(()->requestOnline(parameters, weakReferenceHandler, weakReferenceCallback));
    }

    /**
     * Returns the body's lines joined without line breaks ("a\nb" becomes "ab"). A non-success
     * status, an empty body or any exception gives an empty string, never null.
     */
    public final String fetchUrl(String address) {
        StringBuilder sb = new StringBuilder();
        HttpResponse response=null;
        try {
            HttpClient httpClient = HttpUtil.createClientForUrl(address,12000l,240000L,null,null);
            List<MapStringEntry> headers=new ArrayList<>();
            headers.add(new MapStringEntry("Referer", "http://www.maps-app.example"));

            response = httpClient.newCall(HttpUtil.buildUrlRequest(address, headers, null)).execute();
            if (response.isSuccessful() && response.body() != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }
            }
        } catch (Exception e) {
        }finally {
            // The response is closed on every exit, including after a failed read.
            if(response!=null) {
                try {
                    response.close();
                } catch (Exception e) {}
            }

        }
        return sb.toString();
    }

    /**
     * Returns null when gpxText is null, when the request was cancelled, when parsing throws, or
     * when no track is found. An empty reply from fetchUrl therefore ends as null through the
     * caught exception or an empty list. Only the first parsed track is used.
     */
    public final Track parseTrack(String gpxText, String jsonText, String lastProfileName) {
        Track track=null;
        if (gpxText != null) {
            final GpxReaderSAX gpxr = new GpxReaderSAX();
            try {
                if (isCancelled(BRouterClient.this)) {
                    return null;
                }
                InputStream inputStream = new ByteArrayInputStream(gpxText.getBytes("UTF-8"));
                ArrayList<Track> tracks;
                try {
                    tracks = gpxr.parseTrack("", inputStream);
                } finally {
                    inputStream.close();
                }
                if (!tracks.isEmpty()) {
                    track = tracks.get(0);
                    // The base name is the current time; "kk" is the 1–24 hour.
                    track.setBaseName((DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date())).toString());
                    try {
                        // The GeoJSON step is optional. Invalid JSON is ignored, and null or empty
                        // text yields no GeoJson object, so the track keeps its GPX segmentation.
                        GeoJson geoJson = new Gson().fromJson(jsonText, GeoJson.class);
                        if (geoJson != null) {
                            addSegmentsFromGeoJson(track, geoJson);
                        }
                    } catch (JsonSyntaxException ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }
        if (track != null) {
            // For profile names containing "Running", both the segment and track durations are
            // halved. For example, 3600000 ms becomes 1800000 ms.
            if(lastProfileName!=null && lastProfileName.contains("Running")){
                track.getCurrentSegment().duration=track.duration/2;
                track.duration=track.duration/2;
            }
            // The duration is captured before processing and restored after save(). Whatever
            // TrackProcessor leaves is what gets saved, but the returned track carries the earlier
            // value.
            long duration=track.duration;
            TrackProcessor.process(track, true, true);
            track.save();
            track.duration=duration;
        }
        return track;
    }

    /**
     * Builds a GET URL from the bundle. Only timode, engineMode, profile ("v"), the points and the
     * nogos are sent. alternativeidx is always 0, and remoteProfile and extraParams are not used
     * here.
     */
    public final void requestOnline(final Bundle parameters, final WeakReference<Handler> weakReferenceHandler, final WeakReference<RouteCallback> weakReferenceCallback
                              ) {
        StringBuilder sb = new StringBuilder();
        // The base address comes from serverUrl; every parameter after it is appended with a
        // leading "&".
        sb.append(serverUrl("https://brouter.routing.example/brouter-engine/brouter?"));
        sb.append("&").append("timode").append("=").append(parameters.getInt("timode"));
        sb.append("&format=gpx");
        sb.append("&").append("engineMode").append("=").append(parameters.getInt("engineMode"));
        sb.append("&").append("alternativeidx").append("=").append(0);
        String profile = parameters.getString("v");
        sb.append("&").append("profile").append("=").append(profile);
        double[] lats = parameters.getDoubleArray("lats");
        double[] lons = parameters.getDoubleArray("lons");
        if(lats!=null && lons!=null) {
            // Pairs are lon,lat separated by "|" (sent encoded, %7C: a raw "|" is not valid in a
            // URL), e.g. lats {40.1, 40.2} and lons {-3.5, -3.6} give "-3.5,40.1|-3.6,40.2".
            sb.append("&").append("lonlats").append("=");
            for (int n = 0; n < lats.length - 1; n++) {
                sb.append(lons[n]).append(",").append(lats[n]).append("%7C");
            }
            sb.append(lons[lons.length - 1]).append(",").append(lats[lats.length - 1]);
        }

        double[] nogoLats = parameters.getDoubleArray("nogoLats");
        double[] nogoLons = parameters.getDoubleArray("nogoLons");
        double[] nogoRadi = parameters.getDoubleArray("nogoRadi");
        // Each nogo is lon,lat,radius with the radius truncated to an int. For example, lat 40.1,
        // lon -3.5 and radius 250.9 give "-3.5,40.1,250", joined by "%7C".
        if(nogoLats!=null && nogoLons!=null && nogoRadi!=null) {
            sb.append("&").append("nogos").append("=");
            for (int n = 0; n < nogoLats.length - 1; n++) {
                sb.append(nogoLons[n]).append(",").append(nogoLats[n]).append(",").append((int) nogoRadi[n]).append("%7C");
            }
            sb.append(nogoLons[nogoLons.length - 1]).append(",").append(nogoLats[nogoLats.length - 1]).append(",").append((int) nogoRadi[nogoRadi.length - 1]);

        }
        String urltext = sb.toString();
        // The same request is fetched twice. The second fetch swaps format=gpx for format=geojson,
        // and that reply feeds the segment styling.
        String gpxText = fetchUrl(urltext);
        String jsonText =  fetchUrl(urltext.replace("&format=gpx","&format=geojson"));
        Track track=parseTrack(gpxText, jsonText,profile);
        // gpxText becomes the failure reason when parsing yields no track.
        deliverResult(track, gpxText, weakReferenceHandler, weakReferenceCallback,0);
    }

    /**
     * Returns null when the file does not exist or reading fails. It opens the file through its
     * storage-access document URI when one is found, and otherwise as a plain file. The stream is
     * always closed.
     */
    public static List<RoutingParameter> loadParameters(String folder, String profile){
        File file=new File(folder,profile+".brf");
        InputStream is=null;
        List<RoutingParameter> parameters=null;
        if(file.exists()) {
            DocumentFile documentFile = SafFileUtils.findDocumentFile(Aplicacion.instance,file, false, false, false);
            try {
                if(documentFile!=null){
                    is=Aplicacion.instance.getContentResolver().openInputStream(documentFile.getUri());
                }else{
                    is = new FileInputStream(file);
                }
                parameters=readParameters(is);
            } catch (Exception e) {
            } finally {
                if(is!=null)try{is.close();}catch (Exception ex){}
            }
        }
        return parameters;
    }

    /**
     * True only when at least one parameter line was parsed.
     */
    public static boolean hasProfile(String folder, String profile){
        List<RoutingParameter> parameters = BRouterClient.loadParameters(folder, profile);
        return parameters!=null && !parameters.isEmpty();
    }

    /**
     * Collects tunable parameters from profile lines that contain "#" and at least two "%". For
     * example, "assign avoid_steps = true # %avoid_steps% | Avoid steps | boolean" gives name
     * "avoid_steps", description "Avoid steps", type "boolean" and value "true". A line is kept
     * only when its second word equals the name, and "turnInstructionMode" is skipped. The method
     * returns null only for a null stream; otherwise the list may be empty.
     */
    public static List readParameters(InputStream is) throws IOException {
        List<RoutingParameter> parameters=null;
        if (is != null) {
            parameters=new ArrayList<>();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            do {
                line=br.readLine();
                if(line!=null && line.contains("#") && line.contains("%") && line.lastIndexOf("%")!=line.indexOf("%")){

                    // The text after "#" holds the metadata; the text before it holds the
                    // assignment.
                    String sg=line.substring(line.indexOf("#")+1);
                    String dg=line.substring(0,line.indexOf("#"));
                    try {
                        String[] vs = sg.split("\\|");
                        RoutingParameter routeParameter=new RoutingParameter();
                        routeParameter.name=vs[0].trim();
                        // Drops one character from each end of the trimmed name, such as the
                        // surrounding "%".
                        routeParameter.name=routeParameter.name.substring(1,routeParameter.name.length()-1);
                        if(!routeParameter.name.equals("turnInstructionMode")) {
                            routeParameter.description = vs[1].trim();
                            routeParameter.type = vs[2].trim();
                            vs = dg.trim().split(" +");
                            //assign time-of-day-ranking = 0
                            if (vs[1].equals(routeParameter.name)) {
                                // The value is set only for "assign" lines. With "=" it is the
                                // fourth word, otherwise the third; other lines keep a null value.
                                if (vs[0].equals("assign"))
                                    if (vs[2].equals("=")) routeParameter.value = vs[3];
                                    else routeParameter.value = vs[2];
                                parameters.add(routeParameter);
                            }
                        }
                    }catch(Exception e){
                        // A malformed line is logged and skipped, and reading continues with the
                        // next line.
                        Log.e(TAG,Log.getStackTraceString(e));
                    }
                }
            }while(line!=null);
        }
        return parameters;
    }

    /**
     * messages[0] is a header row, and columns are found by name. Splits the current segment's
     * points into one segment per run of messages sharing a style. Sums totalTime seconds as
     * milliseconds across features into the segment's and the track's duration, 0 if none has one. With no
     * features array nothing is changed.
     */
    public static void addSegmentsFromGeoJson(Track track, GeoJson geoJson) {
        if(geoJson.getFeatures()==null)return;
        Feature[] features= geoJson.getFeatures();
        long duration=0;
        // Each feature re-reads the current segment, and any segments built replace the track's
        // segments.
        for(Feature feature:features){
            Properties properties=feature.getProperties();
            if(properties==null)continue;
            String[][] messages = properties.getMessages();
            if(messages==null || messages.length==0)continue;
            String total_time = properties.getTotalTime();
            try {
                if(total_time!=null)  duration+=Long.parseLong(total_time)*1000;
            }catch (Exception ignored){}
            String[] keys = messages[0];
            int wtIdx=-1;
            int disIdx=-1;
            int latIdx=-1;
            int lonIdx=-1;
            for(int n=0;n<keys.length;n++){
                if("WayTags".equals(keys[n]))wtIdx=n; else
                if("Longitude".equals(keys[n]))lonIdx=n; else
                if("Latitude".equals(keys[n]))latIdx=n; else
                if("Distance".equals(keys[n]))disIdx=n;
            }
            ArrayList<PolylineShape> segments=new ArrayList<>();
            List<TrackPoint> allPoints = track.getCurrentSegment().getPoints();
            int fromIdx=0;
            StyleHolder holder  = null;
            // Splitting needs all four columns. Without them, fromIdx stays 0 and the tail step
            // below makes one default-styled segment from all points.
            if(wtIdx>-1 && disIdx>-1 && latIdx>-1 && lonIdx>-1) {
                String[] fields;
                fromIdx=0;
                int toIdx = 0;
                boolean isLocated = false;
                int lastMessageIdx=messages.length-1;
                int lastPointIdx=allPoints.size()-1;
                for (int n=1;n<messages.length;n++) {
                    fields=messages[n];
                    String tag=fields[wtIdx]==null?"":fields[wtIdx];
                    holder=StyleHolder.fromTags(tag);
                    //join styles on same key
                    for(int m=n+1;m<lastMessageIdx;m++){
                        tag=messages[m][wtIdx]==null?"":messages[m][wtIdx];
                        StyleHolder auxHolder=StyleHolder.fromTags(tag);
                        if(holder.sameStyle(auxHolder)){
                            fields=messages[m];
                            n=m;
                        }else{
                            break;
                        }
                    }
                    isLocated=false;
                    // Coordinates are integer millionths of a degree; for example, "40123456"
                    // becomes 40.123456.
                    double lat=Integer.parseInt(fields[latIdx])/1000000.d;
                    double lon=Integer.parseInt(fields[lonIdx])/1000000.d;
                    for(int k=toIdx;k<=lastPointIdx;k++) {
                        TrackPoint point=allPoints.get(k);
                        // Finds the first point from toIdx within 1e-5 degrees on both axes. The
                        // final point is accepted for the final message even without a match.
                        if((k != lastPointIdx || n != lastMessageIdx) && (!(Math.abs(lat - point.lat) < 1.e-5) || !(Math.abs(lon - point.lon) < 1.e-5))) continue;
                        isLocated=true;
                        // The segment takes points fromIdx to k-1 plus a copy of point k, and the
                        // next segment starts at k, so neighbours share their boundary point. For
                        // example, fromIdx 0 and a match at k=5 give points 0–4 plus a copy of 5,
                        // then fromIdx 5 and toIdx 6.
                        List<TrackPoint> segmentPoints = new ArrayList<>(allPoints.subList(fromIdx, k));
                        segmentPoints.add(new TrackPoint(point.lon,point.lat,point.altitude,point.time));
                        toIdx=k+1;
                    // A run that yields a single point creates no segment, but fromIdx still moves
                    // to k.
                    if (segmentPoints.size() > 1) {
                        PolylineShape segment = new PolylineShape(track);
                        segment.setName(Aplicacion.instance.getString(R.string.segmento));
                            segment.setPointsWithLength(segmentPoints);
                            segment.setDescription(holder.getDescription());
							segment.styleHolder=holder;
                        segments.add(segment);
                    }
                        fromIdx=k;
                        break;
                    }
                    // With no match, the next search restarts from the current segment start.
                    if(!isLocated)toIdx=fromIdx;
                }
            }
            // Points left after the last match form a final segment in the last run's style, or in
            // the default style when no run was styled.
            if(fromIdx<allPoints.size()-1){
                List<TrackPoint> segmentPoints = new ArrayList<>(allPoints.subList(fromIdx, allPoints.size()));
                if (segmentPoints.size() > 1) {
                    PolylineShape segment = new PolylineShape(track);
                    segment.setName(Aplicacion.instance.getString(R.string.segmento));
                    segment.setPointsWithLength(segmentPoints);
                    if(holder==null) holder=StyleHolder.fromTags("");
					segment.styleHolder=holder;
                    segment.setDescription(holder.getDescription());
                    segments.add(segment);
                }
            }
            if(!segments.isEmpty()){
                track.setSegments(segments);
            }
        }
        track.getCurrentSegment().duration=duration;
        track.duration=duration;
    }

    /**
     * Posts message code 6749. arg1 0 means success with the track in obj; arg1 1 means failure
     * with text in obj. A track with no segments, or an empty first segment, fails with the
     * size_zero string. Endpoints are added only on success.
     */
    public static void sendResult(Handler handler, String reason, Track track) {
            Message message = handler.obtainMessage(6749);
            if (track!= null) {
                track.setGroup(StringUtils2.decode("--&"));
                    assignTurnTypes(track);
                List<PolylineShape> segments = track.getSegments();
                if (segments.isEmpty() || segments.get(0).size() == 0) {
                    message.arg1 = 1;
                    message.obj = Aplicacion.instance.getString(R.string.size_zero);
                } else {
                    track.addTrackEndpoints();
                    message.arg1 = 0;
                    message.obj =  (track);

                }
            }else{
                message.arg1=1;
                // A reason longer than 200 characters is cut to its first 199; for example, 250
                // characters become 199.
                if(reason!=null) message.obj= reason.length()>200?reason.substring(0,199):reason;
                else message.obj="error";
            }
            handler.sendMessage(message);

    }

	/**
	 * Maps each marker's lowercased title to a type id stored in zoomLevel, then sets alias from
	 * the type table and clears the title. A title that matches nothing keeps its previous
	 * zoomLevel.
	 */
	public	static void assignTurnTypes(Track track) {
        List<MapOverlayItem> markers = track.getMarkers();
        for(MapOverlayItem marker:markers){
            String title=marker.getTitle().toLowerCase();
            switch (title){
                case "left":marker.zoomLevel=1000;break;
                case "right":marker.zoomLevel=1001;break;
                case "straight":marker.zoomLevel=1002;break;
                case "u-turn":marker.zoomLevel=1003;break;
                case "keep left":marker.zoomLevel=1015;break;
                case "keep right":marker.zoomLevel=1014;break;
                case "slight right":marker.zoomLevel=1016;break;
                case "slight left":marker.zoomLevel=1017;break;
                case "sharp right":marker.zoomLevel=1018;break;
                case "sharp left":marker.zoomLevel=1019;break;
                default:
                    // roundabout exit number is the last character
                    if(title.startsWith("take exit")){
                        int exit=0;
                        try{
                            exit=Integer.parseInt(title.substring(title.length()-1));
                        }catch (NumberFormatException ignored){}
                        switch (exit){
                            case 1:marker.zoomLevel=1009;break;
                            case 2:marker.zoomLevel=1010;break;
                            case 3:marker.zoomLevel=1011;break;
                            case 4:marker.zoomLevel=1012;break;
                            case 5:marker.zoomLevel=1013;break;
                        }
                    }
                    break;
            }
            marker.alias=MapOverlayItem.getTypeTable().getById(marker.zoomLevel).name;
            marker.setTitle("");
        }
    }
    /**
     * Static wrappers that the anonymous ServiceConnection uses to reach this instance.
     */
    public static boolean isCancelled(BRouterClient brc){
        return brc.cancelled;
    }

    public static Track parseTrackFor(BRouterClient brc, String gpxText, String jsonText, String lastProfileName) {
        return brc.parseTrack(gpxText, jsonText, lastProfileName);
    }

    public static void deliverFor(BRouterClient brc, Track track, String msg, WeakReference<Handler> weakReferenceHandler, WeakReference<RouteCallback> weakReferenceCallback, int profileid) {
        brc.deliverResult(track, msg, weakReferenceHandler, weakReferenceCallback,profileid);
    }

    /**
     * A track without a first point is reported as null, and the reason passes through unchanged.
     */
    public static void deliverToCallback(RouteCallback callback, Track track, String reason,int profileId) {
        if (track != null) {
            track.setGroup(StringUtils2.decode("--&"));
            assignTurnTypes(track);
            if (track.getFirstPoint() == null) {
                callback.onResult(null, reason,profileId);
            } else {
                callback.onResult(track, reason,profileId);
            }
        } else {
            callback.onResult(null, reason,profileId);
        }
    }

    /**
     * The handler takes precedence over the callback, and with neither nothing is delivered. On
     * the callback path, a failure reason comes from the returned text: 60 characters or more are
     * cut to 60 plus "...", so 100 characters become 63. The callback runs through
     * runOnMainThread; the handler path passes the full text to sendResult.
     */
    public final void deliverResult(Track result, String gpxString, WeakReference<Handler> weakReferenceHandler, WeakReference<RouteCallback> weakReferenceCallback, int profileid) {
        if(weakReferenceHandler!=null){
            Handler handler=weakReferenceHandler.get();
            if(handler!=null && !cancelled) {
                sendResult(handler, gpxString, result);
            }
        }else if(weakReferenceCallback!=null) {
            RouteCallback callback = weakReferenceCallback.get();
            if (callback != null && !cancelled) {
                String reason=null;
                if(result==null && gpxString!=null){
                    reason=gpxString.length()>=60?gpxString.substring(0,60)+"...":gpxString;
                }
                String finalReason = reason;
                Runnable runnable = () -> notifyCallback(callback, result, finalReason,profileid);
                Aplicacion.instance.runOnMainThread(runnable);
            }
        }
    }

    public static void notifyCallback(RouteCallback callback, Track track, String reason, int profileid) {
        deliverToCallback(callback, track, reason,profileid);
    }

    public static String getRouterPackage()   { return "btools.routingapp";    }

    public static String getRouterServiceClass()   { return "btools.routingapp.BRouterService";    }

    /**
     * Opens RoutingParameterDialog with the parsed parameters, the saved values and a hash of the
     * form "B" plus the hexadecimal hashCode of the file's absolute path. For example, a hashCode
     * of 255 gives "BFF", and -1 gives "BFFFFFFFF". Without any parameters, the method shows
     * msg_no_profile instead.
     */
    public static void showProfileParameters(Context context,String folder, String profile){
        List<RoutingParameter> parameters = BRouterClient.loadParameters(folder,profile);
        if(parameters!=null && !parameters.isEmpty()) {
            File file=new File(folder,profile+".brf");
            String profileName=profile;
            String profilePath=folder;
            String profileHash=String.format("B%X",file.getAbsolutePath().hashCode());
            String values= BrouterPrefs.getSetting(profile);
            Intent intent = new Intent(context, RoutingParameterDialog.class);
            intent.putExtra("PROFILE", profileName);
            intent.putExtra("PATH", profilePath);
            intent.putExtra("PROFILE_HASH", profileHash);
            intent.putExtra("PARAMS", (Serializable) parameters);
            intent.putExtra("PARAMS_VALUES", values);
            Runnable runnable =()-> startIntent(context, intent);
            Aplicacion.instance.runOnMainThread(runnable);
        }else{
            Aplicacion.instance.showMessage(R.string.msg_no_profile,0,3);
        }
    }

    /**
     * The web engine's address: the "server_url" setting when set, else the given default.
     */
    public static String serverUrl(String defaultUrl) {
        String url = BrouterPrefs.getSetting("server_url");
        return url.isEmpty() ? defaultUrl : url;
    }

    public static void startIntent(Context context, Intent intent) {
        context.startActivity(intent);
    }


}
