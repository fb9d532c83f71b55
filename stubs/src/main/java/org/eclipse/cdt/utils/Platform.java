/*
 * Compile stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * the platform helper, with the members the plug-in calls.
 */
package org.eclipse.cdt.utils;

import org.osgi.framework.Bundle;

/**
 * Platform helper of CDT.
 */
public final class Platform {

    private Platform() {
    }

    /**
     * @param symbolicName the symbolic name of a bundle
     * @return the bundle, or <code>null</code> if it is not installed
     */
    public static Bundle getBundle(String symbolicName) {
        return org.eclipse.core.runtime.Platform.getBundle(symbolicName);
    }
}
