/*
 * Adds a search text field to a toolbar. When Enter is released in the field, it opens a search
 * page for the typed text. fill builds the field and stores it in searchBox, which setFocus then
 * reuses, so setFocus must only be called after fill.
 */
package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wiki search field on the design editor.
 */

public class WikiSearch extends ContributionItem
{
	private static final Logger LOGGER = LoggerFactory.getLogger(WikiSearch.class);

	/**
	 * ID of the search field on the toolbar.
	 */
	
	public static String ID = "FESAwikisearch";

	/**
	 * The search box.
	 */
	private Text searchBox;

	/**
	 * A Wiki searching hint.
	 */
	private final String WIKI_SEARCH_HINT = "Search FESA Wiki";

	/**
	 * URL to query the Wiki Searcher.
	 */
	private final String WIKI_SEARCH_URL = "https://wiki.example/FESA/WebSearch?search=";
	/**
	 * Appended after the typed text to fix the scope of the search.
	 */
	private final String WIKI_SEARCH_URL_SCOPE = "&scope=all&web=FESA";

	/**
	 * Creates the control with a default ID.
	 */
	public WikiSearch()
	{
		super(ID);
	}

	// // inherited from ContributionItem
	public void fill(ToolBar parent, int index) 
	{
		ToolItem separator = new ToolItem(parent, SWT.SEPARATOR);
		
		searchBox = new Text(parent, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		searchBox.setMessage(Messages.get(Message.SEARCH_FESAWIKI));
		searchBox.setToolTipText(Messages.get(Message.SEARCH_FESAWIKI_HELP));

		int columns = 30;
		GC gc = new GC(searchBox);
		FontMetrics fm = gc.getFontMetrics();
		// Width is the column count times the font's average character width, so 30 columns at 7
		// pixels give 210 pixels. The GC holds a native resource and is disposed once its metrics
		// have been read.
		int width = columns * fm.getAverageCharWidth();
		int height = fm.getHeight();
		gc.dispose();
		searchBox.setSize(searchBox.computeSize(width, height));
		
		// The separator item hosts the text control and gets the field's width so the item spans
		// it.
		separator.setWidth(width);
		separator.setControl(searchBox);

		searchBox.addKeyListener(new KeyListener() 
		{
			@Override
			public void keyReleased(KeyEvent event) 
			{
				// Only a released Enter key starts a search, and empty text opens nothing.
				if( event != null && event.keyCode == SWT.CR )
				{
					String searchText = searchBox.getText();
					if( !searchText.isEmpty() )
					{
						// The query goes between the base search address and the scope suffix.
						String url = WIKI_SEARCH_URL + searchText + WIKI_SEARCH_URL_SCOPE;
						PluginUtils.openUrl(url, WIKI_SEARCH_HINT);
					}
				}
			}
			
			@Override
			public void keyPressed(KeyEvent event) {}
		});
	}

	/**
	 * Selecting all text lets new typing replace the previous query.
	 */
	public void setFocus() 
	{
		searchBox.setFocus();
		searchBox.selectAll();
	}
}
