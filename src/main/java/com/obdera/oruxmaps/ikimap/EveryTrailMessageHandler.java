/*
 * Turns an Ikimap XML answer string into a login or trip result. The DOM parser is built once and
 * reused, and the root tag decides which result type is filled.
 */
package com.obdera.oruxmaps.ikimap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Parses the XML answers of the Ikimap API: &lt;etUserLoginResponse status=".."&gt; with
 * &lt;userID&gt;, and &lt;etTripCreateResponse status=".."&gt; with &lt;tripID&gt;; a status of
 * "error" carries &lt;error&gt; texts. Any other document gives null.
 */
public class EveryTrailMessageHandler {
	private final DocumentBuilder parser;

	public EveryTrailMessageHandler() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		try {
			// Forbids DOCTYPE declarations where the parser supports it; otherwise construction
			// goes on without that feature.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// parser does not support this feature
		}
		parser = factory.newDocumentBuilder();
	}

	public EveryTrailResponse trataMensaje(String mensaje) throws Exception {
		// Malformed XML makes parse throw.
		Document xml = parser.parse(new ByteArrayInputStream(mensaje.getBytes(StandardCharsets.UTF_8)));
		Element root = xml.getDocumentElement();
		if (root == null) throw new Exception("empty answer");
		// An absent status attribute reads as "", so only an exact "error" clears ok.
		boolean ok = !"error".equals(root.getAttribute("status"));
		switch (root.getTagName()) {
			case "etUserLoginResponse": {
				EveryTrailUser user = new EveryTrailUser();
				// A login counts as ok only when a userID element is also present.
				user.ok = ok && text(root, "userID") != null;
				user.token = text(root, "userID");
				user.error = errors(root);
				return user;
			}
			case "etTripCreateResponse": {
				EveryTrailTrip trip = new EveryTrailTrip();
				trip.ok = ok;
				trip.id = text(root, "tripID");
				trip.error = errors(root);
				return trip;
			}
			default:
				return null;
		}
	}

	private static String text(Element root, String tag) {
		NodeList nodes = root.getElementsByTagName(tag);
		// Returns the first matching element anywhere under the root, trimmed, or null if there is
		// none.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	private static String errors(Element root) {
		NodeList nodes = root.getElementsByTagName("error");
		StringBuilder sb = new StringBuilder();
		// Each error text is followed by ". ", so no error elements gives "".
		for (int i = 0; i < nodes.getLength(); i++) sb.append(nodes.item(i).getTextContent().trim()).append(". ");
		return sb.toString();
	}
}
