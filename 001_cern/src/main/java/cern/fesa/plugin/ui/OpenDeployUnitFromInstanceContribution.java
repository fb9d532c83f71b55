/*
 * Builds a dynamic menu with a push item that opens the deploy-unit of the project holding the
 * instantiation file in the active editor. getContributionItems gets the editor's file and asks
 * PluginUtils for the FESA document of that file's project. It maps the document's path back to a
 * workspace file and turns it into a command item that carries an encoded
 * OpenBaseHandler.OpenParam. initialize supplies the service locator used to build the item, and
 * isDirty keeps the menu recomputed on every refresh.
 */
package cern.fesa.plugin.ui;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.editor.InstantiationClassEditor;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.plugin.handler.OpenBaseHandler;
import cern.fesa.utils.service.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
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
 * Contribution providing a menu item to open the deploy-unit of the project of the instantiation file open in the
 * active editor.
 */
public class OpenDeployUnitFromInstanceContribution extends CompoundContributionItem implements IWorkbenchContribution {

  private static final Logger LOGGER = LoggerFactory.getLogger(OpenDeployUnitFromInstanceContribution.class);

  /**
   * Command run by the item; PARAM_KEY names its single parameter, which holds the encoded open
   * request.
   */
  public static final String PARAM_ID = "cern.fesa.plugin.commands.open.deployUnitFromInstance";
  public static final String PARAM_KEY = "cern.fesa.plugin.commands.open.deployUnitFromInstance.launch";

  private IServiceLocator serviceLocator;

  /** Deploy-unit finder */
  DeployUnitFinder deployUnitFinder;

  /**
   * Constructor.
   */
  public OpenDeployUnitFromInstanceContribution() {
    super();
    // Use the service locator to dependency injection on services
    deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);
  }

  /**
   * Create a new OpenDeployUnitFromInstanceContribution
   * 
   * @param id
   *          The Id
   */
  public OpenDeployUnitFromInstanceContribution(String id) {
    super(id);
    deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.ui.actions.CompoundContributionItem#getContributionItems()
   */
  protected IContributionItem[] getContributionItems() {
    // Stays null unless an instantiation editor with a workspace file is active, and in that case
    // an empty array is returned.
    List<IContributionItem> items = null;
    IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
    if (editor != null && editor instanceof InstantiationClassEditor) {
      IFile instanceFile = null;
      IEditorInput input = editor.getEditorInput();
      // Inputs that are not file-based leave instanceFile null, so no item is offered.
      if (input != null && input instanceof IFileEditorInput) {
        instanceFile = ((IFileEditorInput) input).getFile();
      }

      if (instanceFile != null) {

        IProject project = instanceFile.getProject();
        // The deploy-unit document comes from the instance file's own project rather than from
        // reading the instance file.
        FesaDocument du = PluginUtils.getFesaDocumentFromProject(project);
        // Converts the document's file-system path into a workspace IFile so its project and
        // parent folder can be named below.
        IFile iFile = PluginUtils.getIFile(du.getAbsolutePath());
        List<IFile> deployUnits = new ArrayList<IFile>();
        try {
          deployUnits = new ArrayList<IFile>();
          // The list holds only the single resolved deploy-unit file, so the menu gets at most one
          // item.
          deployUnits.add(iFile);
        } catch (Exception e) {
          LOGGER.warn("Unable to locate deploy-unit for instance " + instanceFile.getFullPath().toOSString(), e);
        }

        items = new ArrayList<IContributionItem>(deployUnits.size());
        for (IFile file : deployUnits) {
          CommandContributionItemParameter param = new CommandContributionItemParameter(serviceLocator, null, PARAM_ID, CommandContributionItem.STYLE_PUSH);
          // The item is labelled with the name of the deploy-unit file's project.
          param.label = file.getProject().getName();
          param.visibleEnabled = true;
          // The open request names the deploy-unit project, the instance project and the parent
          // folder of the deploy-unit file, and it is stored in the command parameter through
          // toString.
          OpenBaseHandler.OpenParam launchParam = new OpenBaseHandler.OpenParam(file.getProject().getName(), project.getName(), file.getParent().getName());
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
      // The array is typed as CommandContributionItem because every element added is one.
      return items.toArray(new CommandContributionItem[items.size()]);
    }

  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.ui.actions.CompoundContributionItem#isDirty()
   */
  public boolean isDirty() {
    // Always dirty, so the item is rebuilt from the currently active editor each time the menu is
    // refreshed.
    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.ui.menus.IWorkbenchContribution#initialize(org.eclipse.ui.services .IServiceLocator)
   */
  public void initialize(IServiceLocator aServiceLocator) {
    // Stores the workbench locator that each command item parameter is created with.
    this.serviceLocator = aServiceLocator;
  }

}
