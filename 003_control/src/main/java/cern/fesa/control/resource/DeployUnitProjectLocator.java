/*
 * Collects deploy-unit documents from a project folder layout. The two instance loaders walk each
 * subfolder of src/test and keep a subfolder only if it contains a file named after it plus
 * "Timing.xml". From such folders they take every file ending in ".instance", either as one flat
 * list or grouped by folder name. The deploy-unit lookup returns the workspace's
 * "<name>/src/<name>.deploy" only when its stored version equals the requested one, and getFECs
 * lists the src/test subfolders.
 */
package cern.fesa.control.resource;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeployUnitProjectLocator {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeployUnitProjectLocator.class);

    /**
     * Load all instantiation files of a deploy unit project.
     *
     * Only .instance files inside the FEC folders of src/test that contain a matching Timing.xml file are loaded;
     * other .instance files are ignored.
     *
     */
    public static List<FesaDocument> getInstantiationClasses(File deployUnitProject) {
        final List<FesaDocument> instances = new ArrayList<FesaDocument>();

        File testFolder = new File(deployUnitProject, "src" + File.separator + "test");

        for (File fecFolder : FileUtils.listDirectories(testFolder)) {
            // Example: a folder "fecA" counts only if it holds "fecATiming.xml"; without that
            // file, none of its .instance files are returned.
            File timing = new File(fecFolder, fecFolder.getName() + "Timing.xml");
            if (timing.exists()) {
                for (File f : FileUtils.listFiles(fecFolder)) {
                    // The suffix test is case-sensitive, so a file ending in ".INSTANCE" is not
                    // picked up.
                    if (f.getName().endsWith(".instance")) {
                        instances.add(new FesaDocument(f));
                    }
                }
            }
        }
        return instances;
    }

    /**
     * Load all instantiation files of a deploy unit, grouped by FEC folder name.
     *
     */
    public static Map<String, List<FesaDocument>> getFecsInstances(File deployUnitProject) {
        final Map<String, List<FesaDocument>> instances = new HashMap<String, List<FesaDocument>>();

        File testFolder = new File(deployUnitProject, "src" + File.separator + "test");

        for (File fecFolder : FileUtils.listDirectories(testFolder)) {
            File timing = new File(fecFolder, fecFolder.getName() + "Timing.xml");
            if (timing.exists()) {
                for (File f : FileUtils.listFiles(fecFolder)) {
                    if (f.getName().endsWith(".instance")) {
                        // The list for a folder is created on the first matching file, so a folder
                        // that has a Timing file but no .instance files gets no key in the map.
                        List<FesaDocument> fecInstances = instances.get(fecFolder.getName());
                        if (fecInstances == null) {
                            fecInstances = new ArrayList<FesaDocument>();
                            instances.put(fecFolder.getName(), fecInstances);
                        }
                        fecInstances.add(new FesaDocument(f));
                    }
                }
            }
        }
        return instances;
    }

    /**
     * Tries to load the deploy unit with the given name and version from the given workspace.
     *
     */
    public static FesaDocument getLocalDeployUnit(File workspace, String deployUnitName, Version version) {
        final String fileName = deployUnitName + ".deploy";
        final FesaDocument local = new FesaDocument(workspace, deployUnitName + File.separator + "src" + File.separator
            + fileName);
        try {
            // The existence check runs first, so read() is only attempted on a file that exists. A
            // missing file or a version mismatch gives null, and so does a read failure, which is
            // only logged at debug level.
            if (!local.exists() || !version.equals(local.read().getVersion())) {
                return null;
            }
        } catch (FesaException e) {
            LOGGER.debug("Could not read deploy-unit file {}", local);
            return null;
        }
        return local;
    }

    public static List<File> getFECs(File deployUnitProject) {
        final List<File> fecs = new ArrayList<File>();

        File testFolder = new File(deployUnitProject, "src" + File.separator + "test");
        // Unlike the instance loaders, this loop applies no Timing.xml filter: every subfolder of
        // src/test yields one entry.
        for (File fecFolder : FileUtils.listDirectories(testFolder)) {
            fecs.add(new FesaDocument(fecFolder));
        }
        return fecs;
    }
}
