package cern.fesa.control.generation;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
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
 * only) is an XPath expression evaluated on the node given to the phase.
 */
public class GeneratorConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(GeneratorConfiguration.class);

    private static final String ROOT_ELEMENT = "code-generation-config";
    private static final String PHASE_ELEMENT = "phase";
    private static final String XSL_ELEMENT = "xsl";
    private static final String PYTHON_ELEMENT = "python";

    private static final String NAME_ATTRIBUTE = "name";
    private static final String STYLESHEET_ATTRIBUTE = "stylesheet";
    private static final String SCRIPT_ATTRIBUTE = "script";
    private static final String OUTPUT_ATTRIBUTE = "output";
    private static final String OVERWRITE_ATTRIBUTE = "overwrite";
    private static final String PARAMETERS_ATTRIBUTE = "parameters";
    private static final String CONTROLLERS_ATTRIBUTE = "controllers";
    private static final String CONDITION_ATTRIBUTE = "condition";

    /** The configuration file */
    private final File configFile;

    /** The version of the code generation the file belongs to */
    private final Version version;

    /** Whether the file belongs to a standalone code generator */
    private final boolean standalone;

    /** The generators of each phase, by phase name */
    private final Map<String, List<Generator>> phases = new HashMap<>();

    /** Context passed to the python generators, read when the first one is met */
    private String pythonContext;
    private boolean pythonContextRead;

    /**
     * Reads the configuration of the code generation of a FESA version.
     *
     * @param configXml the configuration file
     * @param fesaVersion the FESA version
     * @throws FesaException if the file is missing or malformed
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
     * @param standalone whether the file belongs to a standalone code generator; it is recorded only, the file
     *            is read and run in the same way
     * @throws FesaException if the file is missing or malformed
     */
    public GeneratorConfiguration(File configXml, Version version, boolean standalone) throws FesaException {
        this.configFile = configXml;
        this.version = version;
        this.standalone = standalone;
        read();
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
        Map<String, String> values = parameters != null ? parameters : Collections.<String, String> emptyMap();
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

    private void read() throws FesaException {
        if (configFile == null || !configFile.isFile()) {
            throw new FesaException("Code generation configuration " + configFile + " not found");
        }
        Document document;
        try {
            document = XmlUtils.buildDocument(configFile);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new FesaException("Cannot read the code generation configuration " + configFile + ": "
                    + e.getMessage(), e);
        }
        Element root = document.getDocumentElement();
        if (!ROOT_ELEMENT.equals(root.getTagName())) {
            throw malformed("the root element is <" + root.getTagName() + ">, not <" + ROOT_ELEMENT + ">");
        }
        File baseDirectory = configFile.getAbsoluteFile().getParentFile();
        for (Element phaseElement : getChildElements(root)) {
            if (!PHASE_ELEMENT.equals(phaseElement.getTagName())) {
                throw malformed("unexpected element <" + phaseElement.getTagName() + ">");
            }
            String phase = phaseElement.getAttribute(NAME_ATTRIBUTE).trim();
            if (phase.isEmpty()) {
                throw malformed("a phase has no name");
            }
            if (phases.containsKey(phase)) {
                throw malformed("phase " + phase + " is defined twice");
            }
            List<Generator> generators = new ArrayList<>();
            for (Element generatorElement : getChildElements(phaseElement)) {
                generators.add(newGenerator(generatorElement, phase, baseDirectory));
            }
            phases.put(phase, generators);
        }
        LOGGER.debug("Read {} phases from {} (version {}{})", phases.size(), configFile, version,
                standalone ? ", standalone" : "");
    }

    private Generator newGenerator(Element element, String phase, File baseDirectory) throws FesaException {
        String tag = element.getTagName();
        boolean overwrite = getOverwrite(element, phase);
        List<String> parameterNames = getList(element, PARAMETERS_ATTRIBUTE);
        if (XSL_ELEMENT.equals(tag)) {
            File stylesheet = resolve(baseDirectory, getRequired(element, STYLESHEET_ATTRIBUTE, phase));
            String output = getRequired(element, OUTPUT_ATTRIBUTE, phase);
            if (element.hasAttribute(CONDITION_ATTRIBUTE)) {
                LOGGER.warn("{}: the condition of stylesheet {} in phase {} is ignored", configFile,
                        stylesheet.getName(), phase);
            }
            return new XslGenerator(stylesheet, output, overwrite, parameterNames);
        }
        if (PYTHON_ELEMENT.equals(tag)) {
            File script = resolve(baseDirectory, getRequired(element, SCRIPT_ATTRIBUTE, phase));
            return new PythonGenerator(script, getOptional(element, OUTPUT_ATTRIBUTE),
                    getList(element, CONTROLLERS_ATTRIBUTE), overwrite, getOptional(element, CONDITION_ATTRIBUTE),
                    parameterNames, getPythonContext());
        }
        throw malformed("unknown generator <" + tag + "> in phase " + phase);
    }

    private String getPythonContext() {
        if (!pythonContextRead) {
            String context = ResourceLocator.getInstance().getPythonGeneratorContext();
            pythonContext = context == null || context.trim().isEmpty() ? null : context.trim();
            pythonContextRead = true;
        }
        return pythonContext;
    }

    private boolean getOverwrite(Element element, String phase) throws FesaException {
        String value = getOptional(element, OVERWRITE_ATTRIBUTE);
        if (value == null || value.equals("true")) {
            return true;
        }
        if (value.equals("false")) {
            return false;
        }
        throw malformed("overwrite=\"" + value + "\" in phase " + phase + " is neither true nor false");
    }

    private String getRequired(Element element, String attribute, String phase) throws FesaException {
        String value = getOptional(element, attribute);
        if (value == null) {
            throw malformed("a <" + element.getTagName() + "> of phase " + phase + " has no " + attribute);
        }
        return value;
    }

    private static String getOptional(Element element, String attribute) {
        String value = element.getAttribute(attribute).trim();
        return value.isEmpty() ? null : value;
    }

    private static List<String> getList(Element element, String attribute) {
        String value = getOptional(element, attribute);
        if (value == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(value.split("\\s+")));
    }

    private static File resolve(File baseDirectory, String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(baseDirectory, path);
    }

    private static List<Element> getChildElements(Element parent) {
        List<Element> elements = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) children.item(i));
            }
        }
        return elements;
    }

    private FesaException malformed(String reason) {
        return new FesaException("Malformed code generation configuration " + configFile + ": " + reason);
    }
}
