/*
 * Runs the FESA 4.2.0 Synchronizer over newly created projects and checks what it writes: the
 * class's XML views, C++ header and Makefile, the deploy unit's make file with the class path, a
 * design's isSynchronized state, and the documents derived for subset interfaces. Each test gets a
 * new workspace with a class Magnet from the @Before method. A class is synchronized before a
 * deploy unit using it is created, because the deploy unit refers to the class's generated views.
 * The last test calls the XSLSupport helpers directly and sets their static devices field by
 * reflection.
 */
package cern.fesa.control.synchronization;

import cern.fesa.control.BaseTest;
import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.japc.codegen.xslt.XSLSupport;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.lang.reflect.Field;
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
        // The class is created with 4.2.0, the same version whose synchronizer the factory returns
        // next.
        design = FesaProjectCreator.createClassProject("Magnet", FESA_VERSION, workspace);
        synchronizer = SynchronizerFactory.getInstance().getSynchronizer(FESA_VERSION);
    }

    @Test
    public void testClassViewsAndSources() throws Exception {
        synchronizer.synchronize(design);
        File generated = new File(workspace, "Magnet/generated");
        // Each kind of view is one XML file named Magnet plus the kind plus View.xml under
        // generated/xml.
        for (String view : new String[] { "Scheduling", "Composed", "Inherited" }) {
            Assert.assertTrue(view, new File(generated, "xml/Magnet" + view + "View.xml").exists());
        }
        String header = FileUtils.readFile(new File(generated, "cpp/Magnet/GeneratedCode/MagnetGenerated.h"));
        // The class name reaches the generated header as a string constant.
        Assert.assertTrue(header.contains("CLASS_NAME = \"Magnet\""));
        Assert.assertTrue(new File(workspace, "Magnet/Makefile").exists());
    }

    @Test
    public void testDeployUnitPullsClassViews() throws Exception {
        // The class is synchronized first so that its generated views exist when the deploy unit
        // is created and checked.
        synchronizer.synchronize(design);
        FesaDocument deployUnit = FesaProjectCreator.createDeployUnitProject("Magnet_DU", FESA_VERSION, workspace,
                new DesignClass[] { (DesignClass) design.read() });
        // DocumentFixer must report ok, after which the deploy unit file names the class's
        // scheduling view path.
        Assert.assertTrue(ServiceLocator.getService(DocumentFixer.class).fix(deployUnit).isOk());
        Assert.assertTrue(FileUtils.readFile(deployUnit).contains("Magnet/generated/xml/MagnetSchedulingView.xml"));

        synchronizer.synchronize(deployUnit);
        String make = FileUtils.readFile(new File(workspace, "Magnet_DU/generated/cpp/Magnet_DU/GeneratedCode/DeployUnit.mk"));
        // DU_CLASS_PATHS holds the canonical path of the class project, so the expected value is
        // built with getCanonicalPath as well.
        Assert.assertTrue(make.contains("DU_CLASS_PATHS = " + new File(workspace, "Magnet").getCanonicalPath()));
    }

    @Test
    public void testUnchangedProjectIsSynchronized() throws Exception {
        // A newly created design has never been synchronized.
        Assert.assertFalse(design.isSynchronized());
        synchronizer.synchronize(design);
        Assert.assertTrue(design.isSynchronized());
        // Moving the design's modification time 10 seconds ahead is enough for it to count as not
        // synchronized again.
        design.setLastModified(System.currentTimeMillis() + 10000);
        Assert.assertFalse(design.isSynchronized());
    }

    @Test
    public void testEmptyGeneratedCodeIsNotSynchronized() throws Exception {
        synchronizer.synchronize(design);
        // Only the content of generated/cpp is removed and the XML views stay, yet the design no
        // longer counts as synchronized.
        FileUtils.deleteFolderContent(new File(workspace, "Magnet/generated/cpp"), true);
        Assert.assertFalse(design.isSynchronized());
    }

    @Test
    public void testSubsetsOfDeployUnitAndInstance() throws Exception {
        FesaDocument pump = FesaProjectCreator.createClassProject("Pump", FESA_VERSION, workspace);
        for (FesaDocument d : new FesaDocument[] { design, pump }) {
            String name = d.read().getName();
            // Inserts one subset interface after </ownership>, named after the class plus SubA, so
            // Magnet gets MagnetSubA and Pump gets PumpSubA; each class is then synchronized.
            FileUtils.writeFile(d, FileUtils.readFile(d).replace("</ownership>", "</ownership><interface><subset-interfaces>"
                    + "<subset name=\"" + name + "SubA\"/></subset-interfaces></interface>"));
            synchronizer.synchronize(d);
        }
        FesaDocument deployUnit = FesaProjectCreator.createDeployUnitProject("Magnet_DU", FESA_VERSION, workspace,
                new DesignClass[] { (DesignClass) design.read(), (DesignClass) pump.read() });
        Assert.assertTrue(ServiceLocator.getService(DocumentFixer.class).fix(deployUnit).isOk());
        // Only the first document returned is read; for the deploy unit it must list PumpSubA and
        // neither full class name.
        String fakeDeployUnit = FileUtils.readFile(synchronizer.synchronizeSubsets(deployUnit).get(0));
        Assert.assertTrue(fakeDeployUnit.contains("<class-name>PumpSubA</class-name>"));
        Assert.assertFalse(fakeDeployUnit.contains("<class-name>Magnet</class-name>"));
        Assert.assertFalse(fakeDeployUnit.contains("<class-name>Pump</class-name>"));

        File instance = new File(workspace, "Magnet_DU/src/test/fec1/DeviceData_fec1.instance");
        instance.getParentFile().mkdirs();
        // A minimal instance with one device of each class, written without an XML declaration.
        FileUtils.writeFile(instance, "<instantiation-unit><information><deploy-unit-name>Magnet_DU</deploy-unit-name>"
                + "<deploy-unit-version>0.1.0</deploy-unit-version><fesa-version>4.2.0</fesa-version></information><classes>"
                + "<Magnet><device-instance name=\"m1\"/></Magnet><Pump><device-instance name=\"p1\"/></Pump></classes>"
                + "</instantiation-unit>");
        // In the instance result each class element is replaced by its subset element, and the
        // full class elements are gone.
        String fakeInstance = FileUtils.readFile(synchronizer.synchronizeSubsets(new FesaDocument(instance)).get(0));
        Assert.assertTrue(fakeInstance.contains("<MagnetSubA>") && fakeInstance.contains("<PumpSubA>"));
        Assert.assertFalse(fakeInstance.contains("<Magnet>"));
        Assert.assertFalse(fakeInstance.contains("<Pump>"));
    }

    @Test
    public void testXslSupportSuffixFields() throws Exception {
        // The _units suffix is cut from the field name and becomes a getUnits() call on the field
        // current.
        Assert.assertEquals("return getFieldValue(\"current\").getUnits();",
                XSLSupport.getGetterContent("current_units", "String"));

        // devices is a private static field, so the value set here stays for any later use of
        // XSLSupport in the same JVM.
        Field devices = XSLSupport.class.getDeclaredField("devices");
        devices.setAccessible(true);
        // Only the field current is declared, yet both suffixed names, current_status and
        // current_units, count as needed.
        devices.set(null, XmlUtils.buildDocument("<devices><device name=\"Magnet\"><property name=\"Acquisition\">"
                + "<field name=\"current\"/></property></device></devices>").getDocumentElement().getChildNodes());
        Assert.assertTrue(XSLSupport.propertyFieldNeededToGenerate("Magnet", "Acquisition", "current_status"));
        Assert.assertTrue(XSLSupport.propertyFieldNeededToGenerate("Magnet", "Acquisition", "current_units"));

        File dir = new File(workspace, "japc/codegen");
        // createDirectories takes a path string and creates the nested japc/codegen folders.
        XSLSupport.createDirectories(dir.getAbsolutePath());
        Assert.assertTrue(dir.isDirectory());
    }
}
