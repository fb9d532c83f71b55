package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * Interface for managing FESA project releases.
 * 
 */
public interface ReleaseManager {

    /**
     * Get location for class release.
     * 
     * @return Location
     */
    File getClassReleaseLocation();

    /**
     * Get location for deploy unit release.
     * 
     * @return Location
     */
    File getDeployUnitReleaseLocation();

    /**
     * Get location for class binaries.
     * 
     * @param cpu
     *            Deploy unit CPU
     * 
     * @return Location
     */
    File getClassBinaryLocation(String cpu);

    /**
     * Get location for deploy unit binaries.
     * 
     * @param cpu
     *            Deploy unit CPU
     * 
     * @return Location
     */
    File getDeployUnitBinaryLocation(String cpu);

    /**
     * Get path for class release.
     * 
     * @return Path
     */
    String getClassReleasePath();

    /**
     * Get path for deploy unit release.
     * 
     * @return Path
     */
    String getDeployUnitReleasePath();

    /**
     * Get path for class binaries.
     * 
     * @return Path
     */
    String getClassBinaryPath();

    /**
     * Get path for deploy unit binaries.
     * 
     * @return Path
     */
    String getDeployUnitBinaryPath();

    /**
     * Perform the release of given {@link FesaDocument} object.
     * 
     * @param fesaDocument
     *            {@link FesaDocument} object (class or deploy-unit)
     * @param cpu
     *            Deploy unit CPU
     * @throws FesaException
     *             FESA exception
     */
    void release(FesaDocument fesaDocument, String cpu) throws FesaException;

    /**
     * Perform the release of given {@link FesaDocument} object.
     * 
     * @param fesaDocument
     *            {@link FesaDocument} object (class or deploy-unit)
     * @param cpu
     *            Deploy unit CPU
     * @param fec
     *            FEC to release
     * @param RTusage
     *            specify whether the FEC uses RT
     * @throws FesaException
     *             FESA exception
     */
    void release(FesaDocument fesaDocument, String cpu, String fec, boolean RTusage) throws FesaException;
    
    /**
     * Perform the release of given {@link FesaDocument} object.
     * 
     * @param fesaDocument
     *            {@link FesaDocument} object (class or deploy-unit)
     * @param cpu
     *            Deploy unit CPU
     * @param fecs
     *            List of FECs to release
     * @param RTusage
     *            specify whether FECs use RT
     * @throws FesaException
     *             FESA exception
     */
    void release(FesaDocument fesaDocument, String cpu, List<String> fecs, boolean RTusage) throws FesaException;

    /**
     * Release all given documents at once.
     * 
     * @param fesaDocuments
     *            List of documents
     * @param cpusSets
     *            List of FEC cpus
     * @param stage
     *            Stage flag
     * @throws FesaException
     *             FESA exception
     */
    void releaseDependentEntities(List<FesaDocument> fesaDocuments, List<Set<String>> cpusSets, boolean stage) throws FesaException;

    /**
     * Program all beans with the same schema as the class.
     * 
     * @param className
     *            With beans implementing the schema
     * @param version
     *            Version requested version of the beans
     * @throws FesaException
     *             FESA exception
     */
    void releaseBeans(String className, Version version) throws FesaException;

    /**
     * Release navigator config file.
     * 
     * @param fesaDocument
     *            Navigator document
     * @throws FesaException
     *             FESA exception
     */
    void releaseNavigator(FesaDocument fesaDocument) throws FesaException;

    /**
     * Is the project released ?
     * 
     * @param name
     *            Name of the project
     * @param version
     *            Version to check
     * @param type
     *            Deploy-unit or Class
     * @param cpu
     *            FESA CPU
     * @return true if version has been released
     * @throws FesaException
     *             FESA exception
     */
    boolean isReleased(String name, Version version, ProjectType type, String cpu) throws FesaException;

    /**
     * Sort a list to fit with dependencies order.
     * 
     * @param fesaDocuments
     *            List of documents
     * @return Sorted documents
     */
    SortedSet<DependencyContainer> sortForRelease(List<FesaDocument> fesaDocuments);
    
    
    /**
     * Export All configurations to database. 
     * This method is for FESA labs that support specific methods 
     * to export the whole configurations to the database rather
     * than (instead of) carving.
     *  
     * @param fesaDocument
     *            {@link FesaDocument} object (class or deploy-unit)
     * @param FEC
     *            FEC name
     * @return true if the export was done
     */
    boolean exportAllToDatabase(FesaDocument fesaDocument, String FEC);
}
