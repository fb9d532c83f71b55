/*
 * Compile stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * the make plug-in, with the members the plug-in calls.
 */
package org.eclipse.cdt.make.core;

/**
 * The make plug-in of CDT.
 */
public final class MakeCorePlugin {

    private MakeCorePlugin() {
    }

    /** @return the plug-in */
    public static MakeCorePlugin getDefault() {
        throw new UnsupportedOperationException("CDT is not available");
    }

    /** @return the manager of the make targets */
    public IMakeTargetManager getTargetManager() {
        throw new UnsupportedOperationException("CDT is not available");
    }
}
