package cern.fesa.model.version;

/**
 * This class represents a set of versions given by a sorted list of bounds taken in pairs: a
 * version is in the range when it lies in one of the intervals <code>[b0, b1)</code>,
 * <code>[b2, b3)</code>, ... A last bound without a partner opens an interval with no upper end.
 * <p>
 * A <code>null</code> bound (a bound that could not be read) makes its interval empty, so that a
 * misconfigured range matches less rather than more.
 * 
 */
public class VersionRange {

    /** The bounds, lower and upper bounds in turn */
    private final Version[] bounds;

    /**
     * Builds a range from its bounds.
     * 
     * @param bounds the lower and upper bounds in turn, in increasing order
     */
    public VersionRange(final Version[] bounds) {
        this.bounds = bounds.clone();
    }

    /**
     * Tells whether the given version lies in the range.
     * 
     * @param version the version to look for
     * @return <code>true</code> if the version lies in one of the intervals of the range,
     *         <code>false</code> otherwise or if the version is <code>null</code>
     */
    public boolean contains(final Version version) {
        if (version == null) {
            return false;
        }
        for (int i = 0; i < bounds.length; i += 2) {
            final Version lower = bounds[i];
            final boolean lastBound = i + 1 == bounds.length;
            final Version upper = lastBound ? null : bounds[i + 1];
            if (lower == null || (!lastBound && upper == null)) {
                continue;
            }
            if (version.greaterOrEqual(lower) && (lastBound || version.lowerThan(upper))) {
                return true;
            }
        }
        return false;
    }
}
