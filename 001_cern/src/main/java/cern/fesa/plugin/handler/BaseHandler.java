package cern.fesa.plugin.handler;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.core.PluginUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Base of the handlers of the plug-in's commands: gives the FESA files (designs, deploy units,
 * instances) a command is run on.
 */
public abstract class BaseHandler extends AbstractHandler {

    /**
     * Gets the FESA files of the selection: the selected FESA files and the design or deploy unit of
     * the selected projects, or else the FESA file of the active editor.
     * 
     * @param event
     *            the execution event of the command
     * @return the FESA files, empty if there is none
     */
    protected List<IFile> retrieveFesaFiles(ExecutionEvent event) {
	List<IFile> fesaFiles = new ArrayList<IFile>();
	ISelection selection = HandlerUtil.getCurrentSelection(event);
	if (selection instanceof IStructuredSelection) {
	    for (Object o : ((IStructuredSelection) selection).toList()) {
		IFile file = Adapters.adapt(o, IFile.class);
		IProject project = Adapters.adapt(o, IProject.class);
		if (file == null && project != null) {
		    FesaDocument d = PluginUtils.getFesaDocumentFromProject(project);
		    file = d == null ? null : PluginUtils.getIFile(d);
		}
		if (file != null && isFesaFile(file)) {
		    fesaFiles.add(file);
		}
	    }
	}
	IWorkbenchPart part = HandlerUtil.getActivePart(event);
	if (fesaFiles.isEmpty() && part instanceof IEditorPart) {
	    IEditorInput input = ((IEditorPart) part).getEditorInput();
	    if (input instanceof IFileEditorInput && isFesaFile(((IFileEditorInput) input).getFile())) {
		fesaFiles.add(((IFileEditorInput) input).getFile());
	    }
	}
	return fesaFiles;
    }

    private static boolean isFesaFile(IFile file) {
	FesaDocument d = new FesaDocument(file.getName());
	return d.isDesignClass() || d.isDeployUnit() || d.isInstantiationClass();
    }
}
