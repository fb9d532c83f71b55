package cern.fesa.model.version;

import cern.fesa.model.exception.FesaException;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class represents a Fwk version, which is a regular
 * {@link Version} enriched with few more
 * attributes and methods to insure the version is compatible with a given CPU.
 */
public class FwkVersion extends Version {

  /**
   * whether or not the fwk version is a local one.
   */
  public final boolean local;

  /**
   * whether or not the fwk version is an unreleased official fwk version
   */
  public final boolean unreleased;

  /**
   * the minimum plugin version compatible with this fwk version
   */
  public final Version minPluginVersion;

  /**
   * the list of compatible CPUs for this fwk
   */
  public final Set<String> compatibleCpus;

  /**
   * Creates a new "normal" Fwk Version from the given fwk Version String.
   *
   * @param fesaVersion
   *          the String representation of the fwk Version.
   * @throws FesaException
   *           if the given String is not a java dotted version
   */
  public FwkVersion(final String fesaVersion) throws FesaException {
    // A plain version string gives a non-local, released version.
    this(fesaVersion, false, false);
  }

  /**
   * Creates a new Fwk Version which could be a "local" Fwk Version.
   *
   * @param fesaVersion
   *          the String representation of the fwk Version.
   * @param local
   *          whether or not the Fwk Version is local.
   * @throws FesaException
   *           if the given String is not a java dotted version
   */
  public FwkVersion(final String fesaVersion, final boolean local) throws FesaException {
    this(fesaVersion, local, false);
  }

  /**
   * Creates a new Fwk Version.
   *
   * @param fesaVersion
   *          the String representation of the fwk Version.
   * @param local
   *          whether or not the Fwk Version is local.
   * @throws FesaException
   *           if the given String is not a java dotted version
   */
  public FwkVersion(final String fesaVersion, final boolean local, final boolean unreleased) throws FesaException {
    // With no explicit minimum, the minimum plugin version defaults to 0.0.0.
    this(fesaVersion, new Version(0, 0, 0), local, unreleased);
  }

  /**
   * Creates a new Fwk Version.
   *
   * @param fesaVersion
   *          the String representation of the fwk Version.
   * @param minPluginVersion
   *          the min plugin version compatible with the fwk version.
   * @param local
   *          whether or not the Fwk Version is local.
   * @throws FesaException
   *           if the given String is not a java dotted version
   */
  public FwkVersion(final String fesaVersion, final Version minPluginVersion, final boolean local,
      final boolean unreleased) throws FesaException {
    super(fesaVersion);
    this.local = local;
    this.unreleased = unreleased;
    this.minPluginVersion = minPluginVersion;
    // A TreeSet keeps CPU names unique and sorted; with natural ordering it rejects null, so
    // adding a null CPU throws NullPointerException.
    this.compatibleCpus = new TreeSet<String>();
  }

  public void addCompatibleCpu(final String cpu) {
    // Adding a CPU that is already present changes nothing.
    this.compatibleCpus.add(cpu);
  }

  /**
   * @param cpu
   *          a CPU for which we test the compatibility.
   * @return whether or not this Fwk is compatible with the given CPU.
   */
  public boolean isCpuCompatible(final String cpu) {
    // An empty set means no restriction: every CPU is compatible until the first addCompatibleCpu
    // call. After that, only exactly equal, case-sensitive names match.
    return this.compatibleCpus.isEmpty() || this.compatibleCpus.contains(cpu);
  }

  /**
   * @return Returns the compatibleCpus.
   */
  public Set<String> getCompatibleCpus() {
    // Callers get a read-only view that wraps the live set, so later additions show through it.
    return Collections.unmodifiableSet(this.compatibleCpus);
  }

}
