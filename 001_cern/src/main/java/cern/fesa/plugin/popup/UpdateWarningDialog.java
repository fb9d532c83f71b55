package cern.fesa.plugin.popup;

import cern.fesa.model.version.Version;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Warns the user before documents are updated to another FESA version (a service of the application context, so that
 * a lab can give its own warning).
 * 
 */
public class UpdateWarningDialog {

    /**
     * Asks the user to confirm an update.
     * 
     * @param shell the parent shell
     * @param lowestFesaVersion the lowest FESA version of the documents to update
     * @param fesaVersion the FESA version to update them to
     * @return <code>true</code> if the user confirms the update
     */
    public boolean openUpdateWarningDialog(Shell shell, Version lowestFesaVersion, Version fesaVersion) {
	String message = "The documents are updated from FESA " + lowestFesaVersion + " to FESA " + fesaVersion
		+ ", then fixed and synchronized. The update cannot be undone: commit the projects first.\n\nUpdate now?";
	return MessageDialog.openConfirm(shell, Messages.get(Message.UPDATE_VERSION_WARNING_TITLE), message);
    }
}
