/*
 * Stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * the make plug-in, with the members the plug-in calls. The make targets of the projects are kept in memory, and
 * printed when a project's targets are set.
 */
package org.eclipse.cdt.make.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;

/**
 * The make plug-in of CDT.
 */
public final class MakeCorePlugin {

    /** The builder of the make targets */
    private static final String MAKE_BUILDER = "org.eclipse.cdt.make.core.makeBuilder";

    private static final MakeCorePlugin DEFAULT = new MakeCorePlugin();

    private final IMakeTargetManager targetManager = new TargetManager();

    private MakeCorePlugin() {
    }

    /** @return the plug-in */
    public static MakeCorePlugin getDefault() {
        return DEFAULT;
    }

    /** @return the manager of the make targets */
    public IMakeTargetManager getTargetManager() {
        return targetManager;
    }

    /** The make targets of each project or folder. */
    private static final class TargetManager implements IMakeTargetManager {
        private final Map<IContainer, IMakeTarget[]> targets = new HashMap<IContainer, IMakeTarget[]>();

        public IMakeTarget findTarget(IContainer container, String name) {
            for (IMakeTarget target : getTargets(container)) {
                if (target.getName().equals(name)) {
                    return target;
                }
            }
            return null;
        }

        public String[] getTargetBuilders(IProject project) {
            return new String[] { MAKE_BUILDER };
        }

        public synchronized IMakeTarget[] getTargets(IContainer container) {
            IMakeTarget[] found = targets.get(container);
            return found == null ? new IMakeTarget[0] : found.clone();
        }

        public IMakeTarget createTarget(IProject project, String name, String targetBuilderID) {
            return new Target(name);
        }

        public synchronized void setTargets(IContainer container, IMakeTarget[] newTargets) {
            targets.put(container, newTargets.clone());
            List<String> described = new ArrayList<String>();
            for (IMakeTarget target : newTargets) {
                described.add(target.getName() + " (make " + target.getBuildAttribute(IMakeTarget.BUILD_TARGET, "")
                        + ")");
            }
            System.out.println("CDT: make targets of " + container.getName() + ": " + String.join(", ", described));
        }
    }

    /** A make target: its name and build attributes. */
    private static final class Target implements IMakeTarget {
        private final String name;
        private final Map<String, String> attributes = new HashMap<String, String>();

        Target(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getBuildAttribute(String attribute, String defaultValue) {
            String value = attributes.get(attribute);
            return value == null ? defaultValue : value;
        }

        public void setBuildAttribute(String attribute, String value) {
            attributes.put(attribute, value);
        }

        public void setUseDefaultBuildCmd(boolean useDefault) {
        }
    }
}
