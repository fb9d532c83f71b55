/*
 * Helpers that XSLT templates call to generate Java wrapper classes for FESA devices: string case
 * helpers, C-to-Java type mapping, and builders that return Java statement text for field getters
 * and setters. A second group decides what gets generated. These methods read a classpath XML
 * descriptor once, keep its device elements in a static NodeList, and look up device, property,
 * field, enum and bitmap entries by name, where an entry named "All" matches every name of its
 * kind. When the standalone system property is set, most of these checks skip the descriptor and
 * allow generation. The log methods print progress lines of fixed width to standard output.
 */
package cern.fesa.japc.codegen.xslt;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides static methods for XSL transformation in XSLT templates.
 */
public class XSLSupport {
    
    /**
     * System property indicating if it's a standalone mode and there is not java file generation according to JAPC need
     */
    public static final String SYSPROP_STANDALONE_MODE = "japc.fesa.gen.standalone";
    
    /**
     * Indicates if it's a standalone mode
     */
    private static final boolean STANDALONE_MODE = Boolean.getBoolean(SYSPROP_STANDALONE_MODE);
    
    /**
     * List of standard fields in FESA parameter value 
     */
    private static final List<String> STANDARD_FIELDS = Arrays.asList("acqStamp", "cycleStamp", "cycleName");
    
    /**
     * Path to device XML descriptor to get list of properties
     */
    private static final String XML_DEVICES_DESCR_PATH = "FesaDeviceFields.xml"; //$NON-NLS-1$

    /**
     * Keyword for all properties in XML descriptor
     */
    private static final String ALL_PROPERTIES = "All"; //$NON-NLS-1$

    /**
     * Keyword for all enums in XML descriptor
     */
    private static final String ALL_ENUMS = "All"; //$NON-NLS-1$
    
    /**
     * Keyword for all bitmaps in XML descriptor
     */
    private static final String ALL_BITMAPS = "All"; //$NON-NLS-1$

    /**
     * Keyword for all fields in XML descriptor
     */
    private static final String ALL_FIELDS = "All"; //$NON-NLS-1$

    /**
     * Keyword for XML device tag
     */
    private static final String DEVICE = "device"; //$NON-NLS-1$

    /**
     * Keyword for XML property tag
     */
    private static final String DEVICE_PROPERTY = "property"; //$NON-NLS-1$

    /**
     * Keyword for XML field tag 
     */
    private static final String DEVICE_PROPERTY_FIELD = "field"; //$NON-NLS-1$

    /**
     * Keyword for XML enum tag
     */
    private static final String DEVICE_ENUM = "enum"; //$NON-NLS-1$

    /**
     * Keyword for XML bitmap tag
     */
    private static final String DEVICE_BITMAP = "bitmap"; //$NON-NLS-1$

    /**
     * Attribute for cached property spec
     */
    private static final String CACHED_ATTRIBUTE = "cached"; //$NON-NLS-1$

    /**
     * Attribute for editor enum spec
     */
    private static final String EDITOR_ATTRIBUTE = "editor"; //$NON-NLS-1$

    /**
     * Suffix _max for a field
     */
    private static final String MAX_SUFFIX = "_max"; //$NON-NLS-1$
    
    /**
     * Suffix _min for a field
     */
    private static final String MIN_SUFFIX = "_min"; //$NON-NLS-1$
    
    /**
     * Suffix _units for a field
     */
    private static final String UNITS_SUFFIX = "_units"; //$NON-NLS-1$
    
    /**
     * Suffix _status for a field
     */
    private static final String STATUS_SUFFIX = "_status"; //$NON-NLS-1$

    /**
     * XML tree for devices in configuration
     */
    private static NodeList devices = null;
    
    /**
     * Maximum length of string to print
     */
    private static final int MAX_OUTPUT_LENGTH = 70;
    
    /**
     * Keyword for OK
     */
    private static final String OK = "OK"; //$NON-NLS-1$
    
    /**
     * Returns devices
     * @return the devices
     * @throws Exception from nested calls
     */
    private static NodeList getDevices() throws Exception {
        // Lazy loading: the first caller parses the descriptor and every later call reuses the
        // same static NodeList. If parsing throws, devices stays null, so the next call tries to
        // load again.
        if (devices==null) {
            loadXmlConfiguration();
        }
        return devices;
    }


    /**
     * Loads devices from configuration
     * @throws Exception from nested calls
     */
    private static void loadXmlConfiguration() throws Exception {
        // The two features set below turn off resolution of external general and parameter
        // entities, so parsing the descriptor reads only the resource itself.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db;
        db = dbf.newDocumentBuilder();
        // The resource name has no leading slash, so the class loader looks for it at the root of
        // the classpath.
        InputStream configXmlStream = XSLSupport.class.getClassLoader().getResourceAsStream(XML_DEVICES_DESCR_PATH);
        Document document = db.parse(configXmlStream);
        // Only the first element named "devices" is used. Its child list also holds whitespace and
        // comment nodes, which is why every lookup below checks for ELEMENT_NODE. If no such
        // element exists, item(0) is null and this line throws NullPointerException.
        devices = document.getElementsByTagName("devices").item(0).getChildNodes();
    }
    
    /**
     * smallize first letter in a string
     * @param s String
     * @return String
     */
    public static String smallizeFirstLetter(String s) {
        // An empty string is returned as is, because substring(0, 1) would throw on it. A null
        // argument throws NullPointerException here. Example: "Acquisition" becomes "acquisition".
        if (s.length() == 0) {
            return "";
        }
        String temp = s.substring(0, 1).toLowerCase();
        if (s.length() > 1) {
            return temp + s.substring(1);
        }
        return temp;
    }

    /**
     * Capitalizes first letter in a string
     * @param s String
     * @return String
     */
    public static String capitalizeFirstLetter(String s)
    {
        // Same shape as smallizeFirstLetter, but upper-cases only the first character and keeps
        // the rest as given. Example: "myField" becomes "MyField".
        if (s.length() == 0) {
            return "";
        }
        String temp = s.substring(0, 1).toUpperCase();
        if (s.length() > 1) {
            return temp + s.substring(1);
        }
        return temp;
    }

    /**
     * Capitalizes first letter in a string and lower-cases the rest
     * @param s String
     * @return String
     */
    public static String capitalizeFirstLetter2(String s) {
        // Unlike capitalizeFirstLetter, this also lower-cases the rest. Example: "BTVI" becomes
        // "Btvi" and "int[]" becomes "Int[]". getGetterSetterName and getDeviceNameFromFesa rely
        // on this form.
        if (s.length() == 0) {
            return "";
        }
        String temp = s.substring(0, 1).toUpperCase();
        if (s.length() > 1) {
            return temp + s.substring(1).toLowerCase();
        }
        return temp;
    }
    
    /**
     * Converts a string to upper case
     * @param s String
     * @return String
     */
    public static String toUpperCase(String s) {
        // Uses the default locale, like the other case conversions in this class.
        return s.toUpperCase();
    }

    /**
     * Creates directories
     * @param directory String
     */
    public static void createDirectories(String directory) {
        // A null or empty directory does nothing.
        if (directory == null || directory.length() == 0) {
            return;
        }
        // The path is made absolute so that creation can start from a filesystem root and go down
        // one component at a time.
        String path = new File(directory).getAbsolutePath();
        StringTokenizer st = new StringTokenizer(path, File.separator);
        File file = null;
        if (st.hasMoreTokens()) {
            // The walk starts at the root. On a path that begins with the separator the root is
            // the separator alone. Otherwise the first token plus a separator is used, for example
            // a drive prefix. Example: "/tmp/a/b" visits "/", then "/tmp", "/tmp/a" and
            // "/tmp/a/b", and creates each level that is not already a directory.
            file = new File(path.startsWith(File.separator) ? File.separator : st.nextToken() + File.separator);
            while (st.hasMoreTokens()) {
                file = new File(file, st.nextToken());
                if (!file.isDirectory()) {
                    file.mkdir();
                }
            }
        }
    }

    /**
     * getCurrentDateAsString
     * @return String
     */
    public static String getCurrentDateAsString() {
        // Formats today's date in the MEDIUM style of the default locale, so the text depends on
        // where the generator runs.
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        return df.format(new Date());
    }
    
    /**
     * Returns if cached implementation is used 
     * @param deviceName String
     * @return boolean
     * @throws Exception from nested calls
     */
    public static boolean isCachedFunctionalityUsed(String deviceName) throws Exception {
        // Standalone mode reports no caching without reading the descriptor.
        if (STANDALONE_MODE) {
            return false;
        }
        Node device = findDeviceForGenereation(deviceName);
        if (device == null) {
            return false;
        }
        NodeList nl = device.getChildNodes();
        if (nl == null) {
            return false;
        }
        for (int i = 0; i < nl.getLength(); i++) {
            // Only direct property elements of the device are checked. The first one with cached
            // exactly "true" ends the scan with true.
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE && nl.item(i).getNodeName().equals(DEVICE_PROPERTY)) {
                Node property = nl.item(i);
                // A property entry named "All" (any case) is skipped, so a wildcard entry with
                // cached="true" does not turn caching on for the device.
                if (!property.getAttributes().getNamedItem("name").getNodeValue()
                        .equalsIgnoreCase(ALL_PROPERTIES)) {
                    Node cachedAttribute = property.getAttributes().getNamedItem(CACHED_ATTRIBUTE);
                    if (cachedAttribute != null && cachedAttribute.getNodeValue().equals("true")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Returns property caching mode
     * @param deviceName String
     * @param propertyName String
     * @return String
     * @throws Exception from nested calls
     */
    public static String getPropertyCachingMode(String deviceName, String propertyName) throws Exception {
        // Returns the raw cached attribute text, or "" in standalone mode, when no entry matches,
        // or when the attribute is absent. The matched entry may be an "All" entry, so its cached
        // value applies to every property of that device.
        if (STANDALONE_MODE) {
            return "";
        }
        Node property = findPropertyForGenereation(deviceName, propertyName);
        if (property == null) {
            return "";
        }
        Node cachedAttribute = property.getAttributes().getNamedItem(CACHED_ATTRIBUTE);
        if (cachedAttribute == null) {
            return "";
        }
        return cachedAttribute.getNodeValue();
    } 
    
    /**
     * Returns if data module is needed to generate
     * @param deviceName String
     * @return boolean
     * @throws Exception from nested calls
     */
    public static boolean datamoduleNeededToGenerate(String deviceName) throws Exception {
        // Standalone mode always generates. Otherwise the device must be listed and have at least
        // one property element, whatever its name.
        if (STANDALONE_MODE) {
            return true;
        }
        Node device = findDeviceForGenereation(deviceName);
        if (device == null) {
            return false;
        }
        NodeList nl = device.getChildNodes();
        if (nl == null) {
            return false;
        }
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE && nl.item(i).getNodeName().equals(DEVICE_PROPERTY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns if property code is needed to generate
     * @param deviceName String
     * @param propertyName String
     * @return boolean
     * @throws Exception from nested calls
     */
    public static boolean propertyNeededToGenerate(String deviceName, String propertyName) throws Exception {
        // Standalone mode always generates. Otherwise the property must match a listed entry by
        // its exact name or through an "All" entry.
        if (STANDALONE_MODE) {
            return true;
        }
        Node property = findPropertyForGenereation(deviceName, propertyName);
        if (property == null) {
            return false;
        }
        // A matched "All" entry means generate without checking fields. A named entry counts only
        // if it has at least one field element. Example: an empty property element named "Setting"
        // gives false for "Setting".
        if (property.getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase(ALL_PROPERTIES)) {
            return true;
        }
        NodeList nl = property.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE && nl.item(i).getNodeName().equals(DEVICE_PROPERTY_FIELD)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns if property field code is needed to generate
     * @param deviceName String
     * @param propertyName String
     * @param fieldName String
     * @return boolean
     * @throws Exception from nested calls
     */
    public static boolean propertyFieldNeededToGenerate(String deviceName, String propertyName, String fieldName) throws Exception {
        // These empty checks come before the standalone check, so a missing property or field name
        // gives false even in standalone mode.
        if (propertyName == null || propertyName.equals("")) {
            return false;
        }
        if (fieldName == null || fieldName.equals("")) {
            return false;
        }
        
        // At most one known suffix is removed, and the first match in this chain wins. Example:
        // "current_max" becomes "current", so a derived field is generated when its base field is
        // listed in the descriptor.
        String fn = fieldName;
        if (fn.endsWith(MIN_SUFFIX)) {
            fn = fn.substring(0, fn.length() - MIN_SUFFIX.length());
        } else if (fn.endsWith(MAX_SUFFIX)) {
            fn = fn.substring(0, fn.length() - MAX_SUFFIX.length());
        } else if (fn.endsWith(STATUS_SUFFIX)) {
            fn = fn.substring(0, fn.length() - STATUS_SUFFIX.length());
        } else if (fn.endsWith(UNITS_SUFFIX)) {
            fn = fn.substring(0, fn.length() - UNITS_SUFFIX.length());
        }
        
        // The three standard stamp fields are never generated, even in standalone mode. This check
        // uses the full field name rather than the stripped one.
        if (STANDARD_FIELDS.contains(fieldName)) return false;
        
        if (STANDALONE_MODE) {
            return true;
        }
        Node property = findPropertyForGenereation(deviceName, propertyName);
        if (property == null) {
            return false;
        }
        // A property matched through an "All" entry allows every one of its fields.
        if (property.getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase(ALL_PROPERTIES)) {
            return true;
        }
        NodeList nl = property.getChildNodes();
        if (nl == null) {
            return false;
        }
        for (int i = 0; i < nl.getLength(); i++) {
            // A field entry matches when its name equals the stripped base name exactly (case
            // matters) or is "All" in any case. The first match returns true.
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE && nl.item(i).getNodeName().equals(DEVICE_PROPERTY_FIELD) &&
                    (nl.item(i).getAttributes().getNamedItem("name").getNodeValue().equals(fn) || nl.item(i).getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase(ALL_FIELDS))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns if enum is needed to generate
     * @param deviceName String
     * @param enumName String
     * @return boolean
     * @throws Exception from nested calls
     */    
    public static boolean enumNeededToGenerate(String deviceName, String enumName) throws Exception {
        // The result depends only on whether a named or "All" enum entry exists under the device.
        // An existing entry needs no attributes.
        if (STANDALONE_MODE) {
            return true;
        }
        Node enumeration = findEnumForGenereation(deviceName, enumName);
        boolean neededToGenerate = enumeration != null;
        return neededToGenerate;
    }
    
    /**
     * Returns if bitmap is needed to generate
     * @param deviceName String
     * @param bitMapName String
     * @return boolean
     * @throws Exception from nested calls
     */    
    public static boolean bitMapNeededToGenerate(String deviceName, String bitMapName) throws Exception {
        // Same rule as enumNeededToGenerate, applied to bitmap entries.
        if (STANDALONE_MODE) {
            return true;
        }
        Node bitMap = findBitMapForGenereation(deviceName, bitMapName);
        boolean neededToGenerate = bitMap != null;
        return neededToGenerate;
    }
    
    
    /**
     * Returns if enum editor is needed to generate
     * @param deviceName String
     * @param enumName String
     * @return boolean
     * @throws Exception from nested calls
     */    
    public static boolean enumEditorNeededToGenerate(String deviceName, String enumName) throws Exception {
        // Standalone mode generates every editor. Otherwise the matched enum entry, which may be
        // an "All" entry, must have editor exactly "true".
        if (STANDALONE_MODE) {
            return true;
        }
        Node enumeration = findEnumForGenereation(deviceName, enumName);
        if (enumeration == null) { 
            return false;
        }
        Node editorAttribute = enumeration.getAttributes().getNamedItem(EDITOR_ATTRIBUTE);
        if (editorAttribute == null) {
            return false;
        }
        boolean neededToGenerate = "true".equals(editorAttribute.getNodeValue());
        return neededToGenerate;
    }
    
    
    /**
     * Finds device for generation
     * @param deviceName String
     * @return Node
     * @throws Exception from nested calls
     */
    private static Node findDeviceForGenereation(String deviceName) throws Exception {
        // Device names are compared without regard to case, and the first matching device element
        // in document order wins. Every device element reached before the match needs a name
        // attribute, or getNamedItem returns null and the lookup throws.
        if (deviceName == null || deviceName.equals("")) {
            return null;
        }
        NodeList nl = getDevices();
        if (nl == null) {
            return null;
        }
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE && nl.item(i).getNodeName().equals(DEVICE) && 
                    nl.item(i).getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase(deviceName)) {
                return nl.item(i);
            }
        }
        return null;
    }
    
    /**
     * Finds property for generation
     * @param deviceName String
     * @param propertyName String
     * @return Node
     * @throws Exception from nested calls
     */
    private static Node findPropertyForGenereation(String deviceName, String propertyName) throws Exception {
        // The device is found first. Among its direct children, the first property element whose
        // name is "All" (any case) or equals propertyName exactly is returned, so an "All" entry
        // listed before a named one hides the named one.
        if (propertyName == null || propertyName.equals("")) {
            return null;
        }
        Node device = findDeviceForGenereation(deviceName);
        if (device == null) {
            return null;
        }
        NodeList nl = device.getChildNodes();
        if (nl == null) {
            return null;
        }
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE && nl.item(i).getNodeName().equals(DEVICE_PROPERTY) && 
                    (nl.item(i).getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase(ALL_PROPERTIES) ||
                            nl.item(i).getAttributes().getNamedItem("name").getNodeValue().equals(propertyName))) {
                return nl.item(i);
            }
        }
        return null;
    }
    
    /**
     * Finds enum for generation
     * @param deviceName String
     * @param enumName String
     * @return Node
     * @throws Exception from nested calls
     */
    private static Node findEnumForGenereation(String deviceName, String enumName) throws Exception {
        // Same search as findPropertyForGenereation, but over enum elements.
        if (enumName == null || enumName.equals("")) {
            return null;
        }
        Node device = findDeviceForGenereation(deviceName);
        if (device == null) {
            return null;
        }
        NodeList nl = device.getChildNodes();
        if (nl == null) {
            return null;
        }
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE && nl.item(i).getNodeName().equals(DEVICE_ENUM) && 
                    (nl.item(i).getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase(ALL_ENUMS) ||
                            nl.item(i).getAttributes().getNamedItem("name").getNodeValue().equals(enumName))) {
                return nl.item(i);
            }
        }
        return null;
    }
    
    /**
     * Finds bits map for generation
     * @param deviceName String
     * @param bitMapName String
     * @return Node
     * @throws Exception from nested calls
     */
    private static Node findBitMapForGenereation(String deviceName, String bitMapName) throws Exception {
        // Same search as findPropertyForGenereation, but over bitmap elements.
        if (bitMapName == null || bitMapName.equals("")) {
            return null;
        }
        Node device = findDeviceForGenereation(deviceName);
        if (device == null) {
            return null;
        }
        NodeList nl = device.getChildNodes();
        if (nl == null) {
            return null;
        }
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE && nl.item(i).getNodeName().equals(DEVICE_BITMAP) && 
                    (nl.item(i).getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase(ALL_BITMAPS) ||
                            nl.item(i).getAttributes().getNamedItem("name").getNodeValue().equals(bitMapName))) {
                return nl.item(i);
            }
        }
        return null;
    }    
    
    /**
     * Transforms type to Java format
     * @param propertyTypeInC String
     * @return String
     */
    public static String getTypeFromCToJava(String propertyTypeInC) {
        // Exact string matches only. The C "long" maps to Java int and "long long" maps to long. A
        // char array maps to String, so "char[][]" maps to String[]. Any other text, such as
        // "double" or "float[]", is returned unchanged, and null throws.
        if (propertyTypeInC.equals("long long")) {
            return "long";
        } else if (propertyTypeInC.equals("long")) {
            return "int";
        } else if (propertyTypeInC.equals("bool")) {
            return "boolean";
        } else if (propertyTypeInC.equals("signed char")) {
            return "byte";
        } else if (propertyTypeInC.equals("long long[]")) {
            return "long[]";
        } else if (propertyTypeInC.equals("long[]")) {
            return "int[]";
        } else if (propertyTypeInC.equals("bool[]")) {
            return "boolean[]";
        } else if (propertyTypeInC.equals("signed char[]")) {
            return "byte[]";
        } else if (propertyTypeInC.equals("char[]")) {
            return "String";
        } else if (propertyTypeInC.equals("long long[][]")) {
            return "long[][]";
        } else if (propertyTypeInC.equals("long[][]")) {
            return "int[][]";
        } else if (propertyTypeInC.equals("bool[][]")) {
            return "boolean[][]";
        } else if (propertyTypeInC.equals("signed char[][]")) {
            return "byte[][]";
        } else if (propertyTypeInC.equals("char[][]")) {
            return "String[]";
        } else
        return propertyTypeInC;
    }
    
    /**
     * Returns if it's suffix field
     * @param fieldName String
     * @return boolean
     */
    public static boolean isSuffixField(String fieldName) {
        // Uses the same four suffixes that propertyFieldNeededToGenerate strips and
        // getGetterContent treats as derived fields.
        if (fieldName.endsWith(MAX_SUFFIX) || fieldName.endsWith(MIN_SUFFIX) || fieldName.endsWith(STATUS_SUFFIX) || fieldName.endsWith(UNITS_SUFFIX)) {
            return true;
        }
        return false;
    }
    
    /**
     * Getter content
     * @param fieldName String
     * @param fieldType String
     * @return String
     */
    public static String getGetterContent(String fieldName, String fieldType) {
        // Same as the three-argument form with hasMainField true, so suffixed names are read from
        // their base field.
        return getGetterContent(fieldName, fieldType, Boolean.TRUE.toString());
    }
    
    /**
     * getGetterContent
     * @param fieldName String
     * @param fieldType String
     * @param hasMainField String
     * @return String
     */
    public static String getGetterContent(String fieldName, String fieldType, String hasMainField) {
        // hasMainField is parsed with Boolean.parseBoolean, so only "true" (any case) enables
        // suffix handling. Otherwise a suffixed name is read as an ordinary field under its full
        // name.
        if (Boolean.parseBoolean(hasMainField)) {
            if (fieldName.endsWith(MAX_SUFFIX) || fieldName.endsWith(MIN_SUFFIX) || fieldName.endsWith(UNITS_SUFFIX) || fieldName.endsWith(STATUS_SUFFIX)) {
                String str = "";
                int l = 0;
                if (fieldName.endsWith(MAX_SUFFIX)) {
                    str = "getMaxValue();";
                    l = MAX_SUFFIX.length();
                } else if (fieldName.endsWith(MIN_SUFFIX)){
                    str = "getMinValue();";
                    l = MIN_SUFFIX.length();
                } else if (fieldName.endsWith(STATUS_SUFFIX)){
                    // Example (the one in main): ("filter_status", "float") gives: return
                    // getFieldValue("filter").getValueStatus(); with no cast, since the status
                    // call returns its own type.
                    return "return getFieldValue(\"" + fieldName.substring(0, fieldName.length()-STATUS_SUFFIX.length()) + "\").getValueStatus();";
                } else if (fieldName.endsWith(UNITS_SUFFIX)){
                    return "return getFieldValue(\"" + fieldName.substring(0, fieldName.length()-UNITS_SUFFIX.length()) + "\").getUnits();";
                }
                
                // Only _max and _min names reach this line, because status and units returned
                // earlier. So the cast depends only on fieldType. Example: ("gain_max", "int")
                // gives: return (int) getFieldValue("gain").getMaxValue(); while a double type
                // gets the same text without the cast.
                if (!(fieldName.endsWith(MAX_SUFFIX) || fieldName.endsWith(MIN_SUFFIX)) || !fieldType.equals("double")) {
                    return "return ("+fieldType+") getFieldValue(\"" + fieldName.substring(0, fieldName.length()-l) + "\")." + str;
                } else {
                    // double directly
                    return "return getFieldValue(\"" + fieldName.substring(0, fieldName.length()-l) + "\")." + str;
                }            
            }
        }
        // Two-dimensional types are read as an Array2D object, not through a typed getter.
        if (fieldType.endsWith("[][]")) {
            return "return getFieldValue(\"" + fieldName + "\").getArray2D();";
        }
        // The accessor name comes from getGetterSetterName. Example: ("pos", "double[]") gives:
        // return getFieldValue("pos").getDoubles();
        return "return getFieldValue(\"" + fieldName + "\").get" + getGetterSetterName(fieldType) + "();";
    }
    
    /**
     * Getter content
     * @param fieldName String
     * @param enumType String
     * @return String
     */
    public static String getEnumGetterContent(String fieldName, String enumType) {
        // The trailing brackets are cut off to get the element enum class name. Example:
        // "Mode[][]" gives "Mode" and marks the 2D case. "[][]" is tested first, because a 2D type
        // also ends with "[]".
        boolean array2D = false;
        boolean array = false;
        String enumName = enumType;
        if (enumType.endsWith("[][]")) {
            array2D = true;
            enumName = enumType.substring(0, enumType.length() - 4);
        } else if (enumType.endsWith("[]")) {
            array = true;
            enumName = enumType.substring(0, enumType.length() - 2);
        }
        // The status of an enum field is returned as the base field's value status, not converted
        // to an enum.
        if (fieldName.endsWith(STATUS_SUFFIX)){
            return "return getFieldValue(\"" + fieldName.substring(0, fieldName.length()-STATUS_SUFFIX.length()) + "\").getValueStatus();";
        }
        if (fieldName.endsWith(MAX_SUFFIX) || fieldName.endsWith(MIN_SUFFIX)) {
            String str = "";
            int l = 0;
            if (fieldName.endsWith(MAX_SUFFIX)) {
                str = "getMaxValue()";
                l = MAX_SUFFIX.length();
            } else if (fieldName.endsWith(MIN_SUFFIX)){
                str = "getMinValue()";
                l = MIN_SUFFIX.length();
            } 
            // The min or max of the base field is cast to int and then converted to the enum
            // constant. Example: ("mode_max", "Mode") gives: return Mode.getEnumValue((int)
            // getFieldValue("mode").getMaxValue());
            return "return " + enumName + ".getEnumValue((int) getFieldValue(\"" + fieldName.substring(0, fieldName.length()-l) + "\")." + str + ");";
        } else {
            if (array2D) {
                // The text has several statements joined by newline and tab sequences, so it lines
                // up inside the method body in the template. It reads the Array2D and converts
                // each (i, j) int into an enum of the same shape.
                return 
                "Array2D intArray2D =  getFieldValue(\"" + fieldName + "\").getArray2D();\n\t\t" +
                enumName + "[][] enumArray2D = new " + enumName + "[intArray2D.getRowCount()][intArray2D.getColumnCount()];\n\t\t" +
                "for (int i = 0; i < intArray2D.getRowCount(); i++) {\n\t\t\t" +
                "for (int j = 0; j < intArray2D.getColumnCount(); j++) {\n\t\t\t\t" +
                "enumArray2D[i][j] = " + enumName + ".getEnumValue(intArray2D.getInt(i,j));\n\t\t\t" +
                "}\n\t\t" +
                "}\n\t\t" +
                "return enumArray2D;";
            }
            if (array) {
                return 
                "int[] intArray = getFieldValue(\"" + fieldName + "\").getInts();\n\t\t" +
                enumName + "[] enumArray = new " + enumName + "[intArray.length];\n\t\t" +
                "for (int i = 0; i < intArray.length; i++) {\n\t\t\t" +
                "enumArray[i] = " + enumName + ".getEnumValue(intArray[i]);\n\t\t" +
                "}\n\t\t" +
                "return enumArray;";
            } 
            // A scalar enum is read as an int and converted through the enum class's getEnumValue.
            return "return " + enumName + ".getEnumValue(getFieldValue(\"" + fieldName + "\").getInt());";
        }        
    }
    
    /**
     * Setter content
     * @param fieldName String
     * @param enumType String
     * @return String
     */
    public static String getEnumSetterContent(String fieldName, String enumType) {
        // The array branch is taken for any type ending in "[]". The field name is used both as
        // the Java variable holding the enums and as the map key.
        boolean array = false;
        if (enumType.endsWith("[]")) {
            array = true;
        } 
        if (array) {
            // The generated code turns each enum into its getFesaValue int, then stores the whole
            // int array with setInts. Example: field "modes" gives setInts("modes", intArray).
            return 
            "int[] intArray = new int[" + fieldName + ".length];\n\t\t" +
            "for (int i = 0; i < " + fieldName + ".length; i++) {\n\t\t\t" +
            "intArray[i] = " + fieldName + "[i].getFesaValue();\n\t\t" + 
            "}\n\t\t" +
            "((MapParameterValue) getParameterValue()).setInts(\"" + fieldName + "\", intArray);";
        }
        // Example: ("mode", "Mode") gives: ((MapParameterValue)
        // getParameterValue()).setInt("mode", mode.getFesaValue());
        return "((MapParameterValue) getParameterValue()).setInt(\"" + fieldName + "\", " + fieldName + ".getFesaValue());";
    }
    
    /**
     * getBitMapGetterContent
     * @param fieldName String
     * @param bitMapType String
     * @param javaParameterType String
     * @return String
     */
    public static String getBitMapGetterContent(String fieldName, String bitMapType, String javaParameterType) {
        // Parses the bitmap type the same way as getEnumGetterContent. The stored value type comes
        // from javaParameterType, which also names the generated getters.
        boolean array2D = false;
        boolean array = false;
        String bitMapName = bitMapType;
        if (bitMapType.endsWith("[][]")) {
            array2D = true;
            bitMapName = bitMapType.substring(0, bitMapType.length() - 4);
        } else if (bitMapType.endsWith("[]")) {
            array = true;
            bitMapName = bitMapType.substring(0, bitMapType.length() - 2);
        }
        if (fieldName.endsWith(MAX_SUFFIX) || fieldName.endsWith(MIN_SUFFIX)) {
            String str = "";
            int l = 0;
            if (fieldName.endsWith(MAX_SUFFIX)) {
                str = "getMaxValue()";
                l = MAX_SUFFIX.length();
            } else if (fieldName.endsWith(MIN_SUFFIX)){
                str = "getMinValue()";
                l = MIN_SUFFIX.length();
            } 
            // The base field's min or max is cast to the parameter type and wrapped in a new
            // bitmap object. Example: ("flags_min", "Flags", "long") gives: return new
            // Flags((long) getFieldValue("flags").getMinValue());
            return "return new " + bitMapName + "((" + javaParameterType + ") getFieldValue(\"" + fieldName.substring(0, fieldName.length()-l) + "\")." + str + ");";
        } else {
            if (array2D) {
                return 
                "Array2D array2D =  getFieldValue(\"" + fieldName + "\").getArray2D();\n\t\t" +
                bitMapName + "[][] bitMapArray2D = new " + bitMapName + "[array2D.getRowCount()][array2D.getColumnCount()];\n\t\t" +
                "for (int i = 0; i < array2D.getRowCount(); i++) {\n\t\t\t" +
                "for (int j = 0; j < array2D.getColumnCount(); j++) {\n\t\t\t\t" +
                "bitMapArray2D[i][j] = new " + bitMapName + "(array2D.get" + getGetterSetterName(javaParameterType) + "(i,j));\n\t\t\t" +
                "}\n\t\t" +
                "}\n\t\t" +
                "return bitMapArray2D;";
            }
            if (array) {
                return 
                javaParameterType + "[] array = getFieldValue(\"" + fieldName + "\").get" + getGetterSetterName(javaParameterType) + "s();\n\t\t" +
                bitMapName + "[] bitMapArray = new " + bitMapName + "[array.length];\n\t\t" +
                "for (int i = 0; i < array.length; i++) {\n\t\t\t" +
                "bitMapArray[i] = new " + bitMapName + "(array[i]);\n\t\t" +
                "}\n\t\t" +
                "return bitMapArray;";
            }
            return "return new " + bitMapName + "(getFieldValue(\"" + fieldName + "\").get" + getGetterSetterName(javaParameterType) + "());";
        }        
    }
    
    /**
     * getBitMapSetterContent
     * @param fieldName String
     * @param bitMapType String
     * @param javaParameterType String
     * @return String
     */
    public static String getBitMapSetterContent(String fieldName, String bitMapType, String javaParameterType) {
        // As in getEnumSetterContent, any type ending in "[]" takes the array path. The plural
        // setter name is built from javaParameterType.
        boolean array = false;
        if (bitMapType.endsWith("[]")) {
            array = true;
        } 
        if (array) {
            return 
            javaParameterType + "[] array = new " + javaParameterType + "[" + fieldName + ".length];\n\t\t" +
            "for (int i = 0; i < " + fieldName + ".length; i++) {\n\t\t\t" +
            "array[i] = " + fieldName + "[i].getFesaValue();\n\t\t" + 
            "}\n\t\t" +
            "((MapParameterValue) getParameterValue()).set" + getGetterSetterName(javaParameterType) 
            + "s(\"" + fieldName + "\", array);";
        }
        // Example: ("flags", "Flags", "long") gives: ((MapParameterValue)
        // getParameterValue()).setLong("flags", flags.getFesaValue());
        return "((MapParameterValue) getParameterValue()).set" + getGetterSetterName(javaParameterType) + "(\"" + fieldName + "\", " + fieldName + ".getFesaValue());";
    }
    
    /**
     * getGetterSetterName
     * @param fieldType String
     * @return String
     */
    public static String getGetterSetterName(String fieldType) {
        // indexOf("[]") also finds the first half of "[][]", so the 2D test must come second.
        // Examples: "float" gives "Float", "double[]" gives "Doubles", "int[][]" gives "Ints2D".
        String str = capitalizeFirstLetter2(fieldType);
        if (fieldType.indexOf("[]") == -1) {
            return str;
        }
        if (fieldType.indexOf("[][]") == -1) {
            return str.substring(0, str.length()-2) + "s";
        }
        return str.substring(0, str.length()-4) + "s2D";
    }
    
    /**
     * getValueTypeNameObject
     * @param fieldType String
     * @return String
     */
    public static String getValueTypeNameObject(String fieldType) {
        // Builds the upper-case constant name by the same bracket rules. Examples: "double" gives
        // "DOUBLE", "float[]" gives "FLOAT_ARRAY", "int[][]" gives "INT_ARRAY_2D".
        String str = fieldType.toUpperCase();
        if (fieldType.indexOf("[]") == -1) {
            return str;
        }
        if (fieldType.indexOf("[][]") == -1) {
            return str.substring(0, str.length()-2) + "_ARRAY";
        }
        return str.substring(0, str.length()-4) + "_ARRAY_2D";
    }
    
    /**
     * getDeviceNameFromFesa
     * @param deviceName String
     * @return String
     */
    public static String getDeviceNameFromFesa(String deviceName) {
        // A name with at least one ASCII lower-case letter is kept as is. Only names with none,
        // such as "BTVI", are changed to "Btvi". An empty name skips the loop and returns "".
        for (int i = 0; i < deviceName.length(); i++) {
            if (deviceName.charAt(i) >= 'a' && deviceName.charAt(i) <= 'z') {
                return deviceName;
            }
        }
        return capitalizeFirstLetter2(deviceName);
    }

    /**
     * convertToJavaString
     * @param string String
     * @return String
     */
    public static String convertToJavaString(String string) {
        // Only double quotes and backslashes get a backslash in front, so the result can go
        // between quotes in generated Java code. Example: a"b\c becomes a\"b\\c. Other characters,
        // newlines included, are copied unchanged.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Returns unit string used in FESA
     * @param basicUnit String 
     * @param power String 
     * @return String - unit expression
     */
    public static String getUnitNameFromFesa(String basicUnit, String power) {
        // An empty base unit gives "", and an empty power gives the base unit alone.
        if (basicUnit == null || basicUnit.equals("")) {
            return "";
        } else if (power == null || power.equals("")) {
            return basicUnit;
        } else {
            // Only these exact pairs become prefixed names. Example: ("m", "-3") gives "mm" and
            // ("V", "3") gives "kV". Any other pair falls through to a plain join, so ("s", "3")
            // gives "s3" and ("V", "-6") gives "V-6".
            if (basicUnit.equals("m")) {
                if (power.equals("-3")) {
                    return "mm";
                } else if (power.equals("-2")) {
                    return "cm";
                } else if (power.equals("-1")) {
                    return "dm";
                } else if (power.equals("3")) {
                    return "km";
                }
            }
            if (basicUnit.equals("V")) {
                if (power.equals("-3")) {
                    return "mV";
                } else if (power.equals("3")) {
                    return "kV";
                }
            }
            if (basicUnit.equals("A")) {
                if (power.equals("-3")) {
                    return "mA";
                } else if (power.equals("3")) {
                    return "kA";
                }
            }
            if (basicUnit.equals("s")) {
                if (power.equals("-3")) {
                    return "ms";
                }
            }
            return basicUnit + power;
        }
    }
    
    /**
     * logStart
     * @param message String
     */
    public static void logStart(String message) {
        // The message is padded with dots up to MAX_OUTPUT_LENGTH minus the length of "OK",
        // without a newline, so that logOk completes the line at 70 characters. Example: a
        // 12-character message gets 56 dots. A message already at 68 characters or more is printed
        // without dots.
        StringBuilder sb = new StringBuilder(message);
        while (sb.length() < MAX_OUTPUT_LENGTH - OK.length()) {
            sb.append('.');
        }
        
        System.out.print(sb.toString());
    }
    
    /**
     * logOk
     */
    public static void logOk() {
        // Call after logStart, to end its line with "OK".
        log(OK);
    }
    
    /**
     * log
     * @param message String
     */
    public static void log(String message) {
        // Prints to standard output with a newline, so it also ends a line that logStart started.
        System.out.println(message);
    }
    
    /**
     * Prints the results of sample calls. Apart from the first call, these need the descriptor
     * resource on the classpath, unless standalone mode is set.
     */
    public static void main(String[] str) throws Exception {
        System.out.println(getGetterContent("filter_status", "float", Boolean.TRUE.toString()));
        System.out.println(propertyNeededToGenerate("Bxscint", "Acquisition"));
        System.out.println(propertyFieldNeededToGenerate("Bxscint", "Acquisition", "coincidenceDeviceName"));
        System.out.println(propertyFieldNeededToGenerate("Btvi", "Setting", "acqStamp"));
        System.out.println(propertyFieldNeededToGenerate("Btvi", "Status", "coincidenceDeviceName"));
    }

}
