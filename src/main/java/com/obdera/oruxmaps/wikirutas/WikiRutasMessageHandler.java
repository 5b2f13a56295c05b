/*
 * Parses the XML reply to a track upload into a WikiRutasResponse. trataMensaje decodes the text
 * as ISO-8859-1 and builds a namespace-aware DOM. It returns a result only when the root is
 * TrackUploadResponse; any other root gives null. A status of error yields a WikiRutasError, and
 * any other status yields a WikiRutasTrip whose link is built from TrackId, UserId and FileId.
 */
package com.obdera.oruxmaps.wikirutas;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class WikiRutasMessageHandler {
	DocumentBuilder parser;
	private String URL = "http://www.wikirutas.es/api/trackguardado.asp?trackid=%s&userid=%s&fileid=%s";
	private DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	/**
	 * Entity expansion is turned off. DOCTYPE declarations are disallowed where the parser
	 * supports that feature; otherwise that setting is silently skipped.
	 */
	public WikiRutasMessageHandler() throws Exception{
		factory.setNamespaceAware(true);
		factory.setExpandEntityReferences(false);
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// parser does not support this feature
		}
		parser = factory.newDocumentBuilder();
	}

	public WikiRutasResponse trataMensaje(String mensaje) throws Exception{
		Document xml = parser.parse(new ByteArrayInputStream(mensaje.getBytes("ISO-8859-1")));
		Element rts = xml.getDocumentElement(); 
		if (rts==null) throw new Exception();
		// getLocalName relies on the namespace awareness set in the constructor.
		String elem = rts.getLocalName();
		if (elem.equals("TrackUploadResponse")) return gpxCargado(xml);
		return null;
	}

	private WikiRutasResponse gpxCargado(Document xml){
		WikiRutasTrip trip = new WikiRutasTrip();
		WikiRutasResponse trob = trip;
		trip.tipo=WikiRutasTrip.ET_TRIPCREATION;
		//error
		String status = xml.getDocumentElement().getAttribute("status");
		if ("error".equals(status)) return gpxError(xml);
		// success
		Element idnode = (Element)(xml.getElementsByTagName("TrackId").item(0));
		// Each of the three elements must exist and have text as its first child, or this throws.
		String id = ((Text)idnode.getFirstChild()).getNodeValue();
		Element usernode = (Element)(xml.getElementsByTagName("UserId").item(0));
		String userid = ((Text)usernode.getFirstChild()).getNodeValue();
		Element fileidnode = (Element)(xml.getElementsByTagName("FileId").item(0));
		String fileid = ((Text)fileidnode.getFirstChild()).getNodeValue();
		
		trip.id = id;
		trip.url_show = String.format(URL, id, userid, fileid);		
		return trob;
	}
	
	private WikiRutasResponse gpxError(Document xml){
		StringBuffer sb = new StringBuffer();
		WikiRutasError ev = new WikiRutasError();
		ev.tipo=WikiRutasError.ET_ERROR;
		NodeList nod = xml.getElementsByTagName("message");
		if (nod!=null) {
			int cont = nod.getLength();
			// Each message text is followed by ". ", so the messages a and b give "a. b. ".
			for (int i=0; i<cont;i++) {
				Element elm = (Element) nod.item(i);
				String idmsg = ((Text)elm.getFirstChild()).getNodeValue();
				sb.append(idmsg).append(". ");
			}
		}		
		ev.msg = sb.toString();
		return ev;		
	}
}
