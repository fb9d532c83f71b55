/*
 * Stand-in for EPP automated error reporting (org.eclipse.epp.logging.aeri.core) of the IDE, which is not available
 * here: its start with the workbench. It hands each error logged in the workbench that carries an exception to the
 * servers declared at org.eclipse.epp.logging.aeri.ide.servers, without asking the user: interested, then transform
 * and submit when the server is interested. It prints what each server answered.
 */
package org.eclipse.epp.logging.aeri.core;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Reports the errors of the workbench's log to the error report servers.
 */
public final class Activator implements BundleActivator, ILogListener {

    private static final String SERVERS = "org.eclipse.epp.logging.aeri.ide.servers";

    /** Whether the thread is reporting: the errors logged while reporting (e.g. a server that fails to load) are not */
    private static final ThreadLocal<Boolean> REPORTING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public void start(BundleContext context) {
        Platform.addLogListener(this);
    }

    public void stop(BundleContext context) {
        Platform.removeLogListener(this);
    }

    public void logging(final IStatus status, String plugin) {
        if (status.getSeverity() == IStatus.ERROR && status.getException() != null && !REPORTING.get()) {
            Job job = Job.create("Reporting an error", (ICoreRunnable) monitor -> report(status, monitor));
            job.setSystem(true);
            job.schedule();
        }
    }

    private static void report(IStatus status, IProgressMonitor monitor) {
        REPORTING.set(Boolean.TRUE);
        try {
            reportToServers(status, monitor);
        } finally {
            REPORTING.set(Boolean.FALSE);
        }
    }

    private static void reportToServers(IStatus status, IProgressMonitor monitor) {
        for (IConfigurationElement server : Platform.getExtensionRegistry().getConfigurationElementsFor(SERVERS)) {
            IEclipseContext context = EclipseContextFactory.create();
            context.set(ISendOptions.class, new SendOptions());
            String answer;
            try {
                IServerConnection connection = (IServerConnection) server.createExecutableExtension("class");
                // No user is asked here, so discarded is never called on a connection, unlike a
                // flow where the user can choose not to send.
                IProblemState state = connection.interested(status, context, monitor);
                if (state.getStatus() == ProblemStatus.UNCONFIRMED) {
                    connection.transform(status, context);
                    state = connection.submit(status, context, monitor);
                }
                answer = state.getStatus() + (state.getMessage() == null ? "" : ": " + state.getMessage());
            } catch (Exception | LinkageError e) {
                answer = "not reported: " + e;
            } finally {
                context.dispose();
            }
            System.out.println("EPP: error \"" + status.getMessage() + "\" to " + server.getAttribute("name") + ": "
                    + answer);
        }
    }

    /** What the user would choose in the report dialog: the reporter is the user of the machine. */
    private static final class SendOptions implements ISendOptions {

        public String getComment() {
            return null;
        }

        public String getReporterId() {
            return null;
        }

        public String getReporterName() {
            return System.getProperty("user.name");
        }

        public String getReporterEmail() {
            return null;
        }

        public Severity getSeverity() {
            return Severity.UNKNOWN;
        }

        public boolean isAnonymizeMessages() {
            return false;
        }
    }
}
