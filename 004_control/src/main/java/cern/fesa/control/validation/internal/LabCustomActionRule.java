/*
 * Warns when a design class has a property whose set or get action refers, through
 * server-action-name-ref, to an action whose implementation attribute is custom, and that property
 * holds value items with a data-field-ref child. execute compares every custom action with every
 * property, checking the set-action and get-action references separately. Each matching
 * data-field-ref adds one warning located at the property's XPath. An exception ends the scan and
 * is logged, and the warnings gathered so far are returned.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class checks property value items referring to a data field in properties
 * whose set or get action has a custom implementation, and warns that such a
 * referenced data field will be overridden by the default value.
 */
public class LabCustomActionRule implements ValidationRule
{
	private static final Logger LOGGER = LoggerFactory.getLogger(LabCustomActionRule.class);
	
	/**
	 * The implementation value that marks an action as custom; equals is used, so the comparison
	 * is case-sensitive.
	 */
	private static final String CUSTOM_TAG = "custom";
	private static final String IMPLEMENTATION_TAG = "implementation";
	
	/**
	 * @see ValidationRule#execute(File, FesaEntity)
	 */
	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
	{
		// Warnings build up here and are returned even if the scan throws partway, so a caller may
		// get a partial list.
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		try
		{
			// Any other entity kind gets an empty list.
			if (entity instanceof DesignClass)
			{
				List<Element> actionElements = ((DesignClass) entity).getActionElements();
				List<Element> propertyElements = ((DesignClass) entity).getPropertyElements();

				for (Element actionElement : actionElements)
				{
					// A missing element reads as an empty string through extractAttribute, and DOM
					// returns an empty string for an absent attribute, so such an action never
					// equals custom.
					String actionType = extractAttribute(actionElement,IMPLEMENTATION_TAG);
					String actionName = extractAttribute(actionElement,"name");				

					if (actionType.equals(CUSTOM_TAG))
					{
						for (Element propertyElement : propertyElements)
						{
							// A property without a set action gives null here, which
							// extractAttribute turns into an empty name instead of throwing.
							Element setActionElem = entity.getSingleElement(propertyElement,"set-action/server-action-ref");

							String serverSetActionName = extractAttribute(setActionElem,"server-action-name-ref");
							if(actionName.equals(serverSetActionName))
							{
								// getElementsByTagName searches all descendants of the property,
								// not only its direct children.
								NodeList valueItems = propertyElement.getElementsByTagName("value-item");
								for (int i = 0; i < valueItems.getLength(); i++)
								{
									Node valueItem = valueItems.item(i);
									if (valueItem.hasChildNodes())
									{
										NodeList valueItemChildren = valueItem.getChildNodes();
										// Only direct children named data-field-ref count, and
										// each adds its own warning; two references in one value
										// item give two warnings with the same XPath.
										for (int j = 0; j < valueItemChildren.getLength(); j++)
										{
											Node valueItemChild = valueItemChildren.item(j);
											if (valueItemChild.getNodeName().equals("data-field-ref"))
											{
												String message = "Referenced data field in property "
												        + "with custom set action will be overridden by default value.";
												errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1,XmlUtils.xPathFromNode(propertyElement)));
											}
										}
									}
								}								
							}

							NodeList valueItems;
							// The get-action check runs whether or not the set-action check
							// matched, so a property using one custom action for both set and get
							// gets warnings from both blocks.
							Element getActionElem = entity.getSingleElement(propertyElement,"get-action/server-action-ref");

							String serverGetActionName = extractAttribute(getActionElem,"server-action-name-ref");
							if(actionName.equals(serverGetActionName))
							{
								valueItems = propertyElement.getElementsByTagName("value-item");
								for (int i = 0; i < valueItems.getLength(); i++)
								{
									Node valueItem = valueItems.item(i);
									if (valueItem.hasChildNodes())
									{
										NodeList valueItemChildren = valueItem.getChildNodes();
										for (int j = 0; j < valueItemChildren.getLength(); j++)
										{
											Node valueItemChild = valueItemChildren.item(j);
											if (valueItemChild.getNodeName().equals("data-field-ref"))
											{
												String message = "Referenced data field in property "
												        + "with custom get action will be overridden by default value.";
												errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1,XmlUtils.xPathFromNode(propertyElement)));
											}
										}
									}
								}							
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.error("Could not apply custom action rules: " + e.getMessage());
		}
		return errors;
	}
	
	/**
	 * Returns the attribute value, or an empty string when the element is null, so callers can
	 * compare the result without a null check.
	 */
	private String extractAttribute(Element element, String attribute)
	{
		String value = "";
		if (element != null)
		{
			value = element.getAttribute(attribute);
		}
		return value;
	}

	/**
	 * No automatic fix is available for this rule.
	 */
	@Override
	public boolean fix(File projectPath, FesaEntity entity)
	{
		// Always reports that nothing was changed.
		return false;
	}
}
