/*
 * Handles one SOAP request per call. process reads the whole input, parses it with namespaces,
 * takes the first element child of the first SOAP Body, and sends a WFS Transaction to insert or a
 * GetFeature to getFeature. Both fill a fresh response Body from SOAPFaultDocumentBuilder, which
 * is printed only after the operation succeeds, so a failure leaves out untouched. Every request
 * error comes out as an IOException whose message names the problem.
 */
package tellevia.wfs;

import tellevia.auth.AuthenticationInfo;
import tellevia.geometry.CoordinateSystem;
import tellevia.geometry.CoordinateSystemTransformationDictionary;
import tellevia.geometry.DrmPoint;
import tellevia.geometry.TransformationContext;
import tellevia.geometry.TransformationException;
import tellevia.storage_manager.DBMSStorageManager;
import tellevia.storage_manager.StorageException;
import tellevia.util.FatalException;
import tellevia.util.LogWriter;
import tellevia.xml.util.XMLFormatConverter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Answers one WFS request sent in a SOAP envelope: a Transaction of Inserts, or a GetFeature.
 */
public class SOAPWFSProcessor {
	public static final String WFS_NS = "http://www.opengis.net/wfs";
	public static final String GML_NS = "http://www.opengis.net/gml";

	/**
	 * Used only as the prefix of each request's log line.
	 */
	private String debugTag;

	public void setDebugTag(String debugTag) {
		this.debugTag = debugTag;
	}

	/**
	 * Reads the request from in until its end and writes the answer to out.
	 *
	 * @throws IOException on I/O error, and on any error in the request, with a readable message
	 */
	public void process(InputStream in, OutputStream out, AuthenticationInfo authInfo, DBMSStorageManager storage) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document request;
			try {
				// Reading to the end first means the client must close its output before any
				// answer comes.
				request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(in.readAllBytes()));
			} catch (SAXException e) {
				throw new IOException("request is not XML: " + e.getMessage());
			}
			Node body = request.getElementsByTagNameNS(SOAPFaultDocumentBuilder.SOAP_NS, "Body").item(0);
			// A missing Body and an empty one lead to the same error.
			List<Element> operations = body == null ? new ArrayList<Element>() : childElements(body);
			if (operations.isEmpty()) {
				throw new IOException("no WFS request in a SOAP Body");
			}
			// Only the first element child is answered; any later ones are ignored.
			Element operation = operations.get(0);
			LogWriter.qwrite("INFO", debugTag, ": ", operation.getLocalName());
			Element response = SOAPFaultDocumentBuilder.newBody();
			if (WFS_NS.equals(operation.getNamespaceURI()) && operation.getLocalName().equals("Transaction")) {
				insert(operation, response, storage);
			} else if (WFS_NS.equals(operation.getNamespaceURI()) && operation.getLocalName().equals("GetFeature")) {
				getFeature(operation, response, storage);
			} else {
				// getNodeName keeps the prefix, so the message reads like unsupported operation:
				// wfs:DescribeFeatureType.
				throw new IOException("unsupported operation: " + operation.getNodeName());
			}
			XMLFormatConverter.print(response.getOwnerDocument(), out);
		} catch (StorageException | TransformationException e) {
			// The cause's message becomes the IOException's message, so texts such as storage is
			// read-only stay readable after the wrap.
			throw new IOException(e.getMessage(), e);
		} catch (TransformerException e) {
			throw new IOException(e);
		} catch (ParserConfigurationException e) {
			// A parser that can't be configured is the server's own fault, so it escapes
			// unchecked.
			throw new FatalException(e);
		}
	}

	/**
	 * Stores every feature of the Inserts and appends the TransactionResponse to body.
	 */
	private void insert(Element transaction, Element body, DBMSStorageManager storage) throws IOException, StorageException {
		List<Element> features = new ArrayList<Element>();
		List<DrmPoint> points = new ArrayList<DrmPoint>();
		NodeList inserts = transaction.getElementsByTagNameNS(WFS_NS, "Insert");
		// Inserts are found at any depth under the Transaction; each element child of an Insert is
		// one feature, whose local name is its type.
		for (int i = 0; i < inserts.getLength(); i++) {
			for (Element feature : childElements(inserts.item(i))) {
				features.add(feature);
				points.add(readPoint(feature));
			}
		}
		// All points are parsed before the first store, so a bad coordinate in any feature stores
		// nothing.
		for (int i = 0; i < features.size(); i++) {
			storage.store(features.get(i).getLocalName(), points.get(i));
		}
		Element summary = append(append(body, WFS_NS, "wfs:TransactionResponse"), WFS_NS, "wfs:TransactionSummary");
		// Counts the features parsed, so two road features give totalInserted 2.
		append(summary, WFS_NS, "wfs:totalInserted").setTextContent(String.valueOf(features.size()));
	}

	private DrmPoint readPoint(Element feature) throws IOException {
		// Takes the first gml:Point anywhere inside the feature, then the first gml:pos inside
		// that Point.
		Element point = (Element)feature.getElementsByTagNameNS(GML_NS, "Point").item(0);
		Node pos = point == null ? null : point.getElementsByTagNameNS(GML_NS, "pos").item(0);
		if (pos == null) {
			throw new IOException("feature " + feature.getLocalName() + " has no gml:Point with gml:pos");
		}
		// Exactly two numbers are accepted: "1 x" fails parsing and "1 2 3" splits into three
		// parts, and both end in the bad coordinates error.
		String[] xy = pos.getTextContent().trim().split("\\s+");
		try {
			if (xy.length == 2) {
				return new DrmPoint(point.getAttribute("srsName"), Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new IOException("bad coordinates in feature " + feature.getLocalName() + ": " + pos.getTextContent());
	}

	/**
	 * Appends to body a FeatureCollection of the stored features of the queried type, in the
	 * Query's srsName if it has one.
	 */
	private void getFeature(Element getFeature, Element body, DBMSStorageManager storage) throws IOException, StorageException, TransformationException {
		Element query = (Element)getFeature.getElementsByTagNameNS(WFS_NS, "Query").item(0);
		if (query == null || query.getAttribute("typeName").isEmpty()) {
			throw new IOException("GetFeature needs a wfs:Query with typeName");
		}
		String typeName = query.getAttribute("typeName");
		TransformationContext context = null;
		// Without srsName the points go out in their stored systems; with one, the dictionary is
		// reloaded from the settings on every request, so newly set transformations apply at once.
		if (!query.getAttribute("srsName").isEmpty()) {
			context = new TransformationContext(TransformationContext.TransformationType.Conv,
					new CoordinateSystem(query.getAttribute("srsName")));
			context.setCoordTransDictionary(CoordinateSystemTransformationDictionary.load());
		}
		Element collection = append(body, WFS_NS, "wfs:FeatureCollection");
		for (DrmPoint p : storage.getFeatures(typeName)) {
			if (context != null) {
				p = (DrmPoint)context.transform(p);
			}
			// Each point gets its own gml:featureMember, holding a type element with no namespace.
			Element point = append(append(append(collection, GML_NS, "gml:featureMember"), null, typeName), GML_NS, "gml:Point");
			point.setAttribute("srsName", p.getSrsName());
			// Coordinates print through Double.toString, so 18 and 40 come out as 18.0 40.0.
			append(point, GML_NS, "gml:pos").setTextContent(p.getX() + " " + p.getY());
		}
	}

	private static Element append(Element parent, String namespace, String name) {
		return (Element)parent.appendChild(parent.getOwnerDocument().createElementNS(namespace, name));
	}

	private static List<Element> childElements(Node parent) {
		List<Element> elements = new ArrayList<Element>();
		// Walks direct children only, unlike getElementsByTagNameNS, which searches all
		// descendants.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				elements.add((Element)n);
			}
		}
		return elements;
	}
}
