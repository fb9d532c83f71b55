/*
 * Stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * the make plug-in, with the members the plug-in calls. The make targets of the projects are kept in memory and in the
 * project's working location (read again after a restart, as CDT keeps them with the project), and printed when a
 * project's targets are set.
 */
package org.eclipse.cdt.make.core;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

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

        public IMakeTarget findTarget(IContainer container, String name) throws CoreException {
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

        public synchronized IMakeTarget[] getTargets(IContainer container) throws CoreException {
            IMakeTarget[] found = targets.get(container);
            File file = file(container);
            if (found == null && file.isFile()) {
                Properties stored = new Properties();
                try (Reader reader = new FileReader(file)) {
                    stored.load(reader);
                } catch (IOException e) {
                    throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.cdt.make.core", e.toString(), e));
                }
                List<IMakeTarget> read = new ArrayList<IMakeTarget>();
                for (String name : stored.stringPropertyNames()) {
                    Target target = new Target(name);
                    target.setBuildAttribute(IMakeTarget.BUILD_TARGET, stored.getProperty(name));
                    read.add(target);
                }
                found = read.toArray(new IMakeTarget[read.size()]);
                targets.put(container, found);
            }
            return found == null ? new IMakeTarget[0] : found.clone();
        }

        public IMakeTarget createTarget(IProject project, String name, String targetBuilderID) {
            return new Target(name);
        }

        public synchronized void setTargets(IContainer container, IMakeTarget[] newTargets) throws CoreException {
            targets.put(container, newTargets.clone());
            List<String> described = new ArrayList<String>();
            Properties stored = new Properties();
            for (IMakeTarget target : newTargets) {
                described.add(target.getName() + " (make " + target.getBuildAttribute(IMakeTarget.BUILD_TARGET, "")
                        + ")");
                stored.setProperty(target.getName(), target.getBuildAttribute(IMakeTarget.BUILD_TARGET, ""));
            }
            try (Writer writer = new FileWriter(file(container))) {
                stored.store(writer, "make targets of " + container.getName());
            } catch (IOException e) {
                throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.cdt.make.core", e.toString(), e));
            }
            System.out.println("CDT: make targets of " + container.getName() + ": " + String.join(", ", described));
        }
    }

    /** @return the file of the make targets of a project or folder, in its project's working location */
    private static File file(IContainer container) {
        return container.getProject().getWorkingLocation("org.eclipse.cdt.make.core")
                .append(container.getProjectRelativePath().toString().replace('/', '.') + "targets.properties").toFile();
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
