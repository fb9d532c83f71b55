package cern.fesa.plugin.wizard;

import cern.fesa.plugin.editor.internal.nodeaction.ReferenceInsertionAction;
import cern.fesa.plugin.wizard.page.ReferenceSelectionPage;

import org.eclipse.jface.wizard.Wizard;
import org.w3c.dom.Element;

/**
 * Single-page wizard that shows a reference selection page for the given property element and, on
 * Finish, passes the chosen fields to the insertion action, which does the insertion.
 */
public class ReferenceInsertionWizard extends Wizard {

    private final ReferenceInsertionAction action;
    private final Element property;
    private ReferenceSelectionPage referenceSelectionPage;

    public ReferenceInsertionWizard(final ReferenceInsertionAction action, final Element property) {
        this.action = action;
        this.property = property;
    }

    @Override
    public void addPages() {
        // The page is built here rather than in the constructor, so performFinish relies on
        // addPages having run first.
        referenceSelectionPage = new ReferenceSelectionPage(property);
        addPage(referenceSelectionPage);
    }

    @Override
    public boolean performFinish() {
        action.insertReferences(referenceSelectionPage.getFieldsToReference());
        return true;
    }

}
