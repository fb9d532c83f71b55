package cern.fesa.control.update;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.version.VersionManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Updates FESA documents to another FESA version and to other product versions.
 * <p>
 * The migration to a FESA version V is the stylesheet <code>V/&lt;entity type&gt;.xslt</code> of the migration
 * location (e.g. <code>4.3.1/DesignClass.xslt</code>); updating a document applies, in order, the migrations of
 * the versions above its own up to the target one. A version without a stylesheet for the document changes
 * nothing but the FESA version.
 */
public class Updater {
    private static final Logger LOGGER = LoggerFactory.getLogger(Updater.class);

    private static final String MIGRATION_EXTENSION = ".xslt";

    /**
     * Updates a document to a FESA version and writes it.
     *
     * @param fesaDocument the document
     * @param fesaVersion the FESA version to update to
     * @throws FesaException if the version is not available or older than the document's, or on a failed
     *             migration
     */
    public void update(FesaDocument fesaDocument, Version fesaVersion) throws FesaException {
        update(fesaDocument, fesaVersion, Collections.<String, Version> emptyMap());
    }

    /**
     * Updates a document to a FESA version and its products (the document itself, its classes) to the given
     * versions, and writes it.
     *
     * @param fesaDocument the document
     * @param fesaVersion the FESA version to update to
     * @param productVersions the versions of the products, by name
     * @throws FesaException if the version is not available or older than the document's, or on a failed
     *             migration
     */
    public void update(FesaDocument fesaDocument, Version fesaVersion, Map<String, Version> productVersions)
            throws FesaException {
        if (ServiceLocator.getService(VersionManager.class).getFwkVersionFromVersion(fesaVersion) == null) {
            throw new FesaException("FESA version " + fesaVersion + " is not available");
        }
        FesaEntity entity = fesaDocument.read();
        Version currentVersion = entity.getFesaVersion();
        if (fesaVersion.lowerThan(currentVersion)) {
            throw new FesaException("Cannot update " + fesaDocument.getName() + " from FESA version "
                    + currentVersion + " down to " + fesaVersion);
        }
        for (Map.Entry<Version, File> migration : getMigrations(entity, currentVersion, fesaVersion).entrySet()) {
            LOGGER.info("Migrating {} to FESA version {}", fesaDocument.getName(), migration.getKey());
            entity = FesaEntityFactory.newFesaEntity(migrate(entity.getXmlDocument(), migration.getValue()));
        }
        entity.setFesaVersion(fesaVersion);
        updateProductVersions(entity, productVersions);
        fesaDocument.write(entity);
    }

    /**
     * Sets the versions of an entity and of the classes it refers to (relationships of a class, classes of a
     * deploy unit) that the map names.
     *
     * @param entity the entity
     * @param productVersions the versions of the products, by name
     * @throws FesaException on a malformed entity
     */
    public void updateProductVersions(FesaEntity entity, Map<String, Version> productVersions) throws FesaException {
        if (productVersions.containsKey(entity.getName())) {
            entity.setVersion(productVersions.get(entity.getName()));
        }
        List<DesignClassHeader> classes = Collections.emptyList();
        if (entity instanceof DesignClass) {
            classes = ((DesignClass) entity).getRelationships();
        } else if (entity instanceof DeployUnit) {
            classes = ((DeployUnit) entity).getClasses();
        }
        for (DesignClassHeader header : classes) {
            if (productVersions.containsKey(header.getName())) {
                header.setVersion(productVersions.get(header.getName()));
            }
        }
    }

    private SortedMap<Version, File> getMigrations(FesaEntity entity, Version from, Version to) {
        SortedMap<Version, File> migrations = new TreeMap<>();
        File migrationLocation;
        try {
            migrationLocation = ResourceLocator.getInstance().getMigrationResource("");
        } catch (FesaException e) {
            LOGGER.debug("No migration location: {}", e.getMessage());
            return migrations;
        }
        for (File versionDirectory : FileUtils.listDirectories(migrationLocation)) {
            File stylesheet = new File(versionDirectory, entity.getClass().getSimpleName() + MIGRATION_EXTENSION);
            try {
                Version version = new Version(versionDirectory.getName());
                if (stylesheet.exists() && from.lowerThan(version) && version.lowerOrEqual(to)) {
                    migrations.put(version, stylesheet);
                }
            } catch (FesaException e) {
                LOGGER.debug("Migration folder {} is not a version", versionDirectory);
            }
        }
        return migrations;
    }

    private Document migrate(Document document, File stylesheet) throws FesaException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(stylesheet));
            StringWriter result = new StringWriter();
            transformer.transform(new StreamSource(new StringReader(XmlUtils.nodeToString(document))),
                    new StreamResult(result));
            return XmlUtils.buildDocument(result.toString());
        } catch (TransformerException | ParserConfigurationException | SAXException | IOException e) {
            throw new FesaException("Migration " + stylesheet + " failed", e);
        }
    }
}
