/*
 * Checks that VersionManager reports 4.3.1 as the latest FESA version and hides the framework of
 * 4.4.0 from an ordinary user. It then returns that framework once the current user is made an
 * admin through the credential provider.
 */
package cern.fesa.control.version;

import cern.fesa.control.BaseTest;
import cern.fesa.control.resource.AbstractCredentialProvider;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import org.junit.Assert;
import org.junit.Test;

public class VersionManagerTest extends BaseTest {

    @Test
    public void testUnreleasedVersionOnlyForAdmins() throws Exception {
        VersionManager versionManager = ServiceLocator.getService(VersionManager.class);
        Assert.assertEquals(new Version("4.3.1"), versionManager.getLatestFesaVersion());
        Assert.assertNull(versionManager.getFwkVersionFromVersion(new Version("4.4.0")));

        CredentialProvider credentials = ServiceLocator.getService(CredentialProvider.class);
        ((AbstractCredentialProvider) credentials).setAdmins(credentials.getUserName());
        Assert.assertNotNull(versionManager.getFwkVersionFromVersion(new Version("4.4.0")));
    }
}
