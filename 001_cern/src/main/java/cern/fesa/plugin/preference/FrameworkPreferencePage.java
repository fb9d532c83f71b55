/*
 * Preference page that edits three framework-resource settings in the plug-in's preference store
 * and, when the user presses OK, pushes them into the resource locator, the service locator, the
 * synchronizer factory and the grammar pool. init sets the plug-in store before the field editors
 * are created, so they load from and save to it. The keys are the same strings that
 * PreferenceInitializer gives defaults.
 */
package cern.fesa.plugin.preference;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.control.validation.internal.FesaGrammarPool;
import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.VersionedServiceLocator;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * <code>FrameworkPreferencePage</code> lets the user take the FESA framework's resources from a local directory, and
 * read them again on each use.
 * 
 */
public class FrameworkPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    public FrameworkPreferencePage() {
	// GRID lays each field editor out on its own row of a grid.
	super(GRID);
    }

    public void init(IWorkbench workbench) {
	setPreferenceStore(Activator.getDefault().getPreferenceStore());
	setDescription(Messages.get(Message.FRAMEWORK_PREFERENCE_PAGE_DESCRIPTION));
    }

    @Override
    protected void createFieldEditors() {
	addField(new BooleanFieldEditor("IS_LOCAL_RESOURCES", Messages.get(Message.LOCAL_RESOURCES),
		getFieldEditorParent()));
	// The empty label string leaves the path field with no label of its own.
	DirectoryFieldEditor directory = new DirectoryFieldEditor("fesaResources", "", getFieldEditorParent());
	directory.setChangeButtonText(Messages.get(Message.BROWSE));
	addField(directory);
	addField(new BooleanFieldEditor("fesaReloadResources", Messages.get(Message.FORCE_RELOAD),
		getFieldEditorParent()));
    }

    /**
     * Stores the preferences and applies them, as the plug-in does when it starts.
     */
    @Override
    public boolean performOk() {
	// super.performOk writes the editor values to the store first, so the reads below see what the
	// user just entered; its result is returned unchanged after the values are applied.
	boolean ok = super.performOk();
	IPreferenceStore prefs = getPreferenceStore();
	String localPath = prefs.getString("fesaResources");
	// A local path counts only when the checkbox is on and the path is non-empty; e.g. checkbox on
	// with an empty path falls to the else branch and removes any local location.
	if (prefs.getBoolean("IS_LOCAL_RESOURCES") && !localPath.isEmpty()) {
	    ResourceLocator.getInstance().setLocalBaseResourcesLocation(localPath);
	} else {
	    ResourceLocator.getInstance().removeLocalBaseResourcesLocation();
	}
	// One flag drives three components, so they are set together to keep them in agreement.
	boolean forceReload = prefs.getBoolean("fesaReloadResources");
	VersionedServiceLocator.setForceReload(forceReload);
	SynchronizerFactory.getInstance().setForceReload(forceReload);
	if (forceReload) {
	    FesaGrammarPool.getInstance().lockPool();
	} else {
	    FesaGrammarPool.getInstance().unlockPool();
	}
	return ok;
    }
}
