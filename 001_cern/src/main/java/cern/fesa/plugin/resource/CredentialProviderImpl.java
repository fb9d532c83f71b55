/*
 * Supplies the repository user name and password from Eclipse secure storage, and asks the user
 * through a dialog only when a stored value is empty. getUserName and getPassword each read the
 * storage node and, on an empty value, call askCredentials and read the node again. askCredentials
 * shows the dialog on the UI thread, writes the new values into the same node, flushes them and
 * resets the repository connection. For that reason setRepositoryManager must be called before any
 * prompt can happen.
 */
package cern.fesa.plugin.resource;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.control.resource.AbstractCredentialProvider;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.popup.CredentialDialog;
import cern.fesa.plugin.popup.ExceptionDialog;

import java.io.IOException;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CredentialProvider implementation that relies on eclipse plugin framework.
 */
public class CredentialProviderImpl extends AbstractCredentialProvider {

  private static final Logger LOGGER = LoggerFactory.getLogger(CredentialProviderImpl.class);

  /**
   * Used to reset the connection after new credentials are saved; it stays null until
   * setRepositoryManager is called.
   */
  private RepositoryManager repositoryManager;

  // Securely store credentials preferences
  private ISecurePreferences prefs = SecurePreferencesFactory.getDefault().node("fesa.plugin.ui");

  public void setRepositoryManager(RepositoryManager repositoryManager) {
    this.repositoryManager = repositoryManager;
  }

  public String getUserName() throws FesaException {
    String userName = null;
    if (prefs != null) {
      try {
        // The operating-system user name is the default when no login key is stored, so for a
        // missing key the prompt opens only if that system name is also empty.
        userName = prefs.get("login", System.getProperty("user.name"));
        if (userName == null || userName.isEmpty()) {
          askCredentials();
          userName = prefs.get("login", System.getProperty("user.name"));
        }
      } catch (StorageException e) {
        throw new FesaException(Messages.getError(ErrorMessage.SECURE_STORAGE_ERROR), e);
      }
    }
    return userName;
  }

  public String getPassword() throws FesaException {
    String password = null;
    if (prefs != null) {
      try {
        // The password defaults to an empty string, so a node with no stored password goes
        // straight to the dialog.
        password = prefs.get("password", "");
        if (password == null || password.isEmpty()) {
          askCredentials();
          password = prefs.get("password", "");
        }
      } catch (StorageException e) {
        throw new FesaException(Messages.getError(ErrorMessage.SECURE_STORAGE_ERROR), e);
      }
    }
    return password;
  }

  /**
   * Holder that lets the UI-thread runnable pass the dialog outcome back to the calling thread,
   * since the anonymous class cannot assign the method's locals.
   */
  private class AskCredentialsResult {
    private boolean canceled;
    private String username;
    private String password;
    public boolean isCanceled() {
      return canceled;
    }
    public void setCanceled(boolean canceled) {
      this.canceled = canceled;
    }
    public String getUsername() {
      return username;
    }
    public void setUsername(String username) {
      this.username = username;
    }
    public String getPassword() {
      return password;
    }
    public void setPassword(String password) {
      this.password = password;
    }
  }
  
  
  /**
   * Ask credentials to the user using a popup.
   * 
   * @throws FesaException
   *           If an error occurs
   */
  private void askCredentials() throws FesaException {
    if (prefs != null) {
      try {
        
        
        String userName = prefs.get("login", System.getProperty("user.name"));
        String password = prefs.get("password", "");
        // These final copies can be captured by the anonymous Runnable, and they prefill the
        // dialog with the currently stored values.
        final String finalUserName = userName;
        final String finalPassword = password;
        final AskCredentialsResult result = new AskCredentialsResult();
        
        // syncExec runs the dialog on the SWT UI thread and blocks the caller until it closes, so
        // result is already filled in when it is read below.
        Display.getDefault().syncExec(
            new Runnable() {
              
              @Override
              public void run() {
                CredentialDialog dialog = new CredentialDialog(Display.getDefault().getActiveShell(), finalUserName, finalPassword);

                dialog.open();
                result.setCanceled(dialog.wasCanceled());
                result.setUsername(dialog.getUserName());
                result.setPassword(dialog.getPassword());
              }
            });
        if(result.isCanceled()) {
          // Cancelling ends the caller's lookup with an exception instead of returning the old
          // values.
          throw new FesaException("Credential not provided");
        } else {
          userName = result.getUsername();
          password = result.getPassword();
          LOGGER.debug("Saving credential");
          prefs.put("login", userName, false);
          // Only the password is written with encryption enabled; flush then persists both entries
          // to the secure store.
          prefs.put("password", password, true);
          prefs.flush();
          // Resetting makes the repository connect again with the new credentials.
          repositoryManager.resetConnection();
        }
        

      } catch (StorageException | IOException e) {
        // Storage and flush errors are shown in a dialog rather than thrown, so the getter then
        // reads whatever the node holds after the failed attempt.
        ExceptionDialog.openException(e);
      }
    }
  }

}
