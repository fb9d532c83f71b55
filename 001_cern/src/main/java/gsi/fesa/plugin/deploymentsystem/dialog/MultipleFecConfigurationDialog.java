/*
 * Shows the given FEC entries in a six-column table, one row each, and lets the user change every
 * column except the host name through dropdown cells. The dropdown choices come from
 * FECConfigurationXMLAPI lists, which are read when the dialog object is built. Each mouse-down on
 * a cell disposes the previous editor and places a read-only CCombo over the clicked cell; picking
 * a value writes it into the row and paints that cell yellow. Edits stay in the TableItems until
 * OK, when every row is read back as an FECconfigResult and kept for getFecConfigResult.
 */
package gsi.fesa.plugin.deploymentsystem.dialog;

import cern.fesa.control.deploymentSystem.FECConfigurationXMLAPI;
import cern.fesa.control.deploymentSystem.helpers.FEC;
import cern.fesa.control.deploymentSystem.helpers.FECconfigResult;
import cern.fesa.control.deploymentSystem.helpers.FESAversions;
import cern.fesa.control.deploymentSystem.helpers.Misc;
import cern.fesa.control.deploymentSystem.helpers.OSImage;
import cern.fesa.control.deploymentSystem.helpers.TimingVersions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class MultipleFecConfigurationDialog extends Dialog implements Listener, SelectionListener {

	/**
	 * Input rows, only read to fill the table; edits are never written back into these FEC
	 * objects.
	 */
	private List<FEC> fecConfiguration;
	private Table fecTable;

	/**
	 * Field initializers run before the constructor body, so all four option lists are fetched
	 * once per dialog instance.
	 */
	List<OSImage> osImages = FECConfigurationXMLAPI.getOSImages();
	List<FESAversions> fesaVersions = FECConfigurationXMLAPI.getFESAVersions();
	List<TimingVersions> timingVersions = FECConfigurationXMLAPI.getTimingVersions();
	List<Misc> misc = FECConfigurationXMLAPI.getMiscItems();
	/**
	 * Stays null until OK is pressed, so a cancelled dialog yields null from getFecConfigResult.
	 */
	private List<FECconfigResult> fecConfigResult;
	/**
	 * Display labels for the user comfort column; only YES is tested when results are built, so
	 * any other text reads as false.
	 */
	private final String YES = "YES";
	private final String NO = "NO";
	private final String FEC_NAME = "FEC Name";
	private final String OS = "OS";
	private final String FESA_VERSION = "FESA Version";
	private final String TIMING_VERSION = "Timing Version";
	private final String ENVIRONMENT = "Environment";
	private final String USER_COMFORT = "User Comfort";

	/**
	 * @param parentShell
	 * @param fecConfiguration
	 */
	public MultipleFecConfigurationDialog(Shell parentShell, List<FEC> fecConfiguration) {
		super(parentShell);
		this.fecConfiguration = fecConfiguration;
	}

	private final String CONFIGURE_FECS = "Configure FECs";
	/**
	 * Tag given to the Misc entry that carries the user comfort flag in each result.
	 */
	private final String USER_COMFORT_TAG = "userComfort";

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {

		final Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);

		// Spans two columns of a one-column layout and asks for a 400 pixel height.
		GridData gd_table = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd_table.heightHint = 400;

		fecTable = new Table(container,  SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		fecTable.setLayoutData(gd_table);
		final TableColumn tc1 = new TableColumn(fecTable, SWT.CENTER);
		final TableColumn tc2 = new TableColumn(fecTable, SWT.CENTER);
		final TableColumn tc3 = new TableColumn(fecTable, SWT.CENTER);
		final TableColumn tc4 = new TableColumn(fecTable, SWT.CENTER);
		final TableColumn tc5 = new TableColumn(fecTable, SWT.CENTER);
		final TableColumn tc6 = new TableColumn(fecTable, SWT.CENTER);
		
		tc1.setText(FEC_NAME);
		tc2.setText(OS);
		tc3.setText(FESA_VERSION);
		tc4.setText(TIMING_VERSION);
		tc5.setText(ENVIRONMENT);
		tc6.setText(USER_COMFORT);
		tc1.setWidth(100);
		tc2.setWidth(120);
		tc3.setWidth(120);
		tc4.setWidth(120);
		tc5.setWidth(100);
		tc6.setWidth(100);
		
		fecTable.setHeaderVisible(true);
		// Column order here (name, OS, FESA version, timing, environment, user comfort) is what
		// the mouse handler and getSelectedConfiguration rely on by index.
		for (FEC fec : fecConfiguration) {
			TableItem item1 = new TableItem(fecTable, SWT.NONE);
			// Only the exact string "true" becomes YES; any other non-null value becomes NO, and
			// null is passed on as is.
			String uc = fec.getUserComfort();
			if (uc != null){
				if (uc.equals("true"))
					uc = YES;
				else
					uc = NO;
			}
			item1.setText(new String[]{	fec.getHostName(),
										fec.getOs(), 
										fec.getFesaVersion(), 
										fec.getTiming(),
										fec.getState(),
										uc});

		}
		// pack() right after recomputes the size from the contents, so this size may not survive.
		fecTable.setSize(650, 350);
		fecTable.pack();

		fecTable.addMouseListener(new MouseListener() {
			/** The editor of the last clicked cell, disposed with its dropdown at the next click. */
			private TableEditor lastEditor;
			public void mouseUp(MouseEvent event) {
			}
			// Clicking again before choosing a value discards the earlier editor and its combo, so
			// at most one dropdown is open at a time.
			public void mouseDown(MouseEvent event) {
				if (lastEditor != null) {
					if (lastEditor.getEditor() != null)
						lastEditor.getEditor().dispose();
					lastEditor.dispose();
				}
				final TableEditor editor = new TableEditor(fecTable);
				lastEditor = editor;
				editor.horizontalAlignment = SWT.LEFT;
				editor.grabHorizontal = true;

				Point pt = new Point(event.x, event.y);
				// A click below the last row gives no item and nothing is edited.
				final TableItem item = fecTable.getItem(pt);
				if (item != null) {
					int col = -1;
					// Finds the clicked column by testing each cell's bounds; if no cell contains
					// the point, col stays -1 and no branch matches.
					for (int i = 0; i < fecTable.getColumnCount(); i++) {
						final Rectangle rect = item.getBounds(i);
						if (rect.contains(pt)) {
							col = i;
							break;
						}
					}
					// Column 0 holds the host name and is used only for the substring check below.
					final String fecName = item.getText(0);
					if (col == 0){ // no modification of hostname
						return;
					}else if (col == 1) { // OS changing
						// Rows whose host name contains the substring "asl" keep their OS
						// read-only.
						if (fecName.contains("asl"))
							return;
						final CCombo combo = new CCombo(fecTable, SWT.READ_ONLY | SWT.DROP_DOWN);
						for (OSImage osi : osImages)
							combo.add(osi.getName());
						// If the cell text is not among the options, indexOf returns -1 and the
						// combo opens with no selection.
						combo.select(combo.indexOf(item.getText(col)));
						editor.minimumWidth = combo.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
						// The column is resized to the combo's preferred width, so it may grow or
						// shrink after each edit.
						fecTable.getColumn(col).setWidth(editor.minimumWidth);

						combo.setFocus();
						if (!combo.isDisposed() && ! item.isDisposed())
							editor.setEditor(combo, item, col);
						final int c = col;
						combo.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent event) {
								// Writes the chosen text into the cell and marks it yellow; the
								// combo is disposed only when an entry is actually selected.
								item.setText(c, combo.getText());
								item.setBackground(c, fecTable.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
								if (combo.getSelectionIndex() > -1) {
									combo.select(combo.getSelectionIndex());
									combo.dispose();
								}
							}
						});
						return;
					} else if (col == 2) { // FESA version changing
						// Same editor pattern as the OS column, with choices from the FESA version
						// list.
						final CCombo combo = new CCombo(fecTable, SWT.READ_ONLY | SWT.DROP_DOWN);
						for (FESAversions osi : fesaVersions)
							combo.add(osi.getFESAversion());
						combo.select(combo.indexOf(item.getText(col)));
						editor.minimumWidth = combo.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
						fecTable.getColumn(col).setWidth(editor.minimumWidth);

						combo.setFocus();
						if (!combo.isDisposed() && ! item.isDisposed())
							editor.setEditor(combo, item, col);
						final int c = col;
						combo.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent event) {
								item.setText(c, combo.getText());
								item.setBackground(c, fecTable.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
								if (combo.getSelectionIndex() > -1) {
									combo.select(combo.getSelectionIndex());
									combo.dispose();
								}
							}
						});
						return;
					} else if (col == 3) { // Timing version changing
						// Same editor pattern, with choices from the timing version list.
						final CCombo combo = new CCombo(fecTable, SWT.READ_ONLY | SWT.DROP_DOWN);
						for (TimingVersions osi : timingVersions)
							combo.add(osi.getTimingVersion());
						combo.select(combo.indexOf(item.getText(col)));
						editor.minimumWidth = combo.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
						fecTable.getColumn(col).setWidth(editor.minimumWidth);

						combo.setFocus();
						if (!combo.isDisposed() && ! item.isDisposed())
							editor.setEditor(combo, item, col);
						final int c = col;
						combo.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent event) {
								item.setText(c, combo.getText());
								item.setBackground(c, fecTable.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
								if (combo.getSelectionIndex() > -1) {
									combo.select(combo.getSelectionIndex());
									combo.dispose();
								}
							}
						});
						return;
					} else if (col == 4) { // Environment changing
						final CCombo combo = new CCombo(fecTable, SWT.READ_ONLY | SWT.DROP_DOWN);
						// Offers only the two state values of the first FESA version entry, so
						// this column needs a non-empty fesaVersions list.
						FESAversions osi = fesaVersions.get(0);
						combo.add(osi.getStateDev());
						combo.add(osi.getStatePro());
						combo.select(combo.indexOf(item.getText(col)));
						editor.minimumWidth = combo.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
						fecTable.getColumn(col).setWidth(editor.minimumWidth);

						combo.setFocus();
						if (!combo.isDisposed() && ! item.isDisposed())
							editor.setEditor(combo, item, col);
						final int c = col;
						combo.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent event) {
								item.setText(c, combo.getText());
								item.setBackground(c, fecTable.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
								if (combo.getSelectionIndex() > -1) {
									combo.select(combo.getSelectionIndex());
									combo.dispose();
								}
							}
						});
						return;
					}else if(col == 5){ // User comfort changing
						final CCombo combo = new CCombo(fecTable, SWT.READ_ONLY | SWT.DROP_DOWN);
						// Fixed YES/NO choices, matching the labels written when the table was
						// filled.
						combo.add(YES);
						combo.add(NO);						
						combo.select(combo.indexOf(item.getText(col)));
						editor.minimumWidth = combo.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
						fecTable.getColumn(col).setWidth(editor.minimumWidth);
						combo.setFocus();
						if (!combo.isDisposed() && ! item.isDisposed())
							editor.setEditor(combo, item, col);
						final int c = col;
						combo.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent event) {
								item.setText(c, combo.getText());
								item.setBackground(c, fecTable.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
								if (combo.getSelectionIndex() > -1) {
									combo.select(combo.getSelectionIndex());
									combo.dispose();
								}
							}
						});
					}
					// Reached after the user comfort branch or when col is -1.
					return;
				}
			}
			public void mouseDoubleClick(MouseEvent event) {
			}
		});
		return container;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(CONFIGURE_FECS);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	protected Point getInitialSize() {
		// Width 700 leaves room for the six columns (660 pixels at their initial widths).
		return new Point(700, 400);
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent event) {
	}

	/**
	 * Forwards to widgetDefaultSelected, which does nothing.
	 */
	@Override
	public void widgetSelected(SelectionEvent event) {
		widgetDefaultSelected(event);
	}

	@Override
	public void handleEvent(Event event) {
	}

	/**
	 * Rebuilds each row from the table text by column index; fields the table lacks are filled
	 * with empty strings. Example: a row with user comfort "YES" gives a Misc tagged userComfort
	 * with true, and "NO" gives false.
	 */
	private List<FECconfigResult> getSelectedConfiguration(){
		List<FECconfigResult> listFCR = new ArrayList<>();
		int itemCount = fecTable.getItemCount();
		TableItem[] items = fecTable.getItems();
		for(int i = 0; i< itemCount; i++){
			// Only the name part of OSImage, FESAversions and TimingVersions is filled from the
			// table.
			OSImage osi = new OSImage(items[i].getText(1), "", "", "");
			FESAversions fv = new FESAversions(items[i].getText(2), "", "", "", "", "", "");
			TimingVersions tv = new TimingVersions(items[i].getText(3), "", "", "");
			String state = items[i].getText(4);
			boolean yesOrNo = items[i].getText(5).equals(YES);
			Misc misc = new Misc(USER_COMFORT_TAG, yesOrNo, "", "", "");
			// The row's host name, OS, FESA version, environment state, timing version and user
			// comfort flag go into one result, in the order the constructor takes them.
			FECconfigResult fcr = new FECconfigResult(items[i].getText(0), osi, fv, state, tv, misc);
			listFCR.add(fcr);
		}
		return listFCR;
	}

	protected void okPressed() {
		// Results must be read here, while the table still exists; after close() its widgets are
		// disposed.
		fecConfigResult = getSelectedConfiguration(); 
		super.close();
	}

	/**
	 * Returns the rows captured at OK, or null if OK was never pressed.
	 */
	public List<FECconfigResult> getFecConfigResult() {
		return fecConfigResult;
	}

	/**
	 * Lets the user resize the dialog, with the table filling the width.
	 */
	protected boolean isResizable() {
		return true;
	}
}
