package cern.fesa.control.utils;

import cern.fesa.control.BaseTest;
import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * The conditions of a class, through the lab's command-line tools: the conditions-loader on the PATH (pom.xml sets it
 * for the tests, with their own condition database) and generateConditionHeader.sh where the lab code calls it.
 */
public class ConditionTest extends BaseTest {

    private static final String CLASS_NAME = "ConditionTest";

    private File workspace;
    private FesaDocument design;
    private File conditionFile;

    @Before
    public void createClass() throws Exception {
        workspace = Files.createTempDirectory("workspace").toFile();
        design = FesaProjectCreator.createClassProject(CLASS_NAME, Version.createVersionNoCheck(4, 3, 1), workspace);
        // This is the path where the tests expect the generated condition XML:
        // <workspace>/<class>/src/<class>.xml.
        conditionFile = new File(workspace, CLASS_NAME + "/src/" + CLASS_NAME + ".xml");
        String database = System.getenv("FESA_CONDITIONS_DB");
        // The database folder is FESA_CONDITIONS_DB, or target/conditions-db when that is unset.
        // Deleting this class's entry first keeps a row left by an earlier run from making the
        // first insert fail.
        Files.deleteIfExists(new File(database == null ? "target/conditions-db" : database, CLASS_NAME + ".xml").toPath());
    }

    @After
    public void deleteWorkspace() throws Exception {
        FileUtils.delete(workspace);
    }

    @Test
    public void testInsertUpdateAndHeader() throws Exception {
        Assert.assertTrue("generateConditionHeader.sh is not installed (README)",
                new File("/common/usr/fesa/tools/scripts/generateConditionHeader.sh").canExecute());
        // No condition XML exists before generation, so the check is false; after generation it is
        // true.
        Assert.assertFalse(LabConditionUtils.checkConditionXML(design));
        Assert.assertTrue(LabConditionUtils.generateConditionXML(design));
        Assert.assertTrue(LabConditionUtils.checkConditionXML(design));

        // the template's facility id is still to be given: refused
        Assert.assertFalse(LabConditionUtils.insertConditionXMLintoDatabase(design));
        Assert.assertFalse(LabConditionUtils.updateConditionXMLinDatabase(design));
        Assert.assertFalse(LabConditionUtils.checkConditionsForClassInDatabase(design));

        FileUtils.writeFile(conditionFile, FileUtils.readFile(conditionFile).replace("TODO", "4711"));
        Assert.assertTrue(LabConditionUtils.insertConditionXMLintoDatabase(design));
        Assert.assertTrue(LabConditionUtils.checkConditionsForClassInDatabase(design));
        // A second insert of the same class is refused, while an update of the now existing entry
        // succeeds.
        Assert.assertFalse(LabConditionUtils.insertConditionXMLintoDatabase(design));
        Assert.assertTrue(LabConditionUtils.updateConditionXMLinDatabase(design));

        Assert.assertTrue(LabConditionUtils.generateConditionHeader(design));
        String header = FileUtils.readFile(new File(workspace, CLASS_NAME + "/src/" + CLASS_NAME + "/Common/"
                + CLASS_NAME.toLowerCase() + ".h"));
        // The id 4711 written into the condition file must reappear as a constant in the header
        // under src/<class>/Common/<lower-case class>.h.
        Assert.assertTrue(header.contains("const unsigned int FACILITY_ID = 4711;"));
        Assert.assertTrue(header.contains("case OUT_OF_RANGE: return \"Out of range\";"));
    }

    @Test
    public void testClassNameWithDigitFoundInDatabase() throws Exception {
        FesaDocument design2 = FesaProjectCreator.createClassProject("Condition2Test", Version.createVersionNoCheck(4, 3, 1), workspace);
        Assert.assertTrue(LabConditionUtils.generateConditionXML(design2));
        File conditionFile2 = new File(workspace, "Condition2Test/src/Condition2Test.xml");
        FileUtils.writeFile(conditionFile2, FileUtils.readFile(conditionFile2).replace("TODO", "4712"));
        // Either call may succeed, since the @Before method deletes only ConditionTest's entry and
        // an earlier run may have left this one; what matters is that a name with a digit is found
        // afterwards.
        Assert.assertTrue(LabConditionUtils.insertConditionXMLintoDatabase(design2) || LabConditionUtils.updateConditionXMLinDatabase(design2));
        Assert.assertTrue(LabConditionUtils.checkConditionsForClassInDatabase(design2));
    }
}
