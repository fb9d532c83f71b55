package cern.fesa.plugin.wizard;

import cern.fesa.plugin.popup.ErrorReportDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.wizard.Wizard;

/**
 * Base of the wizards that work on FESA files: they keep the failures of their work per resource, and
 * report them when they finish.
 */
public abstract class BaseWizard extends Wizard {

    /** The FESA files the wizard works on */
    protected final List<IFile> fesaFiles;

    /** The failures of the work, per resource */
    protected final Map<IResource, Exception> failures;

    /**
     * Constructor
     *
     * @param fesaFiles the FESA files the wizard works on
     */
    public BaseWizard(final List<IFile> fesaFiles) {
        this.fesaFiles = fesaFiles;
        this.failures = new HashMap<IResource, Exception>();
        setNeedsProgressMonitor(true);
    }

    /**
     * Reports the failures, if any, and tells that the wizard can close.
     *
     * @return <code>true</code>
     */
    protected boolean computeReturnCode() {
        if (!failures.isEmpty()) {
            ErrorReportDialog.openErrorReport(getClass().getSimpleName(), failures);
        }
        return true;
    }
}
