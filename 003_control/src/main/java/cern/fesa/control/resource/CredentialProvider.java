package cern.fesa.control.resource;

import cern.fesa.model.exception.FesaException;

/**
 * Provides the credentials of the user: those of the repository, which also name the user in the
 * documents and in the database.
 */
public interface CredentialProvider {

    /**
     * @return the name of the user
     * @throws FesaException if the name cannot be obtained
     */
    String getUserName() throws FesaException;

    /**
     * @return the password of the user
     * @throws FesaException if the password cannot be obtained
     */
    String getPassword() throws FesaException;

    /**
     * @return <code>true</code> if the user administers the framework, and so sees its unreleased
     *         versions
     * @throws FesaException if this cannot be determined
     */
    boolean isAdmin() throws FesaException;
}
