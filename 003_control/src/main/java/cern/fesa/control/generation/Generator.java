package cern.fesa.control.generation;

import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Generates files from a source document: one step of a code generation phase.
 */
public interface Generator {

    /**
     * @return the name of the file(s) the generator writes, which may hold <code>${parameter}</code>
     *         references; <code>null</code> if it does not name them
     */
    String getOutputFileName();

    /**
     * Generates the files of the generator from a source document.
     *
     * @param source the source document
     * @param outputDirectory the directory to write the files to
     * @param parameters the values of the generation parameters, by name
     * @return the files the generator is responsible for, whether written by this call or kept as they were
     * @throws FesaException if the generation fails
     */
    List<File> generate(File source, File outputDirectory, Map<String, String> parameters) throws FesaException;

    /**
     * Generates the files of the generator from a source document, if the generator's condition holds on
     * a node.
     *
     * @param source the source document
     * @param outputDirectory the directory to write the files to
     * @param parameters the values of the generation parameters, by name
     * @param checkCond the node to evaluate the generator's condition on, <code>null</code> to generate
     *            unconditionally
     * @return the files the generator is responsible for, whether written by this call or kept as they were
     * @throws FesaException if the generation fails
     */
    List<File> generate(File source, File outputDirectory, Map<String, String> parameters, Node checkCond)
            throws FesaException;
}
