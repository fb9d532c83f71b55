/*
 * Checks through JUnit that Version parses dotted three-number text and the word DEV, writes both
 * back, refuses two-part or negative versions, and orders versions by number with DEV above every
 * dotted one. It also checks that FwkVersion and Version of equal value are equal both ways with
 * equal hashes, and how VersionRange reads its array of bounds.
 */
package cern.fesa.model.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.model.exception.FesaException;

import org.junit.Test;

public class VersionTest {

    @Test
    public void dottedVersionIsParsedAndWrittenBack() throws FesaException {
        // The surrounding space and newline are dropped, so the parsed value equals the one built
        // from three numbers.
        Version version = new Version(" 4.12.3\n");
        assertEquals(new Version(4, 12, 3), version);
        assertEquals("4.12.3", version.toString());
        assertFalse(version.isDev());
    }

    @Test
    public void devIsParsedAndWrittenBack() throws FesaException {
        Version dev = new Version("DEV");
        assertTrue(dev.isDev());
        assertEquals("DEV", dev.toString());
    }

    @Test(expected = FesaException.class)
    public void malformedVersionIsRefused() throws FesaException {
        new Version("4.2");
    }

    @Test(expected = FesaException.class)
    public void negativeNumberIsRefused() throws FesaException {
        new Version(1, -1, 0);
    }

    @Test
    public void versionsAreOrderedNumerically() throws FesaException {
        // The order is numeric, not textual: 10 ranks above 9 even though "10" sorts before "9" as
        // text.
        assertTrue(new Version("4.10.0").greaterThan(new Version("4.9.9")));
        assertTrue(new Version("2.3.2").lowerThan(new Version("2.3.10")));
        assertTrue(new Version("3.1.0").lowerOrEqual(new Version("3.1.0")));
    }

    @Test
    public void devIsNewerThanEveryDottedVersion() throws FesaException {
        assertTrue(new Version("DEV").greaterThan(new Version("99.99.99")));
        assertEquals(0, new Version("DEV").compareTo(new Version("DEV")));
    }

    @Test
    public void fwkVersionEqualsVersionOfSameValue() throws FesaException {
        FwkVersion fwkVersion = new FwkVersion("4.3.1");
        Version version = new Version("4.3.1");
        assertTrue(version.equals(fwkVersion) && fwkVersion.equals(version));
        assertEquals(version.hashCode(), fwkVersion.hashCode());
    }

    @Test
    public void rangeContainsVersionsFromLowerUpToUpperExcluded() throws FesaException {
        // The two bounds form a half-open interval, so 2.0.0 is inside and 3.1.0 is not.
        VersionRange range = new VersionRange(new Version[] { new Version("2.0.0"), new Version("3.1.0") });
        assertTrue(range.contains(new Version("2.0.0")));
        assertTrue(range.contains(new Version("3.0.9")));
        assertFalse(range.contains(new Version("3.1.0")));
        assertFalse(range.contains(new Version("1.9.9")));
    }

    @Test
    public void rangeLastUnpairedBoundHasNoUpperEnd() throws FesaException {
        // 1.0.0 and 2.0.0 pair up, and the unpaired 3.0.0 opens an interval with no upper end, so
        // 2.5.0 falls in the gap while 7.0.0 and DEV are inside.
        VersionRange range = new VersionRange(new Version[] { new Version("1.0.0"), new Version("2.0.0"),
            new Version("3.0.0") });
        assertFalse(range.contains(new Version("2.5.0")));
        assertTrue(range.contains(new Version("7.0.0")));
        assertTrue(range.contains(new Version("DEV")));
    }

    @Test
    public void rangeIntervalWithUnreadBoundIsEmpty() throws FesaException {
        // The null lower bound makes the first interval empty, so 1.0.0 is outside.
        VersionRange range = new VersionRange(new Version[] { null, new Version("2.0.0"), new Version("3.0.0") });
        assertFalse(range.contains(new Version("1.0.0")));
        assertTrue(range.contains(new Version("3.0.0")));
    }
}
