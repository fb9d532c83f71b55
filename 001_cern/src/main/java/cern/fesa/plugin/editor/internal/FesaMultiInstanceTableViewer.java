/*
 * Shows the device instances of one FESA class as an editable SWT table, with one row per instance
 * and one column per XML attribute name, and the FEC and device-instance columns always created
 * first. reloadModel asks a FesaMultiInstanceTableModelProvider, built for the test directory, for
 * the class's instance list. updateView then sets that list as input and rebuilds every column
 * with its label provider and editing support. Cell edits and context-menu actions change the XML
 * behind each instance, either inside a WST structured document or in the file under the FEC's
 * test subdirectory, then refresh or reload the view and mark the active InstantiationClassEditor
 * dirty. A right-click listener records the clicked instance and column for the menu actions to
 * read later, and header clicks choose the column the comparator sorts by.
 */
package cern.fesa.plugin.editor.internal;

import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.editor.InstantiationClassEditor;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.popup.FECSelectionDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.wst.xml.core.internal.document.ElementImpl;
import org.eclipse.wst.xml.core.internal.document.NodeImpl;
import org.eclipse.wst.xml.ui.internal.tabletree.IDesignViewer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A table viewer for class instantiation of FESA classes which have multiple device instance support.
 *
 */
public class FesaMultiInstanceTableViewer extends TableViewer implements IDesignViewer {
	
	@Override
	public void editElement(Object element, int column) {
		super.editElement(element, column);
	}
	
	@Override
	public ViewerCell getCell(Point pt) {
		// The point is shifted right by the horizontal scroll position before the lookup, the same
		// offset the right-click listener adds, so both resolve a click to the same cell.
		ScrollBar horizontalBar = this.getTable().getHorizontalBar();
		Point p = new Point(pt.x + horizontalBar.getSelection(), pt.y);
		return super.getCell(p);
	}
	
	private static final Logger LOGGER = LoggerFactory.getLogger(FesaMultiInstanceTableViewer.class);	
	/**
	 * Header text of the column holding each instance's name; columns are matched by header text,
	 * so the context menu hides the use-value actions for it.
	 */
	public static final String FIRST_COLUMN_NAME = "device-instance";
	/**
	 * Header text of the FEC column; its values are also used as subdirectory names below
	 * testDirectory when locating an instance's XML file, and editing support refuses this column.
	 */
	public final static String FEC_COLUMN_NAME = "FEC";
	/**
	 * Suffix appended to the name attribute of copies made through the copy-to-FEC action, so
	 * "dev1" becomes "dev1Copy".
	 */
	private static final String COPY = "Copy";
	
	private String className;
	private String testDirectory;
	/**
	 * FEC whose rows get the yellow stripe colours; setting it does not redraw, so it shows on the
	 * next refresh.
	 */
	private String currentFEC;
	/**
	 * Replaced by instantiateModelProvider whenever the files must be read afresh; each provider
	 * is built with the testDirectory current at that moment.
	 */
	private FesaMultiInstanceTableModelProvider modelProvider;
	private final FesaXMLTableTreePropertyDescriptorFactory propertyDescriptorFactory;
	private final ISelectionProvider selectionProvider;
	
	/**
	 * Row under the last right-click, set by the mouse listener and read by every context-menu
	 * action; the actions act on it rather than on the table selection.
	 */
	private DeviceInstance rClickedDeviceInstance;
	
	/**
	 * Columnname of the right clicked cell
	 */
	private String rClickedColumnName;
	
	/**
	 * The list given to setInput; getModel hands out this same reference, and the remove action
	 * deletes from it directly.
	 */
	List<DeviceInstance> model = null;
	
	/**
	 * Header last clicked; compareElements finds the sort key by identity with this column and
	 * falls back to FEC when it is null or no longer among the table's columns.
	 */
	private TableColumn selectedColumn = null;
	
	/**
	 * Exposes the table selection as the DOM root elements of the selected instances; its listener
	 * methods register nothing, so callers can read the selection on demand.
	 */
	private class SelectionProvider implements IPostSelectionProvider {
		
		@Override
		public void addPostSelectionChangedListener(ISelectionChangedListener listener) {
			// not implemented
		}
		
		@Override
		public void addSelectionChangedListener(ISelectionChangedListener listener) {
			this.addPostSelectionChangedListener(listener);
		}
		
		@Override
		public ISelection getSelection() {
			// Each selected item's data is cast to DeviceInstance, so every row must hold one; the
			// result keeps the table's selection order.
			TableItem[] items = getTable().getSelection();
			List<Element> selection = new ArrayList<Element>(items.length);
			
			for (TableItem item : items) {
				selection.add(((DeviceInstance) item.getData()).getRoot());
			}
			
			return new StructuredSelection(selection);
		}
		
		@Override
		public void removePostSelectionChangedListener(ISelectionChangedListener listener) {
			// not implemented
		}
		
		@Override
		public void removeSelectionChangedListener(ISelectionChangedListener listener) {
			this.removePostSelectionChangedListener(listener);
		}
		
		@Override
		public void setSelection(ISelection selection) {
			// not implemented
		}
	}
	
	/**
	 * Colours one column's cells; getBackground checks in priority order an invalid value equal to
	 * the FEC value, a changed value, a row of the current FEC, and finally plain striping.
	 */
	private class DeviceInstanceColumnLabelProvider extends ColumnLabelProvider implements IFontProvider {
		
		/**
		 * The seven colours are created per provider instance, so each column has its own set.
		 */
		Color lightYellow  = new Color(Display.getDefault(), 255, 255, 224);
		Color lightGoldenrodYellow  = new Color(Display.getDefault(), 250, 250, 210);
		Color ghostWhite   = new Color(Display.getDefault(), 248, 248, 255);
		Color whiteSmoke   = new Color(Display.getDefault(), 245, 245, 245);
		Color antiqueWhite = new Color(Display.getDefault(), 250, 235, 215);
		Color papayaWhip   = new Color(Display.getDefault(), 255, 239, 213);
		Color lightSalmon  = new Color(Display.getDefault(), 255, 160, 122);
		
		/**
		 * The bold font of the cells whose value equals the FEC value, created once and disposed with the provider.
		 */
		private Font boldFont;
		
		/**
		 * The column name.
		 */
		private final String columnName;

		
		@Override
		public Color getBackground(Object element) {
			if (element instanceof DeviceInstance && columnName != null) {
				DeviceInstance deviceInstance = (DeviceInstance) element;
				@SuppressWarnings("unchecked")
				ArrayList<DeviceInstance> list = (ArrayList<DeviceInstance>) getInput();
				// Only the parity of the position in the input list is used, to alternate two
				// shades; index 4 gets the first and index 5 the second shade of each pair.
				int rowIndex = list.indexOf(deviceInstance);
				
				// value and validation check
				if (deviceInstance.getValue(columnName) != null && deviceInstance.getValue(columnName).equals(deviceInstance.getValue(FEC_COLUMN_NAME))) {
					boolean valid = deviceInstance.isValid();
					if (!valid) {
						return lightSalmon;
					}
				}
				
				// modified rows
				if (deviceInstance.getChangeFlags().containsKey(columnName)) {
					// A change flag that is present but false falls through to the FEC and plain
					// cases.
					Boolean flag = deviceInstance.getChangeFlags().get(columnName);
					
					if (flag) {
						if (rowIndex % 2 == 0) {
							return antiqueWhite;
						}
						return papayaWhip;
					}
				}
				
				// highlight selected FEC
				if (deviceInstance.getValue(FEC_COLUMN_NAME) != null && currentFEC != null && deviceInstance.getValue(FEC_COLUMN_NAME).equals(currentFEC)) {
					if (rowIndex % 2 == 0) {
						return lightYellow;
					} else {
						return lightGoldenrodYellow;
					}
				}
				
				if (rowIndex % 2 == 0) {
					return ghostWhite;
				} else {
					return whiteSmoke;
				}
			} else {
				return super.getBackground(element);
			}
		}
		
		/**
		 * Constructor.
		 * 
		 * @param columnName The column name.
		 */
		public DeviceInstanceColumnLabelProvider(final String columnName) {
			this.columnName = columnName;
		}
		
		@Override
		public String getText(Object element) {
			// Elements that are not instances give null, while a missing attribute shows as an
			// empty cell.
			String res = null;
			
			if (element instanceof DeviceInstance) {
				res = ((DeviceInstance) element).getValue(columnName);
				
				if (res == null) {
					res = "";
				}
			}
			
			return res;
		}
		

		/**
		 * Returns a bold font for cells whose value equals the FEC value.
		 * 
		 */
		@Override
		public Font getFont(Object element) {
			if (element instanceof DeviceInstance) {				
				DeviceInstance di = ((DeviceInstance) element);				
				// Same test as the salmon check in getBackground, so a cell is bold exactly where
				// it could turn salmon.
				if (di.getValue(columnName) != null && ((DeviceInstance) element).getValue(columnName).equals(((DeviceInstance) element).getValue(FEC_COLUMN_NAME))) {					
					if (boldFont == null) {
						// The bold font is derived from a default FontData, built on the current
						// display the first time it is needed, then reused for every matching cell
						// in this column.
						FontDescriptor descriptor = FontDescriptor.createFrom(new FontData()).setStyle(SWT.BOLD);
						boldFont = descriptor.createFont(Display.getCurrent());
					}
					return boldFont;
				}
			}
			return super.getFont(element);
		}
		
		@Override
		public void dispose() {
			// Releases the lazily created bold font, if one was made, before the superclass
			// clean-up.
			if (boldFont != null) {
				boldFont.dispose();
			}
			super.dispose();
		}
	}
	
	/**
	 * The editing support for table cells. Based on the FesaXMLTableTreePropertyDescriptorFactory.
	 */
	private class DeviceInstanceEditingSupport extends EditingSupport {
		
		private final String columnName;
		
		public DeviceInstanceEditingSupport(final ColumnViewer viewer, final String columnName) {
			super(viewer);			
			this.columnName = columnName;
		}
		
		
		@Override
		protected void initializeCellEditorValue(CellEditor cellEditor, ViewerCell cell) {
			super.initializeCellEditorValue(cellEditor, cell);
		}

		
		@Override
		protected CellEditor getCellEditor(Object element) {
			IPropertyDescriptor pd = null;
			if (element instanceof DeviceInstance) {
				DeviceInstance deviceInstance = (DeviceInstance) element;
				// The factory chooses the editor for the attribute node; when it yields no
				// descriptor, returning null keeps the cell from opening.
				Node n = deviceInstance.getNode(columnName);			
				pd = propertyDescriptorFactory.createPropertyDescriptor(n);
			}
			
			return pd != null ? pd.createPropertyEditor(FesaMultiInstanceTableViewer.this.getTable()) : null;
		}
		
		
		@Override
		protected boolean canEdit(final Object element) {
			if (element instanceof DeviceInstance) {
				// The FEC column is read-only for instances; every other column, and any
				// non-instance element, reports editable.
				if (columnName.equals(FEC_COLUMN_NAME)) {
					return false;
				}
			}
			
			return true;
		}
		
		
		@Override
		protected Object getValue(final Object element) {
			if (element instanceof DeviceInstance) {
				return ((DeviceInstance) element).getValue(columnName);
			} else {
				return null;
			}
		}
		
		
		@Override
		protected void setValue(final Object element, final Object value) {
			
			// Non-string values are ignored, yet the refresh below still runs.
			if (element instanceof DeviceInstance && value instanceof String) {
				DeviceInstance deviceInstance = (DeviceInstance) element;
				// setValue reports whether the stored value really changed; only then is the
				// editor marked dirty and the document rechecked, so re-entering the same text
				// does neither.
				boolean valueChanged = deviceInstance.setValue(columnName, (String) value);
				
				if (valueChanged) {
					setDirtyFlag();
					
					// check for validity
					boolean valid = DeviceInstanceUtil.checkDocumentValidity(deviceInstance.getRoot().getOwnerDocument(), deviceInstance.getInstanceFilePath());
					deviceInstance.setValidFlag(valid);
				}
			}
			
			// Always refresh the view, so that the changed value is shown in the cell.
			refresh();
		}
	}
	
	
	/**
	 * Constructor.
	 * @param parent The parent composite
	 * @param testDirectory The properly configured test directory.
	 */
	public FesaMultiInstanceTableViewer(final Composite parent, final String testDirectory) {
		// FULL_SELECTION and MULTI allow selecting whole rows and several at once, and the
		// selection count decides which context menu entries appear.
		super(parent, SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		propertyDescriptorFactory = new FesaXMLTableTreePropertyDescriptorFactory();
		propertyDescriptorFactory.setTestDirectory(testDirectory);
		this.selectionProvider = new SelectionProvider();
		this.testDirectory = testDirectory;		
		// ArrayContentProvider turns the model list into one row per DeviceInstance.
		setContentProvider(ArrayContentProvider.getInstance());
		
		createContextMenu();
		addMouseListener();
		
		// The comparator defers to compareElements, which reads the clicked column and the table's
		// sort direction on every refresh.
		this.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				return compareElements(e1,e2);
			}
		});
		
		// className is still null here, so the first model is requested for a null class name;
		// setClassName and later reloads supply the real one.
		reloadModel();
	}
	
	
	/**
	 * Returns the current selection provider.
	 * @return The element selection. Currently only selections containing DeviceInstance elements are
	 * 		   supported.
	 */
	public ISelectionProvider getSelectionProvider() {
		return selectionProvider;
	}
	
	
	/**
	 * Returns the current class name.
	 * @return The class name.
	 */
	public String getTitle() {
		return this.className;
	}
	
	
	/**
	 * Sets the class name.
	 * @param className The class name.
	 */
	public void setClassName(final String className) {
		// A new provider is built for the current test directory, but the model list is not
		// re-read here; updateView shows whatever reloadModel last stored.
		this.className = className;
		instantiateModelProvider();
		updateView();
	}
	
	/**
	 * Sets the test directory.
	 * @param directory The test directory.
	 */
	public void setTestDirectory(final String directory){
		// Only stored: the property descriptor factory keeps the directory from the constructor,
		// and a model provider sees the new one only after the next instantiateModelProvider.
		this.testDirectory = directory;
	}
	
	/**
	 * Sets the selected FEC
	 * @param currentFEC
	 */
	public void setCurrentFEC(final String currentFEC) {
		this.currentFEC = currentFEC;
	}

	public void setDocument(IDocument document) {
		// The document content is not read; a non-null document just triggers a rebuild of the
		// view from the current model.
		if (document != null) {
			updateView();
		}
	}
	
	
	
	/**
	 * Updates the view after the class name has been modified. Called from within the setter method.
	 */
	public void updateView() {
		// Input is set before the columns are rebuilt, and updateViewer then refreshes again with
		// the new columns in place.
		setInput(model);
		updateViewer(model);
	}

	public void instantiateModelProvider() {
		this.modelProvider = new FesaMultiInstanceTableModelProvider(this.testDirectory);		
	}
	
	public void reloadModel() {
		// in case we don't have a model provider yet
		if (this.modelProvider == null) {
			instantiateModelProvider();
		}
		this.model = this.modelProvider.getModel(className);
	}
	/**
	 * Updates the current viewer.
	 */
	private void updateViewer(List<DeviceInstance> input) {
		// Tracks titles already created so each attribute name becomes exactly one column, however
		// many instances carry it.
		Set<String> columnTitles = new HashSet<String>();
		Table table = getTable();
		
		// Every old column is disposed so the rebuilt set follows the current model exactly.
		for (TableColumn c : table.getColumns()) {
			c.dispose();
		}
		
		// FEC and device-instance are created first with fixed widths, so in creation order they
		// are columns 0 and 1 whatever the instances contain.
		createColumn(FEC_COLUMN_NAME, 100);
		columnTitles.add(FEC_COLUMN_NAME);
		
		createColumn(FIRST_COLUMN_NAME, 125);
		columnTitles.add(FIRST_COLUMN_NAME);
		
		for (DeviceInstance deviceInstance: input) {
			
			Set<String> cNames = deviceInstance.getColumnNames();
			
			for (String name: cNames) {
				
				if (!columnTitles.contains(name)) {
					//instead of setPack()
					createColumn(name, name.length()*7);
					columnTitles.add(name);
				}
			}
		}
		
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// The new columns need fresh header listeners, since the earlier ones belonged to the
		// disposed columns.
		addColumnSelectionListeners(this);
		refresh();
	}
	
	
	/**
	 * Creates a column for the given name and adds a corresponding label provider.
	 * @param title The column title (=xml attribute name).
	 */
	private void createColumn(final String title, int width) {
		TableViewerColumn viewerColumn = new TableViewerColumn(this, SWT.NONE);
		TableColumn tableColumn = viewerColumn.getColumn();
		tableColumn.setText(title);
		tableColumn.setWidth(width);
		tableColumn.setResizable(true);
		tableColumn.setMoveable(true);
		viewerColumn.setLabelProvider(new DeviceInstanceColumnLabelProvider(title));
		viewerColumn.setEditingSupport(new DeviceInstanceEditingSupport(this, title));
	}
	
	/**
	 * Determines the table cell which is right-clicked by the user. 
	 */
	private void addMouseListener() {
		// Records rClickedDeviceInstance and rClickedColumnName on mouse-down for the context menu
		// actions to use.
		getTable().addListener(SWT.MouseDown, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				// right mouse button only
				if (event.button != 3) {
					return;
				}
				
				Table table = FesaMultiInstanceTableViewer.this.getTable();
				Rectangle clientArea = table.getClientArea();
				
				// Cell bounds are compared against the click shifted by the horizontal scroll
				// position, as in getCell.
				int horizontalOffset = table.getHorizontalBar().getSelection();
				Point pt = new Point(event.x + horizontalOffset, event.y);
				
				// Scans rows downward from the first visible one; a row whose cells all lie
				// outside the client area ends the scan.
				int index = table.getTopIndex();
				
				while (index < table.getItemCount()) {
					boolean visible = false;
					final TableItem item = table.getItem(index);
					
					for (int i = 0; i < table.getColumnCount(); i++) {
						Rectangle rect = item.getBounds(i);
						
						// A later match overwrites an earlier one, and a click on no cell leaves
						// the previous values in place.
						if (rect.contains(pt)) {
							Object o = item.getData();
							
							if (o instanceof DeviceInstance) {
								rClickedDeviceInstance = (DeviceInstance) o;
								rClickedColumnName = table.getColumn(i).getText();
							}
						}
						
						if (!visible && rect.intersects(clientArea)) {
							visible = true;
						}
					}
					
					if (!visible) {
						return;
					}
					
					index++;
				}
			}
		});
	}
	
	/**
	 * Adds selectionListeners on each column, to trigger sorting on these columns
	 * @param tableViewer
	 */
	private void addColumnSelectionListeners(final TableViewer tableViewer) {
		TableColumn[] columns = tableViewer.getTable().getColumns();
		for (int i = 0; i < columns.length; i++) {
			addColumnSelectionListener(columns[i]);
		}
	}
	
	/**
	 * Adds a single selectionListener on a column
	 * @param column
	 */
	private void addColumnSelectionListener(final TableColumn column) {
		column.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				tableColumnClicked(((TableColumn) e.widget));
			}
		});
	}
	
	/**
	 * If a column has been selected, it is sorted.
	 * If a column is clicked more than once, the sort direction is changed.
	 * @param column
	 */
	private void tableColumnClicked(final TableColumn column) {
		Table table = column.getParent();
		// Set first because compareElements chooses the value to compare from this field, while
		// the table's sort direction sets the order.
		selectedColumn = column;
		
		if (column.equals(table.getSortColumn())) {
			table.setSortDirection(table.getSortDirection() == SWT.UP ? SWT.DOWN : SWT.UP);
		} else {
			table.setSortColumn(column);
			table.setSortDirection(SWT.UP);           
		}
		refresh();
	}
	
	/**
	 * currently does an alphabetic compare of the strings
	 * @param e1
	 * @param e2
	 * @return
	 */
	private int compareElements(final Object e1, final Object e2) {
		String value1, value2;
		// FEC is the sort key until a header has been clicked.
		String columnName = FEC_COLUMN_NAME;
		
		TableColumn[] columns = this.getTable().getColumns();
		for (int i = 0; i < columns.length; i++) {
			TableColumn theColumn = columns[i];
			if (theColumn == selectedColumn) {
				columnName = theColumn.getText();
			}
		}
		
		value1 = ((DeviceInstance) e1).getValue(columnName);
		value2 = ((DeviceInstance) e2).getValue(columnName);
		// Values compare as plain strings, so "10" sorts before "9".
		if (value1 != null && value2 != null) {
			if (this.getTable().getSortDirection() == SWT.UP) {
				return value1.compareTo(value2);
			} else {
				return value2.compareTo(value1);
			}
		}
		// rows without a value in the column come first
		return value1 == value2 ? 0 : (value1 == null ? -1 : 1);
	}
	
	
	/**
	 * creates a context menu
	 * used for adding copy, remove and use-value entries on multiple or single selection
	 */
	private void createContextMenu() {			
		final MenuManager contextMenu = new MenuManager("#PopUp");
		// The menu is emptied each time it opens, so menuAboutToShow rebuilds the entries for the
		// current selection and clicked cell.
		contextMenu.setRemoveAllWhenShown(true);		
		
		contextMenu.addMenuListener(new IMenuListener() {			
			
			@Override
			public void menuAboutToShow(IMenuManager manager) {				
				Table table = getTable();
				final TableItem[] selection = table.getSelection();
				
				// Exactly one selected row gives the row actions plus the use-value-for-all entry;
				// zero or several rows give only the use-value-for-selected entry.
				if (selection.length == 1) {
					
					// different context menu for rows and cells
					
					// remove
					// RowContextMenu
					manager.add(new Action(Messages.get(Message.REMOVE_DEVICE_INSTANCE)) {						
						@Override
						public void run() {
							LOGGER.trace("Remove " + rClickedDeviceInstance.getDeviceInstanceName() + " from " + rClickedDeviceInstance.getValue(FEC_COLUMN_NAME));
							
							//for parsed and new XML files
							if (rClickedDeviceInstance.getRoot() instanceof ElementImpl) {								
								//for the parsed XML
								ElementImpl root = (ElementImpl) rClickedDeviceInstance.getRoot();
								IDocument document = root.getStructuredDocument();
								
								// The node leaves the structured document first, then setDocument
								// redraws; after the instance is dropped from the model list, the
								// second updateView shows it gone.
								XmlUtils.removeNode(root);
								setDocument(document);
								model.remove(rClickedDeviceInstance);
								updateView();
							
								
							} else {
								//for the new XML
								Element root = rClickedDeviceInstance.getRoot();
								// The file location is the test directory plus the instance's FEC
								// value, and the root's XPath picks the node to delete there;
								// afterwards a fresh provider re-reads all files.
								String xPath = XmlUtils.xPathFromNode(root);
								String fecDirectory = testDirectory + File.separator + rClickedDeviceInstance.getValue(FEC_COLUMN_NAME);
								DeviceInstanceUtil.removeNodeFromXMLDocument(fecDirectory, xPath);
								
								instantiateModelProvider();
								reloadModel();
								
								
								updateView();
								setDirtyFlag();
							}														
						}						
					});
					
					// Copy
					// RowContextMenu
					manager.add(new Action(Messages.get(Message.COPY_DEVICE_INSTANCE)) {						
						@Override
						public void run() {							
							LOGGER.trace("Copy " + rClickedDeviceInstance.getDeviceInstanceName() + " in " + rClickedDeviceInstance.getValue(FEC_COLUMN_NAME));
							
							if (rClickedDeviceInstance.getRoot() instanceof ElementImpl) {
								//for the parsed XML
								Element root = DeviceInstanceUtil.copyNode(rClickedDeviceInstance);
								
								// A null result means no copy was made, and the view is then left
								// as it is.
								if (root == null) return;
								
								setDocument(((NodeImpl)root).getStructuredDocument());
								reloadModel();
								updateView();
								
							} else if (rClickedDeviceInstance.getRoot() instanceof org.apache.xerces.dom.ElementImpl) {
								//for the new XML
								Element root = rClickedDeviceInstance.getRoot();
								
								//deepClone
								Element rootCopy = (Element) root.cloneNode(true);
								// The clone keeps the original name with "Copy" appended, such as
								// "dev1Copy", and loses its ID attribute.
								rootCopy.setAttribute("name", (rClickedDeviceInstance.getDeviceInstanceName()+"Copy"));
								rootCopy.removeAttribute("ID");
								
								
								String xPath = XmlUtils.xPathFromNode(root);
								String fecDirectory = testDirectory + File.separator + rClickedDeviceInstance.getValue(FEC_COLUMN_NAME);
								
								// The clone is written into the same FEC's file, and that
								// directory is refreshed in the workspace before the model is
								// re-read.
								DeviceInstanceUtil.copyNodeToOtherXMLDocument(fecDirectory, xPath, rClickedDeviceInstance.getDeviceInstanceName(), rootCopy);
								
								PluginUtils.refreshDirectory(new File(fecDirectory));
								instantiateModelProvider();
								reloadModel();
								updateView();
								setDirtyFlag();
							}							
						}						
					});
					
					// Copy to different FEC
					// RowContextMenu
					manager.add(new Action(Messages.get(Message.COPY_DEVICE_INSTANCE_TO_FEC_TITLE)) {		
					
						@Override
						public void run() {
							
							LOGGER.trace("Copy " + rClickedDeviceInstance.getDeviceInstanceName() + " in " + rClickedDeviceInstance.getValue(FEC_COLUMN_NAME));
								
							// The dialog opens without a parent shell and blocks until closed;
							// only OK continues.
							FECSelectionDialog fecDialog = new FECSelectionDialog(null, testDirectory);
							fecDialog.setBlockOnOpen(true);
							int rc = fecDialog.open();
							if (rc == Window.OK) {
								
								List<String> fecs = fecDialog.getFecs();
								for (String fec : fecs ) {
									
									// Each chosen FEC gets its own deep clone of the same
									// right-clicked root.
									Element root = rClickedDeviceInstance.getRoot();
									
									//deepClone
									Element rootCopy = (Element) root.cloneNode(true);
									rootCopy.setAttribute("name", (rClickedDeviceInstance.getDeviceInstanceName()+COPY));
									rootCopy.removeAttribute("ID");
									
									
									String xPath = XmlUtils.xPathMatcher(root);
									String pathToOtherFEC = testDirectory + File.separator + fec;
									// When the target is the instance's own FEC and its root lives
									// in a structured document, the copy is inserted right after
									// the original in memory; every other FEC gets the copy
									// written into its file.
									if (fec.equals(rClickedDeviceInstance.getValue(FEC_COLUMN_NAME)) && root instanceof NodeImpl) {
										
										XmlUtils.insertAfter(rootCopy,root);
										setDocument(((NodeImpl)root).getStructuredDocument());
										reloadModel();
										updateView();
										
									} else {
										
										DeviceInstanceUtil.copyNodeToOtherXMLDocument(pathToOtherFEC, xPath, rClickedDeviceInstance.getDeviceInstanceName(), rootCopy);		
										PluginUtils.refreshDirectory(new File(pathToOtherFEC));
										// This runs inside the loop, so the files are re-read once
										// for each chosen FEC.
										instantiateModelProvider();
										reloadModel();
										updateView();
										setDirtyFlag(); 
									}
									
									LOGGER.info("Copied " + rClickedDeviceInstance.getDeviceInstanceName() + " to " + fec);
									
								}
								
							}
							
						}						
					});
							
					// CellContextMenu
					if (!rClickedColumnName.equals(FIRST_COLUMN_NAME) && !rClickedColumnName.equals(FEC_COLUMN_NAME)) {
						// Cell actions are offered only for attribute columns, never for the FEC
						// or device-instance columns.
						manager.add(new Action(Messages.get(Message.USE_VALUE_FOR_ALL_DEVICE_INSTANCES)) {							
							public void run() {								
								// The right-clicked cell's value is written into the same column
								// of every row in the table, not only the selected one.
								String value = rClickedDeviceInstance.getValue(rClickedColumnName);
								
								for (TableItem item: getTable().getItems()) {									
									Object o = item.getData();
									if (o instanceof DeviceInstance) {										
										((DeviceInstance) o).setValue(rClickedColumnName, value);
									}
								}
								updateView();
								setDirtyFlag();
								
							}							
						});
					}											
				} else {					
					if (!rClickedColumnName.equals(FIRST_COLUMN_NAME) && !rClickedColumnName.equals(FEC_COLUMN_NAME)) {						
						// multiselect
						// CellContextMenu
						manager.add(new Action(Messages.get(Message.USE_VALUE_FOR_SELECTED_DEVICE_INSTANCES)) {							
							public void run() {
								String value = rClickedDeviceInstance.getValue(rClickedColumnName);
								// The right-clicked cell's value goes into every selected row,
								// including the clicked row itself if it is selected.
								for (TableItem item: selection) {
									Object o = item.getData();
									if (o instanceof DeviceInstance) {
										DeviceInstance selectedInstance = (DeviceInstance) o;										
										selectedInstance.setValue(rClickedColumnName, value);
									}
								}
								updateView();
								setDirtyFlag();
							}							
						});
					}
					
				}				
			}			
		});	
		
		Menu menu = contextMenu.createContextMenu(getControl());
		getControl().setMenu(menu);
	}
	
	
	/**
	 * Sorts all the entries alphabetically.
	 */
	public void sortAlphabeticallyByFECName() {
		Table table = getTable();
		// Column 0 is the FEC column in the creation order used by updateViewer.
		table.setSortColumn(table.getColumn(0));
		table.setSortDirection(SWT.UP);
		refresh();
	}
	
	
	/**
	 * Returns the parsed model.
	 */
	public List<DeviceInstance> getModel() {
		// Returns the same list the viewer shows, so changes made by callers appear on the next
		// refresh.
		return this.model;
	}
	
	private void setDirtyFlag() {
		// The cast requires the active editor of the active workbench page to be an
		// InstantiationClassEditor; any other active editor makes it throw ClassCastException.
		IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		((InstantiationClassEditor) editor).setDirty();
	}
	
}
