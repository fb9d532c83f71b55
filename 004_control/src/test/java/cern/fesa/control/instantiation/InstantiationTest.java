/*
 * Tests InstantiationManager on a Pump class and its Pump_DU deploy unit, both created in a fresh
 * workspace before each test at FESA 4.2.0. Setup synchronizes the class and fixes the deploy unit
 * but leaves the deploy unit unsynchronized. The createInstance helper creates FEC fec1,
 * synchronizes the deploy unit and only then creates the instance, and
 * testInstanceOfUnsynchronizedDeployUnitRefused skips that synchronization to get the refusal.
 * Promotion is checked by editing an instance value, adding a field to the class and
 * resynchronizing both projects.
 */
package cern.fesa.control.instantiation;

import cern.fesa.control.BaseTest;
import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class InstantiationTest extends BaseTest {

    private static final Version FESA_VERSION = Version.createVersionNoCheck(4, 2, 0);

    private InstantiationManager manager;
    private Synchronizer synchronizer;
    private FesaDocument design;
    private FesaDocument deployUnit;

    @Before
    public void createDeployUnit() throws Exception {
        File workspace = Files.createTempDirectory("workspace").toFile();
        manager = ServiceLocator.getService(InstantiationManager.class);
        synchronizer = SynchronizerFactory.getInstance().getSynchronizer(FESA_VERSION);
        design = FesaProjectCreator.createClassProject("Pump", FESA_VERSION, workspace);
        synchronizer.synchronize(design);
        deployUnit = FesaProjectCreator.createDeployUnitProject("Pump_DU", FESA_VERSION, workspace,
                new DesignClass[] { (DesignClass) design.read() });
        // DocumentFixer repairs the newly created deploy unit; it is not synchronized here, so
        // each test decides whether to synchronize it.
        ServiceLocator.getService(DocumentFixer.class).fix(deployUnit);
    }

    @Test
    public void testCreateFec() throws Exception {
        // The map's Timing network entry must end up as the timing-network element of
        // fec1Timing.xml in the returned FEC folder.
        File fec = manager.createFec(deployUnit, "fec1", Collections.singletonMap("Timing network", "ESR"));
        Assert.assertTrue(FileUtils.readFile(new File(fec, "fec1Timing.xml")).contains("<timing-network>ESR</timing-network>"));
    }

    @Test
    public void testCreateInstance() throws Exception {
        // The server name joins the deploy unit and the FEC with a dot, and the new instance holds
        // one device of the class Pump.
        InstantiationClass instance = (InstantiationClass) createInstance().read();
        Assert.assertEquals("fec1", instance.getFecName());
        Assert.assertEquals("Pump_DU.fec1", instance.getServerName());
        Assert.assertEquals(1, instance.getDeviceInstanceElements("Pump").size());
    }

    @Test
    public void testPromoteKeepsValuesAndAddsNewFields() throws Exception {
        FesaDocument instance = createInstance();
        // The edited timingDomain value SIS lets the test tell a kept value from a regenerated
        // one.
        FileUtils.writeFile(instance, FileUtils.readFile(instance).replace("<timingDomain value=\"value1\"/>",
                "<timingDomain value=\"SIS\"/>"));
        // Adding the configuration field speed to the class and synchronizing the class and then
        // the deploy unit gives promotion a new field to add.
        FileUtils.writeFile(design, FileUtils.readFile(design).replace("</information>",
                "</information><data><device-data><configuration><field name=\"speed\"/></configuration></device-data></data>"));
        synchronizer.synchronize(design);
        synchronizer.synchronize(deployUnit);

        // Promotion must keep SIS, add a speed element and leave the previous file next to the
        // instance as <name>.backup.
        manager.promoteInstance(instance);
        String promoted = FileUtils.readFile(instance);
        Assert.assertTrue(promoted.contains("<timingDomain value=\"SIS\"/>"));
        Assert.assertTrue(promoted.contains("<speed "));
        Assert.assertTrue(new File(instance.getParentFile(), instance.getName() + ".backup").exists());
    }

    @Test(expected = FesaException.class)
    public void testInstanceOfUnsynchronizedDeployUnitRefused() throws Exception {
        // The deploy unit is not synchronized after the FEC is created, so createInstance must
        // throw.
        File fec = manager.createFec(deployUnit, "fec1", Collections.singletonMap("Timing network", "SIS"));
        manager.createInstance(deployUnit, fec, "DeviceData_Pump_DU", null);
    }

    private FesaDocument createInstance() throws FesaException {
        File fec = manager.createFec(deployUnit, "fec1", Collections.singletonMap("Timing network", "SIS"));
        // The deploy unit is synchronized after the FEC exists and before the instance is created,
        // which is the order createInstance accepts.
        synchronizer.synchronize(deployUnit);
        return manager.createInstance(deployUnit, fec, "DeviceData_Pump_DU", null);
    }
}
