package cern.fesa.control.version;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.FwkVersion;
import cern.fesa.model.version.Version;
import cern.fesa.model.version.VersionRange;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager that keeps track of the various versions.
 */
public class VersionManager {

	/** Logger. */
	private static final Logger LOGGER = LoggerFactory.getLogger(VersionManager.class);

	/** Name of the file used to hide unreleased framework versions. */
	private static final String HIDE_FWK_FILE = ".unreleased";

	/** Name of the file containing the minimum plugin version. */
	private static final String MIN_PLUGIN_VERSION_FILE = ".plugin_version_min";

	/** Plugin needs update. */
	public static final String PLUGIN_NEEDS_UPDATE = "plugin needs update";

	// Injected objects
	/** Credential provider. */
	private CredentialProvider credentialProvider;

	/** Resource locator. */
	private ResourceLocator resourceLocator;

	/** enabled ID version range */
	private VersionRange enabledIdVersionRange;

	private boolean checkCpuCompatibility;

	public boolean isCheckCpuCompatibility() {
		return checkCpuCompatibility;
	}

	public void setCheckCpuCompatibility(boolean checkCpuCompatibility) {
		this.checkCpuCompatibility = checkCpuCompatibility;
	}

	/**
	 * Sets the credential provider.
	 *
	 * @param credentialProvider
	 *            credential provider to set
	 */
	public void setCredentialProvider(CredentialProvider credentialProvider) {
		this.credentialProvider = credentialProvider;
	}

	/**
	 * Sets the resource locator.
	 *
	 * @param resourceLocator
	 *            resource locator to set
	 */
	public void setResourceLocator(ResourceLocator resourceLocator) {
		this.resourceLocator = resourceLocator;
	}

	/**
	 * Sets the accepted class ids.
	 *
	 * @param idSequence
	 *            comma separated list of versions
	 */
	public void setEnabledId(String idSequence) {
		// Entries are passed to Version as split, without trimming. An entry that fails to parse
		// is logged rather than thrown, so later ids are still read.
		String[] ids = idSequence.split(",");
		Version[] versions = new Version[ids.length];
		for (int i = 0; i < ids.length; i++) {
			try {
				versions[i] = new Version(ids[i]);
			}
			catch (FesaException e) {
				LOGGER.error("Failed to create version {}. check your spring property value", ids[i]);
			}
		}
		enabledIdVersionRange = new VersionRange(versions);
	}

	/**
	 * @return the first version of the set, skipping dev versions unless
	 *         includeDev is true; null if none matches.
	 */
	private Version getLatestVersion(final SortedSet<Version> versions, final boolean includeDev) {
		for (Version version : versions) {
			// Dev versions are skipped unless includeDev is true. With the set in newest-first
			// order, the first match is the newest.
			if (!(version.isDev() && !includeDev)) {
				return version;
			}
		}
		return null;
	}

	/**
	 * @return a set of framework versions ordered such that the first element is
	 *         the most recent.
	 */
	public SortedSet<FwkVersion> getAvailableFesaVersions() {
		// Reverse order makes the first element the newest. Versions that compare equal are kept
		// once, and the first one added stays, so an earlier location wins over a later one.
		SortedSet<FwkVersion> availableVersions = new TreeSet<>(Collections.reverseOrder());

		boolean isAdmin = false;
		// If the admin check fails, isAdmin stays false and unreleased versions are left out.
		try {
			isAdmin = this.credentialProvider.isAdmin();
		} catch (FesaException e) {
			LOGGER.error("Could not determine if user is admin");
		}

		final List<File> frameworkLocations = resourceLocator.getAllFrameworkLocations();
		for (int i = 0; i < frameworkLocations.size(); i++) {
			final File framework = frameworkLocations.get(i);

			Set<File> versions = FileUtils.listDirectories(framework);
			for (File v : versions) {
				try {
					// A version directory holding the hide marker file is unreleased.
					final boolean isUnreleased = new File(v, HIDE_FWK_FILE).exists();
					// Stays 0.0.0 when the marker file is missing, unreadable or holds no valid
					// version.
					Version minPluginVersion = new Version(0, 0, 0);
					// Only entries from the first location count as local, and only when a local
					// base resources location exists.
					final boolean local = this.resourceLocator.hasLocalBaseResourcesLocation() && i == 0;

					// Admins still see unreleased versions, flagged as hidden; other users never
					// get them.
					final boolean hidden = isAdmin && isUnreleased;
					if (isUnreleased && !isAdmin) {
						continue;
					}

					File minversionFile = new File(v, MIN_PLUGIN_VERSION_FILE);
					if (minversionFile.exists()) {
						try {
							minPluginVersion = new Version(FileUtils.readFile(minversionFile));
						} catch (IOException e) {
							LOGGER.error("Could not read file {}", minversionFile.getName());
						} catch (FesaException e) {
							LOGGER.error("Could not get version from file");
						}
					}

					availableVersions.add(new FwkVersion(v.getName(), minPluginVersion, local, hidden));

				} catch (FesaException e) {
					// A directory whose name is not a valid version is logged and skipped.
					LOGGER.error("Could not create framework version {}", v.getName());
				}
			}
		}

		if (checkCpuCompatibility) {
			// The build service is looked up only when the CPU check is on.
			BuildManager buildmanager = ServiceLocator.getService(BuildManager.class);
			String[] cpus = buildmanager.getCpuList();
			for (String cpu : cpus) {
				try {
					File cpuFrameworkDirectory = this.resourceLocator.getCpuFrameworkLocation(cpu);
					Set<String> cpuVersions = this.getCpuVersionsAsString(cpuFrameworkDirectory);
					for (FwkVersion version : availableVersions) {
						// Matches by string, so a framework version's text must equal the CPU
						// directory name.
						if (cpuVersions.contains(version.toString())) {
							version.addCompatibleCpu(cpu);
						}
					}

				} catch (FesaException e) {
					// A failing CPU is logged and skipped; the remaining CPUs are still checked.
					LOGGER.error("Could not check compatibility for CPU {}", cpu);
				}
			}
		}

		return availableVersions;
	}

	/**
	 * @param cpuFrameworkDirectory Directory containing the framework folders per version
	 * @return All versions used in CPUs as String
	 */
	private Set<String> getCpuVersionsAsString(File cpuFrameworkDirectory) {
		Set<String> cpuVersionsAsString = new HashSet<>();
		Set<File> cpuVersions = FileUtils.listDirectories(cpuFrameworkDirectory);
		for (File file : cpuVersions) {
			cpuVersionsAsString.add(file.getName());
		}
		return cpuVersionsAsString;
	}

	/**
	 * @return the latest released version of the framework.
	 */
	public FwkVersion getLatestFesaVersion() {
		// For admins this set also holds hidden unreleased versions, so one of them can be
		// returned.
		final SortedSet<FwkVersion> availableVersions = this.getAvailableFesaVersions();

		for (FwkVersion version : availableVersions) {
			if (!version.isDev()) {
				return version;
			}
		}

		// Returned when no versions are found or all of them are dev.
		return null;
	}

	/**
	 * @param locations
	 *            directories where FESA versions are installed
	 * @return a set of versions ordered such that the first element is the most
	 *         recent.
	 */
	private SortedSet<Version> getAllVersionsFromLocations(List<File> locations) {

		SortedSet<Version> availableVersions = new TreeSet<>(Collections.reverseOrder());

		for (int i = 0; i < locations.size(); i++) {
			final File directory = locations.get(i);

			Set<File> versions = FileUtils.listDirectories(directory);
			for (File v : versions) {
				try {
					// A directory name that is not a valid version is logged and skipped.
					// Duplicates across locations collapse into one entry.
					availableVersions.add(new Version(v.getName()));
				} catch (FesaException e) {
					LOGGER.error("Could not create version {} from directory {}", v.getName(), directory);
				}
			}
		}
		return availableVersions;
	}

	public FwkVersion getFwkVersionFromVersion(Version version) {
		// Rescans every framework location on each call and returns null if nothing matches.
		for (FwkVersion fwkVersion : this.getAvailableFesaVersions()) {
			if (version.equals(fwkVersion)) {
				return fwkVersion;
			}
		}

		return null;
	}

	/**
	 * @return a set of CodegenCoreStandalone versions ordered such that the first
	 *         element is the most recent.
	 */
	public SortedSet<Version> getAvailableCodegenCoreStandaloneVersions() {
		return getAllVersionsFromLocations(resourceLocator.getAllCodegenCoreStandaloneLocations());
	}

	/**
	 * @return a set of CodegenStandalone versions ordered such that the first
	 *         element is the most recent.
	 */
	public SortedSet<Version> getAvailableCodegenStandaloneVersions() {
		return getAllVersionsFromLocations(resourceLocator.getAllCodegenStandaloneLocations());
	}

	/**
	 * @param includeDev
	 *            if true, include dev versions.
	 * @return the latest released/dev version of the CodegenCoreStandalone.
	 */
	public Version getLatestCodegenCoreStandaloneVersion(final boolean includeDev) {
		SortedSet<Version> availableVersions = getAvailableCodegenCoreStandaloneVersions();
		return getLatestVersion(availableVersions, includeDev);
	}

	/**
	 * @param includeDev
	 *            if true, include dev versions.
	 * @return the latest released/dev version of the codegenStandalone.
	 */
	public Version getLatestCodegenStandaloneVersion(final boolean includeDev) {
		final SortedSet<Version> availableVersions = getAvailableCodegenStandaloneVersions();
		return getLatestVersion(availableVersions, includeDev);
	}

	/**
	 * @return the enabled ID version range
	 */
	public VersionRange getEnabledIdVersionRange() {
		return this.enabledIdVersionRange;
	}

}
