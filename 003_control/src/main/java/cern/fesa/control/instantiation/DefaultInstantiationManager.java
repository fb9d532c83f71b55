/*
 * Creates FEC test folders and instance files for a deploy unit, and upgrades existing instance
 * files to their schema. A new instance is either rebuilt from a base instance that passed
 * validation or generated as a minimal skeleton from the FEC's instantiation schema by the jlibs
 * XSPromoter set up in the constructor. Deploy-unit, server, FEC and global device names are then
 * filled in before it is written as a .instance file. promoteInstance backs the file up, rewrites
 * it through the same promoter and validates the result.
 */
package cern.fesa.control.instantiation;

import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.time.TimeUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;

import jlibs.xml.sax.XMLDocument;
import jlibs.xml.xsd.XSConfiguration;
import jlibs.xml.xsd.XSParser;
import jlibs.xml.xsd.XSPromoter;

import org.apache.xerces.xs.XSModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DefaultInstantiationManager implements InstantiationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultInstantiationManager.class);

    /**
     * The schema sits in generated/xml of the project and is named after the FEC folder, so FEC
     * folder "fec1" gives fec1-InstantiationSchemaFEC.xsd.
     */
    private static final String INSTANCE_SCHEMA_EXTENSION = "-InstantiationSchemaFEC.xsd";

    /**
     * Static, so one Validator is shared by every instance of this class and its subclasses.
     */
    protected static final Validator VALIDATOR = new Validator();

    /**
     * Asks for the Xalan implementation by class name; the factory throws a
     * TransformerFactoryConfigurationError if that class is not on the classpath.
     */
    protected final TransformerFactory transformerFactory = TransformerFactory.newInstance("org.apache.xalan.processor.TransformerFactoryImpl", null);

    protected final XSPromoter xsPromoter;

    /**
     * Configures a minimal, repeatable skeleton: fixed attributes only, no optional attributes or
     * elements, exactly one element and one list item per occurrence, and no random values, so the
     * same schema always yields the same skeleton.
     */
    public DefaultInstantiationManager() {
        XSConfiguration configuration = new XSConfiguration();
        configuration.showContentModel = false;
        configuration.generateFixedAttributes = true;
        configuration.generateOptionalAttributes = false;
        configuration.generateOptionalElements = false;
        configuration.randomizeValues = false;
        configuration.minimumElementsGenerated = 1;
        configuration.maximumElementsGenerated = 1;
        configuration.minimumListItemsGenerated = 1;
        configuration.maximumListItemsGenerated = 1;
        xsPromoter = new XSPromoter(configuration);
    }

    @Override
    public File createFec(FesaDocument deployUnit, String fecName, Map<String, String> fecConfigs) throws FesaException {
        LOGGER.debug("Create FEC {} for deploy-unit {}", fecName, deployUnit.getName());

        File srcFolder = deployUnit.getParentFile();

        File fecFolder = new File(srcFolder, "test" + File.separator + fecName);
        if (!fecFolder.exists()) {
            fecFolder.mkdirs();
            // Passing false as ownerOnly makes the folder writable for all users, not only its
            // owner.
            fecFolder.setWritable(true, false);

        }
        return fecFolder;
    }

    @Override
    public FesaDocument createInstance(FesaDocument deployUnit, File fecFolder, String instanceName, FesaDocument baseInstance) throws FesaException {
        File projectRoot = deployUnit.getProjectPath();

        File schemaFile = new File(projectRoot, "generated" + File.separator + "xml" + File.separator + fecFolder.getName() + INSTANCE_SCHEMA_EXTENSION);
        try {
            InstantiationClass instance;
            if (baseInstance != null) {
                if (!baseInstance.isInstantiationClass()) {
                    throw new FesaException("Base file " + baseInstance.getAbsolutePath() + " is not an instance file");
                }
                // Any validation error rejects the base file before it is used.
                if (Validator.containsError(VALIDATOR.validate(baseInstance, false))) {
                    throw new FesaException("Base file " + baseInstance.getAbsolutePath() + " is not valid");
                }
                instance = new InstantiationClass(XmlUtils.buildDocument(baseInstance));
            } else {
                instance = createInstanceSkeleton(schemaFile);
            }
            instance.setSchema(schemaFile);

            String duName = projectRoot.getName();
            String fecName = fecFolder.getName();
            instance.setDeployUnitName(duName);
            // The server name joins the project directory name and the FEC folder name, e.g. "du1"
            // and "fec1" give "du1.fec1".
            instance.setServerName(duName + "." + fecName);
            // A failure here is only logged and the instance is still written without these
            // optional fields.
            try {
                // feclist is an optional arg and may not be present.
                instance.setFecName(fecName);

                // Timestamp is optional and may not be present
                instance.setTimestamp(TimeUtils.getTime());
            } catch (FesaException ex) {
                LOGGER.info("Could not set FEC name or timestamp in instance file");
            }

            List<String> classNames = instance.getClassNames();
            for (String className : classNames) {
                // The global device name is deterministic for a class, deploy unit and FEC.
                // Integer.toHexString treats the hash as unsigned, so a hash of -1 gives
                // "GD_FFFFFFFF".
                int hash = (className + duName + fecName).hashCode();
                instance.setClassGlobalDeviceName(className, "GD_" + Integer.toHexString(hash).toUpperCase());
            }
            if (baseInstance != null) {
                // remove auto IDs taken over from the base instance and rename its devices
                List<Element> allDevices = instance.getAllDeviceElements();
                for (Element device : allDevices) {
                    if (device.hasAttribute("ID")) {
                        device.removeAttribute("ID");
                    }
                }
                List<Element> devices = instance.getDeviceInstanceElements(null);
                for (Element device : devices) {
                    // A device "dev1" becomes "dev1_new"; an instance built from that one again
                    // would get "dev1_new_new".
                    String newName = device.getAttribute("name") + "_new";
                    device.setAttribute("name", newName);
                }
            }

            FesaDocument fesaDocument = new FesaDocument(fecFolder, instanceName + ".instance");
            fesaDocument.write(instance);
            return fesaDocument;
        } catch (FesaException e) {
            throw e;
        } catch (Exception e) {
            throw new FesaException("Error while creating new instantiation class", e);
        }
    }

    @Override
    public void promoteInstance(FesaDocument instanceFile) throws FesaException {
        try {
            File backup = new File(instanceFile.getParentFile(), instanceFile.getName() + ".backup");
            // The copy is made before anything is written, and it replaces any earlier .backup, so
            // it always holds the file as it was before this promotion.
            Files.copy(instanceFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);

            // The cast requires the file to contain an instantiation class, otherwise the
            // ClassCastException is wrapped below.
            InstantiationClass oldInstance = (InstantiationClass) instanceFile.read();
            File schemaFile = oldInstance.getSchema();
            InstantiationClass newInstance = promote(oldInstance, schemaFile);
            // The promoted document is freshly generated, so the schema reference from the old
            // file is set on it again.
            newInstance.setSchema(schemaFile);
            instanceFile.write(newInstance);
            // read back the written file before validating it
            instanceFile.read();
            Validator validator = new Validator();
            validator.validate(instanceFile, true);
        } catch (Exception e) {
            throw new FesaException("Error while promoting instantiation class " + instanceFile.getName(), e);
        }
    }

    /**
     * Generates a sample document whose root element is "instantiation-unit" from the parsed
     * schema, using the constructor's minimal settings.
     */
    private InstantiationClass createInstanceSkeleton(File schemaFile) throws TransformerConfigurationException, ParserConfigurationException {

        XSModel xsModel = new XSParser().parse(schemaFile.toURI().toString());
        DOMResult result = new DOMResult();
        xsPromoter.generate(xsModel, new QName("instantiation-unit"), new XMLDocument(result, false, 0, "UTF-8"));
        Node root = result.getNode();
        Document d = null;
        // The DOMResult node may not be a Document; in that case XmlUtils builds one around it so
        // InstantiationClass always receives a Document.
        if (root instanceof Document) {
            d = (Document) root;
        } else {
            d = XmlUtils.buildDocument(root);
        }

        return new InstantiationClass(d);
    }

    /**
     * Same steps as createInstanceSkeleton, except that the old instance's XML document goes to
     * xsPromoter.promote instead of generating from the root element.
     */
    private InstantiationClass promote(InstantiationClass oldInstantiationClass, File schemaFile) throws TransformerConfigurationException, ParserConfigurationException {
        XSModel xsModel = new XSParser().parse(schemaFile.toURI().toString());
        DOMResult result = new DOMResult();
        xsPromoter.promote(xsModel, oldInstantiationClass.getXmlDocument(), new XMLDocument(result, false, 0, "UTF-8"));

        Node root = result.getNode();
        Document d = null;
        if (root instanceof Document) {
            d = (Document) root;
        } else {
            d = XmlUtils.buildDocument(root);
        }

        return new InstantiationClass(d);
    }

    @Override
    public Map<String, String[]> getFecConfigs() {
        return Collections.emptyMap();
    }

}
