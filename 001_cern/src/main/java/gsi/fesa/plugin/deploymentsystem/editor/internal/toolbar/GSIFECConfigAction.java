/*
 * Lets the user edit the configuration of the single FEC named by the instance file open in the
 * active editor. run reads that editor's file as a FesaDocument. For an instantiation entity it
 * loads the current configuration of that FEC and shows it in FecConfigurationDialog. On OK it
 * prints the result, then stores it and then adjusts it, both under the instance's FEC name.
 */
package gsi.fesa.plugin.deploymentsystem.editor.internal.toolbar;

import cern.fesa.control.deploymentSystem.DSConfigurationXMLAPI;
import cern.fesa.control.deploymentSystem.helpers.DSUtilities;
import cern.fesa.control.deploymentSystem.helpers.FEC;
import cern.fesa.control.deploymentSystem.helpers.FECconfigResult;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;

import gsi.fesa.plugin.deploymentsystem.dialog.FecConfigurationDialog;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GSIFECConfigAction. Starter for the FEC configuration action (single FEC)
 */
public class GSIFECConfigAction extends Action {

	private static final Logger LOGGER = LoggerFactory.getLogger(GSIFECConfigAction.class);
	private static final String CONFIGURE_FEC = "Configure FEC";
	/** value is {@value} */
	public static final String EXPORT4FEC_FOLDER_BASE = "/common/export/fesa/local/";

	public GSIFECConfigAction() {
		// Sets the action's label text to Configure FEC.
		super(CONFIGURE_FEC);
	}

	@Override
	public void run() {
		try {
			IEditorInput editorInput = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getEditorInput();

			// Editor inputs not backed by a workspace file, and documents that are not
			// instantiation entities, are ignored without a log entry.
			if (editorInput instanceof IFileEditorInput) {
				IFile inputFile = ((IFileEditorInput) editorInput).getFile();
				File file = inputFile.getLocation().toFile();
				FesaDocument fesaDocument = new FesaDocument(file);
				FesaEntity entity = fesaDocument.read();
				if (entity instanceof InstantiationClass) {
					InstantiationClass instance = (InstantiationClass) entity;

					// open window to configure the FEC
					FEC fec = DSConfigurationXMLAPI.readFECconfiguration(instance.getFecName());
					FecConfigurationDialog dialog = new FecConfigurationDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), instance.getFecName(), fec);
					dialog.setBlockOnOpen(true);
					int returnCode = dialog.open();
					// Cancelling writes nothing; only OK passes the dialog's result on to the
					// store and adjust calls.
					if (returnCode == Dialog.OK) {
						FECconfigResult fcr = dialog.getFecConfigResult();
						LOGGER.info("DS: Selected FEC configuration for {}", instance.getFecName());
						fcr.print();
						DSUtilities.storeFECConfiguration(instance.getFecName(), fcr);
						DSUtilities.adjustFECConfiguration(instance.getFecName(), fcr);
						
					} else {
						LOGGER.info("DS: Cancelled. No FEC configuration has been updated.");
					}
				}

			}
		} catch (Exception e) {
			// Any failure along the way, including a missing active page or editor, is only logged
			// by its message and not rethrown.
			LOGGER.error(e.getMessage());
		}
		super.run();
	}

}
