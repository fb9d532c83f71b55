package cern.fesa.control.resource;

import cern.fesa.model.exception.FesaException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Base of the credential providers: a user is an administrator when his name is in the list of
 * administrators that the application context sets.
 */
public abstract class AbstractCredentialProvider implements CredentialProvider {

    // Set through its setter
    private List<String> admins = Collections.emptyList();

    /**
     * @param admins comma separated list of the names of the framework administrators
     */
    public void setAdmins(String admins) {
        this.admins = Arrays.asList(admins.trim().split("\\s*,\\s*"));
    }

    @Override
    public boolean isAdmin() throws FesaException {
        return admins.contains(getUserName());
    }
}
