/*
 * Exercises ReleaseManager in several ways: it orders documents so that composed classes come
 * before the classes that compose them and deploy units come last, it releases a class and a
 * deploy unit onto the lab NFS layout under /common, and it delivers split-mode executables to
 * several FECs. Two releases are made to fail, and their exception messages are checked. Each test
 * gets the service and a new temporary workspace from the @Before method. The lab tests install
 * LabNfsServer and set static LabParameters fields first; these fields are JVM-wide, and only the
 * two flags in the configuration-files test are switched back, in its finally block. The helpers
 * at the end write bare design XML, enough for the dependency sort without project creation.
 */
package cern.fesa.control.release;

import cern.fesa.control.BaseTest;
import cern.fesa.control.LabNfsServer;
import cern.fesa.control.build.BuildManager;
import cern.fesa.control.configuration.LabConfigurationManager;
import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.control.deploymentSystem.DSConfigurationXMLAPI;
import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.control.repository.DefaultRepositoryManager;
import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.xpath.XPathAPI;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

public class ReleaseTest extends BaseTest {

    /**
     * The version matters, because the configuration-files test replaces the
     * <fesa-version>4.3.1</fesa-version> text of the created deploy unit with 4.4.0.
     */
    private static final Version FESA_VERSION = Version.createVersionNoCheck(4, 3, 1);

    private ReleaseManager releaseManager;
    private File workspace;

    @Before
    public void createWorkspace() throws Exception {
        releaseManager = ServiceLocator.getService(ReleaseManager.class);
        workspace = Files.createTempDirectory("workspace").toFile();
    }

    @Test
    public void testDependenciesReleasedFirstAndDeployUnitsLast() throws Exception {
        // Alpha composes Beta, which composes Gamma: the release order is Gamma, Beta, Alpha, then the deploy unit
        FesaDocument alpha = design("Alpha", "Beta");
        FesaDocument beta = design("Beta", "Gamma");
        FesaDocument gamma = design("Gamma", null);
        // This deploy unit is written by hand rather than created, so it names only Alpha, at
        // 0.1.0, which is the version the design helper gives every class.
        FesaDocument deployUnit = new FesaDocument(workspace, "Alpha_DU/src/Alpha_DU.deploy");
        write(deployUnit, "<deploy-unit><information><deploy-unit-name>Alpha_DU</deploy-unit-name>" + version("deploy-unit")
                + "</information><class><class-name>Alpha</class-name>" + version("class") + "</class></deploy-unit>");

        List<FesaDocument> order = new ArrayList<>();
        // The input list puts the deploy unit first and Beta last, so the expected order can only
        // come from the dependencies, not from the input order.
        for (DependencyContainer c : releaseManager.sortForRelease(Arrays.asList(deployUnit, alpha, gamma, beta))) {
            order.add(c.fesaDocument);
        }
        Assert.assertEquals(Arrays.asList(gamma, beta, alpha, deployUnit), order);
    }

    @Test
    public void testReleasedDeployUnitRecordedInDbStructure() throws Exception {
        // LabNfsServer.install comes first because the release writes under /common and into
        // LabNfsServer.DB_STRUCTURE, and the assertions read both.
        LabNfsServer.install();
        // The mode 664 gives installed files rw-rw-r--; DONT_CHECK_REPOSITORY is set because these
        // projects are not shared in any repository here.
        LabParameters.INSTALL_COMMAND = "install -m 664";
        LabParameters.DONT_CHECK_REPOSITORY = true;
        FesaDocument design = FesaProjectCreator.createClassProject("ReleaseTestPump", FESA_VERSION, workspace);
        FesaDocument deployUnit = FesaProjectCreator.createDeployUnitProject("ReleaseTestPump_DU", FESA_VERSION, workspace,
                new DesignClass[] { (DesignClass) design.read() });
        InstantiationManager instantiationManager = ServiceLocator.getService(InstantiationManager.class);
        // createFec returns the FEC folder, which createInstance needs; the timing network entry
        // is the only FEC parameter given.
        File fec = instantiationManager.createFec(deployUnit, "fecreleasetest", Collections.singletonMap("Timing network", "SIS"));
        // The x86_64 build runs before the instance is created and before the release.
        ServiceLocator.getService(BuildManager.class).buildAll(deployUnit, "x86_64", false);
        instantiationManager.createInstance(deployUnit, fec, "DeviceData_ReleaseTestPump_DU", null);

        // /common persists across runs, so the output of an earlier run is deleted; otherwise the
        // existence checks below could pass on old files.
        for (String previous : new String[] { "/common/export/fesa/fesa-equipment/ReleaseTestPump",
                "/common/export/fesa/local/fecreleasetest", "/common/usr/fesa/binary-repository/deploy-units/ReleaseTestPump_DU" }) {
            FileUtils.delete(new File(previous));
        }
        // yyyyMMdd_HHmmss is fixed-width and runs from year down to second, so comparing two such
        // strings as text orders them in time, and the timestamp check below relies on this.
        String started = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        // as the release job: the class first, then the deploy unit that links it
        for (DependencyContainer c : releaseManager.sortForRelease(Arrays.asList(deployUnit, design))) {
            releaseManager.release(c.fesaDocument, "x86_64", "fecreleasetest", false);
        }

        // The class library goes into fesa-equipment under version 0.1.0. The executable goes into
        // the FEC's local folder (the deploy unit name plus -d) and into the binary repository
        // under the same version.
        Assert.assertTrue(new File("/common/export/fesa/fesa-equipment/ReleaseTestPump/0.1.0/libfesa-class-ReleaseTestPump.a").exists());
        Assert.assertTrue(new File("/common/export/fesa/local/fecreleasetest/ReleaseTestPump_DU-d/ReleaseTestPump_DU").canExecute());
        Assert.assertTrue(new File("/common/usr/fesa/binary-repository/deploy-units/ReleaseTestPump_DU/0.1.0/ReleaseTestPump_DU").canExecute());
        // Selects the timestamp of the entry for this deploy unit; the name, version 0.1.0 and
        // state development must all match for a timestamp to be found.
        String released = XPathAPI.eval(DSConfigurationXMLAPI.getDocument(LabNfsServer.DB_STRUCTURE),
                "//deploy-units/deploy-unit[@name='ReleaseTestPump_DU'][@version='0.1.0'][@state='development']/@timestamp").str();
        // Using >= accepts a release recorded in the same second as the start time.
        Assert.assertTrue(released + " is not after " + started, released.compareTo(started) >= 0);
    }

    @Test
    public void testSplitModeDeployUnitDeliversEachExecutable() throws Exception {
        LabNfsServer.install();
        LabParameters.INSTALL_COMMAND = "install -m 664";
        LabParameters.DONT_CHECK_REPOSITORY = true;
        FesaDocument design = FesaProjectCreator.createClassProject("ReleaseTestValve", FESA_VERSION, workspace);
        FesaDocument deployUnit = FesaProjectCreator.createDeployUnitProject("ReleaseTestValve_DU", FESA_VERSION, workspace,
                new DesignClass[] { (DesignClass) design.read() });
        // Replacing the single mixed executable (extension _M) with an rt one (_R) and a server
        // one (_S) makes the deploy unit produce the two executables checked at the end.
        FileUtils.writeFile(deployUnit, FileUtils.readFile(deployUnit).replace("<mixed extension=\"_M\"/>",
                "<rt extension=\"_R\"/><server extension=\"_S\"/>"));
        InstantiationManager instantiationManager = ServiceLocator.getService(InstantiationManager.class);
        List<String> fecs = Arrays.asList("fecsplit1", "fecsplit2");
        List<File> fecFolders = new ArrayList<>();
        // Each FEC's local export folder is removed after the FEC is created, so the canExecute
        // checks only see what this test releases.
        for (String fec : fecs) {
            fecFolders.add(instantiationManager.createFec(deployUnit, fec, Collections.singletonMap("Timing network", "SIS")));
            FileUtils.delete(new File("/common/export/fesa/local/" + fec));
        }
        ServiceLocator.getService(BuildManager.class).buildAll(deployUnit, "x86_64", false);
        // After the loop, instance is the one created in the fecsplit2 folder, the last of the
        // list, and it is the source of the second release.
        FesaDocument instance = null;
        for (File fecFolder : fecFolders) {
            instance = instantiationManager.createInstance(deployUnit, fecFolder, "DeviceData_ReleaseTestValve_DU", null);
        }

        // the deploy unit to one FEC, then from an instance file to several: each FEC gets both executables
        releaseManager.release(deployUnit, "x86_64", "fecsplit1", false);
        releaseManager.release(instance, "x86_64", fecs, false);
        for (String fec : fecs) {
            for (String executable : new String[] { "_R", "_S" }) {
                Assert.assertTrue(fec + executable, new File("/common/export/fesa/local/" + fec
                        + "/ReleaseTestValve_DU-d/ReleaseTestValve_DU" + executable).canExecute());
            }
        }
    }

    @Test
    public void testReleaseFailsWithoutConfigurationFiles() throws Exception {
        LabNfsServer.install();
        LabParameters.INSTALL_COMMAND = "install -m 664";
        LabParameters.DONT_CHECK_REPOSITORY = true;
        FesaDocument design = FesaProjectCreator.createClassProject("ReleaseTestFan", FESA_VERSION, workspace);
        FesaDocument deployUnit = FesaProjectCreator.createDeployUnitProject("ReleaseTestFan_DU", FESA_VERSION, workspace,
                new DesignClass[] { (DesignClass) design.read() });
        InstantiationManager instantiationManager = ServiceLocator.getService(InstantiationManager.class);
        File fec = instantiationManager.createFec(deployUnit, "fecnocfg", Collections.singletonMap("Timing network", "SIS"));
        ServiceLocator.getService(BuildManager.class).buildAll(deployUnit, "x86_64", false);
        instantiationManager.createInstance(deployUnit, fec, "DeviceData_ReleaseTestFan_DU", null);
        // a FESA version whose configuration files are not on the NFS server, released as built (expert preferences)
        FileUtils.writeFile(deployUnit, FileUtils.readFile(deployUnit).replace("<fesa-version>4.3.1</fesa-version>",
                "<fesa-version>4.4.0</fesa-version>"));
        // Both flags are static and would outlive this test, hence the reset in the finally block
        // below.
        LabParameters.DONT_GENERATE_SOURCES = true;
        LabParameters.DONT_COMPILE_SOURCES = true;
        // The message must mention configuration files: any other FesaException fails the
        // assertion, and a release without an exception reaches Assert.fail.
        try {
            releaseManager.release(deployUnit, "x86_64", "fecnocfg", false);
            Assert.fail("released without its configuration files");
        } catch (FesaException e) {
            Assert.assertTrue(e.getMessage(), e.getMessage().contains("configuration files"));
        } finally {
            LabParameters.DONT_GENERATE_SOURCES = false;
            LabParameters.DONT_COMPILE_SOURCES = false;
        }
    }

    @Test
    public void testOperationalReleaseFailsWhenTagNotCreated() throws Exception {
        LabNfsServer.install();
        LabParameters.INSTALL_COMMAND = "install -m 664";
        // fesa.configdb is set to a folder inside the temporary workspace.
        System.setProperty("fesa.configdb", new File(workspace, "configdb").getPath());
        SVNURL repository = SVNRepositoryFactory.createLocalRepository(Files.createTempDirectory("repository").toFile(),
                true, false);
        DefaultRepositoryManager repositoryManager = (DefaultRepositoryManager) ServiceLocator.getService(RepositoryManager.class);
        repositoryManager.setRepositoryUrl(repository.toString());
        repositoryManager.resetConnection();
        ServiceLocator.getService(LabConfigurationManager.class).setRepositoryUrlClasses(repository + "/class");
        // an operational class shared in the repository (trunk only): the tag's svn copy fails
        FesaDocument design = FesaProjectCreator.createClassProject("ReleaseTestTagged", FESA_VERSION, workspace);
        // Switching the state to operational is what makes the release try to create a tag.
        FileUtils.writeFile(design, FileUtils.readFile(design).replace("<state>development</state>",
                "<state>operational</state>"));
        repositoryManager.shareProject(design.getProjectPath(), ProjectType.CLASS_PROJECT, true);
        try {
            // No FEC is named (an empty string) because only a class is released; the exception
            // must mention the failed tag creation.
            releaseManager.release(design, "x86_64", "", false);
            Assert.fail("operational version released without its tag");
        } catch (FesaException e) {
            Assert.assertTrue(e.getMessage(), e.getMessage().contains("Could not create tag"));
        }
    }

    /**
     * Writes name/src/name.design in the workspace at version 0.1.0. When composed is not null, it
     * adds one composition relationship to that class at 0.1.0, and this is the dependency that
     * the sort follows.
     */
    private FesaDocument design(String name, String composed) throws Exception {
        FesaDocument design = new FesaDocument(workspace, name + "/src/" + name + ".design");
        write(design, "<equipment-model><information><class-name>" + name + "</class-name>" + version("class")
                + "</information>" + (composed == null ? "" : "<relationship><composition><class-name>" + composed
                        + "</class-name>" + version("class") + "</composition></relationship>") + "</equipment-model>");
        return design;
    }

    /**
     * For example, version("class") gives class-major-version 0, class-minor-version 1 and
     * class-tiny-version 0, which is 0.1.0; the prefix deploy-unit gives the same numbers under
     * deploy-unit-* tags.
     */
    private static String version(String prefix) {
        return "<" + prefix + "-major-version>0</" + prefix + "-major-version><" + prefix + "-minor-version>1</" + prefix
                + "-minor-version><" + prefix + "-tiny-version>0</" + prefix + "-tiny-version>";
    }

    /**
     * Creates any missing parent folders, then writes the XML after a UTF-8 declaration and ends
     * it with a newline.
     */
    private static void write(File file, String xml) throws Exception {
        file.getParentFile().mkdirs();
        FileUtils.writeFile(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml + "\n");
    }
}
