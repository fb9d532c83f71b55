/*
 * Checks OnSubscribablePropertyRule, which validates the subscribed-property-ref of logical events
 * that name a property of an associated class in the form Class::Property. Before each test, a
 * FesaDocument for AssociatedClassTest is loaded from the test classpath. The folder two levels
 * above its .design file is passed to rule.execute together with an entity built inline from XML.
 * Every entity has the same shape: one association, one rt-action, three event sources, logical
 * event evt1, and a scheduling unit tying evt1 to RTAction1. Only the associated class name, the
 * event type and the referenced property change. Tests assert either the error count or the exact
 * text of the first error.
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

/**
 * createEntity comes from BaseTest; each test builds its own entity, while testClass supplies the
 * folder handed to the rule.
 */
public class OnSubscribablePropertyRuleTest extends BaseTest {

    /**
     * Recreated before each test.
     */
    private OnSubscribablePropertyRule rule;
    /**
     * Result of the single execute call in each test; it starts as an empty, non-null list.
     */
    private List<FesaDocumentError> errors;
    /**
     * Static, yet reassigned in initialize before every test. On URISyntaxException it keeps its
     * previous value, which is null before the first successful load.
     */
    private static FesaDocument testClass ;

    /**
     * Runs before every test to reset the rule and the result list and to reload the associated
     * class document.
     */
    @Before
    public void initialize() {
        rule = new OnSubscribablePropertyRule();
        errors = Collections.emptyList();
        try {
            // The path is resolved from the classpath root. It has the layout class folder, then
            // src, then the .design file, which is why the tests step up two parents.
            URL url = OnSubscribablePropertyRuleTest.class.getResource("/AssociatedClassTest/src/AssociatedClassTest.design");
            // The document is built from the resource URI; getParentFile is later called on it.
            testClass = new FesaDocument(url.toURI());
        } catch (URISyntaxException e) {
            // The exception is only printed, so the test continues with testClass as it stands.
            e.printStackTrace();
        }
    }

    /**
     * Valid case: evt1 has type on-subscription and references SubscribableProp of the associated
     * class AssociatedClassTest.
     */
    @Test
    public void subscribableProp() throws FesaException {
        FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<equipment-model>\n" +
                "    <relationship>\n" +
                "         <association>\n" +
                "             <class-name>AssociatedClassTest</class-name>\n" +
                "             <class-major-version>0</class-major-version>\n" +
                "             <class-minor-version>1</class-minor-version>\n" +
                "             <class-tiny-version>0</class-tiny-version>\n" +
                "         </association>\n" +
                "    </relationship>\n" +
                "    <actions>\n" +
                "        <rt-action name=\"RTAction1\">\n" +
                "        </rt-action>\n" +
                "    </actions>\n" +
                "    <events>\n" +
                "        <sources>\n" +
                "            <timing-event-source name=\"Timing\">\n" +
                "            </timing-event-source>\n" +
                "            <timer-event-source name=\"Timer\"></timer-event-source>\n" +
                "            <on-subscription-event-source name=\"OnSubscription\"></on-subscription-event-source>\n" +
                "        </sources>\n" +
                "        <logical-events>\n" +
                "            <logical-event name=\"evt1\" type=\"on-subscription\" subscribed-property-ref=\"AssociatedClassTest::SubscribableProp\" />\n" +
                "        </logical-events>\n" +
                "     </events>\n" +
                "     <scheduling-units>\n" +
                "        <scheduling-unit name=\"SU1\">\n" +
                "            <rt-action-ref rt-action-name-ref=\"RTAction1\"/>\n" +
                "            <logical-event-ref logical-event-name-ref=\"evt1\"/>\n" +
                "        </scheduling-unit>\n" +
                "     </scheduling-units>\n" +
                "</equipment-model>");
        // For .../AssociatedClassTest/src/AssociatedClassTest.design, the first getParentFile
        // yields the src folder and the second yields the AssociatedClassTest folder itself.
        errors = rule.execute(testClass.getParentFile().getParentFile(), entity);
        // Zero errors, because the referenced property is expected to exist and be subscribable in
        // the associated class.
        Assert.assertEquals(0, errors.size());
    }

    /**
     * Same model, with the reference changed to NoSubscribableProp of the same class.
     */
    @Test
    public void noSubscribableProp() throws FesaException {
        FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<equipment-model>\n" +
                "    <relationship>\n" +
                "         <association>\n" +
                "             <class-name>AssociatedClassTest</class-name>\n" +
                "             <class-major-version>0</class-major-version>\n" +
                "             <class-minor-version>1</class-minor-version>\n" +
                "             <class-tiny-version>0</class-tiny-version>\n" +
                "         </association>\n" +
                "    </relationship>\n" +
                "    <actions>\n" +
                "        <rt-action name=\"RTAction1\">\n" +
                "        </rt-action>\n" +
                "    </actions>\n" +
                "    <events>\n" +
                "        <sources>\n" +
                "            <timing-event-source name=\"Timing\">\n" +
                "            </timing-event-source>\n" +
                "            <timer-event-source name=\"Timer\"></timer-event-source>\n" +
                "            <on-subscription-event-source name=\"OnSubscription\"></on-subscription-event-source>\n" +
                "        </sources>\n" +
                "        <logical-events>\n" +
                "            <logical-event name=\"evt1\" type=\"on-subscription\" subscribed-property-ref=\"AssociatedClassTest::NoSubscribableProp\" />\n" +
                "        </logical-events>\n" +
                "     </events>\n" +
                "     <scheduling-units>\n" +
                "        <scheduling-unit name=\"SU1\">\n" +
                "            <rt-action-ref rt-action-name-ref=\"RTAction1\"/>\n" +
                "            <logical-event-ref logical-event-name-ref=\"evt1\"/>\n" +
                "        </scheduling-unit>\n" +
                "     </scheduling-units>\n" +
                "</equipment-model>");
        // The rule reads the same AssociatedClassTest folder as in the valid case.
        errors = rule.execute(testClass.getParentFile().getParentFile(), entity);
        // The message repeats the full Class::Property reference; the StringBuilder only produces
        // that same literal. Only the first error is compared, and an empty list would throw on
        // get(0).
        Assert.assertEquals(new StringBuilder().append("The property AssociatedClassTest::NoSubscribableProp does not exist or is not subscribable").toString(), errors.get(0).message);
    }

    /**
     * evt1 keeps the valid reference to SubscribableProp, but its type is generic instead of
     * on-subscription.
     */
    @Test
    public void noOnSubscriptionType() throws FesaException {
        FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<equipment-model>\n" +
                "    <relationship>\n" +
                "         <association>\n" +
                "             <class-name>AssociatedClassTest</class-name>\n" +
                "             <class-major-version>0</class-major-version>\n" +
                "             <class-minor-version>1</class-minor-version>\n" +
                "             <class-tiny-version>0</class-tiny-version>\n" +
                "         </association>\n" +
                "    </relationship>\n" +
                "    <actions>\n" +
                "        <rt-action name=\"RTAction1\">\n" +
                "        </rt-action>\n" +
                "    </actions>\n" +
                "    <events>\n" +
                "        <sources>\n" +
                "            <timing-event-source name=\"Timing\">\n" +
                "            </timing-event-source>\n" +
                "            <timer-event-source name=\"Timer\"></timer-event-source>\n" +
                "            <on-subscription-event-source name=\"OnSubscription\"></on-subscription-event-source>\n" +
                "        </sources>\n" +
                "        <logical-events>\n" +
                "            <logical-event name=\"evt1\" type=\"generic\" subscribed-property-ref=\"AssociatedClassTest::SubscribableProp\" />\n" +
                "        </logical-events>\n" +
                "     </events>\n" +
                "     <scheduling-units>\n" +
                "        <scheduling-unit name=\"SU1\">\n" +
                "            <rt-action-ref rt-action-name-ref=\"RTAction1\"/>\n" +
                "            <logical-event-ref logical-event-name-ref=\"evt1\"/>\n" +
                "        </scheduling-unit>\n" +
                "     </scheduling-units>\n" +
                "</equipment-model>");
        // The property reference alone would pass, as subscribableProp shows.
        errors = rule.execute(testClass.getParentFile().getParentFile(), entity);
        // The reported error concerns the event type, not the property: the attribute is accepted
        // only on on-subscription events.
        Assert.assertEquals("The attribute subscribed-property-ref is only applicable in 'on-subscription' type events", errors.get(0).message);
    }

    /**
     * Same valid reference as subscribableProp, but to ReleasedAssociatedClassTest, whose name
     * differs from the AssociatedClassTest folder passed to the rule.
     */
    @Test
    public void subscribablePropReleasedClass() throws FesaException {
        FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<equipment-model>\n" +
                "    <relationship>\n" +
                "         <association>\n" +
                "             <class-name>ReleasedAssociatedClassTest</class-name>\n" +
                "             <class-major-version>0</class-major-version>\n" +
                "             <class-minor-version>1</class-minor-version>\n" +
                "             <class-tiny-version>0</class-tiny-version>\n" +
                "         </association>\n" +
                "    </relationship>\n" +
                "    <actions>\n" +
                "        <rt-action name=\"RTAction1\">\n" +
                "        </rt-action>\n" +
                "    </actions>\n" +
                "    <events>\n" +
                "        <sources>\n" +
                "            <timing-event-source name=\"Timing\">\n" +
                "            </timing-event-source>\n" +
                "            <timer-event-source name=\"Timer\"></timer-event-source>\n" +
                "            <on-subscription-event-source name=\"OnSubscription\"></on-subscription-event-source>\n" +
                "        </sources>\n" +
                "        <logical-events>\n" +
                "            <logical-event name=\"evt1\" type=\"on-subscription\" subscribed-property-ref=\"ReleasedAssociatedClassTest::SubscribableProp\" />\n" +
                "        </logical-events>\n" +
                "     </events>\n" +
                "     <scheduling-units>\n" +
                "        <scheduling-unit name=\"SU1\">\n" +
                "            <rt-action-ref rt-action-name-ref=\"RTAction1\"/>\n" +
                "            <logical-event-ref logical-event-name-ref=\"evt1\"/>\n" +
                "        </scheduling-unit>\n" +
                "     </scheduling-units>\n" +
                "</equipment-model>");
        // The folder argument is unchanged, still the AssociatedClassTest folder.
        errors = rule.execute(testClass.getParentFile().getParentFile(), entity);
        // Zero errors are expected, so ReleasedAssociatedClassTest::SubscribableProp must resolve
        // although the folder passed in belongs to AssociatedClassTest.
        Assert.assertEquals(0, errors.size());
    }

    /**
     * Released class again, now referencing NoSubscribableProp.
     */
    @Test
    public void noSubscribablePropReleasedClass() throws FesaException {
        FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<equipment-model>\n" +
                "    <relationship>\n" +
                "         <association>\n" +
                "             <class-name>ReleasedAssociatedClassTest</class-name>\n" +
                "             <class-major-version>0</class-major-version>\n" +
                "             <class-minor-version>1</class-minor-version>\n" +
                "             <class-tiny-version>0</class-tiny-version>\n" +
                "         </association>\n" +
                "    </relationship>\n" +
                "    <actions>\n" +
                "        <rt-action name=\"RTAction1\">\n" +
                "        </rt-action>\n" +
                "    </actions>\n" +
                "    <events>\n" +
                "        <sources>\n" +
                "            <timing-event-source name=\"Timing\">\n" +
                "            </timing-event-source>\n" +
                "            <timer-event-source name=\"Timer\"></timer-event-source>\n" +
                "            <on-subscription-event-source name=\"OnSubscription\"></on-subscription-event-source>\n" +
                "        </sources>\n" +
                "        <logical-events>\n" +
                "            <logical-event name=\"evt1\" type=\"on-subscription\" subscribed-property-ref=\"ReleasedAssociatedClassTest::NoSubscribableProp\" />\n" +
                "        </logical-events>\n" +
                "     </events>\n" +
                "     <scheduling-units>\n" +
                "        <scheduling-unit name=\"SU1\">\n" +
                "            <rt-action-ref rt-action-name-ref=\"RTAction1\"/>\n" +
                "            <logical-event-ref logical-event-name-ref=\"evt1\"/>\n" +
                "        </scheduling-unit>\n" +
                "     </scheduling-units>\n" +
                "</equipment-model>");
        // Same call as in the other released-class case; only the property name differs.
        errors = rule.execute(testClass.getParentFile().getParentFile(), entity);
        // Unlike noSubscribableProp, this case also fixes the count at one, so a second error for
        // evt1 would fail it.
        Assert.assertEquals(1, errors.size());
        // The message has the same format as for AssociatedClassTest, with the released class name
        // inside the reference.
        Assert.assertEquals(new StringBuilder().append("The property ReleasedAssociatedClassTest::NoSubscribableProp does not exist or is not subscribable").toString(), errors.get(0).message);
    }
}
