package com.brabelia.internal.core.xml.xmi;

/**
 * What the start of an XMI document says of the model that it holds.
 */
public class XMIHeader {

    /**
     * Null where no element of the document lies outside the XMI namespace.
     */
    private final String primaryMetamodelURI;

    public XMIHeader(String primaryMetamodelURI) {
        this.primaryMetamodelURI = primaryMetamodelURI;
    }

    /**
     * @return the namespace URI of the document's first element outside the XMI namespace
     */
    public String getPrimaryMetamodelURI() {
        return this.primaryMetamodelURI;
    }
}
