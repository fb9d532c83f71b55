/*
 * Builds a dynamic menu with one push item for each design class used by the deploy-unit of the
 * instantiation file in the active editor. Each time the menu is filled, getContributionItems gets
 * the editor's file and reads the deploy-unit document derived from it. It then asks the
 * ClassFinder service for the design-class files and turns each one into a command item that
 * carries an encoded OpenBaseHandler.OpenParam. initialize supplies the service locator used to
 * build the items, and isDirty makes the workbench recompute the list instead of caching it.
 */
package cern.fesa.plugin.ui;

import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.InstantiationClassEditor;
import cern.fesa.plugin.finder.ClassFinder;
import cern.fesa.plugin.handler.OpenBaseHandler;
import cern.fesa.utils.service.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.services.IServiceLocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contribution providing one menu item per design class of the deploy-unit of the instantiation file open in the
 * active editor.
 */
public class OpenClassFromInstanceContribution extends CompoundContributionItem implements IWorkbenchContribution {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(OpenClassFromInstanceContribution.class);

  /**
   * Command that each menu item runs; PARAM_KEY names its single parameter, which holds the
   * encoded open request.
   */
  public static final String PARAM_ID = "cern.fesa.plugin.commands.open.classFromInstance";
  public static final String PARAM_KEY = "cern.fesa.plugin.commands.open.classFromInstance.launch";

  private IServiceLocator serviceLocator;

  /** Design class finder */
  private ClassFinder designClassFinder;

  /**
   * Constructor.
   */
  public OpenClassFromInstanceContribution() {
    super();
    // Use the service locator to dependency injection on services
    designClassFinder = ServiceLocator.getService(ClassFinder.class);
  }

  /**
   * Create a new OpenClassFromInstanceContribution
   * 
   * @param id
   *          The Id
   */
  public OpenClassFromInstanceContribution(String id) {
    super(id);
    designClassFinder = ServiceLocator.getService(ClassFinder.class);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.ui.actions.CompoundContributionItem#getContributionItems()
   */
  protected IContributionItem[] getContributionItems() {
    // Stays null unless an instantiation editor backed by a workspace file is active, and in that
    // case the method returns an empty array.
    List<IContributionItem> items = null;
    IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
    if (editor != null && editor instanceof InstantiationClassEditor) {
      IFile instanceFile = null;
      IEditorInput input = editor.getEditorInput();
      // Only file-backed inputs can be handled; any other input leaves instanceFile null, so no
      // items are produced.
      if (input != null && input instanceof IFileEditorInput) {
        instanceFile = ((IFileEditorInput) input).getFile();
      }

      if (instanceFile != null) {
        FesaDocument fesaDocumentInstance = new FesaDocument(instanceFile.getLocation().toFile());
        // The deploy-unit document is derived from the instance document, then read and cast to
        // DeployUnit so its design classes can be looked up.
        FesaDocument fesaDocumentDU= LabUtils.getDeployUnitForInstance(fesaDocumentInstance);

        List<IFile> classes = new ArrayList<IFile>();
        try {
          // The true flag is passed to the finder unchanged. A FesaException is logged and leaves
          // the list empty, so the menu simply shows no entries.
          classes = new ArrayList<IFile>(designClassFinder.findDesignClassesForDeployUnit((DeployUnit) fesaDocumentDU.read(), true));
        } catch (FesaException e) {
          LOGGER.warn("Unable to locate classes for deploy-unit " + fesaDocumentDU.getAbsolutePath(), e);
        }

        items = new ArrayList<IContributionItem>(classes.size());
        for (IFile file : classes) {
          CommandContributionItemParameter param = new CommandContributionItemParameter(serviceLocator, null, PARAM_ID, CommandContributionItem.STYLE_PUSH);
          // Each item is labelled with the name of the project that holds the design-class file.
          param.label = file.getProject().getName();
          param.visibleEnabled = true;
          // The open request names the design-class project, the instance project and the parent
          // folder of the class file, and it reaches the handler as its toString form.
          OpenBaseHandler.OpenParam launchParam = new OpenBaseHandler.OpenParam(file.getProject().getName(), instanceFile.getProject().getName(), file.getParent().getName());
          param.parameters = new HashMap<String, String>();
          param.parameters.put(PARAM_KEY, launchParam.toString());
          CommandContributionItem item = new CommandContributionItem(param);
          items.add(item);
        }

      }
    }
    if (items == null) {
      return new IContributionItem[0];
    } else {
      // The array is typed as CommandContributionItem because every element added above is one.
      return items.toArray(new CommandContributionItem[items.size()]);
    }

  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.ui.actions.CompoundContributionItem#isDirty()
   */
  public boolean isDirty() {
    // Always reporting dirty makes the workbench call getContributionItems again on each refresh,
    // so the entries follow whichever editor is active.
    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.ui.menus.IWorkbenchContribution#initialize(org.eclipse.ui.services .IServiceLocator)
   */
  public void initialize(IServiceLocator aServiceLocator) {
    // Called by the workbench; the stored locator is passed to every
    // CommandContributionItemParameter built later.
    this.serviceLocator = aServiceLocator;
  }

}
