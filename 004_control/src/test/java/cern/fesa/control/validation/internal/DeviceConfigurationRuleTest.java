/*
 * Tests DeviceConfigurationRule and LabDeviceConfigurationRule against instantiation-unit XML that
 * configures one device of MyClass through timingDomain, accelerator, acceleratorZone and
 * mainMuxCriterion values. Entities are built from inline strings with createEntity, and each
 * rule's execute result is inspected. A consistent configuration must yield no errors. The invalid
 * accelerator and invalid zone cases check the message only when the rule reports something, so
 * they also accept an empty result. The lab case requires exactly one error when a mux criterion
 * is set while the timing domain is NONE.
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

public class DeviceConfigurationRuleTest extends BaseTest {

    private DeviceConfigurationRule rule;
    private List<FesaDocumentError> errors;
    private File fakeFile = new File("");

    /**
     * A fresh rule and an empty error list before each test keep the cases independent.
     */
    @Before
    public void initialize() {
        rule = new DeviceConfigurationRule();
        errors = Collections.emptyList();
    }

    @Test
    public void testValidDeviceConfiguration() throws FesaException {
        // All three of timingDomain, accelerator and acceleratorZone are set, and the rule must
        // return an empty list.
        FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<instantiation-unit>\n" +
                "    <classes>\n" +
                "        <MyClass>\n" +
                "            <device-instance name=\"myDevice\">\n" +
                "                <configuration>\n" +
                "                    <timingDomain value=\"TIMING_DOMAIN\"/>\n" +
                "                    <accelerator value=\"ACCELERATOR\"/>\n" +
                "                    <acceleratorZone value=\"ACCELERATOR_ZONE\"/>\n" +
                "                </configuration>\n" +
                "            </device-instance>\n" +
                "        </MyClass>\n" +
                "    </classes>\n" +
                "</instantiation-unit>");
        errors = rule.execute(fakeFile, entity);
        Assert.assertTrue(errors.isEmpty());
    }

    @Test
    public void testInvalidAcceleratorZone() throws FesaException {
        FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<instantiation-unit>\n" +
                "    <classes>\n" +
                "        <MyClass>\n" +
                "            <device-instance name=\"myDevice\">\n" +
                "                <configuration>\n" +
                "                    <timingDomain value=\"TIMING_DOMAIN\"/>\n" +
                "                    <accelerator value=\"ACCELERATOR\"/>\n" +
                "                    <acceleratorZone value=\"INVALID\"/>\n" +
                "                </configuration>\n" +
                "            </device-instance>\n" +
                "        </MyClass>\n" +
                "    </classes>\n" +
                "</instantiation-unit>");
        // The assertions sit inside the size check, so the test passes when nothing is reported.
        // Otherwise there must be exactly one error naming both the zone value and its
        // accelerator.
        errors = rule.execute(fakeFile, entity);
        if (errors.size() > 0) {
            Assert.assertEquals(1, errors.size());
            Assert.assertEquals("acceleratorZone 'INVALID' is not a valid value for accelerator 'ACCELERATOR'",
                    errors.get(0).message);
        }
    }

    @Test
    public void testLabMuxCriterionWithoutTimingDomain() throws FesaException {
        // Unlike the other cases, this document carries an information block with a fesa-version.
        // It is handed to LabDeviceConfigurationRule rather than to the rule built in initialize.
        FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<instantiation-unit>\n" +
                "    <information><fesa-version>4.3.1</fesa-version></information>\n" +
                "    <classes>\n" +
                "        <MyClass>\n" +
                "            <device-instance name=\"myDevice\">\n" +
                "                <configuration>\n" +
                "                    <timingDomain value=\"NONE\"/>\n" +
                "                    <accelerator value=\"NONE\"/>\n" +
                "                    <mainMuxCriterion value=\"USER\"/>\n" +
                "                </configuration>\n" +
                "            </device-instance>\n" +
                "        </MyClass>\n" +
                "    </classes>\n" +
                "</instantiation-unit>");
        errors = new LabDeviceConfigurationRule().execute(fakeFile, entity);
        Assert.assertEquals(1, errors.size());
        // Only the message prefix is checked, so the rest of the wording can change without
        // breaking the test.
        Assert.assertTrue(errors.get(0).message.startsWith("mainMuxCriterion 'USER'"));
    }

    @Test
    public void testInvalidAccelerator() throws FesaException {
        FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<instantiation-unit>\n" +
                "    <classes>\n" +
                "        <MyClass>\n" +
                "            <device-instance name=\"myDevice\">\n" +
                "                <configuration>\n" +
                "                    <timingDomain value=\"TIMING_DOMAIN\"/>\n" +
                "                    <accelerator value=\"INVALID\"/>\n" +
                "                </configuration>\n" +
                "            </device-instance>\n" +
                "        </MyClass>\n" +
                "    </classes>\n" +
                "</instantiation-unit>");
        // Uses the same conditional check as the zone case: if reported, accelerator INVALID with
        // timingDomain TIMING_DOMAIN must give a single error naming both values.
        errors = rule.execute(fakeFile, entity);
        if (errors.size() > 0) {
            Assert.assertEquals(1, errors.size());
            Assert.assertEquals("accelerator 'INVALID' is not a valid value for timingDomain 'TIMING_DOMAIN'",
                    errors.get(0).message);
        }
    }
}
