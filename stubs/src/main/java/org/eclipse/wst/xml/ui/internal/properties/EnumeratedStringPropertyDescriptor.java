/*
 * Stand-in for WST/SSE (org.eclipse.wst.*), the XML editor of the Eclipse IDE, which is not served here:
 * a property whose value is picked from a list, with the members the plug-in calls; its cell editor is a read-only
 * combo box whose value is the picked string.
 */
package org.eclipse.wst.xml.ui.internal.properties;

import java.util.Arrays;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * A property edited with a combo box of its allowed values.
 */
public class EnumeratedStringPropertyDescriptor extends PropertyDescriptor {

    private final String[] values;

    /**
     * @param id the property
     * @param displayName its name
     * @param valuesArray its allowed values
     */
    public EnumeratedStringPropertyDescriptor(Object id, String displayName, String[] valuesArray) {
        super(id, displayName);
        this.values = valuesArray;
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent) {
        return new ComboBoxCellEditor(parent, values, SWT.READ_ONLY) {

            @Override
            protected Object doGetValue() {
                int index = (Integer) super.doGetValue();
                return index < 0 ? null : values[index];
            }

            @Override
            protected void doSetValue(Object value) {
                super.doSetValue(Arrays.asList(values).indexOf(value));
            }
        };
    }
}
