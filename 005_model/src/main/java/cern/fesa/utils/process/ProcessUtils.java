package cern.fesa.utils.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a tool helper to run external commands. A command line is split on white space
 * into the program and its arguments; it is not interpreted by a shell.
 * 
 */
public final class ProcessUtils {

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessUtils.class);

    /** Number of last output lines quoted when a command fails */
    private static final int FAILURE_OUTPUT_LINES = 20;

    private ProcessUtils() {
    }

    /**
     * Runs a command and waits for its end. Its output (standard output and error merged) goes to
     * the log line by line.
     * 
     * @param commandLine the command line
     * @param workingDirectory the directory the command runs in
     * @throws IOException if the command cannot be started, or if it ends with a non-zero exit code
     *             (the message then quotes the last lines of its output)
     * @throws InterruptedException if the thread is interrupted while waiting; the command is then
     *             stopped
     */
    public static void launchProcess(final String commandLine, final File workingDirectory) throws IOException,
            InterruptedException {
        LOGGER.debug("Running '{}' in {}", commandLine, workingDirectory);
        final Process process = new ProcessBuilder(split(commandLine)).directory(workingDirectory)
                .redirectErrorStream(true).start();
        final Deque<String> lastLines = new ArrayDeque<String>(FAILURE_OUTPUT_LINES);
        try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(),
                Charset.defaultCharset()))) {
            String line;
            while ((line = output.readLine()) != null) {
                LOGGER.info(line);
                if (lastLines.size() == FAILURE_OUTPUT_LINES) {
                    lastLines.removeFirst();
                }
                lastLines.addLast(line);
            }
            final int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new IOException("Command '" + commandLine + "' failed with exit code " + exitCode
                        + (lastLines.isEmpty() ? "" : ":\n" + String.join("\n", lastLines)));
            }
        }
        finally {
            process.destroy();
        }
    }

    /**
     * Tells whether a command can be run: a path to an executable file, or the name of an
     * executable file in one of the folders of the <code>PATH</code> environment variable.
     * 
     * @param command the command name or path
     * @return <code>true</code> if the command is found
     */
    public static boolean commandExists(final String command) {
        if (command.contains(File.separator)) {
            return new File(command).canExecute();
        }
        final String path = System.getenv("PATH");
        if (path != null) {
            for (String folder : path.split(File.pathSeparator)) {
                final File file = new File(folder.isEmpty() ? "." : folder, command);
                if (file.isFile() && file.canExecute()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts a command and hands over its standard output; its standard error is discarded. The
     * caller reads the output while the command runs.
     * 
     * @param commandLine the command line
     * @param workingDirectory the directory the command runs in
     * @return the standard output of the command
     * @throws IOException if the command cannot be started
     */
    public static InputStream processOutput(final String commandLine, final File workingDirectory)
            throws IOException {
        LOGGER.debug("Running '{}' in {}", commandLine, workingDirectory);
        return new ProcessBuilder(split(commandLine)).directory(workingDirectory)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start().getInputStream();
    }

    /**
     * Splits a command line on white space.
     * 
     * @return the program and its arguments
     */
    private static List<String> split(final String commandLine) {
        return Arrays.asList(commandLine.trim().split("\\s+"));
    }
}
