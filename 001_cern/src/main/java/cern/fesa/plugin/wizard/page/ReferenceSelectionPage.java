/*
 * Lets the user pick, from a filterable multi-select list, existing data fields that a property
 * should reference, either for an existing property element or for one being created in a design
 * class. Each time the page becomes visible, the candidates are recomputed: a temporary value-item
 * holding a data-field-ref is appended under the property, or under a stub property built from the
 * property insertion page's choices. The autocomplete helper is then asked which elements that ref
 * may point to, and the temporary nodes are removed again. The candidate array is kept in a field
 * so the filter text and the two sort radio buttons can re-sort or re-filter the same elements.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.editor.internal.FesaAutocompleteHelper;
import cern.fesa.plugin.editor.internal.toolbar.PropertyInsertionAction;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.wizard.PropertyInsertionWizard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.FilteredList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Wizard page for gathering information about fields which should be referenced
 * by the new field/property.
 * 
 */
public class ReferenceSelectionPage extends AbstractInsertionPage implements Listener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReferenceSelectionPage.class);

    private final DesignClass design;

    private final Element property;

    private Text filter;

    private Button alphaSort;

    private Button designSort;

    private FilteredList references;

    /**
     * Candidates in the order listPossibleReferences returned them; null until the page is first
     * shown, and reused by both sort modes.
     */
    private Element[] originalReferencesList;

    /**
     * Constructor.
     * 
     * @param property
     *            the referencing element
     */
    public ReferenceSelectionPage(Element property) {
        this(null, property);
    }

    /**
     * Constructor.
     * 
     * @param design
     *            class in which the new property is created
     */
    public ReferenceSelectionPage(DesignClass design) {
        this(design, null);
    }

    /**
     * Both public constructors funnel here with one of the two arguments set to null, and that
     * null property later decides whether a stub must be built from the design.
     */
    private ReferenceSelectionPage(DesignClass design, Element property) {
        super(Messages.get(Message.SELECT_REFERENCES_TITLE));

        setTitle(Messages.get(Message.SELECT_REFERENCES_TITLE));
        setDescription(Messages.get(Message.SELECT_REFERENCES_DESCRIPTION));

        this.design = design;
        this.property = property;
    }

    /**
     * Create the dialog outlook.
     * 
     * @param parent
     *            parent composite
     */
    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        setControl(container);

        // rows - number of rows. layout in one single column
        GridLayout layout = new GridLayout(1, false);
        container.setLayout(layout);

        filter = new Text(container, SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);
        GridData dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
        filter.setLayoutData(dataLayout);
        filter.addListener(SWT.Modify, this);

        // The FilteredList flags make filtering case-insensitive, drop duplicates and let an empty
        // filter match every element.
        references = new FilteredList(container, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL, new FieldLabelProvider(), true, false, true);
        dataLayout = new GridData(SWT.FILL, SWT.FILL, true, true);
        references.setLayoutData(dataLayout);
        
        alphaSort = new Button(container, SWT.RADIO);
        alphaSort.setText(Messages.get(Message.ALPHABETICAL_SORT_LABEL));
        alphaSort.setSelection(true);
        
        dataLayout = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        alphaSort.setLayoutData(dataLayout);
        alphaSort.addListener(SWT.Selection, this);

        designSort = new Button(container, SWT.RADIO);
        designSort.setText(Messages.get(Message.DESIGN_SORT_LABEL));
        designSort.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
        designSort.addListener(SWT.Selection, this);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Recomputing on every show picks up changes made on earlier pages, such as the
            // property type chosen before reaching this page.
            originalReferencesList = listPossibleReferences();
            references.setElements(originalReferencesList);
        }
        super.setVisible(visible);
    }

    /**
     * @return list of selected elements.
     */
    public List<Element> getFieldsToReference() {
        Object[] rawSelection = references.getSelection();
        List<Element> selection = new ArrayList<Element>(rawSelection.length);
        for (Object o : rawSelection) {
            selection.add((Element) o);
        }
        return selection;
    }

    /**
     * Handle event triggered by widget
     * 
     * @param event
     *            event
     */
    @Override
    public void handleEvent(Event event) {
        if (event.widget instanceof Text) {
            references.setFilter(filter.getText());
        } else if (event.widget instanceof Button) {
            Button button = (Button) event.widget;
            // Switching radio buttons fires Selection on both the deselected and the selected
            // button, so only the one whose selection is now true changes the comparator.
            if (button == designSort && button.getSelection()) {
                // The comparator receives the name attributes in the candidate order, so the list
                // can show fields in that order instead of alphabetically.
                List<Object> values = new ArrayList<Object>(originalReferencesList.length);
                for (Element element : originalReferencesList) {
                    values.add(element.getAttribute("name"));
                }
                references.setComparator(new KeepOriginalOrderComparator(values));
            } else if (button == alphaSort && button.getSelection()) {
                references.setComparator(new DefaultComparator());
            }
            // Resetting the elements makes the list apply the newly set comparator; this also runs
            // for the deselect event.
            references.setElements(originalReferencesList);
        }
    }

    /**
     * Create a list containing all possible references. Either by extending an
     * existing property or a new one if property is null.
     * 
     * @return array of possible references
     */
    private Element[] listPossibleReferences() {
        Element insertionElement = property;
        Element[] possibleRefs = new Element[0];
        if (property == null) {
            try {
                insertionElement = createPropertyStub();
            } catch (Exception e) {
                // On stub failure the page shows the message and offers an empty list rather than
                // failing to open.
                LOGGER.error(e.getMessage());
                setErrorMessage(e.getMessage());
                return possibleRefs;
            }
        }

        if (insertionElement != null) {
            Document doc = insertionElement.getOwnerDocument();
            Element viStub = doc.createElement("value-item");
            Element refElem = doc.createElement("data-field-ref");
            viStub.appendChild(refElem);
            // The probe ref must sit inside the document tree under the property, because the
            // helper resolves candidates from the ref element's position.
            insertionElement.appendChild(viStub);

            try {
                List<Element> elems = FesaAutocompleteHelper.getPossibleRefElements(refElem);
                // Reversed so the array follows the order used by the design-order sort.
                Collections.reverse(elems);
                possibleRefs = elems.toArray(new Element[elems.size()]);
            } catch (FesaException e) {
                setErrorMessage(e.getMessage());
            }

            // Cleanup runs even when the helper threw, so the temporary value-item and any stub
            // never stay in the design document.
            XmlUtils.removeNode(viStub);
            if (property == null) {
                XmlUtils.removeNode(insertionElement);
            }
        }

        return possibleRefs;
    }

    private Element createPropertyStub() throws TransformerException {
        PropertyInsertionWizard wizard = (PropertyInsertionWizard) getWizard();
        PropertyInsertionAction action = wizard.getAction();
        // The property page is found by its title, which PropertyInsertionPage also uses as its
        // page name.
        PropertyInsertionPage propertyPage = (PropertyInsertionPage) wizard.getPage(Messages.get(Message.INSERT_PROPERTY_TITLE));
        // This path is only taken when no property element was given, so it relies on the design
        // passed to the design constructor.
        return action.createProperty(design.getXmlDocument(), propertyPage.isGlobalDevice(), propertyPage.getPropertyType());
    }

    /** List of text widgets that needs to be validated with the name */
    @Override
    protected Text[] getTexts() {
        // intentionally returning null, since no text widget on this page
        // holds a name that needs validation by the parent class
        return null;
    }

}
