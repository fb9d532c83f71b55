package cern.fesa.control.validation.internal;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.raldadex.clx.base.ClxValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The grammar pool shared by the validations: it keeps the schemas read, and the CLX rules that go
 * with them. Once the pool is locked, schemas and rules are read again for each validation: locking it forgets what
 * was read before.
 * <p>
 * FESA schemas have no target namespace, so the pool tells grammars apart by their location: it
 * hands out no initial grammar set, and a grammar only to a document that names its location.
 */
public final class FesaGrammarPool extends XMLGrammarPoolImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(FesaGrammarPool.class);

    private static final String XSD_EXTENSION = ".xsd";

    private static final String CLX_EXTENSION = ".clx";

    private static final FesaGrammarPool INSTANCE = new FesaGrammarPool();

    private final Map<File, List<ClxValidator>> clxValidators = new HashMap<>();

    private FesaGrammarPool() {
    }

    /**
     * @return the grammar pool
     */
    public static FesaGrammarPool getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the CLX validators of a schema: those of the rule file next to it, with the same base
     * name and the extension <code>.clx</code>.
     *
     * @param xsd the schema of a document, may be <code>null</code>
     * @param fesaVersion the FESA version of the document
     * @return a validator for the rule file, or no validator if the schema has no rule file
     * @throws FesaException if the rule file cannot be read
     */
    public synchronized List<ClxValidator> getClxValidators(File xsd, Version fesaVersion) throws FesaException {
        if (xsd == null) {
            return Collections.emptyList();
        }
        String name = xsd.getName();
        if (name.endsWith(XSD_EXTENSION)) {
            name = name.substring(0, name.length() - XSD_EXTENSION.length());
        }
        File clx = new File(xsd.getParentFile(), name + CLX_EXTENSION);

        List<ClxValidator> validators = clxValidators.get(clx);
        if (validators == null) {
            if (clx.isFile()) {
                LOGGER.debug("Reading CLX rules {} for FESA {}", clx, fesaVersion);
                try {
                    validators = Collections.singletonList(new ClxValidator(clx));
                } catch (Exception e) {
                    throw new FesaException("Could not read CLX rules " + clx + ": " + e.getMessage(), e);
                }
            } else {
                validators = Collections.emptyList();
            }
            if (!fPoolIsLocked) {
                clxValidators.put(clx, validators);
            }
        }
        return validators;
    }

    /**
     * Locks the pool and forgets the schemas and rules read so far, so that none of them is served any more.
     */
    @Override
    public synchronized void lockPool() {
        clear();
        clxValidators.clear();
        super.lockPool();
    }

    /**
     * Hands out no grammar up front: a grammar without namespace would serve every document.
     */
    @Override
    public Grammar[] retrieveInitialGrammarSet(String grammarType) {
        return new Grammar[0];
    }

    /**
     * Two descriptions are the same grammar when they also have the same location.
     */
    @Override
    public boolean equals(XMLGrammarDescription desc1, XMLGrammarDescription desc2) {
        return super.equals(desc1, desc2) && Objects.equals(desc1.getExpandedSystemId(), desc2.getExpandedSystemId());
    }
}
