package cern.fesa.control.utils;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.errorreporting.AutomaticErrorReportProduction;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DeployUnitHeader;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class offers small functionalities regarding lab activities
 * like copying of files, creating directories or giving change of
 * group for a directory etc.
 */
public class LabUtils {

    /** the logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(LabUtils.class);
    
    private CredentialProvider credentialProvider;
        
    public void setCredentialProvider(CredentialProvider credentialProvider) {
        this.credentialProvider = credentialProvider;
    }

    /**
     * Splits only the command on whitespace; each argument stays one element even if it holds
     * spaces. For example, "install -m 664 -g fesa" with "a b" and "c" gives install, -m, 664, -g,
     * fesa, "a b", c.
     */
    private static String[] commandLine(String command, String... arguments) {
        List<String> cmd = new ArrayList<>();
        StringTokenizer tokenizer = new StringTokenizer(command);
        while (tokenizer.hasMoreTokens()) {
            cmd.add(tokenizer.nextToken());
        }
        cmd.addAll(Arrays.asList(arguments));
        return cmd.toArray(new String[0]);
    }
    
    /**
     * Copies one file to another place
     * 
     * @param from The path and file which are to copy
     * @param to The target path where you want to copy your file
     * @throws Exception 
     */
    public static void copyFile(String from, String to) throws Exception {
            // The default is written into the shared static field, so every later call in any
            // method sees it as the configured command.
            if (LabParameters.INSTALL_COMMAND == null) {
                LabParameters.INSTALL_COMMAND = "install -m 664 -g fesa";
            }

            String deliverCommand = LabParameters.INSTALL_COMMAND;
            
            try {
                LOGGER.info("{} {} {}.", deliverCommand, from, to);

                Process cp = Runtime.getRuntime().
                        exec(commandLine(deliverCommand, from, to));

                // give feedback both in error and simple output stream
                ParallelStream output = new ParallelStream(cp.getInputStream());
                ParallelStream errors = new ParallelStream(cp.getErrorStream());
                // The readers are started before waitFor. A child whose output pipe is not read
                // can block once the pipe fills.
                output.start();
                errors.start();
                cp.waitFor();

                // A non-zero exit raises an Exception with no message. The catch below logs it and
                // rethrows it.
                if (cp.exitValue() != 0) {
                    throw new Exception();
                }
            }
            catch(Exception e) {
                LOGGER.info("Error while trying to copy {} to {}.", from, to);
                
                LOGGER.info("Please make sure you are a member of Linux user group {}",
                        LabParameters.INSTALL_GROUP);
                // fillInStackTrace replaces the trace with this catch site. The rethrown exception
                // carries that trace.
                LOGGER.error(e.getMessage(), e.fillInStackTrace());
                
                throw e;
            }

    }

    public static File createDirectory(String path) throws IOException, InterruptedException {
        if (LabParameters.INSTALL_COMMAND == null) {
            LabParameters.INSTALL_COMMAND = "install -m 664 -g fesa";
        }

        String deliverCommand = LabParameters.INSTALL_COMMAND;
        
        // install generates directories with 664 as standard but we need 
        // 775 for sub-relationships
        deliverCommand = deliverCommand.replace("664", "775");

        File d = new File(path);
        if (!d.exists()) {
            // "-d" is appended after the configured options, so install treats the path as a
            // directory to create.
            String[] cmd = commandLine(deliverCommand + " -d", path);

            LOGGER.info("Create directory {}", d);
            Process process = Runtime.getRuntime().
                    exec(cmd);

            // give feedback both in error and simple output stream
            ParallelStream output = new ParallelStream(process.getInputStream());
            ParallelStream errors = new ParallelStream(process.getErrorStream());
            output.start();
            errors.start();
            process.waitFor();
        }
        else {
            LOGGER.info("Directory {} already exists.", path);
        }

        return d;
    }

    /**
     * Creates one and/or several directories recursively
     * 
     * @param path	The path should consist of a single or several folders 
     * @return		The last created folder
     */
    public static File createDirectoryRecursively(String path) {
        if (path == null) {
            LOGGER.error("No path given.");
            return null;
        }
        
        // The path is always built from the root, so "a/b" creates /a/b. A leading separator
        // yields an empty first element, so "/a/b" gives "", "a", "b". The doubled separators this
        // produces are normalised by File.
        String[] paths = path.split(File.separator);
        String currentPath = File.separator;
        for (String p : paths) {
            currentPath += p;
            File d = new File(currentPath);
            if (!d.exists()) {
                d.mkdir();
            }
            currentPath += File.separator;
        }

        LOGGER.trace("Directory {} created.", path);
        
        return new File(currentPath);
    }

    /**
     * Creates one directory, techical administration data with 775
     * 
     * @param path	The path should be a single folder 
     * @return		A File pointing to the created folder
     */
    public static File createDirectoryRecursively2(String path) {
        if (path == null) {
            LOGGER.error("No path given.");
            return null;
        }
        
        if(LabParameters.INSTALL_COMMAND == null) {
            LabParameters.INSTALL_COMMAND = "install -m 664 -g fesa";
        }
        
        Process process = null;
        try {
            // install -d -m 775 -g fesa [dir]
            String installCmd = LabParameters.INSTALL_COMMAND + " -d";
            // The command must contain "-m" followed by a three-digit mode. The six characters
            // from "-m" (for example "-m 664") are swapped for "-m 775". With no "-m",
            // substring(-1, 5) throws StringIndexOutOfBoundsException, and the catch below does
            // not cover it.
            int indexMode = installCmd.indexOf("-m");
            // extract -m 664
            installCmd = installCmd.replace(
                installCmd.substring(indexMode, indexMode + 6), "-m 775");
            
            // install generates directories with 664 as standard but we need 
            // 775 for sub-relationships
            installCmd = installCmd.replace("664", "775");

            LOGGER.trace(installCmd + " " + path);
            
            process = Runtime.getRuntime().exec(commandLine(installCmd, path));

            // give feedback both in error and simple output stream
            ParallelStream output = new ParallelStream(process.getInputStream());
            ParallelStream errors = new ParallelStream(process.getErrorStream());
            output.start();
            errors.start();
            process.waitFor();

            if (process.exitValue() != 0) {
                throw new FesaException();
            }

            LOGGER.trace("Directory {} created.", path);
            
            return new File(path);
        }
        catch (IOException | InterruptedException | FesaException e) {
            // A report is produced only when the message carries install's permission text. Every
            // failure, reported or not, ends in null.
            if (e instanceof Exception
                    && e.getMessage() != null
                    && e.getMessage().contains("install: cannot change owner and permissions of")) {
                AutomaticErrorReportProduction.report(
                    new StringBuilder("Directory ")
                        .append(path)
                        .append(" could not be created. Missing appropriate rights.")
                        .toString());
            }
            LOGGER.error(e.getMessage());
            
            return null;
        }
    }

    /**
     * Copies several files to a common place
     * 
     * @param files An array of files
     * @param directory The common target directory 
     * @throws FesaException 
     */
    public static void copyFiles(File[] files, File directory) throws FesaException {
        try {
            if (LabParameters.INSTALL_COMMAND == null) {
                LabParameters.INSTALL_COMMAND = "install -m 664 -g fesa";
            }

            String deliverCommand = LabParameters.INSTALL_COMMAND;

            // Each file gets its own install process. The first non-zero exit stops the loop, and
            // files already copied stay in place.
            for (File file : files) {
                LOGGER.info(deliverCommand + " " + file.getAbsolutePath() + " " + directory.getAbsolutePath());
                
                Process cp = Runtime.getRuntime().
                        exec(commandLine(deliverCommand, file.getAbsolutePath(), directory.getAbsolutePath()));

                // give feedback both in error and simple output stream
                ParallelStream output = new ParallelStream(cp.getInputStream());
                ParallelStream errors = new ParallelStream(cp.getErrorStream());
                output.start();
                errors.start();
                cp.waitFor();

                if (cp.exitValue() != 0) {
                    throw new FesaException();
                }
            }
        }
        catch (IllegalThreadStateException e) {
            LOGGER.error(e.getMessage(), e.fillInStackTrace());
            throw new FesaException("Exception during delivery");
        }
        catch(Exception e) {
            LOGGER.info("Error while trying to copy files to "
                    + directory.getAbsolutePath() + ".");
            LOGGER.info("Please make sure you are a member of Linux user group 'fesa'.");
            // Opens a modal dialog that blocks this thread until it is closed.
            showMessage("Please make sure you are a member of Linux user group 'fesa'.",
                    "Hint", "Info");
            LOGGER.error(e.getMessage(), e.fillInStackTrace());
            throw new FesaException("Exception during delivery", e);
        }
    }

    /**
     * A null message, or a state outside the five names, shows nothing. A null state makes the
     * String switch throw NullPointerException. "Cancel" maps to a warning dialog.
     */
    public static void showMessage(String message, String title, String state) {

        if (message != null) {
            
            switch (state) {
                case "Plain":
                    JOptionPane.showMessageDialog(null, message, title, JOptionPane.PLAIN_MESSAGE);
                    break;

                case "Info":
                    JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
                    break;
                    
                case "Question":
                    JOptionPane.showMessageDialog(null, message, title, JOptionPane.QUESTION_MESSAGE);
                    break;

                case "Cancel":
                    JOptionPane.showMessageDialog(null, message, title, JOptionPane.WARNING_MESSAGE);
                    break;

                case "Error":
                    JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Changes the group owner of the given directory. Only works on Unix systems.
     * 
     * @param directory The directory where to give group ownership
     * @param group The new group owner
     * @param subfolders If the group should be propagated to the complete folder structure
     * @throws FesaException
     */
    public static void changeGroupTo(File directory, String group, boolean subfolders) throws FesaException {
        // does not work on windows, just for linux and others
        String os = System.getProperty("os.name");
        // Only an os.name of exactly "Linux" does anything. On every other system the call returns
        // without checks or errors.
        if (os.equals("Linux")) {
            if (directory == null
                || !directory.exists()) {
                throw new FesaException("Directory "
                    + (directory == null ? null : directory.getAbsolutePath()) + " does not exist."); 
            }
            try {
                String[] command;
                if (!subfolders) {
                    command = new String[] {"chgrp", ":" + group, directory.getAbsolutePath()};
                }
                else {
                    command = new String[] {"chgrp", "-R", ":" + group, directory.getAbsolutePath()};
                }
                // The process is not waited for. chgrp may still be running when this returns, and
                // its exit status is not seen.
                Runtime.getRuntime().exec(command);
            }
            catch (IOException e) {
                throw new FesaException("changeGroupTo " + group + " " + e.getMessage());
            }
        }
    }
    
    public static void createSymbolicLink(String directory, String concreteFile, String symbolicLink)
        throws IOException, InterruptedException
    {
        File f = new File(directory + File.separator + symbolicLink);
        // exists() follows links, so a link whose target is missing counts as absent. ln -s then
        // fails, and that failure is only logged.
        if (!f.exists()) {
            String[] cmd;
            // With an empty directory, the link name is resolved against the working directory.
            if (directory.isEmpty()) {
                cmd = new String[] {"ln", "-s", concreteFile, symbolicLink};
            }
            else {
                cmd = new String[] {"ln", "-s", concreteFile, directory + File.separator + symbolicLink};
            }
            Process process = Runtime.getRuntime().
                    exec(cmd);

            // give feedback both in error and simple output stream
            ParallelStream output = new ParallelStream(process.getInputStream());
            ParallelStream errors = new ParallelStream(process.getErrorStream());
            output.start();
            errors.start();
            process.waitFor();

            if (process.exitValue() != 0) {
                LOGGER.error("Error creating symbolic link in {}.", directory);
            }
        }
    }

    public static void removeSymbolicLink(String directory, String symbolicLink) throws IOException, InterruptedException {
        File f = new File(directory + File.separator + symbolicLink);
        // An existing file at this name is unlinked whether or not it is a link.
        if (f.exists()) {
            String[] cmd = new String[] {"unlink", f.getAbsolutePath()};
            Process process = Runtime.getRuntime().
                    exec(cmd);

            // give feedback both in error and simple output stream
            ParallelStream output = new ParallelStream(process.getInputStream());
            ParallelStream errors = new ParallelStream(process.getErrorStream());
            output.start();
            errors.start();
            process.waitFor();

            if (process.exitValue() != 0) {
                LOGGER.error("Error removing symbolic link {} in {}.", symbolicLink, directory);
            }
        }
    }


    /**
     * Makes the given file executable. Only works on Linux and other Unix systems.
     * 
     * @param path The file to modify
     * @param arguments What should be passed with chmod
     */
    public static void makeFileExecutable(String path, String arguments) {
        File f = new File(path);
        if (f.exists()) {
            try {
                // The arguments are split on whitespace, so "u+x" runs chmod u+x path. The process
                // is not waited for.
                Runtime.getRuntime().exec(commandLine("chmod " + arguments, path));
            }
            catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * @return true, if the credential provider reports the user as admin.
     */
    public boolean isAdmin() {
    	boolean isAdmin = false;

    	try {
    	    // setCredentialProvider must have been called first. A FesaException from the provider
    	    // is logged and read as false.
    	    isAdmin = credentialProvider.isAdmin();
    	}
    	catch (FesaException e) {
    	    LOGGER.error(e.getMessage());
    	}

        return isAdmin;
    }

    /**
     * Edits (or creates) the text file that is written in common/export/fesa/local;
     * it contains information about used FESA framework versions and FESA DUs versions.
     * 
     * @param fesaDocument DU that was built before
     * @param cpu The CPU the DU was built for
     * @param fec The FEC whose installation folder holds the text file
     */
    public void editFECversionsTextFile(FesaDocument fesaDocument, String cpu, String fec)
            throws FesaException
    {
        /** the entity which is used as a root element in the xml file */
        FesaEntity entity = fesaDocument.read();

        // Throws ClassCastException if the document's root is not a deploy unit.
        DeployUnit deployUnit = (DeployUnit) entity;
        DeployUnitHeader deployUnitHeader = (DeployUnitHeader) deployUnit.getHeader();

        String installationFolderOnNFS =
                "/common/export/fesa/local"
                + File.separator + fec;

        try {
        File versionsFile = new File(
                installationFolderOnNFS + File.separator
                + "FESA_software.versions"
              );
        // The folder for fec must already exist. createNewFile does not create parents, and the
        // resulting IOException is only logged.
        if (!versionsFile.exists()) {
            versionsFile.createNewFile();
            Thread.sleep(500L);
        }

        if (versionsFile.exists()) {
            List<DesignClassHeader> classes = deployUnit.getClasses();
            String classNames = "";
            // Every class is followed by ", ", including the last. For example, "A (1.2.3), B
            // (2.0.0), ".
            for (DesignClassHeader c : classes) {
                classNames += c.getName();
                classNames += " (";
                classNames += c.getMajorVersion();
                classNames += ".";
                classNames += c.getMinorVersion();
                classNames += ".";
                classNames += c.getTinyVersion();
                classNames += "), ";
            }

            LocalDateTime timePoint = LocalDateTime.now();

            // The entry starts with two blank lines, then the timestamp and the user.name of this
            // JVM.
            String data = "\n\n" + timePoint.toString() + " - "
                    + System.getProperty("user.name");

            data += "\n\t" + deployUnit.getName()
                    + " (" + deployUnit.getVersion().toString() + "), FESA FWK: "
                    + deployUnit.getFesaVersion().toString() + ", "
                    + deployUnitHeader.getState() + "\n\t"
                    + "included class(es): " + classNames;
            data += "\n-----------------------------------\n";

            // Opened in append mode, so each call adds an entry and earlier entries are kept.
            try (BufferedWriter bufferWriter = new BufferedWriter(
                    new FileWriter(versionsFile.getAbsolutePath(), true))) {

                bufferWriter.write(data);
            }

            LOGGER.info("File {} extended in {}.",
                    versionsFile.getName(), versionsFile.getPath());
        }
        }
        catch(IOException | InterruptedException e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Finds the projectPath and .deploy file to an instance or instance subset.
     * 
     * @param fesaDocument The instance File
     * @return The deploy unit document (missing a fesaEntity)
     */
    public static FesaDocument getDeployUnitForInstance(FesaDocument fesaDocument) {
        FesaDocument du = null;
        
        try {
            String DUProjectPath = fesaDocument.getProjectPath().getAbsolutePath();
        
            FesaEntity entity = fesaDocument.read();
        
            if (entity instanceof InstantiationClass) {
                InstantiationClass instance = (InstantiationClass) entity;

                // For an instance subset, the DU project is three levels above the project path.
                // For example, /ws/du/src/sub/dir gives /ws/du.
                if (fesaDocument.getName().endsWith(".instancesubset")) {
                    File f = new File(fesaDocument.getProjectPath().getAbsolutePath());
                    DUProjectPath = f.getParentFile().getParentFile().getParentFile().getAbsolutePath();
                }

                String duPath = DUProjectPath
                        + File.separator
                        + "src"
                        + File.separator
                        + instance.getDeployUnitName()
                        + ".deploy";
                
                // The result is <DU project>/src/<deploy unit name>.deploy. It is null for
                // non-instance documents or when reading fails.
                du = new FesaDocument(duPath);
            }
            else {
                LOGGER.error("{} is not an instance document.", fesaDocument.getName());
            }
        }
        catch (FesaException e) {
            LOGGER.error(e.getMessage());
        }
        
        return du;
    }
    
    /**
     * Determines the state of the DU that the given instance belongs to
     * from FESA File name 
     * 
     * @param fesaDocument The instance to find the DU
     * @return The state name, defaults to "development"
     */
    public static String determineFESADUState(FesaDocument fesaDocument) {
        // "development" is returned when no deploy unit is found, when the document is not a
        // DeployUnit, or when reading fails.
        String state = "development";

        FesaDocument deployUnitDocument = getDeployUnitForInstance(fesaDocument); 
        if (deployUnitDocument == null) {
            return state;
        }

        try {
            FesaEntity entity = deployUnitDocument.read();

            if (entity instanceof DeployUnit) {
                DeployUnit deployUnit = (DeployUnit) entity;                
                // Reads the state through the XPath //deploy-unit/information/state of the deploy
                // unit document.
                state = deployUnit.getSingleElement("//deploy-unit/information/state").getTextContent();

                LOGGER.info("State of deploy-unit {} for instance {}: {}",
                        deployUnit.getName(), fesaDocument.getName(), state);
            }
        }
        catch (FesaException e) {
            LOGGER.error(e.getMessage());
        }
        
        return state;
    }

    /**
     * Gets the corresponding headers.state value for the given fesaDocument
     * (.class, .deploy or .instance)
     * 
     * @param fesaDocument The document to investigate
     * @return The state name, "" is the default value
     */
    public static String determineFESADocumentState(FesaDocument fesaDocument) {
        // "" is kept for other entity types and for any exception. An instance takes its DU's
        // state instead, which defaults to "development", not "".
        String state = "";
        try {
            FesaEntity entity = fesaDocument.read();
            
            if (entity instanceof DesignClass) {
                DesignClass c = (DesignClass) entity;
                state = c.getHeader().getState();
            }
            else if (entity instanceof DeployUnit) {
                DeployUnit du = (DeployUnit) entity;
                state = du.getHeader().getState();
            }
            else if (entity instanceof InstantiationClass) {
                state = determineFESADUState(fesaDocument);
            }
        }
        catch(Exception e) {
            LOGGER.error(e.getMessage());
        }
        return state;
    }

}
