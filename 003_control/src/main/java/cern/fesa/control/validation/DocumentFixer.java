/*
 * Brings a FESA entity's XML in line with its workspace. It sets the schema file, rebuilds the
 * list of XInclude references to views of related classes, refreshes the paths of deployed
 * classes, and gives generated ids to elements that lack one. fix(FesaDocument) reads the entity,
 * runs the entity-level fix, and writes the entity back when anything changed. The entity-level
 * fix runs includes, then ids, then an overridable lab-specific hook, and combines their dirty
 * flags. Failures come back as a FixResult carrying a FesaDocumentError instead of being thrown.
 * Id generation keeps static stamp and counter state that every instance shares.
 */
package cern.fesa.control.validation;

import cern.fesa.control.finder.ClassViewsFinder;
import cern.fesa.control.finder.ClassViewsFinder.ViewType;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.version.VersionManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DocumentationClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.model.version.VersionRange;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.time.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DocumentFixer {

  private static final Logger LOGGER = LoggerFactory.getLogger(DocumentFixer.class);

  /**
   * Outcome of a fix: dirty means the entity was modified in memory and needs writing, and a
   * non-null error means the fix failed.
   */
  public class FixResult {
    public final boolean dirty;
    public final FesaDocumentError error;

    private FixResult(boolean dirty) {
      this.dirty = dirty;
      this.error = null;
    }

    /**
     * A FesaXmlException keeps its own error details, such as location. Any other exception is
     * wrapped as an ERROR-level message.
     */
    private FixResult(Exception e) {
      this.dirty = false;
      if (e instanceof FesaXmlException) {
        this.error = new FesaDocumentError((FesaXmlException)e);
      } else {
        this.error = new FesaDocumentError(ErrorLevel.ERROR,
            "Could not fix document: " + e.getMessage());
      }
    }

    /**
     * Depends only on the error and ignores dirty, so a successful fix that changed nothing is
     * also ok.
     */
    public boolean isOk() {
      return error == null;
    }
  }

  /**
   * Built from the versions 2.0.0 and 3.1.0; skipExternal tests association views against it.
   */
  private final VersionRange ASSOCIATION_VERSIONRANGE = new VersionRange(
      new Version[] { Version.createVersionNoCheck(2, 0, 0), Version.createVersionNoCheck(3, 1, 0) });

  /**
   * Resolved once, when the class loads, from the VersionManager service. fixIds only acts on
   * entities whose FESA version lies inside it.
   */
  private static final VersionRange ID_PROMOTION_RANGE = ServiceLocator.getService(VersionManager.class).getEnabledIdVersionRange();

  private static final String INCLUDE_TAG = "xi:include";
  private static final String INCLUDE_XMLNS = "xmlns:xi";
  private static final String INCLUDE_XMLNS_VALUE = "http://www.w3.org/2001/XInclude";
  private static final String INCLUDE_HREF = "href";
  private static final String HELP = "Check if class is either released or locally synchronized with proper version";

  /**
   * Gives a second-resolution stamp of twelve digits. previousStamp and index are static, so ids
   * generated by any instance within the same second get distinct counters.
   */
  private static final String STAMP_READABLE_FORMAT = "yyMMddHHmmss";
  private static String previousStamp;
  private static int index = 0;

  @SuppressWarnings("unused")
  public FixResult fix(FesaDocument fesaDocument) {
    FixResult result;

    try {
      FesaEntity entity = fesaDocument.read();
      result = fix(entity, fesaDocument.getParentFile());
      if (result.dirty) {
        fesaDocument.write(entity);
        result = new FixResult(false);
      }
    } catch (Exception e) {
      result = new FixResult(e);
    }

    if (!result.isOk()) {
      // deleting cached FesaEntity when there was an error
      fesaDocument.invalidateCache();
    }

    return result;
  }

  @SuppressWarnings("unused")
  public FixResult fix(FesaEntity entity, File parentDir) {
    try {

      boolean dirty = false;

      // INCLUDES

      dirty |= fixIncludes(entity, parentDir);

      // ID PROMOTION

      dirty |= fixIds(entity);

      // LAB-SPECIFIC FIXES

      dirty |= fixLabSpecific(entity);

      return new FixResult(dirty);
    } catch (Exception e) {
      return new FixResult(e);
    }
  }

  @SuppressWarnings("unused")
  protected boolean fixLabSpecific(FesaEntity entity) throws FesaException {
    return false;
  }

  @SuppressWarnings("javadoc")
  private boolean fixIds(FesaEntity entity) throws FesaException {
    boolean dirty = false;

    if (ID_PROMOTION_RANGE.contains(entity.getFesaVersion())) {
      if (entity instanceof DesignClass) {
        DesignClass design = (DesignClass)entity;
        dirty |= generateMissingIds(design.getPropertyElements());
        dirty |= generateMissingIds(design.getItemElements());
        dirty |= generateMissingIds(design.getLogicalEventElements());
        dirty |= generateMissingIds(design.getEventSourceElements());
        dirty |= generateMissingIds(design.getCustomEventElements());
        dirty |= generateMissingIds(design.getFieldElements());
        dirty |= generateMissingIds(design.getHwdAddressFieldElements());
        dirty |= generateMissingIds(design.getCustomTypeElements());
        dirty |= generateMissingIds(design.getEnumItemElements());
        dirty |= generateMissingIds(design.getStateEnumCustomStateElements());
        dirty |= generateMissingIds(design.getStructItemElements());
      } else if (entity instanceof DeployUnit) {
        DeployUnit deploy = (DeployUnit)entity;
        dirty |= generateMissingIds(deploy.getConcurrencyLayerElements());
      }
    }

    return dirty;
  }

  @SuppressWarnings("javadoc")
  private boolean generateMissingIds(List<Element> elements) {
    boolean dirty = false;

    for (Element e : elements) {
      String id = e.getAttribute("id");
      if (id.isEmpty()) {
        dirty = true;

        // avoid duplicated ids when several are generated within the same second
        String stamp = TimeUtils.getTime(STAMP_READABLE_FORMAT);
        if (stamp.equals(previousStamp)) {
          index++;
        } else {
          previousStamp = stamp;
          index = 0;
        }

        e.setAttribute("id", "_" + stamp + "_" + index);
      }
    }

    return dirty;
  }


  @SuppressWarnings("javadoc")
  private boolean fixIncludes(FesaEntity entity, File parentDir) throws FesaException {
    LOGGER.debug("Fixing includes for {}", entity.getName());

    boolean dirty = false;

    Document doc = entity.getXmlDocument();

    // The workspace is taken to be two directory levels above the document's parent directory.
    File workspace = parentDir.getParentFile().getParentFile();

    Version fesaVersion = entity.getFesaVersion();
    Node includeNode = doc.createElement("include");

    if (entity instanceof DesignClass) {
      DesignClass design = (DesignClass)entity;

      // SCHEMA

      try {
        // The locator signals an unknown FESA version with NoSuchElementException, which is turned
        // into a FesaException here.
        File schema = ResourceLocator.getInstance().getDesignClassSchema(fesaVersion);
        dirty |= fixSchema(design, schema);
      } catch (NoSuchElementException e) {
        throw new FesaException("Schema not found");
      }

      // INHERITANCE

      Header inheritance = design.getInheritance();
      if (inheritance != null) {
        appendInclude(includeNode, workspace, inheritance, fesaVersion, ViewType.INHERITED);
      }

      // COMPOSITIONS

      List<DesignClassHeader> compositions = design.getCompositions();
      for (DesignClassHeader composition : compositions) {
        appendInclude(includeNode, workspace, composition, fesaVersion, ViewType.COMPOSED);
      }

      // ASSOCIATIONS

      List<DesignClassHeader> associations = design.getAssociations();
      for (DesignClassHeader association : associations) {
        // A null include node means the view is still looked up, so lookup failures surface, but
        // no include is added for associations.
        appendInclude(null, workspace, association, fesaVersion, ViewType.ASSOCIATED);
      }

      // UPDATE INCLUDE NODE

      dirty |= fixIncludeNode(design, includeNode);
    } else if (entity instanceof DeployUnit) {
      DeployUnit deploy = (DeployUnit)entity;

      // SCHEMA

      try {
        File schema = ResourceLocator.getInstance().getDeployUnitSchema(fesaVersion);
        dirty |= fixSchema(deploy, schema);
      } catch (NoSuchElementException e) {
        throw new FesaException("Schema not found");
      }

      // CLASSES

      List<DesignClassHeader> classes = deploy.getClasses();
      for (DesignClassHeader classHeader : classes) {
        // Each deployed class contributes its scheduling view and its associated view (the latter
        // is dropped from FESA 4.0.0 on), and its path in the header is refreshed.
        appendInclude(includeNode, workspace, classHeader, fesaVersion, ViewType.SCHEDULING);
        appendInclude(includeNode, workspace, classHeader, fesaVersion, ViewType.ASSOCIATED);
        dirty |= fixClassPath(classHeader, workspace);
      }

      // UPDATE INCLUDE NODE

      dirty |= fixIncludeNode(deploy, includeNode);
    } else if (entity instanceof InstantiationClass) {
      // The project is three levels up. For a parent directory named X, the schema is
      // generated/xml/X-InstantiationSchemaFEC.xsd inside it.
      File project = parentDir.getParentFile().getParentFile().getParentFile();

      File schema = new File(project, "generated" + File.separator + "xml" + File.separator + parentDir.getName() + "-InstantiationSchemaFEC.xsd"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      dirty |= fixSchema(entity, schema);

      // Existence is checked only after the schema has been set. The thrown exception turns the
      // whole fix into an error, so fix(FesaDocument) does not write the change.
      if (!schema.exists()) {
        throw new FesaException("Schema " + schema + " not found");
      }
    } else if (entity instanceof DocumentationClass) {

      try {
        File schema = ResourceLocator.getInstance().getDocumentationClassSchema(fesaVersion);
        dirty |= fixSchema(entity, schema);
      } catch (NoSuchElementException e) {
        throw new FesaException("Schema not found");
      }
    }

    return dirty;
  }

  @SuppressWarnings("javadoc")
  private boolean fixSchema(FesaEntity entity, File schema) throws FesaException {
    boolean dirty = false;

    File currentSchema = null;
    try {
      currentSchema = entity.getSchema();
    } catch (FesaException e) {
      // if not available, dirty will be true later
    }

    if (!schema.equals(currentSchema)) {
      entity.setSchema(schema);
      dirty = true;
    }

    return dirty;
  }

  @SuppressWarnings("javadoc")
  private boolean fixIncludeNode(FesaEntity entity, Node includeNode) throws FesaException {
    boolean dirty = false;

    Node currentIncludeNode = entity.getIncludeNode();

    if (currentIncludeNode == null) {
      if (includeNode.hasChildNodes()) {
        dirty = true;
      }
    } else {
      NodeList includes = includeNode.getChildNodes();
      NodeList currentIncludes = currentIncludeNode.getChildNodes();

      if (includes.getLength() == currentIncludes.getLength()) {
        // The !dirty condition stops the loop at the first mismatching href.
        for (int i = 0, length = includes.getLength(); !dirty && i < length; i++) {
          Node child = includes.item(i);
          Node currentChild = currentIncludes.item(i);

          if (!(child instanceof Element) || !(currentChild instanceof Element)
              || !((Element)child).getAttribute(INCLUDE_HREF).equals(((Element)currentChild).getAttribute(INCLUDE_HREF))) {
            dirty = true;
          }
        }
      } else {
        dirty = true;
      }
    }

    if (dirty) {
      entity.setIncludeNode(includeNode);
    }

    return dirty;
  }

  @SuppressWarnings("javadoc")
  private void appendInclude(Node includeNode, File workspace, Header header, Version fesaVersion, ViewType viewType) throws FesaException {
    // The view is resolved before the null check, so lookup errors are raised even when nothing
    // will be appended.
    File external = ClassViewsFinder.getView(workspace, header, viewType);

    if (includeNode != null) {
      // don't include associations in v4.0.0+
      if (viewType == ViewType.ASSOCIATED && fesaVersion.greaterOrEqual(new Version("4.0.0"))) { //$NON-NLS-1$
        external = null;
      }

      if (external != null) {
        // The error is tied to the header's root element so that it can be located in the
        // document.
        if (!external.exists()) {
          throw new FesaXmlException("External document " + external.getName() + " for " + header.getName() + " v" + header.getVersion() + " not found. " + HELP,
              header.getHeaderRoot());
        }

        LOGGER.trace("Including file {}", external.getAbsolutePath());

        Document doc = includeNode.getOwnerDocument();
        // Each include carries its own XInclude namespace declaration and an absolute href to the
        // view file.
        Element include = doc.createElement(INCLUDE_TAG);
        include.setAttribute(INCLUDE_XMLNS, INCLUDE_XMLNS_VALUE);
        include.setAttribute(INCLUDE_HREF, external.getAbsolutePath());
        includeNode.appendChild(include);
      }
    }
  }

  @SuppressWarnings("unused")
  private boolean skipExternal(Version fesaVersion, ViewType viewType) {
    // True only for associated views whose FESA version lies outside ASSOCIATION_VERSIONRANGE.
    return (viewType == ViewType.ASSOCIATED) && !ASSOCIATION_VERSIONRANGE.contains(fesaVersion);
  }

  @SuppressWarnings("javadoc")
  private boolean fixClassPath(DesignClassHeader header, File workspace) throws FesaException {
    boolean modified = false;

    String className = header.getName();
    Version classVersion = header.getVersion();

    String currentPath = header.getPath();

    FesaDocument localClass = ClassProjectLocator.getLocalClass(workspace, className, classVersion);
    FesaDocument releasedClass = ClassProjectLocator.getReleasedClass(className, classVersion);

    String path = null;
    if (localClass != null) {
      File pathFile = localClass.getProjectPath();
      try {
        path = pathFile.getCanonicalPath();
      } catch (IOException e) {
        path = pathFile.getAbsolutePath();
      }
    } else if (releasedClass != null) {
      path = ServiceLocator.getService(ReleaseManager.class).getClassBinaryPath() + className + File.separator + classVersion;
    } else {
      throw new FesaXmlException("Class " + className + " v" + classVersion + " not found. " + HELP, header.getHeaderRoot());
    }

    // The header is rewritten only when the resolved path differs from the stored one.
    if (path != null && !path.equals(currentPath)) {
      header.setPath(path);
      modified = true;
    }

    return modified;
  }

}
