/*
 * Runs UnsignedIntegersRule over four design documents loaded from the test classpath and checks
 * only how many errors each one produces. initialize resolves each resource to a URI and wraps it
 * in a FesaDocument held in a static field. Each test reads its document into a FesaEntity and
 * passes it to execute together with that document's project path.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.BaseTest;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test case for unsigned integers rule
 *
 */
public class UnsignedIntegersRuleTest extends BaseTest{

	private UnsignedIntegersRule rule;
	private List<FesaDocumentError> errors;

	// Documents the tests are verified against

	private static FesaDocument validUIntDoc;

	private static FesaDocument inValidScalarUIntDoc;

	private static FesaDocument inValidScalarArray2dArrayUIntDoc;

	private static FesaDocument setItemRefUIntFieldDoc;


	@Before
	public void initialize() {
		rule = new UnsignedIntegersRule();
		errors = Collections.emptyList();
		// Only URISyntaxException is caught. It is printed and initialize returns normally, so any
		// field not yet assigned keeps its previous value.
		try {
			final URL urlValidUIntDoc = UnsignedIntegersRuleTest.class
					.getResource("/UIntTypesTest/src/ValidUIntTypes.design");
			final URL urlInValidSacalarUIntDoc = UnsignedIntegersRuleTest.class
					.getResource("/UIntTypesTest/src/InValidScalarUIntTypes.design");
			final URL urlInValidSacalarArray2dArrayUIntDoc = UnsignedIntegersRuleTest.class
					.getResource("/UIntTypesTest/src/InValidScalarArray2dArrayUIntTypes.design");
			final URL urlsetItemRefUIntFieldDoc = UnsignedIntegersRuleTest.class
					.getResource("/UIntTypesTest/src/setItemRefUIntFields.design");
			// The static fields are reassigned before every test, so each test gets FesaDocument
			// objects built afresh from the same four URIs.
			validUIntDoc = new FesaDocument(urlValidUIntDoc.toURI());
			inValidScalarUIntDoc = new FesaDocument(urlInValidSacalarUIntDoc.toURI());
			inValidScalarArray2dArrayUIntDoc = new FesaDocument(urlInValidSacalarArray2dArrayUIntDoc.toURI());
			setItemRefUIntFieldDoc = new FesaDocument(urlsetItemRefUIntFieldDoc.toURI());
		} catch (final URISyntaxException e) {
			e.printStackTrace();
		}
	}

	@Test
	public void validUIntTypes() throws FesaException {

		// Reads a valid document containing unsigned integers
		FesaEntity entity = validUIntDoc.read();
		// Unlike the inline-XML tests, the rule receives the document's real project path rather
		// than a placeholder file.
		errors = rule.execute(validUIntDoc.getProjectPath(), entity);
		Assert.assertTrue(errors.isEmpty());
	}

	@Test
	public void inValidScalarUIntTypes() throws FesaException {

		// Reads an invalid document containing a scalar unsigned integer
		FesaEntity entity = inValidScalarUIntDoc.read();
		errors = rule.execute(inValidScalarUIntDoc.getProjectPath(), entity);
		// The count is the whole check; message text is not compared.
		Assert.assertEquals(1, errors.size());
	}

	@Test
	public void inValidScalarArray2dArrayUIntTypes() throws FesaException {

		// Reads an invalid document containing unsigned integer scalars, arrays and 2d arrays
		FesaEntity entity = inValidScalarArray2dArrayUIntDoc.read();
		errors = rule.execute(inValidScalarArray2dArrayUIntDoc.getProjectPath(), entity);
		// Three errors are expected for this document, so any change in how many places the rule
		// reports shows up here.
		Assert.assertEquals(3, errors.size());
	}

	@Test
	public void setItemsRefToUIntTypes() throws FesaException {

		// Reads an invalid document wherein set items refer to fields
		// containing unsigned integers
		FesaEntity entity = setItemRefUIntFieldDoc.read();
		errors = rule.execute(setItemRefUIntFieldDoc.getProjectPath(), entity);
		// Two errors are expected when set items refer to fields of unsigned integer type.
		Assert.assertEquals(2, errors.size());
	}

}
