/*
 * Releases FESA projects by running `make` with fixed release variables plus a CPU setting in the
 * project directory, and copies a prepared navigator zip into the deploy-unit release tree. The
 * release and binary roots are stored with a trailing separator, and the fixed folder names are
 * appended to them to build the class and deploy-unit paths. Release availability is checked as a
 * `<name>/<version>` directory under a binary location. Several interface operations here only
 * throw `UnsupportedOperationException` or return a constant, so behaviour for them has to come
 * from an overriding class.
 */
package cern.fesa.control.release;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.utils.process.ProcessUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of the {@link ReleaseManager} interface.
 * 
 */
public class DefaultReleaseManager implements ReleaseManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultReleaseManager.class);
    /**
     * Make variables passed on every release command line; `releaseParams` appends the CPU
     * assignment to them.
     */
    protected static final String RELEASE_PARAMS = "SKIP_SVN_SYNC_CHECK=1 SKIP_CODEGEN_SYNC_CHECK=1 CLASS_DEPS=PRO";
    /**
     * The trailing slash lets plain concatenation with a root ending in a separator yield a folder
     * path, as the `get...Path` methods do.
     */
    protected static final String CLASS_LOCATION = "fesa-class/";
    protected static final String DEPLOY_LOCATION = "fesa-deploy-unit/";
    private static final String ZIP_EXTENSION = ".zip";

    private ResourceLocator resourceLocator;
    /**
     * Null until `setReleaseLocation` is called; afterwards it always ends with `File.separator`,
     * so the path getters can concatenate directly.
     */
    private String releaseLocation;
    private String binaryLocation;

    /**
     * Set {@link ResourceLocator} object.
     * 
     * @param resourceLocator
     *            The {@link ResourceLocator} object
     */
    public void setResourceLocator(ResourceLocator resourceLocator) {
        this.resourceLocator = resourceLocator;
    }

    /**
     * Set the local location for release.
     * 
     * @param releaseLocation
     *            Release location
     */
    public void setReleaseLocation(String releaseLocation) {
        this.releaseLocation = releaseLocation;
        // The separator is added only when missing, so "/opt/rel" and "/opt/rel/" both end up
        // stored as "/opt/rel/" on a system using "/" as its separator.
        if (!releaseLocation.endsWith(File.separator)) {
            this.releaseLocation = this.releaseLocation + File.separator;
        }
    }

    /**
     * Set the local location for Binary.
     * 
     * @param binaryLocation
     *            Binary location
     */
    public void setBinaryLocation(String binaryLocation) {
        this.binaryLocation = binaryLocation;
        // Same rule as for the release location, so `getClassBinaryPath` on "/bin" gives
        // "/bin/fesa-class/".
        if (!binaryLocation.endsWith(File.separator)) {
            this.binaryLocation = this.binaryLocation + File.separator;
        }
    }

    @Override
    public File getClassReleaseLocation() {
        File relLoc = new File(releaseLocation);
        return new File(relLoc, CLASS_LOCATION);
    }

    @Override
    public File getDeployUnitReleaseLocation() {
        File relLoc = new File(releaseLocation);
        return new File(relLoc, DEPLOY_LOCATION);
    }

    @Override
    public File getClassBinaryLocation(String cpu) {
        throw new UnsupportedOperationException();
    }

    @Override
    public File getDeployUnitBinaryLocation(String cpu) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getClassReleasePath() {
        // A release location of "/opt/rel/" gives "/opt/rel/fesa-class/"; the result keeps the
        // trailing slash, unlike a `File` built by `getClassReleaseLocation`.
        return releaseLocation + CLASS_LOCATION;
    }

    @Override
    public String getDeployUnitReleasePath() {
        return releaseLocation + DEPLOY_LOCATION;
    }

    @Override
    public String getClassBinaryPath() {
        return binaryLocation + CLASS_LOCATION;
    }

    @Override
    public String getDeployUnitBinaryPath() {
        return binaryLocation + DEPLOY_LOCATION;
    }

    @Override
    public void release(FesaDocument fesaDocument, String cpu) throws FesaException {
        LOGGER.debug("Releasing {} for CPU {}", fesaDocument, cpu);
        try {
            File projectRoot = fesaDocument.getProjectPath();
            // The full command is "make" followed by the fixed variables and the CPU, run in the
            // document's project root; any failure there, including a null project path, is
            // wrapped into a `FesaException` naming the document and CPU.
            ProcessUtils.launchProcess("make " + releaseParams(cpu), projectRoot);
        } catch (Exception e) {
            throw new FesaException("Could not release " + fesaDocument + " for CPU " + cpu, e);
        }
    }

    @Override
    public void release(FesaDocument fesaDocument, String cpu, String fec, boolean RTusage) throws FesaException {
        LOGGER.debug("Releasing {} for CPU {} on FEC {}", fesaDocument, cpu, fec);
        try {
            File projectRoot = fesaDocument.getProjectPath();
            // The command is built from the CPU alone, exactly as in the two-argument overload;
            // the FEC only appears in the log and error text.
            ProcessUtils.launchProcess("make " + releaseParams(cpu), projectRoot);
        } catch (Exception e) {
            throw new FesaException("Could not release " + fesaDocument + " for CPU " + cpu + " on FEC " + fec, e);
        }
    }

    @Override
    public void releaseDependentEntities(List<FesaDocument> fesaDocuments, List<Set<String>> cpusSets, boolean stage) throws FesaException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void releaseBeans(String className, Version version) throws FesaException {
        throw new UnsupportedOperationException("Beans release must be implemented in lab specific parts");
    }

    @Override
    public void releaseNavigator(FesaDocument fesaDocument) throws FesaException {

        // The navigator document's parent directory is treated as the FEC directory, and the
        // prepared zip is expected inside it under the FEC's own name, e.g. `FEC1/FEC1.zip`.
        File fec = fesaDocument.getParentFile();
        File zipFile = new File(fec, fec.getName() + ZIP_EXTENSION);
        // The deploy-unit name is the directory three levels above the FEC directory: for
        // `.../DU/x/y/FEC1`, the parents are `y`, `x`, `DU`, so the name is "DU". A shallower path
        // makes one of these calls return null.
        String duName = fec.getParentFile().getParentFile().getParentFile().getName();
        String fecName = fec.getName();
        String instanceName = fesaDocument.getName();

        // Fails early when the zip has not been produced, before any directory is created at the
        // destination.
        if (!zipFile.exists()) {
            throw new FesaException("Preparation for " + instanceName + " must be done before launching the navigator");
        }

        File destRoot = getDeployUnitReleaseLocation();
        // The FEC name and instance name are joined with nothing between them, e.g.
        // `fecs/DU/FEC1inst.zip` under the deploy-unit release location.
        File dest = new File(destRoot, "fecs/" + duName + "/" + fecName + instanceName + ZIP_EXTENSION);
        // Creates any missing folders of the target tree; an existing zip at the destination is
        // overwritten by the copy below.
        dest.getParentFile().mkdirs();
        try {
            LOGGER.debug("copy {} to {}", zipFile, dest);
            Files.copy(zipFile.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new FesaException("Could not release navigator config file: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isReleased(String name, Version version, ProjectType type, String cpu) throws FesaException {
        File location;
        // Only class and deploy-unit projects have a binary location; any other type, including
        // null, is rejected with a `FesaException`.
        if (type == ProjectType.CLASS_PROJECT) {
            // The outcome depends on `getClassBinaryLocation` and `getDeployUnitBinaryLocation`,
            // which in this class throw `UnsupportedOperationException`.
            location = getClassBinaryLocation(cpu);
        } else if (type == ProjectType.DEPLOY_UNIT_PROJECT) {
            location = getDeployUnitBinaryLocation(cpu);
        } else {
            throw new FesaException("FesaDocument is not class nor deploy unit; cannot check if it is released.");
        }
        // Released means the directory `<location>/<name>/<version>` exists, with the version in
        // its `toString` form.
        File fesaEntityPath = new File(location, name + File.separator + version.toString());
        return fesaEntityPath.exists();
    }

    @Override
    public SortedSet<DependencyContainer> sortForRelease(List<FesaDocument> fesaDocuments) {
        // The `TreeSet` orders the containers by `DependencyContainer` comparison; two containers
        // comparing equal keep only one entry.
        SortedSet<DependencyContainer> containers = new TreeSet<>();
        for (FesaDocument d : fesaDocuments) {
            containers.add(new DependencyContainer(d));
        }
        return containers;
    }

    /**
     * Get release parameters in a String object.
     * 
     * @param cpu
     *            Deploy unit CPU
     * 
     * @return Parameter string
     */
    protected String releaseParams(String cpu) {
        // For CPU "x86", the result is the fixed variables followed by " CPU=x86".
        return RELEASE_PARAMS + releaseCpuParam(cpu);
    }

    /**
     * Get CPU parameter in a String object.
     * 
     * @param cpu
     *            The name of the CPU
     * 
     * @return CPU parameter
     */
    protected String releaseCpuParam(String cpu) {
        return " CPU=" + cpu;
    }
    
    @Override
    public boolean exportAllToDatabase(FesaDocument fesaDocument, String FEC){
        // Always reports that no export was done.
        return false;
    }

	@Override
	public void release(FesaDocument fesaDocument, String cpu, List<String> fecs, boolean RTusage) throws FesaException {
	}

}
