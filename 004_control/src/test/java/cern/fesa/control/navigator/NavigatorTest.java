/*
 * Builds a class project and a deploy unit that links it in a new temporary workspace, and writes
 * an instance file for one FEC by hand. It then calls NavigatorManager.prepare and
 * ReleaseManager.releaseNavigator, in that order, because the release must find the archive that
 * prepare leaves beside the instance file. The archive must hold exactly the instance, deploy-unit
 * and design files under their bare names. The released copy must have the same length as the
 * archive.
 */
package cern.fesa.control.navigator;

import cern.fesa.control.BaseTest;
import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.control.release.DefaultReleaseManager;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Assert;
import org.junit.Test;

public class NavigatorTest extends BaseTest {

    @Test
    public void testPreparedArchiveHoldsInstanceDeployUnitAndClassesAndIsReleased() throws Exception {
        File workspace = Files.createTempDirectory("workspace").toFile();
        Version version = Version.createVersionNoCheck(4, 3, 1);
        FesaDocument design = FesaProjectCreator.createClassProject("NavPump", version, workspace);
        FesaProjectCreator.createDeployUnitProject("NavPump_DU", version, workspace,
                new DesignClass[] { (DesignClass) design.read() });
        // The name fecnav is both the instance's folder and its fec-name, and the archive checked
        // below is fecnav.zip in that same folder.
        FesaDocument instance = new FesaDocument(workspace, "NavPump_DU/src/test/fecnav/DeviceData_NavPump_DU.instance");
        instance.getParentFile().mkdirs();
        FileUtils.writeFile(instance, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<instantiation-unit><information>"
                + "<deploy-unit-name>NavPump_DU</deploy-unit-name><deploy-unit-version>0.1.0</deploy-unit-version>"
                + "<fec-name>fecnav</fec-name></information><classes><NavPump><device-instance name=\"Pump1\"/>"
                + "</NavPump></classes></instantiation-unit>\n");

        ServiceLocator.getService(NavigatorManager.class).prepare(instance);

        File archive = new File(instance.getParentFile(), "fecnav.zip");
        // Entry names are compared as a set, so their order in the zip does not matter, but any
        // extra or missing entry makes the test fail.
        try (ZipFile zip = new ZipFile(archive)) {
            HashSet<String> entries = new HashSet<>();
            for (ZipEntry e : Collections.list(zip.entries())) {
                entries.add(e.getName());
            }
            Assert.assertEquals(new HashSet<>(Arrays.asList("DeviceData_NavPump_DU.instance", "NavPump_DU.deploy",
                    "NavPump.design")), entries);
        }
        ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
        ((DefaultReleaseManager) releaseManager).setReleaseLocation(new File(workspace, "release").getPath());
        releaseManager.releaseNavigator(instance);
        // The deploy unit's folder under fesa-deploy-unit/fecs must hold exactly one file, and its
        // length must equal the prepared archive's.
        File[] released = new File(workspace, "release/fesa-deploy-unit/fecs/NavPump_DU").listFiles();
        Assert.assertEquals(1, released.length);
        Assert.assertEquals(archive.length(), released[0].length());
    }
}
