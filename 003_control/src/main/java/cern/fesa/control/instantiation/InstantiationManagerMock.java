/*
 * Implements InstantiationManager without doing anything: both creation methods return null,
 * promotion has no effect and the configuration map is empty, so callers using it must accept null
 * results.
 */
package cern.fesa.control.instantiation;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.Collections;
import java.util.Map;

public class InstantiationManagerMock implements InstantiationManager {

    @Override
    public File createFec(FesaDocument deployUnit, String fecName, Map<String, String> fecConfigs) throws FesaException {
        // No folder is created; the null return stands where DefaultInstantiationManager returns
        // the FEC folder.
        return null;
    }

    @Override
    public FesaDocument createInstance(FesaDocument deployUnit, File fecFolder, String instanceName, FesaDocument baseInstance) throws FesaException {
        // No instance file is written; null is returned in place of the new document.
        return null;
    }

    @Override
    public void promoteInstance(FesaDocument instanceFile) throws FesaException {
        // do nothing
    }

    @Override
    public Map<String, String[]> getFecConfigs() {
        // Returns the immutable shared empty map, as DefaultInstantiationManager does.
        return Collections.emptyMap();
    }

}
