/*
 * Builds a wizard page with three name fields (logical event, rt action, scheduling unit) and a
 * read-only combo for the logical event type. The existing names of each kind are read from the
 * design in the constructor. Each field's validation settings are attached to the widget as keyed
 * data instead of being kept in fields of this page, and the fields reach the superclass through
 * getTexts. Every edit goes through handleEvent, which passes the event to the superclass and then
 * rechecks completeness. Whether the wizard continues past this page depends only on the selected
 * event type.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.Collections;
import java.util.Set;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page for inserting an rt action together with its logical event and
 * scheduling unit.
 */
public class RtInsertionPage extends AbstractInsertionPage
{

    /** Existing logical event names. */
    private Set<String> logicalEventNames;

    /** Existing action names. */
    private Set<String> actionNames;

    /** Existing scheduling units. */
    private Set<String> schedulingUnitNames;

    /** Rt action name. */
    private Text rtAction;

    /** Added logical event. */
    private Text logicalEvent;

    /** Added logical event type. */
    private Combo logicalEventType;

    /** Added scheduling unit. */
    private Text schedulingUnit;

    /**
     * @param design
     *            The design class providing the existing names.
     */
    public RtInsertionPage(DesignClass design) {
        super(Messages.get(Message.INSERT_RT_TITLE));
        setTitle(Messages.get(Message.INSERT_RT_TITLE));
        setDescription(Messages.get(Message.INSERT_RT_DESCRIPTION));
        // The three lookups share one try, so if any of them throws, all three sets are reset to
        // empty together; none is left null or holding a result from before the failure.
        try {
            logicalEventNames = design.getLogicalEventNames();
            actionNames = design.getActionNames();
            schedulingUnitNames = design.getSchedulingUnitNames();
        }
        catch (FesaException e) {
            logicalEventNames = Collections.emptySet();
            actionNames = Collections.emptySet();
            schedulingUnitNames = Collections.emptySet();
        }
    }

    /*
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public void createControl(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NONE);
        setControl(container);
        GridLayout layout = new GridLayout(1, false);
        container.setLayout(layout);

        // Logical event
        Group logicalEventGroup = new Group(container, SWT.NONE);
        layout = new GridLayout(2, false);
        logicalEventGroup.setLayout(layout);
        GridData dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
        logicalEventGroup.setLayoutData(dataLayout);
        logicalEventGroup.setText("Logical event");

        Label logicalEventLabel = new Label(logicalEventGroup, SWT.NONE);
        logicalEventLabel.setText(Messages.get(Message.LOGICAL_EVENT_NAME));

        logicalEvent = new Text(logicalEventGroup, SWT.BORDER);
        // The label text, length limit, pattern, existing names and empty-name message travel with
        // the widget under these string keys, so the keys must match whatever reads them from
        // getTexts.
        logicalEvent.setData("NAME_LABEL", logicalEventLabel.getText());
        logicalEvent.setData("NAME_MAX_LENGTH", 100);
        // A logical event name starts with a letter, followed by letters, digits or underscores,
        // up to 100 characters; "ev_1" matches, "1ev" and "ev-1" do not.
        logicalEvent.setData("NAME_REGEX", "[A-Za-z][A-Za-z0-9_]*");
        logicalEvent.setData("NAME_EXISTING", logicalEventNames);
        logicalEvent.setData(
                "NAME_ERROR",
                Messages.getError(ErrorMessage.NAME_EMPTY,
                        logicalEventLabel.getText()));
        dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
        logicalEvent.setLayoutData(dataLayout);
        // Every keystroke raises Modify, so handleEvent and the completeness check run on each
        // change.
        logicalEvent.addListener(SWT.Modify, this);
        logicalEvent.setLayoutData(dataLayout);

        Label logicalEventTypeLabel = new Label(logicalEventGroup, SWT.NONE);
        logicalEventTypeLabel.setText(Messages
                .get(Message.LOGICAL_EVENT_TYPE));

        logicalEventType = new Combo(logicalEventGroup, SWT.BORDER
                | SWT.READ_ONLY);
        // select(0) means the combo is never empty: until the user changes it, getLogicalEventType
        // returns the first entry of stringList, and that entry also decides getNextPage's first
        // answer.
        logicalEventType.setItems(DesignClass.LogicalEventType.stringList());
        logicalEventType.select(0);
        // A type change rechecks completeness and can switch getNextPage between null and the next
        // page.
        logicalEventType.addListener(SWT.Modify, this);

        // Rt action
        Group rtActionGroup = new Group(container, SWT.NONE);
        layout = new GridLayout(2, false);
        rtActionGroup.setLayout(layout);
        dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
        rtActionGroup.setLayoutData(dataLayout);
        rtActionGroup.setText("Rt action");

        dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
        dataLayout.horizontalSpan = 2;

        Label rtActionlabel = new Label(rtActionGroup, SWT.NONE);
        rtActionlabel.setText(Messages.get(Message.RT_ACTION_NAME));

        rtAction = new Text(rtActionGroup, SWT.BORDER);
        rtAction.setData("NAME_LABEL", rtActionlabel.getText());
        rtAction.setData("NAME_MAX_LENGTH", 64);
        // Rt action names must start with an upper-case letter; after that come letters, digits,
        // underscores or pairs of colons. "Ns::Act" matches, while "Ns:Act" (single colon) and
        // "act" (lower-case start) do not.
        rtAction.setData("NAME_REGEX", "[A-Z]([A-Za-z0-9_]|:{2})*");
        rtAction.setData("NAME_EXISTING", actionNames);
        rtAction.setData("NAME_ERROR",
                Messages.getError(ErrorMessage.NAME_EMPTY,
                        rtActionlabel.getText()));
        dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
        rtAction.setLayoutData(dataLayout);
        rtAction.addListener(SWT.Modify, this);

        // Scheduling unit
        Group schedulingUnitGroup = new Group(container, SWT.NONE);
        layout = new GridLayout(2, false);
        schedulingUnitGroup.setLayout(layout);
        dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
        schedulingUnitGroup.setLayoutData(dataLayout);
        schedulingUnitGroup.setText("Scheduling unit");

        Label schedulingUnitLabel = new Label(schedulingUnitGroup, SWT.NONE);
        schedulingUnitLabel.setText(Messages.get(Message.SCHEDULING_UNIT_NAME));

        schedulingUnit = new Text(schedulingUnitGroup, SWT.BORDER);
        schedulingUnit.setData("NAME_LABEL",
                schedulingUnitLabel.getText());
        schedulingUnit.setData("NAME_MAX_LENGTH", 64);
        // Scheduling unit names follow the same pattern and 64-character limit as rt action names.
        schedulingUnit.setData("NAME_REGEX", "[A-Z]([A-Za-z0-9_]|:{2})*");
        schedulingUnit.setData("NAME_EXISTING", schedulingUnitNames);
        schedulingUnit.setData(
                "NAME_ERROR",
                Messages.getError(ErrorMessage.NAME_EMPTY,
                        schedulingUnitLabel.getText()));
        dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
        schedulingUnit.setLayoutData(dataLayout);
        schedulingUnit.addListener(SWT.Modify, this);

        // Runs once after every widget exists, so the page starts in a state that reflects the
        // empty fields rather than waiting for the first edit.
        checkPageComplete();
    }

    /*
     * @see cern.fesa.plugin.wizard.page.AbstractInsertionPage#getTexts()
     */
    @Override
    protected Text[] getTexts()
    {
        // The order is rt action, logical event, scheduling unit, which differs from the on-screen
        // order where the logical event group comes first.
        return new Text[] { rtAction, logicalEvent, schedulingUnit };
    }

    /**
     * Gets the name of the added logical event.
     * 
     * @return The name of the added logical event.
     */
    public String getLogicalEventName()
    {
        // These getters read the widgets directly, so they work only after createControl has run
        // and before the page's controls are disposed.
        return logicalEvent.getText();
    }
    
    /**
     * Gets the type of the added logical event.
     * 
     * @return The type of the added logical event.
     */
    public String getLogicalEventType()
    {
        return logicalEventType.getText();
    }
    
    /**
     * isAbstract returns false for this page.
     */
    public boolean isAbstract()
    {
        return false;
    }

    /**
     * Gets the name of the added rt action.
     * 
     * @return The name of the added rt action.
     */
    public String getRtActionName()
    {
        return rtAction.getText();
    }

    /**
     * Gets the name of the added scheduling unit.
     * 
     * @return The name of the added scheduling unit.
     */
    public String getSchedulingUnitName()
    {
        return schedulingUnit.getText();
    }

    /*
     * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
     */
    @Override
    public void handleEvent(Event event)
    {
        // The superclass handles the event first, so completeness is judged on the state it leaves
        // behind.
        super.handleEvent(event);
        // recheck completeness
        checkPageComplete();
    }
    
    /*
     * Only on-demand logical events lead to a further page.
     * 
     * @see org.eclipse.jface.wizard.IWizardPage#getNextPage()
     */
    @Override
    public IWizardPage getNextPage()
    {
        // Any type other than "on-demand" yields null, which JFace treats as no next page. The
        // test compares the combo's display text, so it relies on stringList containing exactly
        // "on-demand".
        if (!(logicalEventType.getText().equals("on-demand"))) {
            return null;
        }
        
        return super.getNextPage();
    }
    
}
