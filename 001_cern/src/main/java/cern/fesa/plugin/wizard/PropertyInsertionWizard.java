/*
 * Two-page wizard that inserts a property into a design class through the given toolbar action,
 * then adds references to the fields chosen on the second page.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.plugin.editor.internal.toolbar.PropertyInsertionAction;
import cern.fesa.plugin.wizard.page.PropertyInsertionPage;
import cern.fesa.plugin.wizard.page.ReferenceSelectionPage;

import java.util.List;

import org.eclipse.jface.wizard.Wizard;
import org.w3c.dom.Element;

public class PropertyInsertionWizard extends Wizard {

    private final DesignClass design;
    private final PropertyInsertionAction action;
    private PropertyInsertionPage propertyInsertionPage;
    private ReferenceSelectionPage referenceSelectionPage;

    /**
     * Stores the action and the design class; the pages are built later, in addPages.
     */
    public PropertyInsertionWizard(final PropertyInsertionAction action, final DesignClass design) {
        this.design = design;
        this.action = action;
    }

    @Override
    public void addPages() {
        propertyInsertionPage = new PropertyInsertionPage(design);
        referenceSelectionPage = new ReferenceSelectionPage(design);
        addPage(propertyInsertionPage);
        addPage(referenceSelectionPage);
    }

    /**
     * Exposes the insertion action to callers of the wizard.
     */
    public PropertyInsertionAction getAction() {
        return action;
    }

    @Override
    public boolean performFinish() {
        final String propertyName = propertyInsertionPage.getPropertyName();
        final String propertyType = propertyInsertionPage.getPropertyType();
        final boolean isGlobalDevice = propertyInsertionPage.isGlobalDevice();
        final String getActionName = propertyInsertionPage.getGetActionName();
        final String setActionName = propertyInsertionPage.getSetActionName();

        // The inserted element is kept because the references are attached to it next.
        final Element property = action.insertProperty(design, propertyName, isGlobalDevice, propertyType, getActionName,
                setActionName);

        // Properties named Alarm or AlarmDetails get no references, so any selection on the
        // reference page is ignored for them.
        if (!propertyName.equals("AlarmDetails") && !propertyName.equals("Alarm")) {
            final List<Element> fieldsToReference = referenceSelectionPage.getFieldsToReference();
            action.insertReferences(property, fieldsToReference);
        }

        // Always true, so the wizard closes after the insertion.
        return true;
    }

}
