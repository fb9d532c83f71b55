/*
 * Compile stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the content and label provider of the design tree (node names and values in two columns), with the members
 * the plug-in calls and those of the interfaces that the tree needs.
 */
package org.eclipse.wst.xml.ui.internal.tabletree;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Gives the nodes of an XML model and their texts to the design tree.
 */
public class XMLTableTreeContentProvider implements ITreeContentProvider, ITableLabelProvider, ITableColorProvider {

    private static final String IDE_ONLY = "WST's XML UI runs only in the IDE";

    @Override
    public Object[] getElements(Object inputElement) {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    @Override
    public Object getParent(Object element) {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    @Override
    public boolean hasChildren(Object element) {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    @Override
    public String getColumnText(Object element, int columnIndex) {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    @Override
    public Color getForeground(Object element, int columnIndex) {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    @Override
    public Color getBackground(Object element, int columnIndex) {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    @Override
    public void addListener(ILabelProviderListener listener) {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
        throw new UnsupportedOperationException(IDE_ONLY);
    }

    @Override
    public void dispose() {
        throw new UnsupportedOperationException(IDE_ONLY);
    }
}
