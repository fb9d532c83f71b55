/*
 * Lets the user edit the configurations of all FECs found under testDirectory in one dialog. run
 * needs setTestDirectory called first and an instantiation document open in the active editor;
 * that instance's FEC name is used only in the log text. It reads the stored configuration of each
 * FEC folder and shows the list in MultipleFecConfigurationDialog. On OK it prints, stores and
 * adjusts every returned result.
 */
package gsi.fesa.plugin.deploymentsystem.editor.internal.toolbar;

import cern.fesa.control.deploymentSystem.DSConfigurationXMLAPI;
import cern.fesa.control.deploymentSystem.helpers.DSUtilities;
import cern.fesa.control.deploymentSystem.helpers.FEC;
import cern.fesa.control.deploymentSystem.helpers.FECconfigResult;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.plugin.core.PluginUtils;

import gsi.fesa.plugin.deploymentsystem.dialog.MultipleFecConfigurationDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GSImultipleFECConfigAction. Starter for the FEC configuration action (multiple FECs)
 * 
 */
public class GSImultipleFECConfigAction extends Action {

	private static final Logger LOGGER = LoggerFactory.getLogger(GSImultipleFECConfigAction.class);
	private static final String CONFIGURE_FEC = "Configure FECs";
	/**
	 * Folder whose FEC sub-directories decide which FECs the dialog offers; it stays null until
	 * setTestDirectory is called.
	 */
	private String testDirectory;

	/** value is {@value} */
	public static final String EXPORT4FEC_FOLDER_BASE = "/common/export/fesa/local/";

	public GSImultipleFECConfigAction() {
		super(CONFIGURE_FEC);
	}

	@Override
	public void run() {
		try {
			IEditorInput editorInput = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getEditorInput();

			if (editorInput instanceof IFileEditorInput) {
				IFile inputFile = ((IFileEditorInput) editorInput).getFile();
				File file = inputFile.getLocation().toFile();
				FesaDocument fesaDocument = new FesaDocument(file);
				FesaEntity entity = fesaDocument.read();
				if (entity instanceof InstantiationClass) {
					InstantiationClass instance = (InstantiationClass) entity;

					List<FEC> fecs = new ArrayList<FEC>();
					List<File> fecDirectories = PluginUtils.findFECDirectories(testDirectory);

					// Builds one FEC entry per folder, in the order findFECDirectories returns
					// them, each looked up by its folder name.
					for (File fecDirectory : fecDirectories) {
						FEC fec = DSConfigurationXMLAPI.readFECconfiguration(fecDirectory.getName());
						fecs.add(fec);
					}

					// open window to configure the FECs
					MultipleFecConfigurationDialog dialog = new MultipleFecConfigurationDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), fecs);
					dialog.setBlockOnOpen(true);
					int returnCode = dialog.open();
					if (returnCode == Dialog.OK) {
						List<FECconfigResult> listFCR = dialog.getFecConfigResult();
						// Each result is stored and then adjusted under its own FEC name, so only
						// the FECs the dialog returns are changed.
						for (FECconfigResult fcr : listFCR) {
						LOGGER.info("DS: Selected FEC configuration for {}", instance.getFecName());
						fcr.print();
						DSUtilities.storeFECConfiguration(fcr.getFecName(), fcr);
						DSUtilities.adjustFECConfiguration(fcr.getFecName(), fcr);
						}
						
					
					} else {
						// Cancelling the dialog leaves every FEC configuration as it was.
						LOGGER.info("DS: Cancelled. No FEC configuration has been updated.");
					}
				}

			}
		} catch (Exception e) {
			// Failures are only logged by message and not rethrown, so results handled before a
			// failure stay applied.
			LOGGER.error(e.getMessage());
		}
		super.run();
	}


	public void setTestDirectory(String testDirectory) {
		this.testDirectory = testDirectory;
	}

}
