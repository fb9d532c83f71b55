/*
 * Checks through JUnit 4 that VariableDimArrayRule reports the expected errors for the min,
 * default and max values of variable-dim, variable-dim1, variable-dim2, variable-number-of-points
 * and variable-number-of-functions elements. It covers both how the three values are ordered among
 * themselves and how they compare with a data field reached through data-field-ref. Each test
 * writes an equipment-model document as an XML string, turns it into an entity with the
 * createEntity helper inherited from BaseTest, and passes it with a placeholder file to the rule's
 * execute. It then asserts on the size of the returned list and on its messages by index, so the
 * order in which the rule reports errors is itself under test. One test calls greaterThan directly
 * on elements picked by XPath, and the last one runs DefaultValueRule on struct and function
 * defaults instead.
 */
package cern.fesa.control.validation.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.control.BaseTest;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Test class for Variable Dimension validation rule
 */
public class VariableDimArrayRuleTest extends BaseTest {

    /**
     * Rule under test; initialize replaces it with a new instance before every test, so each test
     * starts from a rule that no earlier test has used.
     */
    private VariableDimArrayRule rule;
    /**
     * Holds the list returned by the most recent execute call; the assertions read its size and
     * the public message field of its entries by position, so a change in reporting order breaks
     * them even when the set of messages is the same.
     */
    private List<FesaDocumentError> errors;
    /**
     * Passed as the file argument of every execute call; no assertion looks at it, and none of the
     * expected messages carries any file information.
     */
    private File fakeFile = new File("");

    /**
     * JUnit runs this before each test method, so the rule and the error list are fresh whatever
     * order the tests run in.
     */
    @Before
    public void initialize() {
        rule = new VariableDimArrayRule();
        // Gives errors a non-null empty value until execute returns a list; Collections.emptyList
        // is immutable, so a test must assign a new list to this field, since calling add on it
        // would throw UnsupportedOperationException.
        errors = Collections.emptyList();
    }

    /**
     * Every variable dimension here has min 10, max 1 and default 5, so all three ordering checks
     * fail for each element: 10 <= 5, 10 <= 1 and 5 <= 1 are all false.
     */
    @Test
    public void invalidDimensions() throws FesaException {

        // The interface and the data section each hold six dimension elements: variable-dim for
        // the array, variable-dim1 and variable-dim2 for array2D, variable-number-of-points for
        // the function, and variable-number-of-functions plus variable-number-of-points for the
        // function-list. No value-item has a data-field-ref, so only the ordering checks can fire
        // and no range message is expected.
        String design = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<equipment-model>\n"
                + "    <interface>\n" + "         <device-interface>\n" + "             <acquisition>\n"
                + "                 <acquisition-property name=\"testvalueItem\" visibility=\"operational\" >\n"
                + "                     <value-item name=\"ArrayTest\">\n" + "                         <array type=\"float\">\n"
                + "                             <variable-dim>\n" + "                                 <min>10</min>\n"
                + "                                 <max>1</max>\n" + "                                 <default>5</default>\n"
                + "                             </variable-dim>\n" + "                         </array>\n"
                + "                     </value-item>\n" + "                     <value-item name=\"2DArrayTest\">\n"
                + "                         <array2D type=\"float\">\n"
                + "                             <variable-dim1>\n" + "                                 <min>10</min>\n"
                + "                                 <max>1</max>\n" + "                                 <default>5</default>\n"
                + "                             </variable-dim1>\n" + "                             <variable-dim2>\n"
                + "                                 <min>10</min>\n" + "                                 <max>1</max>\n"
                + "                                 <default>5</default>\n"
                + "                             </variable-dim2>\n" + "                         </array2D>\n"
                + "                     </value-item>\n" + "                     <value-item name=\"functionTest\">\n"
                + "                         <function type=\"double\">\n"
                + "                             <variable-number-of-points>\n" + "                                 <min>10</min>\n"
                + "                                 <max>1</max>\n" + "                                 <default>5</default>\n"
                + "                             </variable-number-of-points>\n" + "                         </function>\n"
                + "                     </value-item>\n" + "                     <value-item name=\"functionListTest\">\n"
                + "                         <function-list type=\"double\">\n"
                + "                             <variable-number-of-functions>\n"
                + "                                 <min>10</min>\n" + "                                 <max>1</max>\n"
                + "                                 <default>5</default>\n"
                + "                             </variable-number-of-functions>\n"
                + "                             <variable-number-of-points>\n" + "                                 <min>10</min>\n"
                + "                                 <max>1</max>\n" + "                                 <default>5</default>\n"
                + "                             </variable-number-of-points>\n"
                + "                         </function-list>\n" + "                     </value-item>\n"
                + "                 </acquisition-property>\n" + "             </acquisition>\n"
                + "         </device-interface>\n" + "    </interface>\n" + "    <data>\n"
                + "         <device-data>\n" + "             <acquisition>\n"
                + "                 <field name=\"ArrayTest\">\n" + "                     <array type=\"float\">\n"
                + "                         <variable-dim>\n" + "                             <min>10</min>\n"
                + "                             <max>1</max>\n" + "                             <default>5</default>\n"
                + "                         </variable-dim>\n" + "                     </array>\n"
                + "                 </field>\n" + "                 <field name=\"2DArrayTest\">\n"
                + "                     <array2D type=\"float\">\n"
                + "                         <variable-dim1>\n" + "                             <min>10</min>\n"
                + "                             <max>1</max>\n" + "                             <default>5</default>\n"
                + "                         </variable-dim1>\n" + "                         <variable-dim2>\n"
                + "                             <min>10</min>\n" + "                             <max>1</max>\n"
                + "                             <default>5</default>\n" + "                         </variable-dim2>\n"
                + "                     </array2D>\n" + "                 </field>\n"
                + "                 <field name=\"functionTest\">\n" + "                     <function type=\"double\">\n"
                + "                         <variable-number-of-points>\n" + "                             <min>10</min>\n"
                + "                             <max>1</max>\n" + "                             <default>5</default>\n"
                + "                         </variable-number-of-points>\n" + "                     </function>\n"
                + "                 </field>\n" + "                 <field name=\"functionListTest\">\n"
                + "                     <function-list type=\"double\">\n"
                + "                         <variable-number-of-functions>\n"
                + "                             <min>10</min>\n" + "                             <max>1</max>\n"
                + "                             <default>5</default>\n"
                + "                         </variable-number-of-functions>\n"
                + "                         <variable-number-of-points>\n" + "                             <min>10</min>\n"
                + "                             <max>1</max>\n" + "                             <default>5</default>\n"
                + "                         </variable-number-of-points>\n"
                + "                     </function-list>\n" + "                 </field>\n"
                + "             </acquisition>\n" + "         </device-data>\n" + "    </data>\n" + "</equipment-model>";
        // FesaException is declared on the test, so an exception raised while building the entity
        // or running the rule ends the test as an error rather than as an assertion failure.
        FesaEntity entity = createEntity(design);
        // One execute call checks the whole entity, both sections, and returns every problem found
        // in a single list.
        errors = rule.execute(fakeFile,entity);
        // Six elements times three failed checks gives 18 errors per section; the interface and
        // the data section are both checked, so 2 × 18 = 36.
        assertEquals(36, errors.size());
        // Within one element the expected order is min against default, then min against max, then
        // default against max; the element's tag name is put into the message after "found in".
        assertEquals("Invalid dimensions found in variable-dim, min must be smaller or equal to default",errors.get(0).message);
        // Worked number: min 10 against max 1 fails this check because 10 is greater than 1.
        assertEquals("Invalid dimensions found in variable-dim, min must be smaller or equal to max",errors.get(1).message);
        // Worked number: default 5 against max 1 fails because 5 is greater than 1.
        assertEquals("Invalid dimensions found in variable-dim, default must be smaller or equal to max",errors.get(2).message);
        // variable-dim1 and variable-dim2 of the same array2D are checked one after the other,
        // dim1 first, each yielding its own three errors.
        assertEquals("Invalid dimensions found in variable-dim1, min must be smaller or equal to default",errors.get(3).message);
        assertEquals("Invalid dimensions found in variable-dim1, min must be smaller or equal to max",errors.get(4).message);
        assertEquals("Invalid dimensions found in variable-dim1, default must be smaller or equal to max",errors.get(5).message);
        assertEquals("Invalid dimensions found in variable-dim2, min must be smaller or equal to default",errors.get(6).message);
        assertEquals("Invalid dimensions found in variable-dim2, min must be smaller or equal to max",errors.get(7).message);
        assertEquals("Invalid dimensions found in variable-dim2, default must be smaller or equal to max",errors.get(8).message);
        // Indices 9 to 11 belong to the function's variable-number-of-points and 12 to 14 to the
        // function-list's; the messages are identical, so only their position tells the two groups
        // apart.
        assertEquals("Invalid dimensions found in variable-number-of-points, min must be smaller or equal to default",errors.get(9).message);
        assertEquals("Invalid dimensions found in variable-number-of-points, min must be smaller or equal to max",errors.get(10).message);
        assertEquals("Invalid dimensions found in variable-number-of-points, default must be smaller or equal to max",errors.get(11).message);
        assertEquals("Invalid dimensions found in variable-number-of-points, min must be smaller or equal to default",errors.get(12).message);
        assertEquals("Invalid dimensions found in variable-number-of-points, min must be smaller or equal to max",errors.get(13).message);
        assertEquals("Invalid dimensions found in variable-number-of-points, default must be smaller or equal to max",errors.get(14).message);
        // Although function-list declares variable-number-of-functions before
        // variable-number-of-points, the expected order puts its points errors (12 to 14) before
        // its functions errors (15 to 17); changing the order in which the rule visits these
        // elements would break these assertions.
        assertEquals("Invalid dimensions found in variable-number-of-functions, min must be smaller or equal to default",errors.get(15).message);
        assertEquals("Invalid dimensions found in variable-number-of-functions, min must be smaller or equal to max",errors.get(16).message);
        assertEquals("Invalid dimensions found in variable-number-of-functions, default must be smaller or equal to max",errors.get(17).message);

        // Indices 18 to 35 repeat the same eighteen messages for the data section, so every
        // interface error is expected before any data error.
        assertEquals("Invalid dimensions found in variable-dim, min must be smaller or equal to default",errors.get(18).message);
        assertEquals("Invalid dimensions found in variable-dim, min must be smaller or equal to max",errors.get(19).message);
        assertEquals("Invalid dimensions found in variable-dim, default must be smaller or equal to max",errors.get(20).message);
        assertEquals("Invalid dimensions found in variable-dim1, min must be smaller or equal to default",errors.get(21).message);
        assertEquals("Invalid dimensions found in variable-dim1, min must be smaller or equal to max",errors.get(22).message);
        assertEquals("Invalid dimensions found in variable-dim1, default must be smaller or equal to max",errors.get(23).message);
        assertEquals("Invalid dimensions found in variable-dim2, min must be smaller or equal to default",errors.get(24).message);
        assertEquals("Invalid dimensions found in variable-dim2, min must be smaller or equal to max",errors.get(25).message);
        assertEquals("Invalid dimensions found in variable-dim2, default must be smaller or equal to max",errors.get(26).message);
        assertEquals("Invalid dimensions found in variable-number-of-points, min must be smaller or equal to default",errors.get(27).message);
        assertEquals("Invalid dimensions found in variable-number-of-points, min must be smaller or equal to max",errors.get(28).message);
        assertEquals("Invalid dimensions found in variable-number-of-points, default must be smaller or equal to max",errors.get(29).message);
        assertEquals("Invalid dimensions found in variable-number-of-points, min must be smaller or equal to default",errors.get(30).message);
        assertEquals("Invalid dimensions found in variable-number-of-points, min must be smaller or equal to max",errors.get(31).message);
        assertEquals("Invalid dimensions found in variable-number-of-points, default must be smaller or equal to max",errors.get(32).message);
        assertEquals("Invalid dimensions found in variable-number-of-functions, min must be smaller or equal to default",errors.get(33).message);
        assertEquals("Invalid dimensions found in variable-number-of-functions, min must be smaller or equal to max",errors.get(34).message);
        assertEquals("Invalid dimensions found in variable-number-of-functions, default must be smaller or equal to max",errors.get(35).message);
    }

    /**
     * Uses min 1, max 10 and default 5 throughout, where 1 <= 5, 1 <= 10 and 5 <= 10 all hold, in
     * both sections and without any data-field-ref.
     */
    @Test
    public void validDimensions() throws FesaException {

        // Same element layout as invalidDimensions with only the numbers changed, so the two tests
        // together show that the errors there come from the values and not from the structure.
        String design = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<equipment-model>\n"
                + "    <interface>\n" + "         <device-interface>\n" + "             <acquisition>\n"
                + "                 <acquisition-property name=\"testvalueItem\" visibility=\"operational\" >\n"
                + "                     <value-item name=\"ArrayTest\">\n" + "                         <array type=\"float\">\n"
                + "                             <variable-dim>\n" + "                                 <min>1</min>\n"
                + "                                 <max>10</max>\n" + "                                 <default>5</default>\n"
                + "                             </variable-dim>\n" + "                         </array>\n"
                + "                     </value-item>\n" + "                     <value-item name=\"2DArrayTest\">\n"
                + "                         <array2D type=\"float\">\n"
                + "                             <variable-dim1>\n" + "                                 <min>1</min>\n"
                + "                                 <max>10</max>\n" + "                                 <default>5</default>\n"
                + "                             </variable-dim1>\n" + "                             <variable-dim2>\n"
                + "                                 <min>1</min>\n" + "                                 <max>10</max>\n"
                + "                                 <default>5</default>\n"
                + "                             </variable-dim2>\n" + "                         </array2D>\n"
                + "                     </value-item>\n" + "                     <value-item name=\"functionTest\">\n"
                + "                         <function type=\"double\">\n"
                + "                             <variable-number-of-points>\n" + "                                 <min>1</min>\n"
                + "                                 <max>10</max>\n" + "                                 <default>5</default>\n"
                + "                             </variable-number-of-points>\n" + "                         </function>\n"
                + "                     </value-item>\n" + "                     <value-item name=\"functionListTest\">\n"
                + "                         <function-list type=\"double\">\n"
                + "                             <variable-number-of-functions>\n"
                + "                                 <min>1</min>\n" + "                                 <max>10</max>\n"
                + "                                 <default>5</default>\n"
                + "                             </variable-number-of-functions>\n"
                + "                             <variable-number-of-points>\n" + "                                 <min>1</min>\n"
                + "                                 <max>10</max>\n" + "                                 <default>5</default>\n"
                + "                             </variable-number-of-points>\n"
                + "                         </function-list>\n" + "                     </value-item>\n"
                + "                 </acquisition-property>\n" + "             </acquisition>\n"
                + "         </device-interface>\n" + "    </interface>\n" + "    <data>\n"
                + "         <device-data>\n" + "             <acquisition>\n"
                + "                 <field name=\"ArrayTest\">\n" + "                     <array type=\"float\">\n"
                + "                         <variable-dim>\n" + "                             <min>1</min>\n"
                + "                             <max>10</max>\n" + "                             <default>5</default>\n"
                + "                         </variable-dim>\n" + "                     </array>\n"
                + "                 </field>\n" + "                 <field name=\"2DArrayTest\">\n"
                + "                     <array2D type=\"float\">\n"
                + "                         <variable-dim1>\n" + "                             <min>1</min>\n"
                + "                             <max>10</max>\n" + "                             <default>5</default>\n"
                + "                         </variable-dim1>\n" + "                         <variable-dim2>\n"
                + "                             <min>1</min>\n" + "                             <max>10</max>\n"
                + "                             <default>5</default>\n" + "                         </variable-dim2>\n"
                + "                     </array2D>\n" + "                 </field>\n"
                + "                 <field name=\"functionTest\">\n" + "                     <function type=\"double\">\n"
                + "                         <variable-number-of-points>\n" + "                             <min>1</min>\n"
                + "                             <max>10</max>\n" + "                             <default>5</default>\n"
                + "                         </variable-number-of-points>\n" + "                     </function>\n"
                + "                 </field>\n" + "                 <field name=\"functionListTest\">\n"
                + "                     <function-list type=\"double\">\n"
                + "                         <variable-number-of-functions>\n"
                + "                             <min>1</min>\n" + "                             <max>10</max>\n"
                + "                             <default>5</default>\n"
                + "                         </variable-number-of-functions>\n"
                + "                         <variable-number-of-points>\n" + "                             <min>1</min>\n"
                + "                             <max>10</max>\n" + "                             <default>5</default>\n"
                + "                         </variable-number-of-points>\n"
                + "                     </function-list>\n" + "                 </field>\n"
                + "             </acquisition>\n" + "         </device-data>\n" + "    </data>\n" + "</equipment-model>";
        // The entity is built the same way as in the other tests, from the string above.
        FesaEntity entity = createEntity(design);
        errors = rule.execute(fakeFile,entity);
        // An empty list means none of the twelve dimension elements, six per section, produced an
        // error.
        assertEquals(0, errors.size());
    }

    /**
     * Each interface value-item now points through data-field-ref at the data field of the same
     * name. The interface dimensions (min 0, default 6, max 11) are in order among themselves, and
     * so are the data fields (min 1, default 5, max 10), so only the comparisons against the
     * referenced field can fail.
     */
    @Test
    public void invalidRefDimensions() throws FesaException {

        // The field-name-ref attribute of each data-field-ref equals a name attribute in the data
        // section, which is how each value-item is paired with its field in this document.
        String design = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<equipment-model>\n"
                + "    <interface>\n" + "         <device-interface>\n" + "             <acquisition>\n"
                + "                 <acquisition-property name=\"testvalueItem\" visibility=\"operational\" >\n"
                + "                     <value-item name=\"ArrayTest\">\n" + "                         <array type=\"float\">\n"
                + "                             <variable-dim>\n" + "                                 <min>0</min>\n"
                + "                                 <max>11</max>\n" + "                                 <default>6</default>\n"
                + "                             </variable-dim>\n" + "                         </array>\n"
                + "                         <data-field-ref field-name-ref=\"ArrayTest\"/>\n"
                + "                     </value-item>\n" + "                     <value-item name=\"2DArrayTest\">\n"
                + "                         <array2D type=\"float\">\n"
                + "                             <variable-dim1>\n" + "                                 <min>0</min>\n"
                + "                                 <max>11</max>\n" + "                                 <default>6</default>\n"
                + "                             </variable-dim1>\n" + "                             <variable-dim2>\n"
                + "                                 <min>0</min>\n" + "                                 <max>11</max>\n"
                + "                                 <default>6</default>\n"
                + "                             </variable-dim2>\n" + "                         </array2D>\n"
                + "                         <data-field-ref field-name-ref=\"2DArrayTest\"/>\n"
                + "                     </value-item>\n" + "                     <value-item name=\"functionTest\">\n"
                + "                         <function type=\"double\">\n"
                + "                             <variable-number-of-points>\n" + "                                 <min>0</min>\n"
                + "                                 <max>11</max>\n" + "                                 <default>6</default>\n"
                + "                             </variable-number-of-points>\n" + "                         </function>\n"
                + "                         <data-field-ref field-name-ref=\"functionTest\"/>\n"
                + "                     </value-item>\n" + "                     <value-item name=\"functionListTest\">\n"
                + "                         <function-list type=\"double\">\n"
                + "                             <variable-number-of-functions>\n"
                + "                                 <min>0</min>\n" + "                                 <max>11</max>\n"
                + "                                 <default>6</default>\n"
                + "                             </variable-number-of-functions>\n"
                + "                             <variable-number-of-points>\n" + "                                 <min>0</min>\n"
                + "                                 <max>11</max>\n" + "                                 <default>6</default>\n"
                + "                             </variable-number-of-points>\n"
                + "                         </function-list>\n"
                + "                         <data-field-ref field-name-ref=\"functionListTest\"/>\n"
                + "                     </value-item>\n" + "                 </acquisition-property>\n"
                + "             </acquisition>\n" + "         </device-interface>\n" + "    </interface>\n"
                + "    <data>\n" + "         <device-data>\n" + "             <acquisition>\n"
                + "                 <field name=\"ArrayTest\">\n" + "                     <array type=\"float\">\n"
                + "                         <variable-dim>\n" + "                             <min>1</min>\n"
                + "                             <max>10</max>\n" + "                             <default>5</default>\n"
                + "                         </variable-dim>\n" + "                     </array>\n"
                + "                 </field>\n" + "                 <field name=\"2DArrayTest\">\n"
                + "                     <array2D type=\"float\">\n"
                + "                         <variable-dim1>\n" + "                             <min>1</min>\n"
                + "                             <max>10</max>\n" + "                             <default>5</default>\n"
                + "                         </variable-dim1>\n" + "                         <variable-dim2>\n"
                + "                             <min>1</min>\n" + "                             <max>10</max>\n"
                + "                             <default>5</default>\n" + "                         </variable-dim2>\n"
                + "                     </array2D>\n" + "                 </field>\n"
                + "                 <field name=\"functionTest\">\n" + "                     <function type=\"double\">\n"
                + "                         <variable-number-of-points>\n" + "                             <min>1</min>\n"
                + "                             <max>10</max>\n" + "                             <default>5</default>\n"
                + "                         </variable-number-of-points>\n" + "                     </function>\n"
                + "                 </field>\n" + "                 <field name=\"functionListTest\">\n"
                + "                     <function-list type=\"double\">\n"
                + "                         <variable-number-of-functions>\n"
                + "                             <min>1</min>\n" + "                             <max>10</max>\n"
                + "                             <default>5</default>\n"
                + "                         </variable-number-of-functions>\n"
                + "                         <variable-number-of-points>\n" + "                             <min>1</min>\n"
                + "                             <max>10</max>\n" + "                             <default>5</default>\n"
                + "                         </variable-number-of-points>\n"
                + "                     </function-list>\n" + "                 </field>\n"
                + "             </acquisition>\n" + "         </device-data>\n" + "    </data>\n" + "</equipment-model>";
        FesaEntity entity = createEntity(design);
        // The same execute call runs both the ordering checks and the checks against referenced
        // fields; which of them fire depends only on the document.
        errors = rule.execute(fakeFile,entity);
        // Only the six interface elements carry a reference and each yields three range errors, 6
        // × 3 = 18; the data fields raise none, since 1 <= 5 <= 10 holds, and the interface values
        // raise no ordering error, since 0 <= 6 <= 11 holds.
        assertEquals(18, errors.size());
        // Range messages come in the order min, default, max, unlike the min/default, min/max,
        // default/max order of the ordering checks, and they name the referenced field. Worked
        // number: min 0 is below the field's min of 1.
        assertEquals("Invalid dimensions found in variable-dim, value of min must belong to the range set in ArrayTest of the data field referenced",errors.get(0).message);
        // The interface default is 6 while the referenced field has min 1, default 5 and max 10;
        // the test expects this default to be reported.
        assertEquals("Invalid dimensions found in variable-dim, value of default must belong to the range set in ArrayTest of the data field referenced",errors.get(1).message);
        // Worked number: max 11 is above the field's max of 10.
        assertEquals("Invalid dimensions found in variable-dim, value of max must belong to the range set in ArrayTest of the data field referenced",errors.get(2).message);
        // Both array2D dimensions are checked against the one field 2DArrayTest, so a single
        // reference yields six errors, three for variable-dim1 and then three for variable-dim2.
        assertEquals("Invalid dimensions found in variable-dim1, value of min must belong to the range set in 2DArrayTest of the data field referenced",errors.get(3).message);
        assertEquals("Invalid dimensions found in variable-dim1, value of default must belong to the range set in 2DArrayTest of the data field referenced",errors.get(4).message);
        assertEquals("Invalid dimensions found in variable-dim1, value of max must belong to the range set in 2DArrayTest of the data field referenced",errors.get(5).message);
        assertEquals("Invalid dimensions found in variable-dim2, value of min must belong to the range set in 2DArrayTest of the data field referenced",errors.get(6).message);
        assertEquals("Invalid dimensions found in variable-dim2, value of default must belong to the range set in 2DArrayTest of the data field referenced",errors.get(7).message);
        assertEquals("Invalid dimensions found in variable-dim2, value of max must belong to the range set in 2DArrayTest of the data field referenced",errors.get(8).message);
        // The function's points group names functionTest and the function-list's names
        // functionListTest; that field name is the only difference between indices 9 to 11 and 12
        // to 14.
        assertEquals("Invalid dimensions found in variable-number-of-points, value of min must belong to the range set in functionTest of the data field referenced",errors.get(9).message);
        assertEquals("Invalid dimensions found in variable-number-of-points, value of default must belong to the range set in functionTest of the data field referenced",errors.get(10).message);
        assertEquals("Invalid dimensions found in variable-number-of-points, value of max must belong to the range set in functionTest of the data field referenced",errors.get(11).message);
        assertEquals("Invalid dimensions found in variable-number-of-points, value of min must belong to the range set in functionListTest of the data field referenced",errors.get(12).message);
        assertEquals("Invalid dimensions found in variable-number-of-points, value of default must belong to the range set in functionListTest of the data field referenced",errors.get(13).message);
        assertEquals("Invalid dimensions found in variable-number-of-points, value of max must belong to the range set in functionListTest of the data field referenced",errors.get(14).message);
        // As without references, the function-list's variable-number-of-functions errors come
        // after both groups of variable-number-of-points errors.
        assertEquals("Invalid dimensions found in variable-number-of-functions, value of min must belong to the range set in functionListTest of the data field referenced",errors.get(15).message);
        assertEquals("Invalid dimensions found in variable-number-of-functions, value of default must belong to the range set in functionListTest of the data field referenced",errors.get(16).message);
        assertEquals("Invalid dimensions found in variable-number-of-functions, value of max must belong to the range set in functionListTest of the data field referenced",errors.get(17).message);
    }

    /**
     * Interface values min 2, default 4, max 9 against referenced fields with min 1, default 5,
     * max 10: 2 >= 1 and 9 <= 10, and the default 4 is accepted too, so no error is expected. Both
     * sides are also in order on their own, 2 <= 4 <= 9 and 1 <= 5 <= 10, so the ordering checks
     * stay silent as well.
     */
    @Test
    public void validRefDimensions() throws FesaException {

        // Differs from invalidRefDimensions only in the interface numbers; the references and the
        // data fields are the same.
        String design = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<equipment-model>\n"
                + "    <interface>\n" + "         <device-interface>\n" + "             <acquisition>\n"
                + "                 <acquisition-property name=\"testvalueItem\" visibility=\"operational\" >\n"
                + "                     <value-item name=\"ArrayTest\">\n" + "                         <array type=\"float\">\n"
                + "                             <variable-dim>\n" + "                                 <min>2</min>\n"
                + "                                 <max>9</max>\n" + "                                 <default>4</default>\n"
                + "                             </variable-dim>\n" + "                         </array>\n"
                + "                         <data-field-ref field-name-ref=\"ArrayTest\"/>\n"
                + "                     </value-item>\n" + "                     <value-item name=\"2DArrayTest\">\n"
                + "                         <array2D type=\"float\">\n"
                + "                             <variable-dim1>\n" + "                                 <min>2</min>\n"
                + "                                 <max>9</max>\n" + "                                 <default>4</default>\n"
                + "                             </variable-dim1>\n" + "                             <variable-dim2>\n"
                + "                                 <min>2</min>\n" + "                                 <max>9</max>\n"
                + "                                 <default>4</default>\n"
                + "                             </variable-dim2>\n" + "                         </array2D>\n"
                + "                         <data-field-ref field-name-ref=\"2DArrayTest\"/>\n"
                + "                     </value-item>\n" + "                     <value-item name=\"functionTest\">\n"
                + "                         <function type=\"double\">\n"
                + "                             <variable-number-of-points>\n" + "                                 <min>2</min>\n"
                + "                                 <max>9</max>\n" + "                                 <default>4</default>\n"
                + "                             </variable-number-of-points>\n" + "                         </function>\n"
                + "                         <data-field-ref field-name-ref=\"functionTest\"/>\n"
                + "                     </value-item>\n" + "                     <value-item name=\"functionListTest\">\n"
                + "                         <function-list type=\"double\">\n"
                + "                             <variable-number-of-functions>\n"
                + "                                 <min>2</min>\n" + "                                 <max>9</max>\n"
                + "                                 <default>4</default>\n"
                + "                             </variable-number-of-functions>\n"
                + "                             <variable-number-of-points>\n" + "                                 <min>2</min>\n"
                + "                                 <max>9</max>\n" + "                                 <default>4</default>\n"
                + "                             </variable-number-of-points>\n"
                + "                         </function-list>\n"
                + "                         <data-field-ref field-name-ref=\"functionListTest\"/>\n"
                + "                     </value-item>\n" + "                 </acquisition-property>\n"
                + "             </acquisition>\n" + "         </device-interface>\n" + "    </interface>\n"
                + "    <data>\n" + "         <device-data>\n" + "             <acquisition>\n"
                + "                 <field name=\"ArrayTest\">\n" + "                     <array type=\"float\">\n"
                + "                         <variable-dim>\n" + "                             <min>1</min>\n"
                + "                             <max>10</max>\n" + "                             <default>5</default>\n"
                + "                         </variable-dim>\n" + "                     </array>\n"
                + "                 </field>\n" + "                 <field name=\"2DArrayTest\">\n"
                + "                     <array2D type=\"float\">\n"
                + "                         <variable-dim1>\n" + "                             <min>1</min>\n"
                + "                             <max>10</max>\n" + "                             <default>5</default>\n"
                + "                         </variable-dim1>\n" + "                         <variable-dim2>\n"
                + "                             <min>1</min>\n" + "                             <max>10</max>\n"
                + "                             <default>5</default>\n" + "                         </variable-dim2>\n"
                + "                     </array2D>\n" + "                 </field>\n"
                + "                 <field name=\"functionTest\">\n" + "                     <function type=\"double\">\n"
                + "                         <variable-number-of-points>\n" + "                             <min>1</min>\n"
                + "                             <max>10</max>\n" + "                             <default>5</default>\n"
                + "                         </variable-number-of-points>\n" + "                     </function>\n"
                + "                 </field>\n" + "                 <field name=\"functionListTest\">\n"
                + "                     <function-list type=\"double\">\n"
                + "                         <variable-number-of-functions>\n"
                + "                             <min>1</min>\n" + "                             <max>10</max>\n"
                + "                             <default>5</default>\n"
                + "                         </variable-number-of-functions>\n"
                + "                         <variable-number-of-points>\n" + "                             <min>1</min>\n"
                + "                             <max>10</max>\n" + "                             <default>5</default>\n"
                + "                         </variable-number-of-points>\n"
                + "                     </function-list>\n" + "                 </field>\n"
                + "             </acquisition>\n" + "         </device-data>\n" + "    </data>\n" + "</equipment-model>";
        FesaEntity entity = createEntity(design);
        errors = rule.execute(fakeFile,entity);
        // Zero errors shows that neither the range checks nor the ordering checks fire for any of
        // the six referencing elements or for the data fields.
        assertEquals(0, errors.size());
    }


    /**
     * Keeps the references and interface values of invalidRefDimensions but empties every
     * dimension element of the referenced data fields, so there is no min, default or max there to
     * compare against.
     */
    @Test
    public void refDimensionsNotExist() throws FesaException {

        // The data-section dimension elements hold only whitespace; the expected count shows that
        // they raise no error of their own, even though they have no values at all.
        String design = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<equipment-model>\n"
                + "    <interface>\n" + "         <device-interface>\n" + "             <acquisition>\n"
                + "                 <acquisition-property name=\"testvalueItem\" visibility=\"operational\" >\n"
                + "                     <value-item name=\"ArrayTest\">\n" + "                         <array type=\"float\">\n"
                + "                             <variable-dim>\n" + "                                 <min>0</min>\n"
                + "                                 <max>11</max>\n" + "                                 <default>6</default>\n"
                + "                             </variable-dim>\n" + "                         </array>\n"
                + "                         <data-field-ref field-name-ref=\"ArrayTest\"/>\n"
                + "                     </value-item>\n" + "                     <value-item name=\"2DArrayTest\">\n"
                + "                         <array2D type=\"float\">\n"
                + "                             <variable-dim1>\n" + "                                 <min>0</min>\n"
                + "                                 <max>11</max>\n" + "                                 <default>6</default>\n"
                + "                             </variable-dim1>\n" + "                             <variable-dim2>\n"
                + "                                 <min>0</min>\n" + "                                 <max>11</max>\n"
                + "                                 <default>6</default>\n"
                + "                             </variable-dim2>\n" + "                         </array2D>\n"
                + "                         <data-field-ref field-name-ref=\"2DArrayTest\"/>\n"
                + "                     </value-item>\n" + "                     <value-item name=\"functionTest\">\n"
                + "                         <function type=\"double\">\n"
                + "                             <variable-number-of-points>\n" + "                                 <min>0</min>\n"
                + "                                 <max>11</max>\n" + "                                 <default>6</default>\n"
                + "                             </variable-number-of-points>\n" + "                         </function>\n"
                + "                         <data-field-ref field-name-ref=\"functionTest\"/>\n"
                + "                     </value-item>\n" + "                     <value-item name=\"functionListTest\">\n"
                + "                         <function-list type=\"double\">\n"
                + "                             <variable-number-of-functions>\n"
                + "                                 <min>0</min>\n" + "                                 <max>11</max>\n"
                + "                                 <default>6</default>\n"
                + "                             </variable-number-of-functions>\n"
                + "                             <variable-number-of-points>\n" + "                                 <min>0</min>\n"
                + "                                 <max>11</max>\n" + "                                 <default>6</default>\n"
                + "                             </variable-number-of-points>\n"
                + "                         </function-list>\n"
                + "                         <data-field-ref field-name-ref=\"functionListTest\"/>\n"
                + "                     </value-item>\n" + "                 </acquisition-property>\n"
                + "             </acquisition>\n" + "         </device-interface>\n" + "    </interface>\n"
                + "    <data>\n" + "         <device-data>\n" + "             <acquisition>\n"
                + "                 <field name=\"ArrayTest\">\n" + "                     <array type=\"float\">\n"
                + "                         <variable-dim>\n" + "                         </variable-dim>\n"
                + "                     </array>\n" + "                 </field>\n"
                + "                 <field name=\"2DArrayTest\">\n"
                + "                     <array2D type=\"float\">\n"
                + "                         <variable-dim1>\n" + "                         </variable-dim1>\n"
                + "                         <variable-dim2>\n" + "                         </variable-dim2>\n"
                + "                     </array2D>\n" + "                 </field>\n"
                + "                 <field name=\"functionTest\">\n" + "                     <function type=\"double\">\n"
                + "                         <variable-number-of-points>\n" + "                         </variable-number-of-points>\n"
                + "                     </function>\n" + "                 </field>\n" + "                 <field name=\"functionListTest\">\n"
                + "                     <function-list type=\"double\">\n"
                + "                         <variable-number-of-functions>\n"
                + "                         </variable-number-of-functions>\n"
                + "                         <variable-number-of-points>\n" + "                         </variable-number-of-points>\n"
                + "                     </function-list>\n" + "                 </field>\n"
                + "             </acquisition>\n" + "         </device-data>\n" + "    </data>\n" + "</equipment-model>";
        FesaEntity entity = createEntity(design);
        // The interface values 0, 6 and 11 are the ones that drew range errors in
        // invalidRefDimensions, so any message here must come from the missing values.
        errors = rule.execute(fakeFile,entity);
        // Again 6 × 3 = 18: one missing-dimension error for each of min, default and max of each
        // referencing element. No range errors are expected for 0, 6 and 11, so these messages
        // take the place of the comparisons rather than being added to them.
        assertEquals(18, errors.size());
        // These messages have no comma after the element name, unlike the other two forms;
        // assertEquals compares the full text, so the wording must match character for character.
        assertEquals("Invalid dimensions found in variable-dim no min dimension exists in ArrayTest of the data field referenced",errors.get(0).message);
        assertEquals("Invalid dimensions found in variable-dim no default dimension exists in ArrayTest of the data field referenced",errors.get(1).message);
        assertEquals("Invalid dimensions found in variable-dim no max dimension exists in ArrayTest of the data field referenced",errors.get(2).message);
        // The array2D case again gives six errors from the single referenced field 2DArrayTest,
        // dim1 before dim2.
        assertEquals("Invalid dimensions found in variable-dim1 no min dimension exists in 2DArrayTest of the data field referenced",errors.get(3).message);
        assertEquals("Invalid dimensions found in variable-dim1 no default dimension exists in 2DArrayTest of the data field referenced",errors.get(4).message);
        assertEquals("Invalid dimensions found in variable-dim1 no max dimension exists in 2DArrayTest of the data field referenced",errors.get(5).message);
        assertEquals("Invalid dimensions found in variable-dim2 no min dimension exists in 2DArrayTest of the data field referenced",errors.get(6).message);
        assertEquals("Invalid dimensions found in variable-dim2 no default dimension exists in 2DArrayTest of the data field referenced",errors.get(7).message);
        assertEquals("Invalid dimensions found in variable-dim2 no max dimension exists in 2DArrayTest of the data field referenced",errors.get(8).message);
        assertEquals("Invalid dimensions found in variable-number-of-points no min dimension exists in functionTest of the data field referenced",errors.get(9).message);
        assertEquals("Invalid dimensions found in variable-number-of-points no default dimension exists in functionTest of the data field referenced",errors.get(10).message);
        assertEquals("Invalid dimensions found in variable-number-of-points no max dimension exists in functionTest of the data field referenced",errors.get(11).message);
        // The function-list's points errors name functionListTest and come after the function's,
        // as in the other tests.
        assertEquals("Invalid dimensions found in variable-number-of-points no min dimension exists in functionListTest of the data field referenced",errors.get(12).message);
        assertEquals("Invalid dimensions found in variable-number-of-points no default dimension exists in functionListTest of the data field referenced",errors.get(13).message);
        assertEquals("Invalid dimensions found in variable-number-of-points no max dimension exists in functionListTest of the data field referenced",errors.get(14).message);
        assertEquals("Invalid dimensions found in variable-number-of-functions no min dimension exists in functionListTest of the data field referenced",errors.get(15).message);
        assertEquals("Invalid dimensions found in variable-number-of-functions no default dimension exists in functionListTest of the data field referenced",errors.get(16).message);
        assertEquals("Invalid dimensions found in variable-number-of-functions no max dimension exists in functionListTest of the data field referenced",errors.get(17).message);
    }

    /**
     * Calls greaterThan directly on the min, max and default elements of one variable-dim holding
     * 10, 1 and 5, checking each pair in both argument orders.
     */
    @Test
    public void greaterThanTest() throws FesaException {
        // This document has only an interface section with one value-item, so each path below
        // matches a single variable-dim child.
        String design = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<equipment-model>\n"
                + "    <interface>\n" + "         <device-interface>\n" + "             <acquisition>\n"
                + "                 <acquisition-property name=\"testvalueItem\" visibility=\"operational\" >\n"
                + "                     <value-item name=\"ArrayTest\">\n" + "                         <array type=\"float\">\n"
                + "                             <variable-dim>\n" + "                                 <min>10</min>\n"
                + "                                 <max>1</max>\n" + "                                 <default>5</default>\n"
                + "                             </variable-dim>\n" + "                         </array>\n"
                + "                     </value-item>\n"
                + "                 </acquisition-property>\n" + "             </acquisition>\n"
                + "         </device-interface>\n" + "    </interface>\n" + "</equipment-model>";
        // The cast would throw ClassCastException if createEntity returned another FesaEntity
        // subtype for this document; getSingleElement is called on the DesignClass.
        DesignClass entity = (DesignClass) createEntity(design);
        // The three wildcards before value-item match device-interface, acquisition and
        // acquisition-property, and the one after it matches array, so the path reaches the
        // variable-dim of the ArrayTest value-item.
        Element min = entity.getSingleElement("/equipment-model/interface/*/*/*/value-item/*/variable-dim/min");
        Element max = entity.getSingleElement("/equipment-model/interface/*/*/*/value-item/*/variable-dim/max");
        Element defaultNode = entity.getSingleElement("/equipment-model/interface/*/*/*/value-item/*/variable-dim/default");
        // greaterThan(a, b) is expected to be true when a's value exceeds b's: 10 > 1 holds, and
        // with the arguments swapped, 1 > 10 does not.
        assertTrue(rule.greaterThan(min,max));
        assertFalse(rule.greaterThan(max,min));
        // 10 > 5 is true, and the swapped call, 5 > 10, is false.
        assertTrue(rule.greaterThan(min,defaultNode));
        assertFalse(rule.greaterThan(defaultNode,min));
        // 5 > 1 is true, and the swapped call, 1 > 5, is false; each pair is tested both ways, so
        // a greaterThan that ignored its argument order would fail.
        assertTrue(rule.greaterThan(defaultNode,max));
        assertFalse(rule.greaterThan(max,defaultNode));
    }

    /**
     * Runs DefaultValueRule rather than the rule under test, on a struct Pair made of an int32_t
     * item a and a double item b, and on three double functions each declaring number-of-points 3.
     */
    @Test
    public void defaultValuesOfStructsAndFunctions() throws FesaException {
        // the default value rule checks each default, even after one that gives a struct fewer values than items
        // (as an array, the values given are checked) or a function a non-numeric x value or a single list of points
        String design = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<equipment-model>\n"
                + "    <custom-types>\n" + "        <struct name=\"Pair\">\n"
                + "            <struct-item name=\"a\"><scalar type=\"int32_t\"/></struct-item>\n"
                + "            <struct-item name=\"b\"><scalar type=\"double\"/></struct-item>\n"
                + "        </struct>\n" + "    </custom-types>\n" + "    <data>\n" + "        <device-data>\n"
                + "            <configuration>\n"
                + "                <field name=\"pair\"><custom-type-scalar data-type-name-ref=\"Pair\"/><default>{1, 2.5}</default></field>\n"
                + "                <field name=\"shortPair\"><custom-type-scalar data-type-name-ref=\"Pair\"/><default>{1}</default></field>\n"
                + "                <field name=\"wrongShortPair\"><custom-type-scalar data-type-name-ref=\"Pair\"/><default>{1.5}</default></field>\n"
                + "                <field name=\"longPair\"><custom-type-scalar data-type-name-ref=\"Pair\"/><default>{1, 2.5, 3}</default></field>\n"
                + "                <field name=\"line\"><function type=\"double\"><number-of-points>3</number-of-points></function><default>{{0, 1}, {1.0, 2.0}}</default></field>\n"
                + "                <field name=\"curve\"><function type=\"double\"><number-of-points>3</number-of-points></function><default>{{0, x, 2}, {1.0, 2.0, 3.0}}</default></field>\n"
                + "                <field name=\"half\"><function type=\"double\"><number-of-points>3</number-of-points></function><default>{{0, 1}}</default></field>\n"
                + "            </configuration>\n" + "        </device-data>\n" + "    </data>\n" + "</equipment-model>";
        // A new DefaultValueRule is created inline; the rule field set up in initialize is not
        // used by this test.
        errors = new DefaultValueRule().execute(fakeFile, createEntity(design));
        // Seven fields give four errors: pair {1, 2.5}, shortPair {1} and line {{0, 1}, {1.0,
        // 2.0}} pass, and the other four are expected in the order they appear in the
        // configuration section.
        assertEquals(4, errors.size());
        // contains is used rather than equals, so only the quoted default and the element name
        // must appear in the message. {1.5} fails because 1.5 is given for the int32_t item a,
        // while {1} passes with the same single value count.
        assertTrue(errors.get(0).message.contains("'{1.5}' incompatible with the specified type in element 'wrongShortPair'"));
        // {1, 2.5, 3} gives three values for a struct of only two items.
        assertTrue(errors.get(1).message.contains("'{1, 2.5, 3}' incompatible with the specified type in element 'longPair'"));
        // curve comes after the two struct fields in the document, so its error is expected at
        // index 2.
        assertTrue(errors.get(2).message.contains("'{{0, x, 2}, {1.0, 2.0, 3.0}}' incompatible with the specified type in element 'curve'"));
        // line passes with two inner lists of two values each even though number-of-points is 3,
        // so the count of values inside a list is not what makes half fail.
        assertTrue(errors.get(3).message.contains("'{{0, 1}}' incompatible with the specified type in element 'half'"));
    }
}
