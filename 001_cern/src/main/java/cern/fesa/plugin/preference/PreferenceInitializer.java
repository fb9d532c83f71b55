/*
 * Writes the default value of each preference into the default scope of the node "fesa.plugin.ui",
 * covering logging, framework resources, build, editor and lab options. Eclipse calls it through
 * its preference-initializer mechanism; a value set here applies only where the user has stored
 * nothing for that key.
 */
package cern.fesa.plugin.preference;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * <code>PreferenceInitializer</code> gives each preference of the plug-in that the code reads its default value.
 * 
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

    @Override
    public void initializeDefaultPreferences() {
	// The default scope holds fallbacks only and is not saved with the user's settings, so it is
	// filled each time this runs.
	IEclipsePreferences prefs = DefaultScope.INSTANCE.getNode("fesa.plugin.ui");

	// Logging
	prefs.putInt("fesaLog.level", 2); // INFO
	prefs.put("fesaLog.directory", LoggingPreferencePage.DEFAULT_LOG_DIRECTORY);

	// Framework resources
	prefs.putBoolean("IS_LOCAL_RESOURCES", false);
	// An empty path means no local resources, in line with the false default of
	// IS_LOCAL_RESOURCES; FrameworkPreferencePage also treats an empty path as no local location.
	prefs.put("fesaResources", "");
	prefs.putBoolean("fesaReloadResources", false);

	// Build: make -j<threads>
	prefs.putInt("NB_BUILD_THREADS", 2);

	// Editors
	prefs.putBoolean("VALIDATE_ON_OPEN", true);
	prefs.putBoolean("VALIDATE_ON_SAVE", true);
	prefs.putBoolean("SHOW_GENERATED", false);
	prefs.putBoolean("DISPLAY_DOCUMENTATION", true);
	prefs.putBoolean("DOCUMENTATION_TO_FRONT", false);
	// Each editor colour is stored as three separate integer components.
	prefs.putInt("XML_EDITOR_COLOR_CONTENT_R", 0);
	prefs.putInt("XML_EDITOR_COLOR_CONTENT_G", 0);
	prefs.putInt("XML_EDITOR_COLOR_CONTENT_B", 128);
	prefs.putInt("XML_EDITOR_COLOR_EDITABLE_R", 0);
	prefs.putInt("XML_EDITOR_COLOR_EDITABLE_G", 128);
	prefs.putInt("XML_EDITOR_COLOR_EDITABLE_B", 0);

	// Lab: installation and other options
	prefs.putBoolean("DONT_CHECK_REPOSITORY", false);
	prefs.putBoolean("DONT_GENERATE_SOURCES", false);
	prefs.putBoolean("DONT_COMPILE_SOURCES", false);
	prefs.putBoolean("EXPORT_TO_DATABASE", false);
	// INSTALL_GROUP repeats the group given with -g in this command; they are separate
	// preferences, so changing one does not change the other.
	prefs.put("INSTALL_COMMAND", "install -m 664 -g fesa");
	prefs.put("INSTALL_GROUP", "fesa");
	prefs.putBoolean("ALLOW_INVALID_CLASS_TEMPLATES", false);
	prefs.putBoolean("FORMAT_DESIGN_DOCUMENTS_ON_SAVE", false);
    }
}
