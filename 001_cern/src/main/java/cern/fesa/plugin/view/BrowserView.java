/*
 * Drives the workbench's internal web browser view so that it shows the HTML documentation entry
 * for the XML node selected in a FESA editor. The constructor reads two preferences and keeps them
 * current through a listener. init runs later on the UI thread; it registers this object as a
 * selection listener and loads the welcome page. Each selection change from a FesaEditor goes to
 * showDocumentation when linking is enabled and an internal browser exists. showDocumentation
 * picks the doc file by editor type and model version, then jumps to an anchor built from the
 * node. openUrl writes into an already open browser view and brings it forward only if that
 * preference is set.
 */
package cern.fesa.plugin.view;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.editor.DeployUnitEditor;
import cern.fesa.plugin.editor.DesignClassEditor;
import cern.fesa.plugin.editor.FesaEditor;
import cern.fesa.plugin.editor.InstantiationClassEditor;

import java.io.File;
import java.net.MalformedURLException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.internal.browser.WebBrowserView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * View encompassing a Web browser to found documentation about currently selected XML element
 * 
 */
public class BrowserView implements ISelectionListener {

  /** View ID */
  public static String ID = "cern.fesa.plugin.view.browser";
  /** Logger */
  private static final Logger LOGGER = LoggerFactory.getLogger(BrowserView.class);

  // Html doc files
  private static final String DESIGN_CLASS_DOC = "design/docgen/html/design-doc.html";
  /**
   * These relative paths are resolved per FESA version by ResourceLocator in showDocumentation.
   */
  private static final String DEPLOY_UNIT_DOC = "deployment/docgen/html/deployment-doc.html";
  private static final String INSTANTIATION_CLASS_DOC = "instantiation/docgen/html/instantiation-doc.html";

  /**
   * Mirrors DISPLAY_DOCUMENTATION; when false, every selection is ignored.
   */
  private boolean editorLinked;
  /**
   * Mirrors DOCUMENTATION_TO_FRONT; when true, the browser view is brought to the top after each
   * load.
   */
  private boolean bringToTop;
  private String welcomePageUrl;
  /**
   * The last node shown. It is compared by identity, so selecting the same node again does not
   * reload the page.
   */
  private Node currentSelection;

  private IPropertyChangeListener propListener;

  /**
   * React on preference change
   */
  private class CustomPropertyChangeListener implements IPropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent event) {
      String prop = event.getProperty();
      // Updates the cached flags in place, so a change takes effect on the next selection; any
      // other property is ignored.
      if (prop.equals("DISPLAY_DOCUMENTATION")) {
        editorLinked = (Boolean) event.getNewValue();
      } else if (prop.equals("DOCUMENTATION_TO_FRONT")) {
        bringToTop = (Boolean) event.getNewValue();
      }
    }
  }

  /**
   * Constructor
   */
  public BrowserView() {
    // The initial flag values come from the plugin preference store, and later changes arrive
    // through propListener.
    IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
    editorLinked = prefs.getBoolean("DISPLAY_DOCUMENTATION");
    bringToTop = prefs.getBoolean("DOCUMENTATION_TO_FRONT");
    propListener = new CustomPropertyChangeListener();
    prefs.addPropertyChangeListener(propListener);
  }

  /*
   * (non-Javadoc) Selection listener to synchronize displayed content with current selected node
   * 
   * @see
   * org.eclipse.ui.ISelectionListener#selectionChanged(org.eclipse.ui.IWorkbenchPart , org.eclipse.jface.viewers.ISelection)
   */
  public void selectionChanged(IWorkbenchPart sourcepart, ISelection selection) {
    if (sourcepart == null || selection == null) {
      return;
    }

    // Only selections from a FesaEditor are considered, and only while linking is on and the
    // internal browser is available.
    if (sourcepart instanceof FesaEditor) {
      if (editorLinked && PlatformUI.getWorkbench().getBrowserSupport().isInternalWebBrowserAvailable()) {
        showDocumentation((FesaEditor) sourcepart, selection);
      }
    }
  }

  /**
   * Set welcome page url
   * 
   * @param welcomePageUrl
   *          Url pointing to welcome page
   */
  public void setWelcomePageUrl(String welcomePageUrl) {
    // Must be set before the deferred runnable in init executes, because that is when the welcome
    // page is opened.
    this.welcomePageUrl = welcomePageUrl;
  }

  /**
   * Get welcome page url
   * 
   * @return welcome page url
   */
  public String getWelcomePageUrl() {
    return welcomePageUrl;
  }

  /**
   * Init view
   */
  public void init() {
    // asyncExec defers the work to the UI thread, so init returns before the listener is added or
    // the page opens.
    Display.getDefault().asyncExec(new Runnable() {

      public void run() {

        final IWorkbench workbench = PlatformUI.getWorkbench();
        final IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
        // Without an active window nothing is registered, and this object then receives no
        // selection events.
        if (window != null) {

          // Add listener
          window.getSelectionService().addSelectionListener(BrowserView.this);

          // If internal browser available, open welcome page
          final IWorkbenchBrowserSupport browserSupport = workbench.getBrowserSupport();
          if (browserSupport.isInternalWebBrowserAvailable()) {
            openUrl(welcomePageUrl, "FESA Welcome");
          }
        }

      }
    });
  }

  /**
   * Show config item documentation (try to find specific anchor)
   * 
   * @param editor
   * @param selection
   */
  private void showDocumentation(FesaEditor editor, ISelection selection) {

    if (editor == null || selection == null) {
      return;
    }

    File htmlDoc = null;
    try {
      // The version of the edited entity selects which version's documentation file is loaded.
      Version fesaVersion = editor.getFesaEntity().getFesaVersion();
      if (editor instanceof DesignClassEditor) {
        // The editor type picks one of three doc files; any other FesaEditor leaves htmlDoc null,
        // so nothing is shown.
        htmlDoc = ResourceLocator.getInstance().getModelResource(DESIGN_CLASS_DOC, fesaVersion,  ResourceLocator.ResourceType.XML);

      } else if (editor instanceof DeployUnitEditor) {
        htmlDoc = ResourceLocator.getInstance().getModelResource(DEPLOY_UNIT_DOC, fesaVersion, ResourceLocator.ResourceType.XML);

      } else if (editor instanceof InstantiationClassEditor) {
        htmlDoc = ResourceLocator.getInstance().getModelResource(INSTANTIATION_CLASS_DOC, fesaVersion,  ResourceLocator.ResourceType.XML);
      }
    } catch (FesaException e) {
      // A missing doc file is only logged; htmlDoc stays null and the selection is dropped.
      LOGGER.info("HTML documentation not found", e);
    }

    // Only the first element of a non-empty structured selection is used, and only when it is a
    // DOM node.
    if (htmlDoc != null && !selection.isEmpty() && selection instanceof IStructuredSelection) {
      IStructuredSelection ts = (IStructuredSelection) selection;
      Object o = ts.getFirstElement();
      if (o instanceof Node) {
        final Node newSelection = (Node) o;
        if (currentSelection != newSelection) {
          // The node is recorded before opening, so a node with no matcher is not tried again
          // until another node has been selected.
          currentSelection = newSelection;
          try {
            // xPathMatcher builds the anchor name from the node; an IllegalStateException means
            // there is no anchor, and it is only logged.
            openUrl(htmlDoc, XmlUtils.xPathMatcher(newSelection));
          } catch (IllegalStateException e) {
            LOGGER.debug("No matcher for node", e);
          }
        }
      }
    }
  }

  /**
   * Open url and jump to anchor
   * 
   * @param f
   *          File pointing to URL
   * @param tag
   *          Tag name (anchor)
   */
  private void openUrl(File f, String tag) {
    try {
      // Appends the anchor as a URL fragment; for example, the file /d/doc.html with tag t gives
      // file:/d/doc.html#t.
      openUrl(f.toURI().toURL() + "#" + tag, "FESA Documentation");
    } catch (MalformedURLException e) {
      LOGGER.error("Could not get url for file {}", f);
    }
  }

  /**
   * Open url
   * 
   * @param url
   *          URL to open
   * @param title
   *          Name of the browser
   */
  private void openUrl(String url, String title) {

    // Get web browser
    final IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    // Looks up the standard Eclipse browser view by its id; findView returns null when that view
    // is not open in the page, and the URL is then dropped.
    final WebBrowserView webBrowser = (WebBrowserView) activePage.findView("org.eclipse.ui.browser.view");

    if (webBrowser != null) {
      // Set title
      if (title != null && !title.isEmpty()) {
        // A null or blank title keeps the view's current name.
        webBrowser.setBrowserViewName(title);
      }

      // Set url
      webBrowser.setURL(url);

      // Give focus if needed
      if (bringToTop) {
        activePage.bringToTop(webBrowser);
      }
    }
  }
}
