/*
 * Checks that Updater.updateProductVersions sets an entity's own version and the versions of the
 * class headers it references, taken from a map of product names to versions. Before each test,
 * initialize builds two design classes and a deploy unit from inline XML, all at version 1.0.0.
 * The test then updates each entity in turn and compares the resulting versions.
 */
package cern.fesa.control.update;

import cern.fesa.control.BaseTest;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class UpdateTest extends BaseTest {
	/**
	 * Has no relationships, so only its own version can change.
	 */
	private DesignClass class1;

	/**
	 * Composes Class1 1.0.0, and the test expects that composition header to follow Class1's new
	 * version.
	 */
	private DesignClass class2;

	/**
	 * References Class1, Class2 and NotUpdated in that order, which the test reads back by list
	 * index.
	 */
	private DeployUnit deploy;

	@Before
	public void initialize() {
		try {
			class1 = (DesignClass) createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<equipment-model>\n" + "    <information>\n" + "        <class-name>Class1</class-name>\n"
					+ "        <class-major-version>1</class-major-version>\n"
					+ "        <class-minor-version>0</class-minor-version>\n"
					+ "        <class-tiny-version>0</class-tiny-version>\n"
					+ "        <fesa-version>1.3.1</fesa-version>\n" + "    </information>\n" + "</equipment-model>");
			class2 = (DesignClass) createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<equipment-model>\n" + "    <information>\n" + "        <class-name>Class2</class-name>\n"
					+ "        <class-major-version>1</class-major-version>\n"
					+ "        <class-minor-version>0</class-minor-version>\n"
					+ "        <class-tiny-version>0</class-tiny-version>\n"
					+ "        <fesa-version>1.3.1</fesa-version>\n" + "    </information>\n"
					+ "    <relationship>\n" + "        <composition>\n"
					+ "            <class-name>Class1</class-name>\n"
					+ "            <class-major-version>1</class-major-version>\n"
					+ "            <class-minor-version>0</class-minor-version>\n"
					+ "            <class-tiny-version>0</class-tiny-version>\n" + "        </composition>\n"
					+ "    </relationship></equipment-model>");
			deploy = (DeployUnit) createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<deploy-unit>\n"
					+ "    <information>\n" + "        <deploy-unit-name>Deploy</deploy-unit-name\n"
					+ ">        <deploy-unit-major-version>1</deploy-unit-major-version>\n"
					+ "        <deploy-unit-minor-version>0</deploy-unit-minor-version>\n"
					+ "        <deploy-unit-tiny-version>0</deploy-unit-tiny-version>\n"
					+ "        <fesa-version>DEV</fesa-version>\n" + "    </information>\n"
					+ "    <class>\n" + "        <class-name>Class1</class-name>\n"
					+ "        <class-major-version>1</class-major-version>\n"
					+ "        <class-minor-version>0</class-minor-version>\n"
					+ "        <class-tiny-version>0</class-tiny-version>\n" + "    </class>\n" + "    <class>\n"
					+ "        <class-name>Class2</class-name>\n"
					+ "        <class-major-version>1</class-major-version>\n"
					+ "        <class-minor-version>0</class-minor-version>\n"
					+ "        <class-tiny-version>0</class-tiny-version>\n" + "    </class>\n" + "    <class>\n"
					+ "        <class-name>NotUpdated</class-name>\n"
					+ "        <class-major-version>1</class-major-version>\n"
					+ "        <class-minor-version>0</class-minor-version>\n"
					+ "        <class-tiny-version>0</class-tiny-version>\n" + "    </class>\n" + "</deploy-unit>\n");
		} catch (FesaException e) {
			// Turns a setup failure into an AssertionError carrying the cause, so the test fails
			// immediately instead of running against null fields.
			throw new AssertionError("Could not create the test entities", e);
		}
	}

	@Test
	public void testUpdateProductVersion() throws FesaException {
		// Holds versions for Class1, Class2 and Deploy only, with no entry for NotUpdated.
		Map<String, Version> productVersions = new HashMap<String, Version>(3);
		Version expectedClass1 = new Version(1, 2, 3);
		Version expectedClass2 = new Version(4, 5, 6);
		Version expectedDeploy = new Version(7, 8, 9);
		// NotUpdated keeps the 1.0.0 from its XML because the map has no key for it.
		Version expectedNotUpdated = new Version(1, 0, 0);

		productVersions.put("Class1", expectedClass1);
		productVersions.put("Class2", expectedClass2);
		productVersions.put("Deploy", expectedDeploy);

		Updater updater = new Updater();

		updater.updateProductVersions(class1, productVersions);
		Assert.assertEquals(expectedClass1, class1.getVersion());

		updater.updateProductVersions(class2, productVersions);
		Assert.assertEquals(expectedClass2, class2.getVersion());
		// The Class1 header inside Class2 must now read 1.2.3, the new Class1 version from the
		// map.
		Assert.assertEquals(expectedClass1, ((DesignClassHeader) class2.getRelationships().get(0)).getVersion());

		updater.updateProductVersions(deploy, productVersions);
		Assert.assertEquals(expectedDeploy, deploy.getVersion());
		List<DesignClassHeader> classes = deploy.getClasses();
		// Deploy unit class headers in document order: index 0 (Class1) expects 1.2.3, index 1
		// (Class2) expects 4.5.6, and index 2 (NotUpdated) stays at 1.0.0.
		Assert.assertEquals(expectedClass1, classes.get(0).getVersion());
		Assert.assertEquals(expectedClass2, classes.get(1).getVersion());
		Assert.assertEquals(expectedNotUpdated, classes.get(2).getVersion());
	}

}
