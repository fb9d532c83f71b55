package cern.fesa.control.generation;

import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.string.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Generates one file by transforming the source document with an XSLT stylesheet.
 * <p>
 * The transformation runs with Xalan, so that the stylesheets can call Java extensions such as
 * <code>cern.fesa.japc.codegen.xslt.XSLSupport</code>. The source is read from its file, so that
 * <code>document()</code> and relative paths in the stylesheet resolve against it. Only the parameters the
 * generator names are passed to the stylesheet, as <code>xsl:param</code>s.
 */
public class XslGenerator implements Generator {

    private static final Logger LOGGER = LoggerFactory.getLogger(XslGenerator.class);

    /** The Xalan transformer factory, which supports the Java extensions of the stylesheets */
    private static final String XALAN_TRANSFORMER_FACTORY = "org.apache.xalan.processor.TransformerFactoryImpl";

    /** Start of a parameter reference in the output file name */
    private static final String PARAMETER_REFERENCE = "${";

    /** The stylesheet */
    private final File stylesheet;

    /** Name of the generated file, which may hold ${parameter} references */
    private final String outputFileName;

    /** Whether an existing output file is written again */
    private final boolean overwrite;

    /** Names of the parameters passed to the stylesheet */
    private final List<String> parameterNames;

    /** Reports the stylesheet's warnings and turns its errors into failures */
    private final ErrorListener errorListener = new ErrorListener() {

        @Override
        public void warning(TransformerException exception) {
            LOGGER.warn("{}: {}", stylesheet.getName(), exception.getMessageAndLocation());
        }

        @Override
        public void error(TransformerException exception) throws TransformerException {
            throw exception;
        }

        @Override
        public void fatalError(TransformerException exception) throws TransformerException {
            throw exception;
        }
    };

    /** The compiled stylesheet, once used */
    private Templates templates;

    /**
     * Creates a generator that passes no parameter to its stylesheet.
     *
     * @param stylesheet the stylesheet
     * @param outputFileName the name of the generated file, which may hold <code>${parameter}</code>
     *            references
     * @param overwrite <code>false</code> to leave an existing output file as it is
     */
    public XslGenerator(File stylesheet, String outputFileName, boolean overwrite) {
        this(stylesheet, outputFileName, overwrite, Collections.<String> emptyList());
    }

    /**
     * Creates a generator.
     *
     * @param stylesheet the stylesheet
     * @param outputFileName the name of the generated file, which may hold <code>${parameter}</code>
     *            references
     * @param overwrite <code>false</code> to leave an existing output file as it is
     * @param parameterNames the names of the generation parameters passed to the stylesheet
     */
    public XslGenerator(File stylesheet, String outputFileName, boolean overwrite, List<String> parameterNames) {
        if (stylesheet == null || outputFileName == null) {
            throw new IllegalArgumentException("An XSL generator needs a stylesheet and an output file name");
        }
        this.stylesheet = stylesheet;
        this.outputFileName = outputFileName;
        this.overwrite = overwrite;
        this.parameterNames = parameterNames == null ? Collections.<String> emptyList()
                : new ArrayList<>(parameterNames);
    }

    @Override
    public String getOutputFileName() {
        return outputFileName;
    }

    @Override
    public List<File> generate(File source, File outputDirectory, Map<String, String> parameters)
            throws FesaException {
        return generate(source, outputDirectory, parameters, null);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Writes the transformation of the source into the output directory, unless the output file exists and
     * the generator does not overwrite; returns that file in both cases. An XSL generator has no condition:
     * <code>checkCond</code> is ignored.
     */
    @Override
    public List<File> generate(File source, File outputDirectory, Map<String, String> parameters, Node checkCond)
            throws FesaException {
        String fileName = StringUtils.replaceParameters(outputFileName, parameters);
        if (fileName.contains(PARAMETER_REFERENCE)) {
            throw new FesaException("The output file name " + outputFileName + " of stylesheet " + stylesheet
                    + " refers to a parameter that has no value (source " + source + ")");
        }
        File outputFile = new File(outputDirectory, fileName);
        if (!overwrite && outputFile.exists()) {
            LOGGER.debug("Keeping existing {}", outputFile);
            return Collections.singletonList(outputFile);
        }

        LOGGER.debug("Generating {} from {} with stylesheet {}", outputFile, source, stylesheet);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            Transformer transformer = getTemplates().newTransformer();
            transformer.setErrorListener(errorListener);
            for (String name : parameterNames) {
                String value = parameters == null ? null : parameters.get(name);
                if (value != null) {
                    transformer.setParameter(name, value);
                } else {
                    LOGGER.debug("No value for parameter {} of stylesheet {}", name, stylesheet);
                }
            }
            StreamResult result = new StreamResult(output);
            // Relative output files of the stylesheet (Xalan redirect) go next to the generated file
            result.setSystemId(outputFile.getAbsoluteFile().toURI().toString());
            transformer.transform(new StreamSource(source), result);
        } catch (TransformerException e) {
            throw new FesaException("Cannot generate " + outputFile + " from " + source + " with stylesheet "
                    + stylesheet + ": " + describe(e), e);
        } catch (TransformerFactoryConfigurationError e) {
            throw new FesaException("Cannot generate " + outputFile + " from " + source + " with stylesheet "
                    + stylesheet + ": Xalan is not available", e);
        }

        try {
            if (!outputDirectory.isDirectory()) {
                Files.createDirectories(outputDirectory.toPath());
            }
            Files.write(outputFile.toPath(), output.toByteArray());
        } catch (IOException e) {
            throw new FesaException("Cannot write " + outputFile + " generated from " + source + " with stylesheet "
                    + stylesheet, e);
        }
        return Collections.singletonList(outputFile);
    }

    /**
     * Describes a transformation failure by its innermost cause, where Xalan puts the reason, and by the
     * innermost location it names.
     *
     * @param exception the failure
     * @return the description
     */
    private static String describe(TransformerException exception) {
        String location = null;
        Throwable cause = exception;
        while (true) {
            if (cause instanceof TransformerException && ((TransformerException) cause).getLocator() != null) {
                location = ((TransformerException) cause).getLocationAsString().replaceFirst("^[;\\s]+", "");
            }
            if (cause.getCause() == null || cause.getCause() == cause) {
                break;
            }
            cause = cause.getCause();
        }
        String message = cause.getMessage() != null ? cause.getMessage() : cause.toString();
        return location != null ? message + " (" + location + ")" : message;
    }

    /**
     * Compiles the stylesheet on first use.
     *
     * @return the compiled stylesheet
     * @throws TransformerException if the stylesheet is missing or does not compile
     */
    private synchronized Templates getTemplates() throws TransformerException {
        if (templates == null) {
            if (!stylesheet.isFile()) {
                throw new TransformerException("stylesheet not found");
            }
            TransformerFactory factory = TransformerFactory.newInstance(XALAN_TRANSFORMER_FACTORY, null);
            factory.setErrorListener(errorListener);
            templates = factory.newTemplates(new StreamSource(stylesheet));
        }
        return templates;
    }
}
