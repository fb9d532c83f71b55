package cern.fesa.control.release;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.configuration.LabConfigurationManager;
import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.deploymentSystem.DSConfigResult;
import cern.fesa.control.deploymentSystem.DSConfigurationXMLAPI;
import cern.fesa.control.deploymentSystem.DSDeployUnit;
import cern.fesa.control.navigator.NavigatorManager;
import cern.fesa.control.repository.LabRepositoryManager;
import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.control.utils.ParallelStream;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DeployUnitHeader;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.process.ProcessUtils;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.string.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JOptionPane;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This release manager releases classes and deploy-unit. It differentiates between development and operational
 * versions and applies specific rules in these cases.
 * <p>
 * For operational FESA software the following steps are always performed, the expert preferences are ignored:
 * <ul>
 * <li>Check if the project and all its files are under version control in the SVN repository.</li>
 * <li>Create a tag for the operational version in the SVN repository.</li>
 * <li>Synchronize and compile the source code.</li>
 * <li>Export to the database.</li>
 * </ul>
 * For development FESA software the repository check, the synchronization and compilation of the source code and the
 * database export can be turned off with the expert preferences.
 */
public class LabReleaseManager extends DefaultReleaseManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(LabReleaseManager.class);

    private static final LabUtils LAB_UTILS = ServiceLocator.getService(LabUtils.class);

    /**
     * Appended to the make command to select the target CPU, as in "CPU=x86_64".
     */
    private static final String CPU_PARAMETER = "CPU=";

    private static final String BUILD_COMMAND = "make ";

    /**
     * File mode handed to makeFileExecutable for binaries and start scripts.
     */
    private static final String EXECUTABLE_PATTERN = "775";

    /**
     * Header state values. They are compared with equals against the document state, so case and
     * spelling must match exactly.
     */
    private static final String TEST = "development";

    private static final String PRO = "operational";

    /**
     * The state "inUse" is treated as productive when the FEC environment is chosen, but as
     * non-operational for the expert preferences and the binary repository.
     */
    private static final String SEMIPRO = "inUse";

    /**
     * Name of the HTML file of a FESA class. Used to retrieve it for upload to server via WebDav.
     */
    public static String FESA_HTML_DOC_NAME = "${className}.html";

    /**
     * Synchronizes a document with the used LanguageManager.
     */
    private Synchronizer synchronizer;

    /**
     * Build system to build a document.
     */
    private BuildManager buildManager;

    /**
     * Manages the repository.
     */
    private RepositoryManager repositoryManager;

    /**
     * Database manager for exporting files into the database.
     */
    private DataBaseManager dataBaseManager;

    /**
     * Object to communicate with FESA Export Navigator (create FEX zip file).
     */
    private NavigatorManager fexManager;

    /**
     * Object to resolve FESA framework locations, templates, and resources.
     */
    private ResourceLocator resourceLocator;

    /**
     * Set the locator to resolve resources needed for a class under deployment.
     * 
     * @param resourceLocator the classes and deploy units resource locator
     */
    public void setResourceLocator(ResourceLocator resourceLocator) {
        this.resourceLocator = resourceLocator;
    }

    /**
     * Set the synchronizer for source code in compile process.
     * 
     * @param synchronizer the default synchronizer
     */
    public void setDefaultSynchronizer(Synchronizer synchronizer) {
        this.synchronizer = synchronizer;
    }

    /**
     * Set the build manager for the deployment process.
     * 
     * @param buildManager the LAB build manager
     */
    public void setBuildManager(BuildManager buildManager) {
        this.buildManager = buildManager;
    }

    /**
     * Set the repository manager for verification of the class or deploy-unit.
     * 
     * @param repositoryManager the SVN repository manager
     */
    public void setRepositoryManager(RepositoryManager repositoryManager) {
        this.repositoryManager = repositoryManager;
    }

    /**
     * Database manager for exporting files into the database.
     * 
     * @param dataBaseManager the database manager called by releaseManager to export files to database if desired
     */
    public void setDataBaseManager(DataBaseManager dataBaseManager) {
        this.dataBaseManager = dataBaseManager;
    }

    /**
     * Set the FESA export navigator manager for preparation of FEX zip files.
     * 
     * @param fexManager the FESA Export Navigator (FEX) manager
     */
    public void setFexManager(NavigatorManager fexManager) {
        this.fexManager = fexManager;
    }

    /**
     * Releases the given FESA3 class or deploy unit for a specific CPU only to local machines with program Xtest.
     * 
     * @param deployUnit the file to release (class or deploy-unit)
     * @param cpu the target CPU
     * @param fec the target FEC
     * @param RTusage determines if FEC will be deployed with normal-user RT rights
     * @throws FesaException if release is not possible
     */
    @Override
    public void release(FesaDocument deployUnit, String cpu, String fec, boolean RTusage) throws FesaException {

        FesaEntity document = deployUnit.read();
        String projectName = document.getName();
        Version version = document.getVersion();

        ProjectType type = null;

        // Releases are refused for versions equal to "DEV". Otherwise, the kind of document
        // decides what is delivered.
        if (!version.equals("DEV")) {
            LOGGER.info("Release {}, version {} ", projectName, version.toString());
            // Gets the type of the project.
            if (document instanceof DesignClass) {
                type = ProjectType.CLASS_PROJECT;
            }
            else if (document instanceof DeployUnit) {
                type = ProjectType.DEPLOY_UNIT_PROJECT;
            }
            else if (document instanceof InstantiationClass) {
                type = ProjectType.DEPLOY_UNIT_PROJECT;
                // An instantiation file is released through its deploy unit. The deploy-unit-name
                // element names the file <project>/src/<name>.deploy, which is delivered in place
                // of the instance. Example: name Foo gives <project>/src/Foo.deploy.
                InstantiationClass i = (InstantiationClass) document;
                Node n = i.getSingleElement("//instantiation-unit/information/deploy-unit-name");
                if (n != null) {
                    projectName = n.getTextContent();
                    File path = deployUnit.getProjectPath();
                    FesaDocument fd = new FesaDocument(new File(path.getAbsolutePath() + "/src/" + projectName + ".deploy"));
                    document = fd.read();
                    LOGGER.info("Release {}, version {} ", projectName, version.toString());
                    deliverDeployUnit(fd, cpu, fec, RTusage);
                    return;
                }
            }
            else {
                // Anything that is not a class, deploy unit or instantiation file is refused
                // before any check, tag or build runs.
                throw new FesaException("File "
                        + deployUnit.getName()
                        + " is neither a class nor a deploy-unit. No delivery foreseen.");
            }

            // Release document depending on type.
            switch (type) {
                case CLASS_PROJECT:
                    deliverClass(deployUnit, cpu);
                    break;
                case DEPLOY_UNIT_PROJECT:
                    deliverDeployUnit(deployUnit, cpu, fec, RTusage);
                    break;
                default:
                    // This should never happen.
                    LOGGER.info("Deployment: File " + deployUnit.getName()
                            + " is neither a class nor a deploy-unit. No delivery foreseen.");
                    break;
            }
        }
        else {
            LOGGER.info("No official delivery allowed for DEV versions of FESA software.");
        }
    }

    /**
     * Releases the given FESA class or deploy unit for a specific CPU and several FECs to local machines with program
     * Xtest.
     * 
     * @param deployUnit FESA deploy unit
     * @param cpu hardware CPU of FEC
     * @param fecs list of FECs
     * @param RTusage determines if FEC will be deployed with RT rights for normal user
     * @throws FesaException if release fails
     */
    public void release(FesaDocument deployUnit, String cpu, List<String> fecs, boolean RTusage) throws FesaException {

        FesaEntity document = deployUnit.read();
        String projectName = document.getName();
        Version version = document.getVersion();
        // For a deploy unit, the state read here is passed to every FEC. For an instantiation
        // file, the state of the referenced deploy unit is used instead.
        String state = document.getHeader().getState();

        ProjectType type = null;

        if (!version.equals("DEV")) {
            LOGGER.info("Release {}, version {} ", projectName, version.toString());
            // Gets the type of the project.
            if (document instanceof DesignClass) {
                type = ProjectType.CLASS_PROJECT;
            }
            else if (document instanceof DeployUnit) {
                type = ProjectType.DEPLOY_UNIT_PROJECT;
            }
            else if (document instanceof InstantiationClass) {
                type = ProjectType.DEPLOY_UNIT_PROJECT;
                InstantiationClass i = (InstantiationClass) document;
                Node n = i.getSingleElement("//instantiation-unit/information/deploy-unit-name");
                if (n != null) {
                    projectName = n.getTextContent();
                    File path = deployUnit.getProjectPath();
                    FesaDocument fd = new FesaDocument(new File(path.getAbsolutePath() + "/src/" + projectName + ".deploy"));
                    document = fd.read();
                    LOGGER.info("Release {}, version {} ", projectName, version.toString());
                    // The deploy unit is read again to take its header state. The instantiation
                    // file's own state plays no part.
                    FesaEntity e = fd.read();
                    DeployUnit du = (DeployUnit) e;
                    deliverDeployUnit(fd, cpu, du.getHeader().getState(), fecs, RTusage);
                    return;
                }
            }
            else {
                throw new FesaException("File "
                        + deployUnit.getName()
                        + " is neither a class nor a deploy-unit. No delivery foreseen.");
            }

            // Release document depending on type.
            switch (type) {
                case CLASS_PROJECT:
                    deliverClass(deployUnit, cpu);
                    break;
                case DEPLOY_UNIT_PROJECT:
                    deliverDeployUnit(deployUnit, cpu, state, fecs, RTusage);
                    break;
                default:
                    // This should never happen.
                    LOGGER.info("Deployment: File " + deployUnit.getName()
                            + " is neither a class nor a deploy-unit. No delivery foreseen.");
                    break;
            }
        }
        else {
            LOGGER.info("No official delivery allowed for DEV versions of FESA software.");
        }
    }

    /**
     * Delivers the given FESA3 class for a specific CPU to local machines with program Xtest.
     * 
     * @param deployUnit the deploy-unit with the class, FECs and the machines
     * @param cpu the hardware CPU
     * @return true if deployment is successful; false otherwise
     * @throws FesaException if deployment fails
     */
    private boolean deliverClass(FesaDocument deployUnit, String cpu) throws FesaException {
        // Classes are delivered for the given CPU only. The FEC list and RT settings do not apply.
        boolean delivered = false;
        try {
            LOGGER.info("Delivering FESA class " + deployUnit.getName());

            List<File> classFiles;

            // Initialize various objects.
            File projectRoot = deployUnit.getParentFile().getParentFile();
            FesaEntity document = deployUnit.read();
            if (document.getFesaVersion().equals("DEV")) {
                LOGGER.info("No official delivery allowed for DEV versions of FESA software.");
                return false;
            }
            DesignClass fesaClass = (DesignClass) document;
            DesignClassHeader fesaClassHeader = (DesignClassHeader) fesaClass.getHeader();
            String state = fesaClassHeader.getState();
            if (state.equals(LabReleaseManager.SEMIPRO)) {
                LOGGER.info("Semi-productive release. Skipping repository check and DB export if disabled in the FESA preferences.");
            }
            // The checks, tag, build and export run before any file is copied, so a failed build
            // publishes nothing.
            this.checkAndPerformDeliveryOptions(deployUnit, state, cpu);

            LOGGER.info("Delivering files of {}.", fesaClass.getName());
            classFiles = new ArrayList<File>();

            // The export base folder for a class is
            // /common/export/fesa/fesa-equipment/<class>/<version>. For example, class Foo version
            // V gives .../fesa-equipment/Foo/V. The STATE parameter is filled but not used by
            // these templates.
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("CLASS_NAME", fesaClass.getName());
            parameters.put("CPU", cpu);
            parameters.put("CLASS_VERSION", fesaClass.getVersion() + "");
            parameters.put("STATE", state);
            String xmlDirectoryPath = StringUtils.replaceParameters("/common/export/fesa/fesa-equipment/${CLASS_NAME}/${CLASS_VERSION}",
                    parameters);

            File xmlDirectory = LabUtils.createDirectoryRecursively2(xmlDirectoryPath);

            // The 5 s wait gives NFS time to show the newly created folder before the exists()
            // check below.
            try {
                Thread.sleep(5000);
            } catch (Exception e) {
                LOGGER.error("Error creating directory {} : {}", xmlDirectoryPath, e.getMessage());
            }
            // design file
            classFiles.add(new File(projectRoot + File.separator + "src" + File.separator + fesaClass.getName() + ".design"));

            // xml files
            classFiles.add(new File(projectRoot + File.separator
                    + "generated"
                    + File.separator
                    + "xml"
                    + File.separator
                    + fesaClass.getName()
                    + "InheritedView.xml"));

            // The design file and the two generated XML views are copied together. A missing base
            // folder skips all three and only logs it.
            classFiles.add(new File(projectRoot + File.separator
                    + "generated"
                    + File.separator
                    + "xml"
                    + File.separator
                    + fesaClass.getName()
                    + "SchedulingView.xml"));

            if (xmlDirectory.exists()) {
                LabUtils.copyFiles(classFiles.toArray(new File[classFiles.size()]), xmlDirectory);
            }
            else {
                LOGGER.info("Directory {} does not exist.", xmlDirectory.getAbsolutePath());

            }
            // release/share other files
            // C++ headers should be copied to include directory of export folder of class
            // create include directory if not existing
            String includeDirectoryPath = StringUtils.replaceParameters("/common/export/fesa/fesa-equipment/${CLASS_NAME}/${CLASS_VERSION}/include",
                    parameters);
            // Headers go to <base>/include/<class>, for example .../Foo/V/include/Foo/Common. Code
            // that includes them as <class>/Common/x.h depends on this layout.
            includeDirectoryPath += File.separator + fesaClass.getName();

            File includeDirectory = LabUtils.createDirectoryRecursively2(includeDirectoryPath);
            // copy all headers found in local src directory of FESA class to include directory on NFS
            List<String> includeDirectories = new ArrayList<String>();
            includeDirectories.add("Common");
            includeDirectories.add("RealTime");
            includeDirectories.add("Server");
            HeaderFilter filter = new HeaderFilter();
            File targetDirectory;
            File localDirectory;
            // Only the Common, RealTime and Server source folders are searched. A target subfolder
            // is created only when there is at least one header to copy. mkdir does not create
            // parents, so it relies on the include folder made above.
            for (String s : includeDirectories) {
                targetDirectory = new File(includeDirectory.getAbsolutePath() + File.separator + s);
                localDirectory = new File(projectRoot + File.separator
                        + "src"
                        + File.separator
                        + fesaClass.getName()
                        + File.separator
                        + s);
                File[] headerFiles = localDirectory.listFiles(filter);
                if (headerFiles != null && headerFiles.length > 0) {
                    if (!targetDirectory.exists()) {
                        targetDirectory.mkdir();
                        LOGGER.info(targetDirectory.getAbsolutePath() + " created.");

                    }
                    if (targetDirectory.exists()) {
                        LabUtils.copyFiles(headerFiles, targetDirectory);
                    }
                }
            }
            // copy all headers found in generated code of FESA class to include directory on NFS
            String generatedCodeFolder = projectRoot
                    + File.separator
                    + "generated"
                    + File.separator
                    + "cpp"
                    + File.separator
                    + fesaClass.getName()
                    + File.separator
                    + "GeneratedCode";
            // The GeneratedCode target folder is always created, even when there are no generated
            // headers to copy.
            targetDirectory = new File(includeDirectory.getAbsolutePath() + File.separator + "GeneratedCode");

            if (!targetDirectory.exists()) {
                targetDirectory.mkdir();
                LOGGER.info(targetDirectory.getAbsolutePath() + " created.");

            }
            localDirectory = new File(generatedCodeFolder);
            File[] headerFiles = localDirectory.listFiles(filter);
            if (headerFiles != null && headerFiles.length > 0) {
                LabUtils.copyFiles(headerFiles, targetDirectory);
            }

            // libraries from project release build folder /build/lib is copied directly to productive location on NFS
            // prepare directory for libs
            String libDirectoryPath = StringUtils.replaceParameters("/common/export/fesa/fesa-equipment/${CLASS_NAME}/${CLASS_VERSION}",
                    parameters);
            File libDirectory = LabUtils.createDirectoryRecursively2(libDirectoryPath);
            classFiles.clear();
            // The static library must already exist in build/lib/<cpu>. The compile step in
            // checkAndPerformDeliveryOptions produces it, unless the expert preference turned
            // compilation off.
            classFiles.add(new File(projectRoot.getAbsolutePath()
                    + File.separator
                    + "build"
                    + File.separator
                    + "lib"
                    + File.separator
                    + cpu
                    + File.separator
                    + "libfesa-class-"
                    + fesaClass.getName()
                    + ".a"));

            LabUtils.copyFiles(classFiles.toArray(new File[classFiles.size()]), libDirectory);
            delivered = true;
        }
        catch (FesaException e) {
            // A FesaException is logged and rethrown unchanged.
            LOGGER.error(e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            String message = "Error during release of " + deployUnit.getName();
            LOGGER.error(message);
            // A NullPointerException becomes a FesaException with a generic message. Any other
            // exception reaching here is unchecked and propagates as it is.
            if (e instanceof NullPointerException) {
                throw new FesaException(message);
            }
            else {
                throw e;
            }
        }
        return delivered;
    }

    /**
     * Upload the class documentation to the DAV server.
     * 
     * @param deployUnit the deploy-unit
     * @return true if upload has been successful
     */
    private boolean uploadOperationalDocumentation(DeployUnit deployUnit) {
        boolean uploaded = false;
        try {
            DeployUnitHeader fesaDeployUnitHeader = (DeployUnitHeader) deployUnit.getHeader();
            String state = fesaDeployUnitHeader.getState();

            // Documentation is uploaded only for "operational" deploy units. A missing HTML file
            // for one class is reported and the loop goes on with the next class.
            if (state.equals(LabReleaseManager.PRO)) {
                List<DesignClassHeader> fesaClasses = deployUnit.getClasses();

                for (DesignClassHeader c : fesaClasses) {
                    LOGGER.info("Locate class documentation for " + c.getName());
                    // find html documentation for class
                    IWorkspace ws = ResourcesPlugin.getWorkspace();
                    // The HTML file is looked up as <workspace root>/<class>/docs/<class>.html,
                    // using FESA_HTML_DOC_NAME with ${className} filled in.
                    String pathDoc = ws.getRoot().getLocation().toOSString()
                            + File.separator
                            + c.getName()
                            + File.separator
                            + "docs"
                            + File.separator;
                    File docDirectory = new File(pathDoc);
                    HashMap<String, String> replacements = new HashMap<String, String>();
                    replacements.put("className", c.getName());
                    String classDocFileName = StringUtils.replaceParameters(LabReleaseManager.FESA_HTML_DOC_NAME, replacements);
                    File classHTMLDocFile = new File(docDirectory.getAbsolutePath()
                            + File.separator
                            + classDocFileName);

                    if (!classHTMLDocFile.exists()) {
                        String errorMsg = "HTML documentation for operational class "
                                + c.getName()
                                + " is not existing. Please provide HTML documentation.";
                        LOGGER.error(errorMsg);
                        LabUtils.showMessage(errorMsg, "Hint", "Error");
                    }
                    else {
                        // File exists. Upload now.
                        String path2ClassDocFile = docDirectory.getAbsolutePath()
                                + File.separator
                                + classDocFileName;
                        // bDelete is true, so any copy already on the server is deleted before the
                        // new file is uploaded.
                        if (upload2Server(path2ClassDocFile, true)) {
                            LOGGER.info("Upload of " + path2ClassDocFile + " to "
                                    + "https://docs.example/dav/fesa/classes/"
                                    + " successful.");
                        }
                        else {
                            LOGGER.error("Upload of " + path2ClassDocFile + " to "
                                    + "https://docs.example/dav/fesa/classes/"
                                    + " not successful.");
                        }
                    }
                }
            }
        } catch (FesaException e) {
            LOGGER.error(e.getMessage());
        }
        return uploaded;
    }

    /**
     * Upload a file to the WebDAV server of the class documentation.
     * 
     * @param path2File string with full path to file name
     * @param bDelete delete file on server?
     * @return true, if upload was successful
     */
    public boolean upload2Server(String path2File, boolean bDelete) {
        File uploadFile = new File(path2File);
        try {
            // The repository manager must be a LabRepositoryManager here; any other implementation
            // makes this cast throw ClassCastException. That exception is not caught below. The
            // SVN user name and password are reused to log in to the documentation server.
            String svnLogin = ((LabRepositoryManager) repositoryManager).getCredentialProvider().getUserName();
            String svnPassword = ((LabRepositoryManager) repositoryManager).getCredentialProvider().getPassword();
            URL urlf = new URL("https://docs.example/dav/fesa/classes/" + uploadFile.getName());

            HttpsURLConnection conn = (HttpsURLConnection) (urlf.openConnection());

            // This replaces the default authenticator for the whole JVM, not only for this
            // connection. It also keeps the credentials captured in the anonymous class. The
            // Authorization header is set explicitly as well, so the server gets credentials
            // without a challenge round trip.
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(svnLogin, svnPassword.toCharArray());
                }
            });

            // PUT
            if (!bDelete) {
                conn.setRequestMethod("PUT");
                conn.setRequestProperty("Authorization", getBasicAuthenticationEncoding(svnLogin, svnPassword));
                conn.setDoOutput(true);

                // The request body is the file content as returned by readFile, with all line
                // separators removed, written in the platform default charset.
                OutputStreamWriter w = new OutputStreamWriter(conn.getOutputStream());
                w.write(readFile(path2File));
                w.flush();

                // send PUT
                w.close();

                // get response
                int status = conn.getResponseCode();

                LOGGER.info("Upload result: " + conn.getResponseMessage());

                // Only 200 and 201 count as success. Any other status, including 204, is logged
                // and reported as false.
                if ((status == HttpURLConnection.HTTP_OK) || (status == HttpURLConnection.HTTP_CREATED)) {
                    // read response
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = "";
                    // The response body is read to the end and discarded before disconnecting.
                    // Only the status code matters.
                    while (((line = reader.readLine()) != null)) {
                        // nothing to do
                    }
                    reader.close();
                    conn.disconnect();
                    LOGGER.info("Upload status OK / CREATED received");
                    return true;
                }
                LOGGER.error("Upload of documentation to webdav server failed: " + status);
                return false;
            }
            else {
                if (!bDelete) {
                    return true;
                }
            }

            // DELETE
            conn.setRequestMethod("DELETE");
            conn.setRequestProperty("Authorization", getBasicAuthenticationEncoding(svnLogin, svnPassword));
            conn.setDoOutput(true);

            // The DELETE is sent with the file content as body, the same way as the PUT.
            OutputStreamWriter w = new OutputStreamWriter(conn.getOutputStream());
            w.write(readFile(path2File));
            w.flush();
            // send DELETE
            w.close();

            // get response
            int status = conn.getResponseCode();

            LOGGER.info("Upload result: " + conn.getResponseMessage());

            if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                LOGGER.info("Previous version deleted from webdav server. Uploading new version...");
                // The result of the whole call is the result of the follow-up PUT. The DELETE
                // outcome only changes the log message.
                return upload2Server(path2File, false); // try to upload again
            }
            else {
                LOGGER.error("Deletion of documentation on webdav server not possible: " + status
                        + ". Uploading new version...");
                return upload2Server(path2File, false); // try to upload again
            }

        } catch (IOException ex) {
            // An I/O failure opens a modal Swing dialog, so this call blocks until the user closes
            // it.
            JOptionPane.showMessageDialog(null, "Error uploading documentation file: " + ex.getMessage(), "Error",
                    JOptionPane.ERROR_MESSAGE);
            LOGGER.error(ex.getMessage());
            return false;
        } catch (FesaException fe) {
            LOGGER.error(fe.getMessage());
        }
        return false;
    }

    /**
     * Creates an encoded string out of an user name and a password.
     * 
     * @param username user name
     * @param password user pwd
     * @return encoded login data in the Basic scheme of the Authorization header
     */
    private static String getBasicAuthenticationEncoding(String username, String password) {
        // Builds the value for the HTTP Basic scheme: "user:password" in Base64 with "Basic " in
        // front. For example, user "u" and password "p" give "u:p" and the value "Basic dTpw".
        // getBytes uses the platform default charset, which affects non-ASCII credentials.
        String userPassword = username + ":" + password;
        return "Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes());
    }

    /**
     * Reads the file line by line into a single string without line separators.
     * 
     * @param path2File full qualified path to file
     * @return content as string
     */
    @SuppressWarnings("resource")
    private static String readFile(String path2File) {
        try {
            // Lines are joined with no separator, so "a\nb\n" becomes "ab". Any read failure is
            // logged and yields an empty string, which the caller then uploads as the body.
            String input = "";
            FileInputStream fstream = new FileInputStream(path2File);
            // Convert our input stream to a BufferedReader
            BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
            String strLine;
            // Read File Line By Line
            while ((strLine = br.readLine()) != null) {
                input += strLine;
            }
            br.close();

            return input;

        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            return "";
        }
    }

    /**
     * Delivers the given FESA3 deploy-unit for a specific CPU and FEC to local machines with program Xtest.
     * 
     * @param deployUnit the deploy-unit to release
     * @param cpu the hardware CPU
     * @param fec the FEC name
     * @param RTusage determines if FEC will run with RT rights for normal user
     * @return true if deployment is successful; false otherwise
     * @throws FesaException if deployment fails
     */
    private boolean deliverDeployUnit(FesaDocument deployUnit, String cpu, String fec, boolean RTusage)
            throws FesaException {
        boolean delivered = false;

        File projectRoot = deployUnit.getParentFile().getParentFile();
        FesaEntity document = deployUnit.read();
        DeployUnit fesaDeployUnit = (DeployUnit) document;
        DeployUnitHeader fesaDeployUnitHeader = (DeployUnitHeader) fesaDeployUnit.getHeader();
        String state = fesaDeployUnitHeader.getState();
        File fecFolder = new File(deployUnit.getProjectPath() + File.separator + "src" + File.separator + "test"
                + File.separator
                + fec);
        // The state comes from the deploy unit's header and drives the folder suffix, the delivery
        // checks and the FEC configuration below.
        if (state.equals(LabReleaseManager.SEMIPRO)) {
            LOGGER.info("Semi-productive release. Skipping repository check and DB export if disabled in the FESA preferences.");

        }
        // Deal with options for delivery process as repository checks, code synchronization, database export, ...
        try {
            LOGGER.info("Delivering FESA deploy-unit {} for FEC {}...", deployUnit.getName(), fec);
            checkAndPerformDeliveryOptions(deployUnit, state, cpu);
        } catch (FesaException e) {
            throw e;
        }

        // Only the x86_64 CPU gets files copied. For any other CPU, the checks, tag, build and
        // export above have already run, but nothing is copied and the method returns false.
        if (cpu.equals("x86_64")) {
            // deploy xtest. New directory in /common should be created.

            String installationFolderOnNFS = "/common/export/fesa/local";
            String pathToBinaryInworkspace = projectRoot
                    + File.separator
                    + "build"
                    + File.separator
                    + "bin"
                    + File.separator
                    + cpu;

            // Only the first framework location is used. An empty list throws here, after the
            // checks, before any directory is created.
            List<File> res = resourceLocator.getAllFrameworkLocations();
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("FESA_VERSION", fesaDeployUnit.getFesaVersion().toString());
            String pathToFESAConfigurationFiles = res.get(0).getAbsolutePath()
                    + StringUtils.replaceParameters("/${FESA_VERSION}/", parameters);

            // A framework location under /home/, or a development FESA version, means a local
            // framework. Configuration and message files are then taken from its resourcesGSI/ and
            // resources/ subfolders instead of the global NFS etc folder. Example: location
            // /home/u/fesa and version V give configuration path /home/u/fesa/V/resourcesGSI/.
            if (pathToFESAConfigurationFiles.contains("/home/") || fesaDeployUnit.getFesaVersion().isDev()) {
                pathToFESAConfigurationFiles += "resourcesGSI/";
            }
            String pathToFESAMessageFilesCore = StringUtils.replaceParameters("/common/export/fesa/global/etc/fesa/${FESA_VERSION}",
                    parameters);
            String pathToFESAMessageFilesGSI = pathToFESAMessageFilesCore;
            if (pathToFESAConfigurationFiles.contains("/home/") || fesaDeployUnit.getFesaVersion().isDev()) {
                pathToFESAMessageFilesGSI = res.get(0).getAbsolutePath()
                        + StringUtils.replaceParameters("/${FESA_VERSION}/", parameters)
                        + "resourcesGSI/";
                pathToFESAMessageFilesCore = res.get(0).getAbsolutePath()
                        + StringUtils.replaceParameters("/${FESA_VERSION}/", parameters)
                        + "resources/";
            }

            // Each executable kind maps to a binary name made from the deploy-unit name plus a
            // suffix: mixed gives _M, rt gives _R, server gives _S. For example, deploy unit Foo
            // with rt and server executables gives Foo_R and Foo_S in build/bin/x86_64.
            List<String> binFileNames = new ArrayList<String>();
            List<String> execs = fesaDeployUnit.getExecutables();
            String extension = "";
            for (String exe : execs) {
                switch (exe) {
                    case "mixed":
                        extension = "_M";
                        break;
                    case "rt":
                        extension = "_R";
                        break;
                    case "server":
                        extension = "_S";
                        break;
                    default:
                        break;
                }
                binFileNames.add(fesaDeployUnit.getName() + extension);
            }

            File fecState = new File(fecFolder.getAbsolutePath() + File.separator + "DEV_FEC");
            try {
                // prepare directory
                String folderPath = installationFolderOnNFS + File.separator + fecFolder.getName();
                folderPath += File.separator + fesaDeployUnit.getName();

                // create development or productive destination folder for deploy-unit (in case of FEC under development
                // or development version of deploy-unit)
                if (state.equals(LabReleaseManager.TEST) || fecState.exists()) {
                    // The -d suffix is chosen when the deploy unit is in state "development", or
                    // when a file named DEV_FEC exists in the FEC's test folder. Either one is
                    // enough. Example: FEC fec1 and deploy unit Foo give
                    // /common/export/fesa/local/fec1/Foo-d.
                    folderPath += "-d";
                    LOGGER.error("The deploy-unit {} will be released as development version. It will NOT be automatically launched by the daemon during reboot of the FEC {}.",
                            fesaDeployUnit.getName(), fec);
                }
                // create destination folder for deployment
                // folderPath = /common/export/fesa/local/FECname/DUname or DUname-d
                File folder = LabUtils.createDirectoryRecursively2(folderPath);

                // copy to destination folder on NFS
                Thread.sleep(5000);
                // The 5 s sleep before this check and the 1 s sleep after the group change give
                // NFS time to show the new directory and its group. Removing them can make
                // exists() report false, which fails the delivery.
                if (folder.exists()) // Wait long enough until folder has been created on NFS...
                {
                    LabUtils.changeGroupTo(folder, LabParameters.INSTALL_GROUP, true);
                    Thread.sleep(1000);
                    // Configuration files are copied into the deploy folder only for FESA 3.0.0
                    // and later. Then the configuration path switches to the global NFS etc folder
                    // of that version, and releaseToBinaryRepository below receives that switched
                    // path. Below 3.0.0 nothing is copied here, and the framework-based path
                    // computed above is passed on.
                    if (fesaDeployUnit.getFesaVersion().greaterOrEqual(new Version("3.0.0"))) {
                        pathToFESAConfigurationFiles = "/common/export/fesa/global/etc/fesa/"
                                + fesaDeployUnit.getFesaVersion().toString();
                        // copy cfg files to destination folder
                        copyConfigurationFiles(pathToFESAConfigurationFiles, pathToFESAMessageFilesCore,
                                pathToFESAMessageFilesGSI, folderPath);
                    }
                    // copy device instance file to same folder
                    String instancePath = fecFolder.getAbsolutePath()
                            + File.separator
                            + "DeviceData_"
                            + fesaDeployUnit.getName()
                            + ".instance";

                    // The instance file must be test/<fec>/DeviceData_<DU>.instance. It is renamed
                    // to <DU>.instance in the deploy folder.
                    LabUtils.copyFile(instancePath,
                            folderPath + File.separator + fesaDeployUnit.getName() + ".instance");

                    // copy real binary file to NFS and to the binary repository (named after the deploy unit, or each
                    // after its own file if the deploy unit has several executables)
                    for (String binFileName : binFileNames) {
                        // With one executable, the binary is stored under the plain deploy-unit
                        // name. For example, Foo_M becomes Foo. With several executables, each
                        // keeps its suffixed name so they do not overwrite one another.
                        String binaryPath = pathToBinaryInworkspace + File.separator + binFileName;
                        String binary = folderPath + File.separator
                                + (binFileNames.size() > 1 ? binFileName : fesaDeployUnit.getName());
                        LabUtils.copyFile(binaryPath, binary);

                        // make DU file rwx for usr and group, rx for others
                        LabUtils.makeFileExecutable(binary, LabReleaseManager.EXECUTABLE_PATTERN);

                        // This runs once per binary. Errors in the binary repository step are only
                        // logged at trace level, so they never fail the delivery.
                        releaseToBinaryRepository(fecFolder, binaryPath, fesaDeployUnit, pathToFESAConfigurationFiles,
                                pathToFESAMessageFilesCore, pathToFESAMessageFilesGSI);

                    }

                    // create/modify version information text file
                    LAB_UTILS.editFECversionsTextFile(deployUnit, cpu, fec);

                    // copy manual start script on NFS in same folder
                    copyDeployUnitManualStartScript64(fecFolder, folderPath);

                    // create FEC data folder
                    String fecDataDirectory = "/common/fesadata/data" + File.separator + fec;
                    // The FEC data folder is created only when missing; an existing one is left
                    // untouched.
                    File fecDataDir = new File(fecDataDirectory);
                    if (!fecDataDir.exists()) {
                        LabUtils.createDirectoryRecursively2(fecDataDirectory);
                    }
                    else {
                        LOGGER.info("FEC data directory {} exists.", fecDataDirectory);
                    }
                    // FEX zips are produced from the FEC's instance files and then published to
                    // the web folder. A failed copy is only logged.
                    copyDeployUnitFEXzipFile(deployUnit, fecFolder, "/common/usr/fesa/htdocs/fex");

                    // upload documentation of operational class to DAV server of FESA
                    uploadOperationalDocumentation(fesaDeployUnit);

                    // remove old persistent data files of deploy-unit
                    String persistendataFolder = "/common/fesadata/data/${FEC}/development/fesa-data";
                    // The parameter map already holds FESA_VERSION. Adding FEC lets the same map
                    // fill ${FEC} in the persistent data path.
                    parameters.put("FEC", fec);
                    persistendataFolder = StringUtils.replaceParameters(persistendataFolder, parameters);
                    File pFolder = new File(persistendataFolder);
                    File[] persistentFiles = pFolder.listFiles();
                    if (persistentFiles != null) {
                        for (File f : persistentFiles) {
                            // Every file in the FEC's development persistent data folder whose
                            // name starts with the deploy-unit name is deleted, so the new binary
                            // starts without stored data. The result of delete is not checked. A
                            // missing folder gives null and is skipped.
                            if (f.getName().startsWith(fesaDeployUnit.getName())) {
                                f.delete();
                                LOGGER.info("Persistent data file {} removed.", f.getAbsolutePath());
                            }
                        }
                    }

                    // configure FEC for usage of directory server and tag FEC as productive machine if this
                    // deploy-unit is operational
                    if (state.equals(LabReleaseManager.SEMIPRO)) {
                        // The three known states all end in the same call; only the log line
                        // differs. Any other state leaves the FEC's nfsinit links as they are.
                        LOGGER.info("Semi-productive release. Configures FEC for working in productive environment.");
                        configureFECforDirectoryServerUsage(fec, state, RTusage);
                    }
                    else if (state.equals(LabReleaseManager.TEST)) {
                        LOGGER.info("Development release. Configures FEC for working in test environment.");
                        configureFECforDirectoryServerUsage(fec, state, RTusage);
                    }
                    else if (state.equals(LabReleaseManager.PRO)) {
                        LOGGER.info("Operational release. Configures FEC for working in productive environment.");
                        configureFECforDirectoryServerUsage(fec, state, RTusage);
                    }

                    // Set only after every step above has passed. Any failure reaches a catch
                    // below, which rethrows as FesaException. The caller therefore sees either
                    // true or an exception, never false, on this CPU.
                    delivered = true;

                }
                else {
                    LOGGER.error("Directory {} could not be created.", folder);
                    LOGGER.info("Please make sure you are a member of Linux user group 'fesa' and have the appropriate permissions on folder {}.",
                            folder);
                    throw new FesaException("Please make sure you are a member of Linux user group 'fesa' and have the appropriate permissions.");
                }
            }
            catch (FesaException e) {
                LOGGER.error(e.getMessage());
                delivered = false;
                throw e;
            }
            catch (InterruptedException e) {
                LOGGER.error(e.getMessage());
                LabUtils.showMessage(e.getMessage(), "Delivery Error", "Error");
                delivered = false;
                throw new FesaException(e.getMessage(), e);
            } catch (Exception e) {
                String message = "Errors during release of " + fesaDeployUnit.getName();
                LOGGER.error(message);
                delivered = false;
                // A NullPointerException becomes a FesaException with only a generic message, and
                // no dialog is shown. Any other exception is shown in a dialog and rethrown with
                // its own message.
                if (e instanceof NullPointerException) {
                    throw new FesaException(message);
                }
                else {
                    LabUtils.showMessage(e.getMessage(), "Delivery Error", "Error");
                    throw new FesaException(e.getMessage());
                }
            }
        }

        return delivered;

    }

    /**
     * Delivers the given FESA3 deploy-unit for a specific CPU and different FECs to local machines with program Xtest.
     * 
     * @param deployUnit FESA deploy-unit
     * @param cpu hardware CPU
     * @param state FEC state
     * @param fecs list of FECs
     * @param RTusage determines if FEC will run with RT rights as normal user
     * @return true if deployment is successful; false otherwise
     * @throws FesaException if deployment/release fails
     */
    private boolean deliverDeployUnit(FesaDocument deployUnit, String cpu, String state, List<String> fecs,
            boolean RTusage) throws FesaException {
        boolean delivered = false;

        File projectRoot = deployUnit.getParentFile().getParentFile();
        FesaEntity document = deployUnit.read();
        DeployUnit fesaDeployUnit = (DeployUnit) document;

        try {
            // The checks, tag, build and database export run once for all FECs, not once per FEC.
            LOGGER.info("Delivering FESA deploy-unit {} for several FECs...perform checks once.", deployUnit.getName());
            checkAndPerformDeliveryOptions(deployUnit, state, cpu);
        } catch (FesaException e) {
            throw e;
        }

        // FECs are delivered in list order. The first failing FEC throws, so the FECs after it are
        // skipped while the earlier ones stay delivered. An empty list delivers nothing and
        // returns false.
        for (String fec : fecs) {

            File fecFolder = new File(deployUnit.getProjectPath() + File.separator + "src" + File.separator + "test"
                    + File.separator + fec);

            // Here the state is the one passed in by the caller, not necessarily the deploy unit's
            // own header state. It decides the -d suffix and the FEC configuration for every FEC
            // in the list.
            if (state.equals(LabReleaseManager.SEMIPRO)) {
                LOGGER.info("Semi-productive release. Skipping repository check and DB export if disabled in the FESA preferences.");

            }

            if (cpu.equals("x86_64")) {
                // deploy xtest. New directory in /common should be created.

                String installationFolderOnNFS = "/common/export/fesa/local";
                String pathToBinaryInworkspace = projectRoot
                        + File.separator
                        + "build"
                        + File.separator
                        + "bin"
                        + File.separator
                        + cpu;

                List<File> res = resourceLocator.getAllFrameworkLocations();
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("FESA_VERSION", fesaDeployUnit.getFesaVersion().toString());
                String pathToFESAConfigurationFiles = res.get(0).getAbsolutePath()
                        + StringUtils.replaceParameters("/${FESA_VERSION}/", parameters);

                if (pathToFESAConfigurationFiles.contains("/home/") || fesaDeployUnit.getFesaVersion().isDev()) {
                    pathToFESAConfigurationFiles += "resourcesGSI/";
                }
                String pathToFESAMessageFilesCore = StringUtils.replaceParameters("/common/export/fesa/global/etc/fesa/${FESA_VERSION}",
                        parameters);
                String pathToFESAMessageFilesGSI = pathToFESAMessageFilesCore;
                if (pathToFESAConfigurationFiles.contains("/home/") || fesaDeployUnit.getFesaVersion().isDev()) {
                    pathToFESAMessageFilesGSI = res.get(0).getAbsolutePath()
                            + StringUtils.replaceParameters("/${FESA_VERSION}/", parameters)
                            + "resourcesGSI/";
                    pathToFESAMessageFilesCore = res.get(0).getAbsolutePath()
                            + StringUtils.replaceParameters("/${FESA_VERSION}/", parameters)
                            + "resources/";
                }

                List<String> binFileNames = new ArrayList<String>();
                List<String> execs = fesaDeployUnit.getExecutables();
                String extension = "";
                for (String exe : execs) {
                    switch (exe) {
                        case "mixed":
                            extension = "_M";
                            break;
                        case "rt":
                            extension = "_R";
                            break;
                        case "server":
                            extension = "_S";
                            break;
                        default:
                            break;
                    }
                    binFileNames.add(fesaDeployUnit.getName() + extension);
                }

                File fecState = new File(fecFolder.getAbsolutePath() + File.separator + "DEV_FEC");
                try {
                    // prepare directory
                    String folderPath = installationFolderOnNFS + File.separator + fecFolder.getName();
                    folderPath += File.separator + fesaDeployUnit.getName();

                    // create development or productive destination folder for deploy-unit (in case of FEC under
                    // development or development version of deploy-unit)
                    if (state.equals(LabReleaseManager.TEST) || fecState.exists()) {
                        // Same rule as for a single FEC: the "development" state, or a DEV_FEC
                        // file in this FEC's test folder, selects the -d folder. FECs in one call
                        // can therefore end up in different folder kinds.
                        folderPath += "-d";
                        LOGGER.error("The deploy-unit {} will be released as development version. It will NOT be automatically launched by the daemon during reboot of the FEC {}.",
                                fesaDeployUnit.getName(), fec);
                    }
                    // create destination folder for deployment
                    // folderPath = /common/export/fesa/local/FECname/DUname or DUname-d
                    File folder = LabUtils.createDirectoryRecursively2(folderPath);

                    // copy to destination folder on NFS
                    Thread.sleep(5000);
                    // The sleeps around this check give NFS time to show the new directory and its
                    // group change.
                    if (folder.exists()) // Wait long enough until folder has been created on NFS...
                    {
                        LabUtils.changeGroupTo(folder, LabParameters.INSTALL_GROUP, true);
                        Thread.sleep(1000);
                        if (fesaDeployUnit.getFesaVersion().greaterOrEqual(new Version("3.0.0"))) {
                            pathToFESAConfigurationFiles = "/common/export/fesa/global/etc/fesa/"
                                    + fesaDeployUnit.getFesaVersion().toString();
                            // copy cfg files to destination folder
                            copyConfigurationFiles(pathToFESAConfigurationFiles, pathToFESAMessageFilesCore,
                                    pathToFESAMessageFilesGSI, folderPath);
                        }
                        // copy device instance file to same folder
                        String instancePath = fecFolder.getAbsolutePath()
                                + File.separator
                                + "DeviceData_"
                                + fesaDeployUnit.getName()
                                + ".instance";

                        LabUtils.copyFile(instancePath,
                                folderPath + File.separator
                                        + fesaDeployUnit.getName()
                                        + ".instance");

                        // copy real binary file to NFS and to the binary repository (named after the deploy unit, or
                        // each after its own file if the deploy unit has several executables)
                        for (String binFileName : binFileNames) {
                            String binaryPath = pathToBinaryInworkspace + File.separator + binFileName;
                            // One executable is stored under the plain deploy-unit name; several
                            // keep their suffixed names.
                            String binary = folderPath + File.separator
                                    + (binFileNames.size() > 1 ? binFileName : fesaDeployUnit.getName());
                            LabUtils.copyFile(binaryPath, binary);

                            // make DU file rwx for usr and group, rx for others
                            LabUtils.makeFileExecutable(binary, LabReleaseManager.EXECUTABLE_PATTERN);

                            releaseToBinaryRepository(fecFolder, binaryPath, fesaDeployUnit,
                                    pathToFESAConfigurationFiles, pathToFESAMessageFilesCore, pathToFESAMessageFilesGSI);

                        }

                        // create/modify version information text file
                        LAB_UTILS.editFECversionsTextFile(deployUnit, cpu, fec);

                        // copy manual start script on NFS in same folder
                        copyDeployUnitManualStartScript64(fecFolder, folderPath);

                        // create FEC data folder
                        String fecDataDirectory = "/common/fesadata/data" + File.separator + fec;
                        File fecDataDir = new File(fecDataDirectory);
                        if (!fecDataDir.exists()) {
                            LabUtils.createDirectoryRecursively2(fecDataDirectory);
                        }
                        else {
                            LOGGER.info("FEC data directory {} exists.", fecDataDirectory);
                        }
                        copyDeployUnitFEXzipFile(deployUnit, fecFolder, "/common/usr/fesa/htdocs/fex");

                        // upload documentation of operational class to DAV server of FESA
                        uploadOperationalDocumentation(fesaDeployUnit);

                        // remove old persistent data files of deploy-unit
                        String persistendataFolder = "/common/fesadata/data/${FEC}/development/fesa-data";
                        // The same map is refilled on each iteration, so ${FEC} always resolves to
                        // the current FEC.
                        parameters.put("FEC", fec);
                        persistendataFolder = StringUtils.replaceParameters(persistendataFolder, parameters);
                        File pFolder = new File(persistendataFolder);
                        File[] persistentFiles = pFolder.listFiles();
                        if (persistentFiles != null) {
                            for (File f : persistentFiles) {
                                if (f.getName().startsWith(fesaDeployUnit.getName())) {
                                    f.delete();
                                    LOGGER.info("Persistent data file {} removed.", f.getAbsolutePath());
                                }
                            }
                        }

                        // configure FEC for usage of directory server and tag FEC as productive machine if this
                        // deploy-unit is operational
                        if (state.equals(LabReleaseManager.SEMIPRO)) {
                            LOGGER.info("Semi-productive release. Configures FEC for working in productive environment.");
                            configureFECforDirectoryServerUsage(fec, state, RTusage);
                        }
                        else if (state.equals(LabReleaseManager.TEST)) {
                            LOGGER.info("Development release. Configures FEC for working in test environment.");
                            configureFECforDirectoryServerUsage(fec, state, RTusage);
                        }
                        else if (state.equals(LabReleaseManager.PRO)) {
                            LOGGER.info("Operational release. Configures FEC for working in productive environment.");
                            configureFECforDirectoryServerUsage(fec, state, RTusage);
                        }

                        // Any failure for this FEC throws before this line is reached, so a true
                        // result means every FEC was delivered.
                        delivered = true;

                    }
                    else {
                        LOGGER.error("Deploy-unit directory {} could not be created.", folder);
                        LOGGER.info("Please make sure you are a member of Linux user group 'fesa' and have the appropriate permissions on folder {}.",
                                folder);
                        throw new FesaException("Please make sure you are a member of Linux user group 'fesa' and have the appropriate permissions.");
                    }
                }
                catch (FesaException e) {
                    LOGGER.error(e.getMessage());
                    delivered = false;
                    throw e;
                }
                catch (InterruptedException e) {
                    LOGGER.error(e.getMessage());
                    LabUtils.showMessage(e.getMessage(), "Delivery Error", "Error");
                    delivered = false;
                    throw new FesaException(e.getMessage(), e);
                } catch (Exception e) {
                    String message = "Errors during release of " + fesaDeployUnit.getName();
                    LOGGER.error(message);
                    delivered = false;
                    if (e instanceof NullPointerException) {
                        throw new FesaException(message);
                    }
                    else {
                        LabUtils.showMessage(e.getMessage(), "Delivery Error", "Error");
                        throw new FesaException(e.getMessage());
                    }
                }
            }

        }
        return delivered;

    }

    /**
     * Perform all necessary checks and actions before delivering a FESA software.
     * 
     * @param fesaDocument FESA document (must describe either a deploy-unit or a class)
     * @param state FECs state of the document
     * @param cpu CPU
     * @throws FesaException if a check or action fails
     */
    private void checkAndPerformDeliveryOptions(FesaDocument fesaDocument, String state, String cpu)
            throws FesaException {
        // Fixed order of steps: repository check, tag, source synchronization, compilation,
        // database export. Each step throws on failure, so a later step runs only when all earlier
        // ones passed. For example, nothing is exported when compilation failed.
        try {
            // Apply rules as described in this file header for operational and development FESA software.
            // Operational FESA software is committed to the operational FESA SVN repository first, only then a delivery
            // to (productive) machines for testing or operation (online) is allowed.

            if (state.equals(LabReleaseManager.PRO)) {
                // Only the state "operational" forces every step. For "development", "inUse" or
                // any other state, the expert flags decide.
                LOGGER.info("Operational release of {}. Expert preferences will be ignored.", fesaDocument.getName());
            }

            // check repository of project
            LOGGER.trace("Check SVN repository option: " + !LabParameters.DONT_CHECK_REPOSITORY);

            // check repository in optional case
            if (state.equals(LabReleaseManager.PRO)) {
                // The DONT_* flags are negative: true means the step is skipped.
                // EXPORT_TO_DATABASE below is positive: true means the export runs. The trace
                // lines print the negated DONT_* values, so "true" there means the step is
                // enabled.
                checkRepository(fesaDocument);
            }
            else // DontCheckRepository is only allowed in development cases
            {
                if (!LabParameters.DONT_CHECK_REPOSITORY) {
                    checkRepository(fesaDocument);
                }
                else {
                    LOGGER.info("Repository check is turned off in the expert preferences for non-operational FESA software.");
                }
            }

            // create tag for operational versions in SVN repository of FESA
            if (state.equals(LabReleaseManager.PRO)) {
                // Tagging happens only for the operational state and only after the repository
                // check, so a project with unversioned or uncommitted files never gets a tag.
                createTag(fesaDocument);
            }

            // initiate delivery process
            LOGGER.info("Delivering " + fesaDocument.getName());
            LOGGER.trace("Synchronize source code option: " + !LabParameters.DONT_GENERATE_SOURCES);

            // synchronize (source code)
            if (state.equals(LabReleaseManager.PRO)) {
                // Synchronization comes before compilation because the build works on the
                // generated sources this step produces.
                synchronizeSourcecode(fesaDocument);
            }
            else {
                if (!LabParameters.DONT_GENERATE_SOURCES) {
                    synchronizeSourcecode(fesaDocument);
                }
                else {
                    LOGGER.info("Synchronization of source code is turned off in the expert preferences for non-operational FESA software.");
                }
            }

            // compile (source code)
            LOGGER.trace("Compile source code option: " + !LabParameters.DONT_COMPILE_SOURCES);
            if (state.equals(LabReleaseManager.PRO)) {
                compileSourcecode(fesaDocument, cpu);
            }
            else {
                if (!LabParameters.DONT_COMPILE_SOURCES) {
                    compileSourcecode(fesaDocument, cpu);
                }
                else {
                    LOGGER.info("Compilation of source code is turned off in the expert preferences for non-operational FESA software.");
                }
            }

            // export to database
            if (state.equals(LabReleaseManager.PRO)) {
                // every operational class or deploy unit is exported to database
                dataBaseManager.export(fesaDocument, cpu);
            }
            else // development software is only exported if expert preference is selected
            {
                // Non-operational software reaches the database only when the expert preference
                // turns the export on.
                if (LabParameters.EXPORT_TO_DATABASE) {
                    dataBaseManager.export(fesaDocument, cpu);
                }
                else {
                    LOGGER.info("Export to database skipped. Option is turned off in the expert preferences for non-operational FESA software.");
                }
            }
        }
        catch (FesaException e) {
            throw e;
        }
    }

    /**
     * Checks whether the data/file that belongs to the document is under version control (is registered in the
     * repository). If not, the process should be canceled.
     * 
     * @param document the document to check
     * @throws FesaException if document is not checked in or has been modified
     */
    private void checkRepository(FesaDocument document) throws FesaException {
        File projectRoot = document.getParentFile().getParentFile();
        FesaEntity fesaClass = document.read();
        String projectName = fesaClass.getName();

        // Two conditions must both hold, or the release stops with an exception. First, the
        // project root must be a working copy. Second, projectStatus must report no files. Every
        // reported file is logged before the throw so all offenders are listed at once.
        if (!repositoryManager.isProjectWorkingCopy(projectRoot)) {
            LOGGER.error("Not under version control: " + projectName);
            throw new FesaException("(Operational) FESA project " + projectName + " is not under version control.");
        }

        List<File> files = repositoryManager.projectStatus(projectRoot);
        if (files.size() > 0) {
            for (File f : files) {
                LOGGER.error("Not under version control: " + f.getAbsolutePath());
            }
            throw new FesaException("(Operational) FESA project "
                    + projectName
                    + " contains files that are not under version control.");
        }
    }

    /**
     * Synchronize document.
     * 
     * @param fesaDocument document to synchronize
     * @throws FesaException if synchronization fails
     */
    private void synchronizeSourcecode(FesaDocument fesaDocument) throws FesaException {
        try {
            File projectRoot = fesaDocument.getParentFile().getParentFile();
            FesaEntity document = fesaDocument.read();
            String projectName = document.getName();
            LOGGER.info("Synchronize source code of {} in {}", projectName, projectRoot);
            synchronizer.synchronize(fesaDocument, false);
        }
        catch (FesaException e) {
            throw e;
        }
    }

    /**
     * Compile document for given CPU.
     * 
     * @param fesaDocument the document
     * @param cpu the target CPU type
     * @throws FesaException if compilation fails
     */
    private void compileSourcecode(FesaDocument fesaDocument, String cpu) throws FesaException {
        FesaEntity document = fesaDocument.read();
        String projectName = document.getName();

        try {
            // clean build directories
            LOGGER.info("Cleaning build directories of " + projectName);
            // Both make calls run in the project root, two levels above the document file
            // (project/src/x.deploy gives project). The clean step runs before the build so that
            // nothing from an earlier build of another CPU or state ends up in build/lib or
            // build/bin.
            ProcessUtils.launchProcess(LabReleaseManager.BUILD_COMMAND + buildManager.getMakeTargetClean(),
                    fesaDocument.getParentFile().getParentFile());

            // compile project
            LOGGER.info("Compiling source code of " + projectName);
            String options = buildManager.getBuildOptions();
            // Example: with build target T, CPU x86_64 and build options O, the command is "make T
            // CPU=x86_64 O". Empty options leave a trailing space, which is harmless.
            String buildCommand = BUILD_COMMAND + buildManager.getMakeTargetBuild()
                    + " " + CPU_PARAMETER
                    + cpu
                    + " "
                    + options;
            ProcessUtils.launchProcess(buildCommand, fesaDocument.getParentFile().getParentFile());
        }
        catch (RuntimeException | InterruptedException | IOException e) {
            // Runtime, interruption and I/O failures from the build become a FesaException
            // carrying only the message, so the release stops before the database export.
            LOGGER.error(e.getMessage(), e.fillInStackTrace());
            throw new FesaException(e.getMessage());
        }
    }

    /**
     * Creates a tag for the original operational project in the SVN repository.
     * 
     * @param fesaDocument the class or deploy-unit document
     * @return true if the tag already existed; false otherwise
     * @throws FesaException if the document is neither a class nor a deploy-unit or the tag could not be created
     */
    private boolean createTag(FesaDocument fesaDocument) throws FesaException {
        File projectRoot = fesaDocument.getProjectPath();
        FesaEntity document = fesaDocument.read();
        String projectName = document.getName();
        Version version = document.getVersion();

        ProjectType type = null;

        if (document instanceof DesignClass) {
            type = ProjectType.CLASS_PROJECT;
        }
        else if (document instanceof DeployUnit) {
            type = ProjectType.DEPLOY_UNIT_PROJECT;
        }
        else {
            throw new FesaException("File "
                    + fesaDocument.getName()
                    + " is neither a class nor a deploy unit");
        }
        try {
            // Returns true when the tag already existed; in that case no svn command is run and
            // only a warning is logged. An existing tag is never replaced.
            boolean tagExists = repositoryManager.doesTagExist(projectName, type, version);
            // create tag if it does not exist
            if (!tagExists) {
                String cmd = "";
                String message;
                LabConfigurationManager cfgManager = ServiceLocator.getService(LabConfigurationManager.class);

                if (document instanceof DesignClass) {
                    // The tag is made by copying server trunk to tags/<version> URL to URL, so it
                    // records what is committed, not the working copy. That is why checkRepository
                    // runs before this in checkAndPerformDeliveryOptions.
                    message = "AutomaticTagCreatedDuringReleaseOfOperationalVersion" + version.toSVNFormat();
                    cmd = "svn copy " + cfgManager.getRepositoryUrlClasses()
                            + "/"
                            + projectName
                            + "/trunk "
                            + cfgManager.getRepositoryUrlClasses()
                            + "/"
                            + projectName
                            + "/tags/"
                            + version.toSVNFormat()
                            + " -m "
                            + message;
                }
                else if (document instanceof DeployUnit) {
                    message = "AutomaticTagCreatedDuringReleaseOfOperationalVersion" + version.toSVNFormat();
                    cmd = "svn copy " + cfgManager.getRepositoryUrlDeployUnits()
                            + "/"
                            + projectName
                            + "/trunk "
                            + cfgManager.getRepositoryUrlDeployUnits()
                            + "/"
                            + projectName
                            + "/tags/"
                            + version.toSVNFormat()
                            + " -m "
                            + message;
                }

                // Runtime.exec with a single string splits the command on whitespace, so every
                // part of the command must be free of spaces. That is why the commit message is
                // one word. A repository URL, project name or version containing a space would
                // turn into extra svn arguments.
                Process process = Runtime.getRuntime().exec(cmd, null, projectRoot.getParentFile());
                // Both pipes are handed to a started ParallelStream before waitFor. If a child
                // process's output or error pipe is never read, the pipe can fill and stall the
                // child, and waitFor would not return.
                ParallelStream output = new ParallelStream(process.getInputStream());
                ParallelStream errors = new ParallelStream(process.getErrorStream());
                output.start();
                errors.start();
                process.waitFor();
                int code = process.exitValue();
                if (code != 0) {
                    LOGGER.error("tag creation: {}", code);
                    throw new FesaException("svn copy exited with " + code);
                }
            }
            else {
                String msg = "Tag for operational version " + projectName + " of " + version.toSVNFormat()
                        + " already exists.";
                LOGGER.warn(msg);
            }
            return tagExists;
        } catch (Exception e) {
            // Every failure in this block is wrapped with the document as context. This includes
            // the FesaException for a non-zero exit code just above, which ends up as the cause.
            throw new FesaException("Could not create tag for " + fesaDocument, e);
        }

    }

    /**
     * Copies the manual start scripts (startManually_*.sh) of a FEC to the given location on NFS and makes them
     * executable.
     * 
     * @param fec the base FEC directory (for 64bit)
     * @param location the location on NFS
     */
    private void copyDeployUnitManualStartScript64(File fec, String location) {

        // Missing arguments are only logged, and nothing is copied.
        if (fec == null || location.isEmpty()) {
            LOGGER.error("Parameter not provided.");
        }
        else {
            File[] files = fec.listFiles();
            // find start scripts
            for (File f : files) {
                // Only regular files named startManually_*.sh are taken. Each is copied into
                // location under its own name and then set to mode 775. The mode change is
                // attempted even when the copy failed, which was only logged.
                if (f.isFile() && (f.getName().startsWith("startManually_")) && (f.getName().endsWith(".sh"))) {
                    // copy this file to destination

                    String startScriptAtDestination = location
                            + File.separator
                            + f.getName();

                    try {

                        LabUtils.copyFile(f.getAbsolutePath(), location);
                    } catch (Exception e) {
                        LOGGER.error("Error while copying start script to {}.", location);
                    }

                    // make script rwx for usr and group, rx for others
                    LabUtils.makeFileExecutable(startScriptAtDestination, LabReleaseManager.EXECUTABLE_PATTERN);
                }
            }
        }
    }

    /**
     * Runs the FESA export navigator for the instance files of the FEC and copies the resulting FEX zip files to the
     * given location.
     * 
     * @param deployUnit the deploy unit
     * @param fec the FEC directory
     * @param location where the zip file has to be stored
     * @throws FesaException if the export navigator fails
     * @throws InterruptedException if interrupted while waiting
     */
    private void copyDeployUnitFEXzipFile(FesaDocument deployUnit, File fec, String location)
            throws FesaException, InterruptedException {

        // Missing arguments are only logged; no export is run.
        if (deployUnit == null || fec == null || location.isEmpty()) {
            LOGGER.error("Parameter not provided.");
        }
        else {

            // run the export navigator
            File[] files = fec.listFiles();
            for (File f : files) {
                LOGGER.trace("File found in {}: {}", fec.getName(), f.getName());
                if (f.isFile() && (f.getName().endsWith(".instance"))) {
                    FesaDocument instance = new FesaDocument(f.getAbsolutePath());
                    // Each instance file is passed to the export navigator, followed by a 2 s
                    // pause. The directory is listed again afterwards so that zip files produced
                    // during these calls are included in the copy.
                    fexManager.prepare(instance);
                    Thread.sleep(2000);
                }
            }
            // copy FEX zip file to FESA classes documentation directory so it can be used
            // from FESA console
            files = fec.listFiles();
            for (File f : files) {
                LOGGER.trace("File found in {}: {}", fec.getName(), f.getName());
                if (f.isFile() && (f.getName().endsWith(".zip"))) {
                    try {

                        LabUtils.copyFile(f.getAbsolutePath(), location);
                    } catch (Exception e) {
                        LOGGER.error("Error while copying FEX zip file to {}.", location);
                    }
                }
            }
        }
    }

    /**
     * Exports the classes, deploy-unit and instance to the database. This call overrules all expert settings about
     * the database export.
     * 
     * @param fesaDocument the FESA deploy-unit file
     * @param fec the FEC name
     * @return true if all files were successfully exported to database
     */
    public boolean exportAllToDatabase(FesaDocument fesaDocument, String fec) {

        // try to access document as deploy-unit
        try {
            // The document must be a deploy unit; any other entity makes the cast throw
            // ClassCastException, which is not caught here.
            FesaEntity entity = fesaDocument.read();
            DeployUnit fesaDeployUnit = (DeployUnit) entity;
            File fecFolder = new File(fesaDocument.getProjectPath() + File.separator + "src" + File.separator + "test"
                    + File.separator + fec);

            // export classes and its equipment files
            List<DesignClassHeader> classes = fesaDeployUnit.getClasses();
            // Export order: every class's design file, then the deploy unit, then the FEC instance
            // file. The first failure returns false, and exports that already ran stay in the
            // database.
            for (DesignClassHeader fesaClass : classes) {

                LOGGER.info("Exporting FESA class {}, ({}) to database.", fesaClass.getName(),
                        fesaClass.getVersion().toString());

                // map DesignClassHeader to DesignClass File
                FesaDocument d = new FesaDocument(fesaClass.getPath()
                        + File.separator
                        + "src"
                        + File.separator
                        + fesaClass.getName()
                        + ".design");
                // The CPU is fixed to x86_64 for all three exports, whatever the FEC's hardware.
                // The expert export preference plays no part here.
                dataBaseManager.export(d, "x86_64");
            }

            // export deploy-unit file
            LOGGER.info("Exporting FESA deploy-unit {}, ({}) to database.", fesaDeployUnit.getName(), fesaDeployUnit
                    .getVersion().toString());
            dataBaseManager.export(fesaDocument, "x86_64");

            // export instance file
            String instanceFile = fecFolder.getAbsolutePath()
                    + File.separator
                    + "DeviceData_"
                    + fesaDeployUnit.getName()
                    + ".instance";
            FesaDocument i = new FesaDocument(instanceFile);
            LOGGER.info("Exporting FESA instance {}, (for deploy-unit {} ({})) to database.", i.getName(),
                    fesaDeployUnit.getName(), fesaDeployUnit.getVersion().toString());
            dataBaseManager.export(i, "x86_64");
            return true;
        }
        catch (FesaException e) {
            LOGGER.error(e.getMessage());
            return false;
        }
    }

    /**
     * Check if a subset has been created in a FESA class, a document, or an instance file.
     * 
     * @param fesaDocument the FESA document of the class or deploy unit
     * @return true if at least one subset is available; false otherwise
     */
    private boolean checkSubsets(FesaDocument fesaDocument) {
        boolean subsetsFound = false;
        try {
            FesaEntity entity = fesaDocument.read();

            if (entity instanceof DesignClass) {
                DesignClass d = (DesignClass) entity;
                // A class has subsets when its subset name set is not empty. Any other kind of
                // entity, and any read error, gives false.
                return !d.getSubsetNames().isEmpty();
            }
            else if (entity instanceof DeployUnit) {

                // try to access document as deploy-unit
                DeployUnit fesaDeployUnit = (DeployUnit) entity;
                List<DesignClassHeader> classes = fesaDeployUnit.getClasses();
                for (DesignClassHeader fesaClass : classes) {

                    subsetsFound = !getSubsets(fesaClass).isEmpty();
                }
                return subsetsFound;
            }
            else if (entity instanceof InstantiationClass) {
                InstantiationClass i = (InstantiationClass) entity;
                List<Node> subsets = i
                        .getNodes("instantiation-unit/classes/*/device-instance/configuration/subset");
                subsetsFound = !subsets.isEmpty();
                return subsetsFound;
            }
            else {
                return subsetsFound;
            }
        }
        catch (FesaException e) {
            LOGGER.error(e.getMessage());
            return false;
        }
    }

    /**
     * Gets the subsets defined in a document object (from subset view in design document).
     * 
     * @param designClass the FESA class header
     * @return SortedSet of the string names of available subsets
     */
    SortedSet<String> getSubsets(DesignClassHeader designClass) {
        try {
            // The design file is expected at <class path>/src/<class>.design. Any failure is
            // logged and gives null rather than an empty set.
            String path = designClass.getPath();
            FesaDocument d = new FesaDocument(path + File.separator
                    + "src"
                    + File.separator
                    + designClass.getName()
                    + ".design");
            DesignClass design = (DesignClass) d.read();
            return design.getSubsetNames();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            return null;
        }
    }

    /**
     * Create folder(s) and maintains a symbolic link each for the FEC on NFS. Aim is configure the FEC to either use
     * the development environment script or the productive environment script. The symbolic links are located in
     * folder /common/export/nfsinit/&lt;FEC name&gt;. The used symbolic link file name is: 50_fesa or 50_fesa_dev.
     * 
     * @param fecName the name of the FEC
     * @param environment the environment to use on given FEC
     * @param RTusage determines if FEC will have RT rights for normal user
     */
    private void configureFECforDirectoryServerUsage(String fecName, String environment, boolean RTusage) {

        // An empty FEC name or environment leaves the FEC's nfsinit folder unchanged.
        if (fecName.isEmpty() || environment.isEmpty()) {
            return;
        }
        String fecDirectoryBasePath = "/common/export/nfsinit/";

        String fecDirectoryPath = fecDirectoryBasePath + fecName;
        String symbolicLinkNameDev = "50_fesa_dev";
        String symbolicLinkNamePro = "50_fesa";
        String symbolicLinkNameProOLD = "50_fesa_pro";
        // symlinks to initscripts in /common/export/nfsinit/global
        String fesa_environment_script_dev = "../global/fesa_64bit_dev_environment";
        // The link targets are relative, so they resolve from /common/export/nfsinit/<fec>/ to
        // /common/export/nfsinit/global/. Moving the FEC folder to another depth would break them.
        String fesa_environment_script_pro = "../global/fesa_64bit_pro_environment";

        String fesa_environment_script_dev_noRT = "../global/fesa_64bit_dev_environment_noRT";
        String fesa_environment_script_pro_noRT = "../global/fesa_64bit_pro_environment_noRT";

        File fecDirectoryNFSinit = new File(fecDirectoryPath);
        // if the directory does not exist everything will be created
        if (!fecDirectoryNFSinit.exists()) {
            try {
                LabUtils.createDirectoryRecursively2(fecDirectoryPath);
                try {
                    // Gives NFS time to show the new folder before the exists() check below.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    LOGGER.error(e.getMessage());
                }
            } catch (NullPointerException e) {
                LOGGER.warn("Directory {} could not be created, probably due to missing access rights in {}.",
                        fecDirectoryPath, fecDirectoryBasePath);
            } catch (Exception e) {
                LOGGER.warn("Directory {} could not be created: {}", fecDirectoryPath, e.getMessage());
            }
        }
        // If the folder is still missing, only a warning is logged. The delivery itself is not
        // failed.
        if (fecDirectoryNFSinit.exists()) { // directory exists? Then we can continue
            switch (environment) {
                case LabReleaseManager.TEST:
                    try {
                        // remove symbolic link
                        LOGGER.info("Removing symbolic link for usage of operational environment {} in {}.",
                                symbolicLinkNamePro, fecDirectoryPath);
                        // All three link names, including the older 50_fesa_pro, are removed
                        // before a new link is created, so exactly one environment link is left.
                        // "development" gets 50_fesa_dev.
                        LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameDev);
                        LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNamePro);
                        LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameProOLD);
                        // create symbolic link
                        LOGGER.info("Creating symbolic link for usage of development/test environment {} in {}.",
                                symbolicLinkNameDev, fecDirectoryPath);
                        // Without RT usage, the _noRT variant of the environment script is linked
                        // under the same link name.
                        if (RTusage) {
                            LabUtils.createSymbolicLink(fecDirectoryPath, fesa_environment_script_dev,
                                    symbolicLinkNameDev);
                        }
                        else {
                            LabUtils.createSymbolicLink(fecDirectoryPath, fesa_environment_script_dev_noRT,
                                    symbolicLinkNameDev);
                        }
                        LOGGER.info("Development/test environment will be used on FEC {}.", fecName);
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage());
                    }
                    break;
                // "operational" and "inUse" both link 50_fesa to the productive script. An unknown
                // environment matches no case and changes nothing.
                case LabReleaseManager.PRO:
                    try {
                        // remove symbolic link
                        LOGGER.info("Removing symbolic link for usage of development environment {} in {}.",
                                symbolicLinkNameDev, fecDirectoryPath);
                        LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameDev);
                        LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNamePro);
                        LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameProOLD);
                        // create symbolic link
                        LOGGER.info("Creating symbolic link for usage of productive/operational environment {} in {}.",
                                symbolicLinkNamePro, fecDirectoryPath);
                        if (RTusage) {
                            LabUtils.createSymbolicLink(fecDirectoryPath, fesa_environment_script_pro,
                                    symbolicLinkNamePro);
                        }
                        else {
                            LabUtils.createSymbolicLink(fecDirectoryPath, fesa_environment_script_pro_noRT,
                                    symbolicLinkNamePro);
                        }
                        LOGGER.info("Productive/operational environment will be used on FEC {}.", fecName);
                    } catch (IOException | InterruptedException e) {
                        LOGGER.error(e.getMessage());
                    }
                    break;

                case LabReleaseManager.SEMIPRO:
                    try {
                        // remove symbolic link
                        LOGGER.info("Removing symbolic link for usage of development environment {} in {}.",
                                symbolicLinkNameDev, fecDirectoryPath);
                        LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameDev);
                        LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNamePro);
                        LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameProOLD);
                        // create symbolic link
                        LOGGER.info("Creating symbolic link for usage of productive/operational environment {} in {}.",
                                symbolicLinkNamePro, fecDirectoryPath);
                        if (RTusage) {
                            LabUtils.createSymbolicLink(fecDirectoryPath, fesa_environment_script_pro,
                                    symbolicLinkNamePro);
                        }
                        else {
                            LabUtils.createSymbolicLink(fecDirectoryPath, fesa_environment_script_pro_noRT,
                                    symbolicLinkNamePro);
                        }
                        LOGGER.info("Productive/operational environment will be used on FEC {}.", fecName);
                    } catch (IOException | InterruptedException e) {
                        LOGGER.error(e.getMessage());
                    }
                    break;
            } // end switch
        }
        else {
            LOGGER.warn("Could not configure NFSINIT directory {}. You are probably not a member of the 'fesa' group.",
                    fecDirectoryPath);
        }

    }

    /**
     * Copies configuration files from the FESA software release to the given directory on the NFS.
     * 
     * @param pathToFESAConfigurationFiles directory of cmw.cfg, log.cfg and fesa.fec.cfg
     * @param pathToFESAMessageFilesCore directory of messages.cfg
     * @param pathToFESAMessageFilesGSI directory of messagesLab.cfg
     * @param to destination directory
     * @throws FesaException if a configuration file could not be copied
     */
    private void copyConfigurationFiles(String pathToFESAConfigurationFiles, String pathToFESAMessageFilesCore,
            String pathToFESAMessageFilesGSI, String to) throws FesaException {
        // Any failed copy stops the remaining copies and becomes a FesaException that keeps the
        // cause.
        try {

            // cmw.cfg
            LabUtils.copyFile(pathToFESAConfigurationFiles + File.separator + "cmw.cfg",
                    to + File.separator + "cmw.cfg");

            // log.cfg
            LabUtils.copyFile(pathToFESAConfigurationFiles + File.separator + "log.cfg",
                    to + File.separator + "log.cfg");

            // fesa.cfg
            String toFesaCfg = to + File.separator + "fesa.cfg";
            File fesaCfg = new File(toFesaCfg);
            // fesa.cfg is only created from fesa.fec.cfg when missing, so local changes survive
            // later releases. cmw.cfg, log.cfg, messages.cfg and messagesLab.cfg are always
            // overwritten.
            if (!fesaCfg.exists()) {
                LabUtils.copyFile(pathToFESAConfigurationFiles + File.separator + "fesa.fec.cfg",
                        to + File.separator + "fesa.cfg");
                LOGGER.info("File {} did not exist yet.", toFesaCfg);
            }
            else {
                LOGGER.info("File {} already exists. May contain custom configuration, not replaced by default file.",
                        toFesaCfg);
            }
            // messages.cfg
            LabUtils.copyFile(pathToFESAMessageFilesCore + File.separator + "messages.cfg",
                    to + File.separator + "messages.cfg");
            // messagesLab.cfg
            LabUtils.copyFile(pathToFESAMessageFilesGSI + File.separator + "messagesLab.cfg",
                    to + File.separator + "messagesLab.cfg");

        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            throw new FesaException("Could not copy the configuration files to " + to, e);
        }
    }

    /**
     * Update the deploy unit information in the info file of the directory server.
     * 
     * @param fesaDeployUnit the FESA deploy-unit
     * @return DS configuration result statistics
     */
    private DSConfigResult updateDSConfiguration(DeployUnit fesaDeployUnit) {

        try {
            // A missing or unreadable info file gives null. Callers treat null as "do not copy to
            // the binary repository".
            File DSinfo = DSConfigurationXMLAPI.getOrCreateInfoFile();
            if (DSinfo == null) {
                return null;
            }
            if (!DSinfo.exists()) {
                return null;
            }

            // create timestamp of creation
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            // The timestamp has the form yyyyMMdd_HHmmss in the local time zone: eight date
            // digits, an underscore and six time digits.
            Date date = new Date();
            String timestamp = dateFormat.format(date);

            // create DSDeployUnit object
            DSDeployUnit du = new DSDeployUnit(fesaDeployUnit.getName(), fesaDeployUnit.getVersion().toString(),
                    fesaDeployUnit.getHeader().getState(), -1, timestamp);
            // and insert
            Document document = DSConfigurationXMLAPI.getDocument(DSinfo);
            if (document == null) {
                // info file could not be read
                return null;
            }

            // The insert result holds both the changed document and the decision whether the
            // binary should be copied. The document is written back to the same info file.
            DSConfigResult dsConfigResult = DSConfigurationXMLAPI.insertDeployUnit(document, du);
            Document changedDocument = dsConfigResult.getDocument();
            XmlUtils.writeDocument(DSinfo, changedDocument);
            return dsConfigResult;
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            return null;
        }
    }

    /**
     * Performs the release of FESA code to the binary repository. Development versions are copied if the directory
     * server configuration asks for it. An operational version of a deploy unit that already exists in the binary
     * repository is not overwritten.
     * 
     * @param fecFolder the FECs folder
     * @param binaryPath the binary to release
     * @param fesaDeployUnit the FESA deploy-unit
     * @param pathToFESAConfigurationFiles configuration file path
     * @param pathToFESAMessageFilesCore message core file path
     * @param pathToFESAMessageFilesGSI lab specific message file path
     */
    private void releaseToBinaryRepository(File fecFolder, String binaryPath, DeployUnit fesaDeployUnit,
            String pathToFESAConfigurationFiles, String pathToFESAMessageFilesCore, String pathToFESAMessageFilesGSI) {

        // The target folder is <binary-repository>/deploy-units/<DU>/<version>.
        final String binaryRepository = "/common/usr/fesa/binary-repository/deploy-units/";
        try {
            String duDirectory = binaryRepository
                    + File.separator
                    + fesaDeployUnit.getName()
                    + File.separator
                    + fesaDeployUnit.getVersion();
            String state = fesaDeployUnit.getHeader().getState();

            File duDir = new File(duDirectory);

            // For "development", copying happens only when the directory-server configuration asks
            // for it. An existing version folder is then overwritten.
            if (state.equals(LabReleaseManager.TEST)) {
                // update dsconfiguration xml with details of new DU
                DSConfigResult dsConfigResult = this.updateDSConfiguration(fesaDeployUnit);
                if (dsConfigResult != null && dsConfigResult.isCopyBinary()) {

                    if (!duDir.exists()) {
                        duDir.mkdirs();
                        Thread.sleep(1000);
                    }

                    // copy cfg files to destination folder
                    this.copyConfigurationFiles(pathToFESAConfigurationFiles, pathToFESAMessageFilesCore,
                            pathToFESAMessageFilesGSI, duDirectory);

                    // copy DU executable binary
                    String binary = duDirectory
                            + File.separator
                            + (fesaDeployUnit.getExecutables().size() > 1 ? new File(binaryPath).getName()
                                    : fesaDeployUnit.getName());
                    LabUtils.copyFile(binaryPath, binary);
                    LabUtils.makeFileExecutable(binary, LabReleaseManager.EXECUTABLE_PATTERN);
                    this.copyDeployUnitManualStartScript64(fecFolder, duDirectory);
                    LOGGER.trace("Binary repository filled with {} ({})", fesaDeployUnit.getName(), fesaDeployUnit
                            .getVersion().toString());
                }
                return;
            }
            else if (state.equals(LabReleaseManager.PRO)) {

                // For "operational", files are written only when the version folder does not exist
                // yet. An existing operational version is never replaced, and the info file is
                // updated only on that first write.
                if (!duDir.exists()) {
                    duDir.mkdirs();
                    Thread.sleep(1000);

                    // update dsconfiguration xml with details of new DU
                    this.updateDSConfiguration(fesaDeployUnit);

                    // copy cfg files to destination folder
                    this.copyConfigurationFiles(pathToFESAConfigurationFiles, pathToFESAMessageFilesCore,
                            pathToFESAMessageFilesGSI, duDirectory);

                    // copy DU executable binary
                    String binary = duDirectory
                            + File.separator
                            + (fesaDeployUnit.getExecutables().size() > 1 ? new File(binaryPath).getName()
                                    : fesaDeployUnit.getName());
                    LabUtils.copyFile(binaryPath, binary);
                    LabUtils.makeFileExecutable(binary, LabReleaseManager.EXECUTABLE_PATTERN);
                    this.copyDeployUnitManualStartScript64(fecFolder, duDirectory);
                    LOGGER.trace("Binary repository filled with {} ({})", fesaDeployUnit.getName(),
                            fesaDeployUnit.getVersion().toString());
                }
                else {
                    LOGGER.trace("Operational FESA software {} in binary repository will not be overwritten.",
                            fesaDeployUnit.getName());
                }
                return;
            }
            else {
                // Any other state, such as "inUse", writes nothing to the binary repository.
                return;
            }

        } catch (Exception e) {
            // errors here are only logged at trace level
            LOGGER.trace(e.getMessage());
            return;
        }
    }

    /**
     * Local utility class for file search.
     */
    private class HeaderFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            String fileName = pathname.getName();
            // The check is case-sensitive and by suffix only, so .hpp or .H files are not copied.
            if (fileName.endsWith(".h")) {
                return true;
            }
            return false;
        }

    }

}
