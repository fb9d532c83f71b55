package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.xml.XmlUtils;

import java.util.Collections;
import java.util.List;

import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.core.internal.modelquery.ModelQueryUtil;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.eclipse.wst.xml.ui.internal.actions.NodeAction;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for XML node actions.
 */
public abstract class BaseAction extends NodeAction {
	
	/**
	 * Shared with subclasses; after setManager, all later model queries and insertions go through
	 * the new manager.
	 */
	protected AbstractNodeActionManager manager;
	
	public BaseAction(AbstractNodeActionManager manager, String text) {
		this.manager = manager;
		setText(text);
	}

	public void setManager(AbstractNodeActionManager manager){
		this.manager = manager;
	}

	protected ModelQuery getModelQuery() {
		return ModelQueryUtil.getModelQuery(manager.getModel());
	}

	/**
	 * Get a validity check argument for ModelQuery methods depending on the 
	 * edit mode.
	 * 
	 * @param mq the ModelQuery instance.
	 * @return the validity check argument depending on the edit mode.
	 * @see ModelQuery#VALIDITY_NONE ModelQuery.VALIDITY_NONE
	 */
	protected int getValidityChecking(ModelQuery mq) {
		int editMode = mq.getEditMode();
		// Edit mode 2 is passed through unchanged; every other mode maps to 0.
		return editMode == 2 ? 2 : 0;
	}
	
	/**
	 * Return the available element declaration for a given parent and tag.
	 * 
	 * @param modelQuery
	 *            Interface to models of documents with a
	 *            {@link org.eclipse.wst.xml.core.internal.contentmodel.CMDocument CMDocument}
	 *            .
	 * @param parentElement
	 *            Parent element for the element declaration that is being
	 *            searched.
	 * @param tag
	 *            Tag of the element for which the declaration is searched.
	 * @return Element declaration for the given parent and tag. If no such
	 *         element could be computed, returns <code>null</code>.
	 */
	protected CMElementDeclaration getElementDeclaration(ModelQuery modelQuery, Element parentElement, String tag) {
		// Search the content available under the parent for a declaration
		// with the requested tag
		CMElementDeclaration decl = modelQuery.getCMElementDeclaration(parentElement);
		// decl is reused as the loop variable, and the first element declaration whose name equals
		// tag is returned.
		List list = modelQuery.getAvailableContent(parentElement, decl, 2);
		for (Object cmnode : list) {
			if (cmnode instanceof CMElementDeclaration) {
				decl = (CMElementDeclaration) cmnode;
				if (decl.getNodeName().equals(tag)) {
					return decl;
				}
			}
		}
		return null;
	}

	/**
	 * Inserts a sub-element into the parent element at the last position
	 * allowed by the content model.
	 * 
	 * @param parentElement
	 *            Parent element where the new element is inserted
	 * @param tag
	 *            Tag of element that is being inserted.
	 * @return Last child element of the parent with the given tag.
	 */
	protected Element createCompleteElement(Element parentElement, String tag) {
		ModelQuery modelQuery = getModelQuery();
		int vc = getValidityChecking(modelQuery);
		CMElementDeclaration decl = getElementDeclaration(modelQuery, parentElement, tag);
		// -1 means no allowed position, and then nothing is inserted.
		int position = -1;
		if (decl != null) {
			// Every index up to and including the child count is tried, and the last allowed one
			// is kept, so the element goes as late as the content model permits. The count
			// includes non-element children.
			for (int i = 0; i <= parentElement.getChildNodes().getLength(); i++) {
				if (modelQuery.canInsert(parentElement, decl, i, vc)) {
					position = i;
				}
			}
			if (position != -1) {
				manager.insert(parentElement, decl, position);
			}
		}
		// This is returned even when nothing was inserted, so it may be an element that existed
		// before the call.
		return XmlUtils.getLastChildElement(parentElement, tag);
	}
	
	
	
	/**
	 * Compute if necessary a new element that is child of a given parent
	 * element for which the tag is passed as parameter. Existing element takes
	 * priority and is returned first if it is present.
	 * 
	 * @param parentElement
	 *            Parent element from which children are obtained.
	 * @param tag
	 *            Tag of the element that is being searched. If the element is
	 *            not there, this argument is used to create an element with the
	 *            same tag which is then return.
	 * @return Element found or created through the parameters of this method.
	 */
	protected Element getOrCreateChildElement(Element parentElement, String tag) {
		Element child = null;
		// getElementsByTagName searches all descendants in document order, not only direct
		// children.
		NodeList elements = parentElement.getElementsByTagName(tag);
		if (elements.getLength() > 0) {
			child = (Element) elements.item(0);
		}
		else {
			ModelQuery modelQuery = getModelQuery();
			int vc = getValidityChecking(modelQuery);

			CMElementDeclaration decl = getElementDeclaration(modelQuery, parentElement, tag);
			// Unlike createCompleteElement, the first allowed index is used. If no index is
			// allowed, child stays null and nothing is inserted.
			for (int i = 0; i <= parentElement.getChildNodes().getLength(); i++) {
				if (modelQuery.canInsert(parentElement, decl, i, vc)) {
					child = parentElement.getOwnerDocument().createElement(tag);
					manager.insertNodesAtIndex(parentElement, Collections.singletonList(child), i, true);
					break;
				}
			}
		}
		return child;
	}
	

	/**
	 * Remove an existing element.
	 * 
	 * @param element Element that is being removed/
	 */
	protected  void removeElement(Element element) {
		// Null is ignored.
		if (element != null) {
			XmlUtils.removeNode(element);
		}
	}


	/**
	 * Compute if necessary a new element that is child of a given parent
	 * element for which the tag is passed as parameter. Existing element takes
	 * priority and is returned first if it is present.
	 * 
	 * @param parentElement
	 *            Parent element from which children are obtained.
	 * @param tag
	 *            Tag of the element that is being searched. If the element is
	 *            not there, this argument is used to create an element with the
	 *            same tag which is then return.
	 * @param nameAttribute
	 *            Value of the name attribute that must be the same as the one in the node that
	 *            will be retrieved.
	 * @return Element found or created through the parameters of this method.
	 */
	protected Element getOrCreateChildElement(Element parentElement, String tag, String nameAttribute) {
		Element child = null;
		NodeList elements = parentElement.getElementsByTagName(tag);
		if (elements.getLength() > 0) {
			// A candidate is reused only when its name attribute equals nameAttribute exactly;
			// matching the tag alone is not enough.
			for (int i = 0; i < elements.getLength(); i++) {
				if (elements.item(i) instanceof Element) {
					Node candidate = elements.item(i);
					if (candidate.hasAttributes()) {
						NamedNodeMap attr = candidate.getAttributes();
						Node an = attr.getNamedItem("name");
						if (an != null && an.getNodeValue().equals(nameAttribute)) {
							child = (Element) elements.item(i);
							return child;
						}
					}
				}
			}
		}
		
		// Reached whenever no candidate matched, even if elements with this tag exist, so a new
		// element is inserted.
		ModelQuery modelQuery = getModelQuery();
		int vc = getValidityChecking(modelQuery);
		CMElementDeclaration decl = getElementDeclaration(modelQuery, parentElement, tag);
		
		for (int i = 0; i <= parentElement.getChildNodes().getLength(); i++) {
			if (modelQuery.canInsert(parentElement, decl, i, vc)) {
				child = parentElement.getOwnerDocument().createElement(tag);
				manager.insertNodesAtIndex(parentElement, Collections.singletonList(child), i, true);
				break;
			}
		}
		return child;
	}


	
}
