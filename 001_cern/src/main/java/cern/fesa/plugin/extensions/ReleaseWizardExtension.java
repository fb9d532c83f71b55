package cern.fesa.plugin.extensions;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.service.ServiceLocator;

/**
 * Hook of the release wizard (a service of the application context): the lab's critical warnings about a document,
 * as the database manager of the lab gives them.
 */
public class ReleaseWizardExtension {

    /**
     * Gets the warnings that the user must confirm before a document is released.
     *
     * @param fesaDocument the class or deploy unit to release
     * @return the warnings, empty or <code>null</code> if there is none
     * @throws FesaException if the document cannot be checked
     */
    public String[] getLabSpecificCriticalWarnings(final FesaDocument fesaDocument) throws FesaException {
        return ServiceLocator.getService(DataBaseManager.class).getLabSpecificCriticalWarnings(fesaDocument);
    }
}
