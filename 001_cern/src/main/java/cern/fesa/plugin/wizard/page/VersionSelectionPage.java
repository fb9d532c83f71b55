/*
 * Lets the user pick a FESA framework version from those reported by the VersionManager service
 * and, when files are given, set each file's major, minor and tiny product version. Each file gets
 * a VersionPicker row built by reading that file, and while reading, each picker also lowers the
 * page's shared lowestFesaVersion field. A "bump all tiny versions" checkbox disables the
 * spinners; getProductVersions then returns each original version with its tiny number raised by
 * one instead of the spinner values. Changing the framework combo refreshes the CPU compatibility
 * label and marks the page incomplete with an error when that framework needs a newer plug-in. The
 * getters read widgets, so createControl must have run before they are called.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.version.VersionManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.FwkVersion;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wizard page for selecting the FESA version.
 */
public class VersionSelectionPage extends WizardPage implements Listener
{

    /** Class logger */
    private static final Logger LOGGER =
        LoggerFactory.getLogger(VersionSelectionPage.class);

    /**
     * The running plug-in's version, read once per page. It labels the plug-in group, and
     * handleEvent compares it with each framework's minimum plug-in version; when it is null the
     * label shows a fallback text instead.
     */
    private Version pluginVer = PluginUtils.getPluginVersion();

    /** Minimum version */
    private static final int MIN_VERSION = 0;

    /** Maximum version */
    private static final int MAX_VERSION = 99;

    /** Fesa version to select at the beginning */
    private final Version defaultVersion;

    /** Whether the latest version has to be selected by default */
    private final boolean selectLatestVersion;

    /** List of FESA classes and the deploy units to update */
    private final List<IFile> fesaFiles;

    /** Combo box with all available FESA framework versions */
    private Combo fesaVersionCombo;

    /** Button that triggers if all tiny versions should be incremented by one */
    private Button bumpAllTinyVersions;

    /** Label that displays FESA Eclipse Plugin version */
    private Label lPluginVersion;

    /**
     * Label that shows information about compatible CPUs for the selected FESA
     * framework version
     */
    private Label lCpuCompatible;

    /** List of used {@link VersionPicker}-s */
    private List<VersionPicker> versionPickers;

    /** Lowest FESA version in the selected files */
    private Version lowestFesaVersion;

    /**
     * Version picker enables the user to increase version number (major, minor,
     * tiny).
     */
    @SuppressWarnings("synthetic-access")
    private class VersionPicker
    {
        /** Product-name */
        private String productName;

        /** Product-version */
        private Version productVersion;

        /** Spinner for major version number */
        private Spinner majorVersionPicker;

        /** Spinner for minor version number */
        private Spinner minorVersionPicker;

        /** Spinner for tiny version number */
        private Spinner tinyVersionPicker;

        /**
         * Creates the version controls for the given file.
         * 
         * @param container
         *            The parent composite.
         * @param fesaFile
         *            The FESA file whose version is shown.
         */
        public VersionPicker(Composite container, IFile fesaFile)
        {
            // Reading comes before any widget is created. If reading throws, the row gets no
            // widgets and tinyVersionPicker stays null, which createControl uses to leave this
            // picker out of versionPickers.
            try {
                FesaEntity entity =
                    new FesaDocument(fesaFile.getLocationURI()).read();
                productName = entity.getName();
                productVersion = entity.getVersion();

                Version fesaVersion = entity.getFesaVersion();
                // lowestFesaVersion belongs to the outer page, so each picker lowers it in turn,
                // and the null test seeds it with the first file read. For example, files at
                // 7.0.0, 6.2.1 and 7.1.0 leave 6.2.1.
                if (lowestFesaVersion == null
                    || lowestFesaVersion.greaterThan(fesaVersion)) {
                    lowestFesaVersion = fesaVersion;
                }

                Label name = new Label(container, SWT.NONE);
                GridData dataLayout =
                    new GridData(SWT.LEFT, SWT.CENTER, true, false);
                dataLayout.horizontalSpan = 3;
                name.setLayoutData(dataLayout);
                name.setText(fesaFile.getName());
                // The bold font is created for this label alone and disposed together with it, so
                // each picker owns and frees its own font.
                FontDescriptor boldDescriptor =
                    FontDescriptor.createFrom(name.getFont()).setStyle(
                        SWT.BOLD);
                Font boldFont = boldDescriptor.createFont(name.getDisplay());
                name.setFont(boldFont);
                name.addListener(SWT.Dispose, event -> boldFont.dispose());

                // Instantiation files get disabled spinners; every other entity type is treated as
                // a class or deploy unit and stays editable.
                boolean isClassOrDeployUnit = true;
                if (entity instanceof InstantiationClass) {
                    isClassOrDeployUnit = false;
                }

                Label major = new Label(container, SWT.NONE);
                dataLayout = new GridData(SWT.CENTER, SWT.CENTER, true, false);
                major.setLayoutData(dataLayout);
                major.setText("Major version");

                Label minor = new Label(container, SWT.NONE);
                dataLayout = new GridData(SWT.CENTER, SWT.CENTER, true, false);
                minor.setLayoutData(dataLayout);
                minor.setText("Minor version");

                Label tiny = new Label(container, SWT.NONE);
                dataLayout = new GridData(SWT.CENTER, SWT.CENTER, true, false);
                tiny.setLayoutData(dataLayout);
                tiny.setText("Tiny version");

                majorVersionPicker = new Spinner(container, SWT.BORDER);
                dataLayout = new GridData(SWT.CENTER, SWT.CENTER, true, false);
                majorVersionPicker.setLayoutData(dataLayout);
                setBounds(majorVersionPicker);
                // A file without a product version shows 0 in each spinner. getProductVersions
                // still throws for such a file, because it asks for the original version first.
                majorVersionPicker
                    .setSelection((productVersion != null) ? productVersion.major
                        : MIN_VERSION);
                majorVersionPicker.setEnabled(isClassOrDeployUnit);

                minorVersionPicker = new Spinner(container, SWT.BORDER);
                dataLayout = new GridData(SWT.CENTER, SWT.CENTER, true, false);
                minorVersionPicker.setLayoutData(dataLayout);
                setBounds(minorVersionPicker);
                minorVersionPicker
                    .setSelection((productVersion != null) ? productVersion.minor
                        : MIN_VERSION);
                minorVersionPicker.setEnabled(isClassOrDeployUnit);

                tinyVersionPicker = new Spinner(container, SWT.BORDER);
                dataLayout = new GridData(SWT.CENTER, SWT.CENTER, true, false);
                tinyVersionPicker.setLayoutData(dataLayout);
                setBounds(tinyVersionPicker);
                tinyVersionPicker
                    .setSelection((productVersion != null) ? productVersion.tiny
                        : MIN_VERSION);
                tinyVersionPicker.setEnabled(isClassOrDeployUnit);
            }
            catch (FesaException e) {
                LOGGER.error(e.getMessage());
            }
        }

        /**
         * Returns the name of the product, that corresponds to this version
         * picker.
         * 
         * @return The name of the product.
         */
        public String getProductName()
        {
            return productName;
        }

        /**
         * @return The original (non-edited) Version of the product.
         * @throws FesaException
         *             If the original Version cannot be determined.
         */
        public Version getOriginalProductVersion() throws FesaException
        {
            // The null check here is what makes a file without a product version fail at
            // getProductVersions instead of later.
            if (productVersion == null) {
                throw new FesaException(
                    "Could not determine product version");
            }
            return productVersion;
        }

        /**
         * @return The edited (by the end user) version.
         * @throws FesaException
         *             If the version cannot be determined.
         */
        public Version getEditedProductVersion() throws FesaException
        {
            // Builds a new Version from the current spinner values; each number lies between 0 and
            // 99 because of setBounds.
            return new Version(majorVersionPicker.getSelection(),
                minorVersionPicker.getSelection(),
                tinyVersionPicker.getSelection());
        }

        /**
         * Enables/disables the controls of the VersionPicker.
         * 
         * @param enabled true to enable, false to disable
         */
        public void setEnabled(boolean enabled)
        {
            // Passing true also enables the spinners of instantiation files that were disabled
            // when they were built.
            majorVersionPicker.setEnabled(enabled);
            minorVersionPicker.setEnabled(enabled);
            tinyVersionPicker.setEnabled(enabled);
        }

        /**
         * Sets the bounds of the given spinner control.
         * 
         * @param spinner
         *            The spinner control.
         */
        private void setBounds(Spinner spinner)
        {
            spinner.setMinimum(MIN_VERSION);
            spinner.setMaximum(MAX_VERSION);
        }
    }


    /**
     * Constructor.
     * 
     */
    public VersionSelectionPage()
    {
        // With no default version, latest not forced and no files, only the framework combo is
        // shown and nothing is preselected, so createControl leaves the page incomplete.
        this(null, false, null);
    }

    /**
     * Constructor.
     * 
     * @param defaultVersion
     *            The fesa version to select at the beginning.
     * @param selectLatestVersion
     *            Whether the latest version has to be selected by default.
     * @param fesaFiles
     *            Fesa classes and deploy unit files for which the version has
     *            to be specified.
     */
    public VersionSelectionPage(Version defaultVersion,
        boolean selectLatestVersion, List<IFile> fesaFiles)
    {
        super(Messages.get(Message.SELECT_VERSION_TITLE));
        setTitle(Messages.get(Message.SELECT_VERSION_TITLE));
        setDescription(Messages.get(Message.SELECT_VERSION_DESCRIPTION));
        this.selectLatestVersion = selectLatestVersion;
        // selectLatestVersion takes precedence: the given default is dropped, so createControl
        // neither matches it in the loop nor writes it into the combo at the end.
        if (this.selectLatestVersion) {
            this.defaultVersion = null;
        }
        else {
            this.defaultVersion = defaultVersion;
        }
        // A null list becomes an empty one, so the later size and isEmpty checks need no null
        // test.
        if (fesaFiles == null) {
            this.fesaFiles = Collections.emptyList();
        }
        else {
            this.fesaFiles = fesaFiles;
        }
        // Sized for one picker per file, though pickers for unreadable files are never added.
        versionPickers = new ArrayList<VersionSelectionPage.VersionPicker>(
            this.fesaFiles.size());
    }

    /*
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public void createControl(Composite parent)
    {
        // The page scrolls in both directions; setMinSize at the end of this method sets the
        // height at which vertical scrolling starts.
        ScrolledComposite scroll = new ScrolledComposite(parent,
            SWT.H_SCROLL | SWT.V_SCROLL);
        scroll.setExpandHorizontal(true);
        scroll.setExpandVertical(true);

        setControl(scroll);
        Composite container = new Composite(scroll, SWT.NONE);
        scroll.setContent(container);

        GridLayout layout = new GridLayout(1, true);
        container.setLayout(layout);

        Group pluginVersion = new Group(container, SWT.NONE);
        GridData dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
        pluginVersion.setLayoutData(dataLayout);
        layout = new GridLayout(1, true);
        pluginVersion.setLayout(layout);
        pluginVersion.setText("FESA Eclipse plug-in version");

        lPluginVersion = new Label(pluginVersion, SWT.NONE);
        if (pluginVer != null) {
            lPluginVersion.setText(pluginVer.toString());
        }
        else {
            lPluginVersion.setText("Undetected FESA Eclipse plug-in version");
        }

        Group frameworkVersion = new Group(container, SWT.NONE);
        dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
        frameworkVersion.setLayoutData(dataLayout);
        layout = new GridLayout(1, true);
        frameworkVersion.setLayout(layout);
        frameworkVersion.setText(Messages.get(
            Message.FESA_FRAMEWORK_VERSION));

        fesaVersionCombo = new Combo(frameworkVersion, SWT.READ_ONLY);
        VersionManager versionManager = ServiceLocator
            .getService(VersionManager.class);
        SortedSet<FwkVersion> availableVersions =
            versionManager.getAvailableFesaVersions();

        dataLayout = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        fesaVersionCombo.setLayoutData(dataLayout);

        int i = 0;
        boolean versionSelected = false;
        // Each item's label is the version text plus optional " (local)" and " (unreleased)"
        // suffixes. The same label is the key under which the FwkVersion is stored in the combo's
        // data, so handleEvent and the CPU label find the version again from the selected text;
        // for example, "7.1.0 (local)" maps back to its FwkVersion.
        for (FwkVersion f : availableVersions) {
            StringBuilder sb = new StringBuilder(f.toString());
            if (f.local) {
                sb.append(" (local)");
            }
            if (f.unreleased) {
                sb.append(" (unreleased)");
            }
            fesaVersionCombo.add(sb.toString());
            fesaVersionCombo.setData(sb.toString(), f);

            // Only the first match is selected. With selectLatestVersion, the first entry in the
            // sorted set's iteration order that is not a dev version wins; otherwise, the entry
            // equal to defaultVersion wins.
            if (!versionSelected) {
                if (selectLatestVersion && !f.isDev()) {
                    fesaVersionCombo.select(i);
                    versionSelected = true;
                }
                else if (f.equals(defaultVersion)) {
                    fesaVersionCombo.select(i);
                    versionSelected = true;
                }
            }
            i++;
        }
        fesaVersionCombo.addListener(SWT.Modify, this);

        // The CPU label exists only when the service asks for compatibility checks, and
        // setCpuCompatibleText does nothing while it is null. Its first text comes from the
        // preselected entry; with no selection the combo text has no stored data and the label
        // stays blank.
        if (versionManager.isCheckCpuCompatibility()) {
            lCpuCompatible = new Label(frameworkVersion, SWT.NONE);
            GridData gridData =
                    new GridData(SWT.FILL, SWT.CENTER, true, false);
            gridData.horizontalSpan = 2;
            lCpuCompatible.setLayoutData(gridData);

            FwkVersion fwkVersion =
                    (FwkVersion) fesaVersionCombo.getData(fesaVersionCombo
                            .getText());
            if (fwkVersion != null) {
                setCpuCompatibleText(fwkVersion);
            }
        }

        // The product version group is built only when files were given, so bumpAllTinyVersions
        // stays null otherwise.
        if (!fesaFiles.isEmpty()) {
            Group productVersion = new Group(container, SWT.NONE);
            dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
            productVersion.setLayoutData(dataLayout);
            layout = new GridLayout(3, true);
            productVersion.setLayout(layout);
            productVersion.setText(Messages.get(Message.PRODUCT_VERSION));

            // The checkbox spans the three columns. Each picker then adds a row with the file
            // name, a row of three headings and a row of three spinners.
            bumpAllTinyVersions = new Button(productVersion, SWT.CHECK);
            dataLayout =
                new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
            dataLayout.horizontalSpan = 3;
            bumpAllTinyVersions.setLayoutData(dataLayout);
            bumpAllTinyVersions.setText(Messages
                .get(Message.BUMP_ALL_TINY_VERSIONS));

            // Each file is read here to decide whether the checkbox starts checked and is read
            // again inside VersionPicker to build its row. Any instantiation file checks the box
            // and disables the pickers already in the list.
            for (IFile f : fesaFiles) {
                try {
                    URI uri = f.getLocationURI();
                    if (uri != null) {
                        FesaEntity entity =
                            new FesaDocument(uri).read();
                        if (entity instanceof InstantiationClass) {
                            bumpAllTinyVersions.setSelection(true);
                            enableVersionPickers(false);
                        }
                    }
                    else {
                        LOGGER.trace("File not found: "
                            + f.getFullPath().toOSString());
                    }
                }
                catch (FesaException e) {
                    LOGGER.error(e.getMessage());
                }

                // a file that could not be read gets no version controls
                VersionPicker picker = new VersionPicker(productVersion, f);
                if (picker.tinyVersionPicker != null) {
                    versionPickers.add(picker);
                }
            }
            // In SWT, setSelection does not fire Selection events, so the box's initial state is
            // applied directly through enableVersionPickers above rather than through handleEvent.
            bumpAllTinyVersions.addListener(SWT.Selection, this);
        }

        // select the default fesa version
        if (defaultVersion != null) {
            // On a read-only combo, setText selects the item whose text equals the default's
            // string, so an item labelled with a suffix such as " (local)" does not match it.
            fesaVersionCombo.setText(defaultVersion.toString());
        }
        else if (defaultVersion == null && !selectLatestVersion) {
            // Nothing is chosen, so the page stays incomplete until the user picks a version and
            // handleEvent marks it complete.
            setPageComplete(false);
        }

        // A minimum width of 0 lets the content shrink with the page; the container's preferred
        // height is the point below which the vertical scrollbar appears.
        scroll.setMinSize(0, container.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
        scroll.layout();
        // pack resizes the whole wizard shell to fit this page, and the shell is then moved to the
        // centre position from PluginUtils when one is available.
        getShell().pack();
        Point pos = PluginUtils.getCenterPosition();
        if (pos != null) {
            getShell().setLocation(pos.x, pos.y);
        }
    }

    /**
     * @return The FESA version selected by the user.
     * @throws FesaException
     *             If the FESA version cannot be detected.
     */
    public Version getFesaVersion() throws FesaException
    {
        // Splitting on the first space strips the suffixes, so "7.1.0 (local)" becomes "7.1.0"
        // before Version parses it. An empty selection is passed to Version as an empty string.
        String fesaVersion = fesaVersionCombo.getText();
        fesaVersion = fesaVersion.split(" ", 2)[0];
        return new Version(fesaVersion);
    }

    /**
     * @return The lowest FESA version in the selected files.
     */
    public Version getLowestFesaVersion()
    {
        return lowestFesaVersion;
    }

    /**
     * Gets the edited product versions.
     * 
     * @return the edited product versions.
     * @throws FesaException
     */
    public Map<String, Version> getProductVersions() throws FesaException
    {
        // Results are keyed by product name, so when two files share a name, the picker that comes
        // later in the list overwrites the earlier one.
        Map<String, Version> productVersions = new HashMap<String, Version>(
            versionPickers.size());
        for (VersionPicker picker : versionPickers) {
            // The original version is fetched for every picker, even when the box is unchecked, so
            // one file without a product version makes the whole call throw.
            Version version = picker.getOriginalProductVersion();
            // When the box is checked, 2.3.4 becomes 2.3.5 whatever the spinners show; this sum is
            // not limited by MAX_VERSION. When it is unchecked, the spinner values are used as
            // they stand.
            if (bumpAllTinyVersions.getSelection()) {
                version = new Version(version.major, version.minor,
                    version.tiny + 1);
            }
            else {
                version = picker.getEditedProductVersion();
            }
            productVersions.put(picker.getProductName(), version);
        }
        return productVersions;
    }

    /*
     * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
     */
    @Override
    public void handleEvent(Event event)
    {
        // A combo change refreshes the CPU text and then compares plug-in versions. If the
        // framework's minimum plug-in version is greater than the running one, the page is blocked
        // with an error; otherwise it is completed and the error cleared. This is the only place
        // that completes a page that started with no selection.
        if (event.widget == fesaVersionCombo) {
            String fesaVersion = fesaVersionCombo.getText();
            FwkVersion fwkVersion = (FwkVersion) fesaVersionCombo
                    .getData(fesaVersion);
            setCpuCompatibleText(fwkVersion);

            if (fwkVersion.minPluginVersion.greaterThan(pluginVer)) {
                setPageComplete(false);
                setErrorMessage(Messages
                        .getError(ErrorMessage.PLUGIN_NEEDS_UPDATE));
            } else {
                setPageComplete(true);
                setErrorMessage(null);
            }
        }
        else if (event.widget == bumpAllTinyVersions) {
            // Checking the box disables every listed picker, and unchecking enables every one.
            boolean enabled = !bumpAllTinyVersions.getSelection();
            enableVersionPickers(enabled);
        }
    }
    
    /**
     * Enables/disables all version pickers.
     * 
     * @param enabled true to enable a version picker, false to disable
     */
    private void enableVersionPickers(boolean enabled)
    {
        for (VersionPicker vp : versionPickers) {
            vp.setEnabled(enabled);
        }
    }
    
    /**
     * Updates version compatible field using given FesaVersion.
     * 
     * @param fwkVersion
     */
    private void setCpuCompatibleText(FwkVersion fwkVersion) {

        // The label is emptied when the framework lists no CPUs; otherwise it shows the message
        // filled with the set's bracketed toString form.
        if (lCpuCompatible != null) {
            String cpuCompatibleText = "";
            Set<String> compatiblePlatforms = fwkVersion.getCompatibleCpus();
            if (compatiblePlatforms.size() > 0) {
                cpuCompatibleText =
                    Messages.get(
                            Message.VERSION_COMPATIBLE_WITH_CPUS,
                            compatiblePlatforms.toString());
            }
            lCpuCompatible.setText(cpuCompatibleText);
        }
    }

}
