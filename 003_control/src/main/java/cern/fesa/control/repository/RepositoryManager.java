package cern.fesa.control.repository;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.List;

/**
 * Interface for managing FESA projects in a repository: sharing, working copies, status, commits, tags and
 * credentials. Projects are kept in the repository under
 * <code>&lt;repository&gt;/class|deploy-unit/&lt;project&gt;/trunk|branches|tags</code>.
 * 
 */
public interface RepositoryManager {

    /**
     * Get the repository location of the projects of a type.
     * 
     * @param type
     *            Project type (class or deploy-unit)
     * @return Location URL
     * @throws FesaException
     *             FESA exception
     */
    String getProjectsRepositoryLocation(ProjectType type) throws FesaException;

    /**
     * Check if a project exists in the repository.
     * 
     * @param projectName
     *            The name of the project
     * @param projectType
     *            Project type (class or deploy-unit)
     * @return <code>true</code> if the trunk of the project exists
     * @throws FesaException
     *             FESA exception
     */
    boolean doesProjectExist(String projectName, ProjectType projectType) throws FesaException;

    /**
     * Check if a URL exists in the repository.
     * 
     * @param url
     *            Repository URL
     * @return <code>true</code> if the URL exists
     * @throws FesaException
     *             FESA exception
     */
    boolean doesProjectExist(String url) throws FesaException;

    /**
     * Check if a project is tagged for a version.
     * 
     * @param projectName
     *            The name of the project
     * @param projectType
     *            Project type (class or deploy-unit)
     * @param version
     *            Project version
     * @return <code>true</code> if the tag exists
     * @throws FesaException
     *             FESA exception
     */
    boolean doesTagExist(String projectName, ProjectType projectType, Version version) throws FesaException;

    /**
     * Delete the tag of a project version.
     * 
     * @param projectName
     *            The name of the project
     * @param projectType
     *            Project type (class or deploy-unit)
     * @param version
     *            Project version
     * @param message
     *            Commit message
     * @throws FesaException
     *             if the tag cannot be deleted
     */
    void deleteTag(String projectName, ProjectType projectType, Version version, String message)
            throws FesaException;

    /**
     * Check if a project directory is a working copy.
     * 
     * @param projectRoot
     *            Project root directory
     * @return <code>true</code> if it is under version control
     * @throws FesaException
     *             FESA exception
     */
    boolean isProjectWorkingCopy(File projectRoot) throws FesaException;

    /**
     * Get the branch of which a project directory is a working copy.
     * 
     * @param projectRoot
     *            Project root directory
     * @return The branch name, or <code>null</code> if it is not a working copy of a branch
     * @throws FesaException
     *             FESA exception
     */
    String getProjectBranch(File projectRoot) throws FesaException;

    /**
     * Check if a project directory is a working copy of a branch.
     * 
     * @param projectRoot
     *            Project root directory
     * @return <code>true</code> if it is a working copy of a branch
     * @throws FesaException
     *             FESA exception
     */
    boolean isProjectBranchWorkingCopy(File projectRoot) throws FesaException;

    /**
     * Get the files of a working copy that are not committed as they are (modified, added, unversioned, ...).
     * 
     * @param projectRoot
     *            Project root directory
     * @return The files
     * @throws FesaException
     *             FESA exception
     */
    List<File> projectStatus(File projectRoot) throws FesaException;

    /**
     * Share a project into the repository: import it and make the project directory a working copy.
     * 
     * @param projectRoot
     *            Project root directory
     * @param projectType
     *            Project type (class or deploy-unit)
     * @param deep
     *            Recursive
     * @throws FesaException
     *             FESA exception
     */
    void shareProject(File projectRoot, ProjectType projectType, boolean deep) throws FesaException;

    /**
     * Check out a repository URL.
     * 
     * @param url
     *            Repository URL
     * @param destination
     *            Destination directory
     * @throws FesaException
     *             FESA exception
     */
    void checkout(String url, File destination) throws FesaException;

    /**
     * Commit a working copy path.
     * 
     * @param path
     *            Working copy path
     * @param commitMessage
     *            Commit message
     * @param recursive
     *            Recursive
     * @throws FesaException
     *             FESA exception
     */
    void commit(File path, String commitMessage, boolean recursive) throws FesaException;

    /**
     * Put files under version control.
     * 
     * @param files
     *            Files of a working copy
     * @throws FesaException
     *             FESA exception
     */
    void add(File[] files) throws FesaException;

    /**
     * Check if the default ignore settings are configured on a project.
     * 
     * @param projectRoot
     *            Project root directory
     * @return <code>true</code> if they are
     * @throws FesaException
     *             FESA exception
     */
    boolean isIgnoreConfigured(File projectRoot) throws FesaException;

    /**
     * Configure the default ignore settings on a project.
     * 
     * @param projectRoot
     *            Project root directory
     * @throws FesaException
     *             FESA exception
     */
    void configureIgnore(File projectRoot) throws FesaException;

    /**
     * Configure ignore settings on a project.
     * 
     * @param projectRoot
     *            Project root directory
     * @param svnIgnoreString
     *            The ignored names, one a line
     * @throws FesaException
     *             FESA exception
     */
    void configureIgnore(File projectRoot, String svnIgnoreString) throws FesaException;

    /**
     * Connect to the repository.
     * 
     * @throws FesaException
     *             if the connection fails
     */
    void connect() throws FesaException;

    /**
     * Check credentials against the repository.
     * 
     * @param userName
     *            User name
     * @param password
     *            Password
     * @throws FesaException
     *             if the repository refuses them
     */
    void checkCredential(String userName, String password) throws FesaException;

    /**
     * Drop the connection to the repository, so that the next operation connects with the current credentials.
     */
    void resetConnection();

    /**
     * Get the default ignore settings.
     * 
     * @return The ignored names, one a line
     */
    String getDefaultSVNIgnore();

    /**
     * Get the repository location of the beans.
     * 
     * @return Location URL, or <code>null</code> if there is none
     */
    String getBeansRepositoryLocation();

    /**
     * Check if the user is authenticated for a project.
     * 
     * @param projectName
     *            The name of the project
     * @return <code>true</code> if the user is
     */
    boolean isUserAuthenticated(String projectName);
}
