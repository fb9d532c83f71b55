package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.plugin.editor.internal.nodeaction.BaseAction;
import cern.fesa.plugin.editor.internal.nodeaction.FesaXmlNodeActionManager;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;

/**
 * Abstract class serving as basis for toolbar actions, providing access to the XmlNodeAction manager which works on the currently selected XML element in the design editor.
 *
 */
public abstract class BaseToolBarAction extends BaseAction {
	
	protected AbstractTreeViewer viewer;
	
	BaseToolBarAction(String text) {
		super(null, text);
	}

	public void setViewer(AbstractTreeViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void run() {
		// Each run builds a fresh manager from the viewer's current input. setViewer must have
		// been called first, and the input must be an IDOMDocument.
		this.setManager(new FesaXmlNodeActionManager(((IDOMDocument)viewer.getInput()).getModel(), viewer));
	}

}
