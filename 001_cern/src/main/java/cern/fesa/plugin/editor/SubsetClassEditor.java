package cern.fesa.plugin.editor;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;

/**
 * Editor for subset class files (<code>.subset</code>), generated from the subset definitions.
 * 
 * 
 */
public class SubsetClassEditor
        extends FesaEditor
        implements IDocumentListener {

    /** ID of this editor. */
    public static final String ID = "cern.fesa.plugin.editor.subsetClassEditor";

    /** ID of the contexts to activate in this editor. */
    private static final String CONTEXT_ID = "cern.fesa.plugin.context.subsetClass";

    /**
     * Creates the editor.
     */
    public SubsetClassEditor() {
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
