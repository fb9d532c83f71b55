/*
 * Two-page wizard that adds a real-time action and its logical event to a design class through the
 * given toolbar action. For on-demand events it then links the selected actions to the on-demand
 * event source.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.plugin.editor.internal.toolbar.RtInsertionAction;
import cern.fesa.plugin.wizard.page.ActionSelectionPage;
import cern.fesa.plugin.wizard.page.RtInsertionPage;

import java.util.List;

import org.eclipse.jface.wizard.Wizard;

public class RtInsertionWizard extends Wizard {

    private final DesignClass design;
    private final RtInsertionAction action;
    private RtInsertionPage rtInsertionPage;
    private ActionSelectionPage actionSelectionPage;

    public RtInsertionWizard(final RtInsertionAction action, final DesignClass design) {
        this.design = design;
        this.action = action;
    }

    @Override
    public void addPages() {
        rtInsertionPage = new RtInsertionPage(design);
        actionSelectionPage = new ActionSelectionPage(design);
        addPage(rtInsertionPage);
        addPage(actionSelectionPage);
    }

    @Override
    public boolean performFinish() {
        final String logicalEventName = rtInsertionPage.getLogicalEventName();
        final String logicalEventType = rtInsertionPage.getLogicalEventType();
        final boolean isAbstractRtAction = rtInsertionPage.isAbstract();
        final String rtActionName = rtInsertionPage.getRtActionName();
        final String schedulingUnitName = rtInsertionPage.getSchedulingUnitName();
        final String oDESourceName = actionSelectionPage.getOnDemandEventSourceName();
        final List<String> actions = actionSelectionPage.getSelectedActions();

        // Add RT
        action.insertRT(design, logicalEventName, logicalEventType, isAbstractRtAction, rtActionName, schedulingUnitName,
                oDESourceName);

        // The new real-time action joins the actions picked on the second page, so it is linked to
        // the source together with them.
        actions.add(rtActionName);
        // Compares against the string form of the ON_DEMAND constant; other event types skip the
        // source linking.
        if (logicalEventType.equals(DesignClass.LogicalEventType.ON_DEMAND.toString())) {
            action.addTriggeredEventSources(actions, oDESourceName, design);
        }

        // Always true, so the wizard closes once the insertion is done.
        return true;
    }

}
