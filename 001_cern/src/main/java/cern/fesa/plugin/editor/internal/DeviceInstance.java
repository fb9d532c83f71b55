package cern.fesa.plugin.editor.internal;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A row of the multi-instance table: a device-instance element of an instance file, the FEC of that file, and the
 * values of the device-instance's fields by column.
 *
 * <p>A field is an element below a child of the device-instance (e.g. <code>configuration/timingDomain</code>). Its
 * column is named as {@link DeviceInstanceUtil#buildColumnName(Node)} names it, and its value is held where
 * {@link DeviceInstanceUtil#persistAllChanges(String, java.util.List)} writes it: in the first child element if it
 * has one, else in its <code>value</code> attribute if it has attributes, else in its text. Values are read from
 * and written to the device-instance element itself.
 */
public class DeviceInstance {

	/**
	 * Pseudo-column answered from the FEC directory name given to the constructor, not from the
	 * document.
	 */
	private final static String FEC_COLUMN_NAME = "FEC";

	/**
	 * Pseudo-column answered from the device-instance's name attribute; it has no field element,
	 * so it cannot be set.
	 */
	private final static String NAME_COLUMN_NAME = "device-instance";

	/** The device-instance element. */
	private final Element root;

	/** Name of the FEC directory of the instance file. */
	private final String fec;

	/** Path of the instance file. */
	private final String instanceFilePath;

	/** Field elements by column name. */
	private final Map<String, Element> fields = new LinkedHashMap<String, Element>();

	/** Columns whose value was changed in the table. */
	private final Map<String, Boolean> changeFlags = new HashMap<String, Boolean>();

	/** Whether the instance file is valid. */
	private boolean valid = true;

	/**
	 * @param root the device-instance element
	 * @param fec name of the FEC directory of the instance file
	 * @param instanceFilePath path of the instance file
	 */
	public DeviceInstance(Element root, String fec, String instanceFilePath) {
		this.root = root;
		this.fec = fec;
		this.instanceFilePath = instanceFilePath;
		// Only grandchildren of the device-instance become fields. If two fields share a column
		// name, the later element is kept, but the column keeps the position of the first.
		for (Node category = root.getFirstChild(); category != null; category = category.getNextSibling()) {
			if (category instanceof Element && category.hasChildNodes()) {
				for (Node field = category.getFirstChild(); field != null; field = field.getNextSibling()) {
					if (field instanceof Element) {
						String columnName = columnName((Element) field);
						// An empty name means the field has children but none whose name contains
						// "dim". A field holding only text is such a case, so it gets no column.
						if (!columnName.isEmpty()) {
							fields.put(columnName, (Element) field);
						}
					}
				}
			}
		}
	}

	public Element getRoot() {
		return root;
	}

	public String getDeviceInstanceName() {
		return root.getAttribute("name");
	}

	public String getInstanceFilePath() {
		return instanceFilePath;
	}

	/**
	 * @return the names of the field columns, in document order
	 */
	public Set<String> getColumnNames() {
		// This is a live view of the map's keys. It never holds the FEC or device-instance
		// columns.
		return fields.keySet();
	}

	/**
	 * @param columnName a column: FEC, device-instance or a field column
	 * @return the value, or null if the device-instance has no such column
	 */
	public String getValue(String columnName) {
		if (FEC_COLUMN_NAME.equals(columnName)) {
			return fec;
		}
		if (NAME_COLUMN_NAME.equals(columnName)) {
			return getDeviceInstanceName();
		}
		Node node = getNode(columnName);
		if (node instanceof Attr) {
			return ((Attr) node).getValue();
		}
		return node == null ? null : node.getTextContent();
	}

	/**
	 * Sets the value of a field column. The FEC and device-instance columns are not set here.
	 * 
	 * @param columnName a field column
	 * @param value the new value
	 * @return true if the value changed
	 */
	public boolean setValue(String columnName, String value) {
		Node node = getNode(columnName);
		// A null value, an unchanged value, or a column without a value node returns false and
		// leaves the change flag as it was.
		if (node == null || value == null || value.equals(getValue(columnName))) {
			return false;
		}
		if (node instanceof Attr) {
			((Attr) node).setValue(value);
		} else {
			node.setTextContent(value);
		}
		// Flags are only ever set here, never cleared, so they mark every column changed since
		// this object was made.
		changeFlags.put(columnName, true);
		return true;
	}

	/**
	 * @param columnName a field column
	 * @return the node that holds its value (an attribute or an element), or null for the FEC and device-instance
	 *         columns and for a field whose value is not held as above
	 */
	public Node getNode(String columnName) {
		Element field = fields.get(columnName);
		return field == null ? null : valueNode(field);
	}

	public Map<String, Boolean> getChangeFlags() {
		return changeFlags;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValidFlag(boolean valid) {
		this.valid = valid;
	}

	/**
	 * The value is taken from the first child element, recursively. For example,
	 * <f><dim1>3</dim1></f> yields the dim1 element and its text "3".
	 */
	private static Node valueNode(Element field) {
		for (Node child = field.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				return valueNode((Element) child);
			}
		}
		// A first child that is not text, such as a comment, leaves no value node.
		if (field.hasChildNodes() && field.getFirstChild().getNodeType() != Node.TEXT_NODE) {
			return null;
		}
		if (field.hasAttributes()) {
			// This is null when the field has attributes but none named value.
			return field.getAttributeNode("value");
		}
		return field;
	}

	/**
	 * Names a field's column as {@link DeviceInstanceUtil#buildColumnName(Node)} does, for the nodes of any DOM
	 * (that of an open editor too).
	 */
	private static String columnName(Element field) {
		// For example, <timingDomain value="X"/> is named "timingDomain.value". If several
		// children contain "dim", the last one gives the name.
		if (field.hasAttribute("value")) {
			return field.getNodeName() + ".value";
		}
		if (!field.hasChildNodes()) {
			return field.getNodeName();
		}
		String columnName = "";
		for (Node child = field.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && child.getNodeName().contains("dim")) {
				columnName = field.getNodeName() + "." + child.getNodeName() + ".value";
			}
		}
		return columnName;
	}
}
