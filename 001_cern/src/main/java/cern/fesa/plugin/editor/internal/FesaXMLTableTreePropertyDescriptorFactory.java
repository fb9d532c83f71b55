package cern.fesa.plugin.editor.internal;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.core.PluginUtils;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocumentRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegionList;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNamedNodeMap;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.core.internal.document.AttrImpl;
import org.eclipse.wst.xml.core.internal.document.CMNodeUtil;
import org.eclipse.wst.xml.core.internal.document.ElementImpl;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMNode;
import org.eclipse.wst.xml.ui.internal.properties.EnumeratedStringPropertyDescriptor;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLTableTreePropertyDescriptorFactory;
import org.eclipse.wst.xsd.contentmodel.internal.XSDImpl;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDConstraint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Factory class responsible for providing the property descriptors for the AST tree
 * 
 */

@SuppressWarnings("restriction")
public class FesaXMLTableTreePropertyDescriptorFactory extends XMLTableTreePropertyDescriptorFactory {	
	
	/**
	 * Sole logger; creation, lookup and parse failures are logged through it as messages only.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(FesaXMLTableTreePropertyDescriptorFactory.class);

	private final String FEC_NAME_TAG = "fec-name"; 

	/**
	 * Base directory in which instance documents are searched.
	 */
	private String testDirectory;

    /**
     * matchObjectToContent uses this value as the prefix of the class directory it searches for
     * instance files.
     */
    public void setTestDirectory(String testDirectory) {
		this.testDirectory = testDirectory;
	}

	/**
     * Returns properties of an element. This is what is displayed to the user in the Eclipse UI. Some additional
     * content definition may be taken in from outside the AST, for example from a data or definition file.
     * 
     * @param name of the property being described
     * @param element Element whose properties are to be provided.
     * @param cmNode to get the CodeAssist object element declarations
     * @return property descriptors needed to display the UI.
     */
	@Override
	protected IPropertyDescriptor createPropertyDescriptorHelper(String name, Element element, CMNode cmNode) {
		// Stays null when no branch applies, which leads to the superclass descriptor below.
		Collection<String> values = null;
		try {
			String elementTag = element.getTagName();
			// The checks run in this order and the first match wins, so a key reference is never
			// treated as a class reference or device configuration.
			if (FesaAutocompleteHelper.isKeyReference(elementTag, name)) {
				values = FesaAutocompleteHelper.getPossibleRefValues(element);
			}
			else if (FesaAutocompleteHelper.isClassReference(element)) {
				values = FesaAutocompleteHelper.getPossibleDesignClassHeaderValues(element);
			}
			else if (FesaAutocompleteHelper.isDeviceConfiguration(element)) {
				values = FesaAutocompleteHelper.getPossibleDeviceConfigurationValues(element);
			}
			//Get the actual value from an XSDAttributeUse, and use as the picker value or display value.
			else if (cmNode instanceof XSDImpl.XSDAttributeUseAdapter) {
				XSDImpl.XSDAttributeUseAdapter adapter = (XSDImpl.XSDAttributeUseAdapter)cmNode;
				Notifier notifier = adapter.getTarget();
				if (notifier instanceof XSDAttributeUse) {
					XSDAttributeUse attUse = (XSDAttributeUse)notifier;
					// Only a fixed attribute gets a one-entry picker holding its fixed lexical
					// value; other constraints leave values null.
					if (attUse.getConstraint() == XSDConstraint.FIXED_LITERAL) { 
						values = Collections.singletonList(attUse.getLexicalValue());
					}
				}
			}
		}
		catch (FesaException e) {
			// A failed lookup is only logged; the superclass descriptor is returned instead.
			LOGGER.error(e.getMessage());
		}
		// An empty list counts as no list, so a picker with nothing to choose is never shown.
		if (values != null && !values.isEmpty()) {
			return new EnumeratedStringPropertyDescriptor(name, name, values.toArray(new String[values.size()]));
		}
		return super.createPropertyDescriptorHelper(name, element, cmNode);
	}

	/**
	 * 
	 * Returns the property descriptor for the given element or attribute.
	 * 
	 * @param object selected on the FESA Properties Viewer either an element or an attribute. 
	 * @return property descriptor or <code>null</code> if not found
	 * 
	 */
	@Override
	public IPropertyDescriptor createPropertyDescriptor(Object object) {
		IPropertyDescriptor propertyDescriptor = null;
		String nodeName = ""; 

		if  ((object instanceof AttrImpl) || (object instanceof ElementImpl)) {
			return super.createPropertyDescriptor(object);
		}
		else if (object instanceof ElementImpl) {
			Element element = (ElementImpl)object;
			nodeName = element.getNodeName();
			Node node = element;
			propertyDescriptor = matchObjectToContent(element.getOwnerDocument(), node.getParentNode(), nodeName, ""); // no attribute name
			return propertyDescriptor;
		}
		else {
			// Xerces attributes are described through an instance document, using their owner
			// element's tag and the attribute name.
			if (object instanceof org.apache.xerces.dom.AttrImpl) {
				Attr attImpl = (org.apache.xerces.dom.AttrImpl)object;
				nodeName = attImpl.getOwnerElement().getNodeName();
				String attributeName = attImpl.getNodeName();
				propertyDescriptor = matchObjectToContent(attImpl.getOwnerDocument(), attImpl.getOwnerElement(), nodeName, attributeName);
				return propertyDescriptor;
			}
			else
				return super.createPropertyDescriptor(object);
		}
	}

	/**
	 * 
	 *  Obtains the property
	 *  descriptor for the selected content of the Design AST. The design is obtained from an instance 
	 *  document if available
	 * 
	 * @param doc document containing the selected content
	 * @param parentNode node whose XPath locates the device instance
	 * @param elementTag tag of the element being described
	 * @param attrName name of the attribute, empty if not used
	 * @return IPropertyDescriptor
	 */
	protected IPropertyDescriptor matchObjectToContent(Document doc, Node parentNode, String elementTag, String attrName) {
		
		try {
			FesaEntity fesaEntity = FesaEntityFactory.newFesaEntity(doc);
			Document xmlDocument = fesaEntity.getXmlDocument();
			
			// The device-instance index is later taken from this path.
			String xpath = XmlUtils.xPathFromNode(parentNode);

			//Obtain the class directory
			String classDirectory = testDirectory + File.separator;	
			// The class name is appended only when exactly one fec-name element exists; with none
			// or several, the base directory itself is searched.
			NodeList classList = xmlDocument.getElementsByTagName(FEC_NAME_TAG);	
			if (classList.getLength() == 1) {
				classDirectory += classList.item(0).getTextContent();
			}
			
			//Get at least one instance document
			List<File> instances = PluginUtils.findInstanceFiles(new File(classDirectory));
			if (instances != null && instances.size() > 0) {
				// Only the first instance file found is used.
				File boundInstance = instances.get(0); 
				//Perform actions on the instance document
				FesaDocument fesaDocument = new FesaDocument(boundInstance);
				IDocument iDocument = null;
				IDocumentProvider provider = new TextFileDocumentProvider(); 
				// The document is obtained between connect and disconnect, and the same reference
				// is used after disconnect.
				provider.connect(PluginUtils.convertFesaDocumentToIFile(fesaDocument));
				iDocument = provider.getDocument(PluginUtils.convertFesaDocumentToIFile(fesaDocument));
				provider.disconnect(PluginUtils.convertFesaDocumentToIFile(fesaDocument));
				 
				IStructuredModel sModel = null;
				if (iDocument instanceof IStructuredDocument) {
					sModel = StructuredModelManager.getModelManager().getModelForEdit((IStructuredDocument) iDocument);
					// Recording is begun and ended with this factory as the requester.
					sModel.beginRecording(this);
				}
				
				// Stays 0 when no path step mentions device-instance.
				int deviceInstanceIndex = 0;
				String[] steps = xpath.split("/");		
				for (int k=0; k < steps.length; k++) {
					String sub = steps[k];
					if (sub.contains("device-instance")) {
						// Takes the digits between the first pair of brackets; for example,
						// device-instance[3] gives 3. A step without brackets throws, and the
						// outer catch turns that into null.
						deviceInstanceIndex = Integer.valueOf(sub.substring(sub.indexOf("[")+1, sub.indexOf("]")));
						break;
					}
				}
				
				//Compute a corresponding node start offset for the instance document
			 	int offset = 0;
				int deviceInstanceIndexCounter = 0;
				// Regions are scanned in document order. Each opening device-instance tag passed
				// raises the counter, and the first elementTag region reached when the counter
				// equals the index supplies the offset.
				IStructuredDocumentRegion[] sdRegions = sModel.getStructuredDocument().getStructuredDocumentRegions();					
				for (int i=0 ; i < sdRegions.length ; i++) {
					IStructuredDocumentRegion region = sdRegions[i];
					if (getRegionName(sModel, region).equals(elementTag)) {			
						// if it is an offset of normal element
						if (deviceInstanceIndexCounter == deviceInstanceIndex) {
							offset = region.getStart();
							break;
						}
					}
					else if (region.getText().contains("device-instance") && !region.getText().contains("/device-instance")) {
						deviceInstanceIndexCounter++;
					}
				}
				
				if (sModel != null)
			        sModel.endRecording(this);
				
				//Try and obtain a valid indexed region
				if (offset > 0) {
					IDOMNode idomnode =  (IDOMNode)sModel.getIndexedRegion(offset);			
					// The node at the offset must have the same tag; otherwise nothing is
					// described.
					if (idomnode.getNodeName().equals(elementTag)) {
						CMElementDeclaration elemDecl = CMNodeUtil.getElementDeclaration((Element) idomnode);	
						// A non-empty attribute name describes that attribute's declaration; an
						// empty name describes the element content.
						if (!attrName.isEmpty()) {
							CMNamedNodeMap attributes = elemDecl.getAttributes();
							for (int j = 0 ; j < attributes.getLength() ; j++) {
								CMNode attribute = attributes.item(j);
								if (attribute.getNodeName().equals(attrName)) {
									return createPropertyDescriptorHelper(elemDecl.getNodeName(), (Element) idomnode, attribute) ;
								}
							}
							// The element declares no attribute with that name.
							return null;
						}
						CMNode content = elemDecl.getContent();
						return createPropertyDescriptorHelper(elemDecl.getNodeName(), (Element) idomnode, content) ;
					 }
					return null;
				}
				else {
					LOGGER.trace("Offset for element location could not be determined.");
					return null;
				}
			
			}
			else {
				LOGGER.trace("No instance documents could be found in " + classDirectory);
				return null;
			}
		}
		catch (Exception e) {
			// Any failure while locating or reading the instance document yields null.
			LOGGER.error(e.getMessage());
			return null;
		}
	}

	/**
	 * Returns the name string of the structured document region object. 
	 * 
	 * @param sModel model owning the structured document
	 * @param sdRegion region whose tag name is read
	 * @return the trimmed tag name, or an empty string if the region has none
	 */
	protected String getRegionName(IStructuredModel sModel,
			IStructuredDocumentRegion sdRegion) {
		ITextRegionList regions = sdRegion.getRegions();
		String nameStr = "";
		// Only the first XML_TAG_NAME region is read; a region without one yields an empty name,
		// which matches no tag.
		for (int i = 0; i < regions.size(); i++) {
			ITextRegion textRegion = regions.get(i);
			if (textRegion.getType() == "XML_TAG_NAME") {
				nameStr = sModel.getStructuredDocument().getText()
						.substring(sdRegion.getStartOffset(textRegion),
								sdRegion.getTextEndOffset(textRegion));
				break;
			}
		}
		return nameStr.trim();
	}
	
}
