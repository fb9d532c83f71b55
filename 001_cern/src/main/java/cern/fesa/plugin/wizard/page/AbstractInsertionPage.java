package cern.fesa.plugin.wizard.page;

import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Element;

/**
 * Super-class for page where the user is asked for inserting foundational characteristics of a new entity.
 * This super-class provides with utility methods for formatting, validating and arranging input data.
 */
public abstract class AbstractInsertionPage extends WizardPage implements Listener {
	
	/**
	 * Keys for Text.setData. Every validated Text must carry the label, max length, regex and
	 * existing names before its first event; a missing max length fails when it is unboxed.
	 */
	protected static final String NAME_LABEL = "NAME_LABEL";
	protected static final String NAME_MAX_LENGTH = "NAME_MAX_LENGTH";
	protected static final String NAME_REGEX = "NAME_REGEX";
	protected static final String NAME_ERROR = "NAME_ERROR";
	protected static final String NAME_EXISTING = "NAME_EXISTING";
	
	/**
	 * Creates the page without setting any title or description.
	 * 
	 * @param pageName name of page, must not be <code>null</code>
	 */
	public AbstractInsertionPage(String pageName) {
		super(pageName);
	}	

	/**
	 * Gets objects of type {@link Text} whose property must be validated in this page.
	 * 
	 * @return array of texts to be validated
	 */
	protected abstract Text[] getTexts();
	
	/**
	 * Validates a text input and provides feedback to user with eventual error messages.
	 */
	public void handleEvent(Event event) {
		// Events from widgets other than Text are ignored.
		if (event.widget instanceof Text) {
			Text text = (Text) event.widget;
			String label = (String) text.getData(NAME_LABEL);
			String name = text.getText();
			int maxLength = ((Integer) text.getData(NAME_MAX_LENGTH)).intValue();
			String regex = (String) text.getData(NAME_REGEX);
			Set<String> existingNames = (Set<String>) text.getData(NAME_EXISTING);
			// Checks run in this order and the first failure wins; the message is only stored on
			// the widget, and checkPageComplete displays it.
			if (name.isEmpty()) {
				text.setData(NAME_ERROR, Messages.getError(ErrorMessage.NAME_EMPTY, label));
			} else if (name.length() > maxLength) {
				text.setData(NAME_ERROR, Messages.getError(ErrorMessage.NAME_TOO_LONG, label));
			} else if (!name.matches(regex)) {
				text.setData(NAME_ERROR, Messages.getError(ErrorMessage.NAME_INCORRECT, label, regex));
			} else if (existingNames.contains(name)) {
				text.setData(NAME_ERROR, Messages.getError(ErrorMessage.NAME_EXISTS, label));
			} else {
				// A null error marks the text as valid.
				text.setData(NAME_ERROR, null);
			}
		}
	}
	
	/**
	 * Provides the page with visual feedback to the user of input text correctness.
	 * Shows an error message if at least one input text is incorrect; page cannot be finished.
	 * If all texts are fine, then the error message is deleted and the page can be finished.
	 * Note that only enabled texts are validated.
	 */ 
	protected void checkPageComplete() {
		// The first enabled text holding an error decides the message. Disabled texts never block
		// the page, and an empty array leaves it complete.
		for (Text text : getTexts()) {
			String error = (String) text.getData(NAME_ERROR);
			if (text.isEnabled() && error != null) {
				setErrorMessage(error);
				setPageComplete(false);
				return;
			}
		}
		setErrorMessage(null);
		setPageComplete(true);
	}
	
	protected class FieldLabelProvider extends LabelProvider {
		public String getText(Object element) {
			// DOM elements are shown by their name attribute; anything else falls back to
			// toString.
			if (element instanceof Element) {
				Element action = (Element) element;
				return action.getAttribute("name");
			} else {
				return super.getText(element);
			}
		}
	}
	
	/**
	 * Default comparator, it is based on usual alphanumeric order.
	 * It is used for sorting table elements.
	 */
	protected final class DefaultComparator implements Comparator<Object> {
		public int compare(Object o1, Object o2) {
			// o2 is cast to String as well. Non-String elements compare as equal.
			if (o1 instanceof String) {
				return ((String) o1).compareTo((String) o2);
			}
			return 0;
		}
	}
	
	/**
	 * This comparator assigns the same order to elements of list which are provided as a parameter.
	 */
	protected final class KeepOriginalOrderComparator implements Comparator<Object> {
		protected final List<Object> originalOrder;
		public KeepOriginalOrderComparator(List<Object> originalOrder) {
			this.originalOrder = originalOrder;
		}
		public KeepOriginalOrderComparator(Object[] originalOrder) {
			// The list is a fixed-size view over the given array.
			this.originalOrder = Arrays.asList(originalOrder); 
		}
		/**
		 * Elements missing from the list get index -1 and so sort before all listed ones. Indices
		 * stay small, so the subtraction cannot overflow.
		 */
		public int compare(Object o1, Object o2) {
			int index1 = originalOrder.indexOf(o1);
			int index2 = originalOrder.indexOf(o2);
			return index1 - index2;
		}
	}
	
}
