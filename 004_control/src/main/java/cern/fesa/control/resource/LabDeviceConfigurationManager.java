/*
 * Loads the LAB timing configuration files once at bean initialisation and answers accelerator,
 * accelerator zone and timing domain lookups from them. afterPropertiesSet fills up to five model
 * fields from three files found through the injected LabResourceLocator. Each load has its own
 * try/catch, so a missing or unreadable file leaves only its own fields null. The legacy
 * TimingConfiguration.xml and the WR V1 file feed the accelerator and timing domain lookups, while
 * accelerator zones come from TimingConfigurationWR.xml. The query methods check which fields are
 * set and otherwise fall back to an empty set, null or an empty string.
 */
package cern.fesa.control.resource;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.AcceleratorZones;
import cern.fesa.model.xml.Accelerators;
import cern.fesa.model.xml.TimingConfiguration;
import cern.fesa.model.xml.TimingConfigurationWhiteRabbitBasedTiming;
import cern.fesa.model.xml.TimingConfigurationWhiteRabbitBasedTimingV1;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * LAB implementation of the {@link DeviceConfigurationManager}.
 */
public class LabDeviceConfigurationManager implements DeviceConfigurationManager, InitializingBean {
	private static final Logger LOGGER = LoggerFactory.getLogger(LabDeviceConfigurationManager.class);
	/**
	 * Must be injected through setResourceLocator before afterPropertiesSet, which Spring calls on
	 * an InitializingBean after its properties are set. If it is missing, each load fails inside
	 * its catch and only logs an error.
	 */
	private LabResourceLocator resourceLocator;
	private static final String TIMING_CONF_FILE = "TimingConfiguration.xml";
        private static final String TIMING_CONF_WHITE_RABBIT_FILE_V1 = "TimingConfigurationWR_V1.xml";
        private static final String TIMING_CONF_WHITE_RABBIT_FILE = "TimingConfigurationWR.xml";
        /**
         * Separator in timing domain strings; only the text before it is used as the domain for
         * the WR V1 zone lookup.
         */
        private static final String HASH_TAG = "#";
        private static final String NONE_TAG = "NONE";
	/**
	 * Built from the legacy TimingConfiguration document and read only by getTimingDomain.
	 */
	private Accelerators accelerators;
	private AcceleratorZones acceleratorZones;
	private TimingConfiguration timingConfiguration;
        private TimingConfigurationWhiteRabbitBasedTiming timingConfigurationWR;
        private TimingConfigurationWhiteRabbitBasedTimingV1 timingConfigurationWR_V1;

	/**
	 * Initializes the bean with the injected reference to the
	 * {@link LabResourceLocator} instance.
	 */
	public void setResourceLocator(LabResourceLocator resourceLocator) {
		this.resourceLocator = resourceLocator;
	}

         /**
	 * Returns the accelerators of the legacy timing configuration together
	 * with those of the WR based timing configuration V1.
	 */
	@Override
	public SortedSet<String> getAccelerators(String timingDomain) {
            // Starts from the legacy accelerators and adds the WR V1 ones into that same set, so a
            // name present in both appears once. The result is null only when neither
            // configuration was loaded, and an empty set if either lookup throws FesaException.
            try {                 
                SortedSet<String> accs = null;
             
                if (timingConfiguration != null) {
                    accs = timingConfiguration.getAccelerators();
                } 
                
                if (timingConfigurationWR_V1 != null) {
                    if (accs != null) {
                       accs.addAll(timingConfigurationWR_V1.getAccelerators());
                    } else {
                        accs = timingConfigurationWR_V1.getAccelerators();
                    }      
                }
                
                if (accs == null) {
                    return null;
                } else {
                    return accs;
                }
            } catch (FesaException e) {
                return new TreeSet<String>();
            }
	}
        
        
	/**
	 * Answers from the zones read from the WR based file, returning an empty set when that file
	 * was not loaded or the lookup throws.
	 */
	@Override
	public SortedSet<String> getAcceleratorZones(String acceleratorName) {
            try {
                return acceleratorZones == null ? new TreeSet<String>() : acceleratorZones.getAcceleratorZoneNames(acceleratorName);
            } catch (FesaException e) {
                return new TreeSet<String>();
            }
	}
        
        /**
         * To be used for WR Based timing
         */
	public SortedSet<String> getAcceleratorZones(String acceleratorName, String timingDomain) {
            try {   
                // Needs the V1 configuration and a '#' in the domain, otherwise an empty set is
                // returned. For example, A#7 splits into A and 7, and zones are looked up for
                // accelerator and domain A.
                if (timingConfigurationWR_V1 != null && timingDomain.contains(LabDeviceConfigurationManager.HASH_TAG)) {
                    String[] td = timingDomain.split(LabDeviceConfigurationManager.HASH_TAG);
                    // Guards a domain made only of separators, such as #, which split turns into
                    // an empty array.
                    if (td.length > 0) {
                        LOGGER.trace("Get accelerators for timing domain {}.", td[0]);
                        return timingConfigurationWR_V1.getZonesPerAccelerator(acceleratorName, td[0]);
                    }                       
                }
            } catch (FesaException e) {
                return new TreeSet<String>();
            }
            
            return new TreeSet<String>(); 
	}
        
        /**
         * Gives an empty string for every FEC name.
         */
        public String getFecTimingNetwork(String fecName) {
            return "";
        }
	
        /**
         * Initializes the bean by reading the timing configuration file which is
         * used to lookup the accelerators and timing domains.
         * Can handle legacy configuration as well as new ones.
         * 
         * @throws Exception
         */
	public void afterPropertiesSet() throws Exception {
		// Read accelerator zones from white rabbit based timing configuration 
		// into device configuration manager
		try {
                    // The same WR file is read a second time further down to build
                    // timingConfigurationWR.
                    File confFile = resourceLocator.getTimingConfigWRResource(TIMING_CONF_WHITE_RABBIT_FILE);
                    if (confFile.exists()) {
                        acceleratorZones = new AcceleratorZones(XmlUtils.buildDocument(confFile));
                    } else {
                        LOGGER.trace("Could not read accelerator zones from WR based timing configuration file: {}");            
                    }
		} catch (Exception e) {			
			LOGGER.error("Could not read accelerator zones from WR based timing configuration file: {}", e.getMessage());
		} 
                
		// Read legacy timing configuration into device configuration manager
		try {
                    File confFile = resourceLocator.getConfigurationResource(TIMING_CONF_FILE);
                    if (confFile.exists()) {
                        timingConfiguration = new TimingConfiguration(XmlUtils.buildDocument(confFile));
                        // Built from the document just loaded, so accelerators can only be set
                        // when timingConfiguration is. If this constructor throws,
                        // timingConfiguration stays set while accelerators stays null.
                        accelerators = new Accelerators(timingConfiguration.getXmlDocument());
                    } else {
                        LOGGER.trace("Could not read timing configuration file: {}");
                    }
		} catch (Exception e) {			
			LOGGER.error("Could not read timing configuration file: {}", e.getMessage());
		}    
           
                // Read white rabbit timing configuration into device configuration manager
                try {	  
                     File confFile = resourceLocator.getTimingConfigWRResource(TIMING_CONF_WHITE_RABBIT_FILE);
                     if (confFile.exists()) {
                        timingConfigurationWR = new TimingConfigurationWhiteRabbitBasedTiming(XmlUtils.buildDocument(confFile));
                    } else {
                        LOGGER.trace("Could not read WR based timing configuration file: {}");
                    }
                 
                } catch (Exception e) {			
			LOGGER.error("Could not read WR based timing configuration file: {}", e.getMessage());
		}  
                 
                // Read white rabbit timing configuration V1 into device configuration manager
               try {	
                    File confFile = resourceLocator.getTimingConfigWRResource(TIMING_CONF_WHITE_RABBIT_FILE_V1);
                    if (confFile.exists()) {		
                        // This V1 model drives getTimingDomains, the timing-domain overload of
                        // getAcceleratorZones, and the second half of getAccelerators.
                        timingConfigurationWR_V1 = new TimingConfigurationWhiteRabbitBasedTimingV1(XmlUtils.buildDocument(confFile));
                    } else {
                        LOGGER.trace("Could not read WR based timing configuration file V1: {}", confFile.getAbsolutePath());
                    }    
                } catch (Exception e) {			
			LOGGER.error("Could not read WR based timing configuration file V1: {}", e.getMessage());
		}                 
        }

	/**
	 * Answers from the legacy configuration only, returning null when it was not loaded or the
	 * lookup throws.
	 */
	public String getTimingDomain(String accelerator) {
		try {
			return accelerators == null ? null : accelerators.getTimingDomain(accelerator);
		} catch (FesaException e) {
			LOGGER.error("Error reading or processing accelerators file", e);
			return null;
		}
	}

	/**
	 * A missing V1 configuration yields an empty set, but a FesaException yields null, unlike the
	 * other set-returning lookups.
	 */
	public SortedSet<String> getTimingDomains(String accelerator) {
            try {
                    return timingConfigurationWR_V1 == null ? new TreeSet<String>() : timingConfigurationWR_V1.getTimingDomainsInclCode(accelerator);
            } catch (FesaException e) {
                    LOGGER.error("Error reading or processing WR based timing configuration file V1 {}", e);
                    return null;
            }
	}
        
        public SortedSet<String> getTimingFields(String timingDomain) {
            return null;
	}
        

        public List<String> getFecNames() {
            return null;
        }
}
