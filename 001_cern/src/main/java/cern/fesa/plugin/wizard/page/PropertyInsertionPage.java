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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page for gathering information about the property that has to be added
 * to a particular design.
 * 
 */
public class PropertyInsertionPage extends AbstractInsertionPage {

    /**
     * Handed to the property name field as its NAME_EXISTING data.
     */
    private Set<String> propertyNames;

    /**
     * Shared by both action name fields as their NAME_EXISTING data.
     */
    private Set<String> actionNames;

    private Text property;

    private Button globalDevice;

    private Combo type;

    // action names related UI elements
    private Button customActionNames;

    private Text getAction;

    private Text setAction;

    /**
     * Constructor.
     * 
     * @param design
     *            class for which the property is being added
     */
    public PropertyInsertionPage(DesignClass design) {
        super(Messages.get(Message.INSERT_PROPERTY_TITLE));

        setTitle(Messages.get(Message.INSERT_PROPERTY_TITLE));
        setDescription(Messages.get(Message.INSERT_PROPERTY_DESCRIPTION));

        // collecting the names of the existing properties and actions of the
        // class

        try {
            propertyNames = design.getPropertyNames();
            actionNames = design.getActionNames();
        } catch (FesaException e) {
            // If the design cannot be read, no name counts as already existing.
            propertyNames = Collections.emptySet();
            actionNames = Collections.emptySet();
        }
    }

    /**
     * This method defines UI for this page. It gets inserted into the parent
     * container.
     * 
     * @param parent
     *            Composite object which needs to be parent for all UI elements
     *            created in this method
     */
    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        setControl(container);

        // first part is where basic information about property can be entered.
        // Name and type of the property, etc...
        // the second part contains the action names of the property

        // single column layout
        GridLayout layout = new GridLayout(1, false);
        container.setLayout(layout);

        Group propertyGroup = new Group(container, SWT.NULL);

        layout = new GridLayout(2, false);
        propertyGroup.setLayout(layout);

        GridData dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
        propertyGroup.setLayoutData(dataLayout);
        propertyGroup.setText("Property");

        globalDevice = new Button(propertyGroup, SWT.CHECK);
        globalDevice.setText("Global");
        dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
        dataLayout.horizontalSpan = 2;
        globalDevice.setLayoutData(dataLayout);

        Label propertyLabel = new Label(propertyGroup, SWT.NULL);
        propertyLabel.setText(Messages.get(Message.PROPERTY_NAME));

        property = new Text(propertyGroup, SWT.BORDER);
        // The NAME_* data keys carry each field's validation settings: a name starts with a
        // letter, continues with letters, digits or '_' and has at most 30 characters, e.g.
        // "Beam_1" matches and "1Beam" does not.
        property.setData("NAME_LABEL", propertyLabel.getText());
        property.setData("NAME_MAX_LENGTH", Integer.valueOf(30));
        property.setData("NAME_REGEX", "[A-Za-z][A-Za-z0-9_]*");
        property.setData("NAME_EXISTING", propertyNames);
        property.setData("NAME_ERROR", Messages.getError(ErrorMessage.NAME_EMPTY, propertyLabel.getText()));
        dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
        property.setLayoutData(dataLayout);
        property.addListener(SWT.Modify, this);

        Label typeLabel = new Label(propertyGroup, SWT.NULL);
        typeLabel.setText(Messages.get(Message.PROPERTY_TYPE));
        type = new Combo(propertyGroup, SWT.BORDER | SWT.READ_ONLY | SWT.V_SCROLL);
        type.setItems(new String[] { "acquisition-property", "command-property",
                "setting-property", "alarm-details-property", "alarm-event-property",
                "GSI-Setting-Property", "GSI-Acquisition-Property", "GSI-Status-Property" });
        type.select(0);
        type.addListener(SWT.Modify, this);

        Group actionGroup = new Group(container, SWT.NULL);

        layout = new GridLayout(2, false);
        actionGroup.setLayout(layout);

        dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
        actionGroup.setLayoutData(dataLayout);
        actionGroup.setText("Actions");

        customActionNames = new Button(actionGroup, SWT.CHECK);
        customActionNames.setText(Messages.get(Message.CUSTOM_ACTION_NAME));
        customActionNames.addListener(SWT.Selection, this);
        dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
        dataLayout.horizontalSpan = 2;
        customActionNames.setLayoutData(dataLayout);

        Label getActionLabel = new Label(actionGroup, SWT.NULL);
        getActionLabel.setText(Messages.get(Message.GET_ACTION_NAME));

        getAction = new Text(actionGroup, SWT.BORDER);
        getAction.setData("NAME_LABEL", getActionLabel.getText());
        getAction.setData("NAME_MAX_LENGTH", Integer.valueOf(64));
        // Action names start with an upper-case letter, and colons may only appear in pairs, e.g.
        // "Ns::GetX" matches and "Ns:GetX" does not.
        getAction.setData("NAME_REGEX", "[A-Z]([A-Za-z0-9_]|:{2})*");
        getAction.setData("NAME_EXISTING", actionNames);
        getAction.setData("NAME_ERROR", Messages.getError(ErrorMessage.NAME_EMPTY, getActionLabel.getText()));
        dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
        getAction.setLayoutData(dataLayout);
        getAction.addListener(SWT.Modify, this);

        Label setActionLabel = new Label(actionGroup, SWT.NULL);
        setActionLabel.setText(Messages.get(Message.SET_ACTION_NAME));

        setAction = new Text(actionGroup, SWT.BORDER);
        setAction.setData("NAME_LABEL", setActionLabel.getText());
        setAction.setData("NAME_MAX_LENGTH", Integer.valueOf(64));
        setAction.setData("NAME_REGEX", "[A-Z]([A-Za-z0-9_]|:{2})*");
        setAction.setData("NAME_EXISTING", actionNames);
        setAction.setData("NAME_ERROR", Messages.getError(ErrorMessage.NAME_EMPTY, setActionLabel.getText()));
        dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
        setAction.setLayoutData(dataLayout);
        setAction.addListener(SWT.Modify, this);

        // Action fields start disabled because the custom names checkbox starts unchecked.
        enableActionNames(false);

        checkPageComplete();
    }

    /**
     * @return array of text widgets validated as names
     */
    @Override
    protected Text[] getTexts() {
        // These three fields are the ones that carry the NAME_* settings.
        return new Text[] { property, getAction, setAction };
    }

    @Override
    public IWizardPage getNextPage() {
        // alarm properties have no further page
        if (type.getText().equals("alarm-details-property")
                || type.getText().equals("alarm-event-property")) {
            return null;
        }
        return super.getNextPage();
    }

    /**
     * @return name of the property
     */
    public String getPropertyName() {
        return property.getText();
    }

    /**
     * @return true if the property should be marked as global device.
     */
    public boolean isGlobalDevice() {
        return globalDevice.getSelection();
    }

    /**
     * @return type of the property
     */
    public String getPropertyType() {
        return type.getText();
    }

    /**
     * @return custom name for fetching the value for the property.
     */
    public String getGetActionName() {
        return getAction.getText();
    }

    /**
     * @return custom name for setting the value for the property.
     */
    public String getSetActionName() {
        return setAction.getText();
    }

    /**
     * Handle event triggered by widget
     * 
     * @param event
     *            event
     */
    @Override
    public void handleEvent(Event event) {
        // The superclass handles the event first; page completeness is checked last, after any
        // text has been changed below.
        super.handleEvent(event);

        // if property name was modified - set the default action names
        if (event.widget == property && !customActionNames.getSelection()) {
            setDefaultActionNames();
        }
        // if property type was modified
        else if (event.widget == type) {
            setPropertyType(customActionNames.getSelection());
        }
        // if the custom action names checkbox was changed
        else if (event.widget == customActionNames) {
            boolean isCustom = customActionNames.getSelection();

            enableActionNames(isCustom);
            if (isCustom) {
                // Custom names start empty; unchecking the box regenerates the defaults from the
                // property name.
                getAction.setText("");
                setAction.setText("");
            } else {
                setDefaultActionNames();
            }
        }
        // Recomputed after every event, since any branch above may have rewritten a field.
        checkPageComplete();
    }

    /**
     * Set the property type. Status and alarm types have a fixed property name
     * and disable the other inputs, all other types enable them.
     * 
     * @param isCustom
     *            the selection flag of the corresponding checkbox
     */
    private void setPropertyType(boolean isCustom) {
        if (type.getText().equals("GSI-Status-Property")
                || type.getText().equals("alarm-details-property")
                || type.getText().equals("alarm-event-property")) {
            // Must run before setPropertyName: the custom flag is cleared first, so the Modify
            // event fired by setText on the name field regenerates the default action names.
            disableButtons();
            setPropertyName(this.type.getText());
        } else {
            // Everything is re-enabled first, then enableActionNames narrows the action fields
            // back down to the custom flag and the type.
            enableDisableButtons(true);
            enableActionNames(isCustom);
        }
    }

    /**
     * Set the property name fixed by the given property type.
     * 
     */
    private void setPropertyName(String propertyTag) {
        // Only these three types fix the name; setText fires a Modify event on the name field.
        switch (propertyTag) {
        case "alarm-details-property":
            property.setText("AlarmDetails");
            break;
        case "GSI-Status-Property":
            property.setText("Status");
            break;
        case "alarm-event-property":
            property.setText("Alarm");
            break;
        default:
            // other types keep the entered name
        }
    }

    /**
     * Disable multiple buttons, and clear selections
     */
    private void disableButtons() {
        // The name field is disabled too, because these types fix the name.
        enableDisableButtons(false);

        globalDevice.setSelection(false);
        customActionNames.setSelection(false);
    }

    /**
     * Enable all the buttons if flag is set, disable otherwise
     * 
     * @param enabled
     *            whether to enable the button
     */
    private void enableDisableButtons(boolean enabled) {
        globalDevice.setEnabled(enabled);
        customActionNames.setEnabled(enabled);
        getAction.setEnabled(enabled);
        setAction.setEnabled(enabled);
        property.setEnabled(enabled);
    }

    /**
     * Enable the get and action names for property. if the value of the flag is
     * true, we are enabling whether get or set is enabled or not is determined
     * by the type of the property.
     * 
     * @param isCustom
     *            value of the corresponding check box
     */
    private void enableActionNames(boolean isCustom) {
        if (isCustom) {
            // Acquisition properties only get, command properties only set, every other type does
            // both.
            switch (type.getText()) {
            case "acquisition-property":
                getAction.setEnabled(true);
                setAction.setEnabled(false);
                break;
            case "command-property":
                getAction.setEnabled(false);
                setAction.setEnabled(true);
                break;
            default:
                getAction.setEnabled(true);
                setAction.setEnabled(true);
            }
        } else {
            getAction.setEnabled(false);
            setAction.setEnabled(false);
        }
    }

    /**
     * Set the value in the default action name. It is done based on the
     * property name
     */
    private void setDefaultActionNames() {
        String propertyName = property.getText();

        // An empty name or one of the listed names clears both action names instead of prefixing
        // "Get"/"Set".
        if (!propertyName.isEmpty() && !propertyName.equals("Status")
                && !propertyName.equals("alarm-details-property")
                && !propertyName.equals("alarm-event-property")) {
            getAction.setText("Get" + propertyName);
            setAction.setText("Set" + propertyName);
        } else {
            getAction.setText("");
            setAction.setText("");
        }
    }
}
