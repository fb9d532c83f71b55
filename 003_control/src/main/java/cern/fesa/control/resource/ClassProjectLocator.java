package cern.fesa.control.resource;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class project locator provides methods to find FESA classes.
 *
 */
public abstract class ClassProjectLocator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClassProjectLocator.class);

    /**
     * Returns the names of the projects in the given workspace that contain a design file.
     *
     * @param workspace
     *            the workspace folder
     * @return the list of local FESA class names
     */
    public static List<String> getLocalClassNames(File workspace) {
        final Set<File> projects = FileUtils.listDirectories(workspace);
        final List<String> classNames = new ArrayList<String>(projects.size());
        for (final File p : projects) {
            // A project counts only if it holds src/<projectName>.design, so the returned names
            // are the names of those project folders.
            final FesaDocument d = new FesaDocument(p, "src" + File.separator + p.getName() + ".design");
            if (d.exists()) {
                classNames.add(p.getName());
            }
        }
        return classNames;
    }

    /**
     * Returns a list with all the FESA class names in the class release location.
     *
     */
    public static List<String> getReleasedClassNames() {
        final File releaseLocation = ServiceLocator.getService(ReleaseManager.class).getClassReleaseLocation();
        // Every subfolder of the release location is reported as a class name, without checking it
        // for a design file.
        final Set<File> projects = FileUtils.listDirectories(releaseLocation);
        final List<String> classNames = new ArrayList<String>(projects.size());
        for (final File p : projects) {
            classNames.add(p.getName());
        }
        return classNames;
    }

    /**
     * Tries to load the FESA class with the given name and version from the given workspace.
     *
     */
    public static FesaDocument getLocalClass(File workspace, String className, Version version) {
        final String fileName = className + ".design";
        // The path is taken relative to the workspace, as
        // <workspace>/<className>/src/<className>.design.
        final FesaDocument local = new FesaDocument(workspace, className + File.separator + "src" + File.separator
            + fileName);
        try {
            // The file is read only when it exists. A version mismatch returns null, the same as a
            // missing file.
            if (!local.exists() || !version.equals(local.read().getVersion())) {
                return null;
            }
        } catch (FesaException e) {
            // An unreadable local file is treated as absent, so getClass then falls back to the
            // release location.
            LOGGER.debug("Could not read local file {}", local);
            return null;
        }
        return local;
    }

    /**
     * Tries to load the FESA class with the given name and version from FESA release.
     *
     * @param className
     *            the name of the FESA class
     * @param version
     *            the {@link Version} of the FESA class
     * @return the {@link FesaDocument} if the FESA class name with such a version is found; null otherwise
     */
    public static FesaDocument getReleasedClass(String className, Version version) {
        final String fileName = className + ".design";
        final File releaseLocation = ServiceLocator.getService(ReleaseManager.class).getClassReleaseLocation();
        // The released layout is <releaseLocation>/<className>/<version>/<className>.design, so
        // Version.toString must match the version folder name.
        final FesaDocument released = new FesaDocument(releaseLocation, className + File.separator + version
            + File.separator + fileName);
        // Only existence is checked. The file is not read, so its content version is not compared
        // the way it is for a local copy.
        if (released.exists()) {
            return released;
        }
        return null;
    }

    /**
     * Tries to load the FESA class with the given name and version from the given workspace or FESA release.
     *
     */
    public static FesaDocument getClass(File workspace, String className, Version version) {
        return getClass(workspace, className, version, true, true);
    }

    /**
     * Tries to load the FESA class with the given name and version.
     *
     */
    public static FesaDocument getClass(File workspace, String className, Version version, boolean searchLocally,
            boolean searchReleased) {
        FesaDocument fesaDocument = null;
        if (searchLocally) {
            fesaDocument = getLocalClass(workspace, className, version);
        }
        // A matching local copy takes precedence over a released one. If both flags are false, the
        // result is always null.
        if ((searchReleased) && (fesaDocument == null)) {
            fesaDocument = getReleasedClass(className, version);
        }
        return fesaDocument;
    }

    /**
     * Returns the list of available versions for the given class name. Versions found locally and in the FESA repository
     * are included.
     *
     */
    public static List<Version> getClassVersions(File workspace, String className) {
        final File releaseLocation = ServiceLocator.getService(ReleaseManager.class).getClassReleaseLocation();

        final String fileName = className + ".design";
        final FesaDocument local = new FesaDocument(workspace, className + File.separator + "src" + File.separator
            + fileName);

        final Set<File> releasedVersions = FileUtils.listDirectories(new File(releaseLocation, className));

        // The local version comes first, followed by the released ones. Duplicates are not
        // removed, so a version that exists both locally and in release appears twice.
        final List<Version> classVersions = new ArrayList<Version>();
        if (local.exists()) {
            try {
                classVersions.add(local.read().getVersion());
            } catch (FesaException e) {
                LOGGER.debug("Could not get version for local FESA class {}", className);
            }
        }
        for (final File v : releasedVersions) {
            try {
                // Folder names that cannot be parsed as a Version are skipped, so stray folders do
                // not abort the listing.
                classVersions.add(new Version(v.getName()));
            } catch (FesaException e) {
                LOGGER.debug("Released class folder {} is not a correct version", v);
            }
        }
        return classVersions;
    }

    /**
     * Returns the include folder of the released class for the given CPU, based on the version of the given class
     * header; null if the header name does not contain the class name.
     *
     * @throws FesaException
     *             if the version or name of the header cannot be read
     */
    public static File getReleasedClassIncludePath(DesignClassHeader header, String cpu, String className)
            throws FesaException {
        Version ver = null;
        String includePath = null;
        File includeFile = null;
        try {
            // The version is read before the name test. An unreadable version therefore throws
            // even when the result would have been null.
            ver = header.getVersion();
            // This is a substring test, not equality, so a header named FooBar matches className
            // Foo.
            if (header.getName().contains(className)) {
                includePath = ServiceLocator.getService(ReleaseManager.class).getClassBinaryLocation(cpu).toString();
                // The path is <binaryLocation(cpu)>/<className>/<version>/include. It is built
                // without checking that it exists.
                includeFile = new File(Paths.get(includePath, className, ver.toString(), "include").toString());
            }
        } catch (FesaException e) {
            throw new FesaException("Could not read the version or name of the class header", e);
        }
        return includeFile;
    }
}
