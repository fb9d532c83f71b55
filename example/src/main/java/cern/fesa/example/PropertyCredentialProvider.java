package cern.fesa.example;

import cern.fesa.control.resource.AbstractCredentialProvider;

/**
 * The credentials of a command-line run: the user and password that the application context sets (settings
 * <code>fesa.user</code>, by default the system user, and <code>fesa.password</code>).
 */
public class PropertyCredentialProvider extends AbstractCredentialProvider {

    // Set through their setters
    private String userName;
    private String password;

    /**
     * @param userName the name of the user
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @param password the password of the user
     */
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getPassword() {
        return password;
    }
}
