package com.brabelia.metabase.repository.internal.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.util.XSDResourceImpl;

/**
 * Turns an XML schema into the XMI of its EMF model.
 */
public class XsdToXmiUtil {

    /**
     * @param resourcePath the schema's path in the repository, kept as its location
     * @return the XMI of the schema read from xsd
     */
    public static InputStream transformXsdToXmiStream(InputStream xsd, URI xsdUri, URI xmiUri, String resourcePath) throws IOException {
        ResourceSet resourceSet = new ResourceSetImpl();
        XSDResourceImpl xsdResource = new XSDResourceImpl(xsdUri);
        // Both resources share one set, so the schema can be moved to the XMI resource below.
        resourceSet.getResources().add(xsdResource);
        xsdResource.load(xsd, resourceSet.getLoadOptions());
        XSDSchema schema = xsdResource.getSchema();
        // Set before saving, so the XMI records the repository path as the schema's location.
        schema.setSchemaLocation(resourcePath);

        XMIResource xmiResource = new XMIResourceImpl(xmiUri);
        resourceSet.getResources().add(xmiResource);
        // An EMF object has one containing resource, so adding the schema here takes it out of the
        // XSD resource.
        xmiResource.getContents().add(schema);
        ByteArrayOutputStream xmi = new ByteArrayOutputStream();
        xmiResource.save(xmi, null);
        // The whole XMI is held in memory.
        return new ByteArrayInputStream(xmi.toByteArray());
    }
}
