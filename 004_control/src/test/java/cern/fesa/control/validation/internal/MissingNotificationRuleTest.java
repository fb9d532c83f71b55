/*
 * Checks MissingNotificationRule against small equipment models written inline as XML and turned
 * into FesaEntity objects by createEntity, asserting how many errors rule.execute returns. In each
 * model, setting properties reach a set-server-action through their set-action, and value-items
 * point at data field S_1 through data-field-ref. In some models a subscribable acquisition
 * property reads the same field. The expected counts match one error per setting property that
 * shares a data field with another property while its set-server-action has no notified-property
 * naming that other property. Tests share no state beyond the two fields reset in initialize.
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
 * createEntity, inherited from BaseTest, supplies the FesaEntity for each inline model, so every
 * test builds and checks its own input.
 */
public class MissingNotificationRuleTest extends BaseTest {

    /**
     * Replaced before every test, so each test runs against its own rule instance.
     */
    private MissingNotificationRule rule;
    /**
     * Holds the list returned by the last execute call; it starts as an empty list so it is
     * non-null before a test assigns it.
     */
    private List<FesaDocumentError> errors;

    /**
     * Runs before every test and resets both fields.
     */
    @Before
    public void initialize() {
        rule = new MissingNotificationRule();
        // The empty list is only ever replaced by the result of execute and is never added to.
        errors = Collections.emptyList();
    }

    //Correctly Notified
    @Test
    public void correctlyNotified() throws FesaException {
        // Baseline model: Setting1 writes S_1 through SetSetting1, and the subscribable
        // Acquisition reads S_1 through GetAcquisition. SetSetting1 declares Acquisition as an
        // automatic notified-property, so the shared field is covered.
        FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<equipment-model>\n" +
                "    <interface>\n" +
                "        <device-interface>\n" +
                "            <setting>\n" +
                "                <setting-property name=\"Setting1\">\n" +
                "                    <value-item name=\"S_1\" direction=\"INOUT\">\n" +
                "                        <data-field-ref field-name-ref=\"S_1\" />\n" +
                "                    </value-item>\n" +
                "                    <set-action>\n" +
                "                        <server-action-ref server-action-name-ref=\"SetSetting1\" />\n" +
                "                    </set-action>\n" +
                "                </setting-property>\n" +
                "            </setting>\n" +
                "            <acquisition>\n" +
                "                <acquisition-property subscribable=\"true\" name=\"Acquisition\">\n" +
                "                    <value-item name=\"S_1\" direction=\"OUT\">\n" +
                "                        <data-field-ref field-name-ref=\"S_1\" />\n" +
                "                    </value-item>\n" +
                "                    <get-action>\n" +
                "                        <server-action-ref server-action-name-ref=\"GetAcquisition\" />\n" +
                "                    </get-action>\n" +
                "                </acquisition-property>\n" +
                "            </acquisition></device-interface>\n" +
                "    </interface>\n" +
                "    <data>\n" +
                "        <device-data>\n" +
                "            <setting>\n" +
                "                <field persistent=\"true\" name=\"S_1\"></field>\n" +
                "            </setting>\n" +
                "        </device-data>\n" +
                "    </data>\n" +
                "    <actions>\n" +
                "        <get-server-action implementation=\"default\" name=\"GetSetting1\"></get-server-action>\n" +
                "        <set-server-action implementation=\"default\" name=\"SetSetting1\">\n" +
                "            <notified-property property-name-ref=\"Acquisition\" automatic=\"true\" />\n" +
                "        </set-server-action>\n" +
                "        <get-server-action implementation=\"default\" name=\"GetAcquisition\"></get-server-action>" +
                "</actions>\n" +
                "</equipment-model>");

        // The file argument is an empty path; what each case checks is spelled out in the inline
        // model.
        errors = rule.execute(new File(""), entity);
        // No error is expected, because the only other property reading S_1 is listed as notified
        // by Setting1's set action.
        Assert.assertTrue(errors.isEmpty());
    }

    //Notification necessary from the acquisition property
    @Test
    public void notificationNecessaryAcquisition() throws FesaException {
        // Same interface as the baseline, but SetSetting1 has no notified-property child. Nothing
        // therefore names Acquisition as affected when S_1 is written through Setting1.
        FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<equipment-model>\n" +
                "    <interface>\n" +
                "        <device-interface>\n" +
                "            <setting>\n" +
                "                <setting-property name=\"Setting1\">\n" +
                "                    <value-item name=\"S_1\" direction=\"INOUT\">\n" +
                "                        <data-field-ref field-name-ref=\"S_1\" />\n" +
                "                    </value-item>\n" +
                "                    <set-action>\n" +
                "                        <server-action-ref server-action-name-ref=\"SetSetting1\" />\n" +
                "                    </set-action>\n" +
                "                </setting-property>\n" +
                "            </setting>\n" +
                "            <acquisition>\n" +
                "                <acquisition-property subscribable=\"true\" name=\"Acquisition\">\n" +
                "                    <value-item name=\"S_1\" direction=\"OUT\">\n" +
                "                        <data-field-ref field-name-ref=\"S_1\" />\n" +
                "                    </value-item>\n" +
                "                    <get-action>\n" +
                "                        <server-action-ref server-action-name-ref=\"GetAcquisition\" />\n" +
                "                    </get-action>\n" +
                "                </acquisition-property>\n" +
                "            </acquisition></device-interface>\n" +
                "    </interface>\n" +
                "    <data>\n" +
                "        <device-data>\n" +
                "            <setting>\n" +
                "                <field persistent=\"true\" name=\"S_1\"></field>\n" +
                "            </setting>\n" +
                "        </device-data>\n" +
                "    </data>\n" +
                "    <actions>\n" +
                "        <set-server-action implementation=\"default\" name=\"SetSetting1\"></set-server-action>\n" +
                "        <get-server-action implementation=\"default\" name=\"GetAcquisition\"></get-server-action></actions>\n" +
                "</equipment-model>");

        // The missing notification should be reported against the one setting property.
        errors = rule.execute(new File(""), entity);
        // Exactly one error: Setting1 is the only setting property and Acquisition the only other
        // property bound to S_1. The check uses assertTrue, so a failure does not show the actual
        // count.
        Assert.assertTrue(errors.size() == 1);
    }

    // There are no subscribable properties with the same data field
    @Test
    public void notificationNoNecessary() throws FesaException {
        // Acquisition's value-item is still named S_1 but carries no data-field-ref, so only
        // Setting1 references the field S_1.
        FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<equipment-model>\n" +
                "    <interface>\n" +
                "        <device-interface>\n" +
                "            <setting>\n" +
                "                <setting-property name=\"Setting1\">\n" +
                "                    <value-item name=\"S_1\" direction=\"INOUT\">\n" +
                "                        <data-field-ref field-name-ref=\"S_1\" />\n" +
                "                    </value-item>\n" +
                "                    <set-action>\n" +
                "                        <server-action-ref server-action-name-ref=\"SetSetting1\" />\n" +
                "                    </set-action>\n" +
                "                </setting-property>\n" +
                "            </setting>\n" +
                "            <acquisition>\n" +
                "                <acquisition-property subscribable=\"true\" name=\"Acquisition\">\n" +
                "                    <value-item name=\"S_1\" direction=\"OUT\">\n" +
                "                    </value-item>\n" +
                "                    <get-action>\n" +
                "                        <server-action-ref server-action-name-ref=\"GetAcquisition\" />\n" +
                "                    </get-action>\n" +
                "                </acquisition-property>\n" +
                "            </acquisition></device-interface>\n" +
                "    </interface>\n" +
                "    <data>\n" +
                "        <device-data>\n" +
                "            <setting>\n" +
                "                <field persistent=\"true\" name=\"S_1\"></field>\n" +
                "            </setting>\n" +
                "        </device-data>\n" +
                "    </data>\n" +
                "    <actions>\n" +
                "        <get-server-action implementation=\"default\" name=\"GetSetting1\"></get-server-action>\n" +
                "        <set-server-action implementation=\"default\" name=\"SetSetting1\"></set-server-action>\n" +
                "        <get-server-action implementation=\"default\" name=\"GetAcquisition\"></get-server-action></actions>\n" +
                "</equipment-model>");

        // SetSetting1 again declares no notified-property, yet no error is expected here.
        errors = rule.execute(new File(""), entity);
        // An empty list shows that the two properties are linked through data-field-ref and not
        // through equal value-item names.
        Assert.assertTrue(errors.isEmpty());
    }

    //Empty data field reference
    @Test
    public void notificationNoNecessary2() throws FesaException {
        // Setting1's value-item has no data-field-ref at all, and Acquisition's data-field-ref has
        // an empty field-name-ref. Neither side therefore points at the S_1 field.
        FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<equipment-model>\n" +
                "    <interface>\n" +
                "        <device-interface>\n" +
                "            <setting>\n" +
                "                <setting-property name=\"Setting1\">\n" +
                "                    <value-item name=\"S_1\" direction=\"INOUT\">\n" +
                "                    </value-item>\n" +
                "                    <set-action>\n" +
                "                        <server-action-ref server-action-name-ref=\"SetSetting1\" />\n" +
                "                    </set-action>\n" +
                "                </setting-property>\n" +
                "            </setting>\n" +
                "            <acquisition>\n" +
                "                <acquisition-property subscribable=\"true\" name=\"Acquisition\">\n" +
                "                    <value-item name=\"S_1\" direction=\"OUT\">\n" +
                "                        <data-field-ref field-name-ref=\"\" />\n" +
                "                    </value-item>\n" +
                "                    <get-action>\n" +
                "                        <server-action-ref server-action-name-ref=\"GetAcquisition\" />\n" +
                "                    </get-action>\n" +
                "                </acquisition-property>\n" +
                "            </acquisition></device-interface>\n" +
                "    </interface>\n" +
                "    <data>\n" +
                "        <device-data>\n" +
                "            <setting>\n" +
                "                <field persistent=\"true\" name=\"S_1\"></field>\n" +
                "            </setting>\n" +
                "        </device-data>\n" +
                "    </data>\n" +
                "    <actions>\n" +
                "        <get-server-action implementation=\"default\" name=\"GetSetting1\"></get-server-action>\n" +
                "        <set-server-action implementation=\"default\" name=\"SetSetting1\"></set-server-action>\n" +
                "        <get-server-action implementation=\"default\" name=\"GetAcquisition\"></get-server-action></actions>\n" +
                "</equipment-model>");

        // An empty field-name-ref appears on one side only; the other side has no reference to
        // compare it with.
        errors = rule.execute(new File(""), entity);
        // The test expects an empty field name not to count as a shared field, so no notification
        // is demanded.
        Assert.assertTrue(errors.isEmpty());
    }

    //Notification necessary to both setting properties (from eahc of them)
    @Test
    public void notificationNecessaryBothSettings() throws FesaException {
        // Two setting properties, Setting1 and Setting2, each bind a value-item to S_1 and have
        // their own set-server-action. The model has no acquisition property, and neither action
        // has a notified-property.
        FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<equipment-model>\n" +
                "    <interface>\n" +
                "        <device-interface>\n" +
                "            <setting>\n" +
                "                <setting-property name=\"Setting1\">\n" +
                "                    <value-item name=\"S_1\" direction=\"INOUT\">\n" +
                "                        <data-field-ref field-name-ref=\"S_1\" />\n" +
                "                    </value-item>\n" +
                "                    <set-action>\n" +
                "                        <server-action-ref server-action-name-ref=\"SetSetting1\" />\n" +
                "                    </set-action>\n" +
                "                </setting-property>\n" +
                "                <setting-property name=\"Setting2\">\n" +
                "                    <value-item name=\"S_1\" direction=\"INOUT\">\n" +
                "                        <data-field-ref field-name-ref=\"S_1\" />\n" +
                "                    </value-item>\n" +
                "                    <set-action>\n" +
                "                        <server-action-ref server-action-name-ref=\"SetSetting2\" />\n" +
                "                    </set-action>\n" +
                "                </setting-property>\n" +
                "            </setting>\n" +
                "        </device-interface>\n" +
                "    </interface>\n" +
                "    <data>\n" +
                "        <device-data>\n" +
                "            <setting>\n" +
                "                <field persistent=\"true\" name=\"S_1\"></field>\n" +
                "            </setting>\n" +
                "        </device-data>\n" +
                "    </data>\n" +
                "    <actions>\n" +
                "        <set-server-action implementation=\"default\" name=\"SetSetting1\"></set-server-action>\n" +
                "        <set-server-action implementation=\"default\" name=\"SetSetting2\"></set-server-action>\n" +
                "    </actions>\n" +
                "</equipment-model>");

        // Each setting property is checked against the other one sharing S_1.
        errors = rule.execute(new File(""), entity);
        // Two errors, one per direction: SetSetting1 leaves Setting2 unnotified and SetSetting2
        // leaves Setting1 unnotified. The expected count does not rely on a subscribable
        // attribute, which neither setting property has.
        Assert.assertTrue(errors.size() == 2);
    }

    //Correctly notified with both setting properties
    @Test
    public void correctlyNotifiedBothSettings() throws FesaException {
        // Same two setting properties, now with SetSetting1 notifying Setting2 and SetSetting2
        // notifying Setting1. Each writer of S_1 thus names the other property that uses it.
        FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<equipment-model>\n" +
                "    <interface>\n" +
                "        <device-interface>\n" +
                "            <setting>\n" +
                "                <setting-property name=\"Setting1\">\n" +
                "                    <value-item name=\"S_1\" direction=\"INOUT\">\n" +
                "                        <data-field-ref field-name-ref=\"S_1\" />\n" +
                "                    </value-item>\n" +
                "                    <set-action>\n" +
                "                        <server-action-ref server-action-name-ref=\"SetSetting1\" />\n" +
                "                    </set-action>\n" +
                "                </setting-property>\n" +
                "                <setting-property name=\"Setting2\">\n" +
                "                    <value-item name=\"S_1\" direction=\"INOUT\">\n" +
                "                        <data-field-ref field-name-ref=\"S_1\" />\n" +
                "                    </value-item>\n" +
                "                    <set-action>\n" +
                "                        <server-action-ref server-action-name-ref=\"SetSetting2\" />\n" +
                "                    </set-action>\n" +
                "                </setting-property>\n" +
                "            </setting>\n" +
                "        </device-interface>\n" +
                "    </interface>\n" +
                "    <data>\n" +
                "        <device-data>\n" +
                "            <setting>\n" +
                "                <field persistent=\"true\" name=\"S_1\"></field>\n" +
                "            </setting>\n" +
                "        </device-data>\n" +
                "    </data>\n" +
                "    <actions>\n" +
                "        <set-server-action implementation=\"default\" name=\"SetSetting1\">\n" +
                "            <notified-property property-name-ref=\"Setting2\" automatic=\"true\" />\n" +
                "        </set-server-action>\n" +
                "        <set-server-action implementation=\"default\" name=\"SetSetting2\">\n" +
                "            <notified-property property-name-ref=\"Setting1\" automatic=\"true\" />\n" +
                "        </set-server-action>" +
                "    </actions>\n" +
                "</equipment-model>");

        // The rule sees the same sharing of S_1 as in the previous case.
        errors = rule.execute(new File(""), entity);
        // No error is expected, because both directions reported in
        // notificationNecessaryBothSettings are now covered by a notified-property entry.
        Assert.assertTrue(errors.isEmpty());
    }
}
