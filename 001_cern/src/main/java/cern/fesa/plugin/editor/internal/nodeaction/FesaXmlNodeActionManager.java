package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.ui.internal.contentoutline.XMLNodeActionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Node action manager of the FESA design view: the XML node actions, and "Insert References..." on a property.
 */
public class FesaXmlNodeActionManager extends XMLNodeActionManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(FesaXmlNodeActionManager.class);

	/**
	 * @param model The model of the document shown in the viewer.
	 * @param viewer The design view.
	 */
	public FesaXmlNodeActionManager(IStructuredModel model, Viewer viewer) {
		super(model, viewer);
	}

	@Override
	public void fillContextMenu(IMenuManager menuManager, ISelection selection) {
		super.fillContextMenu(menuManager, selection);
		if (selection instanceof IStructuredSelection && ((IStructuredSelection) selection).size() == 1) {
			Object selected = ((IStructuredSelection) selection).getFirstElement();
			if (selected instanceof Element && isProperty((Element) selected)) {
				menuManager.add(new ReferenceInsertionAction(this, (Element) selected));
			}
		}
	}

	/**
	 * Checks whether an element is a property of a design's interface.
	 * 
	 * @param element Selected element.
	 * @return true if the element is one of the design's properties.
	 */
	private boolean isProperty(Element element) {
		Document document = element.getOwnerDocument();
		if (!DesignClass.ROOT_TAG.equals(document.getDocumentElement().getTagName())) {
			return false;
		}
		try {
			return new DesignClass(document).getPropertyElements().contains(element);
		} catch (FesaException e) {
			LOGGER.debug("Could not read the properties of the design", e);
			return false;
		}
	}
}
