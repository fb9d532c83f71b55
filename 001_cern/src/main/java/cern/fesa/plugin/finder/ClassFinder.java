package cern.fesa.plugin.finder;

import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * Finds the design classes of the workspace (a service of the application context).
 */
public class ClassFinder extends ProjectFileFinder {

    private DeployUnitFinder deployUnitFinder;

    /**
     * Constructor
     */
    public ClassFinder() {
        super("design");
    }

    /**
     * @param deployUnitFinder the finder of the deploy units
     */
    public void setDeployUnitFinder(final DeployUnitFinder deployUnitFinder) {
        this.deployUnitFinder = deployUnitFinder;
    }

    /**
     * Finds the classes of the workspace that a deploy unit of the workspace holds.
     *
     * @param deployUnitName the name of the deploy unit
     * @param refresh <code>true</code> to search the workspace again
     * @return the design files
     * @throws FesaException if the workspace has no deploy unit of that name, or if it cannot be read
     */
    public Set<IFile> findDesignClassesByDeployUnitName(final String deployUnitName, final boolean refresh)
            throws FesaException {
        final IFile deployUnit = deployUnitFinder.findDeployUnitByName(deployUnitName, refresh);
        if (deployUnit == null) {
            throw new FesaException("No deploy unit " + deployUnitName + " in the workspace");
        }
        return findDesignClassesForDeployUnit((DeployUnit) PluginUtils.toFesaDocument(deployUnit).read(), refresh);
    }

    /**
     * Finds a class of the workspace.
     *
     * @param name the name of the class
     * @param refresh <code>true</code> to search the workspace again
     * @return the design file, or <code>null</code> if the workspace has none of that name
     */
    public IFile findDesignClassByName(final String name, final boolean refresh) {
        return getFiles(refresh).get(name);
    }

    /**
     * Finds the classes of the workspace that a deploy unit holds.
     *
     * @param deployUnit the deploy unit
     * @param refresh <code>true</code> to search the workspace again
     * @return the design files
     * @throws FesaException if the deploy unit cannot be read
     */
    public Set<IFile> findDesignClassesForDeployUnit(final DeployUnit deployUnit, final boolean refresh)
            throws FesaException {
        final Set<IFile> result = new HashSet<IFile>();
        final Map<String, IFile> classes = getFiles(refresh);
        for (final DesignClassHeader header : deployUnit.getClasses()) {
            final IFile file = classes.get(header.getName());
            if (file != null) {
                result.add(file);
            }
        }
        return result;
    }
}
