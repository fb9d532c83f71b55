package cern.fesa.plugin.editor;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.plugin.editor.internal.DeviceInstance;
import cern.fesa.plugin.editor.internal.DeviceInstanceUtil;
import cern.fesa.plugin.editor.internal.FesaMultiInstanceTableViewer;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import gsi.fesa.plugin.deploymentsystem.editor.internal.toolbar.GSIDeploymentAction;
import gsi.fesa.plugin.deploymentsystem.editor.internal.toolbar.GSIFECConfigAction;
import gsi.fesa.plugin.deploymentsystem.editor.internal.toolbar.GSImultipleFECConfigAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.wst.xml.ui.internal.tabletree.IDesignViewer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Editor for instantiation files (<code>src/test/&lt;FEC&gt;/DeviceData*.instance</code>). Besides the design and
 * source pages, it shows the device instances of each class on every FEC of the deploy unit in a table, and the GSI
 * deployment-system actions in its tool bar.
 * 
 * <p>Rows of the table from this editor's document are changed in the document itself; rows from the other FECs'
 * instance files are written to them when the editor is saved.
 * 
 */
public class InstantiationClassEditor
        extends FesaEditor
        implements IDocumentListener {

    /** Plugin logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(InstantiationClassEditor.class);

    /** ID of this editor. */
    public static final String ID = "cern.fesa.plugin.editor.instantiationClassEditor";

    /** ID of the contexts to activate in this editor. */
    private static final String CONTEXT_ID = "cern.fesa.plugin.context.instantiation";

    /** Label of the deployment action. */
    private static final String DEPLOY = "Deploy to FECs";

    /** Test directory of the deploy unit, holding one directory per FEC. */
    private String testDirectory;

    /** FEC of the edited instance file. */
    private String fecName;

    /** Deploy unit of the edited instance file. */
    private String deployUnitName;

    /** Classes of the instance file, a table page each. */
    private List<String> classNames = Collections.emptyList();

    /** Table of the device instances of a class on every FEC, per page index. */
    private final Map<Integer, FesaMultiInstanceTableViewer> multiInstanceViewers =
            new LinkedHashMap<Integer, FesaMultiInstanceTableViewer>();

    /** Whether rows of other instance files were changed in the table and not yet written. */
    private boolean tableDirty;

    /**
     * Creates the editor.
     */
    public InstantiationClassEditor() {
        this.contextId = CONTEXT_ID;
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        super.init(site, input);
        if (input instanceof IFileEditorInput) {
            File instanceFile = ((IFileEditorInput) input).getFile().getLocation().toFile();
            this.testDirectory = instanceFile.getParentFile().getParent();
            this.fecName = instanceFile.getParentFile().getName();
            try {
                InstantiationClass instance = new FesaDocument(instanceFile).read();
                this.deployUnitName = instance.getDeployUnitName();
                this.classNames = instance.getClassNames();
            }
            catch (Exception e) {
                LOGGER.error("Could not read the instance {}", instanceFile, e);
            }
        }
    }

    @Override
    protected void createPages() {
        super.createPages();
        for (String className : this.classNames) {
            Composite container = new Composite(getContainer(), SWT.NONE);
            container.setLayout(new FillLayout());
            FesaMultiInstanceTableViewer multiInstanceViewer = new FesaMultiInstanceTableViewer(container,
                    this.testDirectory);
            multiInstanceViewer.setCurrentFEC(this.fecName);
            multiInstanceViewer.setClassName(className);
            multiInstanceViewer.reloadModel();
            multiInstanceViewer.updateView();
            int pageIndex = addPage(container);
            setPageText(pageIndex, multiInstanceViewer.getTitle());
            this.multiInstanceViewers.put(pageIndex, multiInstanceViewer);
        }
    }

    @Override
    protected void addToolBarActions(IDesignViewer viewer) {
        super.addToolBarActions(viewer);

        // GSI deployment system
        GSIDeploymentAction deploymentAction = new GSIDeploymentAction();
        deploymentAction.setText(DEPLOY);
        deploymentAction.setTestDirectory(this.testDirectory);
        deploymentAction.setDeployUnit(this.deployUnitName);
        this.editorWizardManager.add(deploymentAction);

        this.editorWizardManager.add(new GSIFECConfigAction());

        GSImultipleFECConfigAction multipleFecConfigAction = new GSImultipleFECConfigAction();
        multipleFecConfigAction.setTestDirectory(this.testDirectory);
        this.editorWizardManager.add(multipleFecConfigAction);

        this.editorWizardManager.update(true);
    }

    @Override
    protected void pageChange(int newPageIndex) {
        super.pageChange(newPageIndex);
        // Show the document's changes, unless the table holds changes not yet written.
        FesaMultiInstanceTableViewer multiInstanceViewer = this.multiInstanceViewers.get(newPageIndex);
        if (multiInstanceViewer != null && !this.tableDirty) {
            multiInstanceViewer.reloadModel();
            multiInstanceViewer.updateView();
        }
    }

    /**
     * Marks the editor dirty: rows of other instance files were changed in the table.
     */
    public void setDirty() {
        this.tableDirty = true;
        firePropertyChange(PROP_DIRTY);
    }

    @Override
    public boolean isDirty() {
        return this.tableDirty || super.isDirty();
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        if (this.tableDirty) {
            if (monitor != null) {
                monitor.subTask(Messages.get(Message.PERSIST_ALL_INSTANCE_FILES));
            }
            // Only the rows read from files: the others are nodes of open editors' documents.
            List<DeviceInstance> fileRows = new ArrayList<DeviceInstance>();
            for (FesaMultiInstanceTableViewer multiInstanceViewer : this.multiInstanceViewers.values()) {
                for (DeviceInstance deviceInstance : multiInstanceViewer.getModel()) {
                    if (deviceInstance.getRoot() instanceof org.apache.xerces.dom.ElementImpl) {
                        fileRows.add(deviceInstance);
                    }
                }
            }
            DeviceInstanceUtil.persistAllChanges(this.testDirectory, fileRows);
            this.tableDirty = false;
            refreshTestDirectory();
            for (FesaMultiInstanceTableViewer multiInstanceViewer : this.multiInstanceViewers.values()) {
                multiInstanceViewer.reloadModel();
                multiInstanceViewer.updateView();
            }
        }
        super.doSave(monitor);
        firePropertyChange(PROP_DIRTY);
    }

    /**
     * Refreshes the test directory in the workspace after its instance files were written (without the save's
     * progress monitor, which the text editor's save begins).
     */
    private void refreshTestDirectory() {
        IEditorInput editorInput = getEditorInput();
        if (editorInput instanceof IFileEditorInput) {
            IFile instanceFile = ((IFileEditorInput) editorInput).getFile();
            try {
                instanceFile.getParent().getParent().refreshLocal(IResource.DEPTH_INFINITE, null);
            }
            catch (CoreException e) {
                LOGGER.error("Could not refresh {}", this.testDirectory, e);
            }
        }
    }

    @Override
    public void documentAboutToBeChanged(DocumentEvent event) {
        // do nothing.
    }

    @Override
    public void documentChanged(DocumentEvent event) {
        // do nothing: the table reads the document again when its page is shown.
    }

}
