/*
 * Exercises PrioRule against small deploy-unit and instantiation-unit documents written inline as
 * XML, each turned into a FesaEntity by the inherited createEntity. Every test passes that entity
 * to rule.execute with a placeholder File and checks the returned list of FesaDocumentError,
 * either for emptiness or for an exact count and exact messages in a fixed order. The deploy-unit
 * cases pair scheduling-unit prio-order values with concurrency-layer prio values, and included
 * client-notification prio-order values with class-level prio values. The instantiation-unit cases
 * compare the prio values of client-notification threads in the order they are listed. Fixtures
 * are rebuilt before each test, so no state carries from one test to the next.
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
 * Tests for the prio-management rule check
 *
 */
public class PrioRuleTest extends BaseTest{

    /**
     * Recreated by initialize before every test, so no rule instance is shared between tests.
     */
    private PrioRule rule;
    /**
     * Starts each test as the immutable empty list and is then replaced by the list execute
     * returns; the tests only read it.
     */
    private List<FesaDocumentError> errors;
    /**
     * Passed as the file argument of execute; the documents under test exist only as strings, so
     * no file on disk backs them.
     */
    private File fakeFile = new File("");

    @Before
    public void initialize(){
        rule = new PrioRule();
        errors = Collections.emptyList();
    }

    @Test
    public void testDeployUnitPrio() throws FesaException{
        // Scheduling units with prio-order 1, 2 and 3 sit alone in layers CL1, CL2 and CL3 with
        // prio 30, 20 and 10, so a smaller prio-order always goes with a higher layer prio. The
        // fourth included notification, Class2::thread-3, has no class-level prio entry.
        final FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<deploy-unit>\n"
                + "    <include>\n"
                + "        <class-scheduling-view>\n"
                + "            <scheduling-units>\n"
                + "                <scheduling-unit name=\"FirstSchedulingUnit\" prio-order=\"1\"/>\n"
                + "                <scheduling-unit name=\"SecondSchedulingUnit\" prio-order=\"2\"/>\n"
                + "                <scheduling-unit name=\"ThirdSchedulingUnit\" prio-order=\"3\"/>\n"
                + "            </scheduling-units>\n"
                + "        </class-scheduling-view>\n"
                + "        <prio-management>"
                + "            <client-notifications>"
                + "                <client-notification name=\"Class1::thread-default\" prio-order=\"1000\" />"
                + "                <client-notification name=\"Class1::thread-12\" prio-order=\"12\" />"
                + "                <client-notification name=\"Class2::thread-6\" prio-order=\"6\" />"
                + "                <client-notification name=\"Class2::thread-3\" prio-order=\"3\" />"
                + "            </client-notifications>"
                + "        </prio-management>"
                + "    </include>\n"
                + "    <prio-management>"
                + "        <classes>"
                + "            <client-notifications>"
                + "                <client-notification name=\"Class1::thread-default\" prio=\"4\" />"
                + "                <client-notification name=\"Class1::thread-12\" prio=\"2\" />"
                + "                <client-notification name=\"Class2::thread-6\" prio=\"3\" />"
                + "            </client-notifications>"
                + "        </classes>"
                + "    </prio-management>"
                + "    <scheduler>\n"
                + "        <concurrency-layer name=\"CL1\" prio=\"30\">\n"
                + "            <scheduling-unit scheduling-unit-name-ref=\"FirstSchedulingUnit\" />\n"
                + "        </concurrency-layer>\n"
                + "         <concurrency-layer name=\"CL2\" prio=\"20\">\n"
                + "            <scheduling-unit scheduling-unit-name-ref=\"SecondSchedulingUnit\" />\n"
                + "        </concurrency-layer>\n"
                + "         <concurrency-layer name=\"CL3\" prio=\"10\">\n"
                + "            <scheduling-unit scheduling-unit-name-ref=\"ThirdSchedulingUnit\" />\n"
                + "        </concurrency-layer>\n"
                + "    </scheduler>\n"
                + "</deploy-unit>");

        errors = rule.execute(fakeFile, entity);
        // This whole combination, including class-level prio 4, 2 and 3 for three of the four
        // included client notifications, must yield no error.
        Assert.assertTrue(errors.isEmpty());
    }

    @Test
    public void testDeployUnitWrongCLPrioOrdering() throws FesaException{
        // CL2 mixes NoneSchedulingUnit, which has no prio-order, with FirstSchedulingUnit (order
        // 1). CL4 holds orders 4 and 5. CL1 at prio 40 holds order 2, while CL2 at the lower prio
        // 30 holds order 1.
        final FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<deploy-unit>\n"
                + "    <include>\n"
                + "         <class-scheduling-view>\n"
                + "             <scheduling-units>\n"
                + "                 <scheduling-unit name=\"NoneSchedulingUnit\" />\n"
                + "                 <scheduling-unit name=\"FirstSchedulingUnit\" prio-order=\"1\"/>\n"
                + "                 <scheduling-unit name=\"SecondSchedulingUnit\" prio-order=\"2\"/>\n"
                + "                 <scheduling-unit name=\"ThirdSchedulingUnit\" prio-order=\"3\"/>\n"
                + "                 <scheduling-unit name=\"FourthSchedulingUnit\" prio-order=\"4\"/>\n"
                + "                 <scheduling-unit name=\"FithSchedulingUnit\" prio-order=\"5\"/>\n"
                + "             </scheduling-units>\n"
                + "         </class-scheduling-view>\n"
                + "    </include>\n"
                + "    <scheduler>\n"
                + "        <concurrency-layer name=\"CL1\" prio=\"40\">\n"
                + "            <scheduling-unit scheduling-unit-name-ref=\"SecondSchedulingUnit\" />\n"
                + "        </concurrency-layer>\n"
                + "         <concurrency-layer name=\"CL2\" prio=\"30\">\n"
                + "            <scheduling-unit scheduling-unit-name-ref=\"NoneSchedulingUnit\" />\n"
                + "            <scheduling-unit scheduling-unit-name-ref=\"FirstSchedulingUnit\" />\n"
                + "        </concurrency-layer>\n"
                + "        <concurrency-layer name=\"CL3\" prio=\"20\">\n"
                + "            <scheduling-unit scheduling-unit-name-ref=\"ThirdSchedulingUnit\" />\n"
                + "        </concurrency-layer>\n"
                + "        <concurrency-layer name=\"CL4\" prio=\"10\">\n"
                + "            <scheduling-unit scheduling-unit-name-ref=\"FourthSchedulingUnit\" />\n"
                + "            <scheduling-unit scheduling-unit-name-ref=\"FithSchedulingUnit\" />\n"
                + "        </concurrency-layer>\n"
                + "    </scheduler>\n"
                + "</deploy-unit>");

        errors = rule.execute(fakeFile, entity);
        // Only two errors are expected and CL2 is not among them, so a unit without a prio-order
        // does not count as having a different prio-order from its neighbours.
        Assert.assertEquals(2, errors.size());
        // The list order is part of what is checked: the mixed-order error for CL4 must come
        // before the ordering error for CL1.
        Assert.assertEquals("Concurrency layer 'CL4' contains scheduling units with different prio-order",
                errors.get(0).message);
        // CL1 is the layer reported, not CL2: CL1 holds the larger prio-order (2) yet has the
        // higher prio (40 against 30).
        Assert.assertEquals("Concurrency layer 'CL1' does not respect the prio ordering defined at class level",
                errors.get(1).message);
    }

    @Test
    public void testDeployUnitWrongClentNotificationPrioOrdering() throws FesaException{
        // Only client notifications are configured, with no scheduling units or scheduler.
        // thread-default has prio-order 1000 and class prio 1, and thread-12 has prio-order 12 and
        // class prio 3.
        final FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<deploy-unit>\n"
                + "    <include>\n"
                + "        <prio-management>"
                + "            <client-notifications>"
                + "                <client-notification name=\"Class::thread-default\" prio-order=\"1000\" />"
                + "                <client-notification name=\"Class::thread-12\" prio-order=\"12\" />"
                + "            </client-notifications>"
                + "        </prio-management>"
                + "    </include>\n"
                + "    <prio-management>"
                + "        <classes>"
                + "            <client-notifications>"
                + "                <client-notification name=\"Class::thread-default\" prio=\"1\" />"
                + "                <client-notification name=\"Class::thread-12\" prio=\"3\" />"
                + "            </client-notifications>"
                + "        </classes>"
                + "    </prio-management>"
                + "</deploy-unit>");

        errors = rule.execute(fakeFile, entity);
        // The assertion expects this pairing of prio-order and prio to produce no errors, so a
        // rule change that reports it would fail here.
        Assert.assertTrue(errors.isEmpty());
    }

    @Test
    public void testInstantiationPrio() throws FesaException{
        // Threads are listed as thread-1, thread-2, thread-default with prio 3, 2, 1, strictly
        // decreasing in document order.
        final FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<instantiation-unit>\n"
                + "    <prio-management>\n"
                + "         <classes>\n"
                + "             <MyClass>\n"
                + "                 <client-notification-threads>\n"
                + "                     <thread-1 prio=\"3\" />\n"
                + "                     <thread-2 prio=\"2\" />\n"
                + "                     <thread-default prio=\"1\" />\n"
                + "                 </client-notification-threads>\n"
                + "             </MyClass>\n"
                + "         </classes>\n"
                + "    </prio-management>\n"
                + "</instantiation-unit>");

        errors = rule.execute(fakeFile, entity);
        // The decreasing sequence is accepted with no error.
        Assert.assertTrue(errors.isEmpty());
    }

    @Test
    public void testInstantiationWrongPrioOrdering() throws FesaException{
        // These are the same threads, but thread-1 has prio 2 and thread-2 has prio 3, so the
        // second thread outranks the first. Unlike the passing case, this document also declares
        // MyClass under a top-level classes element.
        final FesaEntity entity = createEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<instantiation-unit>\n"
                + "    <prio-management>\n"
                + "         <classes>\n"
                + "             <MyClass>\n"
                + "                 <client-notification-threads>\n"
                + "                     <thread-1 prio=\"2\" />\n"
                + "                     <thread-2 prio=\"3\" />\n"
                + "                     <thread-default prio=\"1\" />\n"
                + "                 </client-notification-threads>\n"
                + "             </MyClass>\n"
                + "         </classes>\n"
                + "    </prio-management>\n"
                + "    <classes>\n"
                + "         <MyClass />\n"
                + "    </classes>\n"
                + "</instantiation-unit>");

        errors = rule.execute(fakeFile, entity);
        // A single error is expected, and it names thread-2, the thread whose prio rises above
        // that of the thread listed before it. thread-default at prio 1 is not reported.
        Assert.assertEquals(1, errors.size());
        Assert.assertEquals("Client notification 'thread-2' does not respect the prio ordering",
                errors.get(0).message);
    }

}
