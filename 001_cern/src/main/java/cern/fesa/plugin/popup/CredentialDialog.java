/*
 * Asks for a user name and password in a two-column grid, prefilled with the values given to the
 * constructor. On OK the typed texts replace those values and the canceled flag is cleared, so a
 * caller opens the dialog, then checks wasCanceled before reading getUserName and getPassword.
 */
package cern.fesa.plugin.popup;

import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Use this class to ask the user for the login and password of the repository.
 * 
 */
public class CredentialDialog extends TitleAreaDialog {

    private String userName;
    private String password;
    /**
     * Starts true, so any close other than OK (Cancel, Escape, the window's close box) reports a
     * cancel.
     */
    private boolean canceled = true;

    private Text userNameTxt;
    private Text passwordTxt;

    public CredentialDialog(Shell parentShell, String userName, String password) {
	super(parentShell);
	this.userName = userName;
	this.password = password;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
	Composite area = (Composite) super.createDialogArea(parent);
	setTitle(Messages.get(Message.CREDENTIAL_TITLE));
	setMessage(Messages.get(Message.CREDENTIAL_DESCRIPTION));

	Composite container = new Composite(area, SWT.NONE);
	container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	container.setLayout(new GridLayout(2, false));

	new Label(container, SWT.NONE).setText("User:");
	userNameTxt = new Text(container, SWT.BORDER);
	userNameTxt.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	// A null value becomes an empty field, as SWT's Text.setText does not accept null.
	userNameTxt.setText(userName == null ? "" : userName);

	new Label(container, SWT.NONE).setText("Password:");
	passwordTxt = new Text(container, SWT.PASSWORD | SWT.BORDER);
	passwordTxt.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	passwordTxt.setText(password == null ? "" : password);
	passwordTxt.setFocus();

	return area;
    }

    @Override
    protected void okPressed() {
	// The texts are read before super.okPressed, which closes the dialog and disposes its widgets,
	// after which they could no longer be read.
	userName = userNameTxt.getText();
	password = passwordTxt.getText();
	canceled = false;
	super.okPressed();
    }

    /**
     * @return <code>true</code> if the user closed the dialog without giving credentials
     */
    public boolean wasCanceled() {
	return canceled;
    }

    public String getUserName() {
	return userName;
    }

    public String getPassword() {
	return password;
    }
}
