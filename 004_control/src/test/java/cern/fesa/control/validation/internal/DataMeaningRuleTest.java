/*
 * Tests DataMeaningRule, which decides where a meaning element with true and false labels may
 * appear. Each test builds an entity from an inline equipment-model XML string with createEntity,
 * runs the rule and checks the returned errors. A meaning is accepted on a bool field or a bool
 * value item. It is rejected with one error when the data is not bool or, for value items, when a
 * data-field-ref is present. Fields and value items get different messages, so a change in wording
 * must update both expectations.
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

public class DataMeaningRuleTest extends BaseTest {

    private DataMeaningRule rule;
    private List<FesaDocumentError> errors;
    private File fakeFile = new File("");

    /**
     * A new rule and an empty error list are created before every test, so no result carries over
     * between cases.
     */
    @Before
    public void initialize() {
        rule = new DataMeaningRule();
        errors = Collections.emptyList();
    }

    @Test
    public void testBooleanFieldMeaningRule() throws FesaException {
        // Both labels are ON, yet the bool field passes, so this rule does not require the true
        // and false meanings to differ.
        FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<equipment-model>\n" +
                "    <data>\n" +
                "        <device-data>\n" +
                "            <setting>\n" +
                "                <field name=\"boolMeaningField\">\n" +
                "                    <scalar type=\"bool\"/>\n" +
                "                    <meaning true-meaning=\"ON\" false-meaning=\"ON\"/>\n" +
                "                </field>\n" +
                "            </setting>\n" +
                "        </device-data>\n" +
                "    </data>\n" +
                "</equipment-model>");
        errors = rule.execute(fakeFile, entity);
        Assert.assertTrue(errors.isEmpty());
    }

    @Test
    public void testNotBooleanFieldMeaningRule() throws FesaException {
        FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<equipment-model>\n" +
                "    <data>\n" +
                "        <device-data>\n" +
                "            <setting>\n" +
                "                <field name=\"intMeaningField\">\n" +
                "                    <scalar type=\"uint32_t\"/>\n" +
                "                    <meaning true-meaning=\"ON\" false-meaning=\"ON\"/>\n" +
                "                </field>\n" +
                "            </setting>\n" +
                "        </device-data>\n" +
                "    </data>\n" +
                "</equipment-model>");
        errors = rule.execute(fakeFile, entity);
        // A uint32_t scalar field with a meaning yields exactly one error, using the field wording
        // with no mention of field references.
        Assert.assertEquals(1, errors.size());
        Assert.assertEquals("Meaning element can only be defined for data of type 'bool'.", errors.get(0).message);
    }

    @Test
    public void testBooleanValueItemMeaningRule() throws FesaException {
        // Value items are reached through setting-property under the device interface rather than
        // through device data, so this path exercises a separate branch from the field cases.
        FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<equipment-model>\n" +
                "    <interface>\n" +
                "        <device-interface>\n" +
                "            <setting>\n" +
                "                <setting-property>\n" +
                "                    <value-item name=\"boolMeaningValueItem\">\n" +
                "                        <scalar type=\"bool\"/>\n" +
                "                        <meaning true-meaning=\"ON\" false-meaning=\"ON\"/>\n" +
                "                    </value-item>\n" +
                "                </setting-property>\n" +
                "            </setting>\n" +
                "        </device-interface>\n" +
                "    </interface>\n" +
                "</equipment-model>");
        errors = rule.execute(fakeFile, entity);
        Assert.assertTrue(errors.isEmpty());
    }

    @Test
    public void testNotBooleanValueItemMeaningRule() throws FesaException {
        FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<equipment-model>\n" +
                "    <interface>\n" +
                "        <device-interface>\n" +
                "            <setting>\n" +
                "                <setting-property>\n" +
                "                    <value-item name=\"intMeaningValueItem\">\n" +
                "                        <scalar type=\"uint32_t\"/>\n" +
                "                        <meaning true-meaning=\"ON\" false-meaning=\"ON\"/>\n" +
                "                    </value-item>\n" +
                "                </setting-property>\n" +
                "            </setting>\n" +
                "        </device-interface>\n" +
                "    </interface>\n" +
                "</equipment-model>");
        errors = rule.execute(fakeFile, entity);
        Assert.assertEquals(1, errors.size());
        // For a value item the message also names the field reference condition, even though this
        // item has no data-field-ref and fails only on its type.
        Assert.assertEquals("Meaning element can only be defined for data of type 'bool' with no field reference.", errors.get(0).message);
    }

    @Test
    public void testBooleanValueItemRefFieldMeaningRule() throws FesaException {
        // This item is non-bool and also linked to a field through data-field-ref.
        FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<equipment-model>\n" +
                "    <interface>\n" +
                "        <device-interface>\n" +
                "            <setting>\n" +
                "                <setting-property>\n" +
                "                    <value-item name=\"intMeaningValueItem\">\n" +
                "                        <scalar type=\"uint32_t\"/>\n" +
                "                        <data-field-ref field-name-ref=\"refField\"/>\n" +
                "                        <meaning true-meaning=\"ON\" false-meaning=\"ON\"/>\n" +
                "                    </value-item>\n" +
                "                </setting-property>\n" +
                "            </setting>\n" +
                "        </device-interface>\n" +
                "    </interface>\n" +
                "</equipment-model>");
        errors = rule.execute(fakeFile, entity);
        // Even with both conditions broken, only one error comes back, so they are reported
        // together rather than once each.
        Assert.assertEquals(1, errors.size());
        Assert.assertEquals("Meaning element can only be defined for data of type 'bool' with no field reference.", errors.get(0).message);
    }
}
