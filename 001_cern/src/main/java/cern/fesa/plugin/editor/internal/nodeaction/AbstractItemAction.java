package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.control.validation.internal.UnsignedIntegersRule;
import cern.fesa.model.entity.DesignClass;

import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractItemAction extends BaseAction {

	public AbstractItemAction(AbstractNodeActionManager manager, String text) {
		super(manager, text);
	}
	
	/**
	 * Generates a design value|state item element in the document.
	 * 
	 * @param document Document into which the element is being inserted into.
	 * @param tag Tag of the item (either value-item or state-item)
	 * @param name Name of the item
	 * @param type Type of the item is copied from the type property of the 
	 * 			   referenced field.
	 * @param direction Direction of the item.
	 * @return Element that has been created and configured
	 */
	protected Element createItem(Document document, String tag, String name, Node type, DesignClass.Direction direction) {
		// Passes no field, so no reference child is added.
		return createItem(document, tag, name, type, direction, null);
	}

	/**
	 * Generates a design value|state item element in the document.
	 * 
	 * @param document Document into which the element is being inserted into.
	 * @param tag Tag of the item (either value-item or state-item)
	 * @param name Name of the item
	 * @param type Type of the item is copied from the type property of the 
	 * 			   referenced field.
	 * @param direction Direction of the item.
	 * @param field Name of the field that will be referenced by the new 
	 * 				element. If set to null, no reference is created.
	 * @return Element that has been created and configured
	 */
	protected Element createItem(Document document, String tag, String name, Node type, DesignClass.Direction direction, String field) {
		Element item = document.createElement(tag);
		item.setAttribute("name", name);
		item.setAttribute("direction", direction.toString());
		// The type child always comes before any reference child.
		item.appendChild(type);
		if (field != null) {
			Element dataRef;
			// A state-item gets a state-field-ref; every other tag gets a data-field-ref.
			if (tag.equals("state-item")) {
				dataRef = document.createElement("state-field-ref");
			}
			else {
				dataRef = document.createElement("data-field-ref");	
			}
			dataRef.setAttribute("field-name-ref", field);
			item.appendChild(dataRef);
		}
		return item;
	}

	// Copies the first scalar, array or function type child; unsigned integer types become signed
	protected Node copyType(Element element) {
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				String name = ((Element)child).getTagName();
				if (name.endsWith("scalar") || name.contains("array") || name.contains("function")) {
					String type = ((Element)child).getAttribute("type");
					// A type starting with uint is converted by UnsignedIntegersRule on a deep
					// copy, so the source field keeps its own type.
					if (type.startsWith("uint")) {
						String finalType = UnsignedIntegersRule.getSignedType(type);
						Node newChild = child.cloneNode(true);
						((Element)newChild).setAttribute("type", finalType);
						return newChild;
					}
					else {
						// A deep copy lets the result be inserted elsewhere without moving the
						// field's own child.
						return child.cloneNode(true);
					}
				}
			}
		}
		// No child with a matching tag.
		return null;
	}
	
	/**
	 * For example, dimension 4 gives an array element with a single dim child whose text is 4.
	 */
	public Element createArrayType(Document document, DesignClass.ScalarType type, int dimension){
		Element array = document.createElement("array");
		array.setAttribute("type", type.toString());
		Element dim = document.createElement("dim");
		dim.appendChild(document.createTextNode(Integer.toString(dimension)));
		array.appendChild(dim);
		return array;
	}
}
