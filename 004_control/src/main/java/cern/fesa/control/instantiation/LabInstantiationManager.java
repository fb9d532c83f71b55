/*
 * Extends the default FEC instantiation so that each newly set up FEC folder also gets a timing
 * XML file. When the timing network is NONE, it also gets a timing simulation config copied into
 * the deploy unit's test folder. createFec lets the superclass build the folder first. It then
 * generates the timing file by applying an XSLT stylesheet to the deploy unit document, stamps the
 * chosen timing network into the result and writes it back. getFecConfigs advertises the one FEC
 * parameter handled here and its allowed values.
 */
package cern.fesa.control.instantiation;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.FecTiming;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.string.StringUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extension of the {@link DefaultInstantiationManager} for LAB.
 * <p>
 * For each FEC, it also creates a XML document containing all the data
 * regarding the Timing System associated to the FEC.
 * </p>
 * 
 */
public class LabInstantiationManager extends DefaultInstantiationManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabInstantiationManager.class);

	private static final String TIMING_FILE_EXTENSION = "Timing.xml";
	private static final String FEC_NAME_PARAM = "FEC-NAME";
	public static final String FEC_GENERATOR_FILE = "lab/deployment/FESA_FecTemplate.xslt";
        private static final String TIMING_NETWORK = "Timing network";
        /**
         * Index 0 (SIS) is the default network when the caller supplies none, and index 4 (NONE)
         * is the value that triggers copying the timing simulation config.
         */
        private static final String[] TIMING_NETWORK_VALUES = new String[]{"SIS", "ESR", "UNI", "FAIR", "NONE"};
        private static final String INSTANCE_SCHEMA_EXTENSION = "-InstantiationSchemaFEC.xsd";

        private static final String GLOBAL_DEVICE_NAME_PREFIX = "GD";
        
        /**
         * Name of the placeholder in SIM_TIMING_FILE_TEMPLATE that is filled with the deploy
         * unit's FESA version.
         */
        private static String RELEASE_PARAMETER = "FESA_RELEASE";
        private static String SIM_TIMING_FILE_TEMPLATE = "/${FESA_RELEASE}/fesa-model-gsi/xml/templates/TimingSimulationConfigTemplate.xml";
        
	/**
	 * FEC-deployUnit instantiation.
	 * 
	 * @param deployUnit
	 * @param fecName
	 * @param fecConfigs Map of fec parameter (key = name, value = property as string, structured string). 
         * May contain "Timing network".
	 */
        @Override
	public File createFec(FesaDocument deployUnit, String fecName, Map<String, String> fecConfigs) throws FesaException {

		// Invoke default FEC creation
		File fecFolder = super.createFec(deployUnit, fecName, fecConfigs);

                // The timing file is named after the FEC, so a FEC named fec01 gets
                // fec01Timing.xml inside its folder.
                File timingFile = new File(fecFolder, fecName + LabInstantiationManager.TIMING_FILE_EXTENSION);
                       
		// Stays empty when the timing file already exists, so a later createFec for the same FEC
		// neither regenerates the timing file nor copies the simulation config again.
		String timingNetwork = "";
		try {	
                    if (!timingFile.exists()) {
                    // Create the FEC initialized with default values
                    File xslt = ResourceLocator.getInstance().getCodegenCoreResource(FEC_GENERATOR_FILE, deployUnit.read().getFesaVersion(), ResourceLocator.ResourceType.XML);
                    // The stylesheet receives the FEC name as its FEC-NAME parameter and is
                    // applied to the deploy unit document with its XIncludes resolved. The output
                    // becomes the initial timing file.
                    Transformer transformer = transformerFactory.newTransformer(new StreamSource(xslt));
                    transformer.setParameter(FEC_NAME_PARAM, fecName);
                    transformer.transform(new DOMSource(XmlUtils.buildXIncludeDocument(deployUnit)),
                                    new StreamResult(timingFile));

                    timingNetwork = TIMING_NETWORK_VALUES[0];

                    // Set the Timing network parameter in XML file
                    if (fecConfigs.containsKey(TIMING_NETWORK)) {
                            // A caller-supplied value replaces the SIS default exactly as given
                            // and is not checked against TIMING_NETWORK_VALUES.
                            timingNetwork = fecConfigs.get(TIMING_NETWORK);                            
                    }
                    
                    // Add timing network name into the timing file
                    FecTiming fecTiming = new FecTiming(XmlUtils.buildDocument(timingFile));
                    // The freshly generated file is parsed again so the network can be set through
                    // FecTiming, then written back over the same file.
                    fecTiming.setTimingNetwork(timingNetwork);
                    XmlUtils.writeDocument(timingFile, fecTiming.getXmlDocument());

                } 

                // If the timing network is NONE, a timing simulation config file is created
                if (timingNetwork.equals(TIMING_NETWORK_VALUES[4])) {
                    // Reached only for NONE right after a fresh timing file is written. The source
                    // is the framework location followed by the template path, with FESA_RELEASE
                    // filled from the deploy unit's version. The target is <deploy unit
                    // parent>/test/<fecName>/TimingSimulationConfig.xml.
                    ResourceLocator rl = ServiceLocator.getService(ResourceLocator.class);
                    String xmlResources = rl.getFrameworkLocation();
                    
                    // copy the timing simulation config template into the test folder
                    LOGGER.trace("LabInstantiationManager.createFec() create timing simulation config file");
                    HashMap<String, String> parameters = new HashMap<>();
                    FesaEntity entity =  deployUnit.read();                    
                    // The cast expects the read entity to be a DeployUnit, and a
                    // ClassCastException here is wrapped like every other failure in this block.
                    DeployUnit du = (DeployUnit) entity;
                    parameters.put(RELEASE_PARAMETER, du.getFesaVersion().toString());
                    String ressource = xmlResources;
                    ressource += SIM_TIMING_FILE_TEMPLATE;
                    String tsTemplatePath = StringUtils.replaceParameters(ressource,parameters);
                    String tsConfigPath = deployUnit.getParent() + File.separator + "test" + File.separator + fecName + File.separator;                
                    tsConfigPath += "TimingSimulationConfig.xml";
                    LOGGER.trace("LabInstantiationManager.createFec() copy " + tsTemplatePath + " to " + tsConfigPath);
                    LabUtils.copyFile(tsTemplatePath, tsConfigPath);
                }

                return fecFolder;
                             
            } catch (Exception e) {
                    // Any failure after the superclass call, whether from the XSLT, XML reading or
                    // writing, or the copy, surfaces as one FesaException naming the FEC.
                    // Exceptions from super.createFec are outside the try and propagate as they
                    // are.
                    throw new FesaException("Could not create timing file for " + fecName, e);
            }
	}


        /**
         * Maps the single FEC parameter key to its allowed values, in the order the indexes in
         * createFec rely on. Collections.singletonMap returns an immutable map.
         */
        public Map<String, String[]> getFecConfigs() {
          return Collections.singletonMap(TIMING_NETWORK, TIMING_NETWORK_VALUES);
        }
	
}
