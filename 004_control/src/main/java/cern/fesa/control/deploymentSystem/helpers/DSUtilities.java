/*
 * Static helpers for deployment: a FESA document is checked through the Validator, files are
 * delivered by running the system cp command once per file, and a FEC's setup is kept as symbolic
 * links under the PXE boot directory and under the FEC's own nfsinit directory.
 * adjustFECConfiguration writes those links from a configuration result, matching it by name or
 * version against the FESA, timing, misc and OS image catalogs returned by FECConfigurationXMLAPI.
 * readFECConfiguration walks the same links back into a FEC object by matching their targets
 * against those same catalogs. storeFECConfiguration records the configuration in the deployment
 * info XML file rather than in the links. Most failures in the three FEC methods are logged rather
 * than thrown.
 */
package cern.fesa.control.deploymentSystem.helpers;

import cern.fesa.control.deploymentSystem.DSConfigResult;
import cern.fesa.control.deploymentSystem.DSConfigurationXMLAPI;
import cern.fesa.control.deploymentSystem.FECConfigurationXMLAPI;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.control.utils.ParallelStream;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Utilities used by DeploymentSystem.
 *
 */
public class DSUtilities {

    private static final Logger LOGGER = LoggerFactory.getLogger(DSUtilities.class);

    private static final String fesaDEVLinkName = "50_fesa_dev";
    private static final String fesaPROLinkName = "50_fesa_pro";
    /**
     * Name of the timing link placed in each FEC's nfsinit directory.
     */
    private static final String timingLinkName = "20_timing-rte";
    /**
     * Name of the optional shortcuts link, created only when the configuration's Misc entry has
     * its value set.
     */
    private static final String userComfortLinkName = "60_niceShortcuts";

    /**
     * Validate a FESA document. Uses
     * {@link Validator#validate(FesaDocument, boolean)} .
     *
     * @param fesaDocument
     *            FESA full document.
     * @return True if fesaDocument is valid, otherwise false.
     */
    public static boolean validate(FesaDocument fesaDocument) {

        // Only the size of the error list is checked: any error at all gives false, and the errors
        // themselves are not logged, only the document name.
        boolean valid = false;
        Validator validator = new Validator();
        List<FesaDocumentError> errors = validator.validate(fesaDocument, false);
        
        if(errors.size() == 0) {
            LOGGER.info("{} is valid.", fesaDocument.getName());
            valid = true;
        } else {
            LOGGER.error("{} is invalid.", fesaDocument.getName());
        }

        return valid;
    }

    /**
     * Copy files to target directory.
     *
     * @param files
     *            Files which must be copied.
     * @param directory
     *            Target directory.
     * @param preserve
     *            Preserve original status.
     *
     * @throws FesaException
     */
    public static void copyFiles(File[] files, File directory, boolean preserve)
            throws FesaException {

        String deliverCommand;

        try {
            // The command is built as one string; with preserve set, cp keeps the source's mode,
            // ownership and timestamps on the copy, and the target directory gets a trailing
            // separator so cp treats it as a directory.
            deliverCommand = "cp ";

            if(preserve)
                deliverCommand += "--preserve=mode,ownership,timestamps";

            for(File file : files) {

                String cmd = deliverCommand + " " + file.getAbsolutePath()
                        + " " + directory.getAbsolutePath() + File.separator;

                LOGGER.info(cmd);

                // The child's standard output and error are handed to ParallelStream instances
                // started before waitFor, because a child whose unread pipe fills can block and
                // never finish.
                Process cp = Runtime.getRuntime().exec(cmd);
                ParallelStream output = new ParallelStream(cp.getInputStream());
                ParallelStream errors = new ParallelStream(cp.getErrorStream());
                output.start();
                errors.start();

                cp.waitFor();

                // A non-zero cp status ends the loop, so files after the failing one are not
                // copied; this bare FesaException is caught below and rethrown wrapped as a
                // delivery exception.
                if(cp.exitValue() != 0) {
                    throw new FesaException();
                }

                // Any file whose name contains cfg anywhere, for example app.cfg or cfgtool, has
                // its execute bits cleared on the copy in the target directory.
                if(file.getName().contains("cfg")) {
                    File goal = new File(directory.getAbsolutePath() +
                                    File.separator + file.getName());
                    if(goal.exists()) {
                        removeExecutablePermissions(goal);
                    }
                }
            }

        } catch (IllegalThreadStateException e) {
            // exitValue throws this only for a process that has not ended; it is logged and the
            // method returns without an exception.
            LOGGER.error(e.getMessage(),e.fillInStackTrace());
        } catch (Exception e) {
            // Every other failure, such as an exec IOException, an interrupted waitFor or the
            // non-zero exit above, is logged with a group membership hint and rethrown as
            // FesaException with the cause attached.
            LOGGER.info("Error while trying to copy files to "
                                    + directory.getAbsolutePath() + ".");
            LOGGER.info("Please make sure you are a member of Linux user group 'fesa'.");
            LOGGER.error(e.getMessage(),e.fillInStackTrace());
            throw new FesaException("Exception during delivery", e);
        }
    }

    /**
     * Remove executable permissions on a file.
     * This method is used to remove the executable permissions on
     * the cfg files copied by {@link #copyFiles(File[], File, boolean)}.
     *
     * @param file
     *            File whose executable permissions are removed.
     */
    public static void removeExecutablePermissions(File file) {
        // The chmod -x child is started without waiting for it or reading its exit status; only a
        // failure to start it is logged.
        if(file.exists()) {
            try {
                Runtime.getRuntime().exec("chmod -x " +
                                file.getAbsolutePath());
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Insert the given FEC configuration into the deployment system info file.
     */
    public static void storeFECConfiguration(String fec, FECconfigResult fcr) {
        // A null result is logged and ignored, leaving the info file untouched.
        if(fcr == null) {
            LOGGER.error("DS: No FEC configuration for {} available.", fec);
            return;
        }
        try {
            // The info file is parsed into a DOM, the FEC entry is inserted through
            // DSConfigurationXMLAPI, and the changed document from the result is written back over
            // the same file; a failure in any step is logged by message only, so the caller cannot
            // tell it from success.
            File DSInfo = DSConfigurationXMLAPI.getOrCreateInfoFile();
            Document document = DSConfigurationXMLAPI.getDocument(DSInfo);
            DSConfigResult dsConfigResult = DSConfigurationXMLAPI.insertFECconfiguration(document, fec, fcr);
            Document changedDocument = dsConfigResult.getDocument();
            XmlUtils.writeDocument(DSInfo, changedDocument);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Adjust the OS image link and the nfsinit symbolic links of a FEC
     * to match the given configuration.
     */
    public static void adjustFECConfiguration(String fec, FECconfigResult fcr) {

        // A null result is logged and no link or directory is touched.
        if(fcr == null) {
            LOGGER.error("DS: No FEC configuration for {} available.", fec);
            return;
        }

        try {
            // The four catalogs are reloaded on every call; the configuration is matched to their
            // entries by name or version string, and any target with no matching entry stays an
            // empty string.
            List<FESAversions> fv = FECConfigurationXMLAPI.getFESAVersions();
            List<TimingVersions> tv = FECConfigurationXMLAPI.getTimingVersions();
            List<Misc> mi = FECConfigurationXMLAPI.getMiscItems();
            List<OSImage> osi = FECConfigurationXMLAPI.getOSImages();

            // When several OS images share a name, the last one in the list wins, since the loop
            // keeps overwriting.
            String linkTargetOS = "";
            for (OSImage o: osi) {
                if (o.getName().equals(fcr.getOsImage().getName()))
                    linkTargetOS = o.getLinkName();
            }

            String PXE = "/common/tftp/csco/pxe/pxelinux.cfg/";

            // The PXE link is named after the FEC itself. An existing link is replaced only when
            // its target differs from the catalog link name, its canonical path lacks the image
            // name, and the FEC name does not start with asl; a missing link is simply created.
            String symLink = PXE+fec;
            File file = new File(symLink);
            if(file.exists() && !Files.readSymbolicLink(file.toPath()).toString().equals(linkTargetOS)) {
                String canonicalPath = file.getCanonicalPath();
                if (!canonicalPath.contains(fcr.getOsImage().getName())) {
                    if(!fec.startsWith("asl")) {
                        LabUtils.removeSymbolicLink(PXE, fec);
                        LOGGER.info("DS: Symbolic link {} to {} removed.", PXE + fec, linkTargetOS);
                        LabUtils.createSymbolicLink(PXE, fcr.getOsImage().getName(), fec);
                        LOGGER.info("DS: OS image {} adjusted for FEC {} to use {}.", fcr.getOsImage().getName(), fec, linkTargetOS);
                    }
                }
            } else {
                if(!file.exists()) {
                    LabUtils.createSymbolicLink(PXE, fcr.getOsImage().getName(), fec);
                    LOGGER.info("DS: OS image {} adjusted for FEC {} to use {}.", fcr.getOsImage().getName(), fec, linkTargetOS);
                }
            }

            // state picks the FESA link: development builds 50_fesa_dev, production builds
            // 50_fesa_pro, and any other value builds neither, though timing and shortcuts are
            // still handled; a null state throws at the comparison and the outer catch logs it.
            String state = fcr.getState();

            String NFSINIT = "/common/export/nfsinit/"+fec+File.separator;

            String fesaDEV = "50_fesa_dev";
            String fesaPRO = "50_fesa_pro";
            File fecNFSInitDir = new File(NFSINIT);
            // A missing nfsinit directory is created first; the second exists check covers a
            // failed mkdirs, in which case no link is changed and an error asks for a regular
            // release.
            if (!fecNFSInitDir.exists()) {
                boolean created = fecNFSInitDir.mkdirs();
                LOGGER.info("Directory {} was missing. Created: {}", NFSINIT, created);
            }
            if (fecNFSInitDir.exists()) {
                String linkTargetDev = "";
                String linkTargetPro = "";
                // Both the dev and pro scripts come from the single FESA entry whose version
                // string equals the configured one, the last such entry if there are several.
                for (FESAversions v : fv) {
                    if (v.getFESAversion().equals(fcr.getFesaVersion().getFESAversion())) {
                        linkTargetDev = v.getScriptDev();
                        linkTargetPro = v.getScriptPro();
                    }
                }
                String linkTargetTiming = "";
                for (TimingVersions t : tv) {
                    if (t.getTimingVersion().equals(fcr.getTimingVersion().getTimingVersion()))
                        linkTargetTiming = t.getScript();
                }
                String linkTargetNiceShortcuts = "";
                for (Misc m : mi) {
                    if (m.getName().equals(fcr.getMisc().getName())) {
                        linkTargetNiceShortcuts = m.getScript();
                    }
                }
                if (state.equals("development")) {

                	// In development the production link is cleared first; the dev link is then
                	// removed whenever it exists and, since exists is asked of the file system
                	// again, recreated toward the dev script, so it is rebuilt on every call.
                	String symLinkPro = NFSINIT+fesaPRO;
                    file = new File(symLinkPro);

                    if(file.exists() && !Files.readSymbolicLink(file.toPath()).equals(linkTargetDev)) {
                        LabUtils.removeSymbolicLink(NFSINIT, fesaPRO);
                        LOGGER.info("DS: Symbolic link {} to {} removed.", NFSINIT + fesaPRO, linkTargetPro);
                    }
                   
                    symLink = NFSINIT+fesaDEV;
                    file = new File(symLink);
                    if(file.exists()) {
                    	LabUtils.removeSymbolicLink(NFSINIT, fesaDEV);
                        LOGGER.info("DS: Symbolic link {} to {} removed.", NFSINIT + fesaPRO, linkTargetPro);
                    }
                    if(!file.exists()) {
                        LabUtils.createSymbolicLink(NFSINIT, linkTargetDev, fesaDEV);
                        LOGGER.info("DS: Symbolic link {} to {} created in {}.", fesaDEV, linkTargetDev, NFSINIT);
                    }

                } else if (state.equals("production")) {

                    // In production the dev link is taken away, then the pro link is kept only
                    // while its target text equals the pro script; otherwise it is removed and,
                    // because exists reads the file system again, recreated pointing at the pro
                    // script.
                    String symLinkDev = NFSINIT+fesaDEV;
                    file = new File(symLinkDev);

                    if(file.exists() && !Files.readSymbolicLink(file.toPath()).equals(linkTargetPro)) {
                        LabUtils.removeSymbolicLink(NFSINIT, fesaDEV);
                        LOGGER.info("DS: Symbolic link {} to {} removed.", NFSINIT + fesaDEV, linkTargetDev);
                    }

                    symLink = NFSINIT+fesaPRO;
                    file = new File(symLink);

                    // Remove the link if it points to another FESA version
                    if(file.exists() && !Files.readSymbolicLink(file.toPath()).toString().equals(linkTargetPro)) {
                        LabUtils.removeSymbolicLink(NFSINIT, fesaPRO);
                        LOGGER.info("DS: Symbolic link {} removed.", NFSINIT + fesaPRO);
                    }
                    // Add the link if it is missing
                    if(!file.exists()) {
                        LabUtils.createSymbolicLink(NFSINIT, linkTargetPro, fesaPRO);
                        LOGGER.info("DS: Symbolic link {} to {} created in {}.", fesaPRO, linkTargetPro, NFSINIT);
                    }                    
                }

                // The timing link is handled in every state: an existing link judged different is
                // removed and a missing one is created toward the matched timing script, which is
                // empty when no catalog version matched.
                symLink = NFSINIT+timingLinkName;
                file = new File(symLink);

                if(file.exists() && !Files.readSymbolicLink(file.toPath()).equals(linkTargetTiming)) {
                    LabUtils.removeSymbolicLink(NFSINIT, timingLinkName);
                    LOGGER.info("DS: Symbolic link {} to {} removed.", NFSINIT + timingLinkName, linkTargetTiming);
                }
                if(!file.exists()) {
                    LabUtils.createSymbolicLink(NFSINIT, linkTargetTiming, timingLinkName);
                    LOGGER.info("DS: Symbolic link {} to {} created in {}.", timingLinkName, linkTargetTiming, NFSINIT);
                }

                symLink = NFSINIT+userComfortLinkName;

                file = new File(symLink);
                // isValue of the Misc entry switches shortcuts on or off: when off, removal is
                // attempted whether or not the link exists, and creation happens only when on and
                // the link is absent after the removal step.
                boolean useNiceShortcuts = fcr.getMisc().isValue();
                if((file.exists() && !Files.readSymbolicLink(file.toPath()).equals(NFSINIT+linkTargetNiceShortcuts)) || !useNiceShortcuts) {
                    LabUtils.removeSymbolicLink(NFSINIT, userComfortLinkName);
                    LOGGER.info("DS: Symbolic link {} removed.", NFSINIT +userComfortLinkName);
                }

                if(!file.exists() && useNiceShortcuts) {
                    LabUtils.createSymbolicLink(NFSINIT, linkTargetNiceShortcuts, userComfortLinkName);
                    LOGGER.info("DS: Symbolic link {} to {} created in {}.", userComfortLinkName, linkTargetNiceShortcuts, NFSINIT);
                }

            } else {
                LOGGER.error("DS: Directory {} does not exist. Please perform a regular release at least once.", fecNFSInitDir);
            }
        } catch (Exception e) {
            // Any failure, such as a catalog load error or an unreadable link, is logged by
            // message only and leaves links already changed as they are.
            LOGGER.error(e.getMessage());
        }
    }


    /**
     * Read the current configuration of a FEC from its OS image link
     * and its nfsinit symbolic links.
     */
    public static FEC readFECConfiguration(String fecName) {
        // A null name returns null; every other call returns a FEC object, possibly with no fields
        // set.
        if(fecName==null) {
            LOGGER.error("DS: No FEC configuration available for unknown FEC {}.", fecName);
            return null;
        }

        // Unlike the later steps, these catalog loads sit outside any try, so an exception here
        // reaches the caller.
        List<FESAversions> fv = FECConfigurationXMLAPI.getFESAVersions();
        List<TimingVersions> tv = FECConfigurationXMLAPI.getTimingVersions();
        List<Misc> mi = FECConfigurationXMLAPI.getMiscItems();
        List<OSImage> osi = FECConfigurationXMLAPI.getOSImages();

        FEC fec = new FEC(fecName);

        String PXE = "/common/tftp/csco/pxe/pxelinux.cfg/";
        String symLink = PXE+fecName;
        File file = new File(symLink);
        try {
            // The OS is set to the PXE link's target text when some catalog script contains it; a
            // missing link makes readSymbolicLink throw, which is logged and leaves setOs
            // uncalled.
            String linkName = Files.readSymbolicLink(file.toPath()).toString();
            for (OSImage os : osi) {
                if (os.getScript().contains(linkName))
                    fec.setOs(linkName);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }

        String fecDirectoryBasePath = "/common/export/nfsinit/";
        String fecDirectoryPath = fecDirectoryBasePath + fecName;
        File fecDir = new File(fecDirectoryPath);
        if (fecDir.exists())
        {
            // Each entry is resolved to its canonical path and cut to its last two components, for
            // example /x/y/fesa/run.sh gives fesa/run.sh, which is then looked up by substring in
            // the FESA, timing and misc scripts; a later match overwrites an earlier one.
            File files[] = fecDir.listFiles();
            for (int i=0; i<files.length; i++) {
                try {
                    String canPath = files[i].getCanonicalPath();
                    String[] cp = canPath.split("/");
                    String cPath = cp[cp.length-2]+File.separator+cp[cp.length-1];
                    for (FESAversions v: fv) {
                        // When both scripts of an entry contain the path, the pro check runs
                        // second and so the pro script is the one kept.
                        if(v.getScriptDev().contains(cPath)) {
                            fec.setFesaVersion(v.getScriptDev());
                        }
                        if(v.getScriptPro().contains(cPath)) {
                            fec.setFesaVersion(v.getScriptPro());
                        }
                    }
                    for (TimingVersions t: tv) {
                        if(t.getScript().contains(cPath)) {
                            fec.setTiming(t.getScript());
                        }
                    }
                    for (Misc m: mi) {
                        if(m.getScript().contains(cPath)) {
                            fec.setUserComfort(m.getScript());
                        }
                    }
                } catch (IOException e) {
                    LOGGER.error(e.getMessage());
                }
            }
        }
        else {
            // A missing directory still yields the FEC object, holding at most the OS found above.
            LOGGER.info("DS: FEC {} is not configured yet.", fecName);
            return fec;
        }
        return fec;
    }

}
