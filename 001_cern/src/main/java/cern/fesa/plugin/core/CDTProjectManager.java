package cern.fesa.plugin.core;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.version.VersionManager;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.FwkVersion;
import cern.fesa.utils.process.ProcessUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.make.core.IMakeTarget;
import org.eclipse.cdt.make.core.IMakeTargetManager;
import org.eclipse.cdt.make.core.MakeCorePlugin;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to configure CDT project properties.
 */
public abstract class CDTProjectManager {

	/** The logger for this class. */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(CDTProjectManager.class);

	/** Regexp used to search for include-paths in command. */
	private static final String INCLUDE_PATTERN = "((-I|-isystem) *(\\S+))+";
	/**
	 * The plus signs are escaped because this string is used as a regular expression.
	 */
	private static final String COMPILER = "g\\+\\+";
	/**
	 * -n prints the commands without running them and -B treats every target as out of date, so
	 * the compiler line appears even for an up-to-date build.
	 */
	private static final String MAKE_DRY = "make -n -B ";
	private static final String CLEAN = "clean";

	public static final String MAKE_TARGET = "all";

	/**
	 * Make variable assignment; "CPU=" + "cpu1" gives "CPU=cpu1".
	 */
	public static final String CPU = "CPU=";

	/**
	 * Followed by the thread count, as in "-j4".
	 */
	public static final String PARALLEL_BUILD_OPTION = "-j";

	/**
	 * Configure project properties.
	 * 
	 * @param project
	 *            to configure
	 * @throws CoreException
	 *             configuration failed
	 * @throws BuildException
	 *             configuration failed
	 */
	public static void configureCDTSettings(final IProject project)
			throws CoreException, BuildException {
		// False builds a new description instead of loading the stored one; setProjectDescription
		// at the end replaces the project's settings with it.
		ICProjectDescription des = CoreModel.getDefault()
				.createProjectDescription(project, false);

		// Create build information for platform project
		IManagedBuildInfo info = ManagedBuildManager.createBuildInfo(project);
		IProjectType projectType = ManagedBuildManager
				.getProjectType("cern.fesa.plugin.build.project");

		// Create new managed project
		IManagedProject managedProject = ManagedBuildManager
				.createManagedProject(project, projectType);
		info.setManagedProject(managedProject);

		// Configure platform project build
		IConfiguration conf = projectType
				.getConfiguration("cern.fesa.plugin.build.configuration");
		// A child id derived from the template keeps the new configuration distinct from the
		// template it copies.
		String id = ManagedBuildManager.calculateChildId(conf.getId(), null);
		IConfiguration configuration = managedProject.createConfiguration(conf,
				id);

		des.createConfiguration(
				"org.eclipse.cdt.managedbuilder.core.configurationDataProvider",
				configuration.getConfigurationData());

		// Nothing above is persisted until the description is set here.
		CoreModel.getDefault().setProjectDescription(project, des);
	}

	/**
	 * Configure include paths of the project to link the project against
	 * released projects.
	 * 
	 * @param project
	 *            to configure include paths
	 */
	public static void configureIncludes(final IProject project) {
		// Retrieve the includes that are configured for our build

		String makeDry = null;
		try {
			BuildManager compilationManager = ServiceLocator
					.getService(BuildManager.class);
			String[] cpus = compilationManager.getCpuList();
			String targetCpu = "";

			// Execute make-dry-run to retrieve the compiler command
			IMakeTargetManager mgr = MakeCorePlugin.getDefault()
					.getTargetManager();

			// Only CPUs that already have a build target are returned; others are skipped.
			IMakeTarget[] targets = findTargets(project, cpus, mgr);

			if (targets.length == 0) {
				LOGGER.warn("Could not configure CDT project includes - target not found");
				return;
			}

			// Read output of dry-run command and find correct line
			BufferedReader reader = null;
			String line = null;

			for (IMakeTarget target : targets) {
				// the target of a CPU is named after it: some CPUs may have no target
				String cpu = target.getName().substring(target.getName().lastIndexOf(' ') + 1);

				// The stored build attribute already contains the CPU; "CPU=" + cpu is only the
				// fallback when the attribute is unset.
				makeDry = MAKE_DRY
						+ target.getBuildAttribute(IMakeTarget.BUILD_TARGET,
								CPU + cpu);

				InputStream stream = ProcessUtils.processOutput(makeDry,
						project.getLocation().toFile());
				reader = new BufferedReader(new InputStreamReader(stream));
				line = reader.readLine();

				// The first target whose dry run prints anything is used; its reader stays open
				// for the scan below.
				if (line != null) {
					targetCpu = cpu;
					break;
				}
				reader.close();
			}

			// Skips lines until one whose first word ends in g++, such as "/usr/bin/g++ -c a.cpp
			// -I/x".
			while (reader != null && line != null
					&& !line.matches("\\S*" + COMPILER + ".*")) {
				line = reader.readLine();
			}
			reader.close();

			// No output or no compiler line leaves the project's include settings unchanged.
			if (line == null) {
				LOGGER.warn(
						"Could not configure CDT project includes. Executing {} failed",
						makeDry);
				return;
			}
			// Search for include paths in command line and store in
			// hashset
			// (avoids duplicates)
			Pattern includePattern = Pattern.compile(INCLUDE_PATTERN);
			Matcher m = includePattern.matcher(line);
			Set<String> paths = new HashSet<String>();
			// Group 3 is the path itself: "-isystem /opt/inc" gives "/opt/inc".
			while (m.find()) {
				String path = m.group(3);

				File includePath = new File(path);

				if (includePath.isAbsolute()) {
					// If the path does not exist, the first CPU name in it is replaced by each
					// other CPU in turn; the last candidate is added even if none exists.
					int i = 1;
					// find an existing path by replacement of the cpu name
					while (!includePath.exists() && i < cpus.length) {
						String fallbackPath = path.replace(cpus[0], cpus[i]);

						includePath = new File(fallbackPath);
						i++;
					}

					paths.add(includePath.getPath());
				} else if (path.startsWith("../")) {
					/*
					 * Relative path => this is a relative include to a
					 * composed-class!
					 */
					path = path.substring(2);
					// After dropping "..", "../Foo/include" becomes "/Foo/include" and index 1 of
					// the split gives "Foo".
					String className = path.split("/")[1].toString();

					FesaEntity entity = null;

					try {
						entity = PluginUtils.getFesaEntityFromProject(project);

						/*
						 * Class compositions break the valid cdt include project
						 * dependencies: here a hack is added to parse the class
						 * compositions and manually add the include paths of
						 * the composed classes to the cdt project.
						 */
						if (entity instanceof DesignClass) {

							DesignClass designClass = (DesignClass) entity;
							List<DesignClassHeader> classHeader = designClass
									.getCompositions();

							for (DesignClassHeader composedHeader : classHeader) {

								File includeFile = ClassProjectLocator
										.getReleasedClassIncludePath(
												composedHeader, targetCpu,
												className);

								if (includeFile != null && includeFile.exists()) {
									paths.add(includeFile.getPath());
									// Only the first composed class with an existing include
									// directory is added.
									break;
								}
							}

						} else {

							// A workspace-relative path is passed as a quoted variable, as in
							// "${workspace_loc:/Foo/include}".
							paths.add("\"${workspace_loc:" + path + "}\"");
						}

					} catch (FesaException e) {
						LOGGER.warn("Unable to get class compositions", e);
					}
				}
			}
			// Without build information the settings are created and the collected paths are
			// dropped; a later call applies them.
			if (!ManagedBuildManager.canGetBuildInfo(project)) {
				configureCDTSettings(project);
				return;
			}
			IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
			IConfiguration conf = info.getDefaultConfiguration();

			ITool compiler = getFesaCompiler(conf);

			if (compiler == null) {
				configureCDTSettings(project);

				// Reload compiler
				info = ManagedBuildManager.getBuildInfo(project);
				conf = info.getDefaultConfiguration();
				compiler = getFesaCompiler(conf);
			}

			IOption includes = compiler.getOptionBySuperClassId(
					"gnu.cpp.compiler.option.include.paths");

			// Setting values on an inherited option would change the shared definition, so a
			// project-level child option is created first.
			if (!includes.getParent().equals(compiler)) {
				// the option is inherited: create a project-level option
				// to hold the include paths
				includes = compiler.createOption(includes,
						ManagedBuildManager
								.calculateChildId(includes.getId(), null),
						includes.getName(), false);
			}

			// The paths come from a HashSet, so the order of the command-line include flags is not
			// kept.
			ManagedBuildManager.setOption(conf, compiler, includes, paths
					.toArray(new String[paths.size()]));

			ManagedBuildManager.saveBuildInfo(project, true);
		} catch (IOException | CoreException | BuildException e) {
			LOGGER.error("Could not configure CDT project includes: {}",
					e.getMessage());
		}
	}

	/**
	 * Search for the available CDT build targets of a project.
	 * 
	 * @param project
	 *            to search for build targets
	 * @param cpus
	 *            to differ the found targets
	 * @param mgr
	 *            to use for target retrieving
	 * @return list of found targets
	 * @throws CoreException
	 *             unable to access build information from the system
	 */
	private static IMakeTarget[] findTargets(final IProject project,
			final String[] cpus, final IMakeTargetManager mgr)
			throws CoreException {
		// The result follows the order of the CPU list.
		List<IMakeTarget> result = new ArrayList<IMakeTarget>(cpus.length);

		for (String cpu : cpus) {
			IMakeTarget target = mgr.findTarget(
					project,
					ServiceLocator
							.getService(BuildManager.class).getMakeTargetBuild()
							+ " " + cpu);

			if (target != null) {
				result.add(target);
			}
		}

		return result.toArray(new IMakeTarget[result.size()]);
	}

	/**
	 * Add CDT targets to list in CDT project view so that artifact creation is
	 * available by clicking on the desired target.
	 * 
	 * @param project
	 *            to add CDT targets
	 */
	public static void configureMakeTargets(final IProject project) {
		BuildManager buildManager = ServiceLocator
				.getService(BuildManager.class);
		IMakeTargetManager mgr = MakeCorePlugin.getDefault()
				.getTargetManager();
		// The first target builder of the project is used for every created target.
		String targetBuilderID = mgr.getTargetBuilders(project)[0];
		String[] cpus = buildManager.getCpuList();
		int nbThreads = buildManager.getNumberOfThreads();
		String options = buildManager.getBuildOptions();

		try {
			List<IMakeTarget> targets = new ArrayList<IMakeTarget>(
					Arrays.asList(mgr.getTargets(project)));

			if (!containsTarget(targets, buildManager.getMakeTargetClean())) {
				IMakeTarget t = mgr.createTarget(project,
						buildManager.getMakeTargetClean(), targetBuilderID);
				// The clean target passes its own name as the make argument.
				configureNewTarget(t, buildManager.getMakeTargetClean());
				targets.add(t);
			}

			VersionManager versionManager = ServiceLocator
					.getService(VersionManager.class);
			FesaEntity fesaEntity = PluginUtils
					.getFesaEntityFromProject(project);
			FwkVersion fwkVersion = versionManager
					.getFwkVersionFromVersion(fesaEntity.getFesaVersion());

			for (String cpu : cpus) {

				// Only CPUs compatible with the project's framework version get a build target.
				if (fwkVersion.isCpuCompatible(cpu)) {
					String targetname = buildManager.getMakeTargetBuild() + " "
							+ cpu;

					// Existing targets are kept as they are, so a changed thread count or build
					// option does not update them.
					if (!containsTarget(targets, targetname)) {
						IMakeTarget t = mgr.createTarget(project, targetname,
								targetBuilderID);
						// The command is built as "-j4 CPU=cpu1 " followed by the build options.
						configureNewTarget(t, PARALLEL_BUILD_OPTION
								+ nbThreads + " " + CDTProjectManager.CPU
								+ cpu + " " + options);
						targets.add(t);
					}
				}
			}

			// The full list is written back, including the targets that already existed.
			mgr.setTargets(project,
					targets.toArray(new IMakeTarget[targets.size()]));
		} catch (CoreException e) {
			LOGGER.warn("Could not configure CDT targets: {}", e);
		} catch (FesaException e) {
			LOGGER.warn("Could not configure CDT targets: {}", e);
		}
	}

	private static boolean containsTarget(final List<IMakeTarget> targets,
			final String targetName) {
		for (IMakeTarget target : targets) {
			if (target.getName().equals(targetName)) {
				return true;
			}
		}

		return false;
	}

	private static void configureNewTarget(final IMakeTarget target,
			final String command) throws CoreException {
		// The default build command is used, with the build target attribute supplying its
		// arguments.
		target.setUseDefaultBuildCmd(true);
		target.setBuildAttribute(IMakeTarget.BUILD_TARGET, command);
	}

	private static ITool getFesaCompiler(final IConfiguration configuration) {
		IToolChain toolChain = configuration.getToolChain();
		ITool[] compilers = toolChain
				.getToolsBySuperClassId("cern.fesa.plugin.build.compiler");

		if (compilers.length == 0) {
			return null;
		}

		// Only the first matching tool is used; null means the configuration has no such compiler.
		return compilers[0];
	}
}
