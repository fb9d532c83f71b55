/*
 * Edits FESA instance XML files on disk, grouped by FEC directory: it writes edited table values
 * back into device-instance elements, removes nodes matched by XPath, copies a node into another
 * FEC's file, duplicates a device-instance in memory and validates documents. Each file-editing
 * method follows the same sequence: find instance files through PluginUtils, read them as an
 * InstantiationClass, change its DOM, and then write the whole document back with persist. These
 * operations catch exceptions and only log the message, so callers receive no sign that a write
 * failed.
 */
package cern.fesa.plugin.editor.internal;

import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.core.PluginUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.xerces.dom.AttrImpl;
import org.apache.xerces.dom.ElementImpl;
import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Holds only static helpers, and its only state is the logger, so calls do not depend on each
 * other except through the files they rewrite.
 */
public class DeviceInstanceUtil{

	/** logger for class */
	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceInstanceUtil.class);

	/**
	 * Key into a DeviceInstance's values whose value must equal a FEC directory name for that
	 * directory's instance file to be edited.
	 */
	private final static String FEC_COLUMN_NAME = "FEC";

	/**
	 * For each FEC directory under instanceDirectory, applies the values of every device instance
	 * assigned to that FEC to the device-instance element of the same name, then saves the file.
	 * The values are matched to DOM nodes through buildColumnName.
	 */
	public static void persistAllChanges(String instanceDirectory, List<DeviceInstance> deviceInstances) {
		try {
			List<File> fecDirectories = PluginUtils.findFECDirectories(instanceDirectory);
			for (File fecDirectory : fecDirectories) {

				LOGGER.trace("Found FEC: " + fecDirectory);

				List<File> instances = PluginUtils.findInstanceFiles(fecDirectory);
				if (instances != null && instances.size() > 0) {
					// Only the first instance file of a FEC is edited, even if the directory holds
					// several.
					File instance = instances.get(0);
					LOGGER.trace("Found first instance: " + instance.getAbsolutePath());

					for (DeviceInstance deviceInstance : deviceInstances) {
						if (fecDirectory.getName().equals(deviceInstance.getValue(FEC_COLUMN_NAME))) {
							// The file is read again for each matching device instance, so values
							// saved for an earlier instance of the same FEC are loaded before the
							// next one is applied.
							FesaDocument d = PluginUtils.toFesaDocument(PluginUtils.getIFile(instance));
							FesaEntity e = d.read();
							InstantiationClass ic = (InstantiationClass) e;

							Document document = ic.getXmlDocument();

							// Only this node's name is used, in the trace message after saving.
							Node instanceNode = getDeviceInstanceNode(document, deviceInstance.getDeviceInstanceName());

							NodeList nl = document.getElementsByTagName("device-instance");

							for (int i = 0; i < nl.getLength(); i++) {
								Node n = nl.item(i);
								if (n instanceof Element) {
									String instanceName = ((Element) n).getAttribute("name");
									if (deviceInstance.getDeviceInstanceName().equals(instanceName)) {

										if (n.hasChildNodes()) {
											NodeList children = n.getChildNodes();

											for (int j = 0; j < children.getLength(); j++) {
												Node nn = children.item(j);
												if (nn instanceof ElementImpl && nn.hasChildNodes()) {
													NodeList childElements = nn.getChildNodes();

													for (int k = 0; k < childElements.getLength(); k++) {
														Node node = childElements.item(k);
														if (node instanceof AttrImpl || node instanceof ElementImpl) {
															// The column name built from the node's shape is the
															// key the table uses; for example, an element gain
															// with a value attribute is looked up as gain.value.
															String columnName = buildColumnName(node);
															String value = deviceInstance.getValue(columnName);
															adaptNode(node, value);
														}
													}
												}
											}
										}
									}
								}
							}

							// Rewrites the file even when adaptNode found every value already
							// equal.
							persist(document, instance);
							LOGGER.trace("Device-Instance " + instanceNode.getNodeName() + " has been updated in instance file for FEC " + fecDirectory.getName());
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * Scans every device-instance element and returns the first whose name attribute equals
	 * deviceInstanceName. Returns null for a null document.
	 */
	private static Node getDeviceInstanceNode(Document document, String deviceInstanceName){

		if(document == null){
			return null;
		}

		Node node = null;

		NodeList nl = document.getElementsByTagName("device-instance");
		for(int i=0; i<nl.getLength(); i++){
			node = nl.item(i);
			if(node instanceof ElementImpl && node.hasAttributes()){

				NamedNodeMap attributes = node.getAttributes();
				String nodeName = attributes.getNamedItem("name").getNodeValue();

				if (nodeName.equals(deviceInstanceName)){
					return node;
				}
			}
		}
		return node;
	}

	/*
	 * get the node that has been modified and write new value into its node value
	 *
	 */
	private static boolean adaptNode(Node node, String value){
		// The returned flag reports whether any DOM value was actually changed; a null value means
		// the table has no entry for this column and nothing is touched.
		boolean bChanged = false;
		if(value == null){
			return bChanged;
		}

		if(node instanceof ElementImpl){

			if(node.hasChildNodes()){
				NodeList children = node.getChildNodes();
				for(int i=0; i<children.getLength();i++){
					Node n = children.item(i);
					if(n instanceof ElementImpl){
						// Only the first element child is followed, and its result is returned
						// directly. An element whose children are all text nodes falls through and
						// stays unchanged.
						return adaptNode(n, value);
					}
				}
			}else{

				if(node.hasAttributes()){

					NamedNodeMap attributes = node.getAttributes();
					// A leaf element with attributes is changed only through its value attribute;
					// if there is no value attribute it is left as is.
					if(attributes.getNamedItem("value") != null && !attributes.getNamedItem("value").getTextContent().equals(value)){
						attributes.getNamedItem("value").setTextContent(value);
						bChanged = true;
					}

				} else {
					// A leaf element without attributes holds its value as text content, which is
					// replaced only when it differs.
					if(!node.getTextContent().equals(value)){
						node.setTextContent(value);
						bChanged = true;
					}

				}
			}
		}else if(node  instanceof Attr){

			if(!((Attr) node).getValue().equals(value)){
				((Attr) node).setValue(value);
				bChanged = true;
			}

		}else{
		
			if(!node.getTextContent().equals(value)){
				node.setTextContent(value);
				bChanged = true;
			}
		}
		return bChanged;
	}

	/**
	 * Maps a node to the dotted key of its table column. An element carrying a value attribute
	 * gives name.value, and a leaf element without one gives just its name. An element with
	 * children gives name.child.value for a child element whose name contains dim, so array with
	 * child dim1 becomes array.dim1.value. Any other node type gives an empty string.
	 */
	public static String buildColumnName(Node node){

		String columnName = "";

		if(node instanceof Attr){

			if(!node.getNodeName().contains("dim")){
				columnName = node.getParentNode().getNodeName() + ".value";
			}else{
				columnName = node.getParentNode().getNodeName() + "." + node.getNodeName() + ".value";
			}

		} else if(node instanceof ElementImpl){

			if(((ElementImpl)node).hasAttribute("value")){
				columnName = node.getNodeName() + ".value";
			}else{
				if(node.hasChildNodes()){
					NodeList children = node.getChildNodes();
					for(int i=0;i<children.getLength(); i++){
						Node n = children.item(i);
						// Later matches overwrite earlier ones, so with children dim1 and dim2 the
						// result is array.dim2.value.
						if(n instanceof ElementImpl && n.getNodeName().contains("dim")){
							columnName = node.getNodeName() + "." + n.getNodeName() + ".value";
						}
					}

					// An element whose children include no dim element yields an empty string
					// here.
					return columnName;

				}else{
					columnName = node.getNodeName();
				}
			}
		}
		return columnName;
	}

	/**
	 * Evaluates xPath against the root of every instance file in the FEC directory, removes all
	 * matched nodes and rewrites each file, including those where nothing matched.
	 */
	public static void removeNodeFromXMLDocument(String fecDirectoryPath, String xPath)
	{
		try {
			File fecDirectory = new File(fecDirectoryPath);
			LOGGER.trace("Found FEC: " + fecDirectory);

			List<File> instances = PluginUtils.findInstanceFiles(fecDirectory);
			if (instances.size() > 0) {

				for (File instance: instances) {

					LOGGER.trace("Found instance: " + instance.getAbsolutePath());
					FesaDocument d = PluginUtils.toFesaDocument(PluginUtils.getIFile(instance));
					FesaEntity e = d.read();
					InstantiationClass ic = (InstantiationClass) e;

					Document document = ic.getXmlDocument().getDocumentElement().getOwnerDocument();

					XPath xPathInstance = XPathFactory.newInstance().newXPath();

					LOGGER.trace("Remove node: " + xPath);
					// The expression is evaluated with the root element as context, so relative
					// paths start there.
					NodeList nodes = (NodeList) xPathInstance.evaluate(xPath, document.getDocumentElement(), XPathConstants.NODESET);

					for (int i = 0; i < nodes.getLength(); i++) {
						Node n = nodes.item(i);
						XmlUtils.removeNode(n);
					}

					persist(document, instance);
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * Inserts a deep copy of node, with its attributes, directly after the last node that xPath
	 * matches in the FEC's first instance file. Nothing is written when the expression matches no
	 * node or the inputs are empty.
	 */
	public static void copyNodeToOtherXMLDocument(String fecDirectoryPath, String xPath, String nodeName, Node node)
	{
		if (fecDirectoryPath.isEmpty() || nodeName.isEmpty() || node == null) {
			LOGGER.error("No device-instance has been copied.");
			return;
		}

		try {
			File fecDirectory = new File(fecDirectoryPath);
			LOGGER.trace("Found FEC: " + fecDirectory);

			List<File> instances = PluginUtils.findInstanceFiles(fecDirectory);
			if (instances != null && instances.size() > 0) {

				File instance = instances.get(0);
				LOGGER.trace("Found instance: " + instance.getAbsolutePath());

				FesaDocument d = PluginUtils.toFesaDocument(PluginUtils.getIFile(instance));
				FesaEntity e = d.read();
				InstantiationClass ic = (InstantiationClass) e;

				Document document = ic.getXmlDocument().getDocumentElement().getOwnerDocument();

				XPath xPathInstance = XPathFactory.newInstance().newXPath();

				LOGGER.trace("Copy node to last element of: " + xPath);
				NodeList nodes = (NodeList) xPathInstance.evaluate(xPath, document.getDocumentElement(), XPathConstants.NODESET);

				int nofNodes = nodes.getLength();
				if(nofNodes >= 1) {

					Node lastNode = nodes.item(nodes.getLength() - 1);

					Node clonedNode = node.cloneNode(true);
					// importNode gives the copy the target document as owner, which insertion into
					// that document requires.
					Node importedNode = document.importNode(clonedNode, true);

					LOGGER.trace("Imported node: " + XmlUtils.nodeToString(importedNode));
					setAttributes(document, importedNode, clonedNode);
					LOGGER.trace("Imported node with attributes: " + XmlUtils.nodeToString(importedNode));

					// The newline text node goes after the last match and the copy goes after that
					// newline, so the final order is match, newline, copy.
					Text textNode = document.createTextNode("\n");
					XmlUtils.insertAfter(textNode, lastNode);
					XmlUtils.insertAfter(importedNode, textNode);

					persist(document, instance);

				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

	}

	/**
	 * Copies every attribute of originalNode onto newNode, replacing same-named ones through
	 * setNamedItem, then descends into element children.
	 */
	public static void setAttributes(Document document, Node newNode, Node originalNode)
	{
		if (originalNode.hasAttributes()) {
			NamedNodeMap attr = originalNode.getAttributes();
			NamedNodeMap newAttr = newNode.getAttributes();

			for (int a=0; a<attr.getLength(); a++) {
				Node attrNode = attr.item(a);
				Node attrClone = attrNode.cloneNode(true);
				Node importedAttr = document.importNode(attrClone, true);
				newAttr.setNamedItem(importedAttr);
			}
		}

		if(originalNode.hasChildNodes()){
			NodeList chOriginal = originalNode.getChildNodes();
			NodeList chNew      =   newNode.getChildNodes();

			for (int c=0; c<chOriginal.getLength(); c++) {
				Node ccO = chOriginal.item(c);
				// Children are paired by index, so the two trees must have the same child order
				// and count, as a deep clone and import of the same node give.
				Node ccN = chNew.item(c);
				if (ccO instanceof Element) {
					setAttributes(document, ccN, ccO);
				}
			}
		}
	}

	/**
	 * Serializes the whole DOM over the given file with indentation on. Any failure is only
	 * logged, so callers cannot tell whether the file was written.
	 */
	public static void persist(Document document, File instance)
	{
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(document);
			StreamResult result = new StreamResult(instance);
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(source, result);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * Returns false unless the passed document builds an InstantiationClass entity. Validation
	 * itself runs on the document loaded from instanceFilePath, not on the passed DOM.
	 */
	public static boolean checkDocumentValidity(Document document, String instanceFilePath){
		try{

			FesaEntity entity = FesaEntityFactory.newFesaEntity(document);
			FesaDocument fesaDocument = null;

			if (!(entity instanceof InstantiationClass)) {
				return false;
			}

			IFile iFile = PluginUtils.getIFile(instanceFilePath);
			fesaDocument = PluginUtils.toFesaDocument(iFile);
			Validator validator = new Validator();

			List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
			errors = validator.validate(fesaDocument, false);
			if (errors.size() == 0) {
				return true;
			} else {
				// A non-empty list still passes when Validator.containsError finds no entry it
				// counts as an error.
				return !Validator.containsError(errors);
			}

		}catch(Exception e){
			LOGGER.error(e.getMessage());
		}
		return false;

	}

	/**
	 * Validates an already loaded document using the same pass rule as the path-based overload;
	 * any exception yields false.
	 */
	public static boolean checkDocumentValidity(FesaDocument fesaDocument){
		try{
			Validator validator = new Validator();

			List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
			errors = validator.validate(fesaDocument, false);
			if (errors.size() == 0) {
				return true;
			} else {
				return !Validator.containsError(errors);
			}

		}catch(Exception e){
			LOGGER.error(e.getMessage());
		}

		return false;
	}

	/**
	 * Deep-clones the device instance's root element, renames it with a Copy suffix (BPM1 becomes
	 * BPM1Copy), drops its ID attribute and inserts it right after the original in the same
	 * document.
	 */
	public static Element copyNode(DeviceInstance deviceInstance){
		try {
			Element node = deviceInstance.getRoot();
			Element nodeCopy = (Element) node.cloneNode(true);

			String deviceInstanceName = deviceInstance.getDeviceInstanceName();

			nodeCopy.setAttribute("name", deviceInstanceName + "Copy");
			nodeCopy.removeAttribute("ID");
			XmlUtils.insertAfter(nodeCopy, node);

			return nodeCopy;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		// Null tells the caller that cloning or insertion threw; the error has already been
		// logged.
		return null;
	}
}
