/*
 * Shared base for the control tests: it sets the APPLICATION_CONTEXT system property once per test
 * class and offers a helper that parses an XML string into a FESA entity.
 */
package cern.fesa.control;

import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.junit.BeforeClass;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class BaseTest {
	@BeforeClass
	public static void setupEnvironment() {
		// Set as a JVM-wide property before any test of the class runs, so code that reads it
		// finds the test context file.
		System.setProperty("APPLICATION_CONTEXT",
				"resources/testApplicationContext.xml");
	}

	/**
	 * Creates an entity from an xml string.
	 * 
	 * @param xmlString
	 *            a xmlString
	 * @throws FesaException
	 *             on xml parsing error
	 */
	protected FesaEntity createEntity(String xmlString) throws FesaException {
		try {
			// Each parsing failure is turned into a FesaException, so tests only have to declare
			// one exception type.
			Document xmlDocument = XmlUtils.buildDocument(xmlString);
			return FesaEntityFactory.newFesaEntity(xmlDocument);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new FesaException("Could not parse xml string", e);
		}
	}

}
