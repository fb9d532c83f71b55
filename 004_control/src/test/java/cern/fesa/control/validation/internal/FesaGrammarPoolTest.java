/*
 * Checks how FesaGrammarPool caches validators for the 4.3.1 design schema from the stubs folder.
 * While unlocked, two lookups return the same first validator; while locked, each lookup builds a
 * new one.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.version.Version;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;

/**
 * With the pool locked ("reload the resources on each use"), nothing read before is served.
 */
public class FesaGrammarPoolTest {

    private static final File XSD = new File("stubs/fesa-framework/fesa-fwk/4.3.1/fesa-model-gsi/xml/DesignClass.xsd");

    @Test
    public void testLockingForgetsRulesReadBefore() throws Exception {
        FesaGrammarPool pool = FesaGrammarPool.getInstance();
        Version version = new Version(4, 3, 1);
        Object cached = pool.getClxValidators(XSD, version).get(0);
        Assert.assertSame(cached, pool.getClxValidators(XSD, version).get(0));
        pool.lockPool();
        try {
            Object reloaded = pool.getClxValidators(XSD, version).get(0);
            Assert.assertNotSame(cached, reloaded);
            Assert.assertNotSame(reloaded, pool.getClxValidators(XSD, version).get(0));
        } finally {
            // Unlocking in finally returns the shared singleton to caching even when an assertion
            // fails, so later tests are not affected.
            pool.unlockPool();
        }
    }
}
