package cern.fesa.plugin.preference;

import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * <code>EditorPreferencePage</code> lets the user choose when the FESA editors validate their document, the colors
 * of their design tree, whether it shows the generated content, and how the documentation follows the selection.
 * The open editors follow the changes.
 * 
 */
public class EditorPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    /**
     * A color held as three integer preferences: <code>NAME_R</code>, <code>NAME_G</code> and <code>NAME_B</code>.
     */
    private static class RgbFieldEditor extends ColorFieldEditor {

	RgbFieldEditor(String name, String labelText, Composite parent) {
	    super(name, labelText, parent);
	}

	@Override
	protected void doLoad() {
	    getColorSelector().setColorValue(new RGB(getPreferenceStore().getInt(getPreferenceName() + "_R"),
		    getPreferenceStore().getInt(getPreferenceName() + "_G"),
		    getPreferenceStore().getInt(getPreferenceName() + "_B")));
	}

	@Override
	protected void doStore() {
	    RGB rgb = getColorSelector().getColorValue();
	    getPreferenceStore().setValue(getPreferenceName() + "_R", rgb.red);
	    getPreferenceStore().setValue(getPreferenceName() + "_G", rgb.green);
	    getPreferenceStore().setValue(getPreferenceName() + "_B", rgb.blue);
	}
    }

    public EditorPreferencePage() {
	super(GRID);
    }

    public void init(IWorkbench workbench) {
	setPreferenceStore(Activator.getDefault().getPreferenceStore());
	setDescription(Messages.get(Message.EDITOR_PREFERENCE_PAGE_DESCRIPTION));
	// Restoring the defaults would tell the open editors the new values as text, where they take a typed value
	noDefaultButton();
    }

    @Override
    protected void createFieldEditors() {
	addField(new BooleanFieldEditor("VALIDATE_ON_OPEN", Messages.get(Message.EDITOR_VALIDATION_AT_OPENING),
		getFieldEditorParent()));
	addField(new BooleanFieldEditor("VALIDATE_ON_SAVE", Messages.get(Message.EDITOR_VALIDATION_AFTER_SAVE),
		getFieldEditorParent()));

	Group colors = new Group(getFieldEditorParent(), SWT.NONE);
	colors.setText(Messages.get(Message.EDITOR_COLORS));
	colors.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
	addField(new RgbFieldEditor("XML_EDITOR_COLOR_CONTENT", Messages.get(Message.CONTENT_TEXT_COLOR), colors));
	addField(new RgbFieldEditor("XML_EDITOR_COLOR_EDITABLE", Messages.get(Message.EDITABLE_TEXT_COLOR), colors));

	addField(new BooleanFieldEditor("DISPLAY_DOCUMENTATION", Messages.get(Message.LINK_DOCUMENTATION),
		getFieldEditorParent()));
	addField(new BooleanFieldEditor("DOCUMENTATION_TO_FRONT", Messages.get(Message.BRING_DOCUMENTATION_TO_FRONT),
		getFieldEditorParent()));
	addField(new BooleanFieldEditor("SHOW_GENERATED", Messages.get(Message.SHOW_GENERATED_CONTENT),
		getFieldEditorParent()));
    }
}
