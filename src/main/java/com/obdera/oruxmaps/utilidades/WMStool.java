/*
 * Fetches a WMS server's GetCapabilities document (version 1.1.1) over HTTP and parses it with DOM
 * into a MapaUrlManager2.Wms. avalLayers then reads back that object's layer list as names or as
 * titles.
 */
package com.obdera.oruxmaps.utilidades;

import com.obdera.oruxmaps.mapas.MapaUrlManager2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a WMS server's capabilities (the address the user typed).
 */
public class WMStool {

	/**
	 * The server's WMS description: title, version, GetMap address, the first image format and
	 * its named layers. Throws when the capabilities cannot be read.
	 */
	public static MapaUrlManager2.Wms getWms(String url) throws Exception {
		// An address without "?" gets "?" appended, and one with a query gets "&". An address
		// already ending in "?" or "&" is kept as it is.
		String base = url.contains("?") ? url + (url.endsWith("?") || url.endsWith("&") ? "" : "&") : url + "?";
		HttpURLConnection c = (HttpURLConnection) new URL(base + "service=WMS&request=GetCapabilities&version=1.1.1").openConnection();
		c.setConnectTimeout(15000);
		c.setReadTimeout(15000);
		Document doc;
		try (InputStream in = c.getInputStream()) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			doc = f.newDocumentBuilder().parse(in);
		} finally {
			// The connection is closed in finally, even when the fetch or the parse throws.
			c.disconnect();
		}
		Element root = doc.getDocumentElement();
		MapaUrlManager2.Wms wms = new MapaUrlManager2.Wms();
		wms.version = root.getAttribute("version");
		// The stored base keeps its trailing "?" or "&", so request parameters can be appended
		// directly.
		wms.url = base;
		// text takes the first element of that tag in document order at any depth. It gives ""
		// when there is none.
		wms.name = text(root, "Title");
		wms.descr = text(root, "Abstract");
		wms.srs = "EPSG:4326";
		// Takes the first Format anywhere in the document that starts with "image/". When there is
		// none, format is left as the new Wms set it.
		NodeList formats = doc.getElementsByTagName("Format");
		for (int i = 0; i < formats.getLength(); i++) {
			String fm = formats.item(i).getTextContent().trim();
			if (fm.startsWith("image/")) {
				wms.format = fm;
				break;
			}
		}
		// getElementsByTagName also returns nested layers in document order. directText looks only
		// at direct children, so a group layer without its own Name is skipped and is not named by
		// its children.
		NodeList layers = doc.getElementsByTagName("Layer");
		for (int i = 0; i < layers.getLength(); i++) {
			Element l = (Element) layers.item(i);
			String name = directText(l, "Name");
			if (name != null) {
				String title = directText(l, "Title");
				wms.availableLayers.add(new String[]{name, title != null ? title : name});
			}
		}
		return wms;
	}

	/** The layer names (text false) or their titles (text true), in the same order. */
	public static String[] avalLayers(MapaUrlManager2.Wms wms, boolean text) {
		// Each entry holds the name at index 0 and the title at index 1.
		String[] res = new String[wms.availableLayers.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = wms.availableLayers.get(i)[text ? 1 : 0];
		}
		return res;
	}

	private static String text(Element root, String tag) {
		NodeList n = root.getElementsByTagName(tag);
		return n.getLength() > 0 ? n.item(0).getTextContent().trim() : "";
	}

	private static String directText(Element e, String tag) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
				return n.getTextContent().trim();
			}
		}
		return null;
	}
}
