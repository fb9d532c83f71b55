/*
 * Compile stand-in for Subversive (org.eclipse.team.svn.core), the SVN team provider of the IDE, which is not
 * available here: the storage of the repository locations, kept in memory, with the members the plug-in calls.
 */
package org.eclipse.team.svn.core.svnstorage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.team.svn.core.resource.IRepositoryLocation;

/**
 * The repository locations known to Subversive.
 */
public final class SVNRemoteStorage {

    private static final SVNRemoteStorage INSTANCE = new SVNRemoteStorage();

    private final List<IRepositoryLocation> locations = new ArrayList<IRepositoryLocation>();

    private SVNRemoteStorage() {
    }

    /** @return the storage */
    public static SVNRemoteStorage instance() {
        return INSTANCE;
    }

    /** @return the known repository locations */
    public synchronized IRepositoryLocation[] getRepositoryLocations() {
        return locations.toArray(new IRepositoryLocation[locations.size()]);
    }

    /** @return a new location, not yet added */
    public IRepositoryLocation newRepositoryLocation() {
        return new Location();
    }

    /** @param location the location to add */
    public synchronized void addRepositoryLocation(IRepositoryLocation location) {
        locations.add(location);
    }

    /** A location: only its URL is kept. */
    private static final class Location implements IRepositoryLocation {
        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setLabel(String label) {
        }

        public void setUsername(String username) {
        }

        public void setPassword(String password) {
        }

        public void setPasswordSaved(boolean saved) {
        }

        public void setStructureEnabled(boolean enabled) {
        }

        public void setTrunkLocation(String location) {
        }

        public void setTagsLocation(String location) {
        }

        public void setBranchesLocation(String location) {
        }

        public void setAuthorNameEnabled(boolean enabled) {
        }
    }
}
