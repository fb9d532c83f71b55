/*
 * Compile stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the XML UI plug-in, with the members the plug-in calls (getWorkbench is the platform's).
 */
package org.eclipse.wst.xml.ui.internal;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The XML UI plug-in.
 */
public class XMLUIPlugin extends AbstractUIPlugin {

    /**
     * @return the running plug-in
     */
    public static XMLUIPlugin getInstance() {
        throw new UnsupportedOperationException("WST's XML UI runs only in the IDE");
    }
}
