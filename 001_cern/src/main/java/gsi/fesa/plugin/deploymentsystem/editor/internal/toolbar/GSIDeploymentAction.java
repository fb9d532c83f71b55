/*
 * Deploys a deploy unit's instance file, and on request its binaries and configuration, to the
 * export folders of FECs the user picks in a dialog. The caller must set testDirectory and
 * deployUnit before run. run lists the FEC sub-folders of testDirectory, opens
 * FecDUSelectionDialog over them, and handles each selected FEC through its matching folder. For
 * each match it reads the .deploy file beside the test folder, builds and if needed creates the
 * export folder, then validates and copies the first instance file. If asked, it then copies
 * binaries from the repository and updates the XML info file and the FEC versions text file.
 */
package gsi.fesa.plugin.deploymentsystem.editor.internal.toolbar;

import cern.fesa.control.deploymentSystem.DSConfigResult;
import cern.fesa.control.deploymentSystem.DSConfigurationXMLAPI;
import cern.fesa.control.deploymentSystem.DSDeployUnit;
import cern.fesa.control.deploymentSystem.helpers.DSUtilities;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.deploymentsystem.dialog.FecDUSelectionDialog;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class GSIDeploymentAction extends Action {

	/**
	 * Folder holding one sub-directory per FEC; its parent is where run looks for the deploy
	 * unit's .deploy file.
	 */
	private String testDirectory;
	/**
	 * Deploy unit name, reused for the .deploy file name, the export sub-folder, the copied
	 * instance file name and the binary repository folder.
	 */
	private String deployUnit;

	private static final String BINARY_REPOSITORY = "/common/usr/fesa/binary-repository/";
	private static final String BINARY_REPOSITORY_DEPLOY_UNITS = "deploy-units/";
	/** value is {@value} */
	public static final String EXPORT4FEC_FOLDER_BASE = "/common/export/fesa/local/";


	@Override
	public void run() {
		List<File> fecDirectories = PluginUtils.findFECDirectories(testDirectory);
		FecDUSelectionDialog dialog = new FecDUSelectionDialog(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell(), fecDirectories, deployUnit);
		// Blocking open makes open() return only after the user closes the dialog, so the
		// selection can be read right after it.
		dialog.setBlockOnOpen(true);
		int returnCode = dialog.open();
		if (returnCode == Dialog.OK) {
			List<String> selectedFECs = dialog.getSelectedFECs();
			// Selected names are matched by equality against folder names, so a selected name with
			// no folder does nothing; error starts over as false for each selected FEC.
			for (String selectedFEC : selectedFECs) {
				boolean error = false;
				LOGGER.info("DS: Selected for deployment: " + selectedFEC);
				for (File fecDirectory : fecDirectories) {
					String fecName = fecDirectory.getName();
					if (fecName.equals(selectedFEC)) {
						List<File> instances = PluginUtils.findInstanceFiles(fecDirectory);
						// Only the first instance file found is deployed; a folder with no
						// instance files, or whose file has no workspace IFile, is skipped without
						// a log entry.
						if (instances != null && instances.size() > 0) {
							String instanceFilePath = instances.get(0).getAbsolutePath();
							IFile iFile = PluginUtils.getIFile(instanceFilePath);

							if (iFile != null) {

								// read deploy-unit information from .deploy file
								String duPath = testDirectory + "/../" + deployUnit + ".deploy";
								FesaDocument deployUnitDocument = PluginUtils.toFesaDocument(PluginUtils.getIFile(duPath));
								FesaDocument fesaDocument = PluginUtils.toFesaDocument(iFile);
								
								// Example with separator /: FEC fecA and deploy unit MyDU give
								// /common/export/fesa/local/fecA/MyDU, which becomes
								// /common/export/fesa/local/fecA/MyDU-d when the .deploy header
								// state is development.
								String path = EXPORT4FEC_FOLDER_BASE + fecDirectory.getName() + File.separator + deployUnit;
								DeployUnit deployUnitModel = null;
								String deployUnitVersion = "";
								try {
									deployUnitModel = (DeployUnit) deployUnitDocument.read();
									if (deployUnitModel.getHeader().getState().equals("development")) {
										path += "-d"; //indicate development status
									}
									// This version from the .deploy file is what the info file is
									// configured with below, while the binary folder uses the
									// version recorded in the instance file.
									deployUnitVersion = deployUnitModel.getHeader().getVersion().toString();									
								} catch (Exception e) {
									LOGGER.error(e.getMessage());
									// If the .deploy model cannot be read, the directory loop
									// ends, so this FEC is not deployed and the next selected FEC
									// is tried.
									break;
								}

								// check if directory path already exists. If not create it!
								File destination = new File(path);
								if (!destination.exists()) {
									// The mkdirs result is only logged; the existence check below
									// decides whether deployment goes on.
									boolean created = destination.mkdirs();
									LOGGER.info("Directory {} was missing. Created: {}", path, created);
									try {
										// Waits two seconds after creating the folder before
										// checking it and writing into it.
										Thread.sleep(2000);
									} catch (InterruptedException e) {
										LOGGER.error(e.getMessage());
									}
								}

								if (destination.exists()) {
									LOGGER.info("DS: Updating files in {}.", path);
									String instancePath = path + File.separator + deployUnit + ".instance";
									// Validation gates the copy: an invalid instance file or a
									// failed copy ends this FEC's handling before any binary or
									// configuration update.
									if (DSUtilities.validate(fesaDocument)) {
										LOGGER.info("DS: " + instanceFilePath + " is valid.");
										try {
											LabUtils.copyFile(instanceFilePath, instancePath);
										} catch (Exception e) {
											LOGGER.error(e.getMessage());
											error = true;
											break;
										}
									} else {
										LOGGER.error("DS: {} is invalid. Please fix errors before deployment to FEC {}.", instanceFilePath, fecDirectory.getName());
										error = true;
										break;
									}

									// copy files from binary-repository/deployUnit/version
									if (dialog.isUpdateBinaryAndConfigFiles() && !error) {
										File infoFile = DSConfigurationXMLAPI.getOrCreateInfoFile();
										Document document = DSConfigurationXMLAPI.getDocument(infoFile);
										try {

											FesaEntity entity = fesaDocument.read();
											InstantiationClass instance = (InstantiationClass) entity;

											// Example with separator /: deploy unit MyDU and
											// instance version v give
											// /common/usr/fesa/binary-repository/deploy-units/MyDU/v/.
											String deployUnitBinaryPath = BINARY_REPOSITORY
													+ BINARY_REPOSITORY_DEPLOY_UNITS
													+ deployUnit + File.separator
													+ instance.getDeployUnitVersion().toString() + File.separator;
											File binaryRepoDu = new File(deployUnitBinaryPath);
											FesaDocument duFesaDocument = LabUtils.getDeployUnitForInstance(fesaDocument);

											// check if this deployUnit even exists in the binary-repository
											boolean duExists = false;
											String state = "";
											// Without an existing info file, duExists stays false
											// and no binaries are copied, but the configuration
											// and versions file steps below still run.
											if (infoFile != null && infoFile.exists()) {
												FesaEntity duEntity = duFesaDocument.read();
												DeployUnit duModel = (DeployUnit) duEntity;
												state = duModel.getHeader().getState();
												// check if prod or dev binary files exist
												DSDeployUnit dsDeployUnit = new DSDeployUnit(deployUnit, instance.getDeployUnitVersion().toString(), state, -1, "");
												// Existence is checked with the deploy unit name,
												// the instance's version and the state read from its
												// deploy-unit document.
												duExists = DSConfigurationXMLAPI.deployUnitExists(document, dsDeployUnit);
											}

											// only copy the files if the deploy-unit exists
											if (duExists) {
												File[] duFiles = binaryRepoDu.listFiles();
												// Every entry listed in the repository folder is
												// copied into the export folder, and file
												// permissions are kept when that dialog option is
												// set.
												DSUtilities.copyFiles(duFiles, new File(path), dialog.isPreserveFilePermissions());
											} else {
												LOGGER.error("DS: Deploy-Unit {} ({}, {}) not found in binary-repository.\nBinary and configuration files were not updated for FEC {}", deployUnit, instance.getDeployUnitVersion(), state, fecName);
											}

											// check if FEC exists in config file and handle it
											DSConfigResult dsConfigResult = DSConfigurationXMLAPI.configureDeployUnitOnFEC(document, fecName, deployUnit, deployUnitVersion);
											if (dsConfigResult != null) {
												LOGGER.info("DS: FEC {} exists in DB and can be configured.", fecName);
												Document changedDocument = dsConfigResult.getDocument();
												XmlUtils.writeDocument(infoFile, changedDocument);
											}

											// update the FEC versions text file (for arch. x86_64)
											LabUtils labUtils = ServiceLocator.getService(LabUtils.class);
											labUtils.editFECversionsTextFile(duFesaDocument, "x86_64", fecName);																				
										} catch (Exception e) {
											LOGGER.error(e.getMessage());
											// Any failure in this update block is only logged, and
											// the directory loop goes on with the next folder.
											continue;
										}
									} else {
										break;
									}

								} else {
									// directory does not exist!
									LOGGER.error("DS: Directory {} does not exist. Please perform a regular release at least once.", path);
								}
							}
						}
					}
				} // --- for

			}

		} else {
			LOGGER.info("DS: No FEC has been updated.");
		}
		super.run();
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(GSIDeploymentAction.class);

	public String getTestDirectory() {
		return testDirectory;
	}

	public void setTestDirectory(String testDirectory) {
		this.testDirectory = testDirectory;
	}

	public String getDeployUnit() {
		return deployUnit;
	}

	public void setDeployUnit(String deployUnit) {
		this.deployUnit = deployUnit;
	}

}
