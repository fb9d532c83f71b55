/*
 * Builds a temporary workspace with a class design and a two-FEC deploy unit, then checks the rows
 * that FesaMultiInstanceTableModelProvider reads from the FEC folders. Each test reads a fresh
 * model, edits a row or its instance file, and reads again to see what reached the file. The
 * column names of a row must match those that DeviceInstanceUtil.buildColumnName gives the row's
 * field elements. setValue, persist and copyNode are called on rows of a live model.
 */
package cern.fesa.plugin.editor.internal;

import cern.fesa.control.BaseTest;
import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The multi-instance table's rows: the device instances of a class on every FEC of a deploy unit, made by the control
 * library, with the columns that DeviceInstanceUtil writes back.
 */
public class MultiInstanceTableTest extends BaseTest {

    private static final Version FESA_VERSION = Version.createVersionNoCheck(4, 2, 0);

    private File testDirectory;

    /**
     * Runs before each test, so every test starts from new files in a new temporary directory.
     */
    @Before
    public void createInstances() throws Exception {
        File workspace = Files.createTempDirectory("workspace").toFile();
        InstantiationManager manager = ServiceLocator.getService(InstantiationManager.class);
        Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(FESA_VERSION);
        FesaDocument design = FesaProjectCreator.createClassProject("Pump", FESA_VERSION, workspace);
        // Adds the configuration field "speed" to the design file before it is synchronized, so
        // that the deploy unit and its instances carry it as the speed column.
        FileUtils.writeFile(design, FileUtils.readFile(design).replace("</information>",
                "</information><data><device-data><configuration><field name=\"speed\"/></configuration></device-data></data>"));
        // The design must be synchronized before the deploy unit reads it through design.read().
        synchronizer.synchronize(design);
        FesaDocument deployUnit = FesaProjectCreator.createDeployUnitProject("Pump_DU", FESA_VERSION, workspace,
                new DesignClass[] { (DesignClass) design.read() });
        ServiceLocator.getService(DocumentFixer.class).fix(deployUnit);
        File fec1 = manager.createFec(deployUnit, "fec1", Collections.singletonMap("Timing network", "SIS"));
        File fec2 = manager.createFec(deployUnit, "fec2", Collections.singletonMap("Timing network", "SIS"));
        // Synchronizes the deploy unit only after both FECs exist, before any instance is created
        // in them.
        synchronizer.synchronize(deployUnit);
        for (File fec : new File[] { fec1, fec2 }) {
            FesaDocument instance = manager.createInstance(deployUnit, fec, "DeviceData_Pump_DU", null);
            // Each created instance holds the values value1, value2 and value3; they are replaced
            // before the model is read.
            FileUtils.writeFile(instance, FileUtils.readFile(instance).replace("value1", "TIMING_DOMAIN")
                    .replace("value2", "ACCELERATOR").replace("value3", "ACCELERATOR_ZONE"));
        }
        // Both FECs belong to the same deploy unit, so this folder is the one the provider scans
        // for every FEC.
        testDirectory = fec1.getParentFile();
    }

    private List<DeviceInstance> model() {
        // A new provider per call reads the files again, so a later call sees what a test wrote.
        return new FesaMultiInstanceTableModelProvider(testDirectory.getPath()).getModel("Pump");
    }

    /**
     * Finds the row of a FEC by its FEC column and fails the test if none matches.
     */
    private DeviceInstance row(List<DeviceInstance> model, String fec) {
        for (DeviceInstance deviceInstance : model) {
            if (deviceInstance.getValue("FEC").equals(fec)) {
                return deviceInstance;
            }
        }
        throw new AssertionError("no row for " + fec);
    }

    @Test
    public void testOneRowPerDeviceOfEveryFec() {
        List<DeviceInstance> model = model();
        // Each FEC holds one instance with one device, so two FECs give two rows.
        Assert.assertEquals(2, model.size());
        DeviceInstance row = row(model, "fec2");
        Assert.assertEquals(row.getDeviceInstanceName(), row.getValue("device-instance"));
        Assert.assertTrue(row.getColumnNames().contains("timingDomain.value"));
        Assert.assertTrue(row.getColumnNames().contains("speed.value"));
        Assert.assertTrue(row.isValid());
        // A null class name gives an empty model.
        Assert.assertTrue(new FesaMultiInstanceTableModelProvider(testDirectory.getPath()).getModel(null).isEmpty());
    }

    @Test
    public void testColumnsAreThoseThatChangesArePersistedBy() {
        DeviceInstance row = model().get(0);
        Set<String> persisted = new LinkedHashSet<String>();
        // Children of the root are categories, and the element children of a category are fields;
        // text nodes between them are skipped.
        for (Node category = row.getRoot().getFirstChild(); category != null; category = category.getNextSibling()) {
            for (Node field = category.getFirstChild(); field != null; field = field.getNextSibling()) {
                if (field instanceof Element) {
                    persisted.add(DeviceInstanceUtil.buildColumnName(field));
                }
            }
        }
        // Set.equals ignores order, so this checks the names and not their sequence.
        Assert.assertEquals(persisted, row.getColumnNames());
    }

    @Test
    public void testChangedValueIsWrittenToItsFile() throws Exception {
        DeviceInstance row = row(model(), "fec1");
        // Setting a new value returns true, setting the same value again returns false, and the
        // FEC column refuses edits.
        Assert.assertTrue(row.setValue("timingDomain.value", "ESR"));
        Assert.assertFalse(row.setValue("timingDomain.value", "ESR"));
        Assert.assertFalse(row.setValue("FEC", "fec3"));
        Assert.assertEquals(Boolean.TRUE, row.getChangeFlags().get("timingDomain.value"));
        DeviceInstanceUtil.persist(row.getRoot().getOwnerDocument(), new File(row.getInstanceFilePath()));
        Assert.assertEquals("ESR", row(model(), "fec1").getValue("timingDomain.value"));
        // Only fec1's file was written, so fec2's row keeps its value.
        Assert.assertNotEquals("ESR", row(model(), "fec2").getValue("timingDomain.value"));
    }

    @Test
    public void testCopiedDeviceInstanceIsRenamedWithoutId() throws Exception {
        DeviceInstance row = row(model(), "fec1");
        // The copy is inserted right after the row's root element, which is why its next sibling
        // is read below.
        Element returned = DeviceInstanceUtil.copyNode(row);
        DeviceInstanceUtil.persist(row.getRoot().getOwnerDocument(), new File(row.getInstanceFilePath()));
        List<DeviceInstance> model = model();
        // After persisting, the copy is read as a third row.
        Assert.assertEquals(3, model.size());
        Element copy = (Element) row.getRoot().getNextSibling();
        Assert.assertEquals(row.getDeviceInstanceName() + "Copy", copy.getAttribute("name"));
        Assert.assertFalse(copy.hasAttribute("ID"));
        Assert.assertSame(copy, returned);
    }

    @Test
    public void testFieldHeldInItsTextIsEditedAgain() throws Exception {
        File instance = new File(row(model(), "fec1").getInstanceFilePath());
        // Removes the value attribute of speed, so the field holds its value as text and its
        // column is named speed, not speed.value.
        FileUtils.writeFile(instance, FileUtils.readFile(instance).replaceAll("<speed value=\"[^\"]*\"/>", "<speed/>"));
        DeviceInstance row = row(model(), "fec1");
        Assert.assertTrue(row.setValue("speed", "5"));
        Assert.assertEquals("5", row.getValue("speed"));
        // A second edit checks that the text value changes again and is not appended to.
        Assert.assertTrue(row.setValue("speed", "6"));
        Assert.assertEquals("6", row.getValue("speed"));
    }

    @Test
    public void testRowsOfAnInvalidFileAreMarked() throws Exception {
        File instance = new File(row(model(), "fec2").getInstanceFilePath());
        // Corrupts only fec2's file: only its rows are marked invalid, and fec1's row stays valid.
        FileUtils.writeFile(instance, FileUtils.readFile(instance).replace("<timingDomain value=", "<timingDomain valu="));
        List<DeviceInstance> model = model();
        Assert.assertFalse(row(model, "fec2").isValid());
        Assert.assertTrue(row(model, "fec1").isValid());
    }
}
