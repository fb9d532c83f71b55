package cern.fesa.control.repository;

import cern.fesa.control.resource.CredentialProvider;

/**
 * The lab's {@link RepositoryManager}: the default one, which also hands out its credential provider (the lab
 * release sends the repository credentials to the documentation server).
 * 
 */
public class LabRepositoryManager extends DefaultRepositoryManager {

    private CredentialProvider credentialProvider;

    @Override
    public void setCredentialProvider(CredentialProvider credentialProvider) {
        super.setCredentialProvider(credentialProvider);
        this.credentialProvider = credentialProvider;
    }

    /**
     * Get the credential provider.
     * 
     * @return The credential provider
     */
    public CredentialProvider getCredentialProvider() {
        return credentialProvider;
    }
}
