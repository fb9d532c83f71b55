/*
 * Tests the Updater service on a minimal design document that the @Before method writes to a fresh
 * temporary file for each test. One test migrates the document from 4.2.0 to 4.3.1 and runs the
 * DocumentFixer. The others expect a FesaException for a version the updater refuses and for a
 * downgrade after an update.
 */
package cern.fesa.control.update;

import cern.fesa.control.BaseTest;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class UpdateVersionTest extends BaseTest {

    private FesaDocument document;

    @Before
    public void writeClass() throws Exception {
        File file = Files.createTempFile("Updated", ".design").toFile();
        // The document holds only the information block, with fesa-version 4.2.0, so every update
        // in these tests starts from that version.
        FileUtils.writeFile(file, "<equipment-model><information><class-name>Updated</class-name>"
                + "<class-major-version>1</class-major-version><class-minor-version>0</class-minor-version>"
                + "<class-tiny-version>0</class-tiny-version><fesa-version>4.2.0</fesa-version></information>"
                + "</equipment-model>");
        document = new FesaDocument(file);
    }

    @Test
    public void testUpdateAppliesMigration() throws Exception {
        ServiceLocator.getService(Updater.class).update(document, new Version("4.3.1"));
        ServiceLocator.getService(DocumentFixer.class).fix(document);
        // The entity is read only after both the update and the fixer have run, so the assertions
        // see the file as both left it.
        DesignClass updated = (DesignClass) document.read();
        Assert.assertEquals(new Version("4.3.1"), updated.getFesaVersion());
        Assert.assertEquals("development", updated.getHeader().getState());
        Assert.assertTrue(updated.getSchema().getPath().contains("/fesa-fwk/4.3.1/"));
    }

    @Test(expected = FesaException.class)
    public void testUnavailableVersionRefused() throws Exception {
        ServiceLocator.getService(Updater.class).update(document, new Version("9.0.0"));
    }

    @Test(expected = FesaException.class)
    public void testDowngradeRefused() throws Exception {
        ServiceLocator.getService(Updater.class).update(document, new Version("4.3.1"));
        // The first update moves the document to 4.3.1, so the second one asks for a version below
        // the document's own; the test passes only if a FesaException is thrown.
        ServiceLocator.getService(Updater.class).update(document, new Version("4.2.0"));
    }
}
