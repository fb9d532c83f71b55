package cern.fesa.plugin.editor;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;

/**
 * Editor for deploy unit subset files (<code>.deploysubset</code>), generated from the subset definitions.
 * 
 * 
 */
public class SubsetDeployUnitEditor
        extends FesaEditor
        implements IDocumentListener {

    /** ID of this editor. */
    public static final String ID = "cern.fesa.plugin.editor.subsetDeployUnitEditor";

    /** ID of the contexts to activate in this editor. */
    private static final String CONTEXT_ID = "cern.fesa.plugin.context.subsetDeployUnit";

    /**
     * Creates the editor.
     */
    public SubsetDeployUnitEditor() {
        this.contextId = CONTEXT_ID;
    }

    @Override
    public void documentAboutToBeChanged(DocumentEvent event) {
        // do nothing.
    }

    @Override
    public void documentChanged(DocumentEvent event) {
        // do nothing.
    }

}
