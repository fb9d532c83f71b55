/*
 * Lets the user choose a CPU and the deploy units to build for the given design files. The
 * constructor parses each file, keeps the parsed class and merges the deploy units found for it
 * into one set. createControl asks the build manager for CPUs compatible with those units and
 * embeds a CpuSelectionPage's controls. It then lists one checked row per unit, labelled with its
 * project name. The buttons check all rows, clear all rows or probe the units again, and
 * getDeployUnitsToBuild maps checked rows back to files by project name.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.build.BuildManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildDeployUnitsWizardPage extends WizardPage {

	private static final Logger LOGGER = LoggerFactory.getLogger(BuildDeployUnitsWizardPage.class);
	DeployUnitFinder deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);
	
	private boolean canceled;
	private CpuSelectionPage cpuSelectionPage;
	private Button selectAllDUs;
	private Button deselectAllDUs;
	private Button refresh;
	private Table duTable;
	/**
	 * A set, so a unit found for several classes appears once; its iteration order decides the row
	 * order in fillTable.
	 */
	private Set<IFile> dus = new HashSet<IFile>();
	/**
	 * Kept so the refresh button can look up the units again without re-reading the files.
	 */
	private List<DesignClass> fesaClasses = new ArrayList<DesignClass>();
	
	public boolean getCanceled() {
		return canceled;
	}

	/**
	 * A checked row adds every unit whose project has that name. For example, with row "p1"
	 * checked, all files in dus from project p1 are returned, and the set removes repeats.
	 */
	public Set<IFile> getDeployUnitsToBuild() {
		Set<IFile> result = new HashSet<IFile>();
		for (int i = 0; i < duTable.getItemCount(); i++) {
			if (duTable.getItem(i).getChecked()) {
				String duName = duTable.getItem(i).getText();
				Iterator<IFile> it = dus.iterator();
				while (it.hasNext()) {
					IFile f = it.next();
					if (f.getProject().getName().equals(duName)) {
						result.add(f);
					}
				}
			}
		}
		return result;
	}
	
	public BuildDeployUnitsWizardPage(List<IFile> designClasses) throws FesaException {
		super(Messages.get(Message.SELECT_CPU_AND_DU_TITLE));
		setTitle(Messages.get(Message.SELECT_CPU_AND_DU_TITLE));
		setDescription(Messages.get(Message.SELECT_CPU_AND_DU_DESCRIPTION));

		boolean refreshed = false;
		for (IFile designClass : designClasses) {
			FesaDocument doc = new FesaDocument(designClass.getLocation().toFile());
			DesignClass fesaClass = doc.read();
			fesaClasses.add(fesaClass);
			Set<IFile> dusForClass = deployUnitFinder.findDeployUnitsForClass(fesaClass, false);
			// dus is empty on the first iteration, so only the first class repeats the lookup with
			// true and uses that result; later classes keep the lookup made with false.
			if (!refreshed && dus.isEmpty()) {
				dusForClass = deployUnitFinder.findDeployUnitsForClass(fesaClass, true);
				refreshed = true;
			}
			dus.addAll(dusForClass);
		}
	}

	@Override
	public void createControl(Composite parent) {

		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout(1, false);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		container.setLayout(layout);

		// The CPU set is computed once from the units found at construction; the refresh button
		// updates only the table.
		BuildManager.CpuSet cpuSet = ServiceLocator.getService(BuildManager.class).getCompatibleCpus(PluginUtils.toFesaEntities(new ArrayList<IFile>(dus)));
		cpuSelectionPage = new CpuSelectionPage(cpuSet.cpus, cpuSet.restricted);
		cpuSelectionPage.createControl(container);

		GridData dataLayout = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false);
		Group duGroup = new Group(container, SWT.NONE);
		duGroup.setText(Messages.get(Message.DEPLOY_UNITS));
		layout = new GridLayout(2, false);
		duGroup.setLayout(layout);
		duGroup.setLayoutData(dataLayout);
		duTable = new Table(duGroup, SWT.CHECK | SWT.RESIZE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		// Every row starts checked, so by default all found units are built.
		fillTable();
		
		GridData innerdataLayout = new GridData(SWT.BEGINNING, SWT.RIGHT, true, true);
		GridLayout innerlayout = new GridLayout(1, false);
		Composite innerduGroup = new Composite(duGroup, SWT.NONE);
		innerduGroup.setLayout(innerlayout);
		innerduGroup.setLayoutData(innerdataLayout);		
		
		selectAllDeployUnits();
		selectAllDUs = new Button(innerduGroup, SWT.NO_FOCUS);
		selectAllDUs.setText(Messages.get(Message.SELECT_ALL));
		selectAllDUs.addSelectionListener(new SelectionListener() {			
			@Override
			public void widgetSelected(SelectionEvent event) {
				selectAllDeployUnits();				
			}		
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});
		
		deselectAllDUs = new Button(innerduGroup, SWT.NO_FOCUS);
		deselectAllDUs.setText(Messages.get(Message.CLEAR_ALL));
		deselectAllDUs.addSelectionListener(new SelectionListener() {			
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Unchecking every row means getDeployUnitsToBuild returns an empty set until rows
				// are checked again.
				duTable.setFocus();	
				for (int i = 0; i < duTable.getItemCount(); i++) {
					duTable.getItem(i).setChecked(false);					
				}
				duTable.update();
			}			
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {		
				
			}
		});
		
		refresh = new Button(innerduGroup, SWT.NO_FOCUS);
		refresh.setText(Messages.get(Message.REFRESH));
		refresh.addSelectionListener(new SelectionListener() {	
			public void widgetSelected(SelectionEvent event) {
				// Probe again the deploy units of every design class
				dus.clear();
				try {
					for (DesignClass fesaClass : fesaClasses ) {
						dus.addAll(deployUnitFinder.findDeployUnitsForClass(fesaClass, true));
					}
				} catch (FesaException e) {
					LOGGER.error("Error refreshing deploy-units list", e);
				}
				// The rows are rebuilt from dus and all come back checked, so earlier unchecks are
				// lost.
				duTable.removeAll();
				duTable.clearAll();
				fillTable();
			}			
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {		
				
			}
		});
		
	}

	private void fillTable() {
		Iterator<IFile> it = dus.iterator();
		while (it.hasNext()) {
			// One row per unit file is added, so two units in the same project show as two rows
			// with the same name.
			TableItem item = new TableItem(duTable, SWT.NONE);
			IFile f = it.next();
			item.setText(f.getProject().getName());
			item.setChecked(true);
		}
	}
	
	private void selectAllDeployUnits() {
		// Checks rows only; it does not re-probe units or change dus.
		duTable.setFocus();
		for (int i = 0; i < duTable.getItemCount(); i++) {
			duTable.getItem(i).setChecked(true);
		}
	}
  
	public CpuSelectionPage getCpuSelectionPage() {
		return cpuSelectionPage;
	}
}
