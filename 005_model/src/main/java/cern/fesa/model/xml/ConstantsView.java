/*
 * Reads the evaluated values of a design class's custom constants from a generated XML constants
 * view and keeps them in maps keyed by constant name. The constructor finds the view file under
 * the project's generated xml folder, parses it, and for each custom constant stores the view's
 * evaluated-value and the design's type attribute. Later lookups are plain map reads. Construction
 * fails with FesaException if the file is missing, cannot be parsed, or lacks any of the class's
 * constants.
 */
package cern.fesa.model.xml;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ConstantsView {


  /**
   * Constants view filename.
   */
  public static final String CONSTANTS_VIEW = "ConstantsView.xml";

  /**
   * Folder for generated code.
   */
  public static final String GENERATED_FOLDER = "generated";
  
  /**
   * XML folder.
   */
  public static final String XML_FOLDER = "xml";

  private final DesignClass designClass;
  private final File projectPath;
  
  private Set<Element> designConstants;
  private Map<String, String> viewConstantsEvaluatedValues;
  private Map<String, String> viewConstantsTypes;

  public ConstantsView(final DesignClass designClass, final File projectPath) throws FesaException {
    this.designClass = designClass;
    this.projectPath = projectPath;

    designConstants = new HashSet<Element>();
    viewConstantsEvaluatedValues = new HashMap<String, String>();
    viewConstantsTypes = new HashMap<String, String>();

    // The collections must exist before this call because it fills them, and any failure here
    // aborts construction, so no instance is left with partial data.
    parseConstants();
  }

  private void parseConstants() throws FesaException {
    File constantsViewFile = getConstantsView();

    if (!constantsViewFile.exists()) {
      throw new FesaException("Constants view not found: " + constantsViewFile.getAbsolutePath());
    }

    Document constantsView;
    try {
      constantsView = XmlUtils.buildDocument(constantsViewFile);
    } catch (ParserConfigurationException | SAXException | IOException e) {
      throw new FesaException("Error parsing constants view", e);
    }

    List<Element> constants = designClass.getCustomConstants();

    for (Element constant : constants) {
      designConstants.add(constant);
      String constantName = constant.getAttribute("name");
      String constantType = constant.getAttribute("type");

      // look up the constant with the same name in the constants view
      Element result = XmlUtils.getFirstChildElement((Element) constantsView.getFirstChild(), "constant", constantName);

      // getFirstChildElement searches with getElementsByTagName, so a matching constant may sit at
      // any depth below the root element, and the first one with an equal name attribute wins; a
      // design constant with no match fails the whole view.
      if (result == null) {
        throw new FesaException("Constant " + constantName + " not found in constants view");
      }
      
      String evaluatedValue = result.getAttribute("evaluated-value");
      
      viewConstantsEvaluatedValues.put(constantName, evaluatedValue);
      // The type is taken from the design constant, not from the view, and a repeated name
      // overwrites earlier entries in both maps.
      viewConstantsTypes.put(constantName, constantType);
    }
  }

  public String getEvaluatedValue(Element constant) {
    return getEvaluatedValue(constant.getAttribute("name"));
  }
  
  /**
   * Returns null for any name that was not among the design class's custom constants.
   */
  public String getEvaluatedValue(String constantName) {
    return viewConstantsEvaluatedValues.get(constantName);
  }
  
  public String getType(Element constant) {
    return getType(constant.getAttribute("name"));
  }
  
  public String getType(String constantName) {
    return viewConstantsTypes.get(constantName);
  }

  /**
   * Returns the internal set itself, so changes made by callers show up in this view.
   */
  public Set<Element> getDesignConstants() {
    return designConstants;
  }
  
  public File getGeneratedFolder() {
    return new File(projectPath, GENERATED_FOLDER);
  }
  
  public File getGeneratedXmlFolder() {
    return new File(getGeneratedFolder(), XML_FOLDER);
  }
  
  /**
   * For a class named Foo under project path P, this resolves to
   * P/generated/xml/FooConstantsView.xml.
   */
  public File getConstantsView() throws FesaException {
    String className = designClass.getName();
    return new File(getGeneratedXmlFolder(), className + CONSTANTS_VIEW);
  }
}
