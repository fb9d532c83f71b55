/*
 * Manages FESA projects in a Subversion repository through SVNKit: checking whether projects,
 * paths and tags exist, sharing a local project, checking out, committing, adding files, reading
 * status and setting `svn:ignore` and MIME properties. Nearly every operation first builds the
 * shared `SVNClientManager` lazily through `createClient`, which tries the default stored
 * credentials and then falls back to the `CredentialProvider`. `resetConnection` drops the client
 * so the next call reconnects and rechecks credentials. Remote locations come from
 * `createRemoteURL`, which appends a type folder, project name, trunk/branches/tags folder and
 * optional version to the configured repository URL. Sharing imports the directory, checks it back
 * out into the same place, and only then sets properties, since those need a working copy.
 */
package cern.fesa.control.repository;

import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCommitClient;
import org.tmatesoft.svn.core.wc.SVNPropertyData;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * Default {@link RepositoryManager} implementation for managing FESA entities using SVN.
 * 
 */
public class DefaultRepositoryManager implements RepositoryManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultRepositoryManager.class);

    /**
     * Newline-separated entries; used whole as the `svn:ignore` value and split on "\n" by
     * `isIgnoreConfigured` and `configureIgnore`.
     */
    private static final String IGNORE = "bin\nbuild\nprecompiled\ngenerated";
    private static final String TRUNK = "trunk/";
    private static final String BRANCHES = "branches/";
    private static final String TAGS = "tags/";
    /**
     * Appended directly after the repository URL, so every project URL starts with either the
     * class or the deploy-unit folder.
     */
    private static final String CLASS = "/class";
    private static final String DEPLOY_UNIT = "/deploy-unit";

    /**
     * Must be set before any remote call; it is parsed as an encoded SVN URL and, in
     * `getProjectBranch`, also as a `java.net.URL`.
     */
    private String repositoryUrl;
    /**
     * Null until `createClient` succeeds and again after `resetConnection`; each public operation
     * creates it on demand.
     */
    private SVNClientManager client;
    /**
     * Only consulted when the default authentication manager fails the connection test.
     */
    private CredentialProvider credentialProvider;

    /**
     * Set the repository URL.
     * 
     * @param repositoryUrl
     *            URL
     */
    public void setRepositoryUrl(String repositoryUrl) {
        this.repositoryUrl = repositoryUrl;
    }

    public void setCredentialProvider(CredentialProvider credentialProvider) {
        this.credentialProvider = credentialProvider;
    }

    @Override
    public String getProjectsRepositoryLocation(ProjectType type) throws FesaException {
        try {
            // With an empty project name only the type folder is appended, e.g. `<repo>/class`. No
            // client or connection is needed, because URL building is local.
            return createRemoteURL("", type).toDecodedString();
        } catch (SVNException | FesaException e) {
            throw new FesaException("Could not create repository location", e);
        }
    }
    
    @Override
    public boolean doesProjectExist(String projectName, ProjectType projectType) throws FesaException {
        LOGGER.debug("Check if project with name {} already exists in repository", projectName);
        if (client == null) {
            createClient();
        }
        try {
            SVNURL url = createRemoteURL(projectName, projectType);
            SVNRepository repository = client.createRepository(url, false);
            try {
                // An empty path means the URL itself, and -1 means the latest revision; any node
                // kind other than `NONE`, file or directory, counts as existing.
                return SVNNodeKind.NONE != repository.checkPath("", -1);
            } finally {
                // The session is closed in `finally`, so a failing `checkPath` does not leave it
                // open.
                repository.closeSession();
            }

        } catch (SVNException e) {
            throw new FesaException("Could not check if project with name " + projectName
                    + " already exists in repository", e);
        }
    }
    
	@Override
    public boolean doesProjectExist(String url) throws FesaException {
        LOGGER.debug("Check if URL {} exists in repository", url);
        if (client == null) {
            createClient();
        }
        try {
            // The string must already be URI-encoded; a parse failure is an `SVNException` and is
            // wrapped like connection errors.
            SVNURL svnURL = SVNURL.parseURIEncoded(url);
            SVNRepository repository = client.createRepository(svnURL, false);
            try {
                return SVNNodeKind.NONE != repository.checkPath("", -1);
            } finally {
                repository.closeSession();
            }

        } catch (SVNException e) {
            throw new FesaException("Could not check if URL " + url + " exists in repository", e);
        }
    }
	
	@Override
    public boolean doesTagExist(String projectName, ProjectType projectType, Version version) throws FesaException {
        LOGGER.debug("Check if project {} is already tagged for version {}", projectName, version);
        if (client == null) {
            createClient();
        }
        try {
            // Resolves to `<repo>/<type folder>/<name>/tags/<version in SVN format>`.
            SVNURL url = createRemoteURL(projectName, projectType, TAGS, version);
            SVNRepository repository = client.createRepository(url, false);
            try {
                return SVNNodeKind.NONE != repository.checkPath("", -1);
            } finally {
                repository.closeSession();
            }
        } catch (SVNException e) {
            throw new FesaException("Could not check if project " + projectName + " is already tagged for version "
                    + version, e);
        }
    }
	
	@Override
	public void deleteTag(String projectName, ProjectType projectType, Version version, String message) throws FesaException{
		LOGGER.debug("Delete {} project tag with version {}", projectName, version);
        if (client == null) {
            createClient();
        }
        try {
            SVNURL url = createRemoteURL(projectName, projectType, TAGS, version);
            // Deleting by URL commits the removal straight to the repository with the given
            // message, without a working copy.
            client.getCommitClient().doDelete(new SVNURL[] { url }, message);
        } catch (SVNException e) {
            throw new FesaException("Could not delete " + projectName + " tag " + version, e);
        }
	}
    
    @Override
    public boolean isProjectWorkingCopy(File projectRoot) throws FesaException {
        LOGGER.debug("Check if {} is a working copy", projectRoot.getName());
        if (client == null) {
            createClient();
        }
        try {
            // `doGetWorkingCopyID` returns the text "Unversioned directory" for a directory
            // outside version control; any other identifier is taken as a working copy.
            String id = client.getWCClient().doGetWorkingCopyID(projectRoot, "");
            return !id.equals("Unversioned directory");
        } catch (SVNException e) {
            throw new FesaException("Could not check if " + projectRoot + " is a working copy", e);
        }
    }
    
    
    @Override
    public String getProjectBranch(File projectRoot) throws FesaException {
        LOGGER.debug("Check if {} is in a branch", projectRoot.getName());
        // This call also creates the client if needed, so `client` is non-null in the block below.
        if(isProjectWorkingCopy(projectRoot)){
	    	try {
	    		SVNURL repoUrl = client.getWCClient().doInfo(projectRoot, SVNRevision.HEAD).getURL();
				String repoPath = repoUrl.getPath();
				// The branch prefix is the path part of the configured URL followed by
				// "branches/"; with a repository URL ending in "/repo/", the prefix is
				// "/repo/branches/".
				String branchesPath = new URL(repositoryUrl).getPath()+BRANCHES;
				if(!repoPath.startsWith(branchesPath)){
					return null;
				}
			    // For "/repo/branches/a/fix1", the remainder is "a/fix1", the last slash gives
			    // start index 2, and the name is "fix1". A remainder without a slash, such as
			    // "fix1", gives index 0 and is rejected, as is one ending with "/".
			    repoPath = repoPath.substring(branchesPath.length());
			    int branchStartIndex = repoPath.lastIndexOf('/') + 1;
			    String branchName = repoPath.substring(branchStartIndex);
			    if (branchStartIndex == 0 || branchName.length() == 0 || branchName.indexOf('/') != -1){
			    	throw new FesaException("Could not extract branch name from string " + repoPath);
			    }
			    return branchName;
			} catch (Exception e) {
				// This catch also catches the `FesaException` thrown just above, so extraction
				// errors surface rewrapped with the "is a branch" message.
				throw new FesaException("Could not check if " + projectRoot + " is a branch", e);
			}
        }
        return null;
    }
    
    @Override
    public boolean isProjectBranchWorkingCopy(File projectRoot) throws FesaException {
    	// Inherits every failure of `getProjectBranch`; false when the directory is not a working
    	// copy or is not under the branches prefix.
    	return getProjectBranch(projectRoot) != null;
    }

    @Override
    public List<File> projectStatus(final File projectRoot) throws FesaException {
        LOGGER.debug("Check status for {}", projectRoot.getName());
        if (client == null) {
            createClient();
        }
        final List<File> fileList = new ArrayList<>();
        // Collects each reported file whose content status is neither normal nor ignored, e.g.
        // modified, added or unversioned entries.
        ISVNStatusHandler handler = new ISVNStatusHandler() {
            @Override
            public void handleStatus(SVNStatus status) throws SVNException {
                SVNStatusType statusType = status.getContentsStatus();
                if ((statusType != SVNStatusType.STATUS_NORMAL) && (statusType != SVNStatusType.STATUS_IGNORED)) {
                    fileList.add(status.getFile());
                }

            }
        };
        try {
            // Local status over the whole tree without contacting the repository and without
            // listing ignored items; the handler runs during this call, so `fileList` is complete
            // when it returns.
            client
                    .getStatusClient()
                    .doStatus(projectRoot, null, SVNDepth.INFINITY, false, false, false, true, handler,
                            null);
            return fileList;
        } catch (SVNException e) {
            throw new FesaException("Could not check status for " + projectRoot.getName(), e);
        }
    }

    @Override
    public void shareProject(File projectRoot, ProjectType projectType, boolean deep) throws FesaException {
        LOGGER.debug("Share project {} in repository", projectRoot.getName());
        if (client == null) {
            createClient();
        }

        // The repository name is the local directory name, and sharing always targets that
        // project's trunk.
        String projectName = projectRoot.getName();
        SVNURL url;
        try {
            url = createRemoteURL(projectName, projectType);
            String commitMessage = "Share project " + projectName + " into fesa repository";
            shareProject(projectRoot, url, commitMessage, deep);
        } catch (SVNException e) {
            throw new FesaException("Could not share project " + projectRoot.getName() + " in repository", e);
        }
    }

    /**
     * Share a project to a given URL.
     * 
     * @param projectRoot
     *            Project root directory
     * @param url
     *            Repository URL
     * @param commitMessage
     *            Commit message
     * @param deep
     *            Recursive
     * @throws FesaException
     *             FESA exception
     */
    protected void shareProject(File projectRoot, SVNURL url, String commitMessage, boolean deep)
            throws FesaException {
        if (client == null) {
            createClient();
        }

        // A shallow share imports only the directory entry itself; the checkout below still uses
        // infinite depth.
        SVNDepth depth = SVNDepth.EMPTY;
        if (deep) {
            depth = SVNDepth.INFINITY;
        }

        SVNCommitClient commitClient = client.getCommitClient();
        try {
            // Import publishes the local tree but does not make it a working copy. The checkout of
            // the same URL into the same directory does that, and the property calls after it need
            // it.
            commitClient.doImport(projectRoot, url, commitMessage, null, true, true, depth);

            SVNUpdateClient updateClient = client.getUpdateClient();
            updateClient.doCheckout(url, projectRoot, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, true);
            // it is important to configure ignore after the checkout
            configureIgnore(projectRoot);
            // Also needs the checkout, because a property can only be set on a versioned file.
            configureXMLMIMEFileType(projectRoot);
        } catch (SVNException e) {
            throw new FesaException("Could not share project " + projectRoot.getName() + " in repository", e);
        }
    }

    @Override
    public void checkout(String url, File destination) throws FesaException {
        if (client == null) {
            createClient();
        }
        try {
            SVNUpdateClient updateClient = client.getUpdateClient();
            SVNURL svnURL = SVNURL.parseURIEncoded(url);
            // The last argument allows unversioned files already in the destination to stay in
            // place during checkout.
            updateClient.doCheckout(svnURL, destination, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, true);
        } catch (SVNException e) {
            throw new FesaException("Could not checkout URL " + url + " to destination " + destination.getAbsolutePath(), e);
        }
    }

    @Override
    public void commit(File path, String commitMessage, boolean recursive) throws FesaException {

        if (client == null) {
            createClient();
        }
        try {
            SVNCommitClient commitClient = client.getCommitClient();
            SVNDepth depth;
            if (recursive) {
                depth = SVNDepth.INFINITY;
            } else {
                // A non-recursive commit still covers the path's direct children, not only the
                // path itself.
                depth = SVNDepth.IMMEDIATES;
            }
            commitClient.doCommit(new File[] { path }, false, commitMessage, null, null, false, false, depth);
        } catch (SVNException e) {
            throw new FesaException("Could not commit " + path.getAbsolutePath(), e);
        }

    }

    @Override
    public void add(File[] files) throws FesaException {
        LOGGER.debug("Add files {} in repository");
        if (client == null) {
            createClient();
        }
        try {
            SVNWCClient wcClient = client.getWCClient();
            // Adds recursively at infinite depth; any `SVNException` is reported as a single
            // `FesaException` for the whole array.
            wcClient.doAdd(files, true, false, true, SVNDepth.INFINITY, true, false, true);
        } catch (SVNException e) {
            throw new FesaException("Could not add files in repository", e);
        }

    }

    @Override
    public boolean isIgnoreConfigured(File projectRoot) throws FesaException {
        if (client == null) {
            createClient();
        }
        SVNWCClient wcClient = client.getWCClient();
        try {
            SVNPropertyData propertyData = wcClient.doGetProperty(projectRoot, SVNProperty.IGNORE, null, null);
            // Null means the property was never set on the project root.
            if (propertyData == null) {
                LOGGER.debug("SVN property svn:ignore is not configured for {}", projectRoot.getName());
                return false;
            }
            String[] ignoredTokens = getDefaultSVNIgnore().split("\n");
            String value = propertyData.getValue().getString();
            for (String token : ignoredTokens) {
                // The check is substring-based: a value "bin\nbuild\ngenerated" lacks
                // "precompiled" and fails, while a value containing "binary" would satisfy "bin".
                if (!value.contains(token)) {
                    LOGGER.debug("SVN property svn:ignore for {} does not contain {}", projectRoot.getName(), token);
                    return false;
                }
            }
            return true;
        } catch (SVNException e) {
            throw new FesaException("Could not get svn:ignore property for " + projectRoot.getName(), e);
        }
    }

    @Override
    public void configureIgnore(File projectRoot) throws FesaException {
        configureIgnore(projectRoot, getDefaultSVNIgnore());
    }

    @Override
    public void configureIgnore(File projectRoot, String svnIgnoreString) throws FesaException {
        if (client == null) {
            createClient();
        }
        SVNPropertyValue svnIgnore = SVNPropertyValue.create(svnIgnoreString);
        SVNWCClient wcClient = client.getWCClient();
        try {
            // Remove existing ignored entries from version control (keeping their files) before setting the property
            String[] ignoredTokens = svnIgnoreString.split("\n");
            for (String token : ignoredTokens) {
                File ignoredFile = new File(projectRoot, token);
                if (ignoredFile.exists()) {
                    try {
                        // Each entry is handled alone, so an unversioned or locked entry does not
                        // stop removal of the others or the property update.
                        wcClient.doDelete(ignoredFile, false, false, false);
                    } catch (SVNException e) {
                        // Failures on single entries are ignored
                    }
                }
            }
            // Set with empty depth on the project root only, replacing any previous value, so the
            // patterns apply to the root's direct entries.
            wcClient.doSetProperty(projectRoot, SVNProperty.IGNORE, svnIgnore, false, SVNDepth.EMPTY, null, null);
        } catch (SVNException e) {
            throw new FesaException("Could not configure SVN ignore settings for " + projectRoot.getName(), e);
        }
    }

    @Override
    public void connect() throws FesaException {
        if (client == null) {
            createClient();
        }
    }

    @Override
    public void checkCredential(String userName, String password) throws FesaException {
        LOGGER.debug("Check credential for user {}", userName);
        // Builds a manager from explicit credentials and tests them against `repositoryUrl`; the
        // shared client is left unchanged.
        ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager(userName, password);
        checkCredential(authManager);
    }

    @Override
    public void resetConnection() {
        LOGGER.debug("Reset connection to repository");
        // Only drops the reference; the next operation runs `createClient` again, including the
        // credential check.
        client = null;
    }

    /**
     * Check credential given an {@link ISVNAuthenticationManager} object.
     * 
     * @param authManager
     *            {@link ISVNAuthenticationManager} object (containing user name and password)
     * @throws FesaException
     *             FESA exception
     */
    protected void checkCredential(ISVNAuthenticationManager authManager) throws FesaException {
        try {
            SVNURL url = SVNURL.parseURIEncoded(repositoryUrl);
            // A separate repository object is created here because this check can run before any
            // client exists.
            SVNRepository repository = SVNRepositoryFactory.create(url);
            repository.setAuthenticationManager(authManager);
            try {
                // Failure of the connection test, including rejected credentials, becomes a
                // `FesaException` after the session is closed.
                repository.testConnection();
            } finally {
                repository.closeSession();
            }
        } catch (SVNException e) {
            throw new FesaException("Repository authentification failed", e);
        }
    }

    /**
     * Create the SVN repository client. This method connect by using SVN settings if user cannot connect by default one, the
     * {@link CredentialProvider} object will be queried.
     * 
     * @throws FesaException
     *             FESA exception
     */
    protected void createClient() throws FesaException {
        LOGGER.debug("Create connection to repository");
        DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(true);
        // The default manager uses credentials stored in the local Subversion configuration.
        ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager();
        try {
            checkCredential(authManager);
        } catch (FesaException e) {
            // In case of default manager does not have the right credentials
            String userName = credentialProvider.getUserName();
            String password = credentialProvider.getPassword();
            authManager = SVNWCUtil.createDefaultAuthenticationManager(userName, password);
            checkCredential(authManager);
        }
        // Assigned only after a successful credential check, so a non-null client was built from
        // credentials that passed it.
        client = SVNClientManager.newInstance(options, authManager);
    }

    /**
     * Create an {@link SVNURL} object with given project name and project type.
     * 
     * @param projectName
     *            The name of the project
     * @param type
     *            Project type (class or deploy-unit)
     * 
     * @return {@link SVNURL} object created
     * @throws SVNException
     *             SVN exception
     * @throws FesaException
     *             FESA exception
     */
    protected SVNURL createRemoteURL(String projectName, ProjectType type) throws SVNException, FesaException {
        // A trunk URL carries no version, so nothing is appended after the folder.
        return createRemoteURL(projectName, type, TRUNK, null);
    }

    /**
     * Create an {@link SVNURL} object with given project name and project type.
     * 
     * @param projectName
     *            The name of the project
     * @param projectType
     *            Project type (class or deploy-unit)
     * @param svnFolder
	 * 			  Where the project is located (branches/trunk/tag)
	 * @param version
     * 			  the project version which is required only with tag project
     * @return {@link SVNURL} object created
     * @throws SVNException
     *             SVN exception
     * @throws FesaException
     *             FESA exception
     */
    protected SVNURL createRemoteURL(String projectName, ProjectType projectType, String svnFolder, Version version) throws SVNException,
            FesaException {
    	SVNURL url = SVNURL.parseURIEncoded(repositoryUrl);
        // Any type other than class, including null, maps to the deploy-unit folder.
        if (projectType == ProjectType.CLASS_PROJECT) {
            url = url.appendPath(CLASS, true);
        } else {
        	url = url.appendPath(DEPLOY_UNIT, true);
        }
        // A null or empty name skips both the name and the folder, but a given version is still
        // appended after the type folder.
        if (projectName != null && !projectName.isEmpty()) {
	        url = url.appendPath(projectName+"/", true);
	        url = url.appendPath(svnFolder+"/", true);
        }
        if(version!=null){
        	// Segments are added in order, e.g. repository, "/class", "Foo/", "tags/", then the
        	// version in SVN format.
        	url = url.appendPath(version.toSVNFormat(), true);
        }
        return url;
    }

    /**
     * Call of the SVN command to change the file mime-type of the FESA XML designe file so it will be checked out automaticly as XML file.
     * 
     * @param projectRoot
     *            The root of the project
     * @throws FesaException
     *             FESA exception
     */
    public void configureXMLMIMEFileType(File projectRoot) throws FesaException {
        if (client == null) {
            createClient();
        }

        String projectPath = projectRoot.getAbsolutePath();
        String projectName = projectRoot.getName();
        // The design file is expected at `<project>/src/<project name>.design`.
        String filePath = projectPath + File.separator + "src" + File.separator + projectName + ".design";
        File fesaXMLFile = new File(filePath);

        if (!fesaXMLFile.exists()) {
            // When no design file exists, the deploy file path is used without checking that it
            // exists; an unversioned or missing file makes the property call fail.
            filePath = projectPath + File.separator + "src" + File.separator + projectName + ".deploy";
            fesaXMLFile = new File(filePath);
        }

        if (fesaXMLFile != null) {
            SVNPropertyValue svnMIMEType = SVNPropertyValue.create("text/xml");
            SVNWCClient wcClient = client.getWCClient();
            try {
                // Sets the MIME type on that single file only (empty depth), so it is treated as
                // XML text.
                wcClient.doSetProperty(fesaXMLFile, SVNProperty.MIME_TYPE, svnMIMEType, false, SVNDepth.EMPTY, null, null);
            } catch (SVNException e) {
                throw new FesaException("Could not configure SVN ignore settings for " + projectRoot.getName(), e);
            }
        }
    }

    @Override
    public String getDefaultSVNIgnore() {
        // The constant is returned as is, so the ignore check and the ignore configuration work
        // from the same entries.
        return IGNORE;
    }

    @Override
    public String getBeansRepositoryLocation() {
        // No beans repository location is provided; callers receive null.
        return null;
    }

    @Override
    public boolean isUserAuthenticated(String projectName) {
        // Always reports the user as not authenticated, whatever the project name.
        return false;
    }
    
    
    
}
