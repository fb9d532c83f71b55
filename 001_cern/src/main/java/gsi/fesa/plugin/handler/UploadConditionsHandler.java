/*
 * Uploads the condition document of the design class open in the active editor to the condition
 * database. If the condition check passes, an insert is tried first and an update follows only
 * when the insert returns false. If the check fails, a ConditionJob is scheduled on the project's
 * design file to generate and upload the conditions in the background. Errors are logged and
 * execute always returns null.
 */
package gsi.fesa.plugin.handler;

import cern.fesa.control.utils.LabConditionUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.handler.BaseHandler;
import gsi.fesa.plugin.job.ConditionJob;

import java.util.Collections;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.handlers.HandlerUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadConditionsHandler extends BaseHandler {
    /** The slf logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(UploadConditionsHandler.class);

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
	IFile xmlfile = getIFileFromEditor(event);
	String fileName = xmlfile.getFullPath().toOSString();
	IProject project = xmlfile.getProject();
	FesaEntity entity = PluginUtils.getFesaEntityFromProject(project);

	if (entity instanceof DesignClass) {
	    FesaDocument d = PluginUtils.getFesaDocumentFromProject(project);
	    try {
		if (LabConditionUtils.checkConditionXML(d)) {
		    LOGGER.info("Inserting condition xml file for {} into database.",fileName);
		    // A false insert result is the only path to the update call; a true result ends the
		    // upload.
		    if (!LabConditionUtils.insertConditionXMLintoDatabase(d)) {
			LOGGER.info("Updating condition xml file for {} in database.",fileName);
			LabConditionUtils.updateConditionXMLinDatabase(d);
		    }
		} else {
		    // The job's file is built as src/<project name>.design inside the project; the open
		    // editor file is not used.
		    new ConditionJob(Collections.singletonList(project.getFolder("src").getFile(project.getName()
			    + ".design"))).schedule();
		}
	    } catch (Exception e) {
		LOGGER.error(e.getMessage());
	    }
	}
	return null;
    }

    private IFile getIFileFromEditor(ExecutionEvent event){
	IEditorPart editor = HandlerUtil.getActiveEditor(event);	
	IFileEditorInput input = (IFileEditorInput) editor.getEditorInput();
	return input.getFile();
    }
}
