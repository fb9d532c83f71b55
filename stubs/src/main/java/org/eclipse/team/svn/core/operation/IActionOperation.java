/*
 * Compile stand-in for Subversive (org.eclipse.team.svn.core), the SVN team provider of the IDE, which is not
 * available here: an operation, with the members the plug-in calls.
 */
package org.eclipse.team.svn.core.operation;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An operation of Subversive.
 */
public interface IActionOperation {

    /**
     * Runs the operation.
     * 
     * @param monitor the progress monitor
     * @return the operation
     */
    IActionOperation run(IProgressMonitor monitor);
}
