package cern.fesa.plugin.preference;

import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * <code>LoggingPreferencePage</code> lets the user choose the level of the plug-in's logging and the directory of its
 * log file. The console always gets the log.
 * 
 */
public class LoggingPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
    /** The directory of the log file unless the user chooses another */
    public static final String DEFAULT_LOG_DIRECTORY = new File(System.getProperty("user.home"), ".fesa"
	    + File.separator + "log").getPath();

    private static final String LOG_FILE = "fesa.log";
    private static final String FILE_APPENDER = "fesaLogFile";
    /**
     * The stored preference is an index into this array, so reordering it changes the meaning of
     * saved levels.
     */
    private static final Level[] LEVELS = { Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR };
    private static final Logger LOGGER = Logger.getLogger(LoggingPreferencePage.class);

    public LoggingPreferencePage() {
	super(GRID);
    }

    public void init(IWorkbench workbench) {
	// Same preference node as the bundle's symbolic name.
	setPreferenceStore(new ScopedPreferenceStore(InstanceScope.INSTANCE, "fesa.plugin.ui"));
	setDescription(Messages.get(Message.LOGGING_PREFERENCE_PAGE_DESCRIPTION));
    }

    @Override
    protected void createFieldEditors() {
	String[][] levels = new String[LEVELS.length][];
	for (int i = 0; i < LEVELS.length; i++) {
	    // Each entry is a label and its index as text, e.g. {"DEBUG", "1"}.
	    levels[i] = new String[] { LEVELS[i].toString(), String.valueOf(i) };
	}
	addField(new ComboFieldEditor("fesaLog.level", Messages.get(Message.LOG_LEVEL), levels, getFieldEditorParent()));
	addField(new DirectoryFieldEditor("fesaLog.directory", Messages.get(Message.LOG_DIRECTORY),
		getFieldEditorParent()));
    }

    /**
     * Stores the preferences and applies them to the logging.
     */
    @Override
    public boolean performOk() {
	// Stored first, so the values read below are the saved ones. The result is returned even if
	// the log directory cannot be used.
	boolean ok = super.performOk();
	Logger root = Logger.getRootLogger();
	root.setLevel(getLevel(getPreferenceStore().getInt("fesaLog.level")));
	configureLogDirectory(root, new File(getPreferenceStore().getString("fesaLog.directory")));
	return ok;
    }

    /**
     * Gets a log level from its index, as the preference "fesaLog.level" holds it.
     * 
     * @param index the index of the level: 0 for TRACE up to 4 for ERROR
     * @return the level, INFO for an unknown index
     */
    public static Level getLevel(int index) {
	// An index out of range, such as 7 or -1, falls back to INFO.
	return index >= 0 && index < LEVELS.length ? LEVELS[index] : Level.INFO;
    }

    /**
     * Writes the log to the file fesa.log of a directory, instead of the directory it was written to.
     * 
     * @param root the root logger
     * @param directory the log directory, created if need be
     */
    public static void configureLogDirectory(Logger root, File directory) {
	// The result is not checked; an unusable directory shows up as the IOException below.
	directory.mkdirs();
	Appender previous = root.getAppender(FILE_APPENDER);
	try {
	    // The new appender is opened before the old one is removed. If the file cannot be opened,
	    // logging goes on to the old file. Appending keeps earlier content.
	    FileAppender appender = new FileAppender(new PatternLayout("%d %-5p %c{1}: %m%n"), new File(directory,
		    LOG_FILE).getPath(), true);
	    appender.setName(FILE_APPENDER);
	    if (previous != null) {
		root.removeAppender(previous);
		previous.close();
	    }
	    root.addAppender(appender);
	    // Records the directory now in use.
	    System.setProperty("fesaLog.directory", directory.getAbsolutePath());
	} catch (IOException e) {
	    LOGGER.error("Cannot write the log to " + directory + ": " + e.getMessage());
	}
    }
}
