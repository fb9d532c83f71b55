/*
 * Collects a name for a new on-demand event source and the actions that trigger it. The name text
 * carries its validation rules as widget data: label, maximum length, pattern and the names the
 * design already uses. The inherited handleEvent checks those rules, and checkPageComplete turns
 * the result into the page error and completion state. Each time the page is shown, the action
 * list is reloaded from the design's rt-action and set-server-action elements. A filter text and
 * two radio buttons then narrow or reorder that list, and callers read the result through
 * getSelectedActions and getOnDemandEventSourceName.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.FilteredList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * The user can select a set of actions which affect the on-demand event source trigger.
 */
public class ActionSelectionPage extends AbstractInsertionPage implements Listener {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ActionSelectionPage.class);
	
	private Set<String> onDemandEventNames;
	private final DesignClass design;
	
	private Text filter;
	private Button alphaSort;
	private Button designSort;
	private FilteredList actions;
	private Text onDemandEventSourceName;
	private String [] originalReferencesList;

	public ActionSelectionPage(DesignClass design) {
		super(Messages.get(Message.ADD_TRIGGER_ON_DEMAND_EVENT_SOURCE_TITLE));
		setTitle(Messages.get(Message.ADD_TRIGGER_ON_DEMAND_EVENT_SOURCE_TITLE));
		setDescription(Messages.get(Message.ADD_TRIGGER_ON_DEMAND_EVENT_SOURCE_DESCRIPTION));
		this.design = design;
		// Taken once at construction and used as the set of taken names, so a name equal to an
		// existing on-demand event is rejected.
		this.onDemandEventNames = design.getOnDemandEventNames();
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);
		Group onDemandEventGroup = new Group(container, SWT.NONE);
		layout = new GridLayout(2, false);
		onDemandEventGroup.setLayout(layout);
		GridData dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
		onDemandEventGroup.setText("On-demand Event Source");
		dataLayout.horizontalSpan = 2;
		onDemandEventGroup.setLayoutData(dataLayout);
		Label onDemandEventLabel = new Label(onDemandEventGroup, SWT.NONE);
		onDemandEventLabel.setText(Messages.get(Message.ON_DEMAND_EVENT_NAME));
		onDemandEventSourceName = new Text(onDemandEventGroup, SWT.BORDER);
		onDemandEventSourceName.setData(NAME_LABEL, onDemandEventLabel.getText());
		// For example "Trig_1" passes, while "1trig", "my-event" or a 31-character name is
		// rejected by the length or pattern check.
		onDemandEventSourceName.setData(NAME_MAX_LENGTH, Integer.valueOf(30));
		onDemandEventSourceName.setData(NAME_REGEX, "[A-Za-z][A-Za-z0-9_]*");
		onDemandEventSourceName.setData(NAME_EXISTING, onDemandEventNames);
		// The empty-name error is preset, so the first completeness check reports it before the
		// user types anything.
		onDemandEventSourceName.setData(NAME_ERROR, Messages.getError(ErrorMessage.NAME_EMPTY, onDemandEventLabel.getText()));
		dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
		onDemandEventSourceName.setLayoutData(dataLayout);
		onDemandEventSourceName.addListener(SWT.Modify, this);
		Group actionsSelectionGroup = new Group(container, SWT.NONE);
		layout = new GridLayout(1, false);
		actionsSelectionGroup.setLayout(layout);
		actionsSelectionGroup.setText("Choose triggering actions");
		dataLayout = new GridData(SWT.FILL, SWT.FILL, true, true);
		actionsSelectionGroup.setLayoutData(dataLayout);
		filter = new Text(actionsSelectionGroup, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL | SWT.BORDER);
		filter.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		filter.addListener(SWT.Modify, this);
		// The elements are plain name strings, so the label provider falls back to the default
		// text. The flags make filtering ignore case, drop duplicate names and show every element
		// while the filter is empty.
		actions = new FilteredList(actionsSelectionGroup, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL, new FieldLabelProvider(), true, false, true);
		dataLayout = new GridData(SWT.FILL, SWT.FILL, true, true);
		// room for several actions: the list gets them only when the page is shown
		dataLayout.heightHint = 100;
		actions.setLayoutData(dataLayout);
		alphaSort = new Button(actionsSelectionGroup, SWT.RADIO);
		alphaSort.setText(Messages.get(Message.ALPHABETICAL_SORT_LABEL));
		alphaSort.setSelection(true);
		dataLayout = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		alphaSort.setLayoutData(dataLayout);
		alphaSort.addListener(SWT.Selection, this);
		designSort = new Button(actionsSelectionGroup, SWT.RADIO);
		designSort.setText(Messages.get(Message.DESIGN_SORT_LABEL));
		designSort.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		designSort.addListener(SWT.Selection, this);
	}

	public void setVisible(boolean visible) {
		if (visible) {
			try {
				// Reloaded on every show so the list reflects the design's current actions.
				originalReferencesList = listPossibleActions();
			} catch (FesaException e) {
				LOGGER.error(e.getMessage());
				setErrorMessage(e.getMessage());
			}
			actions.setElements(originalReferencesList);			
		}
		super.setVisible(visible);
	}
	
	public List<String> getSelectedActions() {
		Object[] rawSelection = actions.getSelection();
		List<String> selection = new ArrayList<String>(rawSelection.length);
		for (Object o : rawSelection) {
			// The list holds only the strings from listPossibleActions, so each selected object is
			// a name.
			selection.add((String) o);
		}
		return selection;
	}

	public void handleEvent(Event event) {
		// the filter holds no name: only the on-demand event source name is validated
		if (event.widget != filter) {
			super.handleEvent(event);
		}
		// Runs for every event, including filter and sort events, so the error message always
		// reflects the name text's stored error.
		checkPageComplete();
		// Filter text entered by user
		if (event.widget == filter) {
			actions.setFilter(filter.getText());
		}
		// Apply new alphabetical sort to table elements
		if (event.widget == alphaSort && alphaSort.getSelection()) {
			actions.setComparator(new DefaultComparator());
			// Elements are set again so the list is re-sorted with the comparator just installed.
			actions.setElements(originalReferencesList);
		}
		// Apply new design sort to table elements
		if (event.widget == designSort && designSort.getSelection()) {
			// Orders names by their index in the design. For example, with design order [b, a], b
			// is listed before a.
			actions.setComparator(new KeepOriginalOrderComparator(originalReferencesList));
			actions.setElements(originalReferencesList);
		}
	}

	/**
	 * List all actions defined in this design class which are <code>rt-action</code> or
	 * <code>set-server-action</code> ones.
	 * 
	 * @return list of action names
	 * @throws FesaException error while accessing design class data
	 */
	private String[] listPossibleActions() throws FesaException {
		List<Element> allActions = design.getActionElements();
		List<String> elems = new ArrayList<String>(allActions.size());
		// Any other kind of action element is skipped; names keep the design's document order,
		// which the design sort relies on.
		for (Element action : allActions) {
			if (action.getNodeName().equals("rt-action") || action.getNodeName().equals("set-server-action")) {
				elems.add(action.getAttribute("name"));
			}
		}
		return elems.toArray(new String[elems.size()]);
	}

	public String getOnDemandEventSourceName() {
		return onDemandEventSourceName.getText();
	}
	
	/**
	 * Only the event source name is validated; the filter text is excluded.
	 */
	protected Text[] getTexts() {
		return new Text[] {onDemandEventSourceName};
	}
	
}
