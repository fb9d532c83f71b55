/*
 * Defines how FEC folders and instance files are created, how an instance file is promoted, and
 * which FEC configurations exist; DefaultInstantiationManager and InstantiationManagerMock are the
 * implementations shown.
 */
package cern.fesa.control.instantiation;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.Map;

/**
 * This class provides functionalities to manage instantiation files and FECs.
 */
public interface InstantiationManager {

    public static final String DEFAULT_INSTANCE_NAME_PREFIX = "DeviceData_";

    public static final String TIMING_FILE_EXTENSION = "Timing.xml";

    public File createFec(FesaDocument deployUnit, String name, Map<String, String> fecConfigs) throws FesaException;

    /**
     * In DefaultInstantiationManager fecPath is the FEC folder, whose name picks the instantiation
     * schema, and a null baseInstance means the instance is generated from that schema.
     */
    public FesaDocument createInstance(FesaDocument deployUnit, File fecPath, String name, FesaDocument baseInstance) throws FesaException;

    public void promoteInstance(FesaDocument instanceFile) throws FesaException;

    public Map<String, String[]> getFecConfigs();

}
