/*
 * Checks the default values in a design document against the declared types of the struct items
 * and fields that carry them, and reports each mismatch as a document error. execute first checks
 * every custom constant, evaluating expression constants through a lazily built ConstantsView.
 * Only when all constants pass does it walk the struct items and then the fields. Each value is
 * routed by its type tag to a scalar, custom-type, builtin, array, 2D array, function or
 * function-list check; the composite checks strip braces, split the text at top-level commas with
 * splitValues and recurse into the item checks. The map of evaluated constant values built in the
 * first phase is shared by all later calls and supplies array and point-count limits.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.ConstantsView;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A validation rule that only reports problems; fix never repairs them.
 */
public class DefaultValueRule implements ValidationRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultValueRule.class);
    /**
     * Signed 8-bit range is -128..127; scalarCheck parses the value as an int before comparing it
     * with these limits.
     */
    private static final int INT8_T_LOWER_LIMIT = -(1 << 7);
    private static final int INT8_T_HIGHER_LIMIT = (1 << 7) - 1;
    /**
     * Unsigned limits are 255 for 8 bits and, on a later line, 65535 for 16 bits; the lower bound
     * 0 is written inline in scalarCheck.
     */
    private static final int UINT8_T_HIGHER_LIMIT = (1 << 8) - 1;
    /**
     * Signed 16-bit range is -32768..32767.
     */
    private static final int INT16_T_LOWER_LIMIT = -(1 << 15);
    private static final int INT16_T_HIGHER_LIMIT = (1 << 15) - 1;
    private static final int UINT16_T_HIGHER_LIMIT = (1 << 16) - 1;
    /**
     * The value is 4294967295, held in a long because it exceeds Integer.MAX_VALUE; unsigned
     * 32-bit values are parsed with Long.parseLong for the same reason.
     */
    private static final long UINT32_T_HIGHER_LIMIT = (long) Math.pow(2, 32) - 1;
    /**
     * The value is 2^64 - 1, which no Java primitive holds, so unsigned 64-bit values (and size_t)
     * are compared as BigInteger.
     */
    private static final BigInteger UINT64_T_HIGHER_LIMIT = new BigInteger("18446744073709551615");
    /**
     * Item-kind selectors for the array checks. SCALAR reads the element's type attribute and uses
     * scalarCheck; BUILTIN and CUSTOM read data-type-name-ref and use builtinCheck or customCheck.
     */
    private static final int SCALAR = 0;
    private static final int BUILTIN = 1;
    private static final int CUSTOM = 2;

    /**
     * Returns the errors gathered so far. Any exception, including a FesaException from a
     * malformed dimension or an unrecognised type, is only logged, so errors found before the
     * failure are still returned and later elements go unchecked.
     */
    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
        List<FesaDocumentError> errors = new LinkedList<>();
        try {
            // Other entities carry no defaults to check and yield an empty list.
            if (!(entity instanceof DesignClass)) {
                return errors;
            }
            DesignClass design = (DesignClass) entity;
            Map<String, String> constantValues = new HashMap<>();
            // Field defaults may refer to constants for their dimensions, so they are checked only
            // when every constant is valid and the map holds all evaluated values; a bad constant
            // stops the run with its single error.
            if (parseAndValidateConstants(design, projectPath, constantValues, errors)) {
                this.processElements(design.getStructItemElements(), design, constantValues, errors);
                this.processElements(design.getFieldElements(), design, constantValues, errors);
            }
        } catch (Exception e) {
            LOGGER.error("Could not execute default value rule: " + e.getMessage());
        }
        return errors;
    }

    private void processElements(List<Element> elements, DesignClass designClass, Map<String, String> constantValues,
            List<FesaDocumentError> errors) throws FesaException {
        for (Element element : elements) {
            // Only elements with a default child are checked. The text is trimmed so that
            // surrounding whitespace in the XML does not affect parsing.
            Element defaultNode = XmlUtils.getFirstChildElement(element, "default");
            if (defaultNode != null) {
                String value = defaultNode.getTextContent().trim();
                // getElementType throws when no known type tag is present, which aborts the whole
                // run through execute's catch.
                String fieldType = this.getElementType(element);
                boolean valid = this.processFieldType(designClass, element, value, fieldType, constantValues);
                if (!valid) {
                    errors.add(this.buildElementError(element, value));
                }
            }
        }
    }

    /**
     * Fills constantValues with each constant's value: the literal text when it already parses as
     * its type, otherwise the value evaluated by ConstantsView. Returns false at the first
     * constant that fails, after adding one error or warning.
     */
    private boolean parseAndValidateConstants(DesignClass designClass, File projectPath,
            Map<String, String> constantValues, List<FesaDocumentError> errors) throws FesaException {
        // Built at most once per run, and only when some constant's literal text does not parse,
        // because evaluating expressions needs the project under projectPath.
        ConstantsView constantsView = null;
        for (Element constant : designClass.getCustomConstants()) {
            String constantName = constant.getAttribute("name");
            String constantType = constant.getAttribute("type");
            String constantValue = constant.getAttribute("value").trim();
            if (!this.scalarCheck(constantType, constantValue)) {
                // String and bool constants are not evaluated as expressions, so a failing literal
                // of either type is reported directly.
                if (constantType.equals(DesignClass.ConstantType.STRING.toString())
                        || constantType.equals(DesignClass.ConstantType.BOOL.toString())) {
                    errors.add(this.buildConstantError(constant, constantType, constantValue));
                    return false;
                }
                if (constantsView == null) {
                    try {
                        constantsView = new ConstantsView(designClass, projectPath);
                    } catch (FesaException e) {
                        // A failure to build the view is a warning rather than an error, but it
                        // still prevents field defaults from being checked.
                        errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, "Error parsing constant "
                                + constantName
                                + ". Try to fix the value or synchronize the code if there are expressions in it in order to validate values from default fields."));
                        return false;
                    }
                }
                // Example: an int32_t constant with value 2*N fails the first check, is replaced
                // by its evaluated result, and that result must then parse as int32_t.
                constantValue = constantsView.getEvaluatedValue(constantName);
                if (!this.scalarCheck(constantType, constantValue)) {
                    errors.add(this.buildConstantError(constant, constantType, constantValue));
                    return false;
                }
            }
            // These stored values are the ones getDimension later parses with Integer.parseInt.
            constantValues.put(constantName, constantValue);
        }
        return true;
    }

    /**
     * Dispatches on the type tag found by getElementType and looks up the child element of that
     * name for type attributes and dimensions. A tag not listed here leaves valid false, so the
     * default is reported as incompatible.
     */
    private boolean processFieldType(DesignClass design, Element field, String value, String fieldType,
            Map<String, String> constantValues) throws FesaException {
        boolean valid = false;
        Element node;
        switch (fieldType) {
        case "builtin-type-scalar":
            // Builtin scalars are accepted without inspecting the value.
            valid = true;
            break;
        case "custom-type-scalar":
            node = XmlUtils.getFirstChildElement(field, "custom-type-scalar");
            valid = this.customCheck(design, node.getAttribute("data-type-name-ref"), value, constantValues);
            break;
        case "scalar":
            node = XmlUtils.getFirstChildElement(field, "scalar");
            valid = this.scalarCheck(node, value);
            break;
        case "function-list":
            node = XmlUtils.getFirstChildElement(field, "function-list");
            // Spaces are removed before the function checks so that brace patterns like "{{" and
            // the "},{" split can match; other whitespace, such as tabs, is kept.
            valid = this.functionListCheck(design, node, value.replaceAll(" ", ""), constantValues);
            break;
        case "function":
            node = XmlUtils.getFirstChildElement(field, "function");
            valid = this.functionCheck(design, node, value.replaceAll(" ", ""), constantValues);
            break;
        case "custom-type-array2D":
            node = XmlUtils.getFirstChildElement(field, "custom-type-array2D");
            valid = this.array2DCheck(design, node, value, CUSTOM, constantValues);
            break;
        case "custom-type-array":
            node = XmlUtils.getFirstChildElement(field, "custom-type-array");
            valid = this.arrayCheck(design, node, value, CUSTOM, constantValues);
            break;
        case "builtin-type-array":
            node = XmlUtils.getFirstChildElement(field, "builtin-type-array");
            valid = this.arrayCheck(design, node, value, BUILTIN, constantValues);
            break;
        case "array2D":
            node = XmlUtils.getFirstChildElement(field, "array2D");
            valid = this.array2DCheck(design, node, value, SCALAR, constantValues);
            break;
        case "array":
            node = XmlUtils.getFirstChildElement(field, "array");
            valid = this.arrayCheck(design, node, value, SCALAR, constantValues);
            break;
        }
        return valid;
    }

    private boolean scalarCheck(Element element, String value) {
        String type = element.getAttribute("type");
        return this.scalarCheck(type, value);
    }

    /**
     * Checks that one textual value parses as the named constant type and, for narrower integer
     * types, lies in range. Example: int8_t "200" parses as 200 but exceeds 127, so it fails;
     * uint16_t "-1" fails the 0 lower bound. Parse failures return false. A type name that matches
     * no ConstantType makes valueOf throw IllegalArgumentException, which this catch does not
     * handle.
     */
    private boolean scalarCheck(String type, String value) {
        String constantType = type;
        String cleanValue = value.trim();
        // size_t is checked with the unsigned 64-bit range.
        if (type.equals("size_t")) {
            constantType = DesignClass.ConstantType.UINT64_T.toString();
        }
        try {
            switch (DesignClass.ConstantType.valueOf(constantType.toUpperCase())) {
            case BOOL:
                // Bool accepts only the exact lowercase words or the digits 0 and 1.
                return cleanValue.equals("true") || cleanValue.equals("false") || cleanValue.equals("0") || cleanValue.equals("1");
            case DOUBLE:
                Double.parseDouble(cleanValue);
                return true;
            case FLOAT:
                Float.parseFloat(cleanValue);
                return true;
            case INT8_T:
                int i8 = Integer.parseInt(cleanValue);
                return INT8_T_LOWER_LIMIT <= i8 && i8 <= INT8_T_HIGHER_LIMIT;
            case INT16_T:
                int i16 = Integer.parseInt(cleanValue);
                return INT16_T_LOWER_LIMIT <= i16 && i16 <= INT16_T_HIGHER_LIMIT;
            case INT32_T:
                // int32_t and int64_t rely on the parser's own overflow failure as the range
                // check.
                Integer.parseInt(cleanValue);
                return true;
            case INT64_T:
                Long.parseLong(cleanValue);
                return true;
            case STRING:
                // Any text is a valid string.
                return true;
            case UINT8_T:
                int ui8 = Integer.parseInt(cleanValue);
                return 0 <= ui8 && ui8 <= UINT8_T_HIGHER_LIMIT;
            case UINT16_T:
                int ui16 = Integer.parseInt(cleanValue);
                return 0 <= ui16 && ui16 <= UINT16_T_HIGHER_LIMIT;
            case UINT32_T:
                long ui32 = Long.parseLong(cleanValue);
                return 0 <= ui32 && ui32 <= UINT32_T_HIGHER_LIMIT;
            case UINT64_T:
                BigInteger bi = new BigInteger(cleanValue);
                return BigInteger.ZERO.compareTo(bi) <= 0 && bi.compareTo(UINT64_T_HIGHER_LIMIT) <= 0;
            default:
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Finds the custom type whose name attribute equals typeName and checks the value by that
     * type's element kind. A name with no matching custom type yields false; a break out of the
     * switch moves on to any later type with the same name before finally returning false.
     */
    private boolean customCheck(DesignClass design, String typeName, String value, Map<String, String> constantValues)
            throws FesaException {
        List<Element> customTypes = design.getCustomTypeElements();
        String cleanValue = value.trim();
        for (Element customType : customTypes) {
            if (customType.getAttribute("name").equals(typeName)) {
                switch (customType.getNodeName()) {
                case "struct":
                    // The first and last characters are taken as the braces around the member
                    // list, without checking what they are.
                    if (cleanValue.length() < 2) {
                        return false;
                    }
                    return this.structCheck(cleanValue.substring(1, cleanValue.length() - 1), typeName, design,
                            constantValues);
                case "bit-enum-32bits":
                    // A braced value is read as a list of at most 32 bool flags, for example
                    // "{true,0,1}".
                    if (cleanValue.charAt(0) == '{') {
                        return this.arrayCheck(design, DesignClass.ScalarType.BOOL.toString(),
                                cleanValue.substring(1, cleanValue.length() - 1), 32, SCALAR, constantValues);
                    }
                    try {
                        // Integer.decode accepts decimal, hex with 0x, 0X or #, and octal with a
                        // leading zero. Values outside the int range throw and are rejected.
                        Integer val32 = Integer.decode(cleanValue);
                        // An int's binary string has at most 32 digits, so any decoded int passes
                        // here.
                        if (Integer.toBinaryString(val32).length() > 32) {
                            break;
                        }
                        return true;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                case "bit-enum-16bits":
                    if (cleanValue.charAt(0) == '{') {
                        return this.arrayCheck(design, DesignClass.ScalarType.BOOL.toString(),
                                cleanValue.substring(1, cleanValue.length() - 1), 16, SCALAR, constantValues);
                    }
                    try {
                        Integer val16 = Integer.decode(cleanValue);
                        // Example: 0x10000 gives 17 binary digits and fails. A negative value such
                        // as -1 gives 32 digits and also fails, so only 0..65535 pass.
                        if (Integer.toBinaryString(val16).length() > 16) {
                            break;
                        }
                        return true;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                case "enum":
                    // getElementsByTagName searches all descendants, and the value must equal one
                    // item's symbol exactly.
                    NodeList enumItems = customType.getElementsByTagName("item");
                    for (int i = 0; i < enumItems.getLength(); i++) {
                        if (((Element) enumItems.item(i)).getAttribute("symbol").equals(cleanValue)) {
                            return true;
                        }
                    }
                    break;
                case "state-enum":
                    // Each known state tag is searched in turn, and any element under it whose
                    // symbol matches accepts the value.
                    for (DesignClass.StateEnumTag s : DesignClass.StateEnumTag.values()) {
                        String tag = s.toString();
                        NodeList stateEnumItems = customType.getElementsByTagName(tag);
                        for (int i = 0; i < stateEnumItems.getLength(); i++) {
                            if (((Element) stateEnumItems.item(i)).getAttribute("symbol").equals(cleanValue)) {
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Matches the comma-separated member values to the struct's struct-item children in order,
     * checking each by its own type tag. Extra values fail, but fewer values than items pass: with
     * 3 items and 2 values, the third item is skipped, actual ends at 2 and equals the value
     * count.
     */
    private boolean structCheck(String value, String structName, DesignClass design,
            Map<String, String> constantValues) throws FesaException {
        List<String> values = this.splitValues(value);
        // null means the braces inside the member list do not balance.
        if (values == null) {
            return false;
        }
        int actual = 0;
        for (Element type : design.getCustomTypeElements()) {
            if (type.getAttribute("name").equals(structName)) {
                for (Element item : XmlUtils.getChildElements(type, "struct-item")) {
                    String fieldType = this.getElementType(item);
                    if (actual < values.size()
                            && !this.processFieldType(design, item, values.get(actual++), fieldType, constantValues)) {
                        return false;
                    }
                }
                return actual == values.size();
            }
        }
        return false;
    }

    /**
     * Only the FaultSeverity builtin type is recognised. Its values must equal one of the
     * FaultSeverityValue names, and any other type name returns false.
     */
    private boolean builtinCheck(String type, String value) {
        String cleanValue = value.trim();
        switch (type) {
        case "FaultSeverity":
            for (DesignClass.FaultSeverityValue faultValue : DesignClass.FaultSeverityValue.values()) {
                String faultVal = faultValue.toString();
                if (cleanValue.equals(faultVal)) {
                    return true;
                }
            }
            break;
        }
        return false;
    }

    /**
     * Reads the item type from the attribute that matches itemType, strips the outer braces of
     * non-char values and resolves the maximum length, then delegates to the string-based
     * overload. Char arrays keep their text as is, because their length is compared character by
     * character against the dimension.
     */
    private boolean arrayCheck(DesignClass design, Element element, String value, int itemType,
            Map<String, String> constantValues) throws FesaException {
        String type;
        switch (itemType) {
        case SCALAR:
            type = element.getAttribute("type");
            break;
        case CUSTOM:
        case BUILTIN:
            type = element.getAttribute("data-type-name-ref");
            break;
        default:
            // Only reachable if a caller passes a selector other than the three constants.
            throw new FesaException("Field type not recognized");
        } 

        String v = value;

        if (!type.equals("char")) {
            v = value.trim();
            // A non-char value needs at least the two braces, so "{}" is the shortest accepted
            // text, and it yields an empty array.
            if (v.length() < 2) {
                return false;
            }
            if (v.charAt(0) != '{' || v.charAt(v.length() - 1) != '}') {
                return false;
            }
            v = v.substring(1, v.length() - 1);
        }

        int maxDimension = this.getDimension(element, "custom-constant-dim", "dim", "variable-dim", constantValues);
        return this.arrayCheck(design, type, v, maxDimension, itemType, constantValues);
    }

    /**
     * Checks the unbraced content against a maximum count dim: characters for char arrays,
     * top-level comma-separated items otherwise, each then checked according to itemType. Example:
     * int8_t with dim 2 and content "1,2,3" splits into 3 items and fails on the count before any
     * item is parsed.
     */
    private boolean arrayCheck(DesignClass design, String type, String value, int dim, int itemType,
            Map<String, String> constantValues) throws FesaException {
        // Blank content means an empty array, which fits any dimension.
        if (value.trim().equals("")) {
            return true;
        }
        if (type.equals("char")) {
            if (value.length() > dim) {
                return false;
            }
        } else {
            List<String> values = this.splitValues(value);
            if (values == null) {
                return false;
            }
            if (values.size() > dim) {
                return false;
            }

            switch (itemType) {
            case SCALAR:
                for (int i = 0; i < values.size(); i++) {
                    if (!this.scalarCheck(type, values.get(i))) {
                        return false;
                    }
                }
                break;
            case BUILTIN:
                for (int i = 0; i < values.size(); i++) {
                    if (!this.builtinCheck(type, values.get(i))) {
                        return false;
                    }
                }
                break;
            case CUSTOM:
                for (int i = 0; i < values.size(); i++) {
                    if (!this.customCheck(design, type, values.get(i), constantValues)) {
                        return false;
                    }
                }
                break;
            }
        }
        return true;
    }

    /**
     * Checks a nested value like "{{1,2},{3}}". The outer braces are removed, the rows are split
     * at top-level commas and the row count is limited by dim1. Each row, stripped of its own
     * braces unless char, is then checked by arrayCheck against dim2. Builtin 2D arrays are not
     * handled and return false.
     */
    private boolean array2DCheck(DesignClass design, Element element, String v, int itemType,
            Map<String, String> constantValues) throws FesaException {

        String type;
        switch (itemType) {
        case SCALAR:
            type = element.getAttribute("type");
            break;
        case CUSTOM:
            type = element.getAttribute("data-type-name-ref");
            break;
        default:
            return false;
        }

        String value = v.trim();
        // Four characters is the length of "{{}}", the smallest nested form.
        if (value.length() < 4) {
            return false;
        }
        if (value.charAt(0) != '{' || value.charAt(value.length() - 1) != '}') {
            return false;
        }
        value = value.substring(1, value.length() - 1);

        int maxDimension1 = this.getDimension(element, "custom-constant-dim1", "dim1", "variable-dim1", constantValues);
        int maxDimension2 = this.getDimension(element, "custom-constant-dim2", "dim2", "variable-dim2", constantValues);

        List<String> arrays = this.splitValues(value);
        if (arrays == null) {
            return false;
        }
        if (arrays.size() > maxDimension1) {
            return false;
        }

        if (!type.equals("char")) {
            for (int i = 0; i < arrays.size(); i++) {
                String arr = arrays.get(i).trim();
                // The first and last characters of each row are dropped as its braces; their
                // content is not verified here.
                if (arr.length() < 2) {
                    return false;
                }
                arrays.set(i, arr.substring(1, arr.length() - 1));
            }
        }

        for (String arr : arrays) {
            if (!this.arrayCheck(design, type, arr, maxDimension2, itemType, constantValues)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Expects the spaceless form "{{x1,x2},{y1,y2}}": stripping the outer braces and splitting at
     * "},{" gives "{x1,x2" and "y1,y2}", and the remaining brace on each is then cut off. The x
     * values must be distinct doubles, the y list must have the same length, and both lists must
     * fit number-of-points.
     */
    private boolean functionCheck(DesignClass design, Element element, String v, Map<String, String> constantValues)
            throws FesaException {
        if (v.startsWith("{{") && v.endsWith("}}")) {
            String value = v.substring(1, v.length() - 1);
            String[] points = value.split("\\},\\{");
            if (points.length < 2) {
                return false;
            }
            points[0] = points[0].substring(1);
            points[1] = points[1].substring(0, points[1].length() - 1);

            // check x points are distinct
            String[] xPoints = points[0].split(",");

            Set<Double> distinct;
            try {
                distinct = Stream.of(xPoints).map(i -> Double.parseDouble(i)).collect(Collectors.toSet());
            } catch (NumberFormatException e) {
                return false;
            }
            // Distinctness compares parsed numbers, so "1,1.0" collapses to one value and fails.
            if (distinct.size() != xPoints.length) {
                return false;
            }

            String[] yPoints = points[1].split(",");
            if (xPoints.length != yPoints.length) {
                return false;
            }

            // element is the function node, or the function-list node when called from
            // functionListCheck, so the point limit is read from that node.
            int dim = this.getDimension(element, "custom-constant-number-of-points", "number-of-points",
                    "variable-number-of-points", constantValues);
            return this.arrayCheck(design, DesignClass.ConstantType.DOUBLE.toString(), points[0], dim, SCALAR,
                    constantValues)
                    && this.arrayCheck(design, DesignClass.ConstantType.DOUBLE.toString(), points[1], dim, SCALAR,
                            constantValues);
        }
        return false;
    }

    /**
     * Expects "{{{...}}}". After one outer brace pair is removed, the top-level items are whole
     * functions; their count is limited by number-of-functions and each is checked with
     * functionCheck.
     */
    private boolean functionListCheck(DesignClass design, Element element, String v, Map<String, String> constantValues)
            throws FesaException {
        if (v.startsWith("{{{") && v.endsWith("}}}")) {
            String value = v.substring(1, v.length() - 1);
            List<String> functions = this.splitValues(value);
            if (functions == null) {
                return false;
            }
            int dim = this.getDimension(element, "custom-constant-number-of-functions", "number-of-functions",
                    "variable-number-of-functions", constantValues);
            if (functions.size() > dim) {
                return false;
            }
            for (String function : functions) {
                if (!this.functionCheck(design, element, function, constantValues)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the first FieldType tag, in enum order, that occurs exactly once among the element's
     * descendants; a tag occurring zero or several times is skipped.
     */
    private String getElementType(Element element) throws FesaException {
        for (DesignClass.FieldType fieldType : DesignClass.FieldType.values()) {
            String type = fieldType.toString();
            if (element.getElementsByTagName(type).getLength() == 1) {
                return type;
            }
        }
        throw new FesaException("Type not recognized in element " + element.getAttribute("name"));
    }

    /**
     * Resolves a maximum length in this priority: a constant reference looked up in the evaluated
     * constants, then a literal dimension, then the max of a variable dimension, and
     * Integer.MAX_VALUE when a variable dimension has no max. A constant absent from the map gives
     * null, which Integer.parseInt rejects, so it surfaces as the same FesaException as a
     * non-integer constant.
     */
    private int getDimension(Element element, String dimConstantName, String dimName, String varDimName,
            Map<String, String> constantValues) throws FesaException {
        Integer value;
        Element checkDimConstant = XmlUtils.getFirstChildElement(element, dimConstantName);
        Element checkDim = XmlUtils.getFirstChildElement(element, dimName);
        Element varDim = XmlUtils.getFirstChildElement(element, varDimName);
        if (checkDimConstant != null) {
            String dim1Constant = checkDimConstant.getAttribute("constant-name-ref");
            try {
                value = Integer.parseInt(constantValues.get(dim1Constant));
            } catch (NumberFormatException e) {
                throw new FesaException(
                        "Invalid constant type for dimension in element " + element.getAttribute("name"));
            }
        } else if (checkDim != null) {
            try {
                value = Integer.parseInt(checkDim.getTextContent().trim());
            } catch (NumberFormatException e) {
                throw new FesaException("Wrong dimension value in element " + element.getAttribute("name"));
            }
        } else {
            Element max = XmlUtils.getFirstChildElement(varDim, "max");
            try {
                if (max != null) {
                    value = Integer.parseInt(max.getTextContent().trim());
                } else {
                    value = Integer.MAX_VALUE;
                }
            } catch (NumberFormatException e) {
                throw new FesaException("Invalid max variable dimension in element " + varDim.getAttribute("name"));
            }
        }
        return value;
    }

    // Splits on top-level commas, skipping brace-enclosed groups; returns null on unbalanced braces
    private List<String> splitValues(String value) {
        List<String> result = new ArrayList<>();
        String cleanValue = value;

        int start = 0;
        int end = 0;
        int count = 0;

        while (end < cleanValue.length()) {
            // A comma at depth zero ends the current item; commas reached inside the brace loop
            // below are never seen here.
            if (cleanValue.charAt(end) == ',') {
                result.add(cleanValue.substring(start, end));
                start = end + 1;
            } else if (cleanValue.charAt(end) == '{') {
                count = 1;

                // Advances to the matching closing brace while tracking nesting depth; reaching
                // the end first means the braces are unbalanced.
                do {
                    end++;

                    if (end >= cleanValue.length()) {
                        return null;
                    }

                    if (cleanValue.charAt(end) == '{') {
                        count++;
                    } else if (cleanValue.charAt(end) == '}') {
                        count--;
                    }
                } while (count != 0 && end < cleanValue.length());
            }
            // After a brace group, this steps past its closing brace.
            end++;
        }
        // The last item is always added, so empty input gives one empty string and a trailing
        // comma gives an empty final item: "1," gives "1" and "".
        result.add(cleanValue.substring(start, end));

        return result;
    }

    /**
     * Builds the error for a field or struct item whose default failed, located by the element's
     * XPath.
     */
    private FesaDocumentError buildElementError(Element field, String value) {
        String name = field.getAttribute("name");
        String message = "FesaRule: Default value '" + value + "' incompatible with the specified type in element '"
                + name + "'.";
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(field));
    }

    private FesaDocumentError buildConstantError(Element constant, String type, String value) {
        String name = constant.getAttribute("name");
        String message = "FesaRule: Value '" + value + "' incompatible with the specified type " + type
                + " in constant '" + name + "'.";
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1,
                XmlUtils.xPathFromNode(constant));
    }

    /**
     * Always returns false: invalid defaults are only reported, never corrected.
     */
    @Override
    public boolean fix(File projectPath, FesaEntity entity) {
        return false;
    }
}
