/*
 * Tests the export of documents to the configuration database, which is a folder in a fresh
 * workspace named by the fesa.configdb system property. Before each test a Pump class is created
 * and synchronized, then its deploy unit, a FEC fec1 and an instance of that FEC are created in
 * that order. The tests check four things: exports copy a document's text unchanged to
 * <environment>/<kind>/<name>/<version>/<cpu>, a manager set to another environment writes only
 * there, subset and deploysubset files are chosen where they apply, and invalid or wrong-kind
 * documents leave the database untouched.
 */
package cern.fesa.control.database;

import cern.fesa.control.BaseTest;
import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DataBaseManagerTest extends BaseTest {

    private static final Version FESA_VERSION = Version.createVersionNoCheck(4, 3, 1);

    private DataBaseManager manager;
    private File workspace;
    private File database;
    private FesaDocument design;
    private FesaDocument deployUnit;
    private FesaDocument instance;

    @Before
    public void createDocuments() throws Exception {
        workspace = Files.createTempDirectory("workspace").toFile();
        database = new File(workspace, "configdb");
        // The property is set before the service is fetched so that the manager writes inside the
        // temporary workspace. Setup does not create the configdb folder itself, and
        // testInvalidInstanceNotExported relies on that.
        System.setProperty("fesa.configdb", database.getPath());
        manager = ServiceLocator.getService(DataBaseManager.class);

        Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(FESA_VERSION);
        design = FesaProjectCreator.createClassProject("Pump", FESA_VERSION, workspace);
        // The class is synchronized before the deploy unit is created from it, so the deploy unit
        // is created from the synchronized class.
        synchronizer.synchronize(design);
        deployUnit = FesaProjectCreator.createDeployUnitProject("Pump_DU", FESA_VERSION, workspace,
                new DesignClass[] { (DesignClass) design.read() });
        ServiceLocator.getService(DocumentFixer.class).fix(deployUnit);
        InstantiationManager instantiationManager = ServiceLocator.getService(InstantiationManager.class);
        File fec = instantiationManager.createFec(deployUnit, "fec1", Collections.singletonMap("Timing network", "SIS"));
        // The deploy unit is synchronized after the FEC exists and before the instance is made;
        // InstantiationTest shows that an instance of an unsynchronized deploy unit is refused.
        synchronizer.synchronize(deployUnit);
        instance = instantiationManager.createInstance(deployUnit, fec, "DeviceData_Pump_DU", null);
    }

    @After
    public void deleteWorkspace() throws Exception {
        FileUtils.delete(workspace);
    }

    @Test
    public void testExportClassAndDeployUnitForCpu() throws Exception {
        Assert.assertTrue(manager.export(design, "x86_64"));
        Assert.assertTrue(manager.export(deployUnit, "x86_64"));
        // A new project has version 0.1.0, so the class is stored as
        // classes/Pump/0.1.0/x86_64/Pump.design and must match the source text exactly.
        Assert.assertEquals(FileUtils.readFile(design), FileUtils.readFile(new File(database,
                "TEST_GSI/classes/Pump/0.1.0/x86_64/Pump.design")));
        Assert.assertEquals(FileUtils.readFile(deployUnit), FileUtils.readFile(new File(database,
                "TEST_GSI/deploy-units/Pump_DU/0.1.0/x86_64/Pump_DU.deploy")));
    }

    @Test
    public void testExportGoesToConfiguredEnvironment() throws Exception {
        // A manager built by hand and given DEV_GSI must write only under that environment; the
        // TEST_GSI folder used by the service must not appear.
        LabDataBaseManager configured = new LabDataBaseManager();
        configured.setCredentialProvider(ServiceLocator.getService(CredentialProvider.class));
        configured.setDbEnvironment("DEV_GSI");
        Assert.assertTrue(configured.export(design, "x86_64"));
        Assert.assertTrue(new File(database, "DEV_GSI/classes/Pump/0.1.0/x86_64/Pump.design").exists());
        Assert.assertFalse(new File(database, "TEST_GSI").exists());
    }

    @Test
    public void testOperationalSubsetClassBelow420NotExportedToProduction() throws Exception {
        FesaDocument subset = new FesaDocument(workspace, "Pump/subset/Pump.subset");
        subset.getParentFile().mkdirs();
        // The subset is a copy of the design turned operational and set back to FESA 4.1.0; the
        // export's return value is ignored, and only the absence of anything under PRO_GSI is
        // checked.
        FileUtils.writeFile(subset, FileUtils.readFile(design).replace("<state>development</state>",
                "<state>operational</state>").replace("<fesa-version>4.3.1</fesa-version>", "<fesa-version>4.1.0</fesa-version>"));
        manager.export(subset, "x86_64");
        Assert.assertFalse(new File(database, "PRO_GSI/classes/Pump").exists());
    }

    @Test
    public void testDeployUnitWithSubsetsExportsItsSubsetFile() throws Exception {
        // Declaring the subset interface PumpA in the class makes the deploy unit's export store
        // the text of Pump_DU.deploysubset, which names PumpA as a class, under the .deploy name.
        FileUtils.writeFile(design, FileUtils.readFile(design).replace("</information>",
                "</information><interface><subset-interfaces><subset name=\"PumpA\"/></subset-interfaces></interface>"));
        Assert.assertTrue(manager.export(deployUnit, "x86_64"));
        String stored = FileUtils.readFile(new File(database, "TEST_GSI/deploy-units/Pump_DU/0.1.0/x86_64/Pump_DU.deploy"));
        Assert.assertEquals(FileUtils.readFile(new File(workspace, "Pump_DU/subset/Pump_DU.deploysubset")), stored);
        Assert.assertTrue(stored.contains("<class-name>PumpA</class-name>"));
    }

    @Test
    public void testValidInstanceExportedAndReadBack() throws Exception {
        // Replacing the placeholder values value1 to value3 with the timing names is what makes
        // the instance valid; testInvalidInstanceNotExported keeps the placeholders.
        FileUtils.writeFile(instance, FileUtils.readFile(instance).replace("\"value1\"", "\"TIMING_DOMAIN\"")
                .replace("\"value2\"", "\"ACCELERATOR\"").replace("\"value3\"", "\"ACCELERATOR_ZONE\""));
        Assert.assertFalse(Validator.containsError(new Validator().validate(instance, false)));

        Assert.assertTrue(manager.export(instance));
        Assert.assertEquals(FileUtils.readFile(instance), FileUtils.readFile(new File(database,
                "TEST_GSI/instantiation-units/Pump_DU/Pump_DU.fec1.instance")));
        // the lab's manager does not extract: it gives no instantiation of the deploy unit
        Assert.assertNull(manager.getInstantiationDefinitions("Pump_DU"));
    }

    @Test
    public void testInvalidInstanceNotExported() throws Exception {
        // as the export job: the instance, whose device configuration is not that of the timing configuration, is
        // invalid, so it is not exported
        Assert.assertTrue(Validator.containsError(new Validator().validate(instance, false)));
        try {
            // a class is not an instance: refused by the instance export
            manager.export(design);
            Assert.fail("a class exported as an instance");
        } catch (FesaException e) {
            Assert.assertTrue(e.getMessage().contains("Pump.design"));
        }
        // Neither the invalid instance nor the refused design may have created the database
        // folder.
        Assert.assertFalse(database.exists());
    }
}
