package cern.fesa.control.synchronization;

import cern.fesa.control.BaseTest;
import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SynchronizationTest extends BaseTest {

    private static final Version FESA_VERSION = Version.createVersionNoCheck(4, 2, 0);

    private File workspace;
    private FesaDocument design;
    private Synchronizer synchronizer;

    @Before
    public void createClass() throws Exception {
        workspace = Files.createTempDirectory("workspace").toFile();
        design = FesaProjectCreator.createClassProject("Magnet", FESA_VERSION, workspace);
        synchronizer = SynchronizerFactory.getInstance().getSynchronizer(FESA_VERSION);
    }

    @Test
    public void testClassViewsAndSources() throws Exception {
        synchronizer.synchronize(design);
        File generated = new File(workspace, "Magnet/generated");
        for (String view : new String[] { "Scheduling", "Composed", "Inherited" }) {
            Assert.assertTrue(view, new File(generated, "xml/Magnet" + view + "View.xml").exists());
        }
        String header = FileUtils.readFile(new File(generated, "cpp/Magnet/GeneratedCode/MagnetGenerated.h"));
        Assert.assertTrue(header.contains("CLASS_NAME = \"Magnet\""));
        Assert.assertTrue(new File(workspace, "Magnet/Makefile").exists());
    }

    @Test
    public void testDeployUnitPullsClassViews() throws Exception {
        synchronizer.synchronize(design);
        FesaDocument deployUnit = FesaProjectCreator.createDeployUnitProject("Magnet_DU", FESA_VERSION, workspace,
                new DesignClass[] { (DesignClass) design.read() });
        Assert.assertTrue(ServiceLocator.getService(DocumentFixer.class).fix(deployUnit).isOk());
        Assert.assertTrue(FileUtils.readFile(deployUnit).contains("Magnet/generated/xml/MagnetSchedulingView.xml"));

        synchronizer.synchronize(deployUnit);
        String make = FileUtils.readFile(new File(workspace, "Magnet_DU/generated/cpp/Magnet_DU/GeneratedCode/DeployUnit.mk"));
        Assert.assertTrue(make.contains("DU_CLASS_PATHS = " + new File(workspace, "Magnet").getCanonicalPath()));
    }

    @Test
    public void testUnchangedProjectIsSynchronized() throws Exception {
        Assert.assertFalse(design.isSynchronized());
        synchronizer.synchronize(design);
        Assert.assertTrue(design.isSynchronized());
        design.setLastModified(System.currentTimeMillis() + 10000);
        Assert.assertFalse(design.isSynchronized());
    }
}
