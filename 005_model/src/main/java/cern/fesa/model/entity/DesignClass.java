package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.string.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents a design class XML document (root tag "equipment-model").
 *
 */
public class DesignClass extends FesaEntity
{

	/** The root tag name */
	public static final String  ROOT_TAG                                = "equipment-model";

	public static final String  PRIO_ORDER_ATTR                         = "prio-order";

	/** Value item tag */
	public static final String  VALUE_ITEM_TAG                          = "value-item";
	/** IO value item tag */
	public static final String  MIN_VALUE_ITEM_TAG                      = "min-value-item";
	/** IO value item tag */
	public static final String  MAX_VALUE_ITEM_TAG                      = "max-value-item";
	/** IO value item tag */
	public static final String  UNITS_VALUE_ITEM_TAG                    = "units-value-item";
	/** Filter item tag */
	public static final String  FILTER_ITEM_TAG                         = "filter-item";

	/** Scalar tag */
	public static final String  SCALAR_TAG                              = "scalar";
	/** Array tag */
	public static final String  ARRAY_TAG                               = "array";
	/** Array 2D tag */
	public static final String  ARRAY2D_TAG                             = "array2D";

	/** Built-in type array field tag */
	public static final String  BUILTIN_TYPE_ARRAY_TAG                  = "builtin-type-array";
	/** Built-in type scalar field tag */
	public static final String  BUILTIN_TYPE_SCALAR_TAG                 = "builtin-type-scalar";
	/** Custom type scalar field tag */
	public static final String  CUSTOM_TYPE_SCALAR_TAG                  = "custom-type-scalar";
	/** Custom type array field tag */
	public static final String  CUSTOM_TYPE_ARRAY_TAG                   = "custom-type-array";
	/** Custom type array 2D field tag */
	public static final String  CUSTOM_TYPE_ARRAY2D_TAG                 = "custom-type-array2D";

	public static final String  CONSTANT_NAME_REF_ATTR                  = "constant-name-ref";
	public static final String  DATA_TYPE_NAME_REF_ATTR                 = "data-type-name-ref";

	/** Any item (enum, struct, value-item etc...) */
	public static final String  ITEM_TAG                                = "item";
	/** symbol attribute describing an item (see enum tag) */
	public static final String  SYMBOL_ATTR                             = "symbol";

	/** UNKNOWN tag in state-enum */
	public static final String  UNKNOWN_TAG                             = "UNKNOWN";
	/** ON tag in state-enum */
	public static final String  ON_TAG                                  = "ON";
	/** OFF tag in state-enum */
	public static final String  OFF_TAG                                 = "OFF";
	/** STANDBY tag in state-enum */
	public static final String  STANDBY_TAG                             = "STANDBY";
	/** LOCAL tag in state-enum */
	public static final String  LOCAL_TAG                               = "LOCAL";
	/** CUSTOM_STATE tag in state-enum */
	public static final String  CUSTOM_STATE_TAG                        = "custom-state";

	/**
	 * Type name whose allowed values are listed in FaultSeverityValue.
	 */
	public static final String  FAULT_SEVERITY_BUILTIN_TYPE             = "FaultSeverity";
	/** INFO tag in FaultSeverity */
	public static final String  INFO_TAG                                = "INFO";
	/** WARNING tag in FaultSeverity */
	public static final String  WARNING_TAG                             = "WARNING";
	/** ERROR tag in FaultSeverity */
	public static final String  ERROR_TAG                               = "ERROR";
	/** CRITICAL tag in FaultSeverity */
	public static final String  CRITICAL_TAG                            = "CRITICAL";

	/** enum tag */
	public static final String  ENUM_TAG                                = "enum";

	/** state-enum tag */
	public static final String  STATE_ENUM_TAG                          = "state-enum";

	/** bit-enum tag */
	public static final String  BIT_ENUM_16BITS_TAG                     = "bit-enum-16bits";
	public static final String  BIT_ENUM_32BITS_TAG                     = "bit-enum-32bits";

	/** struct tag */
	public static final String  STRUCT_TAG                              = "struct";

	/** struct-item tag */
	public static final String  STRUCT_ITEM_TAG                         = "struct-item";

	/** Function tag */
	public static final String  FUNCTION_TAG                            = "function";

	/** Function list tag */
	public static final String  FUNCTION_LIST_TAG                       = "function-list";

	/** min tag */
	public static final String  MIN_TAG                                 = "min";
	/** max tag */
	public static final String  MAX_TAG                                 = "max";
	/** default tag */
	public static final String  DEFAULT_TAG                             = "default";

	/** variable-number-of-points tag */
	public static final String  VARIABLE_NUMBER_OF_POINTS_TAG           = "variable-number-of-points";
	/** variable-number-of-functions tag */
	public static final String  VARIABLE_NUMBER_OF_FUNCTIONS_TAG        = "variable-number-of-functions";

	/** Variable dim tag */
	public static final String  VARIABLE_DIM_TAG                        = "variable-dim";
	public static final String  VARIABLE_DIM1_TAG                       = "variable-dim1";
	public static final String  VARIABLE_DIM2_TAG                       = "variable-dim2";

	/** dim tag */
	public static final String  DIM_TAG                                 = "dim";
	/** dim1 tag */
	public static final String  DIM1_TAG                                = "dim1";
	/** dim2 tag */
	public static final String  DIM2_TAG                                = "dim2";

	/** Number of points tag */
	public static final String  NUMBER_OF_POINTS_TAG                    = "number-of-points";

	/** Number of points tag */
	public static final String  CUSTOM_CONSTANT_NUMBER_OF_POINTS_TAG    = "custom-constant-number-of-points";

	/** Number of functions tag */
	public static final String  CUSTOM_CONSTANT_NUMBER_OF_FUNCTIONS_TAG = "custom-constant-number-of-functions";

	/** Number of functions tag */
	public static final String  NUMBER_OF_FUNCTIONS_TAG                 = "number-of-functions";

	/** Relationship meaning tag */
	public static final String  MEANING_TAG                             = "meaning";

	/** Association tag */
	public static final String  ASSOCIATION_TAG                         = "association";

	/** Composition tag */
	public static final String  COMPOSITION_TAG                         = "composition";

	/** Inheritance tag */
	public static final String  INHERITANCE_TAG                         = "inheritance";

	/** Information tag */
	public static final String  INFORMATION_TAG                         = "information";

	/** <implementation> tag */
	public static final String  IMPLEMENTATION_TAG                      = "implementation";
	/**
	 * Child tag of an event-source element, checked by isMultiThreadedEventSource.
	 */
	public static final String  MULTITHREADED_TAG                       = "multi-threading";

	/** <class> tag (child of <implementation>) */
	public static final String  CLASS_TAG                               = "class";

	//
	// INTERFACE RELATED TAGS
	//

	public static final String  CONFIGURATION_TAG                       = "configuration";
	/**
	 * Used as a path segment in the setting and command property XPaths.
	 */
	public static final String  SETTING_TAG                             = "setting";
	/**
	 * Used as a path segment in the acquisition property XPath.
	 */
	public static final String  ACQUISITION_TAG                         = "acquisition";

	/** Interface tag **/
	public static final String  INTERFACE_TAG                           = "interface";
	/** Device-Interface tag **/
	public static final String  DEVICE_INTERFACE_TAG                    = "device-interface";
	/** Global device-Interface tag **/
	public static final String  GLOBAL_DEVICE_INTERFACE_TAG             = "global-interface";

	/** Acquisition property tag **/
	public static final String  ACQUISITION_PROPERTY_TAG                = "acquisition-property";

	/** Setting Command property tag **/
	public static final String  COMMAND_PROPERTY_TAG                    = "command-property";

	/** Setting property tag **/
	public static final String  SETTING_PROPERTY_TAG                    = "setting-property";

	/** GSI Status property tag **/
	public static final String  STATUS_PROPERTY_TAG                     = "GSI-Status-Property";

	public static final String  STATUS_PROPERTY_NAME                    = "Status";

	/** GSI Alarm property tag **/
	public static final String  ALARM_DETAILS_PROPERTY_TAG              = "alarm-details-property";

	public static final String  ALARM_DETAILS_PROPERTY_NAME             = "AlarmDetails";

	/** GSI Alarm property tag **/
	public static final String  ALARM_EVENT_PROPERTY_TAG                = "alarm-event-property";

	public static final String  ALARM_EVENT_PROPERTY_NAME               = "Alarm";

	/** GSI Acquisition property tag **/
	public static final String  GSI_ACQUISITION_PROPERTY_TAG            = "GSI-Acquisition-Property";

	/** GSI Setting property tag **/
	public static final String  GSI_SETTING_PROPERTY_TAG                = "GSI-Setting-Property";

	/** Get actions tag **/
	public static final String  GET_ACTION_TAG                          = "get-action";

	/** Set actions tag **/
	public static final String  SET_ACTION_TAG                          = "set-action";

	/** on-demand tag **/
	public static final String  ON_DEMAND_TAG                           = "on-demand";

	/** on-demand-event tag **/
	public static final String  ON_DEMAND_EVENT_TAG                     = "on-demand-event";

	/** on-demand-event-source tag **/
	public static final String  ON_DEMAND_EVENT_SOURCE_TAG              = "on-demand-event-source";

	/** on-demand-event-source-ref tag **/
	public static final String  ON_DEMAND_EVENT_SOURCE_REF_TAG          = "on-demand-event-source-ref";

	/** subscribable tag **/
	public static final String  SUBSCRIBABLE_TAG                        = "subscribable";

	/** on-subscription tag **/
	public static final String  ON_SUBSCRIPTION_TAG                     = "on-subscription";

	/** subscribed-property-ref tag **/
	public static final String  SUBSCRIBED_PROPERTY_REF_TAG             = "subscribed-property-ref";

	/** notified-property tag **/
	public static final String  NOTIFIED_PROPERTY_TAG                   = "notified-property";

	/** property-name-ref tag **/
	public static final String  PROPERTY_NAME_REF_TAG                   = "property-name-ref";

	/** on-subscription event tag **/
	public static final String  ON_SUBSCRIPTION_EVENT_TAG               = "on-subscription-event";

	/** on-subscription event source tag **/
	public static final String  ON_SUBSCRIPTION_EVENT_SOURCE_TAG        = "on-subscription-event-source";

	public static final String  ON_SUBSCRIPTION_EVENT_SOURCE_NAME       = "OnSubscription";

	/** Scheduling-unit tag **/
	public static final String  SCHEDULING_UNIT_TAG                     = "scheduling-unit";

	/** Events tag **/
	public static final String  EVENTS_TAG                              = "events";

	/** Logical events tag **/
	public static final String  LOGICAL_EVENTS_TAG                      = "logical-events";

	/** Event tag **/
	public static final String  LOGICAL_EVENT_TAG                       = "logical-event";

	/** Sources tag **/
	public static final String  SOURCES_TAG                             = "sources";

	public static final String  TIMING_EVENT_SOURCE_TAG                 = "timing-event-source";

	public static final String  TIMING_EVENT_SOURCE_NAME                = "Timing";

	public static final String  TIMER_EVENT_SOURCE_TAG                  = "timer-event-source";

	public static final String  TIMER_EVENT_SOURCE_NAME                 = "Timer";

	public static final String  CUSTOM_TAG                              = "custom";

	public static final String  CUSTOM_EVENT_SOURCE_TAG                 = "custom-event-source";

	public static final String  CUSTOM_EVENT_SOURCE_NAME                = "Custom";

	public static final String  ACTIONS_TAG                             = "actions";
	public static final String  RT_ACTION_TAG                           = "rt-action";
	public static final String  ABSTRACT_RT_ACTION_TAG                  = "abstract-rt-action";
	public static final String  GET_SERVER_ACTION_TAG                   = "get-server-action";
	public static final String  SET_SERVER_ACTION_TAG                   = "set-server-action";

	public static final String  DATA_FIELD_REF_TAG                      = "data-field-ref";
	public static final String  DATA_FIELD_BIT_REF_TAG                  = "data-field-bit-ref";
	public static final String  VALUE_ITEM_REF_TAG                      = "value-item-ref";
	public static final String  RT_ACTION_REF_TAG                       = "rt-action-ref";
	public static final String  SERVER_ACTION_REF_TAG                   = "server-action-ref";
	public static final String  LOGICAL_EVENT_REF_TAG                   = "logical-event-ref";

	public static final String  CUSTOM_CONSTANT_DIM_TAG                 = "custom-constant-dim";
	public static final String  CUSTOM_CONSTANT_DIM1_TAG                = "custom-constant-dim1";
	public static final String  CUSTOM_CONSTANT_DIM2_TAG                = "custom-constant-dim2";

	// State field elements
	public static final String  STATE_FIELD_TAG                         = "state-field";
	public static final String  STATE_ITEM_TAG                          = "state-item";
	public static final String  STATE_FIELD_REF_TAG                     = "state-field-ref";

	public static final String  FIELD_TAG                               = "field";

	public static final String  TRIGGERED_EVENT_SOURCE_TAG              = "triggered-event-source";

	public static final String  AUTOMATIC_TAG                           = "automatic";

	/** Visibility attribute **/
	public static final String  VISIBILITY_ATTR                         = "visibility";
	public static final String  DIRECTION_ATTR                          = "direction";

	public static final String  FIELD_REF_ATTR                          = "field-name-ref";

	public static final String  VALUE_ITEM_REF_ATTR                     = "value-item-name-ref";
	/**
	 * Attribute name matched and rewritten by the server action rename and lookup queries.
	 */
	public static final String  SERVER_ACTION_REF_ATTR                  = "server-action-name-ref";
	/**
	 * Attribute name matched and rewritten by renameRtActionRefs.
	 */
	public static final String  RT_ACTION_REF_ATTR                      = "rt-action-name-ref";
	public static final String  LOGICAL_EVENT_REF_ATTR                  = "logical-event-name-ref";
	/** Type attribute **/
	public static final String  TYPE_ATTR                               = "type";
	public static final String  VALUES_CHECK_ATTR                       = "values-check";


	public static final String  STATUS_PROPERTY_GET_ACTION_NAME         = "GetStatus";

	public static final String  MIN_VALUE_ITEM_NAME_SUFFIX              = "_min";
	public static final String  MAX_VALUE_ITEM_NAME_SUFFIX              = "_max";
	public static final String  UNITS_VALUE_ITEM_NAME_SUFFIX            = "_units";
	/** Visibility possible enumeration */
	public static enum Visibility implements AttributeValue
	{
		/** Deprecated visibility (GUI visibility level) */
		DEPRECATED("deprecated"),
		/** Developmental visibility (GUI visibility level) */
		DEVELOPMENT("development"),
		/** Expert visibility (GUI visibility level) */
		EXPERT("expert"),
		/** Operational visibility (GUI visibility level) */
		OPERATIONAL("operational");

		private final String visibility;

		/**
		 * Create the visibility enum with the given value.
		 *
		 */
		private Visibility(String value)
		{
			visibility = value;
		}

		@Override
		public boolean equalsValue(String otherVisibility)
		{
			// The comparison is case-sensitive against the raw XML attribute text. A null value is
			// never equal.
			return (otherVisibility == null) ? false : visibility.equals(otherVisibility);
		}

		@Override
		public String toString()
		{
			return visibility;
		}
    }

	public static enum Direction implements AttributeValue
	{
		IN("IN"), OUT("OUT"), INOUT("INOUT");

		private final String direction;

		private Direction(String value)
		{
			direction = value;
		}

		@Override
		public boolean equalsValue(String otherDirection)
		{
			// The comparison is case-sensitive, and null never matches.
			return (otherDirection == null) ? false : direction.equals(otherDirection);
		}

		@Override
		public String toString()
		{
			return direction;
		}
	}

	/** Enumeration of field type tags */
	public static enum FieldType
	{
		/**
		 * toString yields the XML tag name. This enum has no equalsValue, so callers compare
		 * against toString().
		 */
		SCALAR(SCALAR_TAG), ARRAY(ARRAY_TAG), ARRAY2D(ARRAY2D_TAG),
		BUILTIN_ARRAY(BUILTIN_TYPE_ARRAY_TAG), BUILTIN_SCALAR(BUILTIN_TYPE_SCALAR_TAG),
		CUSTOM_ARRAY(CUSTOM_TYPE_ARRAY_TAG), CUSTOM_ARRAY2D(CUSTOM_TYPE_ARRAY2D_TAG),
		CUSTOM_SCALAR(CUSTOM_TYPE_SCALAR_TAG), FUNCTION(FUNCTION_TAG), FUNCTION_LIST(FUNCTION_LIST_TAG);

		private final String fieldType;

		private FieldType(String value)
		{
			fieldType = value;
		}

		@Override
		public String toString()
		{
			return fieldType;
		}
	}

	/**
	 * The values are the tag names used inside a state-enum. Compare using toString(), since there
	 * is no equalsValue.
	 */
	public static enum StateEnumTag
	{
		UNKNOWN(UNKNOWN_TAG), ON(ON_TAG), OFF(OFF_TAG), STANDBY(STANDBY_TAG), LOCAL(LOCAL_TAG), CUSTOM_STATE(CUSTOM_STATE_TAG);

		private final String tag;

		private StateEnumTag(String value)
		{
			tag = value;
		}

		@Override
		public String toString()
		{
			return tag;
		}
	}

	/**
	 * Values of the built-in FaultSeverity type. Compare them through toString().
	 */
	public static enum FaultSeverityValue
	{
		INFO(INFO_TAG), WARNING(WARNING_TAG), ERROR(ERROR_TAG), CRITICAL(CRITICAL_TAG);

		private final String value;

		private FaultSeverityValue(String value)
		{
			this.value = value;
		}

		@Override
		public String toString()
		{
			return value;
		}
	}

	/** Implementation types possible enumeration */
	public static enum ImplementationType implements AttributeValue
	{
		/** The default implementation in FESA */
		DEFAULT("default"),
		/** Custom developer implementation */
		CUSTOM("custom");

		private final String implementation;

		private ImplementationType(String value)
		{
			implementation = value;
		}

		public boolean equalsValue(String otherType)
		{
			return (otherType == null) ? false : implementation.equals(otherType);
		}

		@Override
		public String toString()
		{
			return implementation;
		}

		public static String[] stringList()
		{
			// The array is listed by hand, not built from values(), so any new constant must also
			// be added here.
			return new String[] { DEFAULT.toString(), CUSTOM.toString() };
		}
	}

	/** Types of logical events **/
	public static enum LogicalEventType implements AttributeValue
	{
		GENERIC("generic"), TIMING("timing"), TIMER("timer"), ON_DEMAND("on-demand"), ON_SUBSCRIPTION("on-subscription"), CUSTOM("custom");

		private final String type;

		private LogicalEventType(String value)
		{
			type = value;
		}

		public boolean equalsValue(String otherType)
		{
			return (otherType == null) ? false : type.equals(otherType);
		}

		@Override
		public String toString()
		{
			return type;
		}

		public static String[] stringList()
		{
			// The order here follows the declaration order. A new event type must be added by hand
			// to appear in this list.
			return new String[] { GENERIC.toString(), TIMING.toString(), TIMER.toString(), ON_DEMAND.toString(),
			        ON_SUBSCRIPTION.toString(), CUSTOM.toString() };
		}
	};

	/** Built-in scalar types **/
	public static enum ScalarType implements AttributeValue
	{
		BOOL("bool"), CHAR("char"), INT8_T("int8_t"), INT16_T("int16_t"), INT32_T("int32_t"), INT64_T("int64_t"),
		UINT8_T("uint8_t"), UINT16_T("uint16_t"), UINT32_T("uint32_t"), UINT64_T("uint64_t"),
		FLOAT("float"), DOUBLE("double");

		private final String type;

		private ScalarType(String value)
		{
			type = value;
		}

		@Override
		public boolean equalsValue(String otherType)
		{
			return (otherType == null) ? false : type.equals(otherType);
		}

		@Override
		public String toString()
		{
			return type;
		}

		public static boolean isNumeric(String value)
		{
			// True for every string that is neither "bool" nor "char", including unknown type
			// names and null. For example, isNumeric("float") and isNumeric("xyz") are both true,
			// and isNumeric(null) is true because equalsValue(null) returns false for both checks.
			return !BOOL.equalsValue(value) && !CHAR.equalsValue(value);
		}
	};
	/** Types of custom constants **/
	public static enum ConstantType implements AttributeValue
	{
		/**
		 * Unlike ScalarType, constants allow "string" and have no "char" type.
		 */
		BOOL("bool"), STRING("string"), INT8_T("int8_t"), INT16_T("int16_t"), INT32_T("int32_t"), INT64_T("int64_t"),
		UINT8_T("uint8_t"), UINT16_T("uint16_t"), UINT32_T("uint32_t"), UINT64_T("uint64_t"), 
		FLOAT("float"), DOUBLE("double");

		private final String type;

		private ConstantType(String value)
		{
			type = value;
		}

		public boolean equalsValue(String otherType)
		{
			return (otherType == null) ? false : type.equals(otherType);
		}

		@Override
		public String toString()
		{
			return type;
		}
	};

	/**
	 * Create a new design class containing the given XML document.
	 * 
	 * @param xmlDocument
	 *            the XML document representing the class.
	 */
	public DesignClass(Document xmlDocument)
	{
		super(xmlDocument);
	}

	//
	// HEADERS
	//


	@Override
	public Header getHeader() throws FesaException
	{
		// Search for information element
		Element headerRoot = getSingleElement(XPATH_INFORMATION);

		// If we found the information tag
		if (headerRoot != null)
		{
			// A missing information element makes the whole document invalid and raises an
			// exception. A missing inheritance element, by contrast, yields null.
			return new DesignClassHeader(headerRoot);
		}
		else
		{
			// The design class is not valid
			throw new FesaXmlException("Could not extract class information", xmlDocument);
		}
	}

    /**
     * Return the list of information headers contained in the relationship section of the document.
     *
     * @return the relationships
     * @throws FesaXmlException
     */
    public List<DesignClassHeader> getRelationships() throws FesaException {

        // Search for the possible relationship tags
        List<Element> relationshipNodes = getElements(XPATH_RELATIONSHIP);
        // Pre-sized to the element count, with one header per relationship element in document
        // order.
        List<DesignClassHeader> relationships = new ArrayList<DesignClassHeader>(relationshipNodes.size());

        // Extract headers for all elements found
        for (Element e : relationshipNodes) {
            relationships.add(new DesignClassHeader(e));
        }

        return relationships;
    }

	/**
	 * Return the inheritance header if any or null.
	 * 
	 * @return the inheritance header
	 * @throws FesaXmlException
	 *             if the XPath request fails
	 */
	public DesignClassHeader getInheritance() throws FesaException
	{
		// Search for the inheritance tag
		Element inheritance = getSingleElement(XPATH_INHERITANCE);

		// If we found one
		if (inheritance != null)
		{
			return new DesignClassHeader(inheritance);
		}
		else
		{
			// A class without an inheritance element is valid, so null rather than an exception is
			// returned.
			return null;
		}
	}

	/**
	 * Return the list of association headers contained in the relationship section of the document.
	 * 
	 * @return the associations
	 * @throws FesaXmlException
	 *             if the XPath request fails
	 */
	public List<DesignClassHeader> getAssociations() throws FesaException
	{
		// Search for the possible association tags
		List<Element> associationNodes = getElements(XPATH_ASSOCIATION);
		List<DesignClassHeader> associations = new ArrayList<DesignClassHeader>(associationNodes.size());

		// Extract headers for all elements found
		for (Element e : associationNodes)
		{
			associations.add(new DesignClassHeader(e));
		}

		return associations;
	}

	/**
	 * Return the list of composition headers contained in the relationship section of the document.
	 * 
	 * @return the compositions
	 * @throws FesaXmlException
	 *             if the XPath request fails
	 */
	public List<DesignClassHeader> getCompositions() throws FesaException
	{
		// Search for the possible composition tags
		List<Element> compositionNodes = getElements(XPATH_COMPOSITION);
		List<DesignClassHeader> compositions = new ArrayList<DesignClassHeader>(compositionNodes.size());

		// Extract headers for all elements found
		for (Element e : compositionNodes)
		{
			compositions.add(new DesignClassHeader(e));
		}

		return compositions;
	}

	//
	// ACTIONS
	//

	/**
	 * @return the list of actions as a sorted set for easy alpha-numeric order sort
	 * @throws FesaXmlException
	 */
	public SortedSet<String> getActionNames() throws FesaException
	{
		return getNameAttributes(XPATH_ACTION);
	}

	/**
	 * @return the list of action elements
	 * @throws FesaXmlException
	 */
	public List<Element> getActionElements() throws FesaException
	{
		return getElements(XPATH_ACTION);
	}

	/**
	 * @return a sorted set of set server action names
	 * @throws FesaXmlException
	 */
	public SortedSet<String> getSetActionNames() throws FesaException
	{
		return getNameAttributes(XPATH_SET_SERVER_ACTION);
	}

	/**
	 * @return the list of user custom action elements
	 */
	public List<Element> getCustomServerActionElements() throws FesaException
	{
		List<Element> customServerActions = new ArrayList<Element>();
		for (Element action : getActionElements())
		{
			// This tests every child of actions, not only set/get server actions, so any action
			// whose implementation attribute is "custom" is returned. Actions without the
			// attribute are not.
			if (action.getAttribute(IMPLEMENTATION_TAG).equals(ImplementationType.CUSTOM.toString()))
			{
				customServerActions.add(action);
			}
		}
		return customServerActions;
	}

	public Element getActionByName(String name) throws FesaException
	{
		for (Element e : getActionElements())
		{
			// Linear scan returning the first action whose name matches, in document order. A null
			// name never matches, so the result is null.
			if (e.getAttribute("name").equals(name))
			{
				return e;
			}
		}
		return null;
	}

	/**
	 * @return a sorted set of real time action names
	 * @throws FesaXmlException
	 */
	public SortedSet<String> getRTActionNames() throws FesaException
	{
		return getNameAttributes(XPATH_RT_ACTION);
	}

	/**
	 * @return the list of real time action elements
	 * @throws FesaXmlException
	 */
	public List<Element> getRTActionElements() throws FesaException
	{
		return getElements(XPATH_RT_ACTION);
	}

	//
	// EVENTS
	//

	/**
	 * @return the list of event source elements
	 * @throws FesaXmlException
	 */
	public List<Element> getEventSourceElements() throws FesaException
	{
		return getElements(XPATH_EVENT_SOURCE);
	}

	public Element getEventSourceByName(String name) throws FesaException
	{
		for (Element e : getEventSourceElements())
		{
			// The first event source with the given name wins. Null is returned when none matches.
			if (e.getAttribute("name").equals(name))
			{
				return e;
			}
		}
		return null;
	}

	/**
	 * @return the list of custom event source elements
	 * @throws FesaXmlException
	 */
	public List<Element> getCustomEventSourceElements() throws FesaException
	{
		return getElements(XPATH_CUSTOM_EVENT_SOURCE);
	}

	/**
	 * @return the sorted set of custom event source names
	 */
	public SortedSet<String> getCustomEventSourceNames() throws FesaException
	{
		return getNameAttributes(XPATH_CUSTOM_EVENT_SOURCE);
	}

	/**
	 * Returns true if the given element which is an event-source element -has the multi-threading element.
	 * 
	 * @param event the event-source element
	 * @return true if the element has a multi-threading child element
	 * @throws FesaXmlException
	 */
	public boolean isMultiThreadedEventSource(Element event) throws FesaException
	{
		// The multi-threading element marks the event source; its content is not inspected.
		if (XmlUtils.getFirstChildElement(event, MULTITHREADED_TAG) != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * @return the list of custom event elements
	 * @throws FesaXmlException
	 */
	public List<Element> getCustomEventElements() throws FesaException
	{
		return getElements(XPATH_CUSTOM_EVENT);
	}

	//
	// TYPES
	//

	/**
	 * @return the list of custom types names
	 * @throws FesaXmlException
	 */
	public SortedSet<String> getCustomTypeNames() throws FesaException
	{
		return getNameAttributes(XPATH_CUSTOM_TYPE);
	}

	/**
	 * @return the list of custom server actions names
	 * @throws FesaXmlException
	 */
	public SortedSet<String> getCustomServerActionNames() throws FesaException
	{
		// The predicate tests the implementation attribute, so only set/get server actions marked
		// "custom" are named.
		String customFilter = "[@" + IMPLEMENTATION_TAG + "='" + ImplementationType.CUSTOM.toString() + "']";
		SortedSet<String> actions = getNameAttributes(XPATH_SET_SERVER_ACTION + customFilter);
		// Merging into a sorted set collapses a name used by both a set and a get server action
		// into one entry.
		actions.addAll(getNameAttributes(XPATH_GET_SERVER_ACTION + customFilter));
		return actions;
	}

	/**
	 * @return the list of field elements
	 * @throws FesaXmlException
	 */
	public List<Element> getFieldElements() throws FesaException
	{
		return getElements(XPATH_FIELD);
	}

	/**
	 * @return the list of HWD address field elements
	 * @throws FesaXmlException
	 */
	public List<Element> getHwdAddressFieldElements() throws FesaException
	{
		return getElements(XPATH_HWD_ADDRESS_FIELD);
	}

	/**
	 * @return the list of custom type elements
	 * @throws FesaXmlException
	 */
	public List<Element> getCustomTypeElements() throws FesaException
	{
		return getElements(XPATH_CUSTOM_TYPE);
	}

	/**
	 * @return the list of custom constant elements
	 * @throws FesaXmlException
	 */
	public List<Element> getCustomConstants() throws FesaException
	{
		return getElements(XPATH_CUSTOM_CONSTANTS);
	}

	public List<Element> getLogicalEventElements() throws FesaException
	{
		return getElements(XPATH_LOGICAL_EVENT);
	}

	public SortedSet<String> getLogicalEventNames() throws FesaException
	{
		return getNameAttributes(XPATH_LOGICAL_EVENT);
	}

	/**
	 * @return a set of on demand event source names
	 */
	public SortedSet<String> getOnDemandEventNames()
	{
		try
		{
			return getNameAttributes(XPATH_ON_DEMAND_EVENT);
		}
		catch (FesaException e)
		{
			// A failed XPath query is reported as an empty result rather than an exception. The
			// set returned here is immutable, so callers must not add to it.
			return Collections.emptySortedSet();
		}
	}

	/**
	 * @return the list of scheduling unit names of this design class
	 * @throws FesaXmlException
	 */
	public SortedSet<String> getSchedulingUnitNames() throws FesaException
	{
		return getNameAttributes(XPATH_SCHEDULING_UNIT);
	}

	/**
	 * @return the list of enum item elements
	 * @throws FesaXmlException
	 */
	public List<Element> getEnumItemElements() throws FesaException
	{
		return getElements(XPATH_ENUM_ITEM);
	}

	/**
	 * 
	 * @return the list of state-enum custom-state elements
	 * @throws FesaXmlException
	 */
	public List<Element> getStateEnumCustomStateElements() throws FesaException
	{
		return getElements(XPATH_STATE_ENUM_CUSTOM_STATE);
	}

	/**
	 * @return the list of struct-item elements
	 * @throws FesaXmlException
	 */
	public List<Element> getStructItemElements() throws FesaException
	{
		return getElements(XPATH_STRUCT_ITEM);
	}

	/**
	 * @return the list of property elements
	 * @throws FesaXmlException
	 */
	public List<Element> getPropertyElements() throws FesaException
	{
		return getElements(XPATH_PROPERTY);
	}


	/**
	 * @return the list of property names
	 * @throws FesaXmlException
	 */
	public SortedSet<String> getPropertyNames() throws FesaException
	{
		return getNameAttributes(XPATH_PROPERTY);
	}

	public Element getPropertyByName(String name) throws FesaException
	{
		for (Element e : getPropertyElements())
		{
			// Scans every element matched by XPATH_PROPERTY and returns the first with this name,
			// or null.
			if (e.getAttribute("name").equals(name))
			{
				return e;
			}
		}
		return null;
	}

	/**
	 * @return the list of user property names
	 * @throws FesaXmlException
	 */
	public SortedSet<String> getUserPropertyNames() throws FesaException
	{
		return getNameAttributes(XPATH_USER_PROPERTY);
	}

	public List<Element> getSettingPropertyElements() throws FesaException
	{
		return getElements(XPATH_SETTING_PROPERTY);
	}

	public List<Element> getCommandPropertyElements() throws FesaException
	{
		return getElements(XPATH_COMMAND_PROPERTY);
	}

	public List<Element> getAcquisitionPropertyElements() throws FesaException
	{
		return getElements(XPATH_ACQUISITION_PROPERTY);
	}
	
	/**
	 * Returns qualified names of subscribable acquisition properties followed by all setting
	 * properties, in document order within each group.
	 */
	public List<String> getSubscribableProperties() throws FesaException 
	{
		List<String> properties = new ArrayList<String>();
		for(Element e:getAcquisitionPropertyElements()) 
		{
			// The attribute must be exactly "true". An absent attribute yields a non-matching
			// value from getAttribute, so such properties are not treated as subscribable.
			if (e.getAttribute(SUBSCRIBABLE_TAG).equals("true")) 
			{
				// Entries take the form "ClassName::PropertyName", for example
				// "MyClass::Acquisition".
				properties.add(this.getName()+"::"+e.getAttribute("name"));
			}
		}	
		for(Element e:getSettingPropertyElements()) 
		{
			// Setting properties are listed without checking the subscribable attribute. Command
			// properties are never listed.
			properties.add(this.getName()+"::"+e.getAttribute("name"));
		}
		return properties;
	}

	/**
	 * @return the list of item elements i.e. nodes whose name contains "item"
	 * @throws FesaXmlException
	 */
	public List<Element> getItemElements() throws FesaException
	{
		return getElements(XPATH_ITEM);
	}

	/**
	 * @return the list of value-item elements
	 * @throws FesaXmlException
	 */
	public List<Element> getValueItemElements() throws FesaException
	{
		return getElements(XPATH_VALUE_ITEM);
	}

	/**
	 * Return a sorted set of all enum names in the model, such as set of custom enumeration names.
	 * 
	 * @return a sorted set of enum and state-enum names
	 * @throws FesaXmlException
	 */
	public SortedSet<String> getEnumNames() throws FesaException
	{
		return getNameAttributes(XPATH_ENUM);
	}

	/**
	 * Return a sorted set of bit-enum names in the model.
	 * 
	 * @return a sorted set of bit-enum names
	 * @throws FesaXmlException
	 */
	public SortedSet<String> getBitEnumNames() throws FesaException
	{
		return getNameAttributes(XPATH_BIT_ENUM);
	}

	/**
	 * Return the name of the first filtered property that uses the server action name
	 * 
	 * @param serverActionName
	 * @return the property name or null if it does not exist
	 */
	public String getFilteredPropertyNameReferencingServerAction(String serverActionName) throws FesaException
	{
		// The map key must equal the ${serverActionName} placeholder in
		// XPATH_REFERENCED_SERVER_ACTION, or the expression keeps the literal placeholder and
		// matches nothing.
		Map<String, String> serverAction = Collections.singletonMap("serverActionName", serverActionName);
		String xPath = StringUtils.replaceParameters(XPATH_REFERENCED_SERVER_ACTION, serverAction);
		org.w3c.dom.Node ref = getSingleNode(xPath);
		if(ref != null) 
		{
			// Only the first node carrying the reference is examined, and its grandparent is
			// treated as the property. If that grandparent is not an element, or has no
			// filter-item, the result is null even when a later reference sits under a filtered
			// property.
			Node n = ref.getParentNode().getParentNode();
			if( n instanceof Element ) 
			{
				Element property = (Element)n;
				// getElementsByTagName searches every descendant, not just direct children, so a
				// filter-item at any depth below the property counts.
				if( property.getElementsByTagName(FILTER_ITEM_TAG).getLength() > 0 )
				{
					return property.getAttribute("name");
				}
			}
		}
		return null;
	}

	/**
	 * Update all xml elements whose server-action-name-ref attribute is oldActionName.
	 * 
	 * @param oldActionName
	 * @param newActionName
	 */
	public void renameServerActionRefs(String oldActionName, String newActionName) throws FesaException
	{
		Map<String, String> serverAction = Collections.singletonMap("serverActionName", oldActionName);
		String xPath = StringUtils.replaceParameters(XPATH_REFERENCED_SERVER_ACTION, serverAction);
		List<Element> refs = getElements(xPath);
		// Iterate over the list to replace the reference
		for (Element ref : refs)
		{
			// Only the referencing attribute is rewritten. The action element's own name attribute
			// is not changed here, so callers rename the action itself separately. Every element
			// in the document holding the old value is updated.
			ref.setAttribute(SERVER_ACTION_REF_ATTR, newActionName);
		}
	}

	/**
	 * Update all xml elements whose rt-action-name-ref attribute is oldActionName.
	 * 
	 * @param oldActionName
	 * @param newActionName
	 */
	public void renameRtActionRefs(String oldActionName, String newActionName) throws FesaException
	{
		Map<String, String> rtAction = Collections.singletonMap("rtActionName", oldActionName);
		String xPath = StringUtils.replaceParameters(XPATH_REFERENCED_RT_ACTION, rtAction);
		List<Element> refs = getElements(xPath);
		// Iterate over the list to replace the reference
		for (Element ref : refs)
		{
			// Every element in the document whose rt-action-name-ref equals the old name is
			// rewritten. The rt-action element's own name is left untouched.
			ref.setAttribute(RT_ACTION_REF_ATTR, newActionName);
		}
	}

	/**
	 * Return a sorted set of subset names.
	 * 
	 * @return a sorted set of subset names
	 * @throws FesaXmlException
	 */
	public SortedSet<String> getSubsetNames() throws FesaException
	{
		return getNameAttributes(XPATH_SUBSETS);
	}

	/**
	 * @return the list of all device-interface property elements
	 * @throws FesaXmlException
	 */
	public List<Element> getDeviceInterfacePropertyElements() throws FesaException
	{
		return getElements(XPATH_DEVICEINTERFACE_PROPERTY);
	}

	/**
	 * @return the list of notified-property elements of all actions
	 * @throws FesaXmlException
	 */
	public List<Element> getNotifiedPropertyElements() throws FesaException
	{
		return getElements(XPATH_NOTIFIED_PROPERTIES);
	}

	/**
	 * XPath expressions used to query the design document
	 */
	static final String                 XPATH_INFORMATION               = "/" + ROOT_TAG + "/" + INFORMATION_TAG;
	/**
	 * The wildcard returns inheritance, association and composition elements together, in document
	 * order.
	 */
	static final String                 XPATH_RELATIONSHIP              = "/" + ROOT_TAG + "/relationship/*";
	static final String                 XPATH_ASSOCIATION               = "/" + ROOT_TAG + "/relationship/" + ASSOCIATION_TAG;
	static final String                 XPATH_COMPOSITION               = "/" + ROOT_TAG + "/relationship/" + COMPOSITION_TAG;
	static final String                 XPATH_INHERITANCE               = "/" + ROOT_TAG + "/relationship/" + INHERITANCE_TAG;

	/**
	 * All children of actions are returned regardless of tag, so rt-actions and server actions
	 * appear together.
	 */
	static final String                 XPATH_ACTION                    = "/" + ROOT_TAG + "/actions/*";
	static final String                 XPATH_RT_ACTION                 = "/" + ROOT_TAG + "/actions/" + RT_ACTION_TAG;
	static final String                 XPATH_SET_SERVER_ACTION         = "/" + ROOT_TAG + "/actions/"
	                                                                            + SET_SERVER_ACTION_TAG;
	static final String                 XPATH_GET_SERVER_ACTION         = "/" + ROOT_TAG + "/actions/"
	                                                                            + GET_SERVER_ACTION_TAG;

	/**
	 * The substring test on the tag name matches every kind of event source under sources, such as
	 * timing, timer, custom, on-demand and on-subscription. A new source kind is picked up only if
	 * its tag contains "event-source".
	 */
	static final String                 XPATH_EVENT_SOURCE              = "/" + ROOT_TAG + "/events/"
	                                                                            + SOURCES_TAG
	                                                                            + "/*[contains(name(), 'event-source')]";
	/**
	 * Only custom-event-source elements directly under sources match.
	 */
	static final String                 XPATH_CUSTOM_EVENT_SOURCE       = "/" + ROOT_TAG + "/events/"
	                                                                            + SOURCES_TAG + "/"
	                                                                            + CUSTOM_EVENT_SOURCE_TAG;
	static final String                 XPATH_CUSTOM_EVENT              = "/" + ROOT_TAG + "/events/"
	                                                                            + SOURCES_TAG + "/"
	                                                                            + CUSTOM_EVENT_SOURCE_TAG + "/"
	                                                                            + "custom-event";

	/**
	 * Matches any element exactly three levels below interface, whatever its tag. The result
	 * therefore depends on the document layout rather than on property tag names.
	 */
	static final String                 XPATH_PROPERTY                  = "/" + ROOT_TAG + "/" + INTERFACE_TAG + 
																		  "/*/*/*";

	static final String                 XPATH_SETTING_PROPERTY          = "/" + ROOT_TAG + "/" + INTERFACE_TAG + 
																		  "/*/" + SETTING_TAG + "/" + SETTING_PROPERTY_TAG;

	static final String                 XPATH_COMMAND_PROPERTY          = "/" + ROOT_TAG + "/" + INTERFACE_TAG + 
																		  "/*/" + SETTING_TAG + "/" + COMMAND_PROPERTY_TAG;

	static final String                 XPATH_ACQUISITION_PROPERTY      = "/" + ROOT_TAG + "/" + INTERFACE_TAG + 
																		  "/*/" + ACQUISITION_TAG + "/" + ACQUISITION_PROPERTY_TAG;

	/**
	 * This is an XPath union of setting, command and acquisition properties. Properties with other
	 * tags, such as the GSI-specific ones, are not included.
	 */
	static final String                 XPATH_USER_PROPERTY             =  XPATH_SETTING_PROPERTY + " | " +
																		   XPATH_COMMAND_PROPERTY + " | " + 
																		   XPATH_ACQUISITION_PROPERTY; 

	/**
	 * contains(name(), 'item') is a substring test on the tag name, so value-item, min-value-item,
	 * max-value-item, units-value-item and filter-item all match, but only at the fourth level
	 * below interface.
	 */
	static final String                 XPATH_ITEM                      = "/" + ROOT_TAG + "/" + INTERFACE_TAG + 
																		  "/*/*/*/*[contains(name(), 'item')]";

	static final String                 XPATH_VALUE_ITEM                = "/" + ROOT_TAG + "/" + INTERFACE_TAG + 
																		  "/*/*/*/" + VALUE_ITEM_TAG;

	/**
	 * Every child of custom-types is returned, including constants, enums, bit-enums and structs.
	 */
	static final String                 XPATH_CUSTOM_TYPE               = "/" + ROOT_TAG + "/custom-types/*";

	/**
	 * Only constant elements are selected here, although XPATH_CUSTOM_TYPE also includes them.
	 */
	static final String                 XPATH_CUSTOM_CONSTANTS          = "/" + ROOT_TAG + "/custom-types/"
	                                                                            + "constant";
	
	/**
	 * Selects any element three levels below data whose tag name contains "field", so state-field
	 * and other *-field tags are included alongside plain field elements.
	 */
	static final String                 XPATH_FIELD                     = "/" + ROOT_TAG + "/data/*/*/*[contains(name(), 'field')]";

	/**
	 * Returns every direct child of hw-address under device configuration data, whatever its tag.
	 */
	static final String                 XPATH_HWD_ADDRESS_FIELD         = "/" + ROOT_TAG + "/data/" + "device-data"
	                                                                            + "/" + CONFIGURATION_TAG + "/"
	                                                                            + "hw-address" + "/*";

	static final String                 XPATH_LOGICAL_EVENT             = "/" + ROOT_TAG + "/events/"
	                                                                            + LOGICAL_EVENTS_TAG + "/"
	                                                                            + LOGICAL_EVENT_TAG;

	/**
	 * Only direct children of sources with this exact tag match; on-demand event names come from
	 * these elements.
	 */
	static final String                 XPATH_ON_DEMAND_EVENT           = "/" + ROOT_TAG + "/events/" + SOURCES_TAG + "/"
	                                                                            + ON_DEMAND_EVENT_SOURCE_TAG;

	static final String                 XPATH_SCHEDULING_UNIT           = "/" + ROOT_TAG + "/scheduling-units/"
	                                                                            + SCHEDULING_UNIT_TAG;

	/**
	 * Covers enum and state-enum only. Bit-enums are returned separately by getBitEnumNames.
	 */
	static final String                 XPATH_ENUM                      = "/" + ROOT_TAG + "/custom-types/" + ENUM_TAG +
	                                                                      " | /" + ROOT_TAG + "/custom-types/" + STATE_ENUM_TAG; 

	/**
	 * Only items of plain enum elements match. State-enum custom states come from
	 * XPATH_STATE_ENUM_CUSTOM_STATE.
	 */
	static final String                 XPATH_ENUM_ITEM                 = "/" + ROOT_TAG + "/custom-types/" + ENUM_TAG + 
	                                                                      "/" + ITEM_TAG;
	
	static final String                 XPATH_STATE_ENUM_CUSTOM_STATE   = "/" + ROOT_TAG + "/custom-types/" + STATE_ENUM_TAG + 
																		  "/" + CUSTOM_STATE_TAG;
		
	static final String                 XPATH_STRUCT_ITEM               = "/" + ROOT_TAG + "/custom-types/" + STRUCT_TAG + 
	                                                                      "/" + STRUCT_ITEM_TAG;

	/**
	 * Union of both bit-enum widths, so 16- and 32-bit enums share one name set.
	 */
	static final String                 XPATH_BIT_ENUM                   = "/" + ROOT_TAG + "/custom-types/" + BIT_ENUM_16BITS_TAG +
			  															" | /" + ROOT_TAG + "/custom-types/" + BIT_ENUM_32BITS_TAG;

	/**
	 * ${serverActionName} is filled in by StringUtils.replaceParameters, so callers must pass a
	 * map keyed exactly "serverActionName". The leading // makes the query match elements anywhere
	 * in the document, not only inside actions.
	 */
	static final String                 XPATH_REFERENCED_SERVER_ACTION  = "//*[@" + SERVER_ACTION_REF_ATTR + "='${serverActionName}']";

	/**
	 * The placeholder key here is "rtActionName", which must match the map key built in
	 * renameRtActionRefs.
	 */
	static final String                 XPATH_REFERENCED_RT_ACTION  = "//*[@" + RT_ACTION_REF_ATTR + "='${rtActionName}']";

	public static final String          XPATH_SUBSETS                   = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/" 
	                                                                             + "subset-interfaces/subset";

	public static final String          SUBSET_TAG                       = "subset";

	/**
	 * Only the device-interface branch is searched, two levels down, so global-interface
	 * properties are excluded.
	 */
	static final String                 XPATH_DEVICEINTERFACE_PROPERTY  = "/" + ROOT_TAG + "/" + INTERFACE_TAG
			                                                                     + "/" + DEVICE_INTERFACE_TAG + 
			                                                                     "/*/*";

	/**
	 * Collects notified-property elements that are direct children of any action, whatever the
	 * action's tag.
	 */
	static final String                 XPATH_NOTIFIED_PROPERTIES       = "/" + ROOT_TAG + "/" + ACTIONS_TAG + "/*/"
	                                                                            + NOTIFIED_PROPERTY_TAG;

	/**
	 * Every unsigned ScalarType value starts with this prefix, such as "uint8_t" through
	 * "uint64_t", so a prefix test covers all four.
	 */
	public static final String 			UINT_PREFIX = "uint";

	/**
	 * These strings are identical to the matching ScalarType values. Keep them in step if either
	 * changes.
	 */
	public static final String 			UINT8_TAG = "uint8_t";
	public static final String 			UINT16_TAG = "uint16_t";
	public static final String 			UINT32_TAG = "uint32_t";

	public static final String 			INT16_TAG = "int16_t";
	public static final String 			INT32_TAG = "int32_t";
	public static final String 			INT64_TAG = "int64_t";

	public static final int 	CLASS_NAME_MAX_LENGTH = 20;
	public static final int		ACTION_NAME_LENGTH = 64;
	public static final int 	PROPERTY_NAME_LENGTH = 30;
	public static final int 	EVENT_NAME_LENGTH = 100;

}
