/*
 * Compile stand-in for EPP automated error reporting (org.eclipse.epp.logging.aeri.core) of the IDE, which is not
 * available here: the connection to a server that receives error reports, which the plug-in implements.
 */
package org.eclipse.epp.logging.aeri.core;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * A server that error reports are sent to.
 */
public interface IServerConnection {

    /**
     * Tells that the user chose not to send the report of a problem.
     * 
     * @param status the problem
     * @param context the context
     */
    void discarded(IStatus status, IEclipseContext context);

    /**
     * Tells whether the server wants the report of a problem.
     * 
     * @param status the problem
     * @param context the context
     * @param monitor the progress monitor
     * @return the state of the problem for this server
     */
    IProblemState interested(IStatus status, IEclipseContext context, IProgressMonitor monitor);

    /**
     * Sends the report of a problem.
     * 
     * @param status the problem
     * @param context the context
     * @param monitor the progress monitor
     * @return the state of the problem after sending
     * @throws IOException if the report cannot be sent
     */
    IProblemState submit(IStatus status, IEclipseContext context, IProgressMonitor monitor) throws IOException;

    /**
     * Makes the report of a problem.
     * 
     * @param status the problem
     * @param context the context, holding the {@link ISendOptions}
     * @return the report
     */
    IReport transform(IStatus status, IEclipseContext context);
}
