package cern.fesa.control.synchronization;

import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the {@link Synchronizer} of a FESA version.
 */
public final class SynchronizerFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(SynchronizerFactory.class);

    private static final SynchronizerFactory INSTANCE = new SynchronizerFactory();

    private volatile boolean forceReload;

    private SynchronizerFactory() {
    }

    /**
     * @return the factory
     */
    public static SynchronizerFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Sets whether the synchronizer reads its code generation configurations again on each use.
     *
     * @param forceReload <code>true</code> to read them again on each use
     */
    public void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }

    /**
     * Returns the synchronizer of the application context, which serves every FESA version.
     *
     * @param fesaVersion the FESA version of the documents to synchronize
     * @return the synchronizer, cleared of its cached configurations when reloading is forced
     */
    public Synchronizer getSynchronizer(Version fesaVersion) {
        LOGGER.debug("Synchronizer for FESA {}", fesaVersion);
        Synchronizer synchronizer = ServiceLocator.getService(Synchronizer.class);
        if (forceReload) {
            synchronizer.clear();
        }
        return synchronizer;
    }
}
