/*
 * Tests that DocumentFixer repairs a broken design class and a broken deploy unit loaded from test
 * resources. Each test reads an entity from a shared FesaDocument and asserts the broken state. It
 * then runs fix with the document's parent directory, requires the result to be dirty, and asserts
 * the repaired state. The pre-fix checks only hold if read builds each entity from the file rather
 * than returning one that another test already fixed, since JUnit does not guarantee the order of
 * test methods.
 */
package cern.fesa.control.validation;

import cern.fesa.control.BaseTest;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FixTest extends BaseTest {

	private static FesaDocument testClass;
	private static FesaDocument testDeploy;

	@BeforeClass
	public static void initialize() {
		try {

			// Resources resolve against the test classpath. The design and deploy fixtures sit in
			// separate project folders, and their parent directories are later handed to the
			// fixer.
			URL url = FixTest.class.getResource("/BrokenIncludes/src/BrokenIncludes.design");
			testClass = new FesaDocument(url.toURI());
			url = FixTest.class.getResource("/BrokenIncludes_DU/src/BrokenIncludes_DU.deploy");
			testDeploy = new FesaDocument(url.toURI());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	// Schema

	@Test
	public void testFixSchema() throws Exception {
		DocumentFixer fixer = ServiceLocator.getService(DocumentFixer.class);
		DesignClass design = (DesignClass) testClass.read();
		DeployUnit deploy = (DeployUnit) testDeploy.read();
		// The fixtures point at this absolute schema file, so the equality confirms the unfixed
		// state before fix replaces it.
		File brokenSchema = new File("/brokenSchema.xsd");
		Assert.assertEquals(brokenSchema, design.getSchema());
		Assert.assertEquals(brokenSchema, deploy.getSchema());
		Assert.assertTrue(fixer.fix(design, testClass.getParentFile()).dirty);
		Assert.assertTrue(fixer.fix(deploy, testDeploy.getParentFile()).dirty);
		// After fixing, the schema must equal the one ResourceLocator gives for the entity's own
		// FESA version.
		Assert.assertEquals(ResourceLocator.getInstance().getDesignClassSchema(design.getFesaVersion()), design.getSchema());
		Assert.assertEquals(ResourceLocator.getInstance().getDeployUnitSchema(deploy.getFesaVersion()), deploy.getSchema());
	}
	
    // Includes

	@Test
    public void testFixIncludes() throws Exception {
        DocumentFixer fixer = ServiceLocator.getService(DocumentFixer.class);
        DesignClass design = (DesignClass) testClass.read();
        DeployUnit deploy = (DeployUnit) testDeploy.read();
        // Neither fixture has an include node at first. Fixing must add one that holds an include
        // element.
        Assert.assertNull(design.getIncludeNode());
        Assert.assertNull(deploy.getIncludeNode());
        Assert.assertTrue(fixer.fix(design, testClass.getParentFile()).dirty);
        Assert.assertTrue(fixer.fix(deploy, testDeploy.getParentFile()).dirty);
        Node classIncludeNode = design.getIncludeNode();
        Node deployIncludeNode = deploy.getIncludeNode();
        Assert.assertNotNull(classIncludeNode);
        Assert.assertNotNull(deployIncludeNode);
        Element classIncludeElement = design.getSingleElement(classIncludeNode, "include");
        Element deployIncludeElement = deploy.getSingleElement(deployIncludeNode, "include");
        Assert.assertNotNull(classIncludeElement);
        Assert.assertNotNull(deployIncludeElement);
        // Only the href suffix is checked, so the directory prefix the fixer resolves may vary.
        // The class must include the composed view and the deploy unit the scheduling view.
        Assert.assertTrue(classIncludeElement.getAttribute("href")
        		.endsWith("ATest/generated/xml/ATestComposedView.xml"));
        Assert.assertTrue(deployIncludeElement.getAttribute("href")
        		.endsWith("ATest/generated/xml/ATestSchedulingView.xml"));
    }

	// Ids

	@Test
	public void testFixIds() throws Exception {
		DocumentFixer fixer = ServiceLocator.getService(DocumentFixer.class);
		DesignClass design = (DesignClass) testClass.read();
		DeployUnit deploy = (DeployUnit) testDeploy.read();
		// Before fixing, no checked element may have an id attribute. After fixing, every one must
		// have it.
		assertIds(design, false);
		assertIds(deploy, false);
		Assert.assertTrue(fixer.fix(design, testClass.getParentFile()).dirty);
		Assert.assertTrue(fixer.fix(deploy, testDeploy.getParentFile()).dirty);
		assertIds(design, true);
		assertIds(deploy, true);
	}

	// Path

	@Test
	public void testFixPath() throws Exception {
		DocumentFixer fixer = ServiceLocator.getService(DocumentFixer.class);
		DeployUnit deploy = (DeployUnit) testDeploy.read();
		List<DesignClassHeader> classes = deploy.getClasses();
		for (DesignClassHeader h : classes) {
			// Every class header starts with an empty path. An empty class list would let both
			// loops pass without checking anything.
			Assert.assertTrue(h.getPath().isEmpty());
		}
		Assert.assertTrue(fixer.fix(deploy, testDeploy.getParentFile()).dirty);
		classes = deploy.getClasses();
		for (DesignClassHeader h : classes) {
			Assert.assertTrue(h.getPath().contains("ATest"));
		}
	}

	/**
	 * Picks element groups by the entity's concrete type: eleven groups for a design class, only
	 * concurrency layer elements for a deploy unit, and none for any other type.
	 */
	private void assertIds(FesaEntity entity, boolean presence) throws FesaException {
		if (entity instanceof DesignClass) {
			DesignClass design = (DesignClass) entity;
			assertElementsIds(design.getPropertyElements(), presence);
			assertElementsIds(design.getItemElements(), presence);
			assertElementsIds(design.getLogicalEventElements(), presence);
			assertElementsIds(design.getCustomEventSourceElements(), presence);
			assertElementsIds(design.getCustomEventElements(), presence);
			assertElementsIds(design.getFieldElements(), presence);
			assertElementsIds(design.getHwdAddressFieldElements(), presence);
			assertElementsIds(design.getCustomTypeElements(), presence);
			assertElementsIds(design.getEnumItemElements(), presence);
			assertElementsIds(design.getStateEnumCustomStateElements(), presence);
			assertElementsIds(design.getStructItemElements(), presence);
		} else if (entity instanceof DeployUnit) {
			DeployUnit deploy = (DeployUnit) entity;
			assertElementsIds(deploy.getConcurrencyLayerElements(), presence);
		}
	}

	/**
	 * Compares presence with hasAttribute for each element. An empty list passes trivially, and
	 * one mismatching element fails the test.
	 */
	private void assertElementsIds(List<Element> elements, boolean presence) {
		for (Element e : elements) {
			Assert.assertEquals(presence, e.hasAttribute("id"));
		}
	}
}
