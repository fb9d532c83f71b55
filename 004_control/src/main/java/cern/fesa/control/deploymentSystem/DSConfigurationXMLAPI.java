package cern.fesa.control.deploymentSystem;

import cern.fesa.control.deploymentSystem.helpers.FEC;
import cern.fesa.control.deploymentSystem.helpers.FECconfigResult;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.Objects;

import org.apache.xerces.dom.ElementImpl;
import org.apache.xpath.XPathAPI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers over one deployment-system XML document, which holds two lists under root:
 * deploy-units and FECs. The methods change only the in-memory Document passed in; here the file
 * is only opened, never written. Failures are logged and turned into a sentinel value: null, -1,
 * "" or false.
 */
public class DSConfigurationXMLAPI {
	
	private static final Logger LOGGER =  LoggerFactory.getLogger(DSConfigurationXMLAPI.class);

	/**
	 * Fixed absolute path; readFECconfiguration reads this one file on every call.
	 */
	private final static String DB_FILE = "/common/usr/fesa/binary-repository/db_structure.xml";
			
	private final static String STATE_DEVELOPMENT = "development";
	private final static String STATE_PRODUCTION = "production";
	private final static String STATE_INUSE = "inUse";
	
	private final static String NAME_TAG = "name";
	private final static String VERSION_TAG = "version";
	private final static String STATE_TAG = "state";
	private final static String ID_TAG = "id";
	private final static String TIMESTAMP_TAG = "timestamp";
	private final static String DEPLOY_UNIT_TAG = "deploy-unit";
	private final static String PATH_DEPLOY_UNITS = "//root/deploy-units";
	/**
	 * Built with File.separator, so it reads //root/deploy-units/deploy-unit where the separator
	 * is '/'.
	 */
	private final static String PATH_DEPLOY_UNIT = PATH_DEPLOY_UNITS + File.separator + DEPLOY_UNIT_TAG;
	
	private final static String XPATH_FECS = "//root/FECs";
	private final static String FEC_TAG = "FEC";
	private final static String HOST_NAME_TAG = "hostname";
	private final static String CONFIGURATION_TAG = "configuration";
	private final static String OSIMAGE_TAG = "os-image";
	private final static String TIMING_TAG = "timing";
	private final static String TIMING_FIRMWARE_TAG = "timing_firmware";
	private final static String FESA_TAG = "FESA";
	private final static String ENVIRONMENT_TAG = "environment";
	private final static String DRIVERS_TAG = "drivers";
	private final static String DRIVER_TAG = "driver";
	private final static String USERCOMFORT_TAG = "userComfort";
	private final static String VALUE_ATTR = "value";
	private final static String FESASW_TAG = "FESAsoftware";
	private final static String INFORMATION_TAG = "information";
	private final static String STARTTIME_TAG = "starttime";
	private final static String IDREF_ATTR = "idref";

	/**
	 * Get Document from f
	 */
	public static Document getDocument(File f) {
		// Any parse or IO failure yields null, so callers must check before calling
		// getDocumentElement.
		try {
			return XmlUtils.buildDocument(f);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return null;
	}
	
	/**
	 * Creates an empty file when missing; an empty file has no root element, so getDocument on it
	 * returns null. Returns null only when the file still does not exist after the attempt.
	 */
	public static File getOrCreateInfoFile() {
		File file = new File(DB_FILE);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}
		}
		if (file.exists()) {
			return file;
		}
		return null;
	}
	
	/*
	 * TODO check also DU version and do not override if not needed?
	 */
	public static DSConfigResult insertDeployUnit(Document d, DSDeployUnit du) {
		// The lookup matches name and version only, not state, so an entry stored under another
		// state counts as existing. A new entry gets an id one above the id of the last
		// deploy-unit in document order, not the largest id; e.g. entries with ids 1, 2, 5 give
		// the new one 6. A non-numeric last id or a missing deploy-units element throws and
		// returns null. An unrecognised state returns the result with the document untouched. Name
		// and version go into a double-quoted XPath literal, so they must not contain '"'.
		try {
			
			/*
			 *  for state development:
			 *  	Document should have only one occurrence of each du
			 *
			 *  <deploy-units>
			 *  	<deploy-unit name="EqFESA27" version="11.0.22" id="1" state="development">
			 *  	<deploy-unit name="EqFESA27" version="11.0.23" id="2" state="development">
			 *  	...
			 *  	<deploy-unit name="OtherFESA" version="11.0.1" id="3" state="development">
			 *  </deploy-units>
			 * 
			 */			
			
			// get state
			String state = du.getState();
			// Returned as is when the state matches none of the three branches.
			DSConfigResult dsConfigResult = new DSConfigResult(d, false);			
			Element parent = d.getDocumentElement();	
			
			if (state.equals(STATE_DEVELOPMENT)) {

				// check for 'deploy-unit[@name= $deployUnitName][@version= $deployUnitVersion]'
				Node duNode = XPathAPI.selectSingleNode(parent, PATH_DEPLOY_UNIT 
						+ "[@" + NAME_TAG + "=\"" +du.getName() + "\"]"
						+ "[@" + VERSION_TAG + "=\"" +du.getVersion() + "\"]");

				if (duNode != null) {
					// deploy-unit already exists --> set new timestamp
					Element duElement = (Element) duNode;
					duElement.setAttribute(TIMESTAMP_TAG, du.getTimestamp());
					
					LOGGER.info("Deployment System: deploy-unit information updated.");
					// In development an existing name/version still gets its binary copied again,
					// so rebuilding the same version replaces it; production and inUse set false
					// here.
					dsConfigResult.setCopyBinary(true);
					return dsConfigResult;
				} else {
					// deploy-unit does not exist --> create new one
					Element deployUnitElement = d.createElement(DEPLOY_UNIT_TAG);
					deployUnitElement.setAttribute(NAME_TAG, du.getName());
					deployUnitElement.setAttribute(VERSION_TAG, du.getVersion());
					deployUnitElement.setAttribute(STATE_TAG, state);
					// Provisional; overwritten below by the last id + 1, or by "0" for the first
					// entry.
					deployUnitElement.setAttribute(ID_TAG, String.valueOf(du.getId()));
					deployUnitElement.setAttribute(TIMESTAMP_TAG, du.getTimestamp());
					
					// check id of last deploy-unit (account for deletions)
					NodeList DUs = XPathAPI.selectNodeList(parent, PATH_DEPLOY_UNIT); 
					if (DUs.getLength() > 0) {
						// Only the last iteration does anything; the loop just reaches the final
						// item.
						for (int i = 0; i < DUs.getLength(); i++) {
							Element duElement = (Element) DUs.item(i); 
							// take ID of last element, e.g. length=3 --> idx=2 			
							if (i == DUs.getLength()-1) { 							
								// get id of last deploy-unit and increment
								String ID = duElement.getAttribute(ID_TAG);
								int id = Integer.valueOf(ID);
								id++;
								deployUnitElement.setAttribute(ID_TAG, String.valueOf(id));
								
								// append new deploy-unit to deploy-units-list --> one more added
								duElement.getParentNode().appendChild(deployUnitElement);
								dsConfigResult.setCopyBinary(true);
							}
						}
						return dsConfigResult;
					} else if (DUs.getLength() == 0) { 
						// Must already exist; if it is missing, appendChild throws and the method
						// returns null.
						Node deployUnits = XPathAPI.selectSingleNode(parent, PATH_DEPLOY_UNITS);
						// The first entry of an empty list gets id 0.
						deployUnitElement.setAttribute(ID_TAG, "0");
						deployUnits.appendChild(deployUnitElement);
						dsConfigResult.setCopyBinary(true);
					}
					return dsConfigResult;
				}
			}
		
			else if (state.equals(STATE_PRODUCTION)) {
				
			/*
			 * for state production: here, a deploy-unit can be in production with different versions at the same time
				 *  
			 * <deploy-units>
			 *  	<deploy-unit name="DU1" version="1.3" id="4" state="production">
			 *  	<deploy-unit name="DU1" version="1.4" id="5" state="production">
			 *  	<deploy-unit name="DU2" version="1.0" id="6" state="production">
			 *  	...
			 *  	<deploy-unit name="DU1" version="1.5" id=".." state="production">
			 * </deploy-units>
			 */
								
				// check for 'deploy-unit[@name= $deployUnitName][@version= $deployUnitVersion]'
				Node duNode = XPathAPI.selectSingleNode(parent, PATH_DEPLOY_UNIT 
						+ "[@" +NAME_TAG + "=\"" +du.getName() + "\"]"
						+ "[@" +VERSION_TAG + "=\"" +du.getVersion() + "\"]");

				if (duNode != null) {
					// deploy-unit already exists --> set new timestamp
					Element duElement = (Element) duNode;
					duElement.setAttribute(TIMESTAMP_TAG, du.getTimestamp());
					
					LOGGER.info("Deployment System: deploy-unit information updated.");
					// Unlike development, an already registered production version keeps its
					// binary; only the timestamp moves.
					dsConfigResult.setCopyBinary(false);
					return dsConfigResult;

				} else {
					// deploy-unit does not exist --> create new one
					Element deployUnitElement = d.createElement(DEPLOY_UNIT_TAG);
					deployUnitElement.setAttribute(NAME_TAG, du.getName());
					deployUnitElement.setAttribute(VERSION_TAG, du.getVersion());
					deployUnitElement.setAttribute(STATE_TAG, state);
					deployUnitElement.setAttribute(ID_TAG, String.valueOf(du.getId()));
					deployUnitElement.setAttribute(TIMESTAMP_TAG, du.getTimestamp());
					
					// check id of last deploy-unit (account for deletions)
					NodeList DUs = XPathAPI.selectNodeList(parent, PATH_DEPLOY_UNIT); 
					if (DUs.getLength() > 0) {
						for (int i = 0; i < DUs.getLength(); i++) {
							Element duElement = (Element) DUs.item(i); 
							// take ID of last element, e.g. length=3 --> idx=2 			
							if (i == DUs.getLength()-1) {
								// get id of last deploy-unit and increment
								String ID = duElement.getAttribute(ID_TAG);
								int id = Integer.valueOf(ID);
								id++;
								deployUnitElement.setAttribute(ID_TAG, String.valueOf(id));
								
								// append new deploy-unit to deploy-units-list --> one more added
								duElement.getParentNode().appendChild(deployUnitElement);
								dsConfigResult.setCopyBinary(true);
							}
						}
						return dsConfigResult;
					} else if (DUs.getLength() == 0) { 
						Node deployUnits = XPathAPI.selectSingleNode(parent, PATH_DEPLOY_UNITS);
						deployUnitElement.setAttribute(ID_TAG, "0");
						deployUnits.appendChild(deployUnitElement);
						dsConfigResult.setCopyBinary(true);
					}
					return dsConfigResult;
				}				
			}
			
			else if (state.equals(STATE_INUSE)) {
				
				/*
				 * for state 'inUse':
				 * 
				 * <deploy-units>
				 *  	<deploy-unit name="DU1" version="1.3" id="4" state="inUse">
				 *  	<deploy-unit name="DU1" version="1.4" id="5" state="inUse">
				 *  	<deploy-unit name="DU2" version="1.0" id="6" state="inUse">
				 *  	...
				 *  	<deploy-unit name="DU1" version="1.5" id=".." state="production">
				 * </deploy-units>
				 */
									
					// check for 'deploy-unit[@name= $deployUnitName][@version= $deployUnitVersion]'
					Node duNode = XPathAPI.selectSingleNode(parent, PATH_DEPLOY_UNIT 
							+ "[@" + NAME_TAG + "=\"" +du.getName() + "\"]"
							+ "[@" + VERSION_TAG + "=\"" +du.getVersion() + "\"]");

					// The test is inverted but the outcome matches production: existing entries
					// only get a new timestamp and no copy.
					if (duNode == null) {
						// deploy-unit does not exist --> create new one
						Element deployUnitElement = d.createElement(DEPLOY_UNIT_TAG);
						deployUnitElement.setAttribute(NAME_TAG, du.getName());
						deployUnitElement.setAttribute(VERSION_TAG, du.getVersion());
						deployUnitElement.setAttribute(STATE_TAG, state);
						deployUnitElement.setAttribute(ID_TAG, String.valueOf(du.getId()));
						deployUnitElement.setAttribute(TIMESTAMP_TAG, du.getTimestamp());
						
						// check id of last deploy-unit (account for deletions)
						NodeList DUs = XPathAPI.selectNodeList(parent, PATH_DEPLOY_UNIT); 
						if (DUs.getLength() > 0) {
							for (int i = 0; i < DUs.getLength(); i++) {
								Element duElement = (Element) DUs.item(i); 
								// take ID of last element, e.g. length=3 --> idx=2 			
								if (i == DUs.getLength()-1) {
									// get id of last deploy-unit and increment
									String ID = duElement.getAttribute(ID_TAG);
									int id = Integer.valueOf(ID);
									id++;
									deployUnitElement.setAttribute(ID_TAG, String.valueOf(id));
									
									// append new deploy-unit to deploy-units-list --> one more added
									duElement.getParentNode().appendChild(deployUnitElement);
									dsConfigResult.setCopyBinary(true);
								}
							}
							return dsConfigResult;
						} else if (DUs.getLength() == 0) { 
							Node deployUnits = XPathAPI.selectSingleNode(parent, PATH_DEPLOY_UNITS);
							deployUnitElement.setAttribute(ID_TAG, "0");
							deployUnits.appendChild(deployUnitElement);
							dsConfigResult.setCopyBinary(true);
						}
						return dsConfigResult;
					} else {
						// deploy-unit already exists --> set new timestamp
						Element duElement = (Element) duNode;
						duElement.setAttribute(TIMESTAMP_TAG, du.getTimestamp());
						
						LOGGER.info("Deployment System: deploy-unit information updated.");
						dsConfigResult.setCopyBinary(false);
						return dsConfigResult;
					}				
				}
			return dsConfigResult;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return null;
	}
	
	/**
	 * Unlike the insert lookup, this one also requires the state to match, so the same
	 * name/version under another state yields false. All exceptions, including a null document,
	 * give false without logging.
	 */
	public static boolean deployUnitExists(Document d, DSDeployUnit du) {
		boolean duExists = false;
		try {			
			// get DocumentElement
			Element parent = d.getDocumentElement();
			Node duNode = XPathAPI.selectSingleNode(parent, PATH_DEPLOY_UNIT 
						+ "[@" + NAME_TAG + "=\"" +du.getName() + "\"]"
						+ "[@" + VERSION_TAG + "=\"" +du.getVersion() + "\"]"
						+ "[@" + STATE_TAG + "=\"" +du.getState() + "\"]");
			if (duNode != null) {
				duExists = true;
			}
		} catch (Exception e) {}
		return duExists;
	}
	
	public static boolean fecExists(Document d, String fec) {
		boolean fecExists = false;
		try {			
			// get DocumentElement
			Element parent = d.getDocumentElement();
			Node fecNode = XPathAPI.selectSingleNode(parent, 
					XPATH_FECS +  "/" + FEC_TAG + "[@" + HOST_NAME_TAG + "=\"" + fec + "\"]");
			if (fecNode != null) {
				fecExists = true;
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return fecExists;
	}
	
	/**
	 * Insert FEC configuration into DS configuration file.
	 * @return DSConfigResult
	 */
	public static DSConfigResult insertFECconfiguration(Document d, String fecName, FECconfigResult fc) {
		// Two modes. If the FEC already has a configuration, the value attributes of known
		// children are overwritten in place. Otherwise a complete configuration is built and
		// appended. Either way the returned result is the fresh one created here. A missing FECs
		// element or any null getter on fc makes the method return null.
		try {
			// the DSConfigResult defines, first: if the FEC configuration file needs to be modified [false] and ...
			// second: if a binary needs to be copied to the repository [set by insert DeployUnit()]
			DSConfigResult dsConfigResult = new DSConfigResult(d, false);

			// get DocumentElement
			Element parent = d.getDocumentElement();

			// ------------ FECs --> FEC[fecName] ---------------------------------------------------------
			
			// check for //root/FECs
			Node fecsElement = XPathAPI.selectSingleNode(parent, XPATH_FECS);
				
			// check for fec identified by path= //root/FECs/FEC[@hostname=$fecName]
			Node fecNode = XPathAPI.selectSingleNode(parent, 
					XPATH_FECS +  "/" + FEC_TAG + "[@" + HOST_NAME_TAG + "=\"" + fecName + "\"]");	
			
			// ------------ FECs --> FEC[fecName] --> configuration ---------------------------------------------------------
			
			// check for //root/FECs/FEC[@hostname=$fecName]/configuration
			Node fecConfigNode = XPathAPI.selectSingleNode(parent, 
					XPATH_FECS + "/" + FEC_TAG + "[@" + HOST_NAME_TAG + "=\"" + fecName + "\"]" + "/" + CONFIGURATION_TAG);
				
			// A configuration under the FEC implies the FEC node exists, so fecNode is not null in
			// this branch.
			if (fecConfigNode != null) {
				// configuration exists --> update the values of its children
				if (fecNode.hasChildNodes()) {
					// Walks all children of the FEC, not only configuration, so grandchildren
					// under FESAsoftware or information are also matched by name; their names fall
					// outside the switch.
					NodeList configurationNodes = fecNode.getChildNodes();
					for (int k = 0; k < configurationNodes.getLength(); k++) {
						Node configuration = configurationNodes.item(k);
						
						if (configuration != null && configuration instanceof Node && configuration.hasChildNodes()) {
							NodeList children = configuration.getChildNodes();
							if (children != null) {
								for (int i = 0; i < children.getLength(); i++) {
									Node n = children.item(i);
									String nodeName = n.getNodeName();
									
									// Whitespace text nodes are named "#text" and miss every case,
									// so the Element casts below see only elements.
									switch (nodeName) {
										case TIMING_TAG: 
											if (n.hasAttributes()) {
												NamedNodeMap attr = n.getAttributes();
												if (attr != null) {
													Node an = attr.getNamedItem(VALUE_ATTR);
													an.setNodeValue(fc.getTimingVersion().getTimingVersion());												}
											} else {
												((Element) n).setAttribute(VALUE_ATTR, fc.getTimingVersion().getTimingVersion());
											}						
											break;
											
										case ENVIRONMENT_TAG:
											if (n.hasAttributes()) {
												NamedNodeMap attr = n.getAttributes();
												if (attr != null) {
													Node an = attr.getNamedItem(VALUE_ATTR);
													an.setNodeValue(fc.getState());
												}
											} else {
												((Element) n).setAttribute(VALUE_ATTR, fc.getState());
											}						
											break;
											
										case OSIMAGE_TAG:
											if (n.hasAttributes()) {
												NamedNodeMap attr = n.getAttributes();
												if (attr != null) {
													Node an = attr.getNamedItem(VALUE_ATTR);
													an.setNodeValue(fc.getOsImage().getName());
												}
											} else {
												((Element) n).setAttribute(VALUE_ATTR, fc.getOsImage().getName());
											}						
											break;
											
										case TIMING_FIRMWARE_TAG:
											if (n.hasAttributes()) {
												NamedNodeMap attr = n.getAttributes();
												if (attr != null) {
													Node an = attr.getNamedItem(VALUE_ATTR);
													an.setNodeValue("TODO");
												}
											} else {
												((Element) n).setAttribute(VALUE_ATTR, "TODO");
											}						
											break;
											
										case USERCOMFORT_TAG: 
											if (n.hasAttributes()) {
												NamedNodeMap attr = n.getAttributes();
												if (attr != null) {
													Node an = attr.getNamedItem(VALUE_ATTR);
													an.setNodeValue(fc.getMisc().isValue()? "true" : "false");
												}
											} else {
												((Element) n).setAttribute(VALUE_ATTR, fc.getMisc().isValue()? "true" : "false");
											}						
											break;
											
										case FESA_TAG:
											if (n.hasAttributes()) {
												NamedNodeMap attr = n.getAttributes();
												if (attr != null) {
													Node an = attr.getNamedItem(VALUE_ATTR);
													an.setNodeValue(fc.getFesaVersion().getFESAversion());
												}
											} else {
												((Element) n).setAttribute(VALUE_ATTR, fc.getFesaVersion().getFESAversion());
											}						
											break;
											
										case DRIVERS_TAG:
											// Driver values are read but left unchanged.
											if (n.hasChildNodes())  {
												NodeList driverNodes = n.getChildNodes();
												for (int j = 0; j < driverNodes.getLength(); j++) {
													Node dd = driverNodes.item(j);
													if (dd.hasAttributes()) {
														NamedNodeMap attr = dd.getAttributes();
														if (attr != null) {
															attr.getNamedItem(VALUE_ATTR);
														}
													} 
												}
											}
											break;
										} 
								}				
							}	
						}			
					}			
				}
			
				return dsConfigResult;
			} else {

				/*
				 * Is done for new FECs (fecName does not yet exist) AND for existing FECs (fecName already exists in configuration file but new
				 * configuration is added):
				 * new configuration will be duplicate in configuration file but XPath selectSingleNode etc. always access the first instance of
				 * the first FECs --> hence, duplicates exist but no problem in reading out the existing/valid configuration.
				 */
				Element fecElement = null;
				Element configuration = null;
				// An existing FEC without a configuration is reused rather than created again.
				if (fecNode == null) {
					fecElement =  d.createElement(FEC_TAG);
					fecElement.setAttribute(HOST_NAME_TAG, fecName);
				} else {
					// fec node exists
					fecElement = (Element) fecNode;
				}	
				configuration = d.createElement(CONFIGURATION_TAG);
				if (fecElement != null && configuration != null) {
				
					Element osImage = d.createElement(OSIMAGE_TAG);
					osImage.setAttribute(VALUE_ATTR, fc.getOsImage().getName());
					configuration.appendChild(osImage);
										
					Element timing = d.createElement(TIMING_TAG);
					timing.setAttribute(VALUE_ATTR, fc.getTimingVersion().getTimingVersion());
					configuration.appendChild(timing);
								
					Element timingFW = d.createElement(TIMING_FIRMWARE_TAG);
					timingFW.setAttribute(VALUE_ATTR, "TODO");
					configuration.appendChild(timingFW);
					
					Element fesa = d.createElement(FESA_TAG);
					fesa.setAttribute(VALUE_ATTR, fc.getFesaVersion().getFESAversion());
					configuration.appendChild(fesa);
									
					Element environment = d.createElement(ENVIRONMENT_TAG);
					// Any other state leaves environment without a value attribute.
					if (STATE_DEVELOPMENT.equals(fc.getState())) {
						environment.setAttribute(VALUE_ATTR, STATE_DEVELOPMENT);
					} else if (STATE_PRODUCTION.equals(fc.getState())) {
						environment.setAttribute(VALUE_ATTR, STATE_PRODUCTION);
					}
					configuration.appendChild(environment);
					
					Element drivers = d.createElement(DRIVERS_TAG);
					Element driver = d.createElement(DRIVER_TAG);
					driver.setAttribute(VALUE_ATTR, "TODO");
					drivers.appendChild(driver);
					configuration.appendChild(drivers);
									
					Element userComfort = d.createElement(USERCOMFORT_TAG);
					userComfort.setAttribute(VALUE_ATTR, fc.getMisc().isValue()? "true" : "false");
					configuration.appendChild(userComfort);
									
					fecElement.appendChild(configuration);
					// For an existing FEC, DOM appendChild first removes it from its current
					// place, so the FEC is moved to the end of FECs, not copied.
					fecsElement.appendChild(fecElement);
				}
				return dsConfigResult;
			}							
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return null;
	}
	
	/**
	 * Returns -1 when no entry matches, the entry has no id, or the id is not an integer. The
	 * first match in document order wins, whatever its state.
	 */
	public static int getIDOfDeployUnit(Document d, String deployUnit, String deployUnitVersion) {
		
		int id = -1;
		try {
			// get DocumentElement
			Element parent = d.getDocumentElement();

			//@id is obtained using <deploy-unit>, and given name and version
			Node duNode = XPathAPI.selectSingleNode(parent, PATH_DEPLOY_UNIT 	
					+ "[@" + NAME_TAG + "=\"" +deployUnit + "\"]"
					+ "[@" + VERSION_TAG + "=\"" + deployUnitVersion + "\"]");
			
			if (duNode != null) {	
				NamedNodeMap attr = duNode.getAttributes();	
				Node idAttr = attr.getNamedItem(ID_TAG);	
				if (idAttr != null) {
					id = Integer.valueOf(idAttr.getNodeValue());
				}
			} 
			
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return id;
	}
	
	/**
	 * Returns "" when nothing matches both name and id.
	 */
	public static String getVersionOfDeployUnit(Document d, String deployUnit, String id) {
		
		String version = "";
		try {
			// get DocumentElement
			Element parent = d.getDocumentElement();

			//@version is obtained using <deploy-unit>, and given name and id
			Node duNode = XPathAPI.selectSingleNode(parent, PATH_DEPLOY_UNIT 	
					+ "[@" + NAME_TAG + "=\"" +deployUnit + "\"]"
					+ "[@" + ID_TAG + "=\"" +id + "\"]");
			
			if (duNode != null) {	
				NamedNodeMap attr = duNode.getAttributes();	
				Node versionAttr = attr.getNamedItem(VERSION_TAG);
				if (versionAttr != null) {
					version = versionAttr.getNodeValue();
				}
			} 
			
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return version;
	}
	
	/**
	 * Returns "" when no entry has this id; ids are compared as strings, so "05" does not match
	 * "5".
	 */
	public static String getNameOfDeployUnit(Document d, String id) {
		
		String name = "";
		try {
			// get DocumentElement
			Element parent = d.getDocumentElement();

			//@name is obtained using <deploy-unit>, and given id
			Node duNode = XPathAPI.selectSingleNode(parent, PATH_DEPLOY_UNIT 	
					+ "[@" + ID_TAG + "=\"" +id + "\"]");
			
			if (duNode != null) {	
				NamedNodeMap attr = duNode.getAttributes();	
				Node versionAttr = attr.getNamedItem(NAME_TAG);
				if (versionAttr != null) {
					name = versionAttr.getNodeValue();
				}
			} 
			
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return name;
	}
		
	/**
	 * Check if deployment unit is already configured for fecName with a older version and update or create new.
	 * 
	 * <FECs>
			<FEC hostname="..." >
				<FESAsoftware>
					<deploy-unit name="du" idref="4"/>
				</FESAsoftware>
	 */
	public static DSConfigResult configureDeployUnitOnFEC(Document d, String fecName, String deployUnit, String deployUnitVersion) {
		// Points the FEC's FESAsoftware/deploy-unit reference for this name at the id of
		// deployUnitVersion, creating FEC, FESAsoftware and reference as needed. An existing
		// reference only moves forward: e.g. with idref 4 pointing at 1.3, deploying 1.4 with id 5
		// sets idref 5, while deploying 1.2 leaves 4.
		try {
			// the DSConfigResult defines, first: if the FEC configuration file needs to be modified [false] and ...
			// second: if a binary needs to be copied to the repository [set by insert DeployUnit()]

			DSConfigResult dsConfigResult = new DSConfigResult(d, false);
			
			// get DocumentElement
			Element parent = d.getDocumentElement();

			int idLatest = getIDOfDeployUnit(d, deployUnit, deployUnitVersion); 
			// Looked up by id, so this is deployUnitVersion again when the id was found, and ""
			// when idLatest is -1.
			String version = getVersionOfDeployUnit(d, deployUnit, String.valueOf(idLatest)); 
			Version duVersionNew = new Version(deployUnitVersion);
			Version duVersionExisting = new Version(version);
		
			
			// ------------ FECs --> FEC[fecName] --> FESAsoftware ---------------------------------------------------------
						
			// check for //root/FECs/FEC[@hostname=\"" + fecName + "\"] and child <FESAsoftware>
			String xpathFEsw = XPATH_FECS + "/" + FEC_TAG + "[@" + HOST_NAME_TAG + "=\"" + fecName + "\"]" + "/" + FESASW_TAG;
			Node fesaSWNode = XPathAPI.selectSingleNode(parent, xpathFEsw);
			
			if (fesaSWNode != null) {
				// FESAsoftware node exists
			
				// check for <deploy-unit> with the given name below <FESAsoftware>
				String xPathDUref = xpathFEsw + "/" + DEPLOY_UNIT_TAG + "[@" + NAME_TAG + "=\"" + deployUnit + "\"]";
										
				// The path is absolute, so the context node does not narrow it; the hostname
				// filter in the path does.
				Node DUref = XPathAPI.selectSingleNode(fesaSWNode, xPathDUref);
			
				if (DUref != null) {
					/*
					 * Does FEC configuration need to be modified?
					 */
					if (DUref.hasAttributes()) {
						NamedNodeMap attr = DUref.getAttributes();
						Node idref = attr.getNamedItem(IDREF_ATTR);
						Node nameAttr = attr.getNamedItem(NAME_TAG); 
						
						if (idref != null && nameAttr != null) {
							String idrefv = idref.getNodeValue();
							String name = nameAttr.getNodeValue();
							// the version that the FEC references now
							duVersionExisting = new Version(getVersionOfDeployUnit(d, deployUnit, idrefv));
							
							// The name check always holds, since the XPath already filtered on
							// name.
							if (!idrefv.equals(String.valueOf(idLatest)) && name.equals(deployUnit) && duVersionNew.greaterThan(duVersionExisting)) {
								idref.setNodeValue(String.valueOf(idLatest));
							} 	
						}
					} 
				} else {				
					/* 
					 * make <deploy-unit [name, idref]/>
					 */
					if (idLatest != -1 && !deployUnit.isEmpty()) {
												
						// With idLatest -1 nothing is added and the error is only logged; the
						// result is still returned as success.
						Element deployUnitE =  d.createElement(DEPLOY_UNIT_TAG);
						deployUnitE.setAttribute(IDREF_ATTR, String.valueOf(idLatest));
						deployUnitE.setAttribute(NAME_TAG, deployUnit);
						fesaSWNode.appendChild(deployUnitE);
					} else {
						LOGGER.error("DS: ID could not be retrieved for deploy-unit {} from DS FEC configuration file.", deployUnit);
					}			
				}
			} else {
				// FESAsoftware node does not exist			
				String xPathDUref = xpathFEsw + "/" + DEPLOY_UNIT_TAG + "[@" + IDREF_ATTR + "=\"" + String.valueOf(idLatest) + "\"]";
			
				// FESAsoftware is absent for this FEC, so a path below it cannot match and this
				// branch always runs.
				Node DUref = XPathAPI.selectSingleNode(parent, xPathDUref);
				if (DUref == null) {
					/*
					 * Does FEC configuration need to be modified?
					 */
					Node fecRootNode = XPathAPI.selectSingleNode(parent, XPATH_FECS);
					// create new node for FEC with name fecName
					Element fecElem = (Element) XPathAPI.selectSingleNode(fecRootNode, FEC_TAG + "[@" + HOST_NAME_TAG + "=\"" + fecName + "\"]");
					// An existing FEC is reused; appendChild below then moves it to the end of
					// FECs.
					if (fecElem == null) fecElem =  d.createElement(FEC_TAG);
					fecElem.setAttribute(HOST_NAME_TAG, fecName);
					fecRootNode.appendChild(fecElem);
					// create new node for FESAsoftware
					Element fesaSW =  d.createElement(FESASW_TAG);
					/* 
					 * make <deploy-unit [name, idref]/>
					 */
					if (idLatest != -1 && !deployUnit.isEmpty()) {
							
						Element deployUnitE =  d.createElement(DEPLOY_UNIT_TAG);
						deployUnitE.setAttribute(IDREF_ATTR, String.valueOf(idLatest));
						deployUnitE.setAttribute(NAME_TAG, deployUnit);
						fesaSW.appendChild(deployUnitE);
					} else {
						LOGGER.error("DS: ID could not be retrieved for deploy-unit {} from DS FEC configuration file.", deployUnit);
					}		
					// FESAsoftware is attached even when it stays empty because the id was not
					// found.
					fecElem.appendChild(fesaSW);	
				}
			}
			return dsConfigResult;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return null;
	}
	
	/**
	 * null covers three cases: the start time is already set, an information element has no
	 * starttime, or the call failed; callers cannot tell them apart. The FEC must exist when
	 * information is created, otherwise the append throws and null is returned.
	 */
	public static DSConfigResult configureStartTimeOfFEC(Document d, String fecName, String startTime) {
		try {			
			DSConfigResult dsConfigResult = new DSConfigResult(d, false);
			
			// get DocumentElement
			Element parent = d.getDocumentElement();

			Node fecInformationNode = XPathAPI.selectSingleNode(parent, 
					XPATH_FECS + "/" + FEC_TAG + "[@" + HOST_NAME_TAG + "=\"" + fecName + "\"]" + "/" + INFORMATION_TAG);
			
			if (fecInformationNode != null) {
			
				String xpath = XPATH_FECS + "/" + FEC_TAG + "[@" + HOST_NAME_TAG + "=\"" + fecName + "\"]" + "/" + INFORMATION_TAG 
						+ "/" + STARTTIME_TAG;
				
				Node startTimeNode = XPathAPI.selectSingleNode(parent, xpath);
				
				if (startTimeNode != null) {
					NamedNodeMap attr = startTimeNode.getAttributes();	
					Node startV = attr.getNamedItem(VALUE_ATTR);
					if (!Objects.equals(startV.getNodeValue(), startTime)) {
						startV.setNodeValue(startTime);
					} else { 
						return null;  // no change in DS configuration needed, because start time already configured
					}
				} else {
					return null;
				}
						
			} else {
				Element information =  d.createElement(INFORMATION_TAG);
				Element startTimeE =  d.createElement(STARTTIME_TAG);
				startTimeE.setAttribute(VALUE_ATTR, startTime);
				information.appendChild(startTimeE);
				Node fecNode = XPathAPI.selectSingleNode(parent, 
						XPATH_FECS + "/" + FEC_TAG + "[@" + HOST_NAME_TAG + "=\"" + fecName + "\"]");
				fecNode.appendChild(information);
			}
			return dsConfigResult;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return null;
	}
	
	/**
	 * Reads the file from disk on every call. A null hostName throws outside the try; an empty one
	 * returns null. Any later failure is logged, and the FEC comes back with only what was read so
	 * far, e.g. only the hostname when the file cannot be parsed.
	 */
	public static FEC readFECconfiguration(String hostName) {
	
		if (hostName.isEmpty()) {
			LOGGER.info("DS: No hostname available.");
			return null;
		} else {
			FEC fec = new FEC(hostName);
			try {
				File f = getOrCreateInfoFile();
				Document d = getDocument(f);
									
				// get DocumentElement
				Element parent = d.getDocumentElement();
			
				// FECs --> FEC[fecName] 
			
				// check for //root/FECs/FEC[@hostname=$fecName]/configuration
				String xpath = XPATH_FECS + "/" + FEC_TAG + "[@" + HOST_NAME_TAG + "=\"" + hostName + "\"]" + "/" + CONFIGURATION_TAG;
				Node FECconfig = XPathAPI.selectSingleNode(parent, xpath);
				if (FECconfig != null) {
					if (FECconfig.hasChildNodes()) {
						NodeList ch = FECconfig.getChildNodes();
						for (int i = 0; i < ch.getLength(); i++) {
							Node n = ch.item(i);
							// Restricted to the Xerces element class, which also skips text nodes;
							// elements from another DOM implementation would be ignored.
							if (n != null && n instanceof ElementImpl) {
								String nodeName = n.getNodeName();
								if (n.hasAttributes()) {
									NamedNodeMap attr = n.getAttributes();	
									Node vAttr = attr.getNamedItem(VALUE_ATTR);
									if (attr != null) {
										String v = vAttr.getNodeValue();
										if (v != null) {
											switch (nodeName) {
												case TIMING_TAG: fec.setTiming(v);
												break;
												case USERCOMFORT_TAG: fec.setUserComfort(v);
												break;
												case OSIMAGE_TAG: fec.setOs(v);
												break;
												// Timing firmware is recognised but not stored.
												case TIMING_FIRMWARE_TAG:
												break;
												case FESA_TAG: fec.setFesaVersion(v);
												break;
												case ENVIRONMENT_TAG: fec.setState(v);
												break;
											}							
										}
									}
								} else {
									boolean isDrivers = nodeName.equals(DRIVERS_TAG);
									//TODO each child node gives one driver
								}
							}
						}
					}			
				}			
				// <FEC hostname="xxx" --> <FESAsoftware> 
				XPathAPI.selectSingleNode(parent, 
					XPATH_FECS + "/" + FEC_TAG + "[@" + HOST_NAME_TAG + "=\"" + hostName + "\"]" + "/" + FESASW_TAG);
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}
			return fec;
		}		
	}

}
