/*
 * Loads a classpath resource as a DOM document through the JAXP DocumentBuilderFactory, with DTD
 * validation and namespace awareness chosen per call.
 */
package com.calbetra.xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads an XML resource of the classpath into a DOM document.
 */
public class XmlReader {

	/**
	 * @param resourceName the classpath resource, for example "/configsample/forms/summary.form2"
	 * @param validating whether the document is validated against its DTD
	 * @param namespaceAware whether element and attribute names are read with their namespaces
	 * @throws FileNotFoundException when there is no such resource
	 * @throws SAXException when the resource is not well-formed XML, or not valid when validating
	 */
	public Document read(String resourceName, boolean validating, boolean namespaceAware)
			throws FileNotFoundException, IOException, SAXException {
		// Class.getResource resolves a name without a leading slash relative to this class's
		// package, so absolute names like the example are the usual form.
		URL url = XmlReader.class.getResource(resourceName);
		if (url == null) {
			throw new FileNotFoundException(resourceName);
		}
		InputStream stream = url.openStream();
		// The stream is closed in finally, whether parsing succeeds or throws.
		try {
			// A new factory on each call, so the two flags never carry over between reads.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(validating);
			factory.setNamespaceAware(namespaceAware);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The resource URL is passed as the system id, so relative DTD and entity references
			// resolve against the resource's own location.
			return builder.parse(stream, url.toExternalForm());
		} catch (ParserConfigurationException x) {
			// The checked configuration failure is wrapped in SAXException to keep the declared
			// exceptions to file, IO and SAX.
			throw new SAXException("No XML parser for " + resourceName, x);
		} finally {
			stream.close();
		}
	}
}
