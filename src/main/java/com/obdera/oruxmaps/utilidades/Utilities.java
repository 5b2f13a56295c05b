/*
 * Exports a Track as GPX or KML text and builds HTML summaries of its statistics, plus helpers for
 * file names, copying and deletion. guardarTrackGPX (to a file) and trackToGPX (to memory) both
 * delegate to writeGPX, which takes the track's read locks only while it walks waypoints or
 * segments. guardarTrackKML writes KML directly. In KMZ mode it also copies waypoint media into a
 * working folder, zips that folder and deletes it. The generaStats methods read units, converters
 * and localized labels from the AppStatus singleton, and their HTML is embedded in GPX and KML
 * descriptions. calculaArea projects every track point to UTM and applies the shoelace formula.
 */
package com.obdera.oruxmaps.utilidades;

import android.content.res.Resources;
import android.text.format.DateFormat;
import android.util.Log;

import com.obdera.oruxmapsbeta.R;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.geoloc.projection.GdcToUtmConverter;
import com.obdera.oruxmaps.geoloc.projection.UtmProjection;
import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.WaypointExtension;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Utilities {
	public static final int LONGITUD = 0;
	public static final int LATITUD  = 1;
	/**
	 * Slot positions in the four-element array returned by getMaxMinCoord and read when the GPX
	 * bounds element is written.
	 */
	private static int MINLAT=0,MINLON=1,MAXLAT=2,MAXLON=3;

	/**
	 * Each listed character is deleted outright, and newlines become underscores, so "a/b:c"
	 * becomes "abc". The input must be non-null, which is why the save methods set a null track
	 * name to "" first.
	 */
	public static String reemplazaCharNoValidos(String fileName) {
		return fileName.replace("<", "").replace(">", "").replace("\"", "").replace("\'", "").replace(":", "").replace("?", "")
				.replace("/", "").replace("|", "").replace("*", "").replace('\n', '_');
	}
	/**
	 * f is treated as a directory prefix with no separator added, so it must already end with one.
	 * The file name becomes name__suffix.gpx. The result is whatever writeGPX reports, or false if
	 * opening the file or building the writer throws.
	 */
	public static boolean guardarTrackGPX(String f, Track tl) {
		boolean ret;
		// The suffix is the start time (or the current time when fechaInicio is null) as an
		// eight-digit day stamp, an underscore and four digits of hour and minute. Saves of the
		// same track name therefore differ unless they fall in the same minute.
		SimpleDateFormat formatterSufix = new SimpleDateFormat("yyyyMMdd'_'HHmm");
		String sufix = tl.fechaInicio == null?formatterSufix.format(new Date()): formatterSufix.format(tl.fechaInicio);
		if(tl.nombre == null) tl.nombre = "";
		String mapFileName = reemplazaCharNoValidos(tl.nombre);
		f = f + mapFileName + "__" + sufix + ".gpx";
		try {     			
			FileOutputStream file = new FileOutputStream(f );
			// The path is recorded on the track before anything is written, so dirFile is set even
			// when writing later fails.
			tl.dirFile = f;
			BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(file,"UTF-8"));
			try {
				ret = writeGPX(tl,fw,"UTF-8");
			} finally {
				file.close();
			}
		} catch (Exception e) {
			ret = false;
			Log.e("oruxmaps-->","error creando tracklog:" +f);
		}
		return ret;
	}

	/**
	 * The GPX goes to an in-memory buffer with the given encoding. writeGPX closes the writer,
	 * which flushes the buffered text into the byte stream before it is returned.
	 */
	public static ByteArrayOutputStream trackToGPX(Track tl, String enc) {

		ByteArrayOutputStream file =  new ByteArrayOutputStream() ; 
		try {
			BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(file,enc));
			writeGPX(tl,fw,enc);
		} catch (Exception e) {
			Log.e("oruxmaps-->","error creando tracklog:");
			// null is returned only when creating the writer or calling writeGPX throws. A false
			// return from writeGPX still yields the partly filled buffer.
			file = null;
		}
		return file;
	}
	/**
	 * The output order is: header and metadata, bounds from the segments, every waypoint, one trk
	 * element holding every segment, and finally the raw heart-rate log. Each stage catches its
	 * own exceptions and returns false, leaving the output truncated. The writer is closed only on
	 * success.
	 */
	public static boolean writeGPX(Track tl, Writer fw, String enc) throws Exception {
		SimpleDateFormat formatGPXDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// GPX times are written in UTC with a literal Z. Without setting the zone, the device's
		// local time would be labelled as UTC.
		formatGPXDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		String timeStrIni = tl.fechaInicio == null?formatGPXDate.format(new Date()): formatGPXDate.format(tl.fechaInicio);
		// escribimos cabecera
		try {
			fw.write("<?xml version=\"1.0\" encoding=\""+enc+"\" standalone=\"no\" ?>\n");
			fw.write("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\" creator=\"OruxMaps\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
			fw.write("<metadata>\n<name><![CDATA[" + (tl.nombre != null?tl.nombre:"") + "]]></name>\n"+
					"<desc><![CDATA[" + (tl.descripcion != null?tl.descripcion:"") + "]]></desc>\n"+
					"<link href=\"http://www.trackapp.example\">\n<text>OruxMaps</text>\n</link>\n"+
					"<time>"+timeStrIni+"</time>");
		} catch (Exception e) {
			Log.e("oruxmaps-->","error creando tracklog");
			return false;
		}
		// escribimos bounds
		double[] ds = {0.0,0.0,0.0,0.0};
		try {
			// The segment read lock keeps the segment list from changing while bounds are
			// computed. The finally block releases it even when the scan throws and false is
			// returned.
			tl.cierreSegementos.readLock().lock();
			ds = getMaxMinCoord(tl.segmentos);
		} catch (Exception e) {
			Log.e("oruxmaps-->", "error creando tracklog");
			return false;
		} finally {
			tl.cierreSegementos.readLock().unlock();
		}
		try {
			// For example, points at (lat 40, lon -3) and (lat 41, lon -2) give maxlat 41, maxlon
			// -2, minlat 40 and minlon -3. An empty track writes all four as 0.0.
			fw.write("<bounds maxlat=\""+ds[MAXLAT]+"\" maxlon=\""+ds[MAXLON]+"\" minlat=\""+ds[MINLAT]+"\" minlon=\""+ds[MINLON]+"\"/>\n");
			fw.write("</metadata>\n");

			// escribimos waypoints
			try {
				// The waypoint read lock is held for the whole waypoint loop and released in the
				// finally block even if a write fails midway.
				tl.cierreWpts.readLock().lock();
				for (PuntoInteresMapa mp : tl.wayPoints) {
					fw.write("<wpt lat=\"" + mp.lat + "\" lon=\"" + mp.lon + "\">\n");
					// Waypoint elevation is truncated to a whole number here, while trackpoint
					// elevation is written at full precision.
					fw.write("<ele>" + (int) mp.alt + "</ele>\n");
					if (mp.time != null) {
						fw.write("<time>" + formatGPXDate.format(mp.time) + "</time>\n");
					}

					fw.write("<name><![CDATA[" + (mp.nombre != null ? mp.nombre : "") + "]]></name>\n");
					fw.write("<desc><![CDATA[" + (mp.descripcion != null ? mp.descripcion : "") + "]]></desc>\n");
					fw.write("<sym>Waypoint</sym>\n");
					fw.write("<type>" + mp.getTipo() + "</type>\n");
					// The extensions block is emitted only for waypoints that carry extensions.
					// Each one becomes an om:ext element whose text is the extension's getData
					// value, with a fixed subtype of 0.
					if (mp.extensiones.size() > 0) {
						fw.write("<extensions>\n");
						fw.write("<om:oruxmapsextensions xmlns:om=\"http://www.oruxmaps.com/oruxmapsextensions/1/0\">\n");
						for (WaypointExtension wptExt : mp.extensiones) {
							// <om:ext type="type" subtype="0" > ../myfile.jpg
							// </om:ext>
							fw.write("<om:ext type=\"" + wptExt.tipo.toString() + "\" subtype=\"0\">"
									+ wptExt.getData() + "</om:ext>\n");
						}
						fw.write("</om:oruxmapsextensions>\n");
						fw.write("</extensions>\n");
					}
					fw.write("</wpt>\n");
				}
			} finally {
				tl.cierreWpts.readLock().unlock();
			}

			HeartLogger.HeartBeatLog hb = tl.getCurrentHeartLog();
			// A trk element is written only when there is at least one segment. Otherwise the file
			// holds just metadata, waypoints and possibly the heart-rate log.
			if (tl.segmentos != null && tl.segmentos.size() > 0) {
				fw.write("<trk>\n<name><![CDATA[" + (tl.nombre != null ? tl.nombre : "") + "]]></name>\n");
				// The track description is the HTML from generaStats(Track), which is built before
				// the segment lock is taken.
				fw.write("<desc><![CDATA[" + generaStats(tl) + "]]></desc>\n");
				fw.write("<type>" + tl.getTipo() + "</type>\n");

				try {
					tl.cierreSegementos.readLock().lock();
					for (Track.TrackSeg trkSeg : tl.segmentos) {

						fw.write("<trkseg>\n");
						// definimos los trackpoints
						for (PuntoTrack mp : trkSeg.trackPoints) {
							fw.write("<trkpt lat=\"" + mp.lat + "\" lon=\"" + mp.lon + "\">\n");
							fw.write("<ele>" + mp.alt + "</ele>\n");
							// A time of zero or less is treated as unknown, and that point gets no
							// time element.
							if (mp.time > 0)
								fw.write("<time>" + formatGPXDate.format(mp.time) + "</time>\n");
							// Extension para pulsaciones
							if (hb != null) {
								// mejorPulso supplies the heart rate for the point's timestamp.
								// Only positive values produce a Garmin TrackPointExtension hr
								// element, so a point with no matching reading gets none.
								int hr = hb.mejorPulso(mp.time);
								if (hr > 0)
									fw.write("<extensions><gpxtpx:TrackPointExtension><gpxtpx:hr>" + hr
											+ "</gpxtpx:hr></gpxtpx:TrackPointExtension></extensions>");
							}
							// Fin de extension pulsaciones
							fw.write("</trkpt>\n");
						}
						// terminamos trakpoint/trakseg
						fw.write("</trkseg>\n");
					}
				} finally {
					tl.cierreSegementos.readLock().unlock();
				}
				fw.write("</trk>\n");
			}

			// Extension pulsaciones
			if (hb != null) {
				fw.write("<extensions>\n");
				fw.write("<om:bpm  xmlns:om=\"http://www.oruxmaps.com/oruxmapsextensions/1/0\">\n");
				// bpm and bpmTime are read as parallel lists indexed by the same i. The count
				// comes from bpm alone, so bpmTime must hold at least as many entries.
				int cont = hb.bpm.size();
				for (int i = 0; i < cont; i++) {
					fw.write(String.valueOf(hb.bpm.get(i)));
					fw.write(' ');
					fw.write(formatGPXDate.format(hb.bpmTime.get(i)));
					fw.write('\n');
				}
				fw.write("</om:bpm>\n");
				fw.write("</extensions>\n");
			}
			// fin extension pulsaciones

			fw.write("</gpx>\n");
			// Closing the writer flushes its buffer, which is what fills the byte stream in
			// trackToGPX or completes the file in guardarTrackGPX.
			fw.close(); 
		} catch (Exception e) {
			Log.e("oruxmaps-->", "error creando tracklog");
			return false;
		}

		return true;
	}

	/**
	 * This writes a KML Document with a Waypoints folder of placemarks and a Tracks folder with
	 * one LineString placemark per segment. With kmz set, it writes into a fresh folder, embeds
	 * waypoint media under files/, zips the folder to a .kmz beside it and deletes the folder. It
	 * returns false on any exception.
	 */
	public static boolean guardarTrackKML(String f, Track tl, boolean kmz) {
		boolean ret;
		FileOutputStream file = null;
		SimpleDateFormat formatterSufix = new SimpleDateFormat("yyyyMMdd'_'HHmm");
		String sufix = tl.fechaInicio == null?formatterSufix.format(new Date()): formatterSufix.format(tl.fechaInicio);
		if(tl.nombre == null) tl.nombre = "";
		String mapFileName = reemplazaCharNoValidos(tl.nombre);
		try {     
			File dirFiles = null;        		
			// In KMZ mode a new folder name__suffix with a files subfolder is created under f. If
			// mkdir fails, for example because that folder already exists, the exception aborts
			// the export with false.
			if(kmz){
				File dir = new File(f + mapFileName + "__" + sufix);
				if(dir.mkdir()){
					dirFiles = new File(dir,"files");
					dirFiles.mkdir();
					// The .kml file sits inside the working folder so that the relative files/
					// references resolve once the folder is zipped.
					f = dir.getAbsolutePath()+File.separator + mapFileName + "__" + sufix + ".kml";
				}else throw new Exception("oruxmaps--> error creating dir");
			}else f = f + mapFileName + "__" + sufix + ".kml";  

			file = new FileOutputStream(f );
			tl.dirFile = f;
			BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(file,"UTF8"));
			// escribimos cabecera
			fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");        		
			fw.write("<kml xmlns=\"http://earth.google.com/kml/2.2\">\n");        		
			fw.write("<Document>\n");
			fw.write("<name><![CDATA["+(tl.nombre != null? tl.nombre : "" ) +"]]></name>\n");
			fw.write("<description><![CDATA["+(tl.descripcion != null? tl.descripcion: "" )+generaStats(tl)+"]]></description>\n");
			fw.write("<Folder>\n");
			fw.write("<name>Waypoints</name>\n");
			try {
				tl.cierreWpts.readLock().lock();
				for (PuntoInteresMapa mp : tl.wayPoints) {
					fw.write("<Placemark>\n");
					fw.write("<name><![CDATA["+(mp.nombre != null? mp.nombre : "" ) +"]]></name>\n");
					fw.write("<description><![CDATA["+(mp.descripcion != null? mp.descripcion : "" ));
					// Media tables are built only in KMZ mode. A plain KML export writes just the
					// waypoint description text.
					if(kmz && mp.extensiones.size()>0){
						fw.write("<table border=\"1\">\n");
						for(WaypointExtension wptExt: mp.extensiones){
							// The last path component of the extension data is used as the file
							// name inside files/. For example, a path ending in photo.jpg is
							// copied to files/photo.jpg and referenced as such.
							String[] data = wptExt.getData().split(File.separator);
							if(data.length>0){
								fw.write("<tr><td>\n");
								switch (wptExt.tipo) {
								case IMAGEN:
									try {
										// A failed copy is swallowed, so that extension's table
										// cell is left empty and the export continues.
										Utilities.copyFile(wptExt.getData(), dirFiles.getAbsolutePath()+File.separator+data[data.length-1]);	
										fw.write("<img width=\"320\" src=\"files/"+data[data.length-1]+"\" />");
									} catch (Exception e) {}
									break;
								case TEXTO:
									fw.write(wptExt.getData());
									break;
								case AUDIO:
								case VIDEO:
									try {
										Utilities.copyFile(wptExt.getData(), dirFiles.getAbsolutePath()+File.separator+data[data.length-1]);
										fw.write("<embed src=\"files/"+data[data.length-1]+"\" />");
									} catch (Exception e) {}
									break;
								default:
									break;
								}							
								fw.write("</td></tr>\n");
							}
						}  										
						fw.write("</table>\n");
					}
					fw.write("]]></description>\n");										
					fw.write("<Point>\n");                        	
					fw.write("<altitudeMode>clampToGround</altitudeMode>\n");                		
					// KML orders coordinates as longitude, latitude, altitude, the reverse of the
					// GPX attribute order.
					fw.write("<coordinates>"+mp.lon+","+mp.lat+","+mp.alt+"</coordinates>\n");
					fw.write("</Point>\n");
					fw.write("<styleUrl>#gv_waypoint</styleUrl>\n");
					fw.write("</Placemark>\n");
				}
			} finally {
				tl.cierreWpts.readLock().unlock();
			}
			fw.write("<visibility>1</visibility>\n");
			fw.write("</Folder>\n");
			fw.write("<Folder>\n");
			fw.write("<name>Tracks</name>\n");

			try {
				tl.cierreSegementos.readLock().lock();
				// Segments are iterated under the segment read lock. Each segment's own name and
				// desc are used, not generaStats(TrackSeg).
				for (Track.TrackSeg trkSeg : tl.segmentos) {						
					fw.write("<Placemark>\n");
					fw.write("<name><![CDATA["+(trkSeg.name != null? trkSeg.name : "" ) +"]]></name>\n");
					fw.write("<description><![CDATA["+(trkSeg.desc != null? trkSeg.desc : "" )+"]]></description>");
					fw.write("<MultiGeometry>\n");
					fw.write("<LineString>\n");
					fw.write("<altitudeMode>clampToGround</altitudeMode>\n");
					fw.write("<coordinates>\n");
					for(PuntoTrack mp : trkSeg.trackPoints){
						fw.write(mp.lon+","+mp.lat+","+mp.alt+"\n");
					}
					fw.write("</coordinates>\n");
					fw.write("<tessellate>1</tessellate>\n");
					fw.write("</LineString>\n");
					fw.write("</MultiGeometry>\n");
					fw.write("<Style><LineStyle><color>FFE600E6</color><width>4</width></LineStyle></Style>\n");
					fw.write("</Placemark>\n");
				}
			} finally {
				tl.cierreSegementos.readLock().unlock();
			}
			fw.write("<open>0</open>\n");
			fw.write("<visibility>1</visibility>\n");
			fw.write("</Folder>\n");

			fw.write("<Style id=\"gv_waypoint\"><BalloonStyle><text><![CDATA[<p align=\"left\"><font size=\"+1\"><b>$[name]</b></font></p> <p align=\"left\">$[description]</p>]]></text></BalloonStyle><IconStyle><Icon><href>http://maps.google.com/mapfiles/kml/pal4/icon29.png</href></Icon><color>FFFFFFFF</color><colorMode>normal</colorMode><hotSpot x=\"0.5\" xunits=\"fraction\" y=\"0.5\" yunits=\"fraction\" /></IconStyle><LabelStyle><color>FFFFFFFF</color></LabelStyle></Style>");
			fw.write("<open>1</open>\n");
			fw.write("<visibility>1</visibility>\n");	        
			fw.write(" </Document>\n");
			fw.write("</kml>\n");
			fw.close();
			// The zip step runs only after the writer is closed, so the .kml inside the folder is
			// complete when it is compressed.
			if(kmz){
				// The archive is named after the working folder and placed in that folder's
				// parent, so f/name__suffix becomes f/name__suffix.kmz. dirFile is repointed from
				// the .kml to the .kmz.
				tl.dirFile = dirFiles.getParentFile().getParent()+File.separator+dirFiles.getParentFile().getName()+".kmz";                		
				(new ZipperUtil()).compressDirectory(dirFiles.getParent(), tl.dirFile, false);
				// The working folder, including the .kml and the copied media, is deleted once the
				// archive exists.
				removeFiles(dirFiles.getParentFile());
			}                	
			ret = true;
		} catch (Exception e) {
			ret = false;
			Log.e("oruxmaps-->","error creando tracklog:" +f);
		}		
		// The file stream is closed here as well, so it is released even when an exception skipped
		// fw.close(). A close error at this point is ignored.
		if(file != null){
			try { file.close(); } catch (IOException e) {}
		}
		return ret;
	}

	/**
	 * Deletion is depth-first because File.delete removes a directory only when it is empty, so
	 * the children must go first.
	 */
	public static void removeFiles(File f){
		if(f.isDirectory()){
			for(File fl:f.listFiles())
				removeFiles(fl);
			f.delete();
		}
		else f.delete();
	}

	/**
	 * The result is an HTML block for a whole track, embedded in GPX and KML descriptions.
	 * Distances and altitudes are scaled by the AppStatus coefficients, speeds pass through its
	 * velocity converter, and the unit strings come from AppStatus.
	 */
	public static String generaStats(Track tr){
		StringBuilder sb = new StringBuilder();
		AppStatus st = AppStatus.getInstance();
		Resources r = st.getResources();

		sb.append("<h1>OruxMaps</h1><br />");
		sb.append("<hr align=\"center\" width=\"480\" style=\"height: 2px; width: 517px\"/>");
		sb.append("<h2>").append(r.getString(R.string.nombre)).append(": ").append(tr.nombre).append("</h2><br />");		
		sb.append("<p>").append(r.getString(R.string.hora_ini)).append(": ").append(tr.fechaInicio != null ? DateFormat.format("MM/dd/yyyy kk:mm",tr.fechaInicio) : "").append("</p>");			
		PuntoTrack pt = tr.ultimoPunto();
		if(pt!=null)
			sb.append("<p>").append(r.getString(R.string.hora_fin)).append(": ").append(DateFormat.format("MM/dd/yyyy kk:mm",pt.time)).append("</p>");			
		// Elapsed milliseconds become hours and minutes. For example, 5,430,000 ms gives
		// 5,430,000/3,600,000 = 1 hour, and the remainder 1,830,000/60,000 gives 30 minutes, each
		// formatted by formatter00.
		sb.append("<p>").append(r.getString(R.string.pref_dash_dist)).append(": ").append(StringUtilities.df1.format(tr.distanceTot*st.coefUnitsDist)).append(st.unitsDist)	
		.append(" (").append(StringUtilities.formatter00.format(tr.timeElapseTot/(3600000))).append(":")
		.append(StringUtilities.formatter00.format(((int)(tr.timeElapseTot-(3600000)*(tr.timeElapseTot /(3600000)))/(60000)))).append(")")
		.append("</p>");	// distancia (tiempo total)
		sb.append("<p>").append(r.getString(R.string.time_mov)).append(": ")	// tiempo en movimiento
		.append(StringUtilities.formatter00.format((tr.timeElapseTot-tr.timeNoMovTot)/(3600000))).append(":")
		.append(StringUtilities.formatter00.format(((int)(tr.timeElapseTot-tr.timeNoMovTot-(3600000)*((tr.timeElapseTot-tr.timeNoMovTot)/(3600000)))/(60000))))
		.append("</p>");
		sb.append("<p>").append(r.getString(R.string.pref_dash_avgspeed)).append(": ")		// velocidad media
		.append(StringUtilities.df1.format(st.veloConverter.convert(tr.avgSpeedTot))).append(st.unitsVelo).append("</p>");
		sb.append("<p>").append(r.getString(R.string.avgspeedMov)).append(": ")					// velocidad media en movimiento
		.append(StringUtilities.df1.format(st.veloConverter.convert(tr.avgSpeedMovTot))).append(st.unitsVelo)
		.append("</p>");
		sb.append("<p>").append(r.getString(R.string.v_max)).append(": ")	// velocidad max
		.append(StringUtilities.df1.format(st.veloConverter.convert(tr.maxSpeedTot))).append(st.unitsVelo).append("</p>");
		// minAltTot and maxAltTot still equal their integer sentinels when no altitude has been
		// recorded, so each line appears only after a real value has replaced the sentinel.
		if(tr.minAltTot<Integer.MAX_VALUE){
			sb.append("<p>").append(r.getString(R.string.alt_min)).append(": ")		//altitud minima
			.append((int)(tr.minAltTot*st.coefUnitsAlt)).append(st.unitsAlt).append("</p>");
		}
		if(tr.maxAltTot>Integer.MIN_VALUE){
			sb.append("<p>").append(r.getString(R.string.alt_max)).append(": ")		//altitud maxima
			.append((int)(tr.maxAltTot*st.coefUnitsAlt)).append(st.unitsAlt).append("</p>");
		}
		//velocidad vertical
		if(tr.timeDownTot>0 && tr.timeUpTot >0){
			// Vertical speed is altitude change per hour of climbing or descending. For example,
			// 300 m over 1,800,000 ms gives 300 * 3,600,000 / 1,800,000 = 600 m/h with a
			// coefficient of 1. Both rates are shown only when both times are positive, which also
			// keeps either division away from zero.
			sb.append("<p>").append(r.getString(R.string.velo_up)).append(": ")
			.append(StringUtilities.df1.format(tr.upAltTot*st.coefUnitsAlt*3600000d/(double)tr.timeUpTot)).append(st.unitsAlt).append("/h").append("</p>");
			sb.append("<p>").append(r.getString(R.string.velo_down)).append(": ")
			.append(StringUtilities.df1.format(tr.downAltTot*st.coefUnitsAlt*3600000d/(double)tr.timeDownTot)).append(st.unitsAlt).append("/h").append("</p>");
		}
		sb.append("<p>").append(r.getString(R.string.pref_dash_upalt)).append(": ")
		.append((int)(tr.upAltTot*st.coefUnitsAlt)).append(st.unitsAlt).append("</p>");
		sb.append("<p>").append(r.getString(R.string.pref_dash_downalt)).append(": ")
		.append((int)(tr.downAltTot*st.coefUnitsAlt)).append(st.unitsAlt).append("</p>");
		// The hours are kept in h so the minutes are the remainder after whole hours. For example,
		// 4,500,000 ms gives h = 1 and (4,500,000 - 3,600,000) / 60,000 = 15.
		long h = (tr.timeUpTot/3600000);
		sb.append("<p>").append(r.getString(R.string.tiempo_up)).append(": ")
		.append(StringUtilities.formatter00.format(h)).append(":")
		.append(StringUtilities.formatter00.format((tr.timeUpTot-(3600000)*h)/(60000))).append("</p>");
		h = (tr.timeDownTot/3600000);
		sb.append("<p>").append(r.getString(R.string.tiempo_down)).append(": ")
		.append(StringUtilities.formatter00.format(h)).append(":")
		.append(StringUtilities.formatter00.format((tr.timeDownTot-(3600000)*h)/(60000))).append("</p>");
		// datos de pulsaciones

		HeartLogger.HeartBeatLog hb = tr.getCurrentHeartLog(); 
		// Heart-rate lines appear only when the track has a current heart log. Calories come from
		// the shared HeartLogger's calculator, using total elapsed time and the mean bpm.
		if(hb != null){
			sb.append("<p>").append(r.getString(R.string.pref_dash_min_hrm)).append(": ")	
			.append(hb.minBpm).append("</p>");
			sb.append("<p>").append(r.getString(R.string.pref_dash_max_hrm)).append(": ")
			.append(hb.maxBpm).append("</p>");
			sb.append("<p>").append(r.getString(R.string.pref_dash_med_hrm)).append(": ")
			.append((int)hb.mediaBpm).append("</p>");
			sb.append("<p>").append(r.getString(R.string.calories)).append(": ")
			.append((int)HeartLogger.getHeartLogger().getCalCalculator().getCalorias(tr.timeElapseTot, hb.mediaBpm)).append("</p>");		
		}
		sb.append("<hr align=\"center\" width=\"480\" style=\"height: 2px; width: 517px\"/>");
		return sb.toString();
	}

	/**
	 * The same statistics are computed for one segment from its own fields. The end time shown is
	 * timeStart plus timeElapse rather than the time of a final point.
	 */
	public static String generaStats(Track.TrackSeg tr){
		StringBuilder sb = new StringBuilder();
		AppStatus st = AppStatus.getInstance();
		Resources r = st.getResources();
		sb.append("<br /><h3>").append(r.getString(R.string.nombre)).append(": ").append(tr.name!=null?tr.name:"").append("</h3><br />");		
		sb.append("<p>").append(r.getString(R.string.hora_ini)).append(": ").append(DateFormat.format("MM/dd/yyyy kk:mm",tr.timeStart)).append("</p>");			
		sb.append("<p>").append(r.getString(R.string.hora_fin)).append(": ").append(DateFormat.format("MM/dd/yyyy kk:mm",tr.timeStart + tr.timeElapse)).append("</p>");

		// The hour and minute split works the same way as in the whole-track version, so 5,430,000
		// ms elapsed shows as 01:30 after the distance.
		sb.append("<p>").append(r.getString(R.string.pref_dash_dist)).append(": ").append(StringUtilities.df1.format(tr.distance*st.coefUnitsDist)).append(st.unitsDist)	
		.append(" (").append(StringUtilities.formatter00.format(tr.timeElapse/(3600000))).append(":")
		.append(StringUtilities.formatter00.format(((int)(tr.timeElapse-(3600000)*(tr.timeElapse /(3600000)))/(60000)))).append(")")
		.append("</p>");	// distancia (tiempo total)

		sb.append("<p>").append(r.getString(R.string.time_mov)).append(": ")	// tiempo en movimiento
		.append(StringUtilities.formatter00.format((tr.timeElapse-tr.timeNoMov)/(3600000))).append(":")
		.append(StringUtilities.formatter00.format(((int)(tr.timeElapse-tr.timeNoMov-(3600000)*((tr.timeElapse-tr.timeNoMov)/(3600000)))/(60000))))
		.append("</p>");

		sb.append("<p>").append(r.getString(R.string.pref_dash_avgspeed)).append(": ")		// velocidad media
		.append(StringUtilities.df1.format(st.veloConverter.convert(tr.avgSpeed))).append(st.unitsVelo).append("</p>");

		sb.append("<p>").append(r.getString(R.string.avgspeedMov)).append(": ")				// velocidad media sin paradas	
		.append(StringUtilities.df1.format(st.veloConverter.convert(tr.avgSpeedMov))).append(st.unitsVelo)
		.append("</p>");

		sb.append("<p>").append(r.getString(R.string.v_max)).append(": ")					//velocidad max
		.append(StringUtilities.df1.format(st.veloConverter.convert(tr.maxSpeed))).append(st.unitsVelo).append("</p>");

		// The same sentinel check as for the whole track: a segment with no altitude data keeps
		// Integer.MAX_VALUE or Integer.MIN_VALUE, and those lines are skipped.
		if(tr.minAlt<Integer.MAX_VALUE){		
			sb.append("<p>").append(r.getString(R.string.alt_min)).append(": ")				// Altitud minima	
			.append((int)(tr.minAlt*st.coefUnitsAlt)).append(st.unitsAlt).append("</p>");
		}
		if(tr.maxAlt>Integer.MIN_VALUE){
			sb.append("<p>").append(r.getString(R.string.alt_max)).append(": ")					//Altitud maxima
			.append((int)(tr.maxAlt*st.coefUnitsAlt)).append(st.unitsAlt).append("</p>");
		}
		//velocidad vertical
		if(tr.timeDown >0 && tr.timeUp >0){
			sb.append("<p>").append(r.getString(R.string.velo_up)).append(": ")					//velocidad ascenso
			.append(StringUtilities.df1.format(tr.upAlt*st.coefUnitsAlt*3600000d/(double)tr.timeUp)).append(st.unitsAlt).append("/h").append("</p>");
			sb.append("<p>").append(r.getString(R.string.velo_down)).append(": ")				//velocidad descenso
			.append(StringUtilities.df1.format(tr.downAlt*st.coefUnitsAlt*3600000d/(double)tr.timeDown)).append(st.unitsAlt).append("/h").append("</p>");
		}	
		sb.append("<p>").append(r.getString(R.string.pref_dash_upalt)).append(": ")				//altura ascenso
		.append((int)(tr.upAlt*st.coefUnitsAlt)).append(st.unitsAlt).append("</p>");
		sb.append("<p>").append(r.getString(R.string.pref_dash_downalt)).append(": ")
		.append((int)(tr.downAlt*st.coefUnitsAlt)).append(st.unitsAlt).append("</p>");
		long h = (tr.timeUp/3600000);
		sb.append("<p>").append(r.getString(R.string.tiempo_up)).append(": ")
		.append(StringUtilities.formatter00.format(h)).append(":")
		.append(StringUtilities.formatter00.format((tr.timeUp-(3600000)*h)/(60000))).append("</p>");
		h = (tr.timeDown/3600000);
		sb.append("<p>").append(r.getString(R.string.tiempo_down)).append(": ")
		.append(StringUtilities.formatter00.format(h)).append(":")
		.append(StringUtilities.formatter00.format((tr.timeDown-(3600000)*h)/(60000))).append("</p>");

		return sb.toString();
	}	


	/**
	 * This is a compact per-segment variant that pairs two statistics per div, separated by tabs.
	 * Rows without data are dropped instead of showing zeros.
	 */
	public static String generaStats2(Track.TrackSeg tr){
		StringBuilder sb = new StringBuilder();
		AppStatus st = AppStatus.getInstance();
		Resources r = st.getResources();
		sb.append("<br /><h3>").append(r.getString(R.string.nombre)).append(": ").append(tr.name!=null?tr.name:"").append("</h3><br />");		
		//fila 1
		sb.append("<div>\n")
		.append(r.getString(R.string.hora_ini)).append(": ").append(DateFormat.format("MM/dd/yyyy kk:mm",tr.timeStart))			
		.append("\t\t")
		.append(r.getString(R.string.hora_fin)).append(": ").append(DateFormat.format("MM/dd/yyyy kk:mm",tr.timeStart + tr.timeElapse))
		.append("</div>\n");
		//fila 2
		sb.append("<div>\n");
		sb.append(r.getString(R.string.pref_dash_dist)).append(": ").append(StringUtilities.df1.format(tr.distance*st.coefUnitsDist)).append(st.unitsDist)	
		.append(" (").append(StringUtilities.formatter00.format(tr.timeElapse/(3600000))).append(":")
		.append(StringUtilities.formatter00.format(((int)(tr.timeElapse-(3600000)*(tr.timeElapse /(3600000)))/(60000)))).append(")");
		sb.append("</div>\n");
		//fila 3		 
		sb.append("<div>\n")
		.append(r.getString(R.string.time_mov)).append(": ")	// tiempo en movimiento
		.append(StringUtilities.formatter00.format((tr.timeElapse-tr.timeNoMov)/(3600000))).append(":")
		.append(StringUtilities.formatter00.format(((int)(tr.timeElapse-tr.timeNoMov-(3600000)*((tr.timeElapse-tr.timeNoMov)/(3600000)))/(60000))))
		.append("\t\t")
		.append(r.getString(R.string.pref_dash_avgspeed)).append(": ")		// velocidad media
		.append(StringUtilities.df1.format(st.veloConverter.convert(tr.avgSpeed))).append(st.unitsVelo)
		.append("</div>\n");
		//fila 4
		sb.append("<div>\n")
		.append(r.getString(R.string.avgspeedMov)).append(": ")				// velocidad media sin paradas	
		.append(StringUtilities.df1.format(st.veloConverter.convert(tr.avgSpeedMov))).append(st.unitsVelo);
		sb.append("\t\t")
		.append(r.getString(R.string.v_max)).append(": ")					//velocidad max
		.append(StringUtilities.df1.format(st.veloConverter.convert(tr.maxSpeed))).append(st.unitsVelo).append("</div>\n");
		//fila 5 altitudes
		
		if((tr.minAlt<Integer.MAX_VALUE && tr.maxAlt>Integer.MIN_VALUE) && (tr.minAlt!=0 && tr.maxAlt!=0)){
			// Altitudes are shown only when both have left their sentinels and neither is exactly
			// zero, so a segment whose min or max is 0 omits the row entirely.
			sb.append("<div>\n")
			.append(r.getString(R.string.alt_min)).append(": ")				// Altitud minima	
			.append((int)(tr.minAlt*st.coefUnitsAlt)).append(st.unitsAlt);
			sb.append("\t\t")			
			.append(r.getString(R.string.alt_max)).append(": ")				//Altitud maxima
			.append((int)(tr.maxAlt*st.coefUnitsAlt)).append(st.unitsAlt).append("</div>\n");		
		}
				
		// fila 5 velocidad vertical
		if (tr.timeDown > 0 && tr.timeUp > 0){						
			sb.append("<div>\n");
			sb.append(r.getString(R.string.velo_up)).append(": ")					//velocidad ascenso
			.append(StringUtilities.df1.format(tr.upAlt*st.coefUnitsAlt*3600000d/(double)tr.timeUp)).append(st.unitsAlt).append("/h");
			sb.append("\t\t");
			sb.append(r.getString(R.string.velo_down)).append(": ")				//velocidad descenso
			.append(StringUtilities.df1.format(tr.downAlt*st.coefUnitsAlt*3600000d/(double)tr.timeDown)).append(st.unitsAlt).append("/h</div>\n");
		}	
		// fila 6 Alt ascend y descemd
		if( tr.upAlt>0 || tr.downAlt>0){
			// The climb and descent row appears when either total is positive, so a flat segment
			// omits it.
			sb.append("<div>\n")
			.append(r.getString(R.string.pref_dash_upalt)).append(": ")				//altura ascenso
			.append((int)(tr.upAlt*st.coefUnitsAlt)).append(st.unitsAlt)			
			.append("\t\t")
			.append(r.getString(R.string.pref_dash_downalt)).append(": ")
			.append((int)(tr.downAlt*st.coefUnitsAlt)).append(st.unitsAlt).append("</div>\n");
		}
		// fila 7		
		if(tr.timeDown > 0 || tr.timeUp > 0){
			// Times are split as in the other variants: whole hours in h, then the leftover
			// milliseconds divided by 60,000 for minutes.
			long h = (tr.timeUp/3600000);
			sb.append("<div>\n");
			sb.append(r.getString(R.string.tiempo_up)).append(": ")
			.append(StringUtilities.formatter00.format(h)).append(":")
			.append(StringUtilities.formatter00.format((tr.timeUp-(3600000)*h)/(60000)));					
			h = (tr.timeDown/3600000);
			sb.append("\t\t").append(r.getString(R.string.tiempo_down)).append(": ")
			.append(StringUtilities.formatter00.format(h)).append(":")
			.append(StringUtilities.formatter00.format((tr.timeDown-(3600000)*h)/(60000))).append("</div>\n");
		}	

		return sb.toString();

	}

	/**
	 * This builds an HTML table of fixed-length intervals for every segment: the header row, a
	 * units row, then one row per interval from Analyzator.analizaTramos.
	 */
	public static String generaStatsPartials(Track tr){
		StringBuilder sb = new StringBuilder();
		AppStatus st = AppStatus.getInstance();
		Resources r = st.getResources();
		double dist = 0;
		String units= null;
		// The unit strings are compared with their leading space. Metric units map to 1000 m
		// intervals, mile, foot and yard units to one mile in metres, and " NM" to one nautical
		// mile. Any other unit leaves dist at 0 and units null.
		if(st.unitsDist.equals(" km") || st.unitsDist.equals(" m")){
			dist = 1000;
			units = " km";
		}else if(st.unitsDist.equals(" mi") || st.unitsDist.equals(" ft") || st.unitsDist.equals(" yd")){
			dist = 1609.344000614692;
			units = " mi";
		}else if(st.unitsDist.equals(" NM")){
			dist = 1852.000001563088;
			units = " NM";
		}
		// Long tracks use coarser intervals: over 1,000 km each row covers 100 units, over 100 km
		// it covers 10, otherwise 1.
		int coef = 1;
		if(tr.distanceTot>1000*1000){
			coef = 100;
		}else if(tr.distanceTot>100*1000){
			coef = 10;
		}
		sb.append("<table border=\"1\">\n");
		sb.append("<tr>\n");
		sb.append("<th>\n").append(r.getString(R.string.dist_t)).append("</th>\n");
		sb.append("<th>\n").append(r.getString(R.string.time_t)).append("</th>\n");
		sb.append("<th>\n").append(r.getString(R.string.pace_t)).append("</th>\n");
		sb.append("<th>\n").append(r.getString(R.string.velo_t)).append("</th>\n");
		sb.append("<th>\n").append(r.getString(R.string.altup_t)).append("</th>\n");
		sb.append("<th>\n").append(r.getString(R.string.altdown_t)).append("</th>\n");
		sb.append("</tr>\n");
		sb.append("<tr>\n");
		sb.append("<td>\n").append(units).append("</td>\n");
		sb.append("<td>\n").append("mm:ss").append("</td>\n");
		sb.append("<td>\n").append(units).append("/h").append("</td>\n");
		sb.append("<td>\n").append(st.unitsVelo).append("</td>\n");
		sb.append("<td>\n").append(st.unitsAlt).append("</td>\n");
		sb.append("<td>\n").append(st.unitsAlt).append("</td>\n");
		sb.append("</tr>\n");


		for(Track.TrackSeg trckSeg : tr.segmentos){
			// Each array describes one interval. val[0] is its distance in metres, val[2] its
			// duration in ms, val[3] a speed passed through the velocity converter, and val[4] and
			// val[5] are printed as the climb and descent columns.
			ArrayList<double[]> res = Analyzator.analizaTramos(trckSeg, dist*coef);
			double acc = 0;
			for(double[] val : res){
				sb.append("<tr>\n");
				// acc restarts at zero for every segment, so the distance column counts from the
				// start of each segment, in display units (acc/dist).
				acc += val[0];
				sb.append("<td>\n").append(StringUtilities.df2.format((acc/dist))).append("</td>\n");
				// Interval time is shown as minutes and seconds. For example, 300,000 ms gives
				// 300,000/60,000 = 5 and a remainder of 0 s, so 05:00.
				sb.append("<td>\n").append(StringUtilities.formatter00.format((long)val[2]/60000)).append(":")
				.append(StringUtilities.formatter00.format(((int)((long)val[2]-60000*((long)val[2]/60000))/1000))).append("</td>\n");
				// This column is interval distance in display units per hour. For example, 1000 m
				// in 300,000 ms with dist 1000 gives 1 / (300,000/3,600,000) = 12.
				sb.append("<td>\n").append(StringUtilities.df2.format((val[0]/dist)/((val[2])/3600000d))).append("</td>\n");				
				sb.append("<td>\n").append(StringUtilities.df2.format(st.veloConverter.convert(val[3]))).append("</td>\n");
				sb.append("<td>\n").append(StringUtilities.df2.format(val[4])).append("</td>\n");
				sb.append("<td>\n").append(StringUtilities.df2.format(val[5])).append("</td>\n");
				sb.append("</tr>\n");
			}			
		}
		sb.append("</table>\n");
		return sb.toString();
	}

	/**
	 * Scans every trackpoint of every segment for the extreme latitudes and longitudes.
	 */
	private static double[] getMaxMinCoord(ArrayList<Track.TrackSeg> segs){
		// The sentinels start far outside any latitude or longitude, so the first point replaces
		// all four.
		double res[] = {Integer.MAX_VALUE,Integer.MAX_VALUE,Integer.MIN_VALUE,Integer.MIN_VALUE};
		for(Track.TrackSeg puntos : segs){
			for (PuntoTrack mp:puntos.trackPoints){
				if(mp.lon > res[MAXLON]) res[MAXLON] = mp.lon;
				if(mp.lat > res[MAXLAT]) res[MAXLAT] = mp.lat;		
				if(mp.lon < res[MINLON]) res[MINLON] = mp.lon;
				if(mp.lat < res[MINLAT]) res[MINLAT] = mp.lat;
			}
		}
		// Any slot still holding a sentinel means no points were seen, and it is reported as 0.0.
		for(int i=0;i<res.length;i++)
			if(res[i] == Integer.MAX_VALUE)
				res[i] = 0.0;
			else if(res[i] == Integer.MIN_VALUE)
				res[i] = 0.0;
		return res;
	}
	/**
	 * The result is the absolute area of the polygon formed by all track points in segment order,
	 * closed back to the first point, in the projection's planar units. Tracks with no points or
	 * with two or fewer points return 0.
	 */
	public static double  calculaArea(Track tl, UtmProjection trans){
		PuntoTrack pt = tl.primerPunto();
		if(pt!=null){
			// The projection is reset to the UTM zone and hemisphere of the first point, but only
			// when either differs, so every point is projected in that single zone.
			int newZone = GdcToUtmConverter.recalculaZona(pt.lon);
			if(trans.getZone() != newZone || trans.isNorth()!= pt.lat>=0) 
				trans.setNorthZone(pt.lat>=0, newZone);			

			double res = 0.0, xy[] = {0.0,0.0};
			int cont = 0;
			for(Track.TrackSeg ts : tl.segmentos) cont +=ts.trackPoints.size();
			// Two or fewer points cannot enclose an area, so the method returns 0 before
			// allocating anything.
			if(cont<=2) return 0.0;
			double x[] = new double[cont+2];
			double y[] = new double[cont+2];
			int i = 0;
			for(Track.TrackSeg ts : tl.segmentos){
				for(PuntoTrack ptm:ts.trackPoints){
					trans.latLonToProj(ptm.lat,ptm.lon,xy);
					x[i] = xy[0];
					y[i] = xy[1];
					i++;
				}
			}

			// The first two points are copied past the end so the i-1 and i+1 neighbours wrap
			// around the closed polygon without index checks.
			x[cont] = x[0];
			y[cont] = y[0];
			x[cont+1] = x[1];
			y[cont+1] = y[1];

			// This is the shoelace sum. For the triangle (0,0), (4,0), (0,3) the padded arrays are
			// x = [0,4,0,0,4] and y = [0,0,3,0,0]. The terms are 4*(3-0), 0*(0-0) and 0*(0-3),
			// giving 12, and halving gives an area of 6. The sign depends on point order, hence
			// Math.abs.
			for (i=1; i<=cont; i++) res = res + x[i] * (y[i+1]- y[i-1]);
			res = res/2.0d;
			return Math.abs(res);
		}else	return 0.0;	
	}


	/**
	 * Copies the file at asset to dest byte for byte, overwriting dest. The input stream is opened
	 * before the try, so a missing source throws before dest is created.
	 */
	public static void copyFile(String asset, String dest) throws IOException{        
		InputStream in = new FileInputStream(asset);
		OutputStream out = null;
		try {
		out = new FileOutputStream(dest);
		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		// The loop ends when read returns -1 at end of stream. Each pass writes exactly the len
		// bytes that were read from the 1024-byte buffer.
		while ((len = in.read(buf)) > 0){
			out.write(buf, 0, len);
		}
		} finally {
			// The nested finally closes the input even when closing the output throws, and also
			// when the output could not be opened at all.
			try {
				if(out != null) out.close();
			} finally {
				in.close();
			}
		}
	}
}
