package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A validator using an arbitrary set of Java-based validation rules.
 * <p>
 * Every rule may be used to check or enforce certain constraints in the document. If the fixing flag is used,
 * the evaluation of rules and the potential fixing will be run in order, so a rule could invalidate a
 * section fixed in some previous rule.
 * <p>
 * At the end, it is possible to capture all the validation analysis problems in a single list.
 */
public class JavaValidator {
    /**
     * Empty by default, so validate reports nothing and returns false until setRules is called.
     */
    private Set<ValidationRule> rules = Collections.emptySet();

    public void setRules(Set<ValidationRule> rules) {
        this.rules = rules;
    }

    /**
     * Performs a complete validation analysis of all the set rules.
     *
     * @param projectPath the project path referrable by the document.
     * @param entity the root of the tree we will use for verification.
     * @param attemptToFix whether we want to try to fix whatever we can or not. Fixed data will update the root tree.
     * @param errors the set of errors that got detected during the process.
     * @return {@code true} if some fixes were made, {@code false} otherwise.
     */
    public boolean validate(File projectPath, FesaEntity entity, boolean attemptToFix, List<FesaDocumentError> errors) {
        boolean modified = false;

        // Rules run in the set's iteration order. Each rule's fix runs before its own execute, so
        // its errors reflect the tree as fixed so far.
        for (ValidationRule rule : rules) {
            if (attemptToFix) {
                // Uses |= so that a later rule making no change does not clear an earlier
                // modification.
                modified |= rule.fix(projectPath, entity);
            }
            // Errors are appended; the caller's list is never cleared.
            errors.addAll(rule.execute(projectPath, entity));
        }
        return modified;
    }
}
