/*
 * Finds where a FESA class's generated view XML files live and collects the subscribable property
 * names of the classes a design refers to. getView builds a file name from the class name plus a
 * view suffix, then looks for a local copy of the class in the workspace before a released one
 * under the release manager's location, and throws a FesaXmlException when neither exists.
 * getAssociatedClassProps and getComposedClassProps load each referenced class through
 * ClassProjectLocator, read it as a DesignClass and merge its subscribable properties into one
 * sorted set with no duplicates. All methods are static and share only the constants.
 */
package cern.fesa.control.finder;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class contains the logic to find all the different views of a FESA Class.
 */
public class ClassViewsFinder {

    private static final String INHERITED_VIEW = "InheritedView.xml";

    private static final String COMPOSED_VIEW = "ComposedView.xml";

    private static final String ASSOCIATED_VIEW = "AssociatedView.xml";

    private static final String SCHEDULING_VIEW = "SchedulingView.xml";

    /**
     * Segment placed between the class name and the view file name for a local class, so class
     * "Foo" with SCHEDULING resolves to workspace/Foo/generated/xml/FooSchedulingView.xml.
     */
    private static final String LOCAL_VIEW_LOCATION = File.separator + "generated" + File.separator + "xml" + File.separator;

    /**
     * Hint appended to each "not found" message thrown by the three methods.
     */
    private static final String HELP = "Check if class is either released or locally synchronized with proper version";

    public enum ViewType {
        SCHEDULING, INHERITED, COMPOSED, ASSOCIATED
    }

    /**
     * Only builds the path; the returned file is not checked for existence. Both lookups run every
     * time, and a local class wins over a released one of the same name and version.
     */
    public static File getView(final File workspace, final Header header, ViewType viewType) throws FesaException {
        Version classVersion = header.getVersion();
        String className = header.getName();
        String fileName = className;
        switch (viewType) {
        case SCHEDULING:
            fileName += SCHEDULING_VIEW;
            break;
        case ASSOCIATED:
            fileName += ASSOCIATED_VIEW;
            break;
        case COMPOSED:
            fileName += COMPOSED_VIEW;
            break;
        case INHERITED:
            fileName += INHERITED_VIEW;
            break;
        // Every current ViewType constant has its own case, so this branch is reached by none of
        // them; if it were, the file name would be the bare class name.
        default:
            break;
        }

        File external;
        FesaDocument localClass = ClassProjectLocator.getLocalClass(workspace, className, classVersion);
        FesaDocument releasedClass = ClassProjectLocator.getReleasedClass(className, classVersion);
        if (localClass != null) {
            external = new File(workspace, className + LOCAL_VIEW_LOCATION + fileName);
        } else if (releasedClass != null) {
            ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
            File releaseLocation = releaseManager.getClassReleaseLocation();
            // For a released class the layout is
            // releaseLocation/Foo/<version>/FooInheritedView.xml, with the version inserted
            // through string concatenation.
            external = new File(releaseLocation, className + File.separator + classVersion + File.separator + fileName);
        } else {
            throw new FesaXmlException("Class " + className + " v" + classVersion + " not found. " + HELP, header.getHeaderRoot());
        }
        return external;
    }

    /**
     * An empty association list gives an empty set; the first unresolved association aborts the
     * whole call, and the properties gathered so far are discarded.
     */
    public static SortedSet<String> getAssociatedClassProps(final DesignClass design, final File workspaceRoot) throws FesaException {
        FesaDocument associatedDoc = null;
        DesignClass associatedDesign = null;
        List<DesignClassHeader> associations = design.getAssociations();
        SortedSet<String> associatedClassProps = new TreeSet<String>();

        for (DesignClassHeader associatedHeader : associations) {
            // A null result means the class was found neither in the workspace nor among releases,
            // which is turned into the exception below.
            associatedDoc = ClassProjectLocator.getClass(workspaceRoot, associatedHeader.getName(), associatedHeader.getVersion());
            if (associatedDoc != null) {
                // The cast requires the referenced document to read as a DesignClass; any other
                // entity type raises a ClassCastException here.
                associatedDesign = (DesignClass) associatedDoc.read();
                associatedClassProps.addAll(associatedDesign.getSubscribableProperties());
            } else {
                throw new FesaXmlException("Class " + associatedHeader.getName() + " v" + associatedHeader.getVersion() + " not found. " + HELP, associatedHeader.getHeaderRoot());
            }
        }

        return associatedClassProps;
    }

    /**
     * Same algorithm as getAssociatedClassProps, applied to the design's compositions instead of
     * its associations.
     */
    public static SortedSet<String> getComposedClassProps(final DesignClass design, final File workspaceRoot) throws FesaException {
        FesaDocument composedDoc = null;
        DesignClass composedDesign = null;
        List<DesignClassHeader> compositions = design.getCompositions();
        SortedSet<String> composedClassProps = new TreeSet<String>();
        for (DesignClassHeader composedHeader : compositions) {
            composedDoc = ClassProjectLocator.getClass(workspaceRoot, composedHeader.getName(), composedHeader.getVersion());
            if (composedDoc != null) {
                composedDesign = (DesignClass) composedDoc.read();
                composedClassProps.addAll(composedDesign.getSubscribableProperties());
            } else {
                throw new FesaXmlException("Class " + composedHeader.getName() + " v" + composedHeader.getVersion() + " not found. " + HELP, composedHeader.getHeaderRoot());
            }
        }

        return composedClassProps;
    }
}
