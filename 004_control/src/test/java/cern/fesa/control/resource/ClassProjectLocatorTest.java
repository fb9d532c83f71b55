/*
 * Checks ClassProjectLocator's lookup order for a class at 0.1.0. With an empty workspace the
 * lookup finds a released design. Once a copy of it sits in the workspace as name/src/name.design,
 * the three-argument lookup returns that local copy, while the five-argument call with false and
 * true still returns the released file.
 */
package cern.fesa.control.resource;

import cern.fesa.control.BaseTest;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Test;

public class ClassProjectLocatorTest extends BaseTest {

    private static final String CLASS_NAME = "ReleasedAssociatedClassTest";

    @Test
    public void testLocalClassBeforeReleasedOne() throws Exception {
        Version version = new Version("0.1.0");
        File workspace = Files.createTempDirectory("workspace").toFile();
        FesaDocument released = ClassProjectLocator.getClass(workspace, CLASS_NAME, version);
        Assert.assertNotNull(released);

        File local = new File(workspace, CLASS_NAME + "/src/" + CLASS_NAME + ".design");
        local.getParentFile().mkdirs();
        FileUtils.copy(released, local);
        Assert.assertEquals(local, ClassProjectLocator.getClass(workspace, CLASS_NAME, version));
        Assert.assertEquals(released, ClassProjectLocator.getClass(workspace, CLASS_NAME, version, false, true));
    }
}
