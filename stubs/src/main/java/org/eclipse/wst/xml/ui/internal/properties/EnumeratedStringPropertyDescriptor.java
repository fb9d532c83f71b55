/*
 * Compile stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * a property whose value is picked from a list, with the members the plug-in calls.
 */
package org.eclipse.wst.xml.ui.internal.properties;

import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * A property edited with a combo box of its allowed values.
 */
public class EnumeratedStringPropertyDescriptor extends PropertyDescriptor {

    /**
     * @param id the property
     * @param displayName its name
     * @param valuesArray its allowed values
     */
    public EnumeratedStringPropertyDescriptor(Object id, String displayName, String[] valuesArray) {
        super(id, displayName);
        throw new UnsupportedOperationException("WST's XML UI runs only in the IDE");
    }
}
