/*
 * Checks deploy units. Each executable element under deploy-unit that has more than one child
 * element is treated as split mode, and a warning is added pointing at the XPath of its first
 * child. Entities other than DeployUnit produce no warnings. Only FesaException is caught and
 * logged, returning what was collected so far; other exceptions reach the caller, and fix always
 * returns false.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LabSplitModeUsageRule implements ValidationRule {
	private static final Logger LOGGER = LoggerFactory.getLogger(LabSplitModeUsageRule.class);
	
	private static final String EXECUTABLE_XPATH = "deploy-unit/executable";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<FesaDocumentError> execute(File fesaProjectPath, FesaEntity entity) {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		try {
			if (entity instanceof DeployUnit) {
				List<Element> executable = ((DeployUnit) entity).getElements(EXECUTABLE_XPATH);
				
         //warn for every executable that looks like it is in split mode
         for (Element exe : executable) {
            // hasChildNodes is also true for text-only content, so the element count from the "*"
            // selection makes the decision; for example, one child element gives size 1 and no
            // warning, while two give one warning.
            if (exe.hasChildNodes()) {
               List<Element> nodes = ((DeployUnit) entity).getElements(exe, "*");
               //more than one child of the executable -> split mode
               if (nodes.size() > 1) {
                  Node node = nodes.get(0);
                  if (node instanceof Element) {
                     String message = "FESA release procedure does not work for FESA software in split mode. Please provide your own.";
                     errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1, XmlUtils.xPathFromNode(node)));
                  }
               }
            }
				}
			}
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
		}
		return errors;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean fix(File fesaProjectPath, FesaEntity entity) {
		return false;
	}

}
