/*
 * Compile stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the content model built from an XML schema, with the members the plug-in calls.
 */
package org.eclipse.wst.xsd.contentmodel.internal;

import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;

/**
 * The content model of an XML schema, adapting the schema's components.
 */
public class XSDImpl {

    /**
     * The declaration of an attribute; its target is the schema's attribute use.
     */
    public static class XSDAttributeUseAdapter extends AdapterImpl implements CMNode {

        @Override
        public String getNodeName() {
            throw new UnsupportedOperationException("WST's content model runs only in the IDE");
        }
    }
}
