/*
 * Serializes a DOM document to a stream with an identity Transformer that declares and writes the
 * platform charset. It flushes but never closes the stream, so callers can go on using it.
 */
package tellevia.xml.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes XML documents.
 */
public class XMLFormatConverter {
	/**
	 * Writes the document in the platform's default encoding and flushes the stream, which stays
	 * open.
	 */
	public static void print(Document doc, OutputStream out) throws TransformerException, IOException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Keeps the declared encoding in step with the bytes the Transformer writes.
		transformer.setOutputProperty(OutputKeys.ENCODING, Charset.defaultCharset().name());
		transformer.transform(new DOMSource(doc), new StreamResult(out));
		out.flush();
	}
}
