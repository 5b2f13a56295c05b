/*
 * Parses a .loc waypoint file into Geocache objects with a namespace-aware DOM parser. The root
 * must be named loc, and each waypoint element is read for its name and id, type, coord lon/lat
 * and link. The public method returns null on any file or parse failure, while an error inside one
 * waypoint is logged and only that waypoint is dropped.
 */
package com.obdera.oruxmaps.utilidades;

import android.util.Log;

import com.obdera.oruxmaps.mapas.Geocache;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class LocReaderDOM {

	/**
	 * Returns null when the file can't be opened, the XML doesn't parse or the root isn't loc; the
	 * stream is closed in finally.
	 */
	public static ArrayList<Geocache> extraeLoc(String file, boolean reduce) {
		InputStream is = null;
		ArrayList<Geocache> r = null;
		try {
			is = new FileInputStream(file);
			r = extraeLoc(is, file, reduce);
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

	private static ArrayList<Geocache> extraeLoc(InputStream is,
			String file, boolean reduce) throws Exception {
		// Obtiene una factoría de generadores de documentos DOM
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Evita resolver entidades externas si el parser lo permite
		try {
			// Unsupported features are ignored so that parsing still goes ahead.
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

		String s = root.getLocalName();
		// Any other root local name throws, so the wrapper returns null.
		if (!s.equals("loc"))
			throw new Exception();

		NodeList nl = root.getElementsByTagName("waypoint");
		int cont = nl.getLength();
		// The capacity is only a hint; waypoints that fail are skipped, so the list can end up
		// shorter.
		ArrayList<Geocache> ruta = new ArrayList<Geocache>(cont);
		for (int i = 0; i < cont; i++) {
			// Defaults are reset for each waypoint. descr is never filled from the file, so it
			// stays empty.
			String nombre = "";
			String descr = "";
			String id = "";
			String link = "";
			String nombreLink = "";
			int tipo = 0;
			try {
				Element n = (Element) nl.item(i);		

				Element elemento = (Element) n.getElementsByTagName("name")
						.item(0);
				if (elemento != null) {
					if (elemento.hasChildNodes()) {
						nombre = ((Text) elemento.getFirstChild()).getNodeValue();
					}
					// The id comes from the name element's id attribute, which is "" when absent.
					id = elemento.getAttribute("id");
				}

				Element elemento1 = (Element) n.getElementsByTagName("type")
						.item(0);
				if (elemento1 != null) {
					if (elemento1.hasChildNodes()) {
						String type = ((Text) elemento1.getFirstChild())
								.getNodeValue();
						// "Geocache" in any case gives type 2, any other non-empty type text gives
						// 1, and a missing or empty type element leaves 0.
						if (type.equalsIgnoreCase("Geocache")) {
							tipo = 2;
						} else {
							tipo = 1;
						}
					}
				}
				Element elemento2 = (Element) n.getElementsByTagName("coord")
						.item(0);
				// A missing coord element throws NullPointerException, and a missing attribute
				// gives "", which fails to parse. Both are caught below and skip this waypoint.
				// Altitude is fixed at 0.
				double lon = Double.parseDouble(elemento2.getAttribute("lon"));
				double lat = Double.parseDouble(elemento2.getAttribute("lat"));

				Element elemento3 = (Element) n.getElementsByTagName("link")
						.item(0);
				if (elemento3 != null) {
					if (elemento3.hasChildNodes()) {
						link = ((Text) elemento3.getFirstChild()).getNodeValue();
						// The link's display text is read only when the link element has content.
						nombreLink = elemento3.getAttribute("text");
					}
				}

				Geocache mp = new Geocache(null, 0, 0, lon, lat,
						0.0F, null, tipo, nombre, descr, id,
						nombreLink, link, null, null);
				ruta.add(mp);
			} catch (Exception e) {
				// nombre holds whatever was read before the failure, possibly "".
				Log.w("oruxmaps-->", "error reading geocache: " + nombre);
			}
		}
		return ruta;
	}
}
