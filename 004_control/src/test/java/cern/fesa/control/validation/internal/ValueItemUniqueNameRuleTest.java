/*
 * Checks ValueItemUniqueNameRule on equipment-model documents written inline as XML, each turned
 * into a FesaEntity by the inherited createEntity and passed to execute with a placeholder File.
 * The cases pin down how names are compared. Names are checked only within one setting-property,
 * exact repeats are reported, and names differing only in the case of their first letter are
 * reported. Names differing in case elsewhere, such as phaseangle and phaseAngle, are not
 * reported. Each clash yields one error per value-item involved, and the tests also fix the
 * wording and order of the messages.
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

/**
 * Tests for the value-item names rule
 *
 */
public class ValueItemUniqueNameRuleTest extends BaseTest{

    /**
     * A fresh rule is created by initialize for every test.
     */
    private ValueItemUniqueNameRule rule;
    /**
     * Reset to the immutable empty list before each test and then replaced by the result of
     * execute.
     */
    private List<FesaDocumentError> errors;
    /**
     * Stands in for the file argument of execute, since the XML lives only in a string.
     */
    private File fakeFile = new File("");

    @Before
    public void initialize() {
        rule = new ValueItemUniqueNameRule();
        errors = Collections.emptyList();
    }

    /**
     * Check that distinct value-item names within a property raise no error.
     *
     * @throws FesaException Invalid document.
     */
    @Test
    public void testValueItemNamesUnique() throws FesaException {

        // Load in memory a document to check that the rule
        // is not raising a false positive
        FesaEntity entity = createEntity(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<equipment-model>\n" +
                "    <interface>\n" +
                "         <device-interface>\n" +
                "             <setting>\n" +
                "                 <setting-property name=\"testvalueItem\" visibility=\"operational\" >\n" +
                "                     <value-item name=\"frequency\">\n" +
                "                         <scalar type=\"int_32_t\"/>\n" +
                "                     </value-item>\n" +
                "                     <value-item name=\"phaseangle\">\n" +
                "                         <scalar type=\"int_32_t\"/>\n" +
                "                     </value-item>\n" +
                "                     <value-item name=\"phaseAngle\">\n" +
                "                         <scalar type=\"int_32_t\"/>\n" +
                "                     </value-item>\n" +
                "                 </setting-property>\n" +
                "             </setting>\n" +
                "         </device-interface>\n" +
                "    </interface>\n" +
                "</equipment-model>");
        // phaseangle and phaseAngle differ only in the case of their sixth letter, which must not
        // count as a clash, so the list stays empty.
        errors = rule.execute(fakeFile, entity);
        Assert.assertTrue(errors.isEmpty());
    }

    @Test
    public void testValueItemNamesIdenticalInDifferentProperties() throws FesaException {

        // Load in memory a document to check that the rule
        // is not raising a false positive
        FesaEntity entity = createEntity(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<equipment-model>\n" +
                "    <interface>\n" +
                "         <device-interface>\n" +
                "             <setting>\n" +
                "                 <setting-property name=\"testvalueItem\" visibility=\"operational\" >\n" +
                "                     <value-item name=\"frequency\">\n" +
                "                         <scalar type=\"int_32_t\"/>\n" +
                "                     </value-item>\n" +
                "                 </setting-property>\n" +
                "                 <setting-property name=\"testvalueItem2\" visibility=\"operational\" >\n" +
                "                     <value-item name=\"frequency\">\n" +
                "                         <scalar type=\"int_32_t\"/>\n" +
                "                     </value-item>\n" +
                "                 </setting-property>\n" +
                "             </setting>\n" +
                "         </device-interface>\n" +
                "    </interface>\n" +
                "</equipment-model>");

        errors = rule.execute(fakeFile, entity);

        // Even though there is a name clash for value-item name ("frequency"),
        // it is in different property.
        Assert.assertTrue(errors.isEmpty());
    }

    @Test
    public void testValueItemNamesIdentical() throws FesaException {

        // Load in memory a document to check that the rule
        // reports duplicate names
        FesaEntity entity = createEntity(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<equipment-model>\n" +
                "    <interface>\n" +
                "         <device-interface>\n" +
                "             <setting>\n" +
                "                 <setting-property name=\"testvalueItem\" visibility=\"operational\" >\n" +
                "                     <value-item name=\"frequency\">\n" +
                "                         <scalar type=\"int32_t\"/>\n" +
                "                     </value-item>\n" +
                "                     <value-item name=\"frequency\">\n" +
                "                         <scalar type=\"int32_t\"/>\n" +
                "                     </value-item>\n" +
                "                 </setting-property>\n" +
                "             </setting>\n" +
                "         </device-interface>\n" +
                "    </interface>\n" +
                "</equipment-model>");
        errors = rule.execute(fakeFile, entity);
        // Two errors are expected, one for each value-item named frequency, rather than one for
        // the clashing pair.
        Assert.assertEquals(2, errors.size());
        // With identical names the two messages are identical, so these assertions cannot tell
        // which element each error refers to.
        Assert.assertEquals("Duplicate value-item name: 'frequency'.", errors.get(0).message);
        Assert.assertEquals("Duplicate value-item name: 'frequency'.", errors.get(1).message);
    }

    @Test
    public void testValueItemNamesDifferOnlyInCaseOfFirstLetter() throws FesaException{

        // Load in memory a document to check that the rule
        // reports names differing only in the case of the first letter
        FesaEntity entity = createEntity(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<equipment-model>\n" +
                "    <interface>\n" +
                "         <device-interface>\n" +
                "             <setting>\n" +
                "                 <setting-property name=\"testvalueItem\" visibility=\"operational\" >\n" +
                "                     <value-item name=\"Frequency\">\n" +
                "                         <scalar type=\"int32_t\"/>\n" +
                "                     </value-item>\n" +
                "                     <value-item name=\"frequency\">\n" +
                "                         <scalar type=\"int32_t\"/>\n" +
                "                     </value-item>\n" +
                "                 </setting-property>\n" +
                "             </setting>\n" +
                "         </device-interface>\n" +
                "    </interface>\n" +
                "</equipment-model>");
        errors = rule.execute(fakeFile, entity);
        // Frequency and frequency still produce two errors, which shows the case of the first
        // letter is ignored when names are compared.
        Assert.assertEquals(2, errors.size());
        // The first message quotes frequency, which is declared second, and the second quotes
        // Frequency, which is declared first. These assertions depend on that order.
        Assert.assertEquals("Duplicate value-item name: 'frequency'.", errors.get(0).message);
        Assert.assertEquals("Duplicate value-item name: 'Frequency'.", errors.get(1).message);
    }
}
