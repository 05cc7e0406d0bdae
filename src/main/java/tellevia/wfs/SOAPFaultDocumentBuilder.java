/*
 * Builds SOAP envelopes. newBody makes an empty Envelope and Body, which SOAPWFSProcessor also
 * fills with normal responses, and newDocument puts a Server fault carrying the exception's
 * message into one.
 */
package tellevia.wfs;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the SOAP Fault document that reports an exception to the client.
 */
public class SOAPFaultDocumentBuilder {
	public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	private Exception exception;

	public SOAPFaultDocumentBuilder(Exception exception) {
		this.exception = exception;
	}

	/**
	 * @return the soap:Body of a new document holding a soap:Envelope
	 */
	static Element newBody() throws ParserConfigurationException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element envelope = doc.createElementNS(SOAP_NS, "soap:Envelope");
		doc.appendChild(envelope);
		// Returns the Body, not the document; callers reach the document through getOwnerDocument.
		return (Element)envelope.appendChild(doc.createElementNS(SOAP_NS, "soap:Body"));
	}

	public Document newDocument() throws ParserConfigurationException {
		Element body = newBody();
		Document doc = body.getOwnerDocument();
		Element fault = (Element)body.appendChild(doc.createElementNS(SOAP_NS, "soap:Fault"));
		// faultcode and faultstring are created without a namespace, since SOAP 1.1 has them
		// unqualified.
		fault.appendChild(doc.createElement("faultcode")).setTextContent("soap:Server");
		// String.valueOf turns a missing message into the text null instead of failing.
		fault.appendChild(doc.createElement("faultstring")).setTextContent(String.valueOf(exception.getMessage()));
		return doc;
	}
}
