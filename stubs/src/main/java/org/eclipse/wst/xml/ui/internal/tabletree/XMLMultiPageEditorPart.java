/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * the XML multi-page editor, with the members the plug-in calls or overrides: a design page (the viewer of
 * {@link #createDesignPage()} below a tool bar) and the source page (a text editor of the file), both on the
 * structured model of the source page's document. Saving writes the design page's pending changes into the text,
 * then saves the text; the selection of the design page is the editor's.
 */
package org.eclipse.wst.xml.ui.internal.tabletree;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.part.MultiPageSelectionProvider;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.eclipse.wst.xml.core.internal.document.DOMModelImpl;

/**
 * The XML editor: its design page shows the document as a tree, its source page as text.
 */
public class XMLMultiPageEditorPart extends MultiPageEditorPart {

    private IDesignViewer designViewer;

    private int designPage;

    private StructuredTextEditor sourceEditor;

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        super.init(site, input);
        setPartName(input.getName());
    }

    /**
     * Makes the design page ({@link #createDesignPage()}) and the source page.
     */
    @Override
    protected void createPages() {
        designViewer = createDesignPage();
        designPage = addPage(designViewer.getControl().getParent());
        setPageText(designPage, designViewer.getTitle());
        sourceEditor = new StructuredTextEditor();
        try {
            setPageText(addPage(sourceEditor, getEditorInput()), "Source");
        }
        catch (PartInitException e) {
            throw new IllegalStateException(e);
        }
        designViewer.setDocument(getSourceDocument());
        MultiPageSelectionProvider selectionProvider = new MultiPageSelectionProvider(this) {

            @Override
            public ISelection getSelection() {
                return getActivePage() == designPage ? designViewer.getSelectionProvider().getSelection()
                        : super.getSelection();
            }
        };
        getSite().setSelectionProvider(selectionProvider);
        designViewer.getSelectionProvider().addSelectionChangedListener(selectionProvider::fireSelectionChanged);
    }

    private IDocument getSourceDocument() {
        return sourceEditor.getDocumentProvider().getDocument(sourceEditor.getEditorInput());
    }

    /**
     * @return the viewer of the design page
     */
    protected IDesignViewer createDesignPage() {
        XMLTableTreeViewer viewer = new XMLTableTreeViewer(getDesignContainer(getContainer()));
        viewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
        return viewer;
    }

    /**
     * @param defaultContainer the container of the pages
     * @return the container of the design page; its first child holds the tool bar (two columns)
     */
    protected Composite getDesignContainer(Composite defaultContainer) {
        Composite container = new Composite(defaultContainer, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        container.setLayout(layout);
        Composite toolBarContainer = new Composite(container, SWT.NONE);
        toolBarContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout toolBarLayout = new GridLayout(2, false);
        toolBarLayout.marginHeight = 0;
        toolBarContainer.setLayout(toolBarLayout);
        return container;
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        IDocument document = getSourceDocument();
        if (document instanceof IStructuredDocument) {
            ((DOMModelImpl) StructuredModelManager.getModelManager().getModelForEdit((IStructuredDocument) document))
                    .flush();
        }
        sourceEditor.doSave(monitor);
    }

    @Override
    public void doSaveAs() {
        // save as is not offered
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        T result = super.getAdapter(adapter);
        if (result == null && sourceEditor != null) {
            result = adapter.isInstance(sourceEditor) && !adapter.isInstance(this) ? adapter.cast(sourceEditor)
                    : sourceEditor.getAdapter(adapter);
        }
        return result;
    }
}
