package cern.fesa.control.generation;

import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.string.StringUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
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

    private final File stylesheet;

    private final String outputFileName;

    private final boolean overwrite;

    private final List<String> parameterNames;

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
        this.stylesheet = stylesheet;
        this.outputFileName = outputFileName;
        this.overwrite = overwrite;
        this.parameterNames = parameterNames;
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
        File outputFile = new File(outputDirectory, StringUtils.replaceParameters(outputFileName, parameters));
        if (overwrite || !outputFile.exists()) {
            LOGGER.debug("Generating {} from {} with stylesheet {}", outputFile, source, stylesheet);
            outputDirectory.mkdirs();
            try {
                Transformer transformer = TransformerFactory.newInstance(XALAN_TRANSFORMER_FACTORY, null)
                        .newTransformer(new StreamSource(stylesheet));
                for (String name : parameterNames) {
                    if (parameters != null && parameters.get(name) != null) {
                        transformer.setParameter(name, parameters.get(name));
                    }
                }
                transformer.transform(new StreamSource(source), new StreamResult(outputFile));
            } catch (TransformerException e) {
                throw new FesaException("Cannot generate " + outputFile + " from " + source + " with stylesheet "
                        + stylesheet + ": " + e.getMessageAndLocation(), e);
            }
        }
        return Collections.singletonList(outputFile);
    }
}
