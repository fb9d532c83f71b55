/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the design tree of the XML multi-page editor, with the members the plug-in calls. As in the IDE, the constructor
 * makes the tree and calls {@link #createContextMenu()}. The tree shows the DOM of the document's model (two
 * columns: node and content) and follows its changes; a content cell is edited with the cell editor of the node's
 * property descriptor, and the edit changes the DOM.
 */
package org.eclipse.wst.xml.ui.internal.tabletree;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.xml.core.internal.document.DOMModelImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A tree of the nodes of an XML model, with their values in a second column.
 */
public class XMLTableTreeViewer extends TreeViewer implements IDesignViewer {

    /** Makes the cell editors. */
    protected XMLTableTreePropertyDescriptorFactory propertyDescriptorFactory = new XMLTableTreePropertyDescriptorFactory();

    private DOMModelImpl model;

    private final Runnable modelListener = this::modelChanged;

    /**
     * @param parent the parent of the tree
     */
    public XMLTableTreeViewer(Composite parent) {
        super(parent, SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        Tree tree = getTree();
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);
        TreeColumn node = new TreeViewerColumn(this, SWT.LEFT).getColumn();
        node.setText("Node");
        node.setWidth(280);
        TreeViewerColumn content = new TreeViewerColumn(this, SWT.LEFT);
        content.getColumn().setText("Content");
        content.getColumn().setWidth(600);
        content.setEditingSupport(new ContentEditingSupport());
        setAutoExpandLevel(2);
        tree.addDisposeListener(event -> setDocument(null));
        createContextMenu();
    }

    /**
     * Makes the context menu of the tree.
     */
    protected void createContextMenu() {
        // the tree has no menu of its own
    }

    @Override
    public String getTitle() {
        return "Design";
    }

    @Override
    public void setDocument(IDocument document) {
        if (model != null) {
            model.removeModelListener(modelListener);
        }
        model = document instanceof IStructuredDocument ? (DOMModelImpl) StructuredModelManager.getModelManager()
                .getModelForEdit((IStructuredDocument) document) : null;
        if (model != null) {
            model.addModelListener(modelListener);
            setInput(model.getDocument());
        }
    }

    private void modelChanged() {
        if (getTree().isDisposed()) {
            return;
        }
        if (getInput() == model.getDocument()) {
            refresh();
        }
        else {
            setInput(model.getDocument());
        }
    }

    @Override
    public ISelectionProvider getSelectionProvider() {
        return this;
    }

    /**
     * Edits the value of an attribute, or the text of an element that holds no elements.
     */
    private final class ContentEditingSupport extends EditingSupport {

        ContentEditingSupport() {
            super(XMLTableTreeViewer.this);
        }

        @Override
        protected boolean canEdit(Object element) {
            return element instanceof Attr
                    || element instanceof Element && !XMLTableTreeContentProvider.holdsElements((Node) element);
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            IPropertyDescriptor descriptor = propertyDescriptorFactory.createPropertyDescriptor(element);
            return descriptor == null ? null : descriptor.createPropertyEditor(getTree());
        }

        @Override
        protected Object getValue(Object element) {
            return element instanceof Attr ? ((Attr) element).getValue() : ((Node) element).getTextContent().trim();
        }

        @Override
        protected void setValue(Object element, Object value) {
            if (value instanceof String && !value.equals(getValue(element))) {
                if (element instanceof Attr) {
                    ((Attr) element).setValue((String) value);
                }
                else {
                    ((Node) element).setTextContent((String) value);
                }
            }
        }
    }
}
