/*
 * Stand-in for the data management service of the CERN/GSI FESA configuration database client (cern.configdb.fesa),
 * which is not available here: the inserts that the lab's database export (LabDataBaseManager) makes. The stand-in
 * implementation (FesaDataManagementClient) keeps what is inserted in a folder, per database environment.
 */
package cern.configdb.fesa;

/**
 * Inserts FESA documents into the configuration database. A document that the database cannot take is refused with
 * an unchecked exception.
 */
public interface FesaDataManagementService {

    /**
     * Inserts an instantiation unit (the text of an instance file).
     *
     * @param xml the instance document
     * @param user the user who inserts it
     * @param mode the insertion mode
     */
    void insertInstantiationUnit(String xml, String user, String mode);

    /**
     * Inserts a class design (the text of a design or class subset file) for a CPU.
     *
     * @param xml the design document
     * @param user the user who inserts it
     * @param cpu the CPU
     */
    void insertClassDesign(String xml, String user, String cpu);

    /**
     * Inserts a deployment (the text of a deploy-unit file) for a CPU.
     *
     * @param xml the deploy-unit document
     * @param user the user who inserts it
     * @param cpu the CPU
     */
    void insertDeployment(String xml, String user, String cpu);
}
