/*
 * Root preference page that holds no settings: it shows only a description and an empty composite,
 * and hides the Restore Defaults and Apply buttons, having nothing to restore or apply.
 */
package cern.fesa.plugin.preference;

import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * <code>MainPreferencePage</code> is the root of the FESA preference pages.
 * 
 */
public class MainPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    public void init(IWorkbench workbench) {
	setDescription(Messages.get(Message.MAIN_PREFERENCE_PAGE_DESCRIPTION));
	noDefaultAndApplyButton();
    }

    @Override
    protected Control createContents(Composite parent) {
	// An empty composite is returned because the page must still supply a control, even with no
	// fields.
	return new Composite(parent, SWT.NONE);
    }
}
