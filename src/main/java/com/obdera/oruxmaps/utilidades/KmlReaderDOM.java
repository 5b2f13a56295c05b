/*
 * Reads KML data, either from a plain file or from the first .kml entry inside a KMZ zip, and
 * builds a Track or a list of Geocache points with a namespace-aware DOM parser. The public
 * methods open the file, hand the stream to private parsers, return null on any Throwable and
 * close the file in finally. In the track parser, Point placemarks become waypoints, while every
 * placemark with a LineString starts a new segment through anyadeSegmento and fills
 * ruta.trkActual. When reduce is true, extraeKml thins long segments with reduce before returning.
 */
package com.obdera.oruxmaps.utilidades;

import com.obdera.oruxmaps.mapas.Geocache;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.Track;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class KmlReaderDOM {

	/**
	 * Returns null for a missing file, a parse error or a failed root check, because all of these
	 * surface as a Throwable here.
	 */
	public static Track extraeKml(String file, boolean reduce) {
		InputStream is = null;
		Track r = null;
		try {
			is = new FileInputStream(file);
			r = extraeKml(is, file, reduce);
		} catch (Throwable e) {
			r = null;
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
				}
		}
		return r;
	}

	/**
	 * Only the first entry, in the zip's enumeration order, whose name ends in .kml is parsed;
	 * with no such entry the result stays null. Closing the ZipFile also closes the entry stream
	 * it handed out.
	 */
	public static Track extraeKmz(String file, boolean reduce) {
		Track r = null;
		ZipFile zf = null;
		try {
			zf = new ZipFile(file);
			Enumeration<? extends ZipEntry> en = zf.entries();
			ZipEntry zeres = null;
			while (en.hasMoreElements()) {
				ZipEntry ze = en.nextElement();
				// Lowercasing lets an entry such as "DOC.KML" match too.
				if (ze.getName().toLowerCase().endsWith(".kml")) {
					zeres = ze;
					break;
				}
			}
			if (zeres != null) {
				InputStream is = zf.getInputStream(zeres);
				r = extraeKml(is, file, reduce);
			}
		} catch (Throwable e) {
			r = null;
		} finally {
			if (zf != null)
				try {
					zf.close();
				} catch (IOException e) {
				}
		}
		return r;
	}

	private static Track extraeKml(InputStream is, String file, boolean reduce)
			throws Exception {
		// Obtiene una factoría de generadores de documentos DOM
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed so that getLocalName returns "kml" for a namespaced root; otherwise it can return
		// null and the equals call below throws.
		factory.setNamespaceAware(true);
		// Evita resolver entidades externas si el parser lo permite
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}
		// Genera el analizador y lee el documento
		DocumentBuilder parser = factory.newDocumentBuilder();
		Document xml = parser.parse(is);

		// Recupera el nodo raiz
		Element root = xml.getDocumentElement();
		if (root == null)
			throw new Exception();

		Track ruta = new Track();

		String s = root.getLocalName();
		// Any other root name throws, so the public wrapper returns null.
		if (!s.equals("kml"))
			throw new Exception();
		// The search covers all descendants in document order, so the first Document element at
		// any depth is used.
		Element nDocument = (Element) xml.getElementsByTagName("Document")
				.item(0);
		if (nDocument != null) {
			Element n = (Element) nDocument.getElementsByTagName("name")
					.item(0);
			// The first name descendant may belong to a Placemark; it is used only if it is a
			// direct child of Document. Otherwise the name stays empty, even if a direct-child
			// name appears later.
			if (n == null || !n.getParentNode().equals(nDocument) || !n.hasChildNodes())
				ruta.nombre = "";
			else
				ruta.nombre = ((Text) n.getFirstChild()).getNodeValue();
			n = (Element) nDocument.getElementsByTagName("description").item(0);
			if (n == null || !n.getParentNode().equals(nDocument) || !n.hasChildNodes())
				ruta.descripcion = "";
			else
				ruta.descripcion = ((Text) n.getFirstChild()).getNodeValue();
		} else {
			ruta.nombre = "";
			ruta.descripcion = "";
		}
		// Placemarks at any depth, including those inside folders, are visited in document order.
		NodeList nl = root.getElementsByTagName("Placemark");
		int cont = nl.getLength();
		for (int i = 0; i < cont; i++) {
			Element n;
			Element placemark = (Element) nl.item(i);
			// Any Point descendant makes this a waypoint; a placemark that also holds a LineString
			// is handled by both branches.
			if (placemark.getElementsByTagName("Point").getLength() > 0) {
				Element nombreEle = (Element) placemark.getElementsByTagName(
						"name").item(0);
				String nombre = null;
				String descr = null;
				if (nombreEle != null && nombreEle.hasChildNodes()) {
					nombre = ((Text) nombreEle.getFirstChild()).getNodeValue();
				}
				Element nombreEle2 = (Element) placemark
						.getElementsByTagName("description").item(0);
				if (nombreEle2 != null && nombreEle2.hasChildNodes()) {
					descr = ((Text) nombreEle2.getFirstChild()).getNodeValue();
				}
				Element n3 = (Element) placemark.getElementsByTagName(
						"coordinates").item(0);
				// The text must hold exactly lon,lat,alt. For example "-3.7,40.4,650" gives lon
				// -3.7, lat 40.4 and alt 650, while "-3.7,40.4" has length 2 and is skipped.
				String[] coord = ((Text) n3.getFirstChild()).getNodeValue()
						.split(",");
				if (coord.length == 3) {
					try {
						double lon = Double.parseDouble(coord[0]);
						double lat = Double.parseDouble(coord[1]);
						double alt = Double.parseDouble(coord[2]);
						PuntoInteresMapa mp = new PuntoInteresMapa(ruta, 0, 0,
								lon, lat, (float) alt, null, 1, nombre, descr);
						// A value that fails to parse drops only this waypoint.
						ruta.wayPoints.add(mp);
					} catch (Exception e) {
					}
				}

			}
			n = (Element) placemark.getElementsByTagName("LineString").item(0);
			if (n != null) {
				// Called first because the lines below write the name, description and points into
				// ruta.trkActual.
				ruta.anyadeSegmento();
				Element nombreEle = (Element) placemark.getElementsByTagName(
						"name").item(0);
				if (nombreEle != null && nombreEle.hasChildNodes()) {
					ruta.trkActual.name = ((Text) nombreEle.getFirstChild())
							.getNodeValue();
				}
				Element nombreEle2 = (Element) placemark
						.getElementsByTagName("description").item(0);
				if (nombreEle2 != null && nombreEle2.hasChildNodes()) {
					ruta.trkActual.desc = ((Text) nombreEle2.getFirstChild())
							.getNodeValue();
				}
				ArrayList<PuntoTrack> segmento = new ArrayList<PuntoTrack>();
				Element n1 = (Element) n.getElementsByTagName("coordinates")
						.item(0);
				// Tuples are split on single newlines, tabs or spaces after the outer whitespace
				// is trimmed. Doubled separators leave empty strings that fail the length check.
				// For example "1,2,3  4,5,6" gives ["1,2,3","","4,5,6"] and so two points.
				String[] coord = ((Text) n1.getFirstChild()).getNodeValue()
						.trim().split("[\n\t ]");
				int num = coord.length;
				for (int j = 0; j < num; j++) {
					String coord2[] = coord[j].split(",");
					if (coord2.length == 3) {
						try {
							double lon = Double.parseDouble(coord2[0].trim());
							double lat = Double.parseDouble(coord2[1].trim());
							double alt = Double.parseDouble(coord2[2].trim());
							// KML coordinates carry no time, so each point gets timestamp 0.
							PuntoTrack mp = new PuntoTrack(lon, lat,
									(float) alt, 0L);
							segmento.add(mp);
						} catch (Exception e) {
						}
					}
				}
				// Replaces the segment's whole point list with the parsed one.
				ruta.trkActual.trackPoints = segmento;
			}
		}

		// Falls back to the path given with ".kml" or ".KML" removed, so "/sd/ruta.kml" becomes
		// "/sd/ruta". A KMZ path keeps its ".kmz" ending.
		if (ruta.nombre == null || ruta.nombre.length() == 0) {
			ruta.nombre = file.replace(".kml", "").replace(".KML", "");
		}

		PuntoTrack pt = ruta.primerPunto();
		// fechaInicio is set only when the first point has a positive timestamp.
		if (pt != null && pt.time > 0) {
			ruta.fechaInicio = new Date(pt.time);
		}

		if (reduce) {
			ruta = reduce(ruta);
		}
		return ruta;
	}

	/**
	 * Same pattern as extraeKml(String, boolean): null on any failure, and the stream is closed in
	 * finally.
	 */
	public static ArrayList<Geocache> extraeGeos(String file, boolean reduce) {
		InputStream is = null;
		ArrayList<Geocache> r = null;
		try {
			is = new FileInputStream(file);
			r = extraeGeos(is, file, reduce);
		} catch (Throwable e) {
			r = null;
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
				}
		}
		return r;
	}

	private static ArrayList<Geocache> extraeGeos(InputStream is,
			String file, boolean reduce) throws Exception {
		// Obtiene una factoría de generadores de documentos DOM
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Evita resolver entidades externas si el parser lo permite
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}
		// Genera el analizador y lee el documento
		DocumentBuilder parser = factory.newDocumentBuilder();
		Document xml = parser.parse(is);

		// Recupera el nodo raiz
		Element root = xml.getDocumentElement();
		if (root == null)
			throw new Exception();

		ArrayList<Geocache> ruta = new ArrayList<Geocache>();

		String s = root.getLocalName();
		if (!s.equals("kml"))
			throw new Exception();

		// Only placemarks with a Point become Geocache entries, with type 2. LineStrings are
		// ignored here.
		NodeList nl = root.getElementsByTagName("Placemark");
		int cont = nl.getLength();
		for (int i = 0; i < cont; i++) {
			Element placemark = (Element) nl.item(i);
			if (placemark.getElementsByTagName("Point").getLength() > 0) {
				Element nombreEle = (Element) placemark.getElementsByTagName(
						"name").item(0);
				String nombre = null;
				String descr = null;
				if (nombreEle != null && nombreEle.hasChildNodes()) {
					nombre = ((Text) nombreEle.getFirstChild()).getNodeValue();
				}
				Element nombreEle2 = (Element) placemark
						.getElementsByTagName("description").item(0);
				if (nombreEle2 != null && nombreEle2.hasChildNodes()) {
					descr = ((Text) nombreEle2.getFirstChild()).getNodeValue();
				}
				Element n = (Element) placemark.getElementsByTagName(
						"coordinates").item(0);
				String[] coord = ((Text) n.getFirstChild()).getNodeValue()
						.split(",");
				// Unlike the track parser, this has no try, so one bad number aborts the whole
				// file and the wrapper returns null.
				if (coord.length == 3) {
					double lon = Double.parseDouble(coord[0]);
					double lat = Double.parseDouble(coord[1]);
					double alt = Double.parseDouble(coord[2]);
					Geocache mp = new Geocache(null, 0, 0, lon, lat,
							(float) alt, null, 2, nombre, descr, null, null,
							null, null, null);
					ruta.add(mp);
				}

			}
		}

		return ruta;
	}

	/**
	 * Each segment above 4000 points is passed to reducePor2TrackLog with limit 4000, repeatedly.
	 * The loop re-checks arr, the list object read before the calls, and ends once it holds 4000
	 * points or fewer. A null track is returned unchanged.
	 */
	public static Track reduce(Track ruta) {
		if (ruta != null) {
			int l = ruta.segmentos.size();
			for (int k = 0; k < l; k++) {
				ArrayList<PuntoTrack> arr = ruta.segmentos.get(k).trackPoints;
				while (arr.size() > 4000) {
					ruta.reducePor2TrackLog(ruta.segmentos.get(k), 4000);
				}
			}
			return ruta;
		} else {
			return ruta;
		}
	}

}
