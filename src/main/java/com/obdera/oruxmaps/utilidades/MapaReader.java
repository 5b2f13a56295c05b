/*
 * Builds a MapaRaiz description of an offline map from a file on disk, choosing the reader from
 * the TIPO_MAPAS value passed to extrae. OTRK files are XML calibrations whose versionCode picks a
 * layout: 2.0 gives one layer, 2.1 one layer or one per subdirectory, 3.0 one per nested
 * MapCalibration. Every OTRK layout is filled through extraeV2, which writes into mc.capasMapa at
 * a given index, so each Mapa must be in place before that call. RMAP files are calibrated from
 * their text header and get one layer per zoom level, while mapsforge MAP and Garmin IMG files get
 * layers built from their bounding boxes. The RMAP reader and the OTRK layouts report failure by
 * throwing; the MAP and IMG readers return null when the file cannot be opened or read.
 */
package com.obdera.oruxmaps.utilidades;

import android.graphics.Rect;
import android.util.Log;

import com.obdera.oruxmaps.geoloc.DatumFactory;
import com.obdera.oruxmaps.geoloc.ProjectionAdmin;
import com.obdera.oruxmaps.geoloc.projection.UtmProjection;
import com.obdera.oruxmaps.mapas.CMapDownloader;
import com.obdera.oruxmaps.mapas.CalibradorMapa;
import com.obdera.oruxmaps.mapas.MapDownloaderOsm;
import com.obdera.oruxmaps.mapas.Mapa;
import com.obdera.oruxmaps.mapas.MapaOruxMaps;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.MapaUrlManager2;
import com.obdera.oruxmaps.mapas.PuntoCalibracionMapa;
import com.obdera.oruxmaps.mapas.PuntoMapa;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.free.garminimg.CoordUtils;
import org.free.garminimg.ImgFilesBag;
import org.mapsforge.map.reader.header.FileOpenResult;
import org.mapsforge.map.reader.header.MapFileInfo;
import org.mapsforge_old.android.maps.MapDatabase;
import org.mapsforge_old.android.maps.MapViewMode;
import org.mapsforge_old.android.maps.MapDatabase;
import org.mapsforge_old.android.maps.MapViewMode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class MapaReader {
	
	/**
	 * Log tag for this class, used when an RMAP projection is rejected.
	 */
	private static final String TAG = "oruxmaps--" + MapaReader.class.getSimpleName() + "-->";
	
	/**
	 * Map file kinds accepted by extrae; NO_MAP matches no branch there, so it yields null.
	 */
	public enum TIPO_MAPAS {NO_MAP, OTRK, RMAP, MAP, IMG};
	

	/**
	 * Dispatches on tipo; for OTRK, the XML root must be an element named OruxTracker (local name,
	 * since the parser is namespace aware), otherwise a plain Exception is thrown.
	 */
	public static MapaRaiz extrae(File file, TIPO_MAPAS tipo) throws Exception  {
		MapaRaiz mc = null;
		if (tipo == TIPO_MAPAS.OTRK ) {
			DocumentBuilder builder;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			builder = factory.newDocumentBuilder();
			Document document = builder.parse(file);
			Element root = document.getDocumentElement();
	        if (root == null) throw new Exception();
	        mc = new MapaRaiz();
	        if (!root.getLocalName().equals("OruxTracker")) throw new Exception();
			// An absent versionCode gives an empty string, which matches no version below and ends
			// in the exception.
			mc.calVersion = root.getAttribute("versionCode");
            extraePpal(file, root, mc);
            if (mc.calVersion.equals("2.0")) {
            	mc.capasMapa = new Mapa[1];
            	mc.capasMapa[0] = new Mapa();
            	extraeV2(file.getParentFile(), document.getDocumentElement(), mc, 0);
            } else if (mc.calVersion.equals("2.1"))  {
            	extraeV21(file.getParentFile(), document.getDocumentElement(), mc,builder);
            } else if (mc.calVersion.equals("3.0") || mc.calVersion.equals("3.0c")) {
            	extraeV3(file.getParentFile(), document, mc, builder);
            } else throw new Exception();
            // Puts layers in ascending nivelCapa order; this matters for 2.1, where layer order
            // comes from directory listing order. In the 2.0 branch nivelCapa is never read from
            // the file.
            Arrays.sort(mc.capasMapa, new Comparator<Mapa>() {
				@Override
				public int compare(Mapa object1, Mapa object2) {
					return object1.nivelCapa-object2.nivelCapa;
				}
		    });
            mc.dirMap = file.getParent()+File.separator;
		} else if (tipo == TIPO_MAPAS.RMAP) {
			mc = extraeImp(file);
		} else if (tipo == TIPO_MAPAS.MAP) {
			mc = extraeMap(file);
		} else if (tipo == TIPO_MAPAS.IMG) {
			mc = extraeImg(file);
		}
		return mc;
	}

	/**
	 * Reads a 3.0 calibration in which one outer MapCalibration holds one nested MapCalibration
	 * per layer; capaInicio comes from the outer element's layerLevel.
	 */
	private static void extraeV3(File dir, Document document, MapaRaiz mc, DocumentBuilder builder) throws Exception  {
        Element mapName = (Element)document.getElementsByTagName("MapName").item(0);
        mc.mapName = ((org.w3c.dom.Text)mapName.getFirstChild()).getNodeValue();
        Element elemTmp = (Element)document.getElementsByTagName("MapCalibration").item(0);
        mc.tieneCapas = true;
        mc.capaInicio = Integer.parseInt(elemTmp.getAttribute("layerLevel"));
        NodeList calList = elemTmp.getElementsByTagName("MapCalibration");
        int calLength = calList.getLength();
        int iniList = 0;
        // The outer element is dropped from the list if it appears first, so only nested
        // calibrations become layers; with no nested ones the layer array is empty.
        if (calLength>0 && calList.item(0)==elemTmp) {
        	iniList = 1;
        }
        mc.capasMapa = new Mapa[calLength-iniList];
        for (int i=0;i<calLength-iniList;i++) {
        	mc.capasMapa[i] = new Mapa();
        	elemTmp = (Element) calList.item(i+iniList);
        	// Each nested element is passed as the root to extraeV2, so tag lookups stay inside
        	// that layer; layer 0 also supplies datum, projection and tile extension.
        	extraeV2(dir, elemTmp, mc, i);
        	mc.capasMapa[i].nivelCapa = Integer.parseInt(elemTmp.getAttribute("layerLevel"));
        }
		
	}
	
	/**
	 * Reads a 2.1 calibration: with layers="true" every subdirectory of the map directory is one
	 * layer described by its own file, otherwise the root file itself describes a single layer.
	 */
	private static void extraeV21(File dir, Element rootElement, MapaRaiz mc, DocumentBuilder builder) throws Exception {
		Element elemTmp = (Element)rootElement.getElementsByTagName("MapCalibration").item(0);
		if (elemTmp.getAttribute("layers").equals("true")) {
			mc.tieneCapas = true;
			mc.capaInicio = Integer.parseInt(elemTmp.getAttribute("layerLevel"));
			File[] lista = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            mc.capasMapa = new Mapa[lista.length];
            for (int i=0;i<lista.length;i++) {
            	// Takes the first file whose name ends in otrk2.xml, ignoring case; a subdirectory
            	// without one makes the [0] index throw.
            	File otrk = lista[i].listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						return pathname.toString().toLowerCase().endsWith("otrk2.xml");
					}
				})[0];
				// Layer order here follows listFiles, which is unspecified; extrae sorts
				// afterwards by nivelCapa.
				mc.capasMapa[i] = extraeV21interno(otrk, builder, mc, i);
            }
		} else {
			mc.capasMapa = new Mapa[1];
			mc.capasMapa[0] = new Mapa();
			extraeV2(dir, rootElement, mc, 0);
			mc.capasMapa[0].nivelCapa = Integer.parseInt(elemTmp.getAttribute("layerLevel")); 
		}
		
	}

	/**
	 * Parses one layer file of a 2.1 map with the shared builder and returns its layer, whose
	 * level is the layerLevel of the file's first MapCalibration.
	 */
	private static Mapa extraeV21interno(File file, DocumentBuilder builder, MapaRaiz mr, int indice) throws Exception {
        Document document;
        document = builder.parse(file);
        Element root = document.getDocumentElement();
        if (root == null) throw new Exception();
        Mapa mc = new Mapa();
        if (!root.getLocalName().equals("OruxTracker")) throw new Exception();
        // Must precede extraeV2, which writes through mr.capasMapa[indice] and would fail on an
        // empty slot.
        mr.capasMapa[indice] = mc;
        extraeV2(file.getParentFile(), root, mr, indice);
    	Element element = (Element)document.getElementsByTagName("MapCalibration").item(0);
        mc.nivelCapa =Integer.parseInt( ((Element)document.getElementsByTagName("MapCalibration").item(0)).getAttribute("layerLevel"));
        return mc;
	}

	/**
	 * Here dir is the calibration file itself, so dirMap becomes its parent directory plus a
	 * separator; mapName is the text of the first MapName element.
	 */
	private static void extraePpal(File dir, Element rootElement, MapaRaiz mc) {
		mc.dirMap = dir.getParent().toString()+File.separator;
        Element mapName = (Element)rootElement.getElementsByTagName("MapName").item(0);
        mc.mapName = ((org.w3c.dom.Text)mapName.getFirstChild()).getNodeValue();
	}
	
	/**
	 * Fills layer indice from one calibration element: pixel size from MapDimensions, limites as
	 * minLat, maxLat, minLon, maxLon from MapBounds, tile grid from MapChunks.
	 */
	private static void extraeV2(File dir, Element rootElement, MapaRaiz mc, int indice) {
        Element mapDim = (Element)rootElement.getElementsByTagName("MapDimensions").item(0);
        mc.capasMapa[indice].altoPuntosCalibracion = Integer.parseInt(mapDim.getAttribute("height"));
        mc.capasMapa[indice].anchoPuntosCalibracion = Integer.parseInt(mapDim.getAttribute("width"));
        Element mapBounds = (Element)rootElement.getElementsByTagName("MapBounds").item(0);
        mc.capasMapa[indice].limites[0] = Double.parseDouble(mapBounds.getAttribute("minLat"));
        mc.capasMapa[indice].limites[1] = Double.parseDouble(mapBounds.getAttribute("maxLat"));
        mc.capasMapa[indice].limites[2] = Double.parseDouble(mapBounds.getAttribute("minLon"));
        mc.capasMapa[indice].limites[3] = Double.parseDouble(mapBounds.getAttribute("maxLon"));
        // Exactly the first four CalibrationPoint elements are read, and each is placed by its
        // corner attribute at the matching pixel corner of the map.
        NodeList rlt = rootElement.getElementsByTagName("CalibrationPoint");   
        for (int i=0;i<4;i++) {
	        String corner;
	        PuntoMapa mcp;
	        corner = ( (Element) rlt.item(i)).getAttribute("corner");
	        mcp = new PuntoMapa();
	        mcp.lat = Double.parseDouble(((Element) rlt.item(i)).getAttribute("lat"));
	        mcp.lon = Double.parseDouble(((Element) rlt.item(i)).getAttribute("lon"));
	        // Slot order is 0 top left, 1 bottom right, 2 top right, 3 bottom left; for a 4000 by
	        // 3000 map, BR sits at x 4000, y 3000.
	        if (corner.equals("TL")) {
	        	mcp.x = 0;
	        	mcp.y =0;
	        	mc.capasMapa[indice].puntos[0] = mcp;
	        } else if(corner.equals("BR")) {
	        	mcp.x = mc.capasMapa[indice].anchoPuntosCalibracion;
	        	mcp.y = mc.capasMapa[indice].altoPuntosCalibracion;
	        	mc.capasMapa[indice].puntos[1] = mcp;
	        } else if(corner.equals("TR")) {
	        	mcp.x = mc.capasMapa[indice].anchoPuntosCalibracion;
	        	mcp.y =0;
	        	mc.capasMapa[indice].puntos[2] = mcp;
	        } else {
	        	mcp.x = 0;
	        	mcp.y =mc.capasMapa[indice].altoPuntosCalibracion;
	        	mc.capasMapa[indice].puntos[3] = mcp;
	        }	        
        }
        Element mapChunks = (Element)rootElement.getElementsByTagName("MapChunks").item(0);
        mc.capasMapa[indice].numeroImagenesX = Integer.parseInt(mapChunks.getAttribute("xMax"));
        mc.capasMapa[indice].numeroImagenesY = Integer.parseInt(mapChunks.getAttribute("yMax"));
        mc.capasMapa[indice].anchoImagen = Integer.parseInt(mapChunks.getAttribute("img_width"));
        mc.capasMapa[indice].altoImagen =Integer.parseInt(mapChunks.getAttribute("img_height"));
        if (indice==0) { //propios de cada mapa
	        mc.datum = mapChunks.getAttribute("datum");
	        mc.projection = mapChunks.getAttribute("projection");
	        mc.projectionData = "";
	        Element mapName = (Element)rootElement.getElementsByTagName("MapName").item(0);
	        String nombre = ((org.w3c.dom.Text)mapName.getFirstChild()).getNodeValue();
	        // Tiles are taken as .omc2 if the first tile name_0_0.omc2 exists either beside the
	        // calibration or under its set subdirectory; otherwise .jpg is assumed.
	        File imag1 = new File(dir,nombre+"_0_0.omc2");
	        File imag2 = new File(dir,"set/"+nombre+"_0_0.omc2");
	        if (imag1.exists() || imag2.exists()) mc.extensionFicheroImagen = ".omc2";
	        else mc.extensionFicheroImagen = ".jpg";
        }
	} 
	
	/**
	 * Reads an RMAP file: the header text gives projection, datum, bitmap size and calibration
	 * points, and the file's zoom level table gives one layer per level.
	 */
	private static MapaRaiz extraeImp(File f) throws Exception {
		CMapDownloader.RmapFile md;
		try {
			md = new CMapDownloader.RmapFile(f);
		} catch (FileNotFoundException e) {
			throw new Exception("file not found");
		} catch (IOException e) {
			throw new Exception("error reading map file");
		}
		if (md.mapInfo==null) {
			throw new Exception("file with no map info");
		}
		MapaRaiz res = new MapaRaiz();
		MapaOruxMaps mapa = new MapaOruxMaps();
		// Header lines are split on CRLF; a file using bare LF line ends comes through as a single
		// line.
		String[] cad = md.mapInfo.split("\r\n");
		int i;
		for (i=0;i<cad.length;i++) {
			String s = cad[i];
			if (s.startsWith("Projection")) {
				// Field 1 is the projection name, defaulting to Lat/Long when missing, and fields
				// 2 onward are rejoined as its parameters; "Projection,Name,a,b" gives name "Name"
				// and data "a,b".
				String[] sss = s.split(",");
				String data = null;
		    	if (sss.length>2) {
		    		data="";
			    	for (int j=2;j<sss.length;j++) {
			    		data+=sss[j].trim()+",";
			    	}
			    	data = data.substring(0,data.length()-1);
		    	}
		    		
				mapa.proyeccion = ProjectionAdmin.determinaProjection(sss.length>1?sss[1].trim():"Lat/Long", data,0);
		    	mapa.proyeccionData = data;
		    	
		    	// A zero projection code from determinaProjection is treated as unsupported, and
		    	// the header is logged before throwing.
		    	if (mapa.proyeccion==0) {
					Log.e(TAG,md.mapInfo);
		    		throw new Exception("projection not supported");
		    	}
			} else if (s.startsWith("Datum")) {
				mapa.datum = DatumFactory.determinaDatum(s.split("=")[1].trim());
		    	if (mapa.datum==-1) throw new Exception("datum not supported:"+s.split("=")[1]);
		    } else if (s.startsWith("BitmapWidth")) {
		    	mapa.anchoImagen = (int) Double.parseDouble(s.split("=")[1]);
		    } else if (s.startsWith("BitmapHeight")) {
		    	mapa.altoImagen = (int) Double.parseDouble(s.split("=")[1]);
			} else if (s.startsWith("<Calibration>")) {
				int j=i;
				while (j<cad.length) {
					String ss = cad[j];
			    	if (ss.startsWith("P")) {
			    		// A point line holds x,y,tag,a,b after "="; a three-character tag is a
			    		// two-character grid zone plus a band letter, making a,b easting and
			    		// northing, otherwise a,b are longitude and latitude.
			    		String[] sss = ss.split("=")[1].split(",");
			    		PuntoCalibracionMapa p = new PuntoCalibracionMapa();
			    		p.x = (int) Double.parseDouble(sss[0]);
			    		p.y = (int) Double.parseDouble(sss[1]);
			    		p.letra = sss[2];
			    		if (p.letra == null || p.letra.length()!=3) {
			    			p.xLon = Double.parseDouble(sss[3]);
			    			p.yLat = Double.parseDouble(sss[4]);
			    			p.northing = p.yLat>=0;
			    		} else {
			    			p.grid = sss[2].substring(0,2);
			    			p.letra = sss[2].substring(2);
			    			p.northing = UtmProjection.isLetterNorth(p.letra.charAt(0));
			    			p.xEast = Double.parseDouble(sss[3]);
			    			p.yNorth = Double.parseDouble(sss[4]);
			    		}
			    		mapa.puntosCalUser.add(p);
			    	} else if (ss.startsWith("</Calibration>")) {
			    		break;
			    	}
			    	j++;
				}
				break;
			}
		}
		
		// ProjectionAdmin.parametriza may replace the projection parameters using the user points,
		// which is why this runs after the whole header is read.
		mapa.proyeccionData = ProjectionAdmin.parametriza(mapa.proyeccion,mapa.proyeccionData, mapa.puntosCalUser);
		
		// The first user point chooses the calibration: a NaN longitude selects grid calibration,
		// anything else geographic; with no points at all, get(0) throws.
		if (Double.isNaN(mapa.puntosCalUser.get(0).xLon)) CalibradorMapa.calibraWGS84Grid(mapa);
		else CalibradorMapa.calibraWGS84Geo(mapa);
		
		// one layer per zoom level, each halving the calibration coordinates
		res.calVersion = "3.8";
		res.capasMapa = new Mapa[md.zoomLevels.length];
		int capa;
		int coef = 0;
		for (i=0;i<md.zoomLevels.length;i++) {
			// The first zoom level in the file goes to the last slot; with three levels, i=0 fills
			// slot 2 at full pixel coordinates and i=2 fills slot 0 with coordinates shifted right
			// by 2, a quarter.
			capa = md.zoomLevels.length-i-1;
			res.capasMapa[capa] = new Mapa();
        	res.capasMapa[capa].altoImagen = md.tileHeight;
        	res.capasMapa[capa].altoPuntosCalibracion = md.zoomLevels[i].height;
        	res.capasMapa[capa].anchoImagen = md.tileWidth;
        	res.capasMapa[capa].anchoPuntosCalibracion = md.zoomLevels[i].width;
        	// Levels count down from the calibrated map's nivelZoom, so slot order is also
        	// ascending nivelCapa.
        	res.capasMapa[capa].nivelCapa = mapa.nivelZoom-i;
        	res.capasMapa[capa].numeroImagenesX = md.zoomLevels[i].xTiles;
        	res.capasMapa[capa].numeroImagenesY = md.zoomLevels[i].yTiles;
        	res.capasMapa[capa].puntos[0] = new PuntoMapa((mapa.puntosCalibracionFinales[0].x>>coef), (mapa.puntosCalibracionFinales[0].y>>coef),
        			mapa.puntosCalibracionFinales[0].xLon, mapa.puntosCalibracionFinales[0].yLat, 0);
        	res.capasMapa[capa].puntos[1] = new PuntoMapa((mapa.puntosCalibracionFinales[1].x>>coef), (mapa.puntosCalibracionFinales[1].y>>coef),
        			mapa.puntosCalibracionFinales[1].xLon, mapa.puntosCalibracionFinales[1].yLat, 0);
        	res.capasMapa[capa].puntos[2] = new PuntoMapa((mapa.puntosCalibracionFinales[2].x>>coef), (mapa.puntosCalibracionFinales[2].y>>coef),
        			mapa.puntosCalibracionFinales[2].xLon, mapa.puntosCalibracionFinales[2].yLat, 0);
        	res.capasMapa[capa].puntos[3] = new PuntoMapa((mapa.puntosCalibracionFinales[3].x>>coef), (mapa.puntosCalibracionFinales[3].y>>coef),
        			mapa.puntosCalibracionFinales[3].xLon, mapa.puntosCalibracionFinales[3].yLat, 0);
        	coef ++;
		}
		
		res.dirMap = f.getAbsolutePath();
		res.downloadable = true;
		// Drops the last five characters of the name, the length of the .rmap extension.
		res.mapName = f.getName().substring(0,f.getName().length()-5);
		res.online = false;
		res.projection = ProjectionAdmin.PROJECTIONS_NAME[mapa.proyeccion];
		// Any projection parameters are appended to the name after a comma, and kept separately in
		// projectionData too.
		if (mapa.proyeccionData!=null && mapa.proyeccionData.length()>0) res.projection +=","+mapa.proyeccionData;
		res.projectionData = mapa.proyeccionData; 
		res.tieneCapas = true;
		
		return res;
	}
	


	/**
	 * Reads a mapsforge vector map: the old-format check is tried first, then the newer reader; a
	 * file that neither accepts gives null.
	 */
	private static MapaRaiz extraeMap(File file) {
		String cal;
		Rect rect;
		if (MapDatabase.isValidMapFile(file.getAbsolutePath())) {
			cal = "3.9";
			MapDownloaderOsm.MapDownloaderOsmDirector.MyMapTileProvider r = MapDownloaderOsm.MapDownloaderOsmDirector.getMapDownloaderOsmDirector(null, MapViewMode.CANVAS_RENDERER);
			r.setMapFile(file.getAbsolutePath());
			rect = r.getMapDatabase().getMapBoundary();	
			// Swaps top and bottom of the old boundary so the loop below can read top as the
			// maximum latitude, the order the other branch builds directly.
			int bottom = rect.top;
			rect.top = rect.bottom;
			rect.bottom = bottom;
			r.destroy();
		} else {
			org.mapsforge.map.reader.MapDatabase mdb= new org.mapsforge.map.reader.MapDatabase();
			FileOpenResult fideResult = mdb.openFile(file);
			if (fideResult!= FileOpenResult.SUCCESS) {
				mdb.closeFile();
				return null;
			}
			cal = "3.9b";
			MapFileInfo mi = mdb.getMapFileInfo();
			// Bounds are kept in microdegrees as a Rect, with the int cast truncating: 40.5
			// degrees becomes 40500000 and is divided back by 1e6 below.
			rect = new Rect((int) (mi.boundingBox.minLongitude * 1e6), (int) (mi.boundingBox.maxLatitude * 1e6)
					, (int) (mi.boundingBox.maxLongitude * 1e6), (int) (mi.boundingBox.minLatitude * 1e6));
			mdb.closeFile();
		}
		
		
		String name = file.getName();
		// Drops four characters, the length of the .map extension, for the map name.
		name = name.substring(0,name.length()-4);
		// Builds a spherical Mercator layer set for zoom 0 to 20 and then overwrites each layer's
		// limits with the file's own bounds.
		MapaRaiz mr = MapaUrlManager2.getMapaUrlManager2()
				.mapaUrlBuilder(name, 0, null, null, 0, 20, MapaUrlManager2.MAP_TYPE.MERCATORESFERICA);
		mr.calVersion = cal;
		mr.online = false;
		mr.dirMap = file.getAbsolutePath();
		mr.tipoMapa = MapViewMode.CANVAS_RENDERER.toString();
		
		for(Mapa m:mr.capasMapa) {
			m.trueLimits = true;
			m.limites[1] = rect.top/1e6;
			m.limites[3] = rect.right/1e6;
			m.limites[0] = rect.bottom/1e6;
			m.limites[2] = rect.left/1e6;
		}
		return mr;
	}
	
	/**
	 * Reads a Garmin IMG file into a square spherical layer set; an IOException ends with null.
	 */
	private static MapaRaiz extraeImg(File file)  {
		MapaRaiz res = null;
		int minLon, maxLon, minLat, maxLat;
		double minLon_, maxLon_, minLat_, maxLat_;
		int TILE_S = 512;
		try {
			ImgFilesBag bag = new ImgFilesBag();
			bag.addFile(file, false, null);
			maxLat = bag.getMaxLatitude();
			minLat = bag.getMinLatitude();
			maxLon = bag.getMaxLongitude();
			minLon = bag.getMinLongitude();
			// Garmin integer coordinates are converted to degrees before any spans are computed.
			maxLat_ = CoordUtils.toWGS84(maxLat); minLat_ = CoordUtils.toWGS84(minLat);
			maxLon_ = CoordUtils.toWGS84(maxLon); minLon_ = CoordUtils.toWGS84(minLon);
			
			double incLat_ = maxLat_-minLat_, incLon_ = maxLon_-minLon_;
			// the layer limits keep the real bounds, the calibration uses a square area
			double limMaxLon_ = maxLon_, limMinLat_ = minLat_;
			// Stretches the shorter span to match the longer one; with a latitude span of 2 and a
			// longitude span of 1, maxLon_ becomes minLon_ + 2.
			if (incLat_>incLon_) {
				maxLon_ = minLon_+incLat_;
			} else {
				minLat_ = maxLat_-incLon_;
			}
			// mp[1] is the first layer level and mp[0] a pixel multiplier; layers run from level
			// mp[1] to 20, so mp[1] = 10 gives 11 layers.
			int[] mp = bag.getAproxGMapslevel();
			res = new MapaRaiz();

			res.calVersion = "4.1";
			res.capasMapa = new Mapa[21-mp[1]];
			int capa;
			for(int i=0;i<res.capasMapa.length;i++) {
				capa = i;
				res.capasMapa[capa] = new Mapa();
	        	res.capasMapa[capa].altoImagen = TILE_S;
	        	// Each layer doubles the side in pixels; with mp[0] = 2, layer 3 is (512 << 3) * 2
	        	// = 8192 pixels, 16 tiles per side.
	        	res.capasMapa[capa].altoPuntosCalibracion = (TILE_S<<capa)*mp[0];
	        	res.capasMapa[capa].anchoImagen = TILE_S;
	        	res.capasMapa[capa].anchoPuntosCalibracion = res.capasMapa[capa].altoPuntosCalibracion;
	        	res.capasMapa[capa].nivelCapa = mp[1]+i;
	        	res.capasMapa[capa].numeroImagenesX = res.capasMapa[capa].altoPuntosCalibracion/TILE_S;
	        	res.capasMapa[capa].numeroImagenesY = res.capasMapa[capa].numeroImagenesX;
	        	// Corner slots follow the extraeV2 order: top left, bottom right, top right,
	        	// bottom left, all on the squared area.
	        	res.capasMapa[capa].puntos[0] = new PuntoMapa(0, 0,
	        			minLon_, maxLat_, 0);
	        	res.capasMapa[capa].puntos[1] = new PuntoMapa(res.capasMapa[capa].altoPuntosCalibracion, res.capasMapa[capa].altoPuntosCalibracion,
	        			maxLon_, minLat_, 0);
	        	res.capasMapa[capa].puntos[2] = new PuntoMapa(res.capasMapa[capa].altoPuntosCalibracion, 0,
	        			maxLon_, maxLat_, 0);
	        	res.capasMapa[capa].puntos[3] = new PuntoMapa(0, res.capasMapa[capa].altoPuntosCalibracion,
	        			minLon_, minLat_, 0);
			}
			res.datum = DatumFactory.defaultDatum.datum;
			res.dirMap = file.getAbsolutePath();
			res.downloadable = false;
			res.mapName = file.getName().substring(0,file.getName().length()-4);
			res.online = false;
			res.projection = "GarminLatLon";
			res.tieneCapas = true;
			for(Mapa m:res.capasMapa) {
				m.trueLimits = true;
				m.limites[1] = maxLat_;
				m.limites[3] = limMaxLon_;
				m.limites[0] = limMinLat_;
				m.limites[2] = minLon_;
			}
			// Releases the IMG data once the bounds and levels are read; the layer description
			// keeps only the file path.
			bag.clear();
		} catch (IOException e) { /* unreadable file */ }
		return res;
	}

	
}
