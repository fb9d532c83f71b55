/*
 * Common base for FESA workspace jobs over a list of files. It collects failures per file, reports
 * them through the returned status, and offers scheduling rules of increasing scope for subclasses
 * to choose from. The rule is fixed once in the constructor through createJobRule.
 */
package cern.fesa.plugin.job;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseJob extends WorkspaceJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseJob.class);

    private static final IResourceRuleFactory RULE_FACTORY = ResourcesPlugin
	    .getWorkspace().getRuleFactory();

    protected static final int WORK_UNIT = 1;

    protected final List<IFile> fesaFiles;
    /**
     * One entry per failed resource; a second failure for the same file replaces the first.
     */
    protected final Map<IResource, Exception> failures;

    public BaseJob(final String name, final List<IFile> fesaFiles) {
	super(name);
	this.fesaFiles = fesaFiles;
	this.failures = new HashMap<IResource, Exception>();
	// createJobRule runs inside this constructor, after fesaFiles is set but before any subclass
	// field is initialised, so overrides may rely only on fesaFiles and static state.
	setRule(createJobRule());
    }

    public Map<IResource, Exception> getFailures() {
	return failures;
    }

    protected IStatus computeReturnStatus() {
	if (this.failures.isEmpty()) {
	    return Status.OK_STATUS;
	}
	// Any failure turns the result into an INFO status with an empty message, so callers read the
	// details from getFailures.
	return new Status(IStatus.INFO, "fesa.plugin.ui", "");
    }

    protected ISchedulingRule createJobRule() {
	// Null means the job runs without a scheduling rule.
	return null;
    }

    protected final ISchedulingRule fesaFilesRule() {
	// Two rules per file, modify then refresh, so three files give an array of six.
	ISchedulingRule[] rules = new ISchedulingRule[fesaFiles.size() * 2];
	int index = 0;
	for (IFile fesaFile : fesaFiles) {
	    rules[index] = RULE_FACTORY.modifyRule(fesaFile);
	    ++index;
	    rules[index] = RULE_FACTORY.refreshRule(fesaFile);
	    ++index;
	}
	return new MultiRule(rules);
    }

    protected final ISchedulingRule fesaProjectRule() {
	// Collecting projects in a set gives one rule per project, even when several files share it.
	Set<IProject> fesaProjects = new HashSet<IProject>(fesaFiles.size());
	for (IFile f : fesaFiles) {
	    fesaProjects.add(f.getProject());
	}
	return new MultiRule(
		fesaProjects.toArray(new IProject[fesaProjects.size()]));
    }

    protected final ISchedulingRule workspaceRule() {
	return ResourcesPlugin.getWorkspace().getRoot();
    }

    protected void openInEditor(final IFile file, final String editorID) {
	// syncExec blocks the job thread until the editor has been opened on the UI thread; an editor
	// that fails to open is only logged.
	Display.getDefault().syncExec(new Runnable() {
	    @Override
	    public void run() {
		IWorkbenchPage page = PlatformUI.getWorkbench()
			.getActiveWorkbenchWindow().getActivePage();
		try {
		    page.openEditor(new FileEditorInput(file), editorID);
		} catch (PartInitException e) {
		    LOGGER.error("Could not open {} in editor", file.getName());
		}
	    }
	});
    }
}
