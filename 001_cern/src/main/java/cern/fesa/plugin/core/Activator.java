/*
 * Sets up the plug-in when its bundle starts and clears the shared instance when it stops. Start
 * publishes the instance and forces English messages. It then prepares logging, first with a
 * default log directory and then with the level, optional directory and console appender from the
 * preference store. Next it passes preference values to the resource locator, reload flags,
 * browser view, build manager, SVN repository locations, lab parameters and editor settings, and
 * finally scans for local deploy-unit projects. These later steps read the plug-in's preference
 * store, so they depend on the base class start having run first.
 */
package cern.fesa.plugin.core;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.control.validation.internal.FesaGrammarPool;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.preference.LoggingPreferencePage;
import cern.fesa.plugin.view.BrowserView;
import cern.fesa.plugin.view.ConsoleView;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.service.VersionedServiceLocator;

import java.io.File;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.team.svn.core.operation.AbstractActionOperation;
import org.eclipse.team.svn.core.operation.remote.management.AddRepositoryLocationOperation;
import org.eclipse.team.svn.core.resource.IRepositoryLocation;
import org.eclipse.team.svn.core.svnstorage.SVNRemoteStorage;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 */
public class Activator extends AbstractUIPlugin {

    /** The plug-in ID. */
    public static final String PLUGIN_ID = "fesa.plugin.ui";

    /** The logger for this class. */
    private static final Logger LOGGER = Logger.getLogger(Activator.class);

    /** The shared instance. */
    private static Activator instance;

    /**
     * {@inheritDoc}
     */
    @Override
    public void start(final BundleContext context) throws Exception {
        // The base class starts before the shared instance is published and before any preference
        // is read.
        super.start(context);

        // The instance is published at the very start, so getDefault already returns this object
        // to code that runs later in this method.
        instance = this;

        /* Force default english locale */
        Messages.setLocale(Locale.ENGLISH);

        // Creates the default log directory and sets the fesaLog.directory system property before
        // the root logger below is configured.
        configureStartupLogger();

        IPreferenceStore prefs = getPreferenceStore();
        ConsoleView console = new ConsoleView();
        Logger root = Logger.getRootLogger();
        // The stored integer is turned into a log4j level by LoggingPreferencePage.getLevel and
        // applies to every logger through the root.
        root.setLevel(LoggingPreferencePage.getLevel(prefs
                .getInt("fesaLog.level")));
        String logDir = prefs.getString("fesaLog.directory");

        // The directory is reconfigured only when the preference names a directory other than the
        // default, so the default set up by configureStartupLogger otherwise stays in place.
        if (!logDir.equals(LoggingPreferencePage.DEFAULT_LOG_DIRECTORY)) {
            LoggingPreferencePage.configureLogDirectory(root, new File(logDir));
        }

        // The console view receives every root-logger event from here on; it is added to the
        // logger before its own initialize call.
        root.addAppender(console);
        console.initialize();

        /* Local resources */
        String localpath = prefs.getString("fesaResources");
        // A local base resources location is set only when the flag is on and the path is
        // non-empty; otherwise ResourceLocator is left untouched.
        if (prefs.getBoolean("IS_LOCAL_RESOURCES")
                && !localpath.isEmpty()) {
            ResourceLocator.getInstance().setLocalBaseResourcesLocation(
                    localpath);
        }

        boolean forceReload = prefs
                .getBoolean("fesaReloadResources");

        // One preference drives both the service locator and the synchronizer factory, so the two
        // always agree on forced reloading.
        VersionedServiceLocator.setForceReload(forceReload);
        SynchronizerFactory.getInstance().setForceReload(forceReload);
        // When reloading is forced, the grammar pool is also locked; with the flag off, this call
        // is skipped entirely.
        if (forceReload) {
            FesaGrammarPool.getInstance().lockPool();
        }
        BrowserView browserView = 
            ServiceLocator.getService(BrowserView.class);
        browserView.init();
        ServiceLocator.getService(BuildManager.class)
                .setNumberOfThreads(prefs
                        .getInt("NB_BUILD_THREADS"));

        /* Configure SVN repository locations if they don't exist yet. */
        configureSVNRepositoryLocations();

        // The preference values are copied into static LabParameters fields only once, here; this
        // class does not copy later preference changes.
        initializeLabConstants(prefs);

        setEditorPreferences();

        /* Search for local deploy-unit projects */
        DeployUnitFinder deployUnitFinder = 
            ServiceLocator.getService(DeployUnitFinder.class);
        deployUnitFinder.findLocalDeployUnitProjects();

    }

    /**
     * Writes into the shared editors preference store rather than this plug-in's store, and does
     * so on every start. Line numbers are therefore switched back on even if a user turned them
     * off.
     */
    private void setEditorPreferences() {

        LOGGER.info("Enable line numbers in the editors.");
        /* Enable line numbers in editors */
        IPreferenceStore preferenceStore = EditorsUI.getPreferenceStore();
        preferenceStore.setValue("lineNumberRuler", true);
        LOGGER.trace("Show line numbers in editors is enabled.");
    }

    /**
     * Initialize lab constants.
     * @param prefs preference store
     */
    private void initializeLabConstants(IPreferenceStore prefs) {
        // Installation options
        LabParameters.DONT_CHECK_REPOSITORY = prefs
                .getBoolean("DONT_CHECK_REPOSITORY");
        // Each field is overwritten on every start. A key missing from the store gives the store's
        // default-default value, which is false for booleans.
        LabParameters.DONT_GENERATE_SOURCES = prefs
                .getBoolean("DONT_GENERATE_SOURCES");
        LabParameters.DONT_COMPILE_SOURCES = prefs
                .getBoolean("DONT_COMPILE_SOURCES");
        LabParameters.EXPORT_TO_DATABASE = prefs
                .getBoolean("EXPORT_TO_DATABASE");
        LabParameters.INSTALL_COMMAND = prefs
                .getString("INSTALL_COMMAND");
        LabParameters.INSTALL_GROUP = prefs
                .getString("INSTALL_GROUP");

        // Other options
        LabParameters.ALLOW_INVALID_CLASS_TEMPLATES = prefs
                .getBoolean("ALLOW_INVALID_CLASS_TEMPLATES");

        // Text editor options
        LabParameters.FORMAT_DESIGN_DOCUMENTS_ON_SAVE = prefs
                .getBoolean("FORMAT_DESIGN_DOCUMENTS_ON_SAVE");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop(final BundleContext context) throws Exception {
        // The instance is cleared before the base class stops, so getDefault returns null as soon
        // as shutdown begins.
        instance = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance.
     * 
     * @return the shared instance
     */
    public static Activator getDefault() {
        // Returns null before start has run and after stop.
        return instance;
    }

    /**
     * Configure startup logger.
     */
    private void configureStartupLogger() {

        // Always the default directory; the user's directory preference is applied later, in
        // start.
        File logDir = new File(LoggingPreferencePage.DEFAULT_LOG_DIRECTORY);

        /* Create log folder if it doesn't already exists */
        if (!logDir.exists()) {
            // The result of mkdirs is not checked; the system property below is set to this path
            // whether or not creation succeeded.
            logDir.mkdirs();
        }

        // The absolute path is stored, so the property does not depend on the process working
        // directory.
        System.setProperty("fesaLog.directory", logDir.getAbsolutePath());
    }

    /**
     * This method adds a new repository location in the list.
     * 
     * @param location reference
     * @param label name
     * 
     */
    private void addRepositoryLocation(final String location,
            final String label) {

        SVNRemoteStorage svn = SVNRemoteStorage.instance();

        /* Check that location is not already defined */
        boolean exists = false;
        for (IRepositoryLocation iRepositoryLocation : svn
                .getRepositoryLocations()) {
            if (iRepositoryLocation.getUrl().equals(location)) {
                exists = true;
            }
        }

        if (!exists) {
            IRepositoryLocation newLocation = svn.newRepositoryLocation();
            newLocation.setUrl(location);
            newLocation.setLabel(label);

            try {
                CredentialProvider credentials = ServiceLocator
                        .getService(CredentialProvider.class);
                newLocation.setUsername(credentials.getUserName());

                newLocation.setPassword(credentials.getPassword());
                newLocation.setPasswordSaved(true);
            } catch (FesaException e) {
                // Credentials are not available; the location is added without them.
            }

            AddRepositoryLocationOperation add = 
                new AddRepositoryLocationOperation(newLocation);
            add.run(null);
        }
    }

    /**
     * Method to configure SVN repository locations if they don't exist yet.
     * 
     */
    private void configureSVNRepositoryLocations() {
        // These relative folder names give the trunk, tag and branches layout applied to both
        // repository locations created below.
        String SVNtrunk = "trunk";
        String SVNtag = "tag";
        String SVNbranches = "branches";

        RepositoryManager manager = 
            ServiceLocator.getService(RepositoryManager.class);

        String repositoryUrlClasses = "";
        String repositoryUrlDeployUnits = "";
        String password = "";
        String username = "";
        CredentialProvider credentialProvider = ServiceLocator
                .getService(CredentialProvider.class);

        // A FesaException is only logged. Values fetched before the failure are kept, and the rest
        // stay empty strings. For example, if the deploy-unit URL lookup throws, the class URL is
        // kept but both credentials stay empty, so the method returns at the credential check.
        try {

            repositoryUrlClasses = manager
                    .getProjectsRepositoryLocation(ProjectType.CLASS_PROJECT);
            repositoryUrlDeployUnits = manager
                    .getProjectsRepositoryLocation(ProjectType.DEPLOY_UNIT_PROJECT);

            password = credentialProvider.getPassword();
            username = credentialProvider.getUserName();
        } catch (FesaException e) {
            LOGGER.error(e.getMessage());
        }

        // No SVN location is touched unless both the username and the password are present.
        if (username == null || username.isEmpty() || password == null
                || password.isEmpty()) {
            LOGGER.info("Please configure the FESA preferences for repository access credentials first.");
            return;
        }

        IRepositoryLocation[] existingLocations = SVNRemoteStorage.instance()
                .getRepositoryLocations();

        boolean bCreateClassLocation = true;
        boolean bCreateDeployUnitLocation = true;

        IRepositoryLocation location = null;

        // Every existing location is checked against both URLs with an exact string comparison. A
        // URL that differs only by a trailing slash therefore counts as new.
        if (existingLocations.length > 0) {
            for (IRepositoryLocation r : existingLocations) {
                if (r.getUrl().equals(repositoryUrlClasses)) {
                    bCreateClassLocation = false;
                    LOGGER.debug("SVN Repository Location for FESA classes: "
                            + repositoryUrlClasses + " already existing.");
                }
                if (r.getUrl().equals(repositoryUrlDeployUnits)) {
                    bCreateDeployUnitLocation = false;
                    LOGGER.debug("SVN Repository Location for FESA deploy-units: "
                            + repositoryUrlDeployUnits + " already existing.");
                }

            }
        }

        // A class URL left empty by a failed lookup is skipped. Otherwise a structured location is
        // built with the saved credentials and with the author name disabled.
        if (!repositoryUrlClasses.isEmpty() && bCreateClassLocation) {
            AbstractActionOperation createOp = null;

            location = SVNRemoteStorage.instance().newRepositoryLocation();
            location.setUrl(repositoryUrlClasses);
            location.setLabel(repositoryUrlClasses);
            location.setStructureEnabled(true);

            location.setTrunkLocation(SVNtrunk);
            location.setTagsLocation(SVNtag);
            location.setBranchesLocation(SVNbranches);
            location.setUsername(username);
            location.setPassword(password);
            location.setPasswordSaved(true);
            location.setAuthorNameEnabled(false);

            createOp = new AddRepositoryLocationOperation(location);

            // The operation is run directly on the calling thread without a progress monitor, so
            // start waits for it to finish.
            createOp.run(null);

            LOGGER.info("SVN repository location for FESA classes: "
                    + repositoryUrlClasses);
        }

        // The same construction is used for the deploy-unit URL, decided independently by its own
        // flag and emptiness check.
        if (!repositoryUrlDeployUnits.isEmpty() && bCreateDeployUnitLocation) {
            AbstractActionOperation createOp = null;

            location = SVNRemoteStorage.instance().newRepositoryLocation();
            location.setUrl(repositoryUrlDeployUnits);
            location.setLabel(repositoryUrlDeployUnits);
            location.setStructureEnabled(true);

            location.setTrunkLocation(SVNtrunk);
            location.setTagsLocation(SVNtag);
            location.setBranchesLocation(SVNbranches);

            location.setUsername(username);
            location.setPassword(password);
            location.setPasswordSaved(true);
            location.setAuthorNameEnabled(false);

            createOp = new AddRepositoryLocationOperation(location);
            createOp.run(null);

            LOGGER.info("SVN repository location for FESA deploy-units: "
                    + repositoryUrlDeployUnits);
        }
    }
}
