package cern.fesa.utils.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a tool helper for file related tasks.
 * 
 */
public final class FileUtils {

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);

    /** Extensions of the C++ source files */
    private static final String[] CPP_EXTENSIONS = { ".h", ".hpp", ".cpp", ".cc" };

    /** Extension given to the obsolete source files */
    private static final String OBSOLETE_EXTENSION = ".obsolete";

    private FileUtils() {
    }

    /**
     * Copies a file, replacing the destination if it exists.
     * 
     * @param source the file to copy
     * @param destination the copy
     * @throws IOException if the file cannot be copied
     */
    public static void copy(final File source, final File destination) throws IOException {
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Deletes a file, or a folder with all its content. Symbolic links are deleted, not followed.
     * Nothing is done if the file does not exist.
     * 
     * @param file the file or folder to delete
     * @throws IOException if something cannot be deleted
     */
    public static void delete(final File file) throws IOException {
        final Path path = file.toPath();
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult visitFile(final Path visited, final BasicFileAttributes attributes)
                    throws IOException {
                Files.delete(visited);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(final Path directory, final IOException e) throws IOException {
                if (e != null) {
                    throw e;
                }
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Deletes the content of a folder and keeps the folder. Nothing is done if the folder does not
     * exist.
     * 
     * @param folder the folder to empty
     * @param deleteHidden whether hidden entries (whose name starts with a dot, such as version
     *            control or IDE project files) are deleted too; they are kept if <code>false</code>
     * @throws IOException if something cannot be deleted
     */
    public static void deleteFolderContent(final File folder, final boolean deleteHidden) throws IOException {
        final File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (deleteHidden || !child.getName().startsWith(".")) {
                delete(child);
            }
        }
    }

    /**
     * Lists the C++ sources (headers and implementation files) directly in a folder.
     * 
     * @param folder the folder to look into
     * @return a modifiable set of the sources, empty if the folder does not exist
     */
    public static Set<File> listCppSources(final File folder) {
        final Set<File> sources = new TreeSet<File>();
        for (File file : listFiles(folder)) {
            for (String extension : CPP_EXTENSIONS) {
                if (file.getName().endsWith(extension)) {
                    sources.add(file);
                    break;
                }
            }
        }
        return sources;
    }

    /**
     * Lists the folders directly in a folder.
     * 
     * @param folder the folder to look into
     * @return a modifiable set of the sub-folders, empty if the folder does not exist
     */
    public static Set<File> listDirectories(final File folder) {
        final Set<File> directories = new TreeSet<File>();
        final File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    directories.add(child);
                }
            }
        }
        return directories;
    }

    /**
     * Lists the regular files directly in a folder.
     * 
     * @param folder the folder to look into
     * @return a modifiable set of the files, empty if the folder does not exist
     */
    public static Set<File> listFiles(final File folder) {
        final Set<File> files = new TreeSet<File>();
        final File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    files.add(child);
                }
            }
        }
        return files;
    }

    /**
     * Marks source files as obsolete by adding the extension <code>.obsolete</code> to their name,
     * which keeps their content for the user but takes them out of the build. A file that cannot be
     * renamed is reported in the log.
     * 
     * @param files the obsolete files
     */
    public static void markObsolete(final Set<File> files) {
        for (File file : files) {
            final File obsolete = new File(file.getPath() + OBSOLETE_EXTENSION);
            try {
                Files.move(file.toPath(), obsolete.toPath(), StandardCopyOption.REPLACE_EXISTING);
                LOGGER.warn("{} is obsolete, renamed to {}", file.getPath(), obsolete.getName());
            }
            catch (IOException e) {
                LOGGER.error("Could not mark {} as obsolete: {}", file.getPath(), e.getMessage());
            }
        }
    }

    /**
     * Reads the whole content of a text file (UTF-8).
     * 
     * @param file the file to read
     * @return the content of the file
     * @throws IOException if the file cannot be read
     */
    public static String readFile(final File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Writes a text file (UTF-8), replacing its content if it exists.
     * 
     * @param file the file to write
     * @param content the content of the file
     * @throws IOException if the file cannot be written
     */
    public static void writeFile(final File file, final String content) throws IOException {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
