package cern.fesa.control.database;

import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.List;

/**
 * Exports FESA documents to the configuration database, and extracts instantiations from it.
 */
public interface DataBaseManager {

    /**
     * Exports an instance to the configuration database.
     *
     * @param fesaDocument the instance
     * @return <code>true</code> if the instance (or its subsets) has been exported
     * @throws FesaException if the document cannot be exported
     */
    boolean export(FesaDocument fesaDocument) throws FesaException;

    /**
     * Exports a class or a deploy unit to the configuration database, for a CPU.
     *
     * @param fesaDocument the class or deploy unit
     * @param cpu the CPU
     * @return <code>true</code> if the document (or its subsets) has been exported
     * @throws FesaException if the document cannot be exported
     */
    boolean export(FesaDocument fesaDocument, String cpu) throws FesaException;

    /**
     * @param deployUnitName the name of a deploy unit
     * @return the instantiation units of the deploy unit that the configuration database holds
     */
    List<InstantiationDefinition> getInstantiationDefinitions(String deployUnitName);

    /**
     * Extracts an instantiation unit from the configuration database into the folder of its FEC.
     *
     * @param instantiationDef the instantiation unit
     * @param fecFolder the folder of the FEC
     * @return the instance file written
     * @throws FesaException if the instantiation cannot be extracted
     */
    FesaDocument extractInstantiation(InstantiationDefinition instantiationDef, File fecFolder) throws FesaException;

    /**
     * @param className the name of a FESA 2.10 class
     * @param classVersion its version
     * @return the design of the class that the configuration database holds
     */
    String extractFesa210Class(String className, String classVersion);

    /**
     * @param fesaDocument a document to export
     * @return the lab's critical warnings about the document, empty if none
     * @throws FesaException if the document cannot be checked
     */
    String[] getLabSpecificCriticalWarnings(FesaDocument fesaDocument) throws FesaException;
}
