/*
 * Resolves framework, code-generation, model, schema and template files against an ordered,
 * comma-separated list of base resource folders. The setters fill the location fields, and
 * getInstance serves one shared object taken from the ServiceLocator. Lookups go through
 * getResource, which joins the path segments, tries each base in list order and returns the first
 * existing file, canonical where possible. Versioned lookups build paths shaped like
 * frameworkLocation/version/subLocation/typeDir/name. A local base can be pushed to the front of
 * the list and later removed, which gives it priority over every configured base.
 */
package cern.fesa.control.resource;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jlibs.core.lang.StringUtil;

public class ResourceLocator {

    /**
     * Selects the type subdirectory through getDirectory: PYTHON maps to "py", XML to "xml" and
     * NONE to an empty segment.
     */
    public enum ResourceType {
        XML, PYTHON, NONE
    }

    // The following attributes are set through their setters
    private String baseResourcesLocations;
    /**
     * The value is used as a String.format pattern: getCpuFrameworkLocation substitutes the CPU
     * name into it to get the CPU base folder.
     */
    private String cpuLocations;
    private String migrationLocation;
    private String configLocation;
    private String graphLocation;
    private String beanLocation;
    private String frameworkLocation;
    private String modelCoreLocation;
    private String modelLocation;
    private String codegenCoreLocation;
    private String codegenLocation;
    private String codegenCoreStandaloneLocation;
    private String codegenStandaloneLocation;
    private String pluginLibLocation;
    private String designClassSchema;
    private String deployUnitSchema;
    private String documentationClassSchema;
    /**
     * The three template fields are filled by splitting the setter argument on commas, with no
     * trimming, so spaces around names become part of the file names.
     */
    private String[] designClassTemplates;
    private String[] deployUnitTemplates;
    private String[] documentationClassTemplates;
    private String pluginLib;
    private String pythonGeneratorContext;

    /**
     * True only while the first element of baseResourcesLocations is a local base that was added
     * through setLocalBaseResourcesLocation.
     */
    private boolean hasLocalBaseResourcesLocation = false;
    private static ResourceLocator instance;

    protected ResourceLocator() {
        // Instances are obtained through the ServiceLocator
    }

    public static ResourceLocator getInstance() {
        // The first call fetches the object from the ServiceLocator and caches it in a static
        // field. Later calls return the cached object even if the service registration changes.
        if (instance == null) {
            instance = ServiceLocator.getService(ResourceLocator.class);
        }
        return instance;
    }

    public void setBaseResourcesLocations(String baseResourcesLocations) {
        this.baseResourcesLocations = baseResourcesLocations;
    }

    public void setCpuLocations(String cpuLocations) {
        this.cpuLocations = cpuLocations;
    }

    public void setMigrationLocation(String migrationLocation) {
        this.migrationLocation = migrationLocation;
    }

    public void setConfigLocation(String configLocation) {
        this.configLocation = configLocation;
    }

    public void setGraphLocation(String graphLocation) {
        this.graphLocation = graphLocation;
    }

    public void setBeanLocation(String beanLocation) {
        this.beanLocation = beanLocation;
    }

    public void setFrameworkLocation(String frameworkLocation) {
        this.frameworkLocation = frameworkLocation;
    }

    public void setModelCoreLocation(String modelCoreLocation) {
        this.modelCoreLocation = modelCoreLocation;
    }

    public void setModelLocation(String modelLocation) {
        this.modelLocation = modelLocation;
    }

    public void setCodegenCoreLocation(String codegenCoreLocation) {
        this.codegenCoreLocation = codegenCoreLocation;
    }

    public void setCodegenLocation(String codegenLocation) {
        this.codegenLocation = codegenLocation;
    }

    public void setCodegenCoreStandaloneLocation(String codegenCoreStandaloneLocation) {
        this.codegenCoreStandaloneLocation = codegenCoreStandaloneLocation;
    }

    public void setCodegenStandaloneLocation(String codegenStandaloneLocation) {
        this.codegenStandaloneLocation = codegenStandaloneLocation;
    }

    public void setPluginLibLocation(String pluginLibLocation) {
        this.pluginLibLocation = pluginLibLocation;
    }

    public void setDesignClassSchema(String designClassSchema) {
        this.designClassSchema = designClassSchema;
    }

    public void setDeployUnitSchema(String deployUnitSchema) {
        this.deployUnitSchema = deployUnitSchema;
    }

    public void setDocumentationClassSchema(String documentationClassSchema) {
        this.documentationClassSchema = documentationClassSchema;
    }

    public void setPluginLib(String pluginLib) {
        this.pluginLib = pluginLib;
    }

    public void setDesignClassTemplates(String designClassTemplates) {
        this.designClassTemplates = designClassTemplates.split(",");
    }

    public void setDeployUnitTemplates(String deployUnitTemplates) {
        this.deployUnitTemplates = deployUnitTemplates.split(",");
    }

    public void setDocumentationClassTemplates(String documentationClassTemplates) {
        this.documentationClassTemplates = documentationClassTemplates.split(",");
    }

    public void setPythonGeneratorContext(String pythonGeneratorContext) {
        this.pythonGeneratorContext = pythonGeneratorContext;
    }

    public String[] getBaseResourcesLocationList() {
        // Requires setBaseResourcesLocations to have been called first. The result is split fresh
        // on each call, in priority order.
        return baseResourcesLocations.split(",");
    }

    public void setLocalBaseResourcesLocation(String localBaseResourcesLocation) {
        // Any earlier local base is removed first, so repeated calls replace the front entry
        // instead of stacking. Example: with "a,b", setting "L" gives "L,a,b", and then setting
        // "M" gives "M,a,b".
        if (hasLocalBaseResourcesLocation) {
            removeLocalBaseResourcesLocation();
        }
        baseResourcesLocations = localBaseResourcesLocation + "," + baseResourcesLocations;
        hasLocalBaseResourcesLocation = true;
    }

    public void removeLocalBaseResourcesLocation() {
        if (hasLocalBaseResourcesLocation) {
            // This works because the local base was prepended: dropping everything up to and
            // including the first comma removes exactly that entry. Example: "L,a,b" becomes
            // "a,b".
            baseResourcesLocations = baseResourcesLocations.substring(baseResourcesLocations.indexOf(',') + 1);
            hasLocalBaseResourcesLocation = false;
        }
    }

    public boolean hasLocalBaseResourcesLocation() {
        return hasLocalBaseResourcesLocation;
    }

    public String getLocalBaseResourcesLocation() {
        if (hasLocalBaseResourcesLocation) {
            // While the flag is set, the local base is always element 0 of the list.
            return getBaseResourcesLocationList()[0];
        }
        return null;
    }

    /**
     * Returns the path of the first existing framework location.
     *
     */
    public String getFrameworkLocation() throws FesaException {
        // Only the framework folder name is passed, so the result is the first base that contains
        // it.
        return getResource(frameworkLocation).getPath();
    }

    public List<File> getAllFrameworkLocations() {
        return getAllResources(frameworkLocation);
    }

    public File getCpuFrameworkLocation(String cpu) throws FesaException {
        // Unlike the other lookups, this one does not go through the base resource list: the
        // folder comes only from the formatted CPU pattern plus frameworkLocation.
        final String base = String.format(cpuLocations, cpu);

        final File file = new File(base, frameworkLocation);
        try {
            return checkFileExists(file);
        } catch (FesaException e) {
            // The exception from checkFileExists is replaced by one that names the CPU, and the
            // absolute path is not carried along.
            throw new FesaException("Resource not found for CPU: " + cpu);
        }
    }

    public List<File> getAllCodegenCoreStandaloneLocations() {
        return getAllResources(codegenCoreStandaloneLocation);
    }

    public List<File> getAllCodegenStandaloneLocations() {
        return getAllResources(codegenStandaloneLocation);
    }

    public File getResource(String resourcePath) throws FesaException {
        return getResource(new String[] { resourcePath });
    }

    public File getMigrationResource(String resourcePath) throws FesaException {
        // Each of these single-segment helpers resolves location/resourcePath through the same
        // first-match search over the bases.
        return getResource(migrationLocation, resourcePath);
    }

    public File getConfigurationResource(String resourcePath) throws FesaException {
        return getResource(configLocation, resourcePath);
    }

    public File getGraphResource(String resourcePath) throws FesaException {
        return getResource(graphLocation, resourcePath);
    }

    public File getBeanResource(String resourcepath) throws FesaException {
        return getResource(beanLocation, resourcepath);
    }

    public File getFrameworkResource(String resourcePath) throws FesaException {
        return getResource(frameworkLocation, resourcePath);
    }

    public File getFrameworkResource(String resourcePath, Version fesaVersion, ResourceType resourceType)
            throws FesaException {
        // Example: frameworkLocation "fw", a version whose toString is V, and XML give the path
        // "fw/V/xml/<resourcePath>", which is tried under each base in turn.
        return getResource(frameworkLocation, fesaVersion.toString(), getDirectory(resourceType), resourcePath);
    }

    public File getModelCoreResource(String resourcePath, Version fesaVersion, ResourceType resourceType)
            throws FesaException {
        return getResource(frameworkLocation, fesaVersion.toString(), modelCoreLocation, getDirectory(resourceType),
                resourcePath);
    }

    public File getModelResource(String resourcePath, Version fesaVersion, ResourceType resourceType)
            throws FesaException {
        return getResource(frameworkLocation, fesaVersion.toString(), modelLocation, getDirectory(resourceType),
                resourcePath);
    }

    public File getCodegenCoreResource(String resourcePath, Version fesaVersion, ResourceType resourceType)
            throws FesaException {
        return getResource(frameworkLocation, fesaVersion.toString(), codegenCoreLocation, getDirectory(resourceType),
                resourcePath);
    }

    public File getCodegenResource(String resourcePath, Version fesaVersion, ResourceType resourceType)
            throws FesaException {
        return getResource(frameworkLocation, fesaVersion.toString(), codegenLocation, getDirectory(resourceType),
                resourcePath);
    }

    public File getCodegenCoreStandaloneResource(String resourcePath, String codegenStandaloneVersion)
            throws FesaException {
        // Unlike the Version overload below, this form adds no type subdirectory, giving
        // codegenCoreStandaloneLocation/version/resourcePath.
        return getResource(codegenCoreStandaloneLocation, codegenStandaloneVersion, resourcePath);
    }

    public File getCodegenCoreStandaloneResource(String resourcePath, Version codegenStandaloneVersion,
            ResourceType resourceType) throws FesaException {
        return getResource(codegenCoreStandaloneLocation, codegenStandaloneVersion.toString(),
                getDirectory(resourceType), resourcePath);
    }

    public File getCodegenStandaloneResource(String resourcePath, String codegenStandaloneVersion)
            throws FesaException {
        return getResource(codegenStandaloneLocation, codegenStandaloneVersion, resourcePath);
    }

    public File getCodegenStandaloneResource(String resourcePath, Version codegenStandaloneVersion,
            ResourceType resourceType) throws FesaException {
        return getResource(codegenStandaloneLocation, codegenStandaloneVersion.toString(), getDirectory(resourceType),
                resourcePath);
    }

    public File getDesignClassSchema(Version fesaVersion) throws FesaException {
        // The three schema getters share one layout, frameworkLocation/version/modelLocation/xml,
        // and differ only in the configured file name.
        return getResource(frameworkLocation, fesaVersion.toString(), modelLocation, getDirectory(ResourceType.XML),
                designClassSchema);
    }

    public File getDeployUnitSchema(Version fesaVersion) throws FesaException {
        return getResource(frameworkLocation, fesaVersion.toString(), modelLocation, getDirectory(ResourceType.XML),
                deployUnitSchema);
    }

    public File getDocumentationClassSchema(Version fesaVersion) throws FesaException {
        return getResource(frameworkLocation, fesaVersion.toString(), modelLocation, getDirectory(ResourceType.XML),
                documentationClassSchema);
    }

    public List<FesaDocument> getDesignClassTemplates(Version fesaVersion) throws FesaException {
        final List<FesaDocument> templates = new ArrayList<FesaDocument>(designClassTemplates.length);
        // Templates are kept in the order they were configured. A name that no base can resolve is
        // skipped, so the result can be shorter than the configured list.
        for (final String template : designClassTemplates) {
            try {
                final File file = getResource(frameworkLocation, fesaVersion.toString(), modelLocation,
                        getDirectory(ResourceType.XML), template);
                templates.add(new FesaDocument(file));
            } catch (final FesaException e) {
                // Do nothing - allow to find at least one template
            }
        }
        // Failure is reported only when not one template could be resolved for this version.
        if (templates.isEmpty()) {
            throw new FesaException("Could not find any design class template for version :" + fesaVersion);
        }
        return templates;
    }

    public List<FesaDocument> getDeployUnitTemplates(Version fesaVersion) throws FesaException {
        final List<FesaDocument> templates = new ArrayList<FesaDocument>(deployUnitTemplates.length);
        for (final String template : deployUnitTemplates) {
            try {
                final File file = getResource(frameworkLocation, fesaVersion.toString(), modelLocation,
                        getDirectory(ResourceType.XML), template);
                templates.add(new FesaDocument(file));
            } catch (final FesaException e) {
                // Do nothing - allow to find at least one template
            }
        }
        if (templates.isEmpty()) {
            throw new FesaException("Could not find any deploy unit template for version :" + fesaVersion);
        }
        return templates;
    }

    public List<FesaDocument> getDocumentationClassTemplates(Version fesaVersion) throws FesaException {
        final List<FesaDocument> templates = new ArrayList<FesaDocument>(documentationClassTemplates.length);
        for (final String template : documentationClassTemplates) {
            try {
                final File file = getResource(frameworkLocation, fesaVersion.toString(), modelLocation,
                        getDirectory(ResourceType.XML), template);
                templates.add(new FesaDocument(file));
            } catch (final FesaException e) {
                // Do nothing - allow to find at least one template
            }
        }
        if (templates.isEmpty()) {
            throw new FesaException("Could not find any documentation class template for version :" + fesaVersion);
        }
        return templates;
    }

    public File getPluginLib(Version fesaVersion) throws FesaException {
        // No type subdirectory is used here; the path is
        // frameworkLocation/version/pluginLibLocation/pluginLib.
        return getResource(frameworkLocation, fesaVersion.toString(), pluginLibLocation, pluginLib);
    }

    public String getPythonGeneratorContext() {
        return pythonGeneratorContext;
    }

    protected File getResource(String... resourcePaths) throws FesaException {
        // Segments are joined with the platform separator. A NONE type contributes an empty
        // segment to this joined path.
        final String resourcePath = StringUtil.join(resourcePaths, File.separator);
        // The split happens on every call, so changes made by the local-base setters take effect
        // immediately. The first base holding the path wins, and later bases are never checked
        // once a match is found.
        for (final String base : baseResourcesLocations.split(",")) {
            final File file = new File(base, resourcePath);
            try {
                return checkFileExists(file);
            } catch (final FesaException e) {
                // Do nothing - allow a transparent resource fallback mechanism when several base locations are defined
            }
        }
        // The message carries the joined relative path, not any of the absolute candidates that
        // were tried.
        throw new FesaException("Resource not found: " + resourcePath);
    }

    protected List<File> getAllResources(String... resourcePaths) {
        final String[] bases = baseResourcesLocations.split(",");
        // This lookup never throws: it returns one entry for each base that contains the path, in
        // base order, or an empty list if none does.
        final List<File> resources = new ArrayList<File>(bases.length);
        final String resourcePath = StringUtil.join(resourcePaths, File.separator);
        for (final String base : bases) {
            final File file = new File(base, resourcePath);
            try {
                resources.add(checkFileExists(file));
            } catch (final FesaException e) {
                // Do nothing - allow at least one resource
            }
        }
        return resources;
    }

    protected String getDirectory(ResourceType resourceType) {
        switch (resourceType) {
        case PYTHON:
            return "py";
        case XML:
            return "xml";
        default:
            return "";
        }
    }

    protected File checkFileExists(File file) throws FesaException {
        if (file.exists()) {
            try {
                // The canonical form resolves "." and ".." segments and symbolic links. If that
                // resolution fails with an IOException, the existing file is returned as given.
                return file.getCanonicalFile();
            } catch (final IOException e) {
                return file;
            }
        }
        // Only a path that does not exist reaches this throw. Callers use the exception to move on
        // to the next base folder.
        throw new FesaException("Resource not found: " + file.getAbsolutePath());
    }
}
