package cern.fesa.plugin.editor;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.editor.internal.FesaXMLTableTreeViewer;
import cern.fesa.plugin.editor.internal.toolbar.DesignSearch;
import cern.fesa.plugin.editor.internal.toolbar.WikiSearch;
import cern.fesa.plugin.job.ValidationJob;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.ui.internal.XMLUIPlugin;
import org.eclipse.wst.xml.ui.internal.tabletree.IDesignViewer;
import org.eclipse.wst.xml.ui.internal.tabletree.ViewerExpandCollapseAction;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Editor for Fesa files. Manages the wizards and tool bar in the design view of the editor.
 * 
 */
public abstract class FesaEditor
        extends XMLMultiPageEditorPart
        implements IResourceChangeListener, IDocumentListener {

    /** Plugin logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(FesaEditor.class);

    /** Context ID for Fesa editor. */
    private static final String GLOBAL_CONTEXT_ID = "cern.fesa.plugin.context";

    /** If true, validate Fesa files on save. */
    private boolean validateOnSave;

    /** If true, validate Fesa files on opening. */
    private boolean validateAtOpening;

    /** Listens user preferences changes. */
    private IPropertyChangeListener propListener;

    /** Context ID for the Fesa editor to activate when the editor is opened. */
    protected String contextId;

    /** Design view of this editor. */
    protected FesaXMLTableTreeViewer tableTreeViewer;

    /** Toolbar of teh design view. */
    protected ToolBarManager toolBarManager;

    /** Manager for wizard actions. */
    protected ToolBarManager editorWizardManager;

    /** Context for the design view. */
    private IContextActivation designPageContext;

    /**
     * Listener for changes to the user preferences.
     * 
     * 
     */
    private class CustomPropertyChangeListener implements IPropertyChangeListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            String prop = event.getProperty();
            if (prop.equals("VALIDATE_ON_SAVE")) { // if the property concerns the "Run validation on save" checkbox
                // The keys match those read in init. The new value is cast directly, so it must be
                // a Boolean.
                validateOnSave = (Boolean) event.getNewValue();
            }
            else if (prop.equals("VALIDATE_ON_OPEN")) { // if the property concerns the "Run validation on opening" checkbox
                validateAtOpening = (Boolean) event.getNewValue();
            }
            else if (prop.equals("XML_EDITOR_COLOR_CONTENT_R")
                    || prop.equals("XML_EDITOR_COLOR_CONTENT_G")
                    || prop.equals("XML_EDITOR_COLOR_CONTENT_B")
                    || prop.equals("XML_EDITOR_COLOR_EDITABLE_R")
                    || prop.equals("XML_EDITOR_COLOR_EDITABLE_G")
                    || prop.equals("XML_EDITOR_COLOR_EDITABLE_B")) {
                // for colour backgrounds, it does not matter if the backgrounds are modified
                // the table tree viewer needs to be refreshed.
                tableTreeViewer.refresh();
            }
        }

    }

    @Override
    public void resourceChanged(IResourceChangeEvent event) {

        IEditorInput editorInput = getEditorInput();
        if (editorInput instanceof IFileEditorInput) {
            IFile inputFile = ((IFileEditorInput) editorInput).getFile();
            // If editor should be updated.
            IResourceDelta delta = event.getDelta().findMember(inputFile.getFullPath());
            // Only marker changes on this editor's own file matter; deltas for other resources are
            // ignored. The update is posted with asyncExec so the viewer is touched on the display
            // thread.
            if ((delta != null) && ((delta.getFlags() & IResourceDelta.MARKERS) != 0)) {
                IMarkerDelta[] markerDeltas = delta.getMarkerDeltas();
                if (markerDeltas.length != 0) {
                    this.getContainer().getDisplay().asyncExec(this.tableTreeViewer.new MarkerUpdater(inputFile));
                }
            }
        }
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // super.init must run first so that getSite is set when activateContext is called at the
        // end.
        super.init(site, input);

        // Get validation preferences.
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        this.validateOnSave = store.getBoolean("VALIDATE_ON_SAVE");
        this.validateAtOpening = store.getBoolean("VALIDATE_ON_OPEN");

        // Validation on opening runs as a background job and only for workspace file inputs.
        if (this.validateAtOpening) {
            if (input instanceof IFileEditorInput) {
                IFile fesaFile = ((IFileEditorInput) input).getFile();
                ValidationJob job = new ValidationJob(Collections.singletonList(fesaFile));
                job.schedule();
            }
        }

        // Add its own preference/property change listener.
        this.propListener = this.new CustomPropertyChangeListener();
        store.addPropertyChangeListener(this.propListener);

        this.activateContext();
    }

    @Override
    public void dispose() {
        // Undoes the registrations made in createPages and init; super.dispose comes last.
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);

        // Remove its document listener.
        IDocument document = getDocument();
        // getDocument returns null when no structured text editor is available, so the removal is
        // guarded.
        if (document != null) {
            document.removeDocumentListener(this);
        }

        // Remove its own listener.
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        store.removePropertyChangeListener(this.propListener);
        super.dispose();
    }

    @Override
    protected void createPages() {
        super.createPages();
        // Listeners are added only after super.createPages has built the pages, because
        // getDocument needs the structured text editor that those pages create.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
        getDocument().addDocumentListener(this);
    }

    /**
     * Creates the design view.
     * 
     * @return Design view of this editor.
     */
    protected IDesignViewer createDesignPage() {

        // The overridden getDesignContainer creates editorWizardManager and toolBarManager.
        // addToolBarActions relies on both, so the container must be built before the actions are
        // added.
        Composite container = getDesignContainer(this.getContainer());
        this.tableTreeViewer = new FesaXMLTableTreeViewer(container, this);
        this.tableTreeViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));

        XMLUIPlugin.getInstance().getWorkbench().getHelpSystem().setHelp(this.tableTreeViewer.getControl(), "org.eclipse.wst.xml.ui.xmlm3000");

        // Add wizard and toolbar actions
        this.addToolBarActions(this.tableTreeViewer);

        return this.tableTreeViewer;
    }

    @Override
    protected Composite getDesignContainer(Composite defaultContainer) {
        Composite container = super.getDesignContainer(defaultContainer);

        // The first child of the container is the toolbar container.
        Composite toolBarContainer = (Composite) container.getChildren()[0];
        // This assumes the first child of the inherited design container is the toolbar container
        // and uses GridData. FILL lets the two toolbars below share the full width.
        GridData layout = (GridData) toolBarContainer.getLayoutData();
        layout.horizontalAlignment = GridData.FILL;

        // Remove existing tool bar
        for (Control tb : toolBarContainer.getChildren()) {
            // The default toolbar is discarded so that only the two managed toolbars created below
            // remain.
            tb.dispose();
        }

        // Wizard toolbar
        ToolBar tb = new ToolBar(toolBarContainer, SWT.FLAT);
        this.editorWizardManager = new ToolBarManager(tb);
        tb.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

        // Design view toolbar
        tb = new ToolBar(toolBarContainer, SWT.FLAT);
        this.toolBarManager = new ToolBarManager(tb);
        tb.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

        return container;
    }

    /**
     * Adds the tool bar actions to the design view.
     * 
     * @param viewer Design view to add the tool bar actions to.
     */
    protected void addToolBarActions(IDesignViewer viewer) {
        if (viewer instanceof FesaXMLTableTreeViewer) {
            FesaXMLTableTreeViewer treeViewer = (FesaXMLTableTreeViewer) viewer;

            // Expand all action
            ViewerExpandCollapseAction expand = new ViewerExpandCollapseAction(true);
            this.toolBarManager.add(expand);
            expand.setViewer(treeViewer);

            // Collapse all action
            ViewerExpandCollapseAction collapse = new ViewerExpandCollapseAction(false);
            this.toolBarManager.add(collapse);
            collapse.setViewer(treeViewer);

            // Search for design
            DesignSearch search = new DesignSearch();
            this.toolBarManager.add(search);
            search.setViewer(treeViewer);

            // Search for Wiki
            WikiSearch wikisearch = new WikiSearch();
            // WikiSearch is added without a viewer, unlike the other actions.
            this.toolBarManager.add(wikisearch);

            this.toolBarManager.update(true);

        }
    }

    /**
     * Sets the focus on the search field.
     */
    public void setSearchFocus() {
        // This relies on addToolBarActions having added a DesignSearch under its ID; if it was not
        // added, find returns null.
        DesignSearch search = (DesignSearch) this.toolBarManager.find(DesignSearch.ID);

        search.setFocus();
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        IEditorInput editorInput = getEditorInput();
        if (editorInput instanceof IFileEditorInput) {

            IFile fesaFile = ((IFileEditorInput) editorInput).getFile();

            // Forbidden changes are reverted before super.doSave so the written file keeps the
            // saved schema, name and FESA version. Validation is scheduled only after the write,
            // so it checks what was stored.
            this.overwriteForbiddenChanges(fesaFile);

            super.doSave(monitor);

            if (this.validateOnSave) {
                ValidationJob job = new ValidationJob(Collections.singletonList(fesaFile));
                job.schedule();
            }
        }
        else {
            super.doSave(monitor);
        }
    }

    /**
     * Returns to their values changes that where done in the Fesa design view that cannot be applied to a FESA design.
     * 
     * <p>These changes are
     * 
     * <ul>
     * <li>changing the schema,
     * <li>changing the name, and
     * <li>changing the FESA version.
     * </ul>
     * 
     * @param fesaFile The file of the FESA design.
     */
    private void overwriteForbiddenChanges(IFile fesaFile) {
        try {
            // read the last saved values.
            FesaEntity savedEntity = new FesaDocument(fesaFile.getLocationURI()).read();
            File savedSchema = savedEntity.getSchema();
            String savedName = savedEntity.getName();
            Version savedFesaVersion = savedEntity.getFesaVersion();

            IDOMDocument document = (IDOMDocument) this.tableTreeViewer.getInput();

            FesaEntity dirtyEntity = FesaEntityFactory.newFesaEntity(document);
            File dirtySchema = dirtyEntity.getSchema();
            String dirtyName = dirtyEntity.getName();
            Version dirtyFesaVersion = dirtyEntity.getFesaVersion();

            // A difference in any one of schema, name or version resets all three to their saved
            // values.
            boolean hadForbiddenChange = !savedSchema.equals(dirtySchema) || !savedName.equals(dirtyName)
                    || !savedFesaVersion.equals(dirtyFesaVersion);

            if (hadForbiddenChange) {

                // Reset the stored values in teh tree.
                dirtyEntity.setSchema(savedSchema);
                dirtyEntity.setName(savedName);
                dirtyEntity.setFesaVersion(savedFesaVersion);

                MessageDialog.openError(getSite().getShell(), "Error", Messages.getError(ErrorMessage.FORBIDDEN_CHANGES));
            }

        }
        catch (Exception e) {
            LOGGER.debug("Could not overwrite forbidden changes", e);
        }
    }

    /**
     * Gets the current FESA entity of this editor.
     * 
     * <p>The entity might not match with the saved version of the document, since this method returns only the changes in the
     * document, and not the saved ones.
     * 
     * @return Current entity in this editor.
     * @throws FesaException If the editor does not contain a valid FESA entity.
     */
    public FesaEntity getFesaEntity() throws FesaException {
        IDOMDocument document = (IDOMDocument) this.tableTreeViewer.getInput();
        if (document == null) {
            LOGGER.error("Could not retrieve document tree from editor.");
            // Returns null instead of throwing when the viewer has no input, so callers must check
            // for null.
            return null;
        }
        else {
            return FesaEntityFactory.newFesaEntity(document);
        }
    }

    /**
     * Returns this editor's document.
     * 
     * @return Document of this editor.
     */
    protected IDocument getDocument() {
        IDocument document = null;

        var textEditor = this.getAdapter(StructuredTextEditor.class);
        if (textEditor != null) {
            document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
        }

        return document;
    }

    @Override
    protected void pageChange(int newPageIndex) {
        super.pageChange(newPageIndex);
        var contextService = getSite().getService(IContextService.class);
        // Page 0 is the design page. Its context is activated when that page is shown and
        // deactivated when another page is selected.
        if (newPageIndex == 0) {
            this.designPageContext = contextService.activateContext("cern.fesa.plugin.context.fesaeditor.designView");
        }
        else {
            contextService.deactivateContext(this.designPageContext);
        }
    }

    /**
     * Returns the open editor instance for the specified file, or null if no editor is currently open for that file.
     * 
     * @param file The file to lookup the currently open editor instance for.
     * 
     * @return Opened editor for this file.
     */
    static public FesaEditor getOpenedEditor(IFile file) {
        // Collects editors from every window and page. getEditor(false) does not restore editors,
        // so unrestored ones yield null and are skipped. The first matching editor is returned.
        List<IEditorReference> editors = new ArrayList<IEditorReference>();

        for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
            for (IWorkbenchPage page : window.getPages()) {
                editors.addAll(Arrays.asList(page.getEditorReferences()));
            }
        }

        for (IEditorReference er : editors) {
            IEditorPart editor = er.getEditor(false);

            try {
                IEditorInput editorInput = er.getEditorInput();
                if ((editor instanceof FesaEditor) && (editorInput instanceof IFileEditorInput)) {
                    IFileEditorInput input = (IFileEditorInput) editorInput;
                    if (input.getFile().equals(file)) {
                        return (FesaEditor) editor;
                    }
                }
            }
            catch (PartInitException e) {
                // A reference whose input cannot be obtained is skipped, and the search continues.
                LOGGER.trace("Could not open the file {}.", file.getFullPath());
            }
        }

        LOGGER.trace("Document " + file.getName() + " is not opened");
        return null;
    }

    /**
     * Activate the current contexts under which this editor should work.
     */
    private void activateContext() {
        var contextService = getSite().getService(IContextService.class);
        // The global FESA context is always activated, plus the context set by the subclass
        // constructor.
        contextService.activateContext(GLOBAL_CONTEXT_ID);
        contextService.activateContext(this.contextId);
    }

}
