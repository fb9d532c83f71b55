package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.UIPreferences;
import cern.fesa.plugin.wizard.RtInsertionWizard;

import java.util.List;

import javax.xml.transform.TransformerException;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Action defined for the toolbar to add the XML elements of a real-time action (logical event, rt action, scheduling unit and event sources).
 *
 */
@SuppressWarnings("restriction")
public class RtInsertionAction extends BaseToolBarAction {

	private static final Logger LOGGER = LoggerFactory.getLogger(RtInsertionAction.class);

	private static final String INSERT_RT = "Insert RT";

	public RtInsertionAction() {
		super(INSERT_RT);
		this.setImageDescriptor(UIPreferences.INSERT_RT);
	}

	public String getUndoDescription() 
	{
		return INSERT_RT;
	}

	@Override
	public void run() {
		// This must run before validateEdit because it creates the manager used below.
		super.run();
		if (validateEdit(this.manager.getModel(), this.manager.getWorkbenchWindowShell()))
		{	
			// open blocks until the wizard closes, so the wizard's calls to insertRT and
			// addTriggeredEventSources happen inside this node action.
			this.manager.beginNodeAction(this);
			DesignClass design = new DesignClass((IDOMDocument)viewer.getInput());
			RtInsertionWizard rtInsertionWizard = new RtInsertionWizard(this, design);
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			WizardDialog wizard = new WizardDialog(shell, rtInsertionWizard);
			wizard.open();
			this.manager.endNodeAction(this);
		}
	}

	/**
	 * Creates a logical event, an rt action (abstract or not) and a scheduling unit that
	 * references both by name. For custom, on-demand and on-subscription event types it also adds
	 * the event sources. Failures are only logged: the elements created so far are removed and
	 * nothing is returned to the caller.
	 */
	public void insertRT(DesignClass design, String logicalEventName, String logicalEventType, boolean isAbstract,
			String rtActionName, String schedulingUnitName, String oDESourceName) {
		// These are declared outside the try so the catch can remove partially created elements.
		// Ones not reached remain null.
		Element logicalEvent = null;
		Element rtAction = null;
		Element schedulingUnit = null;
		Element source = null;
		Element timingSource = null;
		Element timerSource = null;
		try {
			Document document = design.getXmlDocument();
			//create logical event
			logicalEvent = createLogicalEvent(document);
			//create rt action
			rtAction = createRTAction(document, isAbstract);
			//create scheduling unit
			schedulingUnit = createSchedulingUnit(document);

			//the schema requires order of elements and attributes. The methods used for creating the elements make sure that
			//elements will be created and (for those that elements that should be unique) reused in case they already exist
			//the proper order of creation is obtained by looking at the schema and the predefined type for the logical event.
			// In other cases the order is not important

			logicalEvent.setAttribute("name", logicalEventName);
			logicalEvent.setAttribute("type", logicalEventType);

			//if the logical event is one type of the predefined ones (on subscription, on demand, or custom), its event sources are created
			if (logicalEventType.equals(DesignClass.LogicalEventType.CUSTOM.toString()) ||
					logicalEventType.equals(DesignClass.LogicalEventType.ON_DEMAND.toString()) ||
					logicalEventType.equals( DesignClass.LogicalEventType.ON_SUBSCRIPTION.toString())) {
				// create an event sources container 
				createSources(document);
				//create the sources for timing and timer 
				timingSource = createSourceElement(document,
						"timing-event-source");
				// Timing and Timer sources are added together with every predefined source type,
				// under fixed names.
				timingSource.setAttribute("name", "Timing");
				timerSource = createSourceElement(document,
						"timer-event-source");
				timerSource.setAttribute("name", "Timer");
				//create one of the 3 predefined sources according to the input
				if (logicalEventType.equals(DesignClass.LogicalEventType.ON_DEMAND.toString())) {
					source = createSourceElement(document, "on-demand-event-source");
					// Only the on-demand source takes its name from the caller. The
					// on-subscription and custom sources always get the fixed names
					// "OnSubscription" and "Custom".
					source.setAttribute("name", oDESourceName);
				} else if (logicalEventType.equals(DesignClass.LogicalEventType.ON_SUBSCRIPTION.toString())) {
					source = createSourceElement(document, "on-subscription-event-source");
					source.setAttribute("name", "OnSubscription");
				} else if (logicalEventType.equals(DesignClass.LogicalEventType.CUSTOM.toString())) {
					source = createSourceElement(document, "custom-event-source");
					source.setAttribute("name", "Custom");
				}
			} 
			rtAction.setAttribute("name", rtActionName);
			schedulingUnit.setAttribute("name", schedulingUnitName);
			// The scheduling unit points to the rt action and the logical event by name. These
			// values must match the names set on those elements above.
			Element rtActionRef = getOrCreateChildElement(schedulingUnit,
					"rt-action-ref");
			rtActionRef.setAttribute("rt-action-name-ref", rtActionName);

			Element logicalEventRef = getOrCreateChildElement(schedulingUnit,
					"logical-event-ref");
			logicalEventRef.setAttribute("logical-event-name-ref", logicalEventName);

		} catch (Exception e) {
			// The rollback covers the six elements this method creates. The events, sources,
			// actions and scheduling-units containers are left in place.
			LOGGER.error("Could not insert rt: {}", e.getMessage());
			removeElement(logicalEvent);
			removeElement(rtAction);
			removeElement(schedulingUnit);
			removeElement(source);
			removeElement(timingSource);
			removeElement(timerSource);
		}
	}

	/**
	 * Creates a logical event element with its tree inside the XML document. 
	 * 
	 * @param document : The DOM document where to insert the logical event.
	 * @return A logical event element with its children inside the document.
	 * @throws TransformerException 
	 */
	private Element createLogicalEvent(Document document) throws TransformerException {
		// Logical events are placed under events/logical-events. Both levels are looked up or
		// created as needed.
		Element events = getOrCreateChildElement(document.getDocumentElement(), "events");
		Element logicalEvents = getOrCreateChildElement(events, "logical-events");
		return createCompleteElement(logicalEvents, "logical-event");
	}

	/**
	 * Creates an rt action element with its tree inside the XML document. 
	 * 
	 * @param document : The DOM document where to insert the rt action.
	 * @param isAbstract : a flag to determine if the action to create is "rt-action" or "abstract-rt-action"
	 * @return A rt action element with its children inside the document.
	 * @throws TransformerException 
	 */
	private Element createRTAction(Document document, boolean isAbstract) throws TransformerException {
		// The flag only selects the tag name. Both kinds go into the same root "actions"
		// container.
		Element actions = getOrCreateChildElement(document.getDocumentElement(), "actions");
		String actionElement;

		if (isAbstract) {
			actionElement = "abstract-rt-action";
		} else {
			actionElement = "rt-action";			
		}
		return createCompleteElement(actions, actionElement);
	}

	/**
	 * Creates a scheduling unit element with its tree inside the XML document. 
	 * 
	 * @param document : The DOM document where to insert the scheduling unit.
	 * @return A scheduling unit with its children inside the document.
	 * @throws TransformerException 
	 */
	private Element createSchedulingUnit(Document document) throws TransformerException {
		Element schedulingUnits = getOrCreateChildElement(document.getDocumentElement(), "scheduling-units");
		return createCompleteElement(schedulingUnits, "scheduling-unit");
	}

	/**
	 * Creates an element that will hold all the sources (both custom and predefined) inside the XML document. 
	 * 
	 * @param document : The DOM document where to insert the sources container.
	 * @return A sources container inside the document.
	 * @throws TransformerException 
	 */
	private Element createSources(Document document) throws TransformerException {
		// createSourceElement calls this for every source, so all sources end up under the same
		// events/sources container.
		Element events = getOrCreateChildElement(document.getDocumentElement(), "events");
		return getOrCreateChildElement(events, "sources");
	}

	/**
	 * Creates an event source element with its tree inside the XML document. 
	 * 
	 * @param document : The DOM document where to insert the event source.
	 * @param sourceTag : the tag of the source: On Demand, On Subscription, Timing, Timer, Custom
	 * @return An event source element with its children inside the document.
	 * @throws TransformerException 
	 */
	private Element createSourceElement(Document document, String sourceTag) throws TransformerException {
		Element sources = createSources(document);
		return createCompleteElement(sources, sourceTag);
	}
	/**
	 * Creates the on demand source reference inside the actions pointed in the actions list. 
	 * If there are no actions pointed, it does nothing.
	 * @param actions : The list that contains the names of the actions to which an on demand source ref will be added.
	 * @param oDESourceName : The name of the on demand source.
	 * @param design : The DesignClass model of FESA, that has the document.
	 */
	public void addTriggeredEventSources(List<String> actions, String oDESourceName, DesignClass design){
		// An empty list does nothing. Each action is handled on its own, so a FesaException for
		// one is logged and the loop continues. Other exceptions propagate.
		for (String actionName : actions) {
			Element triggeredEventSource = null;
			try {
				Element action = design.getActionByName(actionName);
				triggeredEventSource = createCompleteElement(action, "triggered-event-source");
				triggeredEventSource.setAttribute("on-demand-event-source-ref", oDESourceName);
				triggeredEventSource.setAttribute("automatic", "true");
			} catch (FesaException e) {
				LOGGER.error("Could not add triggered On-demand Event Source: {}", e.getMessage());
				// triggeredEventSource is still null here if getActionByName threw.
				removeElement(triggeredEventSource);
			}
		}
	}
}
