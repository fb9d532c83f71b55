/*
 * Tests MinMaxValueItemRule, each case building an equipment model with one setting-property and
 * checking the errors returned. A value-item whose min-value-item and max-value-item both
 * reference it passes. If only one of them references it, there is one error naming the missing
 * partner, built from the value-item name plus _min or _max. A value-item named with _min but with
 * no referenced partner yields a boundary-check error. Properties with development visibility, or
 * with values-check="false", are not checked.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.BaseTest;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class MinMaxValueItemRuleTest extends BaseTest {
	private MinMaxValueItemRule rule;
	private List<FesaDocumentError> errors;
	private File fakeFile = new File("");

	/**
	 * This runs before every test, so no rule state or error list carries over from one test to
	 * the next.
	 */
	@Before
	public void initialize() {
		rule = new MinMaxValueItemRule();
		errors = Collections.emptyList();
	}

	/**
	 * This is the baseline: test has both test_min and test_max referencing it, so no error is
	 * expected. The bool scalar and the char array have no min or max partners and are expected to
	 * raise nothing either.
	 */
	@Test
	public void testMinMaxValueItem() throws FesaException {
		// createEntity, inherited from BaseTest, turns the XML text into the entity passed to the
		// rule.
		FesaEntity entity = createEntity(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" 
						+ "<equipment-model>\n"
						+ "    <interface>\n"
						+ "         <device-interface>\n"
						+ "             <setting>\n"
						+ "                 <setting-property name=\"testvalueItem\" visibility=\"operational\" >\n"
						+ "                     <value-item name=\"notConcernedScalar\">\n"
						+ "                         <scalar type=\"bool\"/>\n"
						+ "                     </value-item>\n"
						+ "                     <value-item name=\"notConcernedArray\">\n"
						+ "                         <array type=\"char\"/>\n"
						+ "                     </value-item>\n"
						+ "                     <value-item name=\"test\">\n"
						+ "                         <scalar type=\"int8_t\"/>\n"
						+ "                     </value-item>\n"
						+ "                     <min-value-item name=\"test_min\">\n"
						+ "                         <scalar type=\"int8_t\"/>\n"
						+ "                         <value-item-ref value-item-name-ref=\"test\"/>\n"
						+ "                     </min-value-item>\n"
						+ "                     <max-value-item name=\"test_max\">\n"
						+ "                         <scalar type=\"int8_t\"/>\n"
						+ "                         <value-item-ref value-item-name-ref=\"test\"/>\n"
						+ "                     </max-value-item>\n"
						+ "                 </setting-property>\n"
						+ "             </setting>\n"
						+ "         </device-interface>\n" + "    </interface>\n" + "</equipment-model>");

		errors = rule.execute(fakeFile, entity);
		Assert.assertTrue(errors.isEmpty());
	}
	
	/**
	 * This case is expected to pass: all three items are plain value-item elements, and a
	 * value-item named test exists beside test_min and test_max. Compare testMinValueItemNoRef,
	 * where test_min stands alone and one error is expected.
	 */
	@Test
	public void testMinMaxValueItemNormalValueItems() throws FesaException {
		FesaEntity entity = createEntity(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" 
						+ "<equipment-model>\n"
						+ "    <interface>\n"
						+ "         <device-interface>\n"
						+ "             <setting>\n"
						+ "                 <setting-property name=\"testvalueItem\" visibility=\"operational\" >\n"
						+ "                     <value-item name=\"test\">\n"
						+ "                         <scalar type=\"int8_t\"/>\n"
						+ "                     </value-item>\n"
						+ "                     <value-item name=\"test_min\">\n"
						+ "                         <scalar type=\"int8_t\"/>\n"
						+ "                     </value-item>\n"
						+ "                     <value-item name=\"test_max\">\n"
						+ "                         <scalar type=\"int8_t\"/>\n"
						+ "                     </value-item>\n"
						+ "                 </setting-property>\n"
						+ "             </setting>\n"
						+ "         </device-interface>\n" + "    </interface>\n" + "</equipment-model>");

		errors = rule.execute(fakeFile, entity);
		Assert.assertTrue(errors.isEmpty());
	}
	
	/**
	 * Only max-value-item references test, so exactly one error is expected, and its message names
	 * the missing item test_min, derived from the referenced name test.
	 */
	@Test
	public void testValueItemNoMin() throws FesaException {
		FesaEntity entity = createEntity(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" 
						+ "<equipment-model>\n"
						+ "    <interface>\n"
						+ "         <device-interface>\n"
						+ "             <setting>\n"
						+ "                 <setting-property name=\"testvalueItem\" visibility=\"operational\" >\n"
						+ "                     <value-item name=\"test\">\n"
						+ "                         <scalar type=\"int8_t\"/>\n"
						+ "                     </value-item>\n"
						+ "                     <max-value-item name=\"test_max\">\n"
						+ "                         <scalar type=\"int8_t\"/>\n"
						+ "                         <value-item-ref value-item-name-ref=\"test\"/>\n"
						+ "                     </max-value-item>\n"
						+ "                 </setting-property>\n"
						+ "             </setting>\n"
						+ "         </device-interface>\n" + "    </interface>\n" + "</equipment-model>");

		errors = rule.execute(fakeFile, entity);
		Assert.assertEquals(1, errors.size());
		// The message text is compared exactly, so any change to its wording in the rule breaks
		// this test.
		Assert.assertEquals("Property named 'testvalueItem' should contain 'test_min' item", errors.get(0).message); 
	}
	
	/**
	 * This mirrors testValueItemNoMin: here min-value-item alone refers to test, so the single
	 * expected error names test_max.
	 */
	@Test
	public void testValueItemNoMax() throws FesaException {
		FesaEntity entity = createEntity(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" 
						+ "<equipment-model>\n"
						+ "    <interface>\n"
						+ "         <device-interface>\n"
						+ "             <setting>\n"
						+ "                 <setting-property name=\"testvalueItem\" visibility=\"operational\" >\n"
						+ "                     <value-item name=\"test\">\n"
						+ "                         <scalar type=\"int8_t\"/>\n"
						+ "                     </value-item>\n"
						+ "                     <min-value-item name=\"test_min\">\n"
						+ "                         <scalar type=\"int8_t\"/>\n"
						+ "                         <value-item-ref value-item-name-ref=\"test\"/>\n"
						+ "                     </min-value-item>\n"
						+ "                 </setting-property>\n"
						+ "             </setting>\n"
						+ "         </device-interface>\n" + "    </interface>\n" + "</equipment-model>");

		errors = rule.execute(fakeFile, entity);
		Assert.assertEquals(1, errors.size());
		// This is an exact comparison as in testValueItemNoMin, with the name built using the _max
		// suffix.
		Assert.assertEquals("Property named 'testvalueItem' should contain 'test_max' item", errors.get(0).message);

	}
	
	/**
	 * The only item is a plain value-item called test_min; with no item called test in the
	 * property, the single expected error is the boundary-check message, not a missing-partner
	 * message.
	 */
	@Test
	public void testMinValueItemNoRef() throws FesaException {
		FesaEntity entity = createEntity(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" 
						+ "<equipment-model>\n"
						+ "    <interface>\n"
						+ "         <device-interface>\n"
						+ "             <setting>\n"
						+ "                 <setting-property name=\"testvalueItem\" visibility=\"operational\" >\n"
						+ "                     <value-item name=\"test_min\">\n"
						+ "                         <scalar type=\"int8_t\"/>\n"
						+ "                     </value-item>\n"
						+ "                 </setting-property>\n"
						+ "             </setting>\n"
						+ "         </device-interface>\n" + "    </interface>\n" + "</equipment-model>");

		errors = rule.execute(fakeFile, entity);
		Assert.assertEquals(1, errors.size());
		Assert.assertEquals("Boundary check 'test_min' has no referenced value-item in the property.", errors.get(0).message);
	}

	/**
	 * The content is the same as testValueItemNoMin, which gives one error under operational
	 * visibility; with visibility development, the list is expected to stay empty.
	 */
	@Test
	public void testNotOperationalProperty() throws FesaException {
		FesaEntity entity = createEntity(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" 
						+ "<equipment-model>\n"
						+ "    <interface>\n"
						+ "         <device-interface>\n"
						+ "             <setting>\n"
						+ "                 <setting-property name=\"testvalueItem\" visibility=\"development\" >\n"
						+ "                     <value-item name=\"test\">\n"
						+ "                         <scalar type=\"int8_t\"/>\n"
						+ "                     </value-item>\n"
						+ "                     <max-value-item name=\"test_max\">\n"
						+ "                         <scalar type=\"int8_t\"/>\n"
						+ "                         <value-item-ref value-item-name-ref=\"test\"/>\n"
						+ "                     </max-value-item>\n"
						+ "                 </setting-property>\n"
						+ "             </setting>\n"
						+ "         </device-interface>\n" + "    </interface>\n" + "</equipment-model>");

		errors = rule.execute(fakeFile, entity);
		Assert.assertTrue(errors.isEmpty());
	}
	
	/**
	 * Again this is the content of testValueItemNoMin with operational visibility, but
	 * values-check="false" is expected to switch the check off, so no error is expected.
	 */
	@Test
	public void testNoCheckAttribute() throws FesaException {
		FesaEntity entity = createEntity(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" 
						+ "<equipment-model>\n"
						+ "    <interface>\n"
						+ "         <device-interface>\n"
						+ "             <setting>\n"
						+ "                 <setting-property name=\"testvalueItem\" visibility=\"operational\" values-check=\"false\" >\n"
						+ "                     <value-item name=\"test\">\n"
						+ "                         <scalar type=\"int8_t\"/>\n"
						+ "                     </value-item>\n"
						+ "                     <max-value-item name=\"test_max\">\n"
						+ "                         <scalar type=\"int8_t\"/>\n"
						+ "                         <value-item-ref value-item-name-ref=\"test\"/>\n"
						+ "                     </max-value-item>\n"
						+ "                 </setting-property>\n"
						+ "             </setting>\n"
						+ "         </device-interface>\n" + "    </interface>\n" + "</equipment-model>");

		errors = rule.execute(fakeFile, entity);
		Assert.assertTrue(errors.isEmpty());
	}

}
