/*
 * Tests BuildManager on a Valve class project that is created anew in a temporary workspace before
 * each test. Building a deploy unit must leave both the class's static library and the deploy
 * unit's executable in the build folders. A syntax error in the generated action source must come
 * back as a FesaException that names the file. The compatible CPU set must be unrestricted when no
 * entity is given and cut down to x86_64 for the Valve class. A CPU that has no framework must be
 * refused.
 */
package cern.fesa.control.build;

import cern.fesa.control.BaseTest;
import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class BuildTest extends BaseTest {

    /**
     * testCompatibleCpus expects a class created at this version to be compatible with x86_64
     * alone.
     */
    private static final Version FESA_VERSION = Version.createVersionNoCheck(4, 2, 0);

    private BuildManager buildManager;
    private File workspace;
    private FesaDocument design;

    @Before
    public void createClass() throws Exception {
        buildManager = ServiceLocator.getService(BuildManager.class);
        workspace = Files.createTempDirectory("workspace").toFile();
        design = FesaProjectCreator.createClassProject("Valve", FESA_VERSION, workspace);
        // Adds a real-time action Open right after the ownership element; synchronizing then
        // produces Valve/src/Valve/RealTime/Open.cpp, the source that
        // testBrokenSourceReportsCompilerMessage breaks.
        FileUtils.writeFile(design, FileUtils.readFile(design).replace("</ownership>",
                "</ownership><actions><rt-action name=\"Open\"/></actions>"));
    }

    @Test
    public void testBuildAllMakesClassLibraryAndExecutable() throws Exception {
        FesaDocument deployUnit = FesaProjectCreator.createDeployUnitProject("Valve_DU", FESA_VERSION, workspace,
                new DesignClass[] { (DesignClass) design.read() });
        // The deploy unit names the class, so both projects are built: the class library lands
        // under Valve/build/lib/<cpu> and the executable under Valve_DU/build/bin/<cpu>.
        buildManager.buildAll(deployUnit, "x86_64", false);
        Assert.assertTrue(new File(workspace, "Valve/build/lib/x86_64/libfesa-class-Valve.a").exists());
        Assert.assertTrue(new File(workspace, "Valve_DU/build/bin/x86_64/Valve_DU_M").canExecute());
    }

    @Test
    public void testBrokenSourceReportsCompilerMessage() throws Exception {
        // This first build must succeed so that Open.cpp exists before it is edited.
        buildManager.synchronizeAndBuild(design, "x86_64", false);
        File action = new File(workspace, "Valve/src/Valve/RealTime/Open.cpp");
        // Dropping the semicolon after std::endl is what makes the next compilation fail.
        FileUtils.writeFile(action, FileUtils.readFile(action).replace("std::endl;", "std::endl"));
        try {
            buildManager.synchronizeAndBuild(design, "x86_64", false);
            Assert.fail("a broken source was built");
        } catch (FesaException e) {
            // The message is passed to the assertion, so a failing run shows what the compiler
            // reported.
            Assert.assertTrue(e.getMessage(), e.getMessage().contains("Open.cpp") && e.getMessage().contains("error"));
        }
    }

    @Test
    public void testCompatibleCpus() throws Exception {
        // With an empty entity list the result is every CPU of getCpuList, in the same order, with
        // restricted false.
        BuildManager.CpuSet noEntity = buildManager.getCompatibleCpus(Collections.emptyList());
        Assert.assertEquals(Arrays.asList(buildManager.getCpuList()), Arrays.asList(noEntity.cpus));
        Assert.assertFalse(noEntity.restricted);
        BuildManager.CpuSet oldClass = buildManager.getCompatibleCpus((DesignClass) design.read());
        Assert.assertEquals(Arrays.asList("x86_64"), Arrays.asList(oldClass.cpus));
        Assert.assertTrue(oldClass.restricted);
    }

    @Test(expected = FesaException.class)
    public void testCpuWithoutFrameworkRefused() throws Exception {
        // arm64 has no framework, so synchronizeAndBuild must throw before it builds anything.
        buildManager.synchronizeAndBuild(design, "arm64", false);
    }
}
