/*
 * Edits the NB_BUILD_THREADS integer in the plug-in's preference store and passes the stored value
 * to the BuildManager service when the page is applied.
 */
package cern.fesa.plugin.preference;

import cern.fesa.control.build.BuildManager;
import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * <code>BuildPreferencePage</code> lets the user choose the number of threads of the build (make -j).
 * 
 */
public class BuildPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    public BuildPreferencePage() {
	super(GRID);
    }

    public void init(IWorkbench workbench) {
	setPreferenceStore(Activator.getDefault().getPreferenceStore());
	setDescription(Messages.get(Message.BUILD_PREFERENCE_PAGE_DESCRIPTION));
    }

    @Override
    protected void createFieldEditors() {
	IntegerFieldEditor threads = new IntegerFieldEditor("NB_BUILD_THREADS", Messages.get(Message.NUMBER_OF_THREADS),
		getFieldEditorParent());
	// With this range the editor rejects 0, negative values and non-numbers, and the page cannot
	// be applied until the value is fixed.
	threads.setValidRange(1, Integer.MAX_VALUE);
	addField(threads);
    }

    /**
     * Stores the preference and applies it to the build.
     */
    @Override
    public boolean performOk() {
	// super.performOk stores the field first, so getInt below reads the value just entered.
	boolean ok = super.performOk();
	ServiceLocator.getService(BuildManager.class).setNumberOfThreads(getPreferenceStore().getInt("NB_BUILD_THREADS"));
	return ok;
    }
}
