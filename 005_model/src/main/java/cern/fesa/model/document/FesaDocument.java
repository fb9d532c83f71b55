package cern.fesa.model.document;

import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A FESA document file: a design class (<code>.design</code>), a deploy unit
 * (<code>.deploy</code>, <code>.deploysubset</code>), an instantiation (<code>.instance</code>,
 * <code>.instancesubset</code>) or a class documentation (<code>.xmldoc</code>). It reads the file
 * into a {@link FesaEntity} and writes entities back to it.
 * <p>
 * The parsed document is kept until the file changes or {@link #invalidateCache()} is called, and
 * every {@link #read()} hands out an entity on its own copy of it.
 * 
 */
public class FesaDocument extends File {

    /**
     * The cache fields are transient, so a deserialized document starts with no cached tree and
     * parses on its first read.
     */
    private static final long serialVersionUID = 1L;

    /** Extension of the design class files */
    private static final String DESIGN_EXTENSION = ".design";

    /** Extension of the deploy unit files */
    private static final String DEPLOY_UNIT_EXTENSION = ".deploy";

    /** Extension of the instantiation files */
    private static final String INSTANCE_EXTENSION = ".instance";

    /** The folder of a project that holds its documents */
    private static final String SRC_DIR = "src";

    /** The folder of a project that holds the output of the code generation */
    private static final String GENERATED_DIR = "generated";

    /** The sub-folders of {@link #GENERATED_DIR} that a synchronization writes anew */
    private static final String[] GENERATED_SUBDIRS = { "cpp", "xml" };

    /** The parsed document, <code>null</code> when not read yet or invalidated */
    private transient Document cachedDocument;

    /** Modification time of the file when it was parsed */
    private transient long cachedLastModified;

    /** Length of the file when it was parsed */
    private transient long cachedLength;

    /**
     * Builds a new document on the specified file
     * 
     * @param file the document file
     */
    public FesaDocument(final File file) {
        super(file.getPath());
    }

    /**
     * Builds a new document on the specified child of a folder
     * 
     * @param parent the parent folder
     * @param child the path of the document relative to the parent folder
     */
    public FesaDocument(final File parent, final String child) {
        super(parent, child);
    }

    /**
     * Builds a new document on the specified path
     * 
     * @param path the path of the document file
     */
    public FesaDocument(final String path) {
        super(path);
    }

    /**
     * Builds a new document on the specified <code>file:</code> URI
     * 
     * @param uri the URI of the document file
     */
    public FesaDocument(final URI uri) {
        super(uri);
    }

    /**
     * Reads the document into a new entity, whose kind follows the root tag of the document. Each
     * call returns an independent entity: changing one does not change the others nor the file.
     * 
     * @param <T> the kind of entity expected by the caller
     * @return a new entity holding the document's content
     * @throws FesaException if the file cannot be read or parsed, or is not a FESA document
     */
    @SuppressWarnings("unchecked")
    public <T extends FesaEntity> T read() throws FesaException {
        final Document copy;
        synchronized (this) {
            final long lastModified = lastModified();
            final long length = length();
            // Both time and length are compared because a rewrite within the file system's time
            // resolution can keep the same modification time. A missing file reports 0 for both,
            // which forces a new parse, and that parse fails.
            if (cachedDocument == null || lastModified != cachedLastModified || length != cachedLength) {
                // If parsing throws, the old cache and its stamps stay as they were, so the next
                // read tries again.
                cachedDocument = parse();
                cachedLastModified = lastModified;
                cachedLength = length;
            }
            // This is a deep copy, so callers that change their entity never touch the cached
            // tree. It is taken inside the lock because write() or invalidateCache() may null the
            // field at any time.
            copy = (Document) cachedDocument.cloneNode(true);
        }
        // Built outside the lock on a private copy. The unchecked cast means that a wrong T fails
        // with ClassCastException at the caller.
        return (T) FesaEntityFactory.newFesaEntity(copy);
    }

    /**
     * Writes the specified entity into the document file
     * 
     * @param entity the entity to write
     * @throws FesaException if the file cannot be written
     */
    public void write(final FesaEntity entity) throws FesaException {
        synchronized (this) {
            // The cache is dropped before writing, so a write that fails partway still makes the
            // next read parse the file.
            cachedDocument = null;
            try {
                XmlUtils.writeDocument(this, entity.getXmlDocument());
            }
            catch (TransformerException | TransformerFactoryConfigurationError e) {
                throw new FesaException("Could not write " + getPath(), e);
            }
        }
    }

    /**
     * Drops the parsed document, so that the next {@link #read()} parses the file again
     */
    public synchronized void invalidateCache() {
        cachedDocument = null;
    }

    /**
     * Tells whether the document is a design class, by its extension
     * 
     * @return <code>true</code> for a <code>.design</code> file
     */
    public boolean isDesignClass() {
        return getName().endsWith(DESIGN_EXTENSION);
    }

    /**
     * Tells whether the document is a deploy unit, by its extension. A generated subset
     * (<code>.deploysubset</code>) is not: the database export tells it apart from the deploy unit
     * it was made from.
     * 
     * @return <code>true</code> for a <code>.deploy</code> file
     */
    public boolean isDeployUnit() {
        return getName().endsWith(DEPLOY_UNIT_EXTENSION);
    }

    /**
     * Tells whether the document is an instantiation, by its extension. A generated subset
     * (<code>.instancesubset</code>) is not: the database export tells it apart from the instance
     * it was made from.
     * 
     * @return <code>true</code> for a <code>.instance</code> file
     */
    public boolean isInstantiationClass() {
        return getName().endsWith(INSTANCE_EXTENSION);
    }

    /**
     * Returns the root folder of the project that holds the document: the nearest folder above the
     * document that contains a <code>src</code> folder, e.g. <code>MyClass</code> for
     * <code>MyClass/src/MyClass.design</code>, and <code>MyDU</code> for
     * <code>MyDU/src/test/myfec/MyDU.instance</code> as for its subset
     * <code>MyDU/src/test/myfec/subset/MyDU.instancesubset</code>
     * 
     * @return the project folder, or the document's own folder when no folder above it contains
     *         <code>src</code>
     */
    public File getProjectPath() {
        // The absolute path keeps a relative name without a folder walking up from the working
        // directory. The search starts at the document's own folder, and the nearest folder
        // holding src wins.
        final File documentDir = getAbsoluteFile().getParentFile();
        for (File dir = documentDir; dir != null; dir = dir.getParentFile()) {
            if (new File(dir, SRC_DIR).isDirectory()) {
                return dir;
            }
        }
        return documentDir;
    }

    /**
     * Tells whether the generated code is up to date with the document: the project's
     * <code>generated/cpp</code> and <code>generated/xml</code> folders, which a synchronization
     * writes anew, hold files and none of them is older than the document
     * 
     * @return <code>true</code> if the document need not be synchronized again
     */
    public boolean isSynchronized() {
        final File generated = new File(getProjectPath(), GENERATED_DIR);
        // Long.MAX_VALUE marks "no file found". A missing or empty subfolder keeps it and makes
        // the document unsynchronized.
        long oldest = Long.MAX_VALUE;
        for (final String subdir : GENERATED_SUBDIRS) {
            final long subdirOldest = oldestFileTime(new File(generated, subdir));
            if (subdirOldest == Long.MAX_VALUE) {
                return false;
            }
            oldest = Math.min(oldest, subdirOldest);
        }
        // A single file older than the document makes the whole output stale. Equal times count as
        // synchronized.
        return oldest >= lastModified();
    }

    /**
     * Parses the document file
     * 
     * @return the parsed document
     * @throws FesaException if the file cannot be read or parsed
     */
    private Document parse() throws FesaException {
        try {
            return XmlUtils.buildDocument(this);
        }
        catch (SAXParseException e) {
            throw new FesaXmlException("Could not parse " + getPath() + ": " + e.getMessage(), null, e);
        }
        catch (SAXException | IOException | ParserConfigurationException e) {
            throw new FesaException("Could not read " + getPath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Returns the modification time of the oldest file in a folder tree
     * 
     * @param dir the root of the folder tree
     * @return the oldest modification time, or {@link Long#MAX_VALUE} if the tree holds no file
     */
    private static long oldestFileTime(final File dir) {
        long oldest = Long.MAX_VALUE;
        final File[] children = dir.listFiles();
        // listFiles gives null for a missing folder or one that cannot be read, which is then
        // treated as empty.
        if (children != null) {
            for (final File child : children) {
                // Empty subfolders add MAX_VALUE and so never count. A file removed after listing
                // reports 0, which makes the tree look stale.
                oldest = Math.min(oldest, child.isDirectory() ? oldestFileTime(child) : child.lastModified());
            }
        }
        return oldest;
    }
}
