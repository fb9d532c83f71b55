/*
 * Compile stand-in for Subversive (org.eclipse.team.svn.core), the SVN team provider of the IDE, which is not
 * available here: the base of the operations, with the members the plug-in calls.
 */
package org.eclipse.team.svn.core.operation;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Base of the operations: {@link #run(IProgressMonitor)} runs {@link #runImpl(IProgressMonitor)}.
 */
public abstract class AbstractActionOperation implements IActionOperation {

    /**
     * {@inheritDoc}
     */
    public final IActionOperation run(IProgressMonitor monitor) {
        runImpl(monitor);
        return this;
    }

    /**
     * Does the work of the operation.
     * 
     * @param monitor the progress monitor, may be <code>null</code>
     */
    protected abstract void runImpl(IProgressMonitor monitor);
}
