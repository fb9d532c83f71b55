package cern.fesa.plugin.finder;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Base of the finders: keeps an index of the FESA files of one extension in the open projects of the
 * workspace, found where the control library puts them (<code>&lt;project&gt;/src/&lt;project&gt;.&lt;extension&gt;</code>,
 * the project being named as the class or deploy unit).
 */
abstract class ProjectFileFinder {

    private final String extension;

    /** The files by class or deploy-unit name, <code>null</code> until the workspace is searched */
    private Map<String, IFile> files;

    /**
     * @param extension the extension of the files, e.g. <code>design</code>
     */
    ProjectFileFinder(final String extension) {
        this.extension = extension;
    }

    /**
     * Gets the files of the workspace.
     *
     * @param refresh <code>true</code> to search the workspace again
     * @return the files by class or deploy-unit name
     */
    protected synchronized Map<String, IFile> getFiles(final boolean refresh) {
        if (files == null || refresh) {
            final Map<String, IFile> found = new HashMap<String, IFile>();
            for (final IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
                final IFile file = project.getFolder("src").getFile(project.getName() + "." + extension);
                if (project.isOpen() && file.exists()) {
                    found.put(project.getName(), file);
                }
            }
            files = found;
        }
        return files;
    }
}
