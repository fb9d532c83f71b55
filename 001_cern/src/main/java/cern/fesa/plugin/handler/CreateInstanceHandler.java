package cern.fesa.plugin.handler;

import cern.fesa.plugin.wizard.CreateInstanceWizard;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the {@link CreateInstanceWizard} on the selected FESA files: the deploy unit to create an instance of.
 */
public class CreateInstanceHandler extends BaseHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
	List<IFile> fesaFiles = retrieveFesaFiles(event);
	if (!fesaFiles.isEmpty()) {
	    new WizardDialog(HandlerUtil.getActiveShell(event), new CreateInstanceWizard(fesaFiles)).open();
	}
	return null;
    }
}
