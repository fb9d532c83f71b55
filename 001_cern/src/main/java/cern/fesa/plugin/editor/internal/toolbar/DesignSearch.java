/*
 * Adds a search box to the design editor's tool bar, and on Enter selects the next element of the
 * viewer's document that matches the typed text, ignoring case. The search lists the document's
 * elements depth-first in document order, starts after the selected one and wraps around to the
 * top. The viewer must be set with setViewer before a search does anything, and fill must run
 * before setFocus, since fill creates the box.
 */
package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.plugin.editor.internal.FesaXMLTableTreeViewer;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A search field on the design editor: Enter selects the next element whose tag, attribute values or text contain
 * the searched text.
 */
public class DesignSearch extends ContributionItem
{
	/**
	 * ID of the search field on the toolbar.
	 */
	public static final String ID = "FESAdesignsearch";

	/**
	 * The search box.
	 */
	private Text searchBox;

	/**
	 * The design view searched.
	 */
	private FesaXMLTableTreeViewer viewer;

	/**
	 * Creates the control with a default ID.
	 */
	public DesignSearch()
	{
		super(ID);
	}

	public void setViewer(FesaXMLTableTreeViewer viewer)
	{
		this.viewer = viewer;
	}

	// // inherited from ContributionItem
	public void fill(ToolBar parent, int index) 
	{
		ToolItem separator = new ToolItem(parent, SWT.SEPARATOR);

		searchBox = new Text(parent, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		searchBox.setMessage(Messages.get(Message.SEARCH_ELEMENT));
		searchBox.setToolTipText(Messages.get(Message.SEARCH_ELEMENT_HELP));

		// The box is sized to 30 average characters of its font: with 7-pixel characters, 210
		// pixels, also used as the separator's width.
		int columns = 30;
		GC gc = new GC(searchBox);
		FontMetrics fm = gc.getFontMetrics();
		int width = columns * fm.getAverageCharWidth();
		int height = fm.getHeight();
		gc.dispose();
		searchBox.setSize(searchBox.computeSize(width, height));

		separator.setWidth(width);
		// The separator item carries the text box as its control, so the box shows on the tool
		// bar.
		separator.setControl(searchBox);

		searchBox.addKeyListener(new KeyAdapter() 
		{
			@Override
			public void keyReleased(KeyEvent event) 
			{
				// Enter on the main keyboard and on the keypad both search.
				if (event.keyCode == SWT.CR || event.keyCode == SWT.KEYPAD_CR)
				{
					selectNext(searchBox.getText());
				}
			}
		});
	}

	public void setFocus() 
	{
		searchBox.setFocus();
		// Selecting the old text lets a new search replace it by typing.
		searchBox.selectAll();
	}

	/**
	 * Selects the first matching element after the selected one, from the top again at the end.
	 * 
	 * @param text Searched text.
	 */
	private void selectNext(String text)
	{
		if (text.isEmpty() || viewer == null || !(viewer.getInput() instanceof Document)) {
			return;
		}
		List<Element> elements = new ArrayList<Element>();
		collect(((Document) viewer.getInput()).getDocumentElement(), elements);
		Object selected = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		// A selected attribute counts as its element. With no selection or one outside the list,
		// indexOf gives -1, so the search begins at index 0, the root.
		int start = elements.indexOf(selected instanceof Attr ? ((Attr) selected).getOwnerElement() : selected);
		String searched = text.toLowerCase(Locale.ROOT);
		// Each element is tried once: with 5 elements and start 3, indices 4, 0, 1, 2, then 3, so
		// the current element comes last.
		for (int i = 1; i <= elements.size(); i++) {
			Element candidate = elements.get((start + i) % elements.size());
			if (matches(candidate, searched)) {
				viewer.setSelection(new StructuredSelection(candidate), true);
				return;
			}
		}
	}

	private static void collect(Element element, List<Element> elements)
	{
		elements.add(element);
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				collect((Element) n, elements);
			}
		}
	}

	private static boolean matches(Element element, String searched)
	{
		if (element.getTagName().toLowerCase(Locale.ROOT).contains(searched)) {
			return true;
		}
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			if (attributes.item(i).getNodeValue().toLowerCase(Locale.ROOT).contains(searched)) {
				return true;
			}
		}
		// Only the element's direct text children are searched, not its descendants' text.
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().toLowerCase(Locale.ROOT).contains(searched)) {
				return true;
			}
		}
		return false;
	}
}
