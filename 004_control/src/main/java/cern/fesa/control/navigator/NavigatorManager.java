package cern.fesa.control.navigator;

import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prepares the FESA export navigator (FEX) archive of a FEC: the zip file <code>&lt;FEC&gt;.zip</code> in the FEC's
 * folder (<code>src/test/&lt;FEC&gt;</code> of the deploy unit), which the navigator reads to show the FEC's devices
 * with the properties of their classes, and which the release copies to the navigator's location. It holds the
 * instance documents of the FEC, the deploy unit and the design of each class of the deploy unit.
 */
public class NavigatorManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(NavigatorManager.class);

    private static final String ZIP_EXTENSION = ".zip";

    /**
     * Writes the navigator archive of the FEC of an instance anew.
     *
     * @param instance the instance document, in its FEC's folder
     * @throws FesaException if the instance, its deploy unit or a class cannot be read, or the archive cannot be
     *             written
     */
    public void prepare(FesaDocument instance) throws FesaException {
        File fecFolder = instance.getAbsoluteFile().getParentFile();
        File archive = new File(fecFolder, fecFolder.getName() + ZIP_EXTENSION);
        InstantiationClass instantiation = instance.read();

        List<File> files = new ArrayList<File>();
        File[] instances = fecFolder.listFiles((dir, name) -> name.endsWith(".instance"));
        if (instances != null) {
            for (File f : instances) {
                files.add(f);
            }
        }
        File projectPath = instance.getProjectPath();
        FesaDocument deployUnitDocument = new FesaDocument(new File(projectPath, "src" + File.separator
                + instantiation.getDeployUnitName() + ".deploy"));
        files.add(deployUnitDocument);
        DeployUnit deployUnit = deployUnitDocument.read();
        for (DesignClassHeader c : deployUnit.getClasses()) {
            FesaDocument design = ClassProjectLocator.getClass(projectPath.getParentFile(), c.getName(),
                    c.getVersion());
            if (design == null) {
                throw new FesaException("Class " + c.getName() + " " + c.getVersion() + " of "
                        + deployUnit.getName() + " not found");
            }
            files.add(design);
        }

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            for (File f : files) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                Files.copy(f.toPath(), zip);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new FesaException("Could not write the navigator archive " + archive + ": " + e.getMessage(), e);
        }
        LOGGER.info("Navigator archive {} prepared for {}", archive, instance.getName());
    }
}
