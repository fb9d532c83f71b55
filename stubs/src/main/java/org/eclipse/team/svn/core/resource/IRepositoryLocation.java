/*
 * Compile stand-in for Subversive (org.eclipse.team.svn.core), the SVN team provider of the IDE, which is not
 * available here: a repository location of the "SVN Repositories" view, with the members the plug-in calls.
 */
package org.eclipse.team.svn.core.resource;

/**
 * A repository location known to Subversive.
 */
public interface IRepositoryLocation {

    /** @return the URL of the repository */
    String getUrl();

    /** @param url the URL of the repository */
    void setUrl(String url);

    /** @param label the label shown for the location */
    void setLabel(String label);

    /** @param username the user name of the location */
    void setUsername(String username);

    /** @param password the password of the location */
    void setPassword(String password);

    /** @param saved whether the password is kept */
    void setPasswordSaved(boolean saved);

    /** @param enabled whether the repository has the trunk, tags and branches structure */
    void setStructureEnabled(boolean enabled);

    /** @param location the trunk folder */
    void setTrunkLocation(String location);

    /** @param location the tags folder */
    void setTagsLocation(String location);

    /** @param location the branches folder */
    void setBranchesLocation(String location);

    /** @param enabled whether a commit author name is set */
    void setAuthorNameEnabled(boolean enabled);
}
