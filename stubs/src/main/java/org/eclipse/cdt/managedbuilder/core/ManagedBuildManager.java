/*
 * Stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * the managed build manager, with the members the plug-in calls. The project types are those of the extensions of
 * org.eclipse.cdt.managedbuilder.core.buildDefinitions (a project type, its configurations, their tool chain and
 * its tools); the build information of the projects is kept in memory, and the options set are printed.
 */
package org.eclipse.cdt.managedbuilder.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Reads and writes the build information of the projects.
 */
public final class ManagedBuildManager {

    private static final String BUILD_DEFINITIONS = "org.eclipse.cdt.managedbuilder.core.buildDefinitions";

    private static final Map<IResource, Info> INFOS = new HashMap<IResource, Info>();

    private static final AtomicInteger LAST_ID = new AtomicInteger();

    private ManagedBuildManager() {
    }

    /**
     * @param resource a project
     * @return its new build information
     */
    public static synchronized IManagedBuildInfo createBuildInfo(IResource resource) {
        Info info = new Info();
        INFOS.put(resource, info);
        return info;
    }

    /**
     * @param id the id of a project type
     * @return the project type, or <code>null</code>
     */
    public static IProjectType getProjectType(String id) {
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(
                BUILD_DEFINITIONS)) {
            if (element.getName().equals("projectType") && id.equals(element.getAttribute("id"))) {
                return new ProjectType(element);
            }
        }
        return null;
    }

    /**
     * @param resource a project
     * @param type its type
     * @return the managed project
     * @throws BuildException if it cannot be created
     */
    public static IManagedProject createManagedProject(IResource resource, IProjectType type) throws BuildException {
        return new ManagedProject(resource.getName());
    }

    /**
     * @param id the id of the parent
     * @param suffix a suffix, or <code>null</code> for a generated one
     * @return the id of a child
     */
    public static String calculateChildId(String id, String suffix) {
        return id + "." + (suffix == null ? String.valueOf(LAST_ID.incrementAndGet()) : suffix);
    }

    /**
     * @param resource a project
     * @return whether it has build information
     */
    public static synchronized boolean canGetBuildInfo(IResource resource) {
        return INFOS.containsKey(resource);
    }

    /**
     * @param resource a project
     * @return its build information
     */
    public static synchronized IManagedBuildInfo getBuildInfo(IResource resource) {
        return INFOS.get(resource);
    }

    /**
     * @param config a configuration
     * @param holder the holder of the option
     * @param option the option
     * @param value its new value
     * @return the option set
     * @throws BuildException if it cannot be set
     */
    public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, String[] value)
            throws BuildException {
        System.out.println("CDT: " + option.getName() + " of " + config.getName() + " of "
                + ((Configuration) config).project + ": " + Arrays.toString(value));
        return option;
    }

    /**
     * @param project a project
     * @param force whether to save even when unchanged
     * @return whether it was saved
     */
    public static boolean saveBuildInfo(IProject project, boolean force) {
        return true;
    }

    /** An object of the build model, of an id and a name. */
    private static class BuildObject implements IBuildObject {
        private final String id;
        private final String name;

        BuildObject(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name + " (" + id + ")";
        }
    }

    /** The build information of a project: its managed project. */
    private static final class Info implements IManagedBuildInfo {
        private ManagedProject project;

        public void setManagedProject(IManagedProject managedProject) {
            project = (ManagedProject) managedProject;
        }

        public IConfiguration getDefaultConfiguration() {
            return project == null || project.configurations.isEmpty() ? null : project.configurations.get(0);
        }
    }

    /** A project type of an extension. */
    private static final class ProjectType extends BuildObject implements IProjectType {
        private final IConfigurationElement element;

        ProjectType(IConfigurationElement element) {
            super(element.getAttribute("id"), element.getAttribute("name"));
            this.element = element;
        }

        public IConfiguration getConfiguration(String id) {
            for (IConfigurationElement configuration : element.getChildren("configuration")) {
                if (id.equals(configuration.getAttribute("id"))) {
                    return new Configuration(id, configuration.getAttribute("name"),
                            new ToolChain(configuration.getChildren("toolChain")));
                }
            }
            return null;
        }
    }

    /** The managed project of a project: its configurations. */
    private static final class ManagedProject extends BuildObject implements IManagedProject {
        private final List<Configuration> configurations = new ArrayList<Configuration>();

        ManagedProject(String name) {
            super(name, name);
        }

        public IConfiguration createConfiguration(IConfiguration parent, String id) {
            Configuration configuration = new Configuration(id, parent.getName(),
                    ((Configuration) parent).toolChain);
            configuration.project = getName();
            configurations.add(configuration);
            return configuration;
        }
    }

    /** A configuration: its tool chain. */
    private static final class Configuration extends BuildObject implements IConfiguration {
        private final ToolChain toolChain;

        /** The project of the configuration, <code>null</code> for one of a project type */
        private String project;

        Configuration(String id, String name, ToolChain toolChain) {
            super(id, name);
            this.toolChain = toolChain;
        }

        public CConfigurationData getConfigurationData() {
            final String description = toString();
            return new CConfigurationData() {
                @Override
                public String toString() {
                    return description;
                }
            };
        }

        public IToolChain getToolChain() {
            return toolChain;
        }
    }

    /** A tool chain: its tools, each with its options. */
    private static final class ToolChain extends BuildObject implements IToolChain {
        private final List<Tool> tools = new ArrayList<Tool>();

        ToolChain(IConfigurationElement[] elements) {
            super(elements.length == 0 ? null : elements[0].getAttribute("id"),
                    elements.length == 0 ? null : elements[0].getAttribute("name"));
            for (IConfigurationElement element : elements) {
                for (IConfigurationElement tool : element.getChildren("tool")) {
                    tools.add(new Tool(tool.getAttribute("id"), tool.getAttribute("name"),
                            tool.getAttribute("superClass")));
                }
            }
        }

        public ITool[] getToolsBySuperClassId(String id) {
            List<ITool> found = new ArrayList<ITool>();
            for (Tool tool : tools) {
                if (id.equals(tool.getId()) || id.equals(tool.superClass)) {
                    found.add(tool);
                }
            }
            return found.toArray(new ITool[found.size()]);
        }
    }

    /** A tool: the options set on it; it has every option of the tool it inherits from. */
    private static final class Tool extends BuildObject implements ITool {
        private final String superClass;
        private final Map<String, IOption> options = new HashMap<String, IOption>();

        Tool(String id, String name, String superClass) {
            super(id, name);
            this.superClass = superClass;
        }

        public synchronized IOption createOption(IOption superClassOption, String id, String name,
                boolean isExtensionElement) {
            IOption option = new Option(id, name, this);
            options.put(superClassOption.getId(), option);
            return option;
        }

        public synchronized IOption getOptionBySuperClassId(String id) {
            IOption option = options.get(id);
            return option == null ? new Option(id, id, new BuildObject(superClass, superClass)) : option;
        }
    }

    /** An option of a tool. */
    private static final class Option extends BuildObject implements IOption {
        private final IBuildObject parent;

        Option(String id, String name, IBuildObject parent) {
            super(id, name);
            this.parent = parent;
        }

        public IBuildObject getParent() {
            return parent;
        }
    }
}
