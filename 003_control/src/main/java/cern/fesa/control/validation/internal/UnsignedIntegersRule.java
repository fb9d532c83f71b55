/*
 * Checks design-class fields whose data type starts with uint. For each such field, it examines
 * every value-item of every property whose data-field-ref names the field. An OUT value-item must
 * declare the next larger signed type in its descendant element of the same kind as the field's
 * data element, and a value-item of any other direction is reported. The type comes from the
 * field's first scalar, array or array2D child that has attributes, and fields without one are
 * skipped. An exception ends the run, keeping the errors found so far.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class that checks possible overflow problems for unsigned integers:
 * - Check if promotion to next signed int would also overflow.
 */
public class UnsignedIntegersRule implements ValidationRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnsignedIntegersRule.class);
    
    @Override
    public List<FesaDocumentError> execute(final File projectPath, final FesaEntity entity) {
        final List<FesaDocumentError> errors = new LinkedList<>();
        try {
            
            if (!(entity instanceof DesignClass)) {
                return errors;
            }
            final DesignClass design = (DesignClass) entity;

            List<Element> fields = design.getFieldElements();
            for (final Element field : fields) {
               // This is null when the field has no scalar, array or array2D child that carries
               // attributes.
               Element dataObject = getDataObject(field);
               if (dataObject != null) {
                   processField(dataObject,field,design,errors);
               }
            }
        } catch (Exception e) {
            LOGGER.error("Could not execute unsigned integer rule: {}", e.getMessage());
        }

        return errors;
    }
    
    /**
     * Appends to the caller's errors list rather than returning one. For example, a uint16_t field
     * linked to an OUT value-item typed int32_t adds nothing, while int16_t adds an error.
     */
    private void processField(Element dataObject, Element field,
                              DesignClass design, final List<FesaDocumentError> errors) throws FesaException {
         
        String dataType = dataObject.getAttribute("type"); 
        // Check only for unsigned ints
        if (dataType.startsWith("uint")) {
           String fieldName = field.getAttribute("name");
           List<Element> properties = design.getPropertyElements();
           for (final Element property : properties) {
               List<Element> valueItems = design.getElements(property, "value-item");
               for (final Element valueItem : valueItems) {
                   // Check if valueItem connected with current field
                   Element dataFieldRef = (Element)valueItem.getElementsByTagName("data-field-ref").item(0);
                   if (dataFieldRef != null && dataFieldRef.getAttribute("field-name-ref").equals(fieldName)) {
                       // Compared with the enum's toString text, so any other direction, including
                       // a missing attribute, gets buildSettingError.
                       if  ( valueItem.getAttribute("direction").equals(DesignClass.Direction.OUT.toString()) ) {
                           if (processItem(valueItem,dataObject,dataType) ) {
                               errors.add(buildError(valueItem,fieldName));
                           }
                       } else {
                           errors.add(buildSettingError(valueItem,fieldName));
                       }
                   }
               }
           }
        }
    }

    /**
     * Takes the value-item's first descendant with the same tag as the field's data element, for
     * example scalar, and compares its type; true means they differ.
     */
    private boolean processItem(Element valueItem,Element dataObject, String dataType) {
        String objectType = dataObject.getNodeName();
        Element dataItem = (Element) valueItem.getElementsByTagName(objectType).item(0);
        String typeItem = dataItem.getAttribute("type");
        return checkNextSignedIntPromotion(dataType,typeItem);
    }
    
    /**
     * Nodes without attributes, such as text, are passed over, and the first matching child wins.
     */
    private Element getDataObject(final Element field) {
        final NodeList childNodes = field.getChildNodes();
        for (int index = 0; index < childNodes.getLength(); index++) {
            if (childNodes.item(index).hasAttributes() && 
               (childNodes.item(index).getNodeName().equals("scalar") ||
                childNodes.item(index).getNodeName().equals("array")  ||
                childNodes.item(index).getNodeName().equals("array2D"))    
               ) {
                return (Element)childNodes.item(index);
            }
        }

        return null;
    }
    
    /*
     * Checks if the data-item type differs from the next larger signed type of the field.
     * @param typeData field type
     * @param typeItem data-item type to compare with the signed types
     * @return True if it differs, False otherwise
     */
    private boolean checkNextSignedIntPromotion(String typeData, String typeItem) { 
        // Unmapped types are compared with themselves.
        String realType = getSignedType(typeData);
        if (!typeItem.equals(realType))
        {
            return true;
        }
        
        return false;
    }
    
    /*
     * Maps an unsigned int type to the next larger signed int type
     * @param type int type
     * @return Corresponding signed int type, or the given type if not mapped
     */
    public static String getSignedType(final String type) {
        // Other values, such as signed types or uint64_t, are returned unchanged.
        String finalType;
        switch (type) {
            case "uint8_t":
                finalType = "int16_t";
                break;
            case "uint16_t":
                finalType = "int32_t";
                break;
            case "uint32_t":
                finalType = "int64_t";
                break;
            default:
                finalType = type;
        }
        
        return finalType;
    }

    @Override
    public boolean fix(File projectPath, FesaEntity entity) {
        return false;
    }
    
    private FesaDocumentError buildError(final Element valueItem, final String fieldName) {
        final String name = valueItem.getAttribute("name");
        final String message = "The type in " + name + " should be the type of the following larger signed integer in " + fieldName + 
                               " \nExample: field type = uint8_t -> value-item type = int16_t (uint64_t and arrays are not currently supported)";
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(valueItem));
    }
    
    private FesaDocumentError buildSettingError(final Element valueItem, final String fieldName) {
        // Reported for any value-item linked to an unsigned field whose direction is not OUT.
        final String message = "The type in " + fieldName + " is only supported for OUT value-items,";
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(valueItem));
    }
    
}
