/*
 * Opens the design class files used by a FESA instance file. The instance's deploy unit is located
 * and its name read, then the class finder is asked for the design classes of that deploy unit.
 * With a launch string, the class is instead looked up by the target name.
 */
package cern.fesa.plugin.handler;

import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.plugin.finder.ClassFinder;
import cern.fesa.utils.service.ServiceLocator;

import java.util.Set;

import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenClassFromInstanceHandler extends OpenBaseHandler implements
	IHandler {
    private static final Logger LOGGER = LoggerFactory
	    .getLogger(OpenClassFromInstanceHandler.class);
    /**
     * Fetched once from the service locator when the handler is created.
     */
    private ClassFinder designClassFinder;

    public OpenClassFromInstanceHandler() {
	designClassFinder = ServiceLocator
		.getService(ClassFinder.class);
    }

    @Override
    protected FileType getFileType() {
	return FileType.CLASS_FILE;
    }

    @Override
    protected String getEventKey() {
	return "cern.fesa.plugin.commands.open.classFromInstance.launch";
    }

    @Override
    protected Set<IFile> getRelatedFiles(IFile mainFile) {
	try {
	    // Any FesaException while reading the instance or the deploy unit is logged and yields
	    // null, which makes execute open nothing.
	    FesaDocument fesaDocumentInstance = new FesaDocument(
		    mainFile.getLocationURI());
	    FesaDocument fesaDocumentDU = LabUtils
		    .getDeployUnitForInstance(fesaDocumentInstance);
	    FesaEntity entity = fesaDocumentDU.read();
	    return designClassFinder.findDesignClassesByDeployUnitName(
		    entity.getName(), true);
	} catch (FesaException e) {
	    LOGGER.error("Error getting classes of instance / deploy-unit", e);
	}
	return null;
    }

    @Override
    protected IFile getRelatedFile(OpenParam openParam) {
	return designClassFinder
		.findDesignClassByName(openParam.targetName, true);
    }
}
