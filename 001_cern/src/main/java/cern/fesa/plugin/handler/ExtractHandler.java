package cern.fesa.plugin.handler;

import cern.fesa.plugin.wizard.ExtractWizard;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the {@link ExtractWizard} on the selected FESA files: deploy units to extract instances of from the database.
 */
public class ExtractHandler extends BaseHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
	List<IFile> fesaFiles = retrieveFesaFiles(event);
	if (!fesaFiles.isEmpty()) {
	    new WizardDialog(HandlerUtil.getActiveShell(event), new ExtractWizard(fesaFiles)).open();
	}
	return null;
    }
}
