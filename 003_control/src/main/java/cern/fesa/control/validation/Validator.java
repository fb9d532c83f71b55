/*
 * Validates a FESA document in three passes. First, a Xerces DOM parse runs schema validation and
 * XInclude through a shared grammar pool, with the handler's errors collected. Next, the CLX
 * validators chosen by the document's schema and FESA version run over the parsed DOM. Finally,
 * Java checks may fix the entity, which is written back when they report a change. Every failure
 * ends up in the returned list as a FATAL entry instead of being thrown, and static helpers
 * classify and log such lists.
 */
package cern.fesa.control.validation;

import cern.fesa.control.validation.internal.FesaGrammarPool;
import cern.fesa.control.validation.internal.FesaHandler;
import cern.fesa.control.validation.internal.JavaValidator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.raldadex.clx.base.ClxValidationError;
import org.raldadex.clx.base.ClxValidator;

/**
 * Validates Model classes against the XML schema file
 *
 */
public class Validator {
  private static final Logger LOGGER = LoggerFactory.getLogger(Validator.class);

  private final JavaValidator javaValidator = ServiceLocator.getService(JavaValidator.class);

  /**
   * Validates a Fesa document
   *
   * @param fesaDocument
   * @param attemptToFix
   *          true if the document may be fixed and written back
   * @return The list of validation errors
   */
  public List<FesaDocumentError> validate(FesaDocument fesaDocument, boolean attemptToFix) {
    List<FesaDocumentError> errors = new LinkedList<>();

    try {
      LOGGER.debug("Validating {}", fesaDocument.getName());

      // A new parser is created per call; only the grammar pool is shared.
      DOMParser parser = new DOMParser();
      parser.setFeature("http://xml.org/sax/features/validation", true);
      parser.setFeature("http://apache.org/xml/features/validation/schema", true);
      parser.setFeature("http://apache.org/xml/features/honour-all-schemaLocations", true);

      parser.setFeature("http://apache.org/xml/features/xinclude", true); //$NON-NLS-1$
      // Stops Xerces from adding xml:base and xml:lang attributes to included elements.
      parser.setFeature("http://apache.org/xml/features/xinclude/fixup-base-uris", false); //$NON-NLS-1$
      parser.setFeature("http://apache.org/xml/features/xinclude/fixup-language", false); //$NON-NLS-1$

      // Forces the full DOM to be built during parsing instead of being expanded lazily on access.
      parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false); //$NON-NLS-1$

      // The singleton pool caches compiled grammars across validations and also supplies the CLX
      // validators below.
      parser.setProperty("http://apache.org/xml/properties/internal/grammar-pool", FesaGrammarPool.getInstance()); //$NON-NLS-1$

      FesaHandler handler = new FesaHandler(fesaDocument, parser);
      parser.setErrorHandler(handler);

      String uri = fesaDocument.toURI().toString();

      InputStream inputStream = new FileInputStream(fesaDocument);
      // The file URI serves as system id and base, so relative schema locations and include hrefs
      // resolve against the document's own location.
      XMLInputSource inputSource = new XMLInputSource("", uri, uri, inputStream, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$

      parser.parse(inputSource);

      // The handler collects non-fatal parse errors, which come first in the result list.
      errors.addAll(handler.getErrors());

      Document doc = parser.getDocument();
      FesaEntity fesaEntity = FesaEntityFactory.newFesaEntity(doc);

      // apply all the CLXs

      File xsd = fesaEntity.getSchema();
      Version fesaVersion = fesaEntity.getFesaVersion();
      List<ClxValidator> clxValidators = FesaGrammarPool.getInstance().getClxValidators(xsd, fesaVersion);

      for (ClxValidator v : clxValidators) {
        Collection<ClxValidationError> clxErrors = v.validateDeep(doc);
        for (ClxValidationError err : clxErrors) {
          // CLX errors carry no line or column, so -1 is used and the error is located by the
          // XPath of the offending node.
          errors.add(new FesaDocumentError(errorLevel(err.getLevel()), err.getMessage(), -1, -1, XmlUtils.xPathFromNode((Node)err.getNode())));
        }
      }

      // apply the Java checks, writing the document back if they fixed it

      if (javaValidator.validate(fesaDocument.getProjectPath(), fesaEntity, attemptToFix, errors)) {
        fesaDocument.write(fesaEntity);
      }
    } catch (FesaXmlException e) {
      errors.add(new FesaDocumentError(ErrorLevel.FATAL, "Document " + fesaDocument.getName() + " has not been parsed correctly: " + e.getMessage(), //$NON-NLS-1$ //$NON-NLS-2$
          e.getLineNumber(), e.getColumnNumber(), XmlUtils.xPathFromNode(e.getErrorNode())));
    } catch (XMLParseException e) {
      errors.add(new FesaDocumentError(ErrorLevel.FATAL, "Document " + fesaDocument.getName() + " has not been parsed correctly: " + e.getMessage(), //$NON-NLS-1$ //$NON-NLS-2$
          e.getLineNumber(), e.getColumnNumber(), null));
    } catch (Exception e) {
      errors.add(new FesaDocumentError(ErrorLevel.FATAL, "Document " + fesaDocument.getName() + " has not been parsed correctly: " + e.getMessage(), -1, -1, //$NON-NLS-1$ //$NON-NLS-2$
          null));
    }

    return errors;
  }

  /**
   * Check if an error is contained in the passed error list
   *
   * @param errors
   *          the list to check
   * @return true is any error is of ERROR or FATAL level
   */
  public static boolean containsError(List<FesaDocumentError> errors) {
    // WARNING and INFO entries do not count, and an empty list yields false.
    for (FesaDocumentError error : errors) {
      switch (error.level) {
      case ERROR:
      case FATAL:
        return true;
      default:
        break;
      }
    }
    return false;
  }

  /**
   * Prints a list of validation errors with the correct log level
   *
   * @param errors
   */
  public static void printErrors(List<FesaDocumentError> errors) {
    for (FesaDocumentError error : errors) {
      // Levels without a case here are not logged.
      switch (error.level) {
      case ERROR:
      case FATAL:
        LOGGER.error(error.toString());
        break;
      case WARNING:
        LOGGER.warn(error.toString());
        break;
      case INFO:
        LOGGER.info(error.toString());
        break;
      }
    }
  }

  /**
   * Only CLX level 2 maps to WARNING; every other level becomes ERROR.
   */
  private ErrorLevel errorLevel(int clxLevel) {
    // CLX level 2 is a warning
    if (clxLevel == 2) {
      return ErrorLevel.WARNING;
    } else {
      return ErrorLevel.ERROR;
    }
  }
}
