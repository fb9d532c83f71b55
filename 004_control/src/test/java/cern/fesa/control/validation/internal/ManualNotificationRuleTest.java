/*
 * Tests ManualNotificationRule on a small equipment model that composes the class
 * ComposedClassTest and notifies one of its properties from an rt-action. Before each test, a
 * fresh rule and an empty error list are created and the ComposedClassTest design is loaded from
 * test resources. The design's grandparent directory is passed as the project path. The expected
 * results are no error when the notification is manual and exactly one error when it is automatic.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.BaseTest;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ManualNotificationRuleTest extends BaseTest {
	private ManualNotificationRule rule;
	private List<FesaDocumentError> errors;
	private static FesaDocument testClass;

	@Before
	public void initialize() {
		rule = new ManualNotificationRule();
		errors = Collections.emptyList();
		URL url;
		try {
			// If the resource is missing, getResource returns null and toURI throws a
			// NullPointerException, which this catch does not handle, so the test fails during
			// setup.
			url = OnSubscribablePropertyRuleTest.class.getResource("/ComposedClassTest/src/ComposedClassTest.design");
			testClass = new FesaDocument(url.toURI());
		}
		catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A manually notified property of a composed class produces no error.
	 * 
	 * @throws FesaException
	 */
	@Test
	public void manuallyNotified() throws FesaException {
		FesaEntity entity = createEntity(
		// @formatter:off
						"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
						"<equipment-model>\n" + 
						"    <relationship>\n" + 
						"         <composition>\n" + 
						"             <class-name>ComposedClassTest</class-name>\n" + 
						"             <class-major-version>0</class-major-version>\n" + 
						"             <class-minor-version>1</class-minor-version>\n" + 
						"             <class-tiny-version>0</class-tiny-version>\n" + 
						"         </composition>\n" + 
						"    </relationship>\n" + 
						"    <actions>\n" + 
						"         <rt-action name=\"RT1\">\n" + 
						"             <notified-property property-name-ref=\"ComposedClassTest::SubscribableProp\" automatic=\"false\"></notified-property>\n" + 
						"         </rt-action>\n" + 
						"    </actions>\n" + 
						"</equipment-model>");
		// @formatter:on
		errors = rule.execute(testClass.getParentFile().getParentFile(), entity);
		// Composing version 0.1.0 of the class with automatic="false" must produce no error.
		Assert.assertTrue(errors.isEmpty());
	}

	@Test
	public void automaticallyNofied() throws FesaException {
		FesaEntity entity = createEntity(
		// @formatter:off
						"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
						"<equipment-model>\n" + 
						"    <relationship>\n" + 
						"         <composition>\n" + 
						"             <class-name>ComposedClassTest</class-name>\n" + 
						"             <class-major-version>0</class-major-version>\n" + 
						"             <class-minor-version>1</class-minor-version>\n" + 
						"             <class-tiny-version>0</class-tiny-version>\n" + 
						"         </composition>\n" + 
						"    </relationship>\n" + 
						"    <actions>\n" + 
						"         <rt-action name=\"RT1\">\n" + 
						"             <notified-property property-name-ref=\"ComposedClassTest::SubscribableProp\" automatic=\"true\"></notified-property>\n" +
                  "         </rt-action>\n" + 
						"    </actions>\n" + 
						"</equipment-model>");
		// @formatter:on
		errors = rule.execute(testClass.getParentFile().getParentFile(), entity);
		// The model is the same as in manuallyNotified except for automatic="true", which must
		// yield exactly one error.
		Assert.assertTrue(errors.size() == 1);
	}
}
