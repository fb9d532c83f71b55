package cern.fesa.control.generation;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The code generation phases of a code generator, read from its configuration file:
 *
 * <pre>
 * &lt;code-generation-config&gt;
 *   &lt;phase name="TOP_CODE"&gt;
 *     &lt;xsl stylesheet="classes/Makefile.xslt" output="Makefile" overwrite="false" parameters="className fesaVersion"/&gt;
 *     &lt;python script="py/gen.py" output="${className}.*\.h" controllers="a b" overwrite="true" condition="xpath" parameters="p1 p2"/&gt;
 *   &lt;/phase&gt;
 * &lt;/code-generation-config&gt;
 * </pre>
 *
 * A phase runs its generators in the order of the file: <code>&lt;xsl&gt;</code> makes an {@link XslGenerator},
 * <code>&lt;python&gt;</code> a {@link PythonGenerator}. The <code>stylesheet</code> and <code>script</code> paths
 * are relative to the folder of the configuration file; <code>parameters</code> and <code>controllers</code> are
 * whitespace separated lists; <code>overwrite</code> defaults to <code>true</code>; <code>condition</code> (python
 * only) is an XPath expression evaluated on the node given to the phase. The version and standalone kind of a
 * configuration change nothing in how it is read and run.
 */
public class GeneratorConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(GeneratorConfiguration.class);

    /** The configuration file */
    private final File configFile;

    /** The generators of each phase, by phase name */
    private final Map<String, List<Generator>> phases = new HashMap<>();

    /**
     * Reads the configuration of the code generation of a FESA version.
     *
     * @param configXml the configuration file
     * @param fesaVersion the FESA version
     * @throws FesaException if the file cannot be read
     */
    public GeneratorConfiguration(File configXml, Version fesaVersion) throws FesaException {
        this(configXml, fesaVersion, false);
    }

    /**
     * Reads a code generation configuration.
     *
     * @param configXml the configuration file
     * @param version the version of the code generation (the FESA version, or the version of the standalone
     *            code generator)
     * @param standalone whether the file belongs to a standalone code generator
     * @throws FesaException if the file cannot be read
     */
    public GeneratorConfiguration(File configXml, Version version, boolean standalone) throws FesaException {
        this.configFile = configXml;
        LOGGER.debug("Reading code generation configuration {} (version {}, standalone {})", configXml, version,
                standalone);
        Element root;
        try {
            root = XmlUtils.buildDocument(configXml).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new FesaException("Cannot read the code generation configuration " + configXml, e);
        }
        File baseDirectory = configXml.getAbsoluteFile().getParentFile();
        for (Element phase : XmlUtils.getChildElements(root, "phase")) {
            List<Generator> generators = new ArrayList<>();
            for (Element generator : XmlUtils.getChildElements(phase, "*")) {
                if (generator.getTagName().equals("xsl")) {
                    generators.add(new XslGenerator(new File(baseDirectory, generator.getAttribute("stylesheet")),
                            generator.getAttribute("output"), isOverwrite(generator), getList(generator, "parameters")));
                } else {
                    generators.add(new PythonGenerator(new File(baseDirectory, generator.getAttribute("script")),
                            getOptional(generator, "output"), getList(generator, "controllers"), isOverwrite(generator),
                            getOptional(generator, "condition"), getList(generator, "parameters"),
                            ResourceLocator.getInstance().getPythonGeneratorContext()));
                }
            }
            phases.put(phase.getAttribute("name"), generators);
        }
    }

    /**
     * Runs the generators of a phase.
     *
     * @param phase the name of the phase
     * @param source the source document
     * @param outputDirectory the directory to generate into
     * @param parameters the values of the generation parameters, by name; may be <code>null</code>
     * @return the files the generators of the phase are responsible for; empty if the configuration has no
     *         such phase
     * @throws FesaException if a generator fails
     */
    public List<File> generatePhase(String phase, File source, File outputDirectory, Map<String, String> parameters)
            throws FesaException {
        return generatePhase(phase, source, outputDirectory, parameters, null);
    }

    /**
     * Runs the generators of a phase whose condition holds on a node.
     *
     * @param phase the name of the phase
     * @param source the source document
     * @param outputDirectory the directory to generate into
     * @param parameters the values of the generation parameters, by name; may be <code>null</code>
     * @param checkCond the node the conditions of the generators are evaluated on, <code>null</code> to run
     *            them all
     * @return the files the generators of the phase are responsible for; empty if the configuration has no
     *         such phase
     * @throws FesaException if a generator fails
     */
    public List<File> generatePhase(String phase, File source, File outputDirectory, Map<String, String> parameters,
            Node checkCond) throws FesaException {
        List<File> files = new ArrayList<>();
        List<Generator> generators = phases.get(phase);
        if (generators == null) {
            LOGGER.debug("No phase {} in {}", phase, configFile);
            return files;
        }
        Map<String, String> values = parameters != null ? parameters : new HashMap<String, String>();
        LOGGER.debug("Phase {}: {} into {}", phase, source, outputDirectory);
        for (Generator generator : generators) {
            try {
                files.addAll(generator.generate(source, outputDirectory, values, checkCond));
            } catch (FesaException e) {
                throw new FesaException("Phase " + phase + " of " + configFile + " failed on " + source
                        + (e.getMessage() == null || e.getMessage().isEmpty() ? "" : ": " + e.getMessage()), e);
            }
        }
        return files;
    }

    private static boolean isOverwrite(Element generator) {
        return !"false".equals(generator.getAttribute("overwrite"));
    }

    private static String getOptional(Element element, String attribute) {
        String value = element.getAttribute(attribute).trim();
        return value.isEmpty() ? null : value;
    }

    private static List<String> getList(Element element, String attribute) {
        String value = element.getAttribute(attribute).trim();
        return value.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(value.split("\\s+")));
    }
}
