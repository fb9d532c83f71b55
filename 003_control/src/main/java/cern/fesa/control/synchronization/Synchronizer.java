package cern.fesa.control.synchronization;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.List;

/**
 * Generates, from a FESA document, the code, views and documentation that belong to it.
 */
public interface Synchronizer {

    /**
     * Generates the code and views of a class, deploy unit or instance, for a compilation against the
     * installed framework.
     *
     * @param fesaDocument the document to synchronize
     * @throws FesaException if the generation fails
     */
    void synchronize(FesaDocument fesaDocument) throws FesaException;

    /**
     * Generates the code and views of a class, deploy unit or instance.
     *
     * @param fesaDocument the document to synchronize
     * @param localCompile <code>true</code> to compile against the local framework resources
     * @throws FesaException if the generation fails
     */
    void synchronize(FesaDocument fesaDocument, boolean localCompile) throws FesaException;

    /**
     * Removes what a former synchronization of the document left and the next one must write anew.
     *
     * @param fesaDocument the document about to be synchronized
     */
    void beforeSynchronize(FesaDocument fesaDocument);

    /**
     * Generates the views of a class or the run scripts of a deploy unit with the standalone code
     * generator.
     *
     * @param fesaDocument the document to synchronize
     * @param localCompile <code>true</code> to compile against the local framework resources
     * @throws FesaException if the generation fails
     */
    void synchronizeStandalone(FesaDocument fesaDocument, boolean localCompile) throws FesaException;

    /**
     * Generates the Java beans of a class into its project.
     *
     * @param fesaDocument the design of the class
     * @throws FesaException if the generation fails
     * @deprecated use {@link #synchronizeBeans(FesaDocument, File)}
     */
    @Deprecated
    void synchronizeBeans(FesaDocument fesaDocument) throws FesaException;

    /**
     * Generates the Java beans of a class.
     *
     * @param fesaDocument the design of the class
     * @param beansProjectPath the project to generate the beans into, <code>null</code> for the class
     *            project
     * @throws FesaException if the generation fails
     */
    void synchronizeBeans(FesaDocument fesaDocument, File beansProjectPath) throws FesaException;

    /**
     * Creates the documentation document of a class, if it has none, and generates its graphs.
     *
     * @param fesaDocument the design of the class
     * @return the documentation document
     * @throws FesaException if the generation fails
     */
    FesaDocument synchronizeDocumentation(FesaDocument fesaDocument) throws FesaException;

    /**
     * Generates the HTML documentation of a class from its documentation document.
     *
     * @param fesaDocument the documentation document
     * @return the HTML file
     * @throws FesaException if the generation fails
     */
    File synchronizeHTMLDocumentation(FesaDocument fesaDocument) throws FesaException;

    /**
     * Imports a FESA 2.10 class.
     *
     * @param fesa210class the class to import
     * @param outputDirectory the directory to write the imported class to
     * @param fesaClassName the name of the class
     * @throws FesaException if the import fails
     */
    void import210class(File fesa210class, File outputDirectory, String fesaClassName) throws FesaException;

    /**
     * Generates the subsets of a class, deploy unit or instance.
     *
     * @param fesaDocument the document
     * @return the generated subset files
     * @throws FesaException if the generation fails
     */
    List<File> synchronizeSubsets(FesaDocument fesaDocument) throws FesaException;

    /**
     * Forgets the code generation configurations read so far, so that they are read again.
     */
    void clear();

    /**
     * Generates a mock instance of a deploy unit.
     *
     * @param fesaDocument the document
     * @return the mock instance file
     * @throws FesaException if the generation fails
     */
    File synchronizeMockInstance(FesaDocument fesaDocument) throws FesaException;
}
