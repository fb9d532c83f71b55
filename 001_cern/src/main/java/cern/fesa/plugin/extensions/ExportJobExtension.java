package cern.fesa.plugin.extensions;

import cern.fesa.model.document.FesaDocument;

import java.util.List;

import org.eclipse.core.resources.IFile;

/**
 * Hooks of the export of instances to the database (a service of the application context): they do nothing, a lab
 * sets a subclass of its own in the application context to act after an export.
 */
public class ExportJobExtension {

    /**
     * Called after an instance was exported.
     *
     * @param fesaFile the instance file
     * @param fesaDocument its document
     * @throws Exception if the hook fails: the export of the file is reported as failed
     */
    public void afterSingleExport(final IFile fesaFile, final FesaDocument fesaDocument) throws Exception {
    }

    /**
     * Called after all the instances of an export were handled.
     *
     * @param fesaFiles the instance files of the export
     */
    public void afterExport(final List<IFile> fesaFiles) {
    }
}
