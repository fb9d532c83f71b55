package cern.fesa.model.version;

import cern.fesa.model.exception.FesaException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class represents the version of a FESA product or of the FESA framework: either a dotted
 * <code>major.minor.tiny</code> version, or the development version <code>DEV</code>, which is
 * newer than every dotted version.
 * <p>
 * Versions are compared, and are equal, by value: a {@link FwkVersion} equals the plain
 * <code>Version</code> of the same value.
 * 
 */
public class Version implements Comparable<Version> {

    /** String form of the development version */
    private static final String DEV = "DEV";

    /** Pattern of a dotted version */
    private static final Pattern DOTTED_VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

    /** The major version number (0 for the development version) */
    public final int major;

    /** The minor version number (0 for the development version) */
    public final int minor;

    /** The tiny version number (0 for the development version) */
    public final int tiny;

    /** Whether this is the development version */
    private final boolean dev;

    /**
     * Builds a version from its string form, <code>major.minor.tiny</code> or <code>DEV</code>.
     * Surrounding white space is ignored.
     * 
     * @param version the string form of the version
     * @throws FesaException if the string is neither a dotted version nor <code>DEV</code>
     */
    public Version(final String version) throws FesaException {
        if (version == null) {
            throw new FesaException("Missing version");
        }
        final String text = version.trim();
        if (DEV.equals(text)) {
            this.major = 0;
            this.minor = 0;
            this.tiny = 0;
            this.dev = true;
            return;
        }
        final Matcher matcher = DOTTED_VERSION.matcher(text);
        if (!matcher.matches()) {
            throw new FesaException("Invalid version '" + version + "': expected major.minor.tiny or " + DEV);
        }
        try {
            this.major = Integer.parseInt(matcher.group(1));
            this.minor = Integer.parseInt(matcher.group(2));
            this.tiny = Integer.parseInt(matcher.group(3));
        }
        catch (NumberFormatException e) {
            throw new FesaException("Invalid version '" + version + "': number out of range", e);
        }
        this.dev = false;
    }

    /**
     * Builds the dotted version <code>major.minor.tiny</code>.
     * 
     * @param major the major version number
     * @param minor the minor version number
     * @param tiny the tiny version number
     * @throws FesaException if one of the numbers is negative
     */
    public Version(final int major, final int minor, final int tiny) throws FesaException {
        if (major < 0 || minor < 0 || tiny < 0) {
            throw new FesaException("Invalid version " + major + "." + minor + "." + tiny + ": negative number");
        }
        this.major = major;
        this.minor = minor;
        this.tiny = tiny;
        this.dev = false;
    }

    /**
     * Builds the dotted version <code>major.minor.tiny</code> from numbers known to be valid, for
     * use in constant initialisers.
     * 
     * @param major the major version number
     * @param minor the minor version number
     * @param tiny the tiny version number
     * @return the version
     * @throws IllegalArgumentException if one of the numbers is negative
     */
    public static Version createVersionNoCheck(final int major, final int minor, final int tiny) {
        try {
            return new Version(major, minor, tiny);
        }
        catch (FesaException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Tells whether this is the development version <code>DEV</code>.
     * 
     * @return <code>true</code> for the development version
     */
    public boolean isDev() {
        return dev;
    }

    /**
     * @param other the version to compare with
     * @return <code>true</code> if this version is newer than the other one
     */
    public boolean greaterThan(final Version other) {
        return compareTo(other) > 0;
    }

    /**
     * @param other the version to compare with
     * @return <code>true</code> if this version is newer than or equal to the other one
     */
    public boolean greaterOrEqual(final Version other) {
        return compareTo(other) >= 0;
    }

    /**
     * @param other the version to compare with
     * @return <code>true</code> if this version is older than the other one
     */
    public boolean lowerThan(final Version other) {
        return compareTo(other) < 0;
    }

    /**
     * @param other the version to compare with
     * @return <code>true</code> if this version is older than or equal to the other one
     */
    public boolean lowerOrEqual(final Version other) {
        return compareTo(other) <= 0;
    }

    /**
     * Returns the name of the SVN tag folder of this version.
     * 
     * @return the tag folder name
     */
    public String toSVNFormat() {
        return toString();
    }

    /**
     * Orders versions from the oldest to the newest; the development version is the newest.
     * 
     * @param other the version to compare with
     * @return a negative number, zero or a positive number as this version is older than, equal to
     *         or newer than the other one
     */
    @Override
    public int compareTo(final Version other) {
        if (dev || other.dev) {
            return Boolean.compare(dev, other.dev);
        }
        if (major != other.major) {
            return Integer.compare(major, other.major);
        }
        if (minor != other.minor) {
            return Integer.compare(minor, other.minor);
        }
        return Integer.compare(tiny, other.tiny);
    }

    /**
     * Two versions are equal when they have the same value, whatever their class.
     * 
     * @param object the object to compare with
     * @return <code>true</code> if the object is a version of the same value
     */
    @Override
    public boolean equals(final Object object) {
        return object instanceof Version && compareTo((Version) object) == 0;
    }

    @Override
    public int hashCode() {
        return dev ? -1 : (major * 31 + minor) * 31 + tiny;
    }

    /**
     * Returns the string form of the version, which {@link #Version(String)} reads back.
     * 
     * @return <code>major.minor.tiny</code> or <code>DEV</code>
     */
    @Override
    public String toString() {
        return dev ? DEV : major + "." + minor + "." + tiny;
    }
}
