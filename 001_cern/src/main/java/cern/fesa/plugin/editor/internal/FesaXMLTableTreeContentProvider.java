/*
 * Extends the XML table-tree content provider of an Eclipse editor in three ways. Column 1 shows a
 * summary assembled from an element's children and attributes whenever the base text is empty or
 * starts with "(". That column is coloured by whether a cell holds plain editable text. Children
 * named exactly id or idref are hidden unless a preference asks to show them. Colour channels and
 * the show-generated flag are read from the plugin preference store at construction, then kept
 * current by an inner listener that writes into the same RGB objects and flag; dispose detaches
 * it. getColumnText calls getElementValueHelper, which dispatches on the tag name, queries the
 * owning document through an entity built per call, and falls back to
 * getContainerElementValueHelper when its builder stays shorter than two characters.
 */
package cern.fesa.plugin.editor.internal;

import cern.fesa.control.configuration.ConfigurationManager;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.Activator;
import cern.fesa.utils.service.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.osgi.util.TextProcessor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLTableTreeContentProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides column text, colors and filtered children for the Table/TableTree view.
 */
class FesaXMLTableTreeContentProvider extends XMLTableTreeContentProvider {

    /** The Constant LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(FesaXMLTableTreeContentProvider.class);

    /** Maximum number of displayed child item names. */
    private static final int MAX_NUM_OF_DISPLAYED_ITEMS = 4;

    /** Regex matching the names of generated nodes. */
    private static final String GENERATED_NODE_REGEX = "id|idref";

    /** Color of the content: read-only. */
    private RGB contentColor;

    /** Color of the content: editable field. */
    private RGB editableColor;

    /**
     * Show/hide generated content: attributes and elements.
     */
    private boolean showGeneratedContent;

    /** Gives access to the preference store change events. */
    private IPropertyChangeListener propListener;

    /**
     * Constructor.
     */
    public FesaXMLTableTreeContentProvider() {
        // The store is read once here; later changes reach the fields only through the listener
        // registered below, so fields and store stay in step only while that listener is attached.
        IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
        // Each colour is assembled from three separate integer keys, one per channel; the listener
        // later changes single channels of these same RGB objects in place rather than replacing
        // them.
        contentColor = new RGB(prefs.getInt("XML_EDITOR_COLOR_CONTENT_R"),
                prefs.getInt("XML_EDITOR_COLOR_CONTENT_G"),
                prefs.getInt("XML_EDITOR_COLOR_CONTENT_B"));
        editableColor = new RGB(prefs.getInt("XML_EDITOR_COLOR_EDITABLE_R"),
                prefs.getInt("XML_EDITOR_COLOR_EDITABLE_G"),
                prefs.getInt("XML_EDITOR_COLOR_EDITABLE_B"));
        showGeneratedContent = prefs.getBoolean("SHOW_GENERATED");

        // Registration here pairs with the removal in dispose; while registered, the store holds
        // this listener and keeps writing into this provider's fields.
        propListener = new CustomPropertyChangeListener();
        prefs.addPropertyChangeListener(propListener);
    }

    @Override
    public void dispose() {
        final IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
        // Detaching before the superclass teardown stops further preference events from updating
        // this provider's fields once it is disposed.
        prefs.removePropertyChangeListener(propListener);
        super.dispose();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.wst.xml.ui.internal.tabletree.XMLTableTreeContentProvider#getColumnText(java.lang.Object, int)
     */
    @Override
    public String getColumnText(Object object, int column) {
        // Only column 1 of an Element is replaced, and only when the base text is empty or starts
        // with "("; every other column and node kind keeps the base text. The result then goes
        // through TextProcessor, which adapts it for bidirectional display, and the last line
        // turns a null, such as the helper's null when the entity cannot be built, into an empty
        // string.
        String result = super.getColumnText(object, column);
        if ((result.isEmpty() || result.startsWith("(")) && object instanceof org.w3c.dom.Element && column == 1) {
            // not cached: the summary changes with the element's content, which the design page edits
            result = getElementValueHelper((Element) object);
        }

        result = org.eclipse.osgi.util.TextProcessor.process(result);

        return result != null ? result : "";
    }

    /**
     * Defines special behavior / formatting for the second column of the editor view.
     *
     * @param element
     *            the element to display value for
     * @return calculated text representation
     */
    @SuppressWarnings("checkstyle:CyclomaticComplexity")
    private String getElementValueHelper(Element element) {
        // The configuration manager is consulted only in the subset case further down.
        final ConfigurationManager cfgManager = ServiceLocator.getService(ConfigurationManager.class);

        FesaEntity entity = null;
        try {
            // The entity wraps the element's owner document and answers the XPath queries below;
            // it is rebuilt on every call, and if that fails the error is logged and no summary is
            // produced.
            entity = FesaEntityFactory.newFesaEntity(element.getOwnerDocument());
        } catch (FesaException e) {
            LOGGER.error("Invalid entity", e);
            return null;
        }

        // Each branch appends into sb. The closing steps depend on its shape: the last branch
        // opens with "(" and ends every part with ", ", while the others write free-form text.
        final String tag = element.getTagName();
        final StringBuilder sb = new StringBuilder();

        // checkstyle: stop
        if (tag.equals("information") || tag.equals("association") || tag.equals("composition")
                || tag.equals("inheritance") || tag.equals("class")) {
            final NodeList list = element.getChildNodes();
            // The name comes from the first child whose tag ends in "-name", and the version from
            // a deploy-unit-version child or else from the major, minor and tiny parts. For
            // example, children class-name "X", major 1, minor 2, tiny 3 and a state of
            // "development" give "X 1.2.3 (state=development)". With no version parts at all, the
            // text still contains the two dots.
            sb.append(getFirstChildNodeValue(list, ".*-name")).append(" ");
            final String version = getFirstChildNodeValue(list, "deploy-unit-version");
            if (!version.isEmpty()) {
                sb.append(version);
            } else {
                sb.append(getFirstChildNodeValue(list, ".*-major-version")).append(".");
                sb.append(getFirstChildNodeValue(list, ".*-minor-version")).append(".");
                sb.append(getFirstChildNodeValue(list, ".*-tiny-version"));
            }
            final String fesaVersion = getFirstChildNodeValue(list, "fesa-version");
            if (!fesaVersion.isEmpty()) {
                sb.append(" FESA ").append(fesaVersion);
            }
            final String state = getFirstChildNodeValue(list, ".*state");
            if (!state.isEmpty()) {
                sb.append(" (state=").append(state).append(")");
            }
        } else if (tag.equals("ownership")) {
            final NodeList list = element.getChildNodes();
            // Yields "login (name)" from the first child ending in creator and the first ending in
            // responsible. With neither present it is " ()", which is long enough to skip the
            // container fallback.
            sb.append(getChildNodeAttribute(list, ".*creator", "login"));
            sb.append(" (");
            sb.append(getChildNodeAttribute(list, ".*responsible", "name"));
            sb.append(")");
        } else if (tag.equals("field") || tag.contains("GSI-")) {
            if (element.hasChildNodes()) {
                final NodeList typeList = element.getChildNodes();
                // name attribute of the element
                if (element.hasAttribute("name")) {
                    sb.append(((Attr) element.getAttributes().getNamedItem("name")).getValue());
                }
                if (element.hasAttribute("multiplexed")
                        && ((Attr) element.getAttributes().getNamedItem("multiplexed")).getValue().equals("true")) {
                    sb.append(", multiplexed");
                }
                // Every element child contributes, not only the first, so several type children
                // produce several ", type=" parts in document order.
                for (int i = 0; i < typeList.getLength(); i++) {
                    // only if <> is an element
                    if (typeList.item(i) instanceof Element) {
                        final NamedNodeMap map = typeList.item(i).getAttributes();
                        if ((Attr) map.getNamedItem("type") != null) {
                            sb.append(", type=" + ((Attr) map.getNamedItem("type")).getValue());
                        }
                        if ((Attr) map.getNamedItem("data-type-name-ref") != null) {
                            sb.append(", ref=" + ((Attr) map.getNamedItem("data-type-name-ref")).getValue());
                        }
                        if (typeList.item(i).hasChildNodes()) {
                            final NodeList infoList = typeList.item(i).getChildNodes();
                            for (int j = 0; j < infoList.getLength(); j++) {
                                if (infoList.item(j) instanceof Element) {
                                    // A dim child closes its own bracket, while dim1 opens one and
                                    // dim2 closes it. So "[2, 3]" comes out only when dim1
                                    // precedes dim2 in document order.
                                    if (infoList.item(j).getNodeName().equals("dim")) {
                                        sb.append(" [" + infoList.item(j).getTextContent() + "]");
                                    } else if (infoList.item(j).getNodeName().equals("dim1")) {
                                        sb.append(" [" + infoList.item(j).getTextContent());
                                    } else if (infoList.item(j).getNodeName().equals("dim2")) {
                                        sb.append(", " + infoList.item(j).getTextContent() + "]");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (tag.equals("configuration")) {
            if (element.hasChildNodes()) {
                // Produces "name, child=value" for each element child whose value attribute is
                // non-empty. The comma goes in only when sb already has text, so without a name
                // the first pair has no leading separator. For example, name cfg with children a
                // value 1 and b value empty gives "cfg, a=1".
                final NodeList typeList = element.getChildNodes();
                // name attribute of the element
                if (element.hasAttribute("name")) {
                    sb.append(((Attr) element.getAttributes().getNamedItem("name")).getValue());
                }
                for (int i = 0; i < typeList.getLength(); i++) {
                    // only if <> is an element
                    if (typeList.item(i) instanceof Element) {
                        final NamedNodeMap map = typeList.item(i).getAttributes();
                        if ((Attr) map.getNamedItem("value") != null
                                && !((Attr) map.getNamedItem("value")).getValue().isEmpty()) {
                            if (sb.length() > 0) {
                                sb.append(", ");
                            }
                            sb.append(typeList.item(i).getNodeName());
                            sb.append("=" + ((Attr) map.getNamedItem("value")).getValue());
                        }
                    }
                }
            }
        } else if (tag.equals("events-mapping")) {
            // Walks three levels of element descendants and appends ", ref=" plus the name of each
            // third-level element that has one. The result therefore starts with ", ", e.g. ",
            // ref=e1, ref=e2".
            if (element.hasChildNodes()) {
                final NodeList list = element.getChildNodes();
                for (int i = 0; i < list.getLength(); i++) {
                    if (list.item(i) instanceof Element) {
                        if (list.item(i).hasChildNodes()) {
                            final NodeList list2 = list.item(i).getChildNodes();
                            for (int j = 0; j < list2.getLength(); j++) {
                                if (list2.item(j) instanceof Element) {
                                    if (list2.item(j).hasChildNodes()) {
                                        final NodeList list3 = list2.item(j).getChildNodes();
                                        for (int k = 0; k < list3.getLength(); k++) {
                                            if (list3.item(k) instanceof Element) {
                                                final NamedNodeMap map = list3.item(k).getAttributes();
                                                if ((Attr) map.getNamedItem("name") != null) {
                                                    sb.append(", ref=" + ((Attr) map.getNamedItem("name")).getValue());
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
        } else if (tag.equals("executable")) {
            if (element.hasChildNodes()) {
                // Each element child with an extension attribute adds "tag(extension)" with no
                // separator between entries, e.g. "a(x)b(y)".
                final NodeList list = element.getChildNodes();
                for (int i = 0; i < list.getLength(); i++) {
                    if (list.item(i) instanceof Element) {
                        if (list.item(i).hasAttributes()) {
                            final NamedNodeMap nnmap = list.item(i).getAttributes();
                            if ((Attr) nnmap.getNamedItem("extension") != null) {
                                sb.append(list.item(i).getNodeName()).append("(")
                                        .append(((Attr) nnmap.getNamedItem("extension")).getValue()).append(")");
                            }
                        }
                    }
                }
            }
        } else if (tag.equals("detailedStatus_labels") || tag.equals("detailedStatus_severity")
                || tag.equals("moduleStatus_labels")) {
            if (element.hasChildNodes()) {
                // Concatenates, without separators, the text of every value element found one
                // level below each element child.
                final NodeList list = element.getChildNodes();
                for (int i = 0; i < list.getLength(); i++) {
                    if (list.item(i) instanceof Element) {
                        if (list.item(i).hasChildNodes()) {
                            final NodeList list2 = list.item(i).getChildNodes();
                            for (int j = 0; j < list2.getLength(); j++) {
                                if (list2.item(j) instanceof Element) {
                                    if (list2.item(j).getNodeName().equals("value")) {
                                        sb.append(list2.item(j).getTextContent());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // This case runs only when the element has attributes, so sb always starts with "("
            // here. The name comes first as "name: ", then every other attribute as "attr=value,
            // ", skipping those whose whole name is id or idref; String.matches requires the full
            // name to match, so an attribute such as uid is kept.
            if (element.hasAttributes()) {
                final NamedNodeMap map = element.getAttributes();
                sb.append("(");
                final Attr name = (Attr) map.getNamedItem("name");
                if (name != null) {
                    sb.append(name.getValue()).append(": ");
                }
                for (int i = 0; i < map.getLength(); i++) {
                    final Attr attr = (Attr) map.item(i);
                    final String attrName = attr.getName();
                    if (!attrName.equals("name") && !attrName.matches(GENERATED_NODE_REGEX)) {
                        boolean resolved = false;

                        // try to present human readable value
                        if (attrName.equals("constant-name-ref")) {
                            try {
                                // The attribute value enters the expression only through
                                // toXPathLiteral, never concatenated raw.
                                final String xpath = "//equipment-model/custom-types/constant[@name="
                                        + toXPathLiteral(attr.getValue()) + "]";
                                final Element n = entity.getSingleElement(xpath);
                                if (n != null && n.hasAttribute("value")) {
                                    final String v = n.getAttribute("value");
                                    sb.append(attrName + "=" + attr.getValue() + " (=" + v + "), ");
                                    resolved = true;
                                }
                            } catch (Exception e) {
                                LOGGER.error(e.getMessage());
                            }
                        }

                        if (!resolved) {
                            sb.append(attrName + "=" + attr.getValue() + ", ");
                        }
                    }
                }

                // Tag-specific extras are appended after the attributes, still inside the
                // parenthesised form and each ending with ", ", so the closing trim below still
                // applies.
                if (tag.equals("scheduling-unit")) {
                    // Both queries follow a child reference to one of its attributes.
                    // getSingleNodeValue returns null when nothing matches or the query fails, and
                    // a null part is left out. The event is written before the rt-action even
                    // though it is fetched second.
                    final String rtActionName = getSingleNodeValue(entity, element,
                            "rt-action-ref/@rt-action-name-ref");
                    final String logicalEventName = getSingleNodeValue(entity, element,
                            "logical-event-ref/@logical-event-name-ref");
                    if (logicalEventName != null) {
                        sb.append("event=").append(logicalEventName).append(", ");
                    }
                    if (rtActionName != null) {
                        sb.append("rt-action=").append(rtActionName).append(", ");
                    }
                } else if (tag.equals("command-property") || tag.equals("setting-property")
                        || tag.equals("acquisition-property")) {
                    // Each union matches either a referenced server action or an inline abstract
                    // one; only a single node is taken from the result.
                    final String setActionName = getSingleNodeValue(entity, element,
                            "./set-action/server-action-ref/@server-action-name-ref | ./set-action/abstract-server-action/@server-action-name");
                    final String getActionName = getSingleNodeValue(entity, element,
                            "./get-action/server-action-ref/@server-action-name-ref | ./get-action/abstract-server-action/@server-action-name");
                    if (setActionName != null) {
                        sb.append("set-action=").append(setActionName).append(", ");
                    }

                    if (getActionName != null) {
                        sb.append("get-action=").append(getActionName).append(", ");
                    }

                    try {
                        // Lists the name attributes of at most MAX_NUM_OF_DISPLAYED_ITEMS children
                        // whose tag contains "-item". With six such children, only the first four
                        // names appear and nothing marks the rest.
                        final List<Node> itemsList = entity.getNodes(element, "*[contains(name(), '-item')]");
                        final int listSize = itemsList.size();
                        if (listSize > 0) {
                            sb.append("items=");
                        }
                        for (int i = 0; i < listSize; i++) {
                            if (i < MAX_NUM_OF_DISPLAYED_ITEMS) {
                                final String contentInfo = ((Element) itemsList.get(i)).getAttribute("name");
                                sb.append(contentInfo).append(", ");
                            } else {
                                break;
                            }
                        }
                    } catch (FesaException e) {
                        e.printStackTrace();
                    }

                } else if (tag.matches("[a-z-]*(item|field)")) {
                    // 1.
                    try {
                        // Handles tags ending in item or field, such as value-item. The plain tag
                        // field never arrives here because the earlier branch takes it. The first
                        // type child gives a compact type: scalar int32_t gives "int32_t", array
                        // with dim 8 gives "int32_t[8]", and array2D with 2 and 3 gives
                        // "int32_t[2][3]".
                        final Element el = (Element) entity.getSingleNode(element,
                                "./scalar | ./array | ./array2D | ./custom-type-scalar | ./custom-type-array | ./custom-type-array2D | ./builtin-type-scalar");
                        if (el != null) {
                            final String type = el.getTagName();
                            String contentInfo = "";
                            if (type.equals("scalar") || type.equals("custom-type-scalar")
                                    || type.equals("builtin-type-scalar")) {
                                final String scalarityType = getSingleNodeValue(entity, el,
                                        "./@type | ./@data-type-name-ref");
                                if (scalarityType != null) {
                                    contentInfo += scalarityType;
                                }
                            } else if (type.equals("array") || type.equals("custom-type-array")) {
                                // type
                                final String scalarityType = getSingleNodeValue(entity, el,
                                        "./@type | ./@data-type-name-ref");
                                if (scalarityType != null) {
                                    contentInfo += scalarityType;
                                }
                                // dimension
                                final String dim = getSingleNodeValue(entity, el,
                                        "./dim/text() | ./custom-constant-dim/@constant-name-ref | ./variable-dim/text()");
                                if (dim != null) {
                                    contentInfo += "[" + dim + "]";
                                }
                            } else if (type.equals("array2D") || type.equals("custom-type-array2D")) {
                                // type
                                final String scalarityType = getSingleNodeValue(entity, el,
                                        "./@type | ./@data-type-name-ref");
                                if (scalarityType != null) {
                                    contentInfo += scalarityType;
                                }
                                // dimension 1
                                final String dim1 = getSingleNodeValue(entity, el,
                                        "./dim1/text() | ./custom-constant-dim1/@constant-name-ref | ./variable-dim1/text()");
                                if (dim1 != null) {
                                    contentInfo += "[" + dim1 + "]";
                                }
                                // dimension 2
                                final String dim2 = getSingleNodeValue(entity, el,
                                        "./dim2/text() | ./custom-constant-dim2/@constant-name-ref | ./variable-dim2/text()");
                                if (dim2 != null) {
                                    contentInfo += "[" + dim2 + "]";
                                }
                            }
                            // Inserts the type just after the last ": " so it precedes the other
                            // attributes, e.g. "(x: int32_t, min=0, ". Without a name, lastIndexOf
                            // gives -1 and the insert lands at index 1, right after "(".
                            sb.insert(sb.lastIndexOf(": ") + 2, contentInfo + ", ");
                        }
                    } catch (FesaException e) {
                        e.printStackTrace();
                    }

                    // 2.
                    // get refs
                    final String[] refArray = { "data-field-ref", "data-field-bit-ref" };
                    for (String ref : refArray) {
                        try {
                            // Each reference kind found adds its target field and optional bit,
                            // e.g. "ref=status, bit=3, ".
                            final Element el = (Element) entity.getSingleNode(element, ref);
                            if (el != null) {
                                if (ref.equals("data-field-ref") || ref.equals("data-field-bit-ref")) {
                                    final String dataFieldRef = getSingleNodeValue(entity, el, "@field-name-ref");
                                    if (dataFieldRef != null) {
                                        sb.append("ref=" + dataFieldRef + ", ");
                                    }
                                    final String bit = getSingleNodeValue(entity, el, "@bit");
                                    if (bit != null) {
                                        sb.append("bit=" + bit + ", ");
                                    }
                                }
                            }
                        } catch (FesaException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (tag.equals("subset")) {
                    // Property references of the subset's children are listed only when the
                    // configuration manager reports a subset implementation; otherwise nothing
                    // beyond the attributes is added.
                    if (cfgManager.getSubsetImplementation() && element.hasChildNodes()) {
                        final NodeList list = element.getChildNodes();
                        for (int i = 0; i < list.getLength(); i++) {
                            if (list.item(i) instanceof Element) {
                                if (list.item(i).hasAttributes()) {
                                    final NamedNodeMap nnmap = list.item(i).getAttributes();
                                    if ((Attr) nnmap.getNamedItem("property-name-ref") != null) {
                                        sb.append(((Attr) nnmap.getNamedItem("property-name-ref")).getValue())
                                                .append(", ");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // checkstyle: resume
        if (sb.length() < 2) {
            // Fewer than two characters means nothing useful was written: an empty builder, or a
            // lone "(" when every attribute was skipped. Container naming is used then.
            return getContainerElementValueHelper(element);
        }
        if (sb.charAt(0) == '(') {
            // The parenthesised form always ends with a ", " or ": " separator, so two characters
            // are dropped before closing. For example, "(x: min=0, " becomes "(x: min=0)", and
            // "(x: " becomes "(x)".
            sb.setLength(sb.length() - 2);
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Builds an XPath string literal for the given value, quoting it so that it cannot alter the expression.
     *
     * @param value the raw value
     * @return XPath string literal
     */
    private static String toXPathLiteral(String value) {
        // Uses single quotes when the value has none, double quotes when it has no double quote,
        // and otherwise splits at every single quote with concat. For example, a'b"c becomes
        // concat('a', "'", 'b"c').
        if (!value.contains("'")) {
            return "'" + value + "'";
        }
        if (!value.contains("\"")) {
            return "\"" + value + "\"";
        }
        return "concat('" + value.replace("'", "', \"'\", '") + "')";
    }

    /**
     * Helper method. Extracts a value from the XML document related to the specified element and XPath expression.
     *
     * @param entity the given entity
     * @param contextElement the context node element
     */
    private String getSingleNodeValue(FesaEntity entity, Element contextElement, String xPath) {
        String nodeValue = null;
        try {
            // Meant for attribute and text nodes, whose DOM node value is their text. For an
            // element node, getNodeValue gives null, and a failed query is printed and also gives
            // null.
            final Node n = entity.getSingleNode(contextElement, xPath);
            if (n != null) {
                nodeValue = n.getNodeValue();
            }
        } catch (FesaException e) {
            e.printStackTrace();
        }
        return nodeValue;
    }

    /**
     * Helper method to present container elements.
     *
     * @param element
     *            Element
     * @return String value
     */
    private String getContainerElementValueHelper(Element element) {
        // A name attribute wins even over children. Otherwise, the names found recursively below
        // are joined with ", ", skipping empty results so no doubled separators appear. For
        // example, a container holding children named a and b, plus one unnamed empty child, gives
        // "a, b", and an unnamed leaf gives "".
        if (element.hasAttribute("name")) {
            return element.getAttribute("name");
        }
        if (element.hasChildNodes()) {
            final NodeList nodeList = element.getChildNodes();
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < nodeList.getLength(); i++) {
                final Node n = nodeList.item(i);
                if (n instanceof Element) {
                    final String val = getContainerElementValueHelper((Element) n);
                    if (!val.isEmpty()) {
                        if (sb.length() != 0) {
                            sb.append(", ");
                        }
                        sb.append(val);
                    }
                }
            }
            return sb.toString();
        }
        return "";
    }

    @Override
    public Color getForeground(Object element, int columnIndex) {

        // Only column 1 is coloured here. An element whose single child is a non-blank text node,
        // and any attribute, get the editable colour; other elements get the content colour. A new
        // Color is built from the current RGB on each call, so channel changes made by the
        // listener apply to later calls.
        if (columnIndex == 1) {
            if (element instanceof Element) {
                final Element e = (Element) element;
                final NodeList childs = e.getChildNodes();
                // For example, <dim>10</dim> counts as editable, while whitespace-only text or a
                // text node followed by a comment gets the content colour.
                if (childs.getLength() == 1 && childs.item(0).getNodeType() == Node.TEXT_NODE
                        && !childs.item(0).getTextContent().trim().isEmpty()) {
                    return new Color(null, editableColor);
                } else {
                    return new Color(null, contentColor);
                }
            } else if (element instanceof Attr) {
                return new Color(null, editableColor);
            } else {
                return super.getForeground(element, columnIndex);
            }
        }
        return super.getForeground(element, columnIndex);
    }

    /**
     * Facility method for extracting the first child node value.
     *
     * @param list
     *            list with tags
     * @param TagReg
     *            tag value
     * @return child node value
     */
    private String getFirstChildNodeValue(NodeList list, String TagReg) {
        // Takes the first element whose full tag matches the regex and has any first child, and
        // returns that child's node value. A matching but empty element is skipped and the search
        // goes on; with no match the result is "".
        for (int i = 0; i < list.getLength(); i++) {
            final Node n = list.item(i);
            if (n instanceof Element && ((Element) n).getTagName().matches(TagReg)) {
                final Node nodeValue = n.getFirstChild();
                if (nodeValue != null) {
                    return nodeValue.getNodeValue();
                }
            }
        }
        return "";
    }

    /**
     * Facility method for extracting the value of the first element child of a matching node.
     *
     * @param list
     *            list with tags
     * @param TagReg
     *            tag value
     * @return child node value
     */
    @SuppressWarnings("unused")
    private String getChildChildNodeValue(NodeList list, String TagReg) {
        for (int i = 0; i < list.getLength(); i++) {
            final Node n = list.item(i);
            if (n instanceof Element && ((Element) n).getTagName().matches(TagReg)) {
                final NodeList nodeChildren = n.getChildNodes();
                if (nodeChildren != null) {
                    for (int j = 0; j < nodeChildren.getLength(); j++) {
                        if (nodeChildren.item(j) instanceof Element) {
                            return nodeChildren.item(j).getNodeValue();
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Facility method for extracting a child node attribute's value.
     *
     * @param list
     *            list with tags
     * @param TagReg
     *            tag value
     * @param attribute
     *            child node attribute name
     * @return attribute value
     */
    private String getChildNodeAttribute(NodeList list, String TagReg, String attribute) {
        // Returns the attribute of the first element whose tag fully matches the regex and which
        // carries that attribute. Matching elements without it are passed over, and "" comes back
        // when none qualifies.
        for (int i = 0; i < list.getLength(); i++) {
            final Node n = list.item(i);
            if (n instanceof Element && ((Element) n).getTagName().matches(TagReg)
                    && ((Element) n).hasAttribute(attribute)) {
                return ((Attr) n.getAttributes().getNamedItem(attribute)).getValue();
            }
        }
        return "";
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.wst.xml.ui.internal.tabletree.XMLTableTreeContentProvider#getChildren(java.lang.Object)
     */
    @Override
    public Object[] getChildren(Object element) {
        // The flag is read on each call, so a preference change takes effect on the next request
        // for children. Children that are not DOM nodes are always kept; nodes named exactly id or
        // idref are dropped while the flag is off.
        final Object[] allChildren = super.getChildren(element);
        final List<Object> children = new ArrayList<>(allChildren.length);

        for (Object child : allChildren) {
            if (showGeneratedContent || !(child instanceof Node) || !((Node) child).getNodeName().matches(
                    GENERATED_NODE_REGEX)) {
                children.add(child);
            }
        }
        return children.toArray();
    }

    /**
     * Gives access to change events from preference store.
     */
    private class CustomPropertyChangeListener implements IPropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Each colour key updates one channel of the shared RGB objects in place, and other
            // properties are ignored. The casts unbox the new value, so it must arrive as an
            // Integer, or a Boolean for the flag, or a ClassCastException is thrown.
            final String prop = event.getProperty();
            if (prop.equals("XML_EDITOR_COLOR_CONTENT_R")) {
                contentColor.red = (int) event.getNewValue();
            } else if (prop.equals("XML_EDITOR_COLOR_CONTENT_G")) {
                contentColor.green = (int) event.getNewValue();
            } else if (prop.equals("XML_EDITOR_COLOR_CONTENT_B")) {
                contentColor.blue = (int) event.getNewValue();
            } else if (prop.equals("XML_EDITOR_COLOR_EDITABLE_R")) {
                editableColor.red = (int) event.getNewValue();
            } else if (prop.equals("XML_EDITOR_COLOR_EDITABLE_G")) {
                editableColor.green = (int) event.getNewValue();
            } else if (prop.equals("XML_EDITOR_COLOR_EDITABLE_B")) {
                editableColor.blue = (int) event.getNewValue();
            } else if (prop.equals("SHOW_GENERATED")) {
                // Only the field changes here; nothing in this listener refreshes the viewer, so
                // getChildren sees the new value on its next call.
                showGeneratedContent = (boolean) event.getNewValue();
            }
        }
    }
}
