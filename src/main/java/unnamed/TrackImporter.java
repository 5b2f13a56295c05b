package unnamed;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.utilidades.trackutils.GpxReaderSAX;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xml.sax.InputSource;

/**
 * Centraliza la logica de importacion de tracks desde Intent, archivos y URIs.
 */
public abstract class TrackImporter {

 // URI base de MediaStore para resolver archivos de imagen por ruta absoluta.
 public static Uri contentUri;

 // Proyeccion minima para consultas sobre MediaStore: solo se recupera el "_id".
 public static String[] projection;

 // Clausula WHERE de la consulta a MediaStore: compara "_data" con el valor de selectionArgs.
 public static String selection;

 static {
  // From API 29 the volume-name form of the images URI is used.
  if (Build.VERSION.SDK_INT >= 29) {
   contentUri = MediaStore.Images.Media.getContentUri("external");
  } else {
   contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
  }
  projection = new String[] {"_id"};
  // The path is bound through selectionArgs to match the "_data" column.
  selection = "_data=?";
 }

 /**
  * Readies a loaded track for replay: each segment's stats (length, times, speeds) are computed
  * from its points.
  */
 public static void prepare(Track track) {
  for (PolylineShape trkSegment : track.getSegments()) {
   trkSegment.computeStats(false);
  }
 }

 /**
  * Desmarca todos los segmentos de la pista, la guarda y limpia su identificador de documento.
  */
 public static void resetTrack(Track track) {
  for (PolylineShape trkSegment : track.getSegments()) {
   trkSegment.selected = false;
  }
  // The track is saved before the document id is cleared, so this method does not persist the
  // cleared id.
  track.save();
  track.filePath = null;
 }

 // Calcula marcadores cada N unidades de distancia recorriendo la pista con interpolacion lineal.
 // Devuelve un Track independiente con los marcadores; el recibido no se modifica.
 public static Track buildDistanceMarkers(Track track) {
  Track distanceMarker = new Track();

  // Unidad de distancia segun la configuracion del usuario:
  // "mi", "ft" y "yd" usan la milla terrestre; "NM" la milla nautica; el resto, el kilometro.
  double distinceType = 1000f;
  if ((Aplicacion.instance.config.distanceUnit.equals("mi"))
    || (Aplicacion.instance.config.distanceUnit.equals("ft"))
    || (Aplicacion.instance.config.distanceUnit.equals("yd"))) {
   distinceType = 1609.344;
  } else if ((Aplicacion.instance.config.distanceUnit.equals("NM"))) {
   distinceType = 1853.184;
  }

  // Intervalo entre marcadores: 1, 5 o 10 unidades segun el valor de la pista.
  int step = 1;
  double currentGapDistance = 0d;
  // The thresholds apply to the length. Above 1000000 markers are every 10 units, above 250000
  // every 5, otherwise every unit.
  if (track.length > 1000000) { // 1000km
   step = 10;
   currentGapDistance = distinceType * 10d;
  } else if (track.length > 250000) { // 250km
   step = 5;
   currentGapDistance = distinceType * 5d;
  } else {
   step = 1;
   currentGapDistance = distinceType * 1d;
  }

  // Acumuladores del algoritmo: "movedDistance" es la distancia acumulada desde el inicio;
  // "currentGapDistance" es el siguiente punto donde corresponde colocar un marcador y
  // "currentTrackDistance" el intervalo que se le suma tras cada marcador.
  double movedDistance = 0d;
  int markerNumber = step;
  double currentTrackDistance = currentGapDistance;

  // movedDistance and currentGapDistance carry over between segments, but trkPoint restarts at
  // each segment's first point. No leg is counted across the gap between segments.
  for (PolylineShape trkSegment : track.getSegments()) {
   try {
    // Se recorre la pista punto a punto (cada par P_i -> P_(i+1)) acumulando la distancia;
    // cuando se cruza el gap objetivo se interpola la posicion del marcador en el tramo.
    List<TrackPoint> trkPoints = trkSegment.getPoints();
    int count = trkPoints.size();
    TrackPoint trkPoint = null;
    // Segments with zero or one point add no distance and no markers.
    if (count > 0)
     trkPoint = trkPoints.get(0);
    boolean advance = true;
    double incLen = 0;
    for (int i = 1; i < count; i++) {
     TrackPoint newTrkPoint = trkPoints.get(i);
     // Al avanzar de punto sumamos el tramo al acumulado.
     if (advance) {
      // The distance stored on the earlier point of the pair is taken as the length of the leg to
      // the next point.
      incLen = trkPoint.distance;
      movedDistance += incLen;
     }
     // Si el acumulado sobrepasa el siguiente gap, insertamos un marcador interpolado.
     if (movedDistance >= currentGapDistance && incLen > 0d) {

      Waypoint trackMarker;

      // Si no hay diferencia de longitud se evita dividir por cero e interpolamos solo la latitud.
      double diffLon = newTrkPoint.lon - trkPoint.lon;
      if (Math.abs(diffLon) > 0d) {
       // Fraction of this leg that lies before the marker. With incLen 100, movedDistance 1050 and
       // gap 1000, it is (1000 - 1050 + 100) / 100 = 0.5, so the marker goes halfway between the
       // two points.
       double lon = trkPoint.lon + (currentGapDistance - movedDistance + incLen) / incLen
         * (newTrkPoint.lon - trkPoint.lon);
       // Latitude is taken from the straight line through both points at the interpolated
       // longitude. That is why diffLon must be non-zero here.
       double lat = trkPoint.lat + (newTrkPoint.lat - trkPoint.lat) / diffLon
         * (lon - trkPoint.lon);

       trackMarker = new Waypoint(distanceMarker, 0, 0, lon, lat, 0, null, 0, String.valueOf(markerNumber), null);

      } else {
       double lat = trkPoint.lat + (currentGapDistance - movedDistance + incLen) / incLen
         * (newTrkPoint.lat - trkPoint.lat);
       double lon = trkPoint.lon;
       trackMarker = new Waypoint(distanceMarker, 0, 0, lon, lat, 0, null, 0, String.valueOf(markerNumber), null);
      }

      distanceMarker.getMarkers().add(trackMarker);

      markerNumber += step;
      currentGapDistance += currentTrackDistance;
     }

     // Mientras el acumulado siga por encima del siguiente gap repetimos el mismo tramo
     // para colocar los marcadores que falten; si no, pasamos al siguiente par de puntos.
     if (movedDistance >= currentGapDistance && incLen != 0) {
      i--;
      advance = false;
     } else {
      trkPoint = newTrkPoint; // advance
      advance = true;
     }

    }
   } finally {
    // Points are released even if the walk throws.
    trkSegment.unlockRead();
   }
  }

  return distanceMarker;
 }

 // Convierte el Intent entrante en un Track con markers: targetLat/targetLon (marcadores),
 // targetLatPoints/targetLonPoints (puntos del segmento) y latitude/longitude (geocache).
 // Devuelve null si el Intent no trae coordenadas.
 public static Track trackFromIntent(Intent intent) {
  Track ret = null;

  double[] targetlats = intent.getDoubleArrayExtra("targetLat");
  double[] targetlons = intent.getDoubleArrayExtra("targetLon");
  String[] targetTitles = intent.getStringArrayExtra("targetName");
  double[] targetlatPoints = intent.getDoubleArrayExtra("targetLatPoints");
  double[] targetlonPoints = intent.getDoubleArrayExtra("targetLonPoints");
  int[] targetTypes = intent.getIntArrayExtra("targetType");
  double geocacheLat = intent.getDoubleExtra("latitude", Double.MAX_VALUE);
  double geocacheLon = intent.getDoubleExtra("longitude", Double.MAX_VALUE);

  // Any one of three sources is enough: the geocache pair, marker arrays, or segment point arrays.
  if ((geocacheLat != Double.MAX_VALUE && geocacheLon != Double.MAX_VALUE)
    || (targetlats != null && targetlons != null && targetlats.length > 0)
    || (targetlatPoints != null && targetlatPoints.length > 0)) {

   ret = new Track();

   List<MapOverlayItem> pois = new ArrayList<>();
   // One timestamp is shared by every marker and point built from this Intent.
   Date dateCreated = new Date();
   if (targetlats != null) {
    // The loop is bounded by the shorter of the latitude and longitude arrays. Extra entries are
    // ignored.
    for (int i = 0; i < targetlats.length && i < targetlons.length; i++) {
     String title;
     if (targetTitles != null && targetTitles.length > i && targetTitles[i] != null)
      title = targetTitles[i];
     else
      title = "";
     // Coordinates outside ±90 latitude or ±180 longitude are dropped silently.
     if (Math.abs(targetlats[i]) <= 90 && Math.abs(targetlons[i]) <= 180) {
      Waypoint target = new Waypoint(ret, 0, 0, targetlons[i], targetlats[i], 0,
        dateCreated, targetTypes != null && targetTypes.length > i ? targetTypes[i] : 1, title, "");
      pois.add(target);
     }
    }
   }

   if (targetlatPoints != null && targetlonPoints != null) {
    for (int i = 0; i < targetlatPoints.length && i < targetlonPoints.length; i++) {
     if (Math.abs(targetlatPoints[i]) <= 90 && Math.abs(targetlonPoints[i]) <= 180) {
      TrackPoint point = new TrackPoint(targetlonPoints[i], targetlatPoints[i], 0, dateCreated.getTime());
      ret.getCurrentSegment().addPoint(point, true);
     }
    }
   }

   if (geocacheLat != Double.MAX_VALUE && geocacheLon != Double.MAX_VALUE) {
    Waypoint target = new Waypoint(ret, 0, 0, geocacheLon, geocacheLat, 0,
      dateCreated, 2, "geocache", "");
    pois.add(target);
   }
   ret.setMarkers(pois);

  }

  return ret;

 }

 // Normaliza la extension del recurso a partir de su tipo MIME (o texto similar) para saber
 // como leerlo. ".bin" solo se devuelve si binAllowed es true. Devuelve null si no se reconoce.
 public static String extensionForMime(String mime, boolean binAllowed) {
  // The first match wins, so the order of the checks decides ambiguous text. mime must be
  // non-null.
  String ext = null;
  if (mime.contains("gpx")) {
   ext = ".gpx";
  } else if (mime.contains("kml")) {
   ext = ".kml";
  } else if (mime.contains("kmz")) {
   ext = ".kmz";
  } else if (mime.contains("tcx")) {
   ext = ".tcx";
  } else if (mime.contains("osm")) {
   ext = ".osm";
  } else if (mime.contains("csv")) {
   ext = ".csv";
  } else if (mime.contains("fit")) {
   ext = ".fit";
  } else if (mime.contains("loc")) {
   ext = ".loc";
  } else if (mime.contains("shp")) {
   ext = ".shp";
  } else if (mime.contains("txt")) {
   ext = ".txt";
  } else if (mime.contains("image")) {
   ext = ".jpg";
  } else if (mime.contains("webp")) {
   ext = ".webp";
  } else if (mime.contains("jpeg") || mime.contains("jpg")) {
   ext = ".jpg";
  } else if (mime.contains("png")) {
   ext = ".png";
  } else if (mime.contains("geojson")) {
   ext = ".geojson";
  } else if (binAllowed && mime.contains("bin")) {
   ext = ".bin";
  }
  return ext;
 }

 // Lee los puntos de interes de un archivo desde ruta o content URI (gpx, kml, loc o geojson).
 // Las content:// se abren con ContentResolver y su tipo se obtiene de la URI; las rutas locales
 // se abren con FileInputStream y su tipo son los ultimos 4 caracteres de la ruta.
 public static ArrayList readTrackFile(String filepath) {
  InputStream is = null;
  String fileInType = null;
  ArrayList ret;

  if (filepath.startsWith("file://")) {
   filepath = filepath.substring(7);
  }

  if (filepath.startsWith("content://")) {
   try {
    Uri uri = Uri.parse(filepath);
    String[] fileParts = FileUtils.getUriParts(uri);
    if (fileParts != null) {
     String mime = fileParts[1];
     // An unrecognised MIME leaves fileInType null, which ends in the error message below.
     fileInType = extensionForMime(mime, false);
     is = Aplicacion.instance.getContentResolver().openInputStream(uri);
    }
   } catch (Exception e) {
   }

  } else {
   File fileIn = new File(filepath);
   // The last four characters: ".gpx", ".kml", ".loc", or "json" for ".geojson".
   fileInType = filepath.substring(filepath.length() - 4);
   // 4 chars = all extensions
   try {
    is = new FileInputStream(fileIn);
   } catch (Exception e) {
   }
  }

  if (is != null && fileInType != null) {
   try {
    // Ruteo por extension: cada formato abre su lector especializado.
    switch (fileInType) {
     case ".gpx":
      ret = new ArrayList<GeocachePoi>();
      for (Track track : (List<Track>) new GpxReaderSAX().parseTrack(filepath, is)) {
       for (MapOverlayItem item : track.getMarkers()) {
        if (item instanceof GeocachePoi) {
         ret.add((GeocachePoi) item);
         continue;
        }
        ret.add(GeocachePoi.fromOverlayItem(item));
       }
      }
      break;
     case ".kml":
      ret = KmlReader.read(filepath, is);
      break;
     case ".loc":
      ret = LocReader.read(filepath, is);
      break;
     case "json":
     case ".geojson":
      ret = new ArrayList<GeocachePoi>();
      for (MapOverlayItem item : new GeoJsonReader().read(filepath, is, true).getMarkers()) {
       ret.add(GeocachePoi.fromOverlayItem(item));
      }
      break;
     // Any other extension shows the error and returns an empty list.
     default:
      Aplicacion.instance.showMessage(R.string.error, 0, 3);
      ret = new ArrayList<Track>(0);
    }
    // The stream is still closed by finally after this return.
    return ret;
   } catch (Exception ignored) {
    Aplicacion.instance.showMessage(R.string.error, 0, 3);
   } finally {
    try {
     is.close();
    } catch (IOException ignored) {
    }
   }
  } else {
   Aplicacion.instance.showMessage(R.string.error, 0, 3);
  }
  return new ArrayList<Track>(0);
 }

 // Intenta parsear el archivo probando, por orden, las extensiones de pista conocidas.
 public static ArrayList parseFileByTypes(Uri uri, String path, File fin, Track options) {
  String[] trackExts = new String[] {".gpx", ".kml", ".kmz", ".tcx", ".fit"};
  // Order matters: the first extension whose reader returns a non-empty list wins, and the file is
  // renamed with that extension.
  for (String trackExt : trackExts) {
   ArrayList result = tryParseFile(uri, path, fin, trackExt, options);
   if (result != null)
    return result;
  }
  return new ArrayList<Track>();
 }

 // Intenta parsear con una extension; si obtiene pistas, renombra el archivo anadiendole
 // esa extension. Devuelve null si no hay resultado o falla la lectura.
 public static ArrayList tryParseFile(Uri uri, String path, File fin, String ext, Track options) {
  try {
   try (InputStream is = new FileInputStream(fin)) {
    ArrayList result = parseStream(uri, path, is, ext, options);
    if (!result.isEmpty()) {
     // A File object does not change when the file is renamed, so the renamed File is used for
     // the checksum below when the rename succeeds.
     File renamed = new File(fin.getAbsolutePath() + ext);
     if (fin.renameTo(renamed)) {
      fin = renamed;
     }
     for (Track track : (ArrayList<Track>) result) {
      track.checksum = fin.getAbsolutePath();
     }
     return result;
    }
   }
  } catch (Exception ignored) {
  }
  return null;
 }

 /**
  * Parsea un stream segun la extension indicada.
  *
  * A cada pista resultante se le asigna el grupo de importacion, se ordenan sus segmentos,
  * se guarda la ruta de origen y se toman las coordenadas de su primer punto.
  */
 public static ArrayList parseStream(Uri uri, String path, InputStream is, String ext, Track options) {
  ArrayList<Track> ret = new ArrayList<Track>();
  Track track = null;
  switch (ext) {
   case ".loc":
    // Los POIs del fichero .loc se anaden como marcadores de una pista nueva.
    track = new Track();
    ArrayList<GeocachePoi> overlayItemsPpcFind = LocReader.read(path, is);
    if (overlayItemsPpcFind != null) {
     for (int i = 0; i < overlayItemsPpcFind.size(); i++) {
      track.getMarkers().add(overlayItemsPpcFind.get(i));
     }
    }

    break;
   case ".gpx":
    // Un GPX puede incluir multiples pistas.
    ArrayList<Track> gpxTracks = new GpxReaderSAX().parseTrack(path, is);
    ret.addAll(gpxTracks);
    break;
   case ".kml":
    track = new KmlParser().parseKmlFile(path, is);
    break;
   case ".kmz":
    track = new KmlParser().parseKmz(path, is);
    break;
   case ".osm":
    track = OsmReader.read(path, is);
    break;
   case ".tcx":
    try {
     ItemXmlHandler tcxd = new ItemXmlHandler();
     InputSource inputSource = new InputSource(is);
     new TcxHandler(tcxd, null).parse(inputSource);
     TcxActivity tcxDatabase = tcxd.getActivity();
     if (tcxDatabase != null) {
      track = tcxDatabase.toTrack();
      if (track != null) {
       track.resetSegments();
      }
     }

    } catch (Exception ignored) {
    }

    break;
   case ".geojson":
    GeoJsonReader reader = new GeoJsonReader();
    track = reader.read(path, is, true);
    break;
   case ".fit":
    FitReader fitReader = new FitReader();
    track = fitReader.read(is);
    break;
   case ".shp":
    try {
     track = ShapefileReader.read(path);
    } catch (Exception ignored) {
    }
    break;
   case ".csv":
    track = CsvReader.read(path, is);
    break;
   case ".txt":
    TxtReader txtReader = new TxtReader();
    track = txtReader.read(path, is);
    break;
   case ".webp":
   case ".jpg":
   case ".jpeg":
   case ".png":
    track = ImageTrackReader.readImage(uri, path, is, options);
    // Image tracks get a null checksum below. allKmlLikeTracks then returns false for them.
    path = null;
    break;
  }
  if (track != null) {
   ret.add(track);
  }
  // Las pistas importadas se asignan al grupo "--%".
  String gname = StringUtils2.normalize("--%");
  for (Track trackgpx : ret) {
   trackgpx.setGroup(gname);
   trackgpx.sortSegments();
   // The checksum keeps the source path. allKmlLikeTracks later reads its extension.
   trackgpx.checksum = path;
   trackgpx.save();
   // Guardamos las coordenadas del primer punto de la pista.
   GeoPoint tPoint = trackgpx.getFirstPoint();
   if (tPoint != null) {
    trackgpx.minGap = tPoint.latitude;
    trackgpx.maxGap = tPoint.longitude;
   }
  }
  return ret;

 }

 /**
  * Carga las pistas o imagenes de una URI.
  *
  * Determina la extension (ruta, partes de la URI, MIME compartido, MIME del proveedor o la
  * propia URI) y, si hace falta, copia el contenido a disco antes de parsearlo. Devuelve una
  * lista vacia si no se pudo leer nada.
  */
 public static ArrayList loadFromUri(Uri uri, String shareMime, boolean forceTemp, Track options, boolean retry) {

  String path = UriUtils.getFilePath(Aplicacion.instance, uri);
  String ext = null;
  // When the name comes from the URI parts, it is the display name, and its MIME is element 1.
  String name = null; // name:mime
  String storePath = null;
  boolean isImage = false;
  boolean isTrack = false;

  if (path != null) {
   int pos = path.lastIndexOf(".");
   if (pos >= 0) {
    ext = path.substring(pos).toLowerCase();
   }
  }

  // Sin extension en la ruta, la reconstruimos a partir de las partes (nombre y MIME) de la URI.
  if (ext == null) {
   String[] fileParts = FileUtils.getUriParts(uri);
   if (fileParts != null) {
    ext = extensionForMime(fileParts[1], false);
    name = fileParts[0]; // name:mime
   }
  }

  // Si sigue sin extension usamos el MIME recibido al compartir.
  if (ext == null && shareMime != null) {
   ext = extensionForMime(shareMime, false);
  }

  // Despues, el MIME que informa el proveedor de la URI (aqui se admite ".bin").
  if (ext == null) {
   String mimetype = FileUtils.getMimeType(Aplicacion.instance, uri);
   if (mimetype != null)
    ext = extensionForMime(mimetype, true);
  }

  if (ext == null) {
   String uriString = uri.toString();
   int pos = uriString.lastIndexOf(".");
   if (pos >= 0) {
    ext = extensionForMime(uriString.substring(pos).toLowerCase(), false);
   }
  }

  if (ext == null) {
   return new ArrayList<Track>(0);
  }

  if (path == null) {
   // Copiar a disco y abrir el fichero
   isImage = ext.matches("(?si).*\\.(jpeg|jpg|png|webp|gif|bmp)$");
   isTrack = ext.matches("(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson)$");

   Aplicacion app = Aplicacion.instance;
   if (isImage) {
    storePath = app.config.imageDirectory;
   } else {
    storePath = app.getTempFile().getAbsolutePath();
   }
   if (name != null) {
    // Only the last path component of the provider's name is kept, so the copy stays inside
    // storePath.
    name = new File(name).getName();
   }
   if (name == null || name.isEmpty()) {
    // Fallback name when the provider gives none: a timestamp in milliseconds plus the extension.
    name = "Track_" + (System.currentTimeMillis());
   }
   name += ext;
   File fin = new File(storePath, name);
   try {
    FileUtils.copyStreamToFile(Aplicacion.instance.getContentResolver().openInputStream(uri), fin.getAbsolutePath(), null, 0);
   } catch (IOException ignored) {
   }
   path = fin.getAbsolutePath();

   if (!isImage && !isTrack) {
    return parseFileByTypes(uri, path, fin, options);
   }
   try {
    try (InputStream is = new FileInputStream(fin)) {
     return parseStream(uri, path, is, ext, options);
    }
   } catch (Exception ignored) {
   }
  } else {
   // Files under the app's own package are parsed in place without copying.
   if (path.contains(Aplicacion.instance.getPackageName())) {
    try {
     try (FileInputStream is = new FileInputStream(path)) {
      return parseStream(uri, path, is, ext, options);
     }
    } catch (Exception ignored) {
    }
   } else if (path.matches("(?si).*\\.(jpeg|jpg|png|webp|gif|bmp)$")) {
    // Con almacenamiento restringido buscamos la imagen en MediaStore por su ruta y,
    // si existe, usamos su URI content://media/... en lugar de la original.
    if (Aplicacion.instance.isScopedStorage()) {
     // La ruta va en selectionArgs, no concatenada en la consulta.
     String[] selectionArgs = new String[] {path};
     try (Cursor cursor = Aplicacion.instance.getApplicationContext().getContentResolver().query(contentUri, projection, selection, selectionArgs, null)) {
      if (cursor != null && cursor.moveToNext()) {
       long id = cursor.getLong(0);
       // The row id is appended to EXTERNAL_CONTENT_URI, not to contentUri.
       uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
      }
     } catch (Exception ignored) {
     }
    }

    // With forceTemp the image goes to the configured image directory. Otherwise it goes to a
    // "shared" folder under the temp path.
    if (forceTemp) {
     storePath = Aplicacion.instance.config.imageDirectory;
    } else {
     storePath = Aplicacion.instance.getTempFile().getAbsolutePath();
     storePath = new File(storePath, "shared/").getAbsolutePath();
    }

    isImage = true;

   } else if (path.matches("(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson)$")) {
    storePath = Aplicacion.instance.getTempFile().getAbsolutePath();
    isTrack = true;
   }

   // Copiar al destino (salvo que ya exista una copia actualizada) y leer desde la copia
   if (isImage || isTrack) {
    new File(storePath).mkdirs();
    name = new File(path).getName();
    File fin = new File(storePath, name);
    long lmsource = 0;
    try {
     // Fecha de modificacion del original, para reutilizar una copia previa si no cambio.
     lmsource = androidx.documentfile.provider.DocumentFile.fromSingleUri(Aplicacion.instance, uri).lastModified();
    } catch (Exception ignored) {
    }
    // Copiar si el destino no existe, no hay fecha, o la copia es mas antigua que el original.
    if (!fin.exists() || lmsource == 0 || fin.lastModified() < lmsource) {
     try {
      FileUtils.copyStreamToFile(Aplicacion.instance.getContentResolver().openInputStream(uri), fin.getAbsolutePath(), null, 0);
     } catch (IOException ignored) {
     }
    }
    path = fin.getAbsolutePath();
    // From here on, reads use the local copy instead of the original URI. Paths that are neither
    // image nor track keep the original URI.
    uri = Uri.fromFile(fin);
   }

  }
  // Lectura a traves del ContentResolver con la URI resultante
  try (InputStream is = Aplicacion.instance.getContentResolver().openInputStream(uri)) {
   if (is != null) {
    return parseStream(uri, path, is, ext, options);
   }
  } catch (Exception ignored) {
  }

  return new ArrayList<Track>();

 }

 /**
  * Parte de una ruta y pasa su extension al lector oportuno.
  */
 public static ArrayList loadFromFilePath(String path, Track options) {
  int pos = path.lastIndexOf(".");
  String ext = null;
  if (pos >= 0) {
   ext = path.substring(pos).toLowerCase();
  }
  // ext always keeps its leading dot, so a path ending in "." gives "." rather than an empty
  // string.
  if (ext == null || ext.isEmpty()) {
   return new ArrayList<Track>(0);
  }
  return loadFromPathWithExtension(path, ext, options);
 }

 // Lee una ruta local o content:// con la extension ya resuelta.
 public static ArrayList loadFromPathWithExtension(String path, String ext, Track options) {
  InputStream is = null;
  // uri stays null for local paths. Only the image readers in parseStream use it.
  Uri uri = null;
  try {
   if (path.startsWith("content://")) {
    try {
     uri = Uri.parse(path);
     is = Aplicacion.instance.getContentResolver().openInputStream(uri);
    } catch (Exception ignored) {

    }
   } else {
    is = new FileInputStream(path);
   }
   if (is != null) {
    return parseStream(uri, path, is, ext, options);
   }
  } catch (Exception ignored) {
  } finally {
   if (is != null) {
    try {
     is.close();
    } catch (Exception ignored) {
    }
   }
  }
  return new ArrayList<Track>();
 }

 // Indica si todas las pistas cargadas proceden de ficheros KML/KMZ/SHP
 // (siempre false si alguno de los dos ajustes de configuracion esta activo).
 public static boolean allKmlLikeTracks(ArrayList kmlfiles) {
  AppConfig config = Aplicacion.instance.config;
  // If either flag is set, the method returns false without looking at the list. An empty list
  // otherwise gives true.
  if (config.killed || config.lazy) {
   return false;
  }
  for (Track trackgpx : (ArrayList<Track>) kmlfiles) {
   // Tracks with no checksum, such as images, or with no extension, count as not KML-like.
   if (trackgpx.checksum == null) {
    return false;
   }
   int lastDot = trackgpx.checksum.lastIndexOf(".");
   if (lastDot < 0) {
    return false;
   }
   String ext = trackgpx.checksum.substring(lastDot + 1).toLowerCase(Locale.ROOT);
   if (!("kml".equals(ext) || "kmz".equals(ext) || "shp".equals(ext))) {
    return false;
   }
  }
  return true;
 }

 /**
  * Establece el nombre base de la pista usando la ruta o uri original, sin la extension.
  */
 public static void setNameFromPath(Track track, String path) {
  String name = null;
  if (path != null) {
   try {
    if (path.startsWith("content://")) {
     Uri uri = Uri.parse(path);
     name = UriUtils.getFilePath(Aplicacion.instance, uri);
     if (name == null && uri != null) {
      String[] fileParts = FileUtils.getUriParts(uri);
      if (fileParts != null) {
       String name2 = fileParts[0];
       if (name2 != null && !name2.isEmpty()) {
        track.setBaseName(name2);
        return;
       }

      }

     }
     if (name != null) {
      path = name;
     } else {
      // Sin ruta resuelta, tomamos el nombre entre el ultimo separador (codificado o no) y el ultimo punto
      int pos1 = path.lastIndexOf("%2F");
      // "%2F" is an encoded slash. Adding 3 skips past it to the first character of the name.
      if (pos1 > 0) {
       pos1 += 3;
      } else {
       pos1 = path.lastIndexOf(File.separator);
      }
      int pos2 = path.lastIndexOf(".");
      // A separator at position 0 or a dot before it gives no name here, and parsing falls through
      // to the whole path.
      if (pos1 > 0 && pos2 > 0 && pos2 > pos1) {
       track.setBaseName(path.substring(pos1, pos2));
       return;
      }
     }

    }
    String filename = new File(path).getName();
    // A file name without a dot makes substring throw. The catch then falls back to the current
    // date.
    track.setBaseName(filename.substring(0, filename.lastIndexOf('.')));
    return;
   } catch (Exception ignored) {
   }
  }
  // Sin nombre identificable usamos la fecha actual.
  String locDate = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
  track.setBaseName(locDate);
 }
}
