/*
 * Tests ForbiddenNamesRule, which reports reserved names used in an equipment model. The first
 * case uses reserved names on ordinary properties, server actions and an event source, and expects
 * seven ERROR-level reports. The second declares the same property names through the dedicated
 * alarm property elements and expects none. Together they show that the rule judges a name by the
 * kind of element carrying it, not by the name alone.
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

public class ForbiddenNamesRuleTest extends BaseTest {

    private ForbiddenNamesRule rule;
    private List<FesaDocumentError> errors;
    private File fakeFile = new File("");

    /**
     * Rule and error list are recreated before every test, so counts from one case never leak into
     * the other.
     */
    @Before
    public void initialize() {
        rule = new ForbiddenNamesRule();
        errors = Collections.emptyList();
    }

    @Test
    public void testForbiddenNames() throws FesaException {
        // Seven elements carry names here: Alarm, GlobalAlarm and AlarmDetails as regular command
        // or acquisition properties, three server actions referenced by those properties, and the
        // OnDemandEventSource event source. The test expects exactly seven errors.
        FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<equipment-model>\n" +
                "    <interface>\n" +
                "        <device-interface>\n" +
                "            <setting>\n" +
                "                <command-property name=\"Alarm\">\n" +
                "                    <set-action>\n" +
                "                        <server-action-ref server-action-name-ref=\"GetAlarmProperty\"/>\n" +
                "                    </set-action>\n" +
                "                </command-property>\n" +
                "            </setting>\n" +
                "            <acquisition>\n" +
                "                <acquisition-property name=\"GlobalAlarm\">\n" +
                "                    <get-action>\n" +
                "                        <server-action-ref server-action-name-ref=\"GetGlobalAlarmProperty\"/>\n" +
                "                    </get-action>\n" +
                "                </acquisition-property>\n" +
                "                <acquisition-property name=\"AlarmDetails\">\n" +
                "                    <get-action>\n" +
                "                        <server-action-ref server-action-name-ref=\"GetAlarmDetailsProperty\"/>\n" +
                "                    </get-action>\n" +
                "                </acquisition-property>\n" +
                "            </acquisition>\n" +
                "        </device-interface>\n" +
                "    </interface>\n" +
                "    <actions>\n" +
                "        <get-server-action name=\"GetGlobalAlarmProperty\"/>\n" +
                "        <get-server-action name=\"GetAlarmDetailsProperty\"/>\n" +
                "        <set-server-action name=\"GetAlarmProperty\"/>\n" +
                "    </actions>\n" +
                "    <events>\n" +
                "        <sources>\n" +
                "            <on-demand-event-source name=\"OnDemandEventSource\"/>\n" +
                "        </sources>\n" +
                "    </events>\n" +
                "</equipment-model>");
        errors = rule.execute(fakeFile, entity);
        Assert.assertEquals("7 errors generated", 7, errors.size());
        for (FesaDocumentError error: errors) {
            Assert.assertEquals("Error level", FesaDocumentError.ErrorLevel.ERROR, error.level);
            // Messages are matched only on the " is a reserved " fragment, so the text around the
            // name may change. Each report must be at ERROR level.
            Assert.assertTrue("Error message", error.message.contains(" is a reserved "));
        }
    }

    @Test
    public void testBuiltinPropertyNames() throws FesaException {
        // The same three property names, declared as alarm-event-property, alarm-details-property
        // and global-alarm-event-property, must produce no error.
        FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<equipment-model>\n" +
                "    <interface>\n" +
                "        <device-interface>\n" +
                "            <acquisition>\n" +
                "                <alarm-event-property name=\"Alarm\"/>\n" +
                "                <alarm-details-property name=\"AlarmDetails\"/>\n" +
                "            </acquisition>\n" +
                "        </device-interface>\n" +
                "        <global-interface>\n" +
                "            <acquisition>\n" +
                "                <global-alarm-event-property name=\"GlobalAlarm\"/>\n" +
                "            </acquisition>\n" +
                "        </global-interface>\n" +
                "    </interface>\n" +
                "</equipment-model>");
        errors = rule.execute(fakeFile, entity);
        Assert.assertEquals("No error generated", 0, errors.size());
    }
}
