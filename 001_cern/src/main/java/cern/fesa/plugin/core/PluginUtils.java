package cern.fesa.plugin.core;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.utils.Platform;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.browser.WebBrowserView;
import org.eclipse.ui.part.FileEditorInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for The Fesa plugin.
 *
 */
public class PluginUtils {

	/** The logger fields **/
	private static final Logger LOGGER = LoggerFactory.getLogger(PluginUtils.class);

	/**
	 * Opens a Fesa file in an editor, which editor depends on the type of the
	 * fesa file.
	 *
	 * @param fesaFile
	 *            is the IFile to be open in an editor
	 * @param type
	 *            is the type of the fesa file.
	 *
	 * @see FileType
	 */
	public static final void openInEditor(final IFile fesaFile, final FileType type) {
		final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		try {

			// File types other than these three open no editor, and no exception is raised for
			// them.
			switch (type) {
			case CLASS_FILE:
				page.openEditor(new FileEditorInput(fesaFile), "cern.fesa.plugin.editor.designClassEditor");
				break;
			case DEPLOY_UNIT_FILE:
				page.openEditor(new FileEditorInput(fesaFile), "cern.fesa.plugin.editor.deployUnitEditor");
				break;
			case INSTANCE_FILE:
				page.openEditor(new FileEditorInput(fesaFile),
						"cern.fesa.plugin.editor.instantiationClassEditor");
			}
		} catch (PartInitException e) {
			// Failures to open the editor are logged, not rethrown, so callers get no signal.
			LOGGER.error("Could not open file {} in an editor", fesaFile.getName());
		}
	}

	/**
	 * Gets an instance file located into an eclipse project.
	 *
	 * @param projectName
	 *            is the eclipse project
	 * @param fec
	 *            is the name of the fec folder under src/test
	 * @param file
	 *            is the name of the instance file
	 * @return the instance file with the given name located into the given
	 *         project
	 * @throws FesaException
	 */
	public static final IFile getInstanceFile(final String projectName, final String fec, final String file)
			throws FesaException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if (project == null) {
			throw new FesaException("Unable to find project " + projectName);
		}
		// The project itself is not checked for existence here; a missing project or fec folder
		// surfaces as the file-not-found exception below.
		IFolder folder = project.getFolder("src" + File.separator + "test" + File.separator + fec);
		IFile result = folder.getFile(file);
		if (!result.exists()) {
			throw new FesaException("Could not find file " + file + " in " + projectName + File.separator
					+ result.getProjectRelativePath());
		}
		return result;
	}

	/**
	 * Gets an IFile from a File.
	 *
	 * @param file
	 *            is the File corresponding to the IFile
	 * @return the IFile from the given File
	 */
	public static final IFile getIFile(final File file) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IPath path = Path.fromOSString(file.getAbsolutePath());
		// getFileForLocation returns null when the location is not inside the workspace, so
		// callers must handle null.
		return workspace.getRoot().getFileForLocation(path);
	}

	/**
	 * Gets an IFile from a file path.
	 *
	 * @param filePath
	 *            is the path of the file corresponding to the IFile
	 * @return the IFile from the given path
	 */
	public static final IFile getIFile(final String filePath) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// The string is used as given, without the OS-specific conversion applied to the File
		// overload.
		IPath path = new Path(filePath);
		return workspace.getRoot().getFileForLocation(path);
	}

	/**
	 * Checks whether the workspace contains a certain project.
	 *
	 * @param name
	 * @return {@code true} if the workspace contains the project, {@code false}
	 *         if it doesn't.
	 */
	public static boolean workspaceContainsProject(String name) {
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = workspaceRoot.getProject(name);
		return project.exists();
	}

	/**
	 * Gets a certain project, if it exists, from the workspace.
	 *
	 * @param name
	 * @return the project directory if the given project exists, null otherwise.
	 */
	public static File getWorkspaceProject(String name) {
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = workspaceRoot.getProject(name);
		if (project.exists()) {
			return project.getLocation().toFile();
		}
		return null;
	}

	/**
	 * Converts an IFile to a FesaDocument.
	 *
	 * @param fesaFile
	 *            is the IFile to convert to a FesaDocument
	 * @return the FesaDocument from the source IFile
	 */
	public static final FesaDocument toFesaDocument(final IFile fesaFile) {
		// Returns null for a missing file rather than a document that would fail on read.
		if (!fesaFile.exists()) {
			return null;
		}
		return new FesaDocument(fesaFile.getLocationURI());
	}

	/**
	 * Gets a FesaDocument from a given fesa file and its content.
	 *
	 * @param fesaFile
	 *            is the fesa file
	 * @param content
	 *            is the XML content corresponding to a fesa file
	 * @return a FesaDocument if the given fesaFile exists and the content could be written to it, null if not.
	 */
	public static final FesaDocument getFesaDocumentFromString(final File fesaFile, final String content) {
		// Only an existing file is overwritten, and its previous content is replaced entirely;
		// this method never creates the file. A write failure is logged and gives null.
		if (!fesaFile.exists()) {
			return null;
		}

		try (FileWriter fileWriter = new FileWriter(fesaFile)) {
			fileWriter.write(content);
			fileWriter.flush();
		} catch (IOException e) {
			LOGGER.error(e.getMessage());
			return null;
		}

		return new FesaDocument(fesaFile);
	}

	/**
	 * Converts a fesa document to an IFile.
	 *
	 * @param fesaDocument
	 *            is the document to be convert to an IFile
	 * @return the IFile corresponding to fesaDocument
	 */
	public static final IFile convertFesaDocumentToIFile(final FesaDocument fesaDocument) {
		try {
			IProject project = ResourcesPlugin.getWorkspace().getRoot()
					.getProject(fesaDocument.getProjectPath().getName());
			FesaEntity entity = fesaDocument.read();
			if (entity instanceof InstantiationClass) {
				IFolder folder = project.getFolder(
						"src" + File.separator + "test" + File.separator + fesaDocument.getParentFile().getName());
				return folder.getFile(fesaDocument.getName());
			} else {
				IFolder folder = project.getFolder("src");
				return folder.getFile(fesaDocument.getName());
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			return null;
		}
	}

	/**
	 * Retrieves the fec name for an instantiation file.
	 *
	 * @param instanceFile
	 * @return the fec name
	 * @throws FesaException
	 */
	public static String getFecName(final IFile instanceFile) throws FesaException {
		FesaDocument fesaDocument = new FesaDocument(instanceFile.getLocationURI());
		if (fesaDocument.isInstantiationClass()) {
			try {
				InstantiationClass entity = (InstantiationClass) fesaDocument.read();
				return entity.getFecName();
			}catch(Exception e) {
				File path = instanceFile.getLocation().toFile().getParentFile();
				return path.getName();
			}
		} else {
			throw new FesaException(
					"Document " + instanceFile.getLocation().toString() + " is not an instance file.");
		}
	}

	/**
	 * Computes the position of the center of the first shell of the current
	 * Display.
	 *
	 * @return a Point corresponding to the position of the center of the first
	 *         shell of the current Display, or null if none could be found.
	 */
	public static Point getCenterPosition() {
		Display display = Display.getCurrent();
		if (display != null) {
			Shell[] shells = display.getShells();
			// The point is half the client area's width and height, so it is relative to the first
			// shell, not an absolute screen position. Outside the UI thread there is no current
			// Display and null is returned.
			if (shells.length > 0) {
				Shell shell = shells[0];
				Rectangle r = shell.getClientArea();
				return new Point(r.width / 2, r.height / 2);
			}
		}
		return null;
	}

	/**
	 * Finds FEC directories at the given level.
	 *
	 * @param path
	 * @return a list of File objects
	 */
	public static List<File> findFECDirectories(final String path) {
		List<File> fileList = new ArrayList<File>();
		File directory = new File(path);
		// listFiles returns null when the path is not a readable directory, which leaves an empty
		// list. Every entry is returned, files included. The non-empty result is a fixed-size view
		// of the array.
		File[] files = directory.listFiles();
		if (files != null) {
			fileList = Arrays.asList(files);
		}
		return fileList;
	}

	/**
	 * Finds instance files at a given level.
	 *
	 * @param fec
	 * @return a list of File objects
	 */
	public static List<File> findInstanceFiles(final File fec) {
		List<File> fileList = new ArrayList<File>();
		File[] files = fec.listFiles(new FilenameFilter() {

			public boolean accept(final File dir, String name) {
				// Only names starting with "DeviceData" and ending with ".instance" are accepted.
				if (name.startsWith("DeviceData") && name.endsWith(".instance")) {
					return true;
				}
				return false;
			}
		});
		if (files != null) {
			fileList = Arrays.asList(files);
		}
		return fileList;
	}

	/**
	 * Refreshes directory recursively, if it is in the workspace.
	 *
	 * @param directory
	 */
	public static void refreshDirectory(final File directory) {
		if (directory == null) {
			return;
		}
		IContainer directoryHandle = ResourcesPlugin.getWorkspace().getRoot()
				.getContainerForLocation(Path.fromOSString(directory.getAbsolutePath()));
		// A directory outside the workspace has no container, so nothing is refreshed. Refresh
		// failures are only logged.
		if (directoryHandle == null) {
			return;
		}
		try {
			// DEPTH_INFINITE makes the workspace pick up every file written below this directory
			// outside Eclipse.
			directoryHandle.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		} catch (CoreException e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * Returns a {@link Version} from the current plugin short version.
	 *
	 * @return Version corresponding to the current plugin short version
	 */
	public static Version getPluginVersion() {
		String version = getPluginFullVersion();
		try {
			String[] parts = version.split("\\.");
			if (parts.length == 3) {
				return new Version(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]),
						Integer.valueOf(parts[2]));
			} else if (parts.length == 4) {
				return new Version(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]),
						Integer.valueOf(parts[2]));
			} else {
				LOGGER.error("Error creating version from string " + version);
				return null;
			}
		} catch (Exception e) {
			LOGGER.error("Error creating version from string " + version, e);
			return null;
		}

	}

	/**
	 * Returns the complete version of the current plugin.
	 *
	 * @return the full version of the plugin as given by its Bundle-Version header
	 */
	public static String getPluginFullVersion() {
		return Platform.getBundle("fesa.plugin.ui").getHeaders().get("Bundle-Version");
	}

	/**
	 * Gets a FesaEntity (design or deployment) from a given project name (which has
	 * to be an eclipse project).
	 *
	 * @param name
	 * @return the design or deployment entity corresponding to the project with
	 *         the given name if a such exists and null if not.
	 */
	public static FesaEntity getFesaEntityFromProjectName(String name) {
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = workspaceRoot.getProject(name);
		// Returns null both for a project without a design or deploy nature and for one whose
		// .design or .deploy file is missing or unreadable.
		if(project == null) {
			return null;
		}
		return getFesaEntityFromProject(project);
	}

	/**
	 * Gets a FesaEntity (design or deployment) from a given project (which has
	 * to be an eclipse project).
	 *
	 * @param project
	 * @return the design or deployment entity corresponding to the given project
	 * {@code null} if doesn't exists or something went wrong.
	 */
	public static FesaEntity getFesaEntityFromProject(IProject project) {
		try {
		String fileName = "";			
		// The design nature is checked first, so a project with both natures resolves to its
		// .design file. hasNature throws CoreException for a closed or non-existent project, which
		// is logged and gives null.
		if(project.hasNature("cern.fesa.plugin.core.fesaClassProjectNature")) {
			fileName = project.getName() + ".design";
		}else if(project.hasNature("cern.fesa.plugin.core.fesaDeployProjectNature")) {
			fileName = project.getName() + ".deploy";
		}else{
			return null;
		}
		IFile file = project.getFolder("src").getFile(fileName);	
		return toFesaEntity(file);
		} catch(CoreException e) {
			LOGGER.error("Error retrieving FesaEntity from project: "+project.getName(), e);
		}		
		return null;				
	}
	
	
	/**
	 * Gets a FesaDocument (design or deployment) from a given project (which has
	 * to be an eclipse project).
	 *
	 * @param project
	 * @return the design or deployment document corresponding to the given project
	 * {@code null} if doesn't exists or something went wrong.
	 */
	public static FesaDocument getFesaDocumentFromProject(IProject project) {
		try {
			String fileName = "";			
			// Same nature order as getFesaEntityFromProject: the design nature wins over the
			// deploy nature.
			if(project.hasNature("cern.fesa.plugin.core.fesaClassProjectNature")) {
				fileName = project.getName() + ".design";
			}else if(project.hasNature("cern.fesa.plugin.core.fesaDeployProjectNature")) {
				fileName = project.getName() + ".deploy";
			}else{
				return null;
			}
			IFile file = project.getFolder("src").getFile(fileName);	
			return toFesaDocument(file);
		} catch(CoreException e) {
			LOGGER.error("Error retrieving FesaEntity from project: "+project.getName(), e);
		}		
		return null;				
	}
		
	
	/**
	 * Gets a FesaEntity from a fesa file.
	 *
	 * @param file
	 * @return the fesa entity read from the given file, or null if it could not
	 *         be read.
	 */
	public static FesaEntity toFesaEntity(IFile file) {
			FesaDocument fd = toFesaDocument(file);
			if (fd == null) {
				return null;
			}
			try {
				return fd.read();
			} catch (FesaException e) {
				LOGGER.error("Error retrieving FesaEntity from file: "+file.getName(), e);
			}	
			return null;
	}
	
	/**
	 * Gets a FesaEntities from a list of fesa files.
	 *
	 * @param fesaFiles
	 * @return a fesa entity list corresponding from a list of fesa files.
	 */
	public static List<FesaEntity> toFesaEntities(List<IFile> fesaFiles) {
		List<FesaEntity> fesaEntities = new ArrayList<>();
		for (IFile fesaFile : fesaFiles) {
			// Unreadable or missing files add null, so the result always has the same size and
			// order as the input list.
			fesaEntities.add(toFesaEntity(fesaFile));
		}	
		return fesaEntities;
	}
	
	/**
	 * Checks whether a list of fesa files contain a DEV version
	 *
	 * @param fesaFiles
	 * @return whether the first readable file of the list contains a DEV
	 * version, {@code false} if no file could be read.
	 */
	public static boolean containsDEVversion(List<IFile> fesaFiles) {
		for (IFile fesaFile : fesaFiles) {
			FesaDocument fesaDocument = toFesaDocument(fesaFile);
			// Only the first file that reads successfully decides the result. A missing file gives
			// a null document, whose exception is caught, so the loop moves on to the next file.
			try {
				FesaEntity entity = fesaDocument.read();
				Version version = entity.getFesaVersion();
				return version.isDev();
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}
		}
		return false;
	}
	
    /**
     * Creates a new browser and loads the given URL into it.
     * 
     * @param url
     *            the url to open
     * @param title
     *            the new title of the web browser
     */
	public static void openUrl(final String url, final String title) {
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		
		// try to find existing web view
		WebBrowserView webBrowser = (WebBrowserView) activePage.findView("org.eclipse.ui.browser.view");

		// reuse existing view
		if (webBrowser != null) {
			if (title != null && !title.isEmpty()) {
				webBrowser.setBrowserViewName(title);
			}
			webBrowser.setURL(url);
			activePage.bringToTop(webBrowser);
		} else {
			// open new web view
			try {
				// showView is expected to open the view when none exists; the null check guards
				// the result before the same title and URL steps as the reuse branch.
				webBrowser = (WebBrowserView) activePage.showView("org.eclipse.ui.browser.view");
				if (webBrowser != null) {
					if (title != null && !title.isEmpty()) {
						webBrowser.setBrowserViewName(title);
					}
					webBrowser.setURL(url);
					activePage.bringToTop(webBrowser);
				}
			} catch (PartInitException e) {
				LOGGER.error(e.getMessage());
			}
		}
	}
	
	/**
	 * Gets a FesaDocument corresponding to a deploy unit mapped with the given fesaDocument representing an instantiation
	 * class.
	 * 
	 * @param fesaDocument instantiation class
	 * @return a {@code FesaDocument} representing a deploy unit, or null if something went wrong.
	 */
	public static FesaDocument getDeployUnitForInstance(FesaDocument fesaDocument) {
		FesaDocument du = null;
		try {
			String DUProjectPath = fesaDocument.getProjectPath().getAbsolutePath();
			FesaEntity entity = fesaDocument.read();
			if (entity instanceof InstantiationClass) {
				InstantiationClass instance = (InstantiationClass) entity;
				// For an instance subset, the deploy unit project is taken as the
				// great-grandparent of the document's project path, e.g. /w/du/a/b/sub gives
				// /w/du. The deploy unit is then expected at
				// <project>/src/<deployUnitName>.deploy.
				if (fesaDocument.getName().endsWith(".instancesubset")) {
					File f = new File(fesaDocument.getProjectPath().getAbsolutePath());
					DUProjectPath = f.getParentFile().getParentFile().getParentFile().getAbsolutePath();
				}
				String duPath = DUProjectPath + File.separator + "src" + File.separator + instance.getDeployUnitName()
						+ ".deploy";
				du = new FesaDocument(duPath);
			} else {
				// A document that is not an instantiation class leaves the result null, as does a
				// read failure.
				LOGGER.error("{} is not an instance document.", fesaDocument.getName());
			}
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
		}
		return du;
	}
}
