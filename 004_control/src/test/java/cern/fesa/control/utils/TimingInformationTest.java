/*
 * Builds a Pump class and a Pump_DU deploy unit in a temporary workspace. It writes an instance
 * for fec1 holding devices pump1 and pump2, and points the fesa.devicedb property at a text device
 * list. Each test determines the deploy unit's state, opens the device service for the matching
 * environment and looks up the accelerator, zone and timing domain of every instance device. The
 * list gives pump1 different values in DEV and PRO and omits pump2. The answers therefore show
 * which environment was asked and how a missing device is reported.
 */
package cern.fesa.control.utils;

import cern.fesa.control.BaseTest;
import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;

import de.gsi.cs.co.fe.dbaccess.client.DBEnvironment;
import de.gsi.cs.co.fe.dbaccess.client.FESADeviceService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The lookups of the timing information update: the device database of the deploy unit's state, asked for each
 * device of the instance.
 */
public class TimingInformationTest extends BaseTest {

    private static final Version FESA_VERSION = Version.createVersionNoCheck(4, 3, 1);

    private File workspace;
    private FesaDocument deployUnit;
    private FesaDocument instance;

    @Before
    public void createInstance() throws Exception {
        workspace = Files.createTempDirectory("workspace").toFile();
        FesaDocument design = FesaProjectCreator.createClassProject("Pump", FESA_VERSION, workspace);
        deployUnit = FesaProjectCreator.createDeployUnitProject("Pump_DU", FESA_VERSION, workspace,
                new DesignClass[] { (DesignClass) design.read() });
        instance = new FesaDocument(new File(workspace, "Pump_DU/src/test/fec1/DeviceData_Pump_DU.instance"));
        // The parent folders are created first so the instance file can be written under
        // src/test/fec1 of the deploy unit project.
        instance.getParentFile().mkdirs();
        FileUtils.writeFile(instance, "<instantiation-unit><information><deploy-unit-name>Pump_DU</deploy-unit-name>"
                + "<deploy-unit-version>0.1.0</deploy-unit-version><fesa-version>4.3.1</fesa-version>"
                + "<fec-name>fec1</fec-name><server-name>Pump_DU.fec1</server-name></information><classes><Pump>"
                + device("pump1") + device("pump2") + "</Pump></classes></instantiation-unit>");
        File devices = new File(workspace, "devices.txt");
        // Columns follow the header line: environment, device, accelerator, zone, timing domain.
        // For example, the PRO row gives pump1 the values SIS18, SIS18_EXTRACTION and SIS.
        FileUtils.writeFile(devices, "# ENVIRONMENT DEVICE ACCELERATOR ACCELERATOR_ZONE TIMING_DOMAIN\n"
                + "DEV pump1 ESR ESR_RING ESR\nPRO pump1 SIS18 SIS18_EXTRACTION SIS\n");
        // The property is not cleared in the @After method, so it stays set for later tests in the
        // same JVM.
        System.setProperty("fesa.devicedb", devices.getPath());
    }

    @After
    public void deleteWorkspace() throws Exception {
        FileUtils.delete(workspace);
    }

    @Test
    public void testDevelopmentDatabase() throws Exception {
        Assert.assertEquals("development", LabUtils.determineFESADUState(instance));
        FESADeviceService dbClient = FESADeviceService.getInstance(new DBEnvironment(DBEnvironment.DBENV.DEV));
        Assert.assertEquals(Arrays.asList("pump1 ESR ESR_RING ESR", "pump2 unknown"), lookUp(dbClient));
    }

    @Test
    public void testProductionDatabase() throws Exception {
        // Switching the deploy unit's state from development to operational makes the state lookup
        // through the instance return operational, so the PRO row is expected.
        FileUtils.writeFile(deployUnit, FileUtils.readFile(deployUnit).replace("<state>development</state>",
                "<state>operational</state>"));
        Assert.assertEquals("operational", LabUtils.determineFESADUState(instance));
        FESADeviceService dbClient = FESADeviceService.getInstance(new DBEnvironment(DBEnvironment.DBENV.PRO));
        Assert.assertEquals(Arrays.asList("pump1 SIS18 SIS18_EXTRACTION SIS", "pump2 unknown"), lookUp(dbClient));
    }

    private List<String> lookUp(FESADeviceService dbClient) throws Exception {
        List<String> answers = new ArrayList<>();
        // Devices are visited in the instance's document order, which is why the expected lists
        // name pump1 before pump2.
        for (Element device : ((InstantiationClass) instance.read()).getAllDeviceElements()) {
            String name = device.getAttribute("name");
            try {
                answers.add(name + " " + dbClient.getFesaDeviceAccelerator(name) + " "
                        + dbClient.getFesaDeviceAcceleratorZone(name) + " " + dbClient.getFesaDeviceTimingdomain(name));
            } catch (IllegalArgumentException e) {
                // an unknown device is reported
                Assert.assertTrue(e.getMessage().contains(name));
                // pump2 is absent from devices.txt, so its lookup throws an
                // IllegalArgumentException naming it, and the device is recorded as unknown
                // instead of failing the test.
                answers.add(name + " unknown");
            }
        }
        return answers;
    }

    private static String device(String name) {
        // These configuration values differ from devices.txt, e.g. SIS18_RING here against
        // ESR_RING in DEV, so matching answers prove the lookup used the device list rather than
        // the instance.
        return "<device-instance name=\"" + name + "\"><configuration><timingDomain value=\"SIS\"/>"
                + "<accelerator value=\"SIS18\"/><acceleratorZone value=\"SIS18_RING\"/></configuration></device-instance>";
    }
}
