package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;

import java.io.File;
import java.util.List;

/**
 *
 * @brief This interface provides the general methods that every rule
 *        validator should implement.
 *
 */
public interface ValidationRule {

    public static final String ACTION_NAME = "action";

    public static final String CUSTOM_TYPE_NAME = "custom type";

    public static final String CUSTOM_EVENT_SOURCE_NAME = "custom event source";

    public static final String PROPERTY_NAME = "property";

    /**
     *
     * Executes the rule on the given entity.
     *
     * @return A list of errors produced from the evaluation of the rule
     *
     */
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity);

    /**
     *
     * Repairs the issues in the rule.
     *
     */
    public boolean fix(final File projectPath, final FesaEntity entity);

}
