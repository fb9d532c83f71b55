/*
 * Preference page for the repository login and password, kept in Eclipse secure storage under the
 * node "fesa.plugin.ui". createContents lays out two label and field pairs in a two-column grid
 * and fills them from that node. performOk first checks the entered pair with the
 * RepositoryManager service. Only then does it write, flush and reset the repository connection.
 * performDefaults resets the fields only.
 */
package cern.fesa.plugin.preference;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.io.IOException;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * <code>CredentialPreferencePage</code> lets the user choose the login/password used to connect to the repository.
 * The credentials are checked before being stored in the secure storage.
 * 
 */
public class CredentialPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
    /**
     * Key names inside the secure-storage node; createContents and performOk must use the same
     * keys and node.
     */
    public static final String USER_NAME = "login";
    public static final String PASSWORD = "password";

    private Text userNameTxt;
    private Text passwordTxt;

    public void init(IWorkbench perspective) {
	setDescription(Messages.get(Message.CREDENTIAL_DESCRIPTION));
    }

    @Override
    protected Control createContents(Composite parent) {
	Composite container = new Composite(parent, SWT.NONE);
	GridLayout layout = new GridLayout(2, false);
	container.setLayout(layout);

	ISecurePreferences prefs = SecurePreferencesFactory.getDefault().node("fesa.plugin.ui");

	// Add User Name
	Label userNameLbl = new Label(container, SWT.NONE);
	userNameLbl.setText("User:");

	userNameTxt = new Text(container, SWT.BORDER);
	GridData dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
	userNameTxt.setLayoutData(dataLayout);
	userNameTxt.setFocus();

	try {
	    // Without a stored login, the operating-system account name is shown; a StorageException
	    // leaves the field empty and shows an error, but the page is still built.
	    String user = prefs.get(USER_NAME, System.getProperty("user.name"));
	    userNameTxt.setText(user);
	} catch (StorageException e) {
	    setErrorMessage(Messages.getError(ErrorMessage.SECURE_STORAGE_ERROR));
	}

	// Add Password
	Label passwordLbl = new Label(container, SWT.NONE);
	passwordLbl.setText("Password:");

	// SWT.PASSWORD masks the typed characters.
	passwordTxt = new Text(container, SWT.PASSWORD | SWT.BORDER);
	dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
	passwordTxt.setLayoutData(dataLayout);

	try {
	    String pass = prefs.get(PASSWORD, "");
	    passwordTxt.setText(pass);
	} catch (StorageException e) {
	    setErrorMessage(Messages.getError(ErrorMessage.SECURE_STORAGE_ERROR));
	}

	return container;
    }

    /**
     * Validate user and password entered and if they are Ok save in on eclipse secure storage 
     */
    @Override
    public boolean performOk() {
	ISecurePreferences prefs = SecurePreferencesFactory.getDefault().node("fesa.plugin.ui");
	String usr = userNameTxt.getText();
	String pwd = passwordTxt.getText();
	try {
	    // checkCredential throws FesaException for rejected credentials, and it runs before any
	    // put, so a rejected pair is never stored.
	    RepositoryManager repo = ServiceLocator.getService(RepositoryManager.class);
	    // Validate user name and password
	    repo.checkCredential(usr, pwd);
	    // Store them
	    prefs.put(USER_NAME, usr, false);
	    // The last argument asks secure storage to encrypt the value; the login is stored
	    // unencrypted.
	    prefs.put(PASSWORD, pwd, true);
	    // flush writes the node to disk and may throw IOException; put alone is not persisted.
	    prefs.flush();
	    // Replace connection to repo with the new credentials
	    repo.resetConnection();
	    // Clears any error left from an earlier failed attempt.
	    setErrorMessage(null);
	    return super.performOk();
	} catch (FesaException e) {
	    setErrorMessage(Messages.getError(ErrorMessage.INVALID_CREDENTIAL));
	    // Returning false keeps the preference dialog open so the user can correct the entry.
	    return false;
	} catch (StorageException | IOException e) {
	    setErrorMessage(Messages.getError(ErrorMessage.SECURE_STORAGE_ERROR));
	    return false;
	}
    }

    /**
     * Restore the default user name and an empty password
     */
    @Override
    protected void performDefaults() {
	// Only the fields change; secure storage is untouched until performOk succeeds.
	userNameTxt.setText(System.getProperty("user.name"));
	passwordTxt.setText("");
    }
}
