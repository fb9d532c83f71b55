package cern.fesa.control.release;

import cern.fesa.control.build.BuildManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.service.ServiceLocator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a document to release, ordered for the release: classes before deploy units before other
 * documents, and a class after the classes it depends on.
 * <p>
 * A class comes after the classes it depends on because it has more dependencies, direct and
 * indirect, than any of them. Documents of the same kind and number of dependencies are ordered by
 * path.
 */
public class DependencyContainer implements Comparable<DependencyContainer> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DependencyContainer.class);

    /** The document to release */
    public final FesaDocument fesaDocument;

    /** 0 for a class, 1 for a deploy unit, 2 for any other document */
    private final int rank;

    /** The number of classes the document depends on, directly or not */
    private final int dependencyCount;

    /**
     * Builds a container for a document, finding its dependencies.
     *
     * @param fesaDocument the document to release
     */
    public DependencyContainer(FesaDocument fesaDocument) {
        this.fesaDocument = fesaDocument;
        if (fesaDocument.isDesignClass()) {
            rank = 0;
        } else if (fesaDocument.isDeployUnit()) {
            rank = 1;
        } else {
            rank = 2;
        }
        dependencyCount = (rank < 2) ? countDependencies(fesaDocument) : 0;
    }

    private static int countDependencies(FesaDocument fesaDocument) {
        try {
            return ServiceLocator.getService(BuildManager.class).getDependencies(fesaDocument).size();
        } catch (FesaException e) {
            LOGGER.warn("Could not find the dependencies of {}: {}", fesaDocument.getName(), e.getMessage());
            return 0;
        }
    }

    @Override
    public int compareTo(DependencyContainer other) {
        if (rank != other.rank) {
            return Integer.compare(rank, other.rank);
        }
        if (dependencyCount != other.dependencyCount) {
            return Integer.compare(dependencyCount, other.dependencyCount);
        }
        return fesaDocument.compareTo(other.fesaDocument);
    }
}
