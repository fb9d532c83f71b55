/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the XML UI plug-in, with the members the plug-in calls (getWorkbench is the platform's).
 */
package org.eclipse.wst.xml.ui.internal;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The XML UI plug-in.
 */
public class XMLUIPlugin extends AbstractUIPlugin {

    private static XMLUIPlugin instance;

    /**
     * @return the plug-in
     */
    public static synchronized XMLUIPlugin getInstance() {
        if (instance == null) {
            instance = new XMLUIPlugin();
        }
        return instance;
    }
}
