package cern.fesa.plugin.handler;

import cern.fesa.plugin.wizard.CreateFecWizard;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the {@link CreateFecWizard} on the selected FESA files: deploy units to create a FEC of.
 */
public class CreateFecHandler extends BaseHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
	List<IFile> fesaFiles = retrieveFesaFiles(event);
	if (!fesaFiles.isEmpty()) {
	    new WizardDialog(HandlerUtil.getActiveShell(event), new CreateFecWizard(fesaFiles)).open();
	}
	return null;
    }
}
