/*
 * Opens the deploy unit file that belongs to a selected FESA instance. This is either the one
 * found in the instance's project or, with a launch string, the one the deploy unit finder returns
 * for the target name.
 */
package cern.fesa.plugin.handler;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.type.FileType;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.utils.service.ServiceLocator;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenDeployUnitFromInstanceHandler extends OpenBaseHandler
	implements IHandler {
    private static final Logger LOGGER = LoggerFactory
	    .getLogger(OpenDeployUnitFromInstanceHandler.class);
    private DeployUnitFinder deployUnitFinder;

    public OpenDeployUnitFromInstanceHandler() {
	deployUnitFinder = ServiceLocator
		.getService(DeployUnitFinder.class);
    }

    @Override
    protected FileType getFileType() {
	return FileType.DEPLOY_UNIT_FILE;
    }

    @Override
    protected String getEventKey() {
	return "cern.fesa.plugin.commands.open.deployUnitFromInstance.launch";
    }

    @Override
    protected Set<IFile> getRelatedFiles(IFile mainFile) {
	try {
	    // The deploy unit is looked up from the project of the selected file, not from the file's
	    // content. Its absolute path is mapped back to a workspace file and returned as a
	    // one-element set.
	    IProject project = mainFile.getProject();
	    FesaDocument du = PluginUtils.getFesaDocumentFromProject(project);
	    IFile iFile = PluginUtils.getIFile(du.getAbsolutePath());
	    Set<IFile> set = new HashSet<IFile>();
	    set.add(iFile);
	    return set;
	} catch (Exception e) {
	    LOGGER.error("Error getting classes of instance / deploy-unit", e);
	}
	// Reached only after an exception has been logged; null makes execute open nothing.
	return null;
    }

    @Override
    protected IFile getRelatedFile(OpenParam openParam) {
	return deployUnitFinder
		.findDeployUnitByName(openParam.targetName, true);
    }
}
