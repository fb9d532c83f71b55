/*
 * Checks that Validator reports the expected kind of error for each of several invalid fixture
 * documents. Every fixture except the unparseable XML file first goes through DocumentFixer and is
 * written to a temporary file. Validation therefore sees repaired documents, so the remaining
 * errors come from the intended defects. Each test only requires that at least one reported
 * message contains a given substring.
 */
package cern.fesa.control.validation;

import cern.fesa.control.BaseTest;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;

import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class ValidationTest extends BaseTest {

    private static FesaDocument invalidXml;
    private static FesaDocument invalidClass;
    private static FesaDocument invalidPrioDU;
    private static FesaDocument invalidIncludes;

    @BeforeClass
    public static void initialize() {
        try {
            URL url = ValidationTest.class.getResource("/InvalidXml.design");
            // Loaded directly, without fixing, so the parser error is the one under test.
            invalidXml = new FesaDocument(url.toURI());
            invalidClass = fixedDocument("/InvalidClass.design");
            invalidPrioDU = fixedDocument("/InvalidPrio_DU/src/InvalidPrio_DU.deploy");
            invalidIncludes = fixedDocument("/InvalidIncludes/src/InvalidIncludes.design");
        } catch (Exception e) {
            // Any loading or fixing failure is rethrown as an AssertionError that keeps its cause,
            // so setup fails instead of the tests running with null documents.
            throw new AssertionError("Could not load the test documents", e);
        }
    }

    @Test
    public void testXmlParsing() {
        Validator validator = new Validator();
        searchErrors(validator.validate(invalidXml, false), "has not been parsed correctly");
    }

    @Test
    public void testXmlValidation() throws Exception {
        DocumentFixer fixer = new DocumentFixer();
        Validator validator = new Validator();
        // A re-fixed copy of the invalid class goes to a new temporary file. Validation is
        // expected to report a message containing cvc, the prefix of XML Schema constraint errors.
        FesaDocument testDocument = new FesaDocument(Files.createTempFile("FesaTest", null).toFile());
        FesaEntity entity = invalidClass.read();
        fixer.fix(entity, invalidClass.getParentFile());
        testDocument.write(entity);
        searchErrors(validator.validate(testDocument, false), "cvc");
    }

    @Test
    public void testClxValidation() {
        Validator validator = new Validator();
        searchErrors(validator.validate(invalidClass, false), "FesaRule");
    }

    @Test
    public void testExternalValidation() throws Exception {
        Validator validator = new Validator();
        searchErrors(validator.validate(invalidIncludes, false), "Error in included file");
    }

    @Test
    public void testJavaValidation() {
        Validator validator = new Validator();
        searchErrors(validator.validate(invalidPrioDU, false), "Concurrency layer");
    }

    /**
     * Reads the resource, fixes it against its own parent directory, and writes the fixed entity
     * to a new temporary file, leaving the resource unchanged. A fix result that is not ok aborts
     * with its error text.
     */
    private static FesaDocument fixedDocument(String location) throws Exception {
        DocumentFixer fixer = new DocumentFixer();
        URL url = ValidationTest.class.getResource(location);
        FesaDocument originalDocument = new FesaDocument(url.toURI());
        FesaEntity entity = originalDocument.read();
        DocumentFixer.FixResult result = fixer.fix(entity, originalDocument.getParentFile());
        if (!result.isOk()) {
            throw new AssertionError("Could not fix " + location + ": " + result.error);
        }
        FesaDocument testDocument = new FesaDocument(Files.createTempFile("FesaTest", null).toFile());
        testDocument.write(entity);
        return testDocument;
    }

    /**
     * Returns at the first error whose non-null message contains the substring. Errors with a null
     * message are skipped, and an empty list always fails.
     */
    private void searchErrors(List<FesaDocumentError> errors, String message) {
        for (FesaDocumentError e : errors) {
            if (e.message != null && e.message.contains(message))
                return;
        }
        Assert.fail("No error contain message '" + message + "'");
    }

}
