package cern.fesa.plugin.finder;

import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the deploy units of the workspace (a service of the application context).
 */
public class DeployUnitFinder extends ProjectFileFinder {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeployUnitFinder.class);

    /**
     * Constructor
     */
    public DeployUnitFinder() {
        super("deploy");
    }

    /**
     * Searches the workspace for the deploy-unit projects.
     */
    public void findLocalDeployUnitProjects() {
        LOGGER.info("Local deploy units: {}", getFiles(true).keySet());
    }

    /**
     * Finds the deploy units of the workspace that hold a class.
     *
     * @param designClass the class
     * @param refresh <code>true</code> to search the workspace again
     * @return the deploy-unit files
     * @throws FesaException if the class or a deploy unit cannot be read
     */
    public Set<IFile> findDeployUnitsForClass(final DesignClass designClass, final boolean refresh)
            throws FesaException {
        final String className = designClass.getName();
        final Set<IFile> result = new HashSet<IFile>();
        for (final IFile file : getFiles(refresh).values()) {
            final DeployUnit deployUnit = PluginUtils.toFesaDocument(file).read();
            for (final DesignClassHeader header : deployUnit.getClasses()) {
                if (header.getName().equals(className)) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    /**
     * Finds a deploy unit of the workspace.
     *
     * @param name the name of the deploy unit
     * @param refresh <code>true</code> to search the workspace again
     * @return the deploy-unit file, or <code>null</code> if the workspace has none of that name
     */
    public IFile findDeployUnitByName(final String name, final boolean refresh) {
        return getFiles(refresh).get(name);
    }
}
