package cern.fesa.utils.service;

/**
 * This class holds the settings of the services that depend on a FESA framework version.
 * 
 */
public final class VersionedServiceLocator {

    /** Whether version dependent resources are read again on each use instead of being cached */
    private static volatile boolean forceReload;

    private VersionedServiceLocator() {
    }

    /**
     * Sets whether version dependent resources are read again on each use instead of being cached.
     * 
     * @param reload <code>true</code> to read them again on each use
     */
    public static void setForceReload(final boolean reload) {
        forceReload = reload;
    }
}
