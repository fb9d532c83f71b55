/*
 * Opens the HTML documentation page for the node selected in the active FESA editor. execute
 * passes the active editor and its current selection to showDocumentation. That method picks one
 * of three pages by editor type, resolves it for the entity's FESA version and hands it to
 * openUrl, with an XPath anchor built from the selected node. currentSelection persists between
 * calls, so the browser reopens only when a different node is selected.
 */
package gsi.fesa.plugin.handler;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.editor.DeployUnitEditor;
import cern.fesa.plugin.editor.DesignClassEditor;
import cern.fesa.plugin.editor.FesaEditor;
import cern.fesa.plugin.editor.InstantiationClassEditor;
import cern.fesa.plugin.editor.SubsetClassEditor;
import cern.fesa.plugin.editor.SubsetDeployUnitEditor;
import cern.fesa.plugin.editor.SubsetInstanceEditor;
import cern.fesa.plugin.handler.BaseHandler;

import java.io.File;
import java.net.MalformedURLException;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class ShowHelpHandler extends BaseHandler {
    /** The slf logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(ShowHelpHandler.class);

    /** Relative path for Design class documentation */
    private static final String DESIGN_CLASS_DOC = "design/docgen/html/design-doc.html";
    /** Relative path for Deploy unit documentation */
    private static final String DEPLOY_UNIT_DOC = "deployment/docgen/html/deployment-doc.html";
    /** Relative path for Instantiation class documentation */
    private static final String INSTANTIATION_CLASS_DOC = "instantiation/docgen/html/instantiation-doc.html";
    /** Last selected node, kept to open the browser only when the selection changes */
    private Node currentSelection;
    /** The web browser title */
    private final String WEB_BROWSER_TITLE = "FESA Documentation";

    @Override
    public Object execute(ExecutionEvent e) throws ExecutionException {
	// The editor comes from the workbench window, not from the event, and the cast below expects
	// it to be a FesaEditor.
	IEditorPart currentEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
	if (currentEditor != null) {
	    showDocumentation((FesaEditor) currentEditor, currentEditor.getEditorSite().getSelectionProvider().getSelection());
	}
	return null;
    }

    /**
     * Shows the documentation according to the selected node inside the editor.
     * 
     * @param editor FESA editor
     * @param selection selected nodes in editor
     */
    private void showDocumentation(final FesaEditor editor, ISelection selection) {
	if (editor == null || selection == null) {
	    return;
	}
	// Stays null when the editor matches none of the three branches or the lookup throws; nothing
	// is opened then.
	File htmlDoc = null;
	try {
	    Version fesaVersion = editor.getFesaEntity().getFesaVersion();

	    // Each pair of editor types, plain and subset, shares one page, looked up for the entity's
	    // FESA version.
	    if ((editor instanceof DesignClassEditor) || (editor instanceof SubsetClassEditor)) {
		htmlDoc = ResourceLocator.getInstance().getModelResource(DESIGN_CLASS_DOC, fesaVersion, ResourceLocator.ResourceType.XML);
	    } else if ((editor instanceof DeployUnitEditor) || (editor instanceof SubsetDeployUnitEditor)) {
		htmlDoc = ResourceLocator.getInstance().getModelResource(DEPLOY_UNIT_DOC, fesaVersion, ResourceLocator.ResourceType.XML);
	    } else if ((editor instanceof InstantiationClassEditor) || (editor instanceof SubsetInstanceEditor)) {
		htmlDoc = ResourceLocator.getInstance().getModelResource(INSTANTIATION_CLASS_DOC, fesaVersion, ResourceLocator.ResourceType.XML);
	    }
	} catch (FesaException ex) {
	    // A missing page is logged only at info level, and htmlDoc remains null.
	    LOGGER.info("HTML documentation not found", ex);
	}
	if (htmlDoc != null) {
	    if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
		IStructuredSelection ts = (IStructuredSelection) selection;
		Object o = ts.getFirstElement();
		if (o instanceof Node) { // open web browser only when selection changes.
		    Node newSelection = (Node) o;
		    // Compares by identity: selecting the same Node object again does nothing, while a
		    // distinct but equal node opens the page again.
		    if (currentSelection != newSelection) {
			currentSelection = newSelection;
			try {
			    // The matcher result becomes the anchor after '#'. If it throws
			    // IllegalStateException, that is logged at debug and nothing opens, although
			    // currentSelection has already moved to the new node.
			    openUrl(htmlDoc, XmlUtils.xPathMatcher(newSelection));
			} catch (IllegalStateException e) {
			    LOGGER.debug("No matcher for node", e);
			}
		    }
		}
	    } else if (selection.isEmpty()) {
		openUrl(htmlDoc, "");
	    }
	}
    }

    /**
     * Builds a file URL from the path and appends '#' plus the tag when the tag is non-empty; tag
     * 'x' yields the file URL followed by '#x'. A MalformedURLException is logged, not rethrown.
     */
    private void openUrl(File file, String tag) {
	try {
	    if (tag.isEmpty()) {
		PluginUtils.openUrl(file.toURI().toURL().toExternalForm(), WEB_BROWSER_TITLE);
	    } else {
		PluginUtils.openUrl(file.toURI().toURL() + "#" + tag, WEB_BROWSER_TITLE);
	    }
	} catch (MalformedURLException e) {
	    LOGGER.error("Could not build URL for file {}", file);
	}
    }
}
