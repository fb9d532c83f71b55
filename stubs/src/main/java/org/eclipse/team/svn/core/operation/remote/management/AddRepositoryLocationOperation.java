/*
 * Compile stand-in for Subversive (org.eclipse.team.svn.core), the SVN team provider of the IDE, which is not
 * available here: the operation that adds a repository location, with the members the plug-in calls.
 */
package org.eclipse.team.svn.core.operation.remote.management;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.svn.core.operation.AbstractActionOperation;
import org.eclipse.team.svn.core.resource.IRepositoryLocation;
import org.eclipse.team.svn.core.svnstorage.SVNRemoteStorage;

/**
 * Adds a repository location to the storage.
 */
public class AddRepositoryLocationOperation extends AbstractActionOperation {

    private final IRepositoryLocation location;

    /** @param location the location to add */
    public AddRepositoryLocationOperation(IRepositoryLocation location) {
        this.location = location;
    }

    @Override
    protected void runImpl(IProgressMonitor monitor) {
        SVNRemoteStorage.instance().addRepositoryLocation(location);
    }
}
