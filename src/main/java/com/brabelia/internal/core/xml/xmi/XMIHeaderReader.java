package com.brabelia.internal.core.xml.xmi;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the XMIHeader of an XMI file.
 */
public class XMIHeaderReader {

    public static final String XMI_NAMESPACE_URI = "http://www.omg.org/XMI"; //$NON-NLS-1$

    /**
     * @return the file's header, or null where the file is not XMI
     */
    public XMIHeader read(File file) throws IOException, ParserConfigurationException {
        final String[] found = new String[2]; // whether the file is XMI, and the primary metamodel URI
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Without namespace awareness, startElement gets no URIs and the namespaced attribute
        // lookup finds nothing.
        factory.setNamespaceAware(true);
        try {
            factory.newSAXParser().parse(file, new DefaultHandler() {
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    // Any element in the XMI namespace, or carrying xmi:version, marks the file as
                    // XMI; found[0] is only tested for null.
                    if (XMI_NAMESPACE_URI.equals(uri) || attributes.getValue(XMI_NAMESPACE_URI, "version") != null) { //$NON-NLS-1$
                        found[0] = uri;
                    }
                    // Only the first such element counts; later ones leave the value as it is.
                    if (found[1] == null && !XMI_NAMESPACE_URI.equals(uri)) {
                        found[1] = uri;
                    }
                }
            });
        } catch (SAXException e) {
            return null; // not XML, so not XMI
        }
        return found[0] == null ? null : new XMIHeader(found[1]);
    }
}
