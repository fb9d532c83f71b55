package gsi.fesa.plugin.handler;

import cern.fesa.plugin.handler.BaseHandler;

import gsi.fesa.plugin.wizard.ReleaseWizard;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the {@link ReleaseWizard} on the selected FESA files: designs or deploy units to release.
 */
public class ReleaseHandler extends BaseHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
	List<IFile> fesaFiles = retrieveFesaFiles(event);
	if (!fesaFiles.isEmpty()) {
	    new WizardDialog(HandlerUtil.getActiveShell(event), new ReleaseWizard(fesaFiles)).open();
	}
	return null;
    }
}
