/*
 * Checks that FesaProjectCreator lays out new class and deploy-unit projects in a fresh temporary
 * directory. Each test looks for the created source file and a changelog.txt one level above src,
 * then reads the file back to compare its FESA version and name with the requested ones. The
 * directory is created before each test and deleted afterwards.
 */
package cern.fesa.control.creation;

import cern.fesa.control.BaseTest;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CreationTest extends BaseTest {
	private File tmpDir;

	@Before
	public void initialize() {
		try {
			// A failure is swallowed and leaves tmpDir null, which the cleanup step checks for.
			tmpDir = Files.createTempDirectory("fesaCreationTest").toFile();
		} catch (IOException e) {
		}
	}

	@After
	public void clean() {
		// Deletion is skipped when creation failed or the directory is already gone.
		if (tmpDir != null && tmpDir.exists()) {
			try {
				FileUtils.delete(tmpDir);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Test
	public void testCreateClassProject() throws Exception {
		String classProject = "TestClassProject";
		Version fesaVersion = new Version("4.3.1");
		FesaProjectCreator.createClassProject(classProject, fesaVersion, tmpDir);
		// Expected layout is <tmp>/TestClassProject/src/TestClassProject.design.
		File newClass = new File(tmpDir, classProject + "/src/" + classProject
				+ ".design");
		Assert.assertTrue(newClass.exists());
		Assert.assertTrue(new File(newClass.getParentFile(), "../changelog.txt")
				.exists());

		FesaDocument document = new FesaDocument(newClass);
		FesaEntity entity = document.read();
		// The version read back must equal 4.3.1, showing that the creator writes the requested
		// version into the design.
		Assert.assertTrue(fesaVersion.equals(entity.getFesaVersion()));
		Assert.assertTrue(classProject.equals(entity.getName()));
	}

	@Test
	public void testCreateDeployUnitProject() throws Exception {
		String duProject = "TestDeployUnitProject";
		Version fesaVersion = new Version("4.3.1");
		FesaProjectCreator.createDeployUnitProject(duProject, fesaVersion,
				tmpDir, null);
		// Expected layout is <tmp>/TestDeployUnitProject/src/TestDeployUnitProject.deploy,
		// mirroring the class project.
		File newDU = new File(tmpDir, duProject + "/src/" + duProject
				+ ".deploy");
		Assert.assertTrue(newDU.exists());
		Assert.assertTrue(new File(newDU.getParentFile(), "../changelog.txt")
				.exists());

		FesaDocument document = new FesaDocument(newDU);
		FesaEntity entity = document.read();
		Assert.assertTrue(fesaVersion.equals(entity.getFesaVersion()));
		Assert.assertTrue(duProject.equals(entity.getName()));
	}

}
