package cern.fesa.plugin.editor.internal;

import cern.fesa.plugin.core.UIPreferences;
import cern.fesa.plugin.editor.FesaEditor;
import cern.fesa.plugin.editor.internal.nodeaction.FesaXmlNodeActionManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLTableTreeViewer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The design view of the FESA editors: the document's tree with FESA summaries, colours and auto-completion, the FESA
 * node actions in its context menu, and the validity of the document (its problem markers) shown on the root element.
 */
@SuppressWarnings("restriction")
public class FesaXMLTableTreeViewer extends XMLTableTreeViewer {

    /** Plugin logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(FesaXMLTableTreeViewer.class);

    /** Context menu; made by {@link #createContextMenu()}, which the super constructor calls. */
    private MenuManager contextMenu;

    /** Images of the validity of the document, disposed with the tree. */
    private final LocalResourceManager images;

    /** Validity image of the root element; null until the markers are known. */
    private ImageDescriptor validity;

    /**
     * Listener that fills the context menu with the FESA node actions on the selection.
     */
    private class ContextMenuFiller implements IMenuListener {

        @Override
        public void menuAboutToShow(IMenuManager manager) {
            // A new action manager is made on every opening, for the current input's model. Input
            // that is not an IDOMDocument gets only the separator.
            Object input = getInput();
            if (input instanceof IDOMDocument) {
                FesaXmlNodeActionManager actionManager = new FesaXmlNodeActionManager(((IDOMDocument) input).getModel(),
                        FesaXMLTableTreeViewer.this);
                actionManager.fillContextMenu(manager, getSelection());
            }
            // The menu is emptied before each showing, so this group must be added again every
            // time. It is where contributions registered on the editor site are placed.
            manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        }
    }

    /**
     * Shows the validity of a file, from its problem markers, on the root element. Run in the display thread.
     */
    public class MarkerUpdater implements Runnable {

        /** File whose markers changed. */
        private final IFile file;

        /**
         * Creates the updater.
         * 
         * @param file File of the document shown in the viewer.
         */
        public MarkerUpdater(IFile file) {
            this.file = file;
        }

        @Override
        public void run() {
            // The update may run after the editor was closed; a disposed tree is left alone.
            if (getTree().isDisposed()) {
                return;
            }
            try {
                // DEPTH_ZERO with subtypes included reads the file's own problem markers only.
                // Info markers, or none at all, count as valid.
                int severity = this.file.findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
                if (severity == IMarker.SEVERITY_ERROR) {
                    validity = UIPreferences.INVALID_DOC;
                }
                else if (severity == IMarker.SEVERITY_WARNING) {
                    validity = UIPreferences.WARNING_DOC;
                }
                else {
                    validity = UIPreferences.VALID_DOC;
                }
            }
            catch (CoreException e) {
                // On failure the previous validity stays and the root is not relabelled.
                LOGGER.debug("Could not read the markers of {}", this.file.getFullPath(), e);
                return;
            }
            Object input = getInput();
            if (input instanceof Document) {
                // Relabels the root element, so doUpdateItem puts the new validity image on it.
                update(((Document) input).getDocumentElement(), null);
            }
        }
    }

    /**
     * Creates the design view.
     * 
     * @param parent Container of the design view.
     * @param editor Editor of the design view; its site gets the context menu, for contributions.
     */
    public FesaXMLTableTreeViewer(Composite parent, FesaEditor editor) {
        super(parent);
        // The tree owns the manager, so its images are released when the tree is disposed.
        this.images = new LocalResourceManager(JFaceResources.getResources(), getTree());

        FesaXMLTableTreeContentProvider provider = new FesaXMLTableTreeContentProvider();
        setContentProvider(provider);
        setLabelProvider(provider);
        this.propertyDescriptorFactory = new FesaXMLTableTreePropertyDescriptorFactory();

        // contextMenu is non-null here only because the super constructor already called
        // createContextMenu.
        editor.getSite().registerContextMenu(this.contextMenu, this);
    }

    @Override
    protected void createContextMenu() {
        // This runs inside the super constructor. contextMenu must therefore keep no field
        // initializer, or that initializer would reset it to null afterwards.
        this.contextMenu = new MenuManager("#PopUp");
        // The menu is rebuilt on each showing, so its actions follow the current selection.
        this.contextMenu.setRemoveAllWhenShown(true);
        this.contextMenu.addMenuListener(new ContextMenuFiller());
        getControl().setMenu(this.contextMenu.createContextMenu(getControl()));
    }

    @Override
    protected void doUpdateItem(Item item, Object element) {
        super.doUpdateItem(item, element);
        // Only the root element, whose parent is the Document, gets the validity image. Until a
        // MarkerUpdater has run, the label provider's image stays.
        if (this.validity != null && item instanceof TreeItem && element instanceof Element
                && ((Element) element).getParentNode() instanceof Document) {
            ((TreeItem) item).setImage(0, this.images.get(this.validity));
        }
    }
}
