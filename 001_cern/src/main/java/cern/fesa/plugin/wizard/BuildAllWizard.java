/*
 * Collects build settings for the selected files and starts one background build job. The
 * constructor decides between a deploy-unit page and a plain CPU selection page. addPages builds
 * the matching page, and performFinish reads that same page back, so the showDeployUnits flag ties
 * all three together.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.control.build.BuildManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.job.BuildAllJob;
import cern.fesa.plugin.popup.ErrorReportDialog;
import cern.fesa.plugin.wizard.page.BuildDeployUnitsWizardPage;
import cern.fesa.plugin.wizard.page.CpuSelectionPage;
import cern.fesa.utils.service.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildAllWizard extends BaseWizard {

    private static final Logger LOGGER = LoggerFactory.getLogger(BuildAllWizard.class);

    /**
     * The selection page
     */
    private CpuSelectionPage cpuSelectionPage;
    private BuildDeployUnitsWizardPage deployUnitsDialog;
    /**
     * True only when at least one file is given and every file is a design class. addPages can
     * still clear it if the deploy-unit page cannot be built.
     */
    private boolean showDeployUnits;

    /**
     * Constructor
     */
    public BuildAllWizard(final List<IFile> fesaFiles) {
        super(fesaFiles);
        showDeployUnits = fesaFiles.size() != 0;
        for (final IFile fesaFile : fesaFiles) {
            // Each file is parsed from disk, and a single file that is not a design class drops
            // the deploy-unit page for all of them.
            if (!new FesaDocument(fesaFile.getLocation().toFile()).isDesignClass()) {
                showDeployUnits = false;
            }
        }
        
    }

    /** {@inheritDoc} */
    @Override
    public void addPages() {
        if (showDeployUnits) {
            try {
                deployUnitsDialog = new BuildDeployUnitsWizardPage(fesaFiles);
                addPage(deployUnitsDialog);
            } catch (final FesaException e) {
                LOGGER.error("Error building wizard", e);
                // the deploy units are unknown: the selected files are built alone
                showDeployUnits = false;
            }
        }
        // Reached both when deploy units were never wanted and after the fallback above. The CPU
        // list and its restricted flag come from the build manager for the selected entities.
        if (!showDeployUnits) {
            BuildManager.CpuSet cpuSet = ServiceLocator.getService(BuildManager.class).getCompatibleCpus(
                    PluginUtils.toFesaEntities(fesaFiles));
            cpuSelectionPage = new CpuSelectionPage(cpuSet.cpus, cpuSet.restricted);
            addPage(cpuSelectionPage);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean performFinish() {
        BuildAllJob job;
        if (showDeployUnits) {
            List<IFile> filesToBuild = new ArrayList<IFile>();
            filesToBuild.addAll(deployUnitsDialog.getDeployUnitsToBuild());

            // An empty deploy-unit selection falls back to building the files first selected,
            // using the CPUs chosen on the page nested in the deploy-unit page.
            if (filesToBuild.isEmpty()) {
                job = new BuildAllJob(fesaFiles, deployUnitsDialog.getCpuSelectionPage().getSelectedCpus());
            } else {
                job = new BuildAllJob(filesToBuild, deployUnitsDialog.getCpuSelectionPage().getSelectedCpus());
            }
        } else {
            job = new BuildAllJob(fesaFiles, cpuSelectionPage.getSelectedCpus());
        }
        // The error report is attached before scheduling, so it is in place when the job starts.
        // Returning true closes the wizard while the build runs in the background.
        ErrorReportDialog.openErrorReportOnFailure(job);
        job.schedule();
        return true;
    }

}
