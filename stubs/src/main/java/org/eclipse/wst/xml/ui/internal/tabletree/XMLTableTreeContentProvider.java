/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the content and label provider of the design tree, with the members the plug-in calls and those of the interfaces
 * that the tree needs: a node's children are its attributes and child elements; the first column names the node, the
 * second shows an attribute's value or the text of an element that holds no elements.
 */
package org.eclipse.wst.xml.ui.internal.tabletree;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Gives the nodes of an XML model and their texts to the design tree.
 */
public class XMLTableTreeContentProvider implements ITreeContentProvider, ITableLabelProvider, ITableColorProvider {

    @Override
    public Object[] getElements(Object inputElement) {
        return getChildren(inputElement);
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        List<Node> children = new ArrayList<Node>();
        if (parentElement instanceof Element) {
            NamedNodeMap attributes = ((Element) parentElement).getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                children.add(attributes.item(i));
            }
        }
        if (parentElement instanceof Element || parentElement instanceof Document) {
            for (Node child = ((Node) parentElement).getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) {
                    children.add(child);
                }
            }
        }
        return children.toArray();
    }

    @Override
    public Object getParent(Object element) {
        return element instanceof Attr ? ((Attr) element).getOwnerElement()
                : element instanceof Node ? ((Node) element).getParentNode() : null;
    }

    @Override
    public boolean hasChildren(Object element) {
        return getChildren(element).length > 0;
    }

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
        return null;
    }

    @Override
    public String getColumnText(Object element, int columnIndex) {
        if (!(element instanceof Node)) {
            return "";
        }
        Node node = (Node) element;
        if (columnIndex == 0) {
            return node.getNodeName();
        }
        return node instanceof Attr ? ((Attr) node).getValue() : holdsElements(node) ? "" : node.getTextContent().trim();
    }

    /**
     * @param node a node
     * @return whether it has child elements
     */
    static boolean holdsElements(Node node) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Color getForeground(Object element, int columnIndex) {
        return null;
    }

    @Override
    public Color getBackground(Object element, int columnIndex) {
        return null;
    }

    @Override
    public void addListener(ILabelProviderListener listener) {
        // labels change with the model, which refreshes the tree
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
        // labels change with the model, which refreshes the tree
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    @Override
    public void dispose() {
        // nothing held
    }
}
