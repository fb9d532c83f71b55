package cern.fesa.plugin.wizard.page;

import cern.fesa.control.build.BuildManager;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * Class that defines the page in the Wizard, which is used to select the cpu
 * for the deployment of the Equipment Class. The user can decide whether the
 * Equipment Class gets deployed on all cpus or just certain cpu from the list
 * is selected.
 * 
 */
public class CpuSelectionPage extends WizardPage implements Listener {

	private Button allCpus;

	private Combo cpuCombo;

	private Label warningLabel;

	private String[] cpus;

	/**
	 * Static, so the remembered index is shared by every instance of this page and survives from
	 * one wizard run to the next.
	 */
	private static int selectedCpuIndex = 0;

	private boolean reducedCpuSet;

	/**
	 * Default constructor.
	 */
	public CpuSelectionPage() {
		super(Messages.get(Message.SELECT_CPU_TITLE));

		setTitle(Messages.get(Message.SELECT_CPU_TITLE));
		setDescription(Messages.get(Message.SELECT_CPU_DESCRIPTION));

		cpus = ServiceLocator.getService(BuildManager.class).getCpuList();
	}

	/**
	 * This constructor receives a list of cpu on which the class is deployed.
	 * This cpu list can be useful when the wizard for publishing the device has
	 * to be run. A user already selects the cpu on which the device has to be
	 * exported and that selection is kept here. UI is given feedback that for
	 * the equipment class the reduced set of cpu is selected
	 * 
	 * @param cpus
	 *            subset of cpu on which the class is deployed
	 * @param reducedCpuSet
	 *            whether the cpu subset is the reduced one
	 */
	public CpuSelectionPage(String[] cpus, boolean reducedCpuSet) {
		// this() still asks BuildManager for the full cpu list; that list is then replaced by the
		// given subset.
		this();
		this.cpus = cpus;
		this.reducedCpuSet = reducedCpuSet;
	}

	/**
	 * This method defines UI for this page. It gets inserted into the parent
	 * container.
	 * 
	 * @param parent
	 *            Composite object which needs to be parent for all UI elements
	 *            created in this method
	 */
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);

		// single column layout
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);

		Group cpuGroup = new Group(container, SWT.NULL);
		cpuGroup.setText("CPU");

		layout = new GridLayout(2, false);
		cpuGroup.setLayout(layout);

		GridData dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
		cpuGroup.setLayoutData(dataLayout);

		allCpus = new Button(cpuGroup, SWT.CHECK);
		allCpus.setText(Messages.get(Message.SELECT_ALL_CPUS));
		dataLayout = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
		allCpus.setLayoutData(dataLayout);

		cpuCombo = new Combo(cpuGroup, SWT.BORDER | SWT.READ_ONLY | SWT.V_SCROLL);
		cpuCombo.setItems(cpus);
		dataLayout = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		cpuCombo.setLayoutData(dataLayout);
		// the index remembered from another page may be beyond this page's list
		cpuCombo.select(selectedCpuIndex < cpus.length ? selectedCpuIndex : 0);

		warningLabel = new Label(cpuGroup, SWT.NULL);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.horizontalSpan = 2;
		warningLabel.setLayoutData(gridData);

		if (reducedCpuSet) {
			warningLabel.setText(Messages.get(Message.CPU_SET_RESTRICTED));
		} else {
			warningLabel.setText("");
		}

		allCpus.addListener(SWT.Selection, this);

		// The page is always complete, because a cpu is preselected and 'all cpus' needs no input.
		setPageComplete(true);
	}

	/**
	 * The index of a single selected cpu is remembered for the next time the
	 * page is shown.
	 * 
	 * @return the cpu selected in the combo box. If the 'all cpus' is set then
	 *         the full array will be returned
	 */
	public List<String> getSelectedCpus() {
		if (allCpus.getSelection()) {
			// Arrays.asList gives a fixed-size list backed by the cpus array, not a copy.
			return Arrays.asList(cpus);
		}
		// Only a single-cpu choice is remembered; choosing 'all cpus' leaves the previous index
		// untouched.
		selectedCpuIndex = cpuCombo.getSelectionIndex();
		return Collections.singletonList(cpus[selectedCpuIndex]);
	}

	/**
	 * Handle event triggered by widget.
	 * 
	 * @param event
	 *            the event triggering the action
	 */
	@Override
	public void handleEvent(Event event) {
		// The combo keeps its selection while disabled; that selection is ignored while 'all cpus'
		// is checked.
		cpuCombo.setEnabled(!allCpus.getSelection());
	}

}
