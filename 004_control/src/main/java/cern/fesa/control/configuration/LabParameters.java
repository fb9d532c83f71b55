package cern.fesa.control.configuration;

/**
 * LAB settings that the plug-in's preferences set when it starts (Activator) and that the lab's release and
 * installation read.
 */
public final class LabParameters {

    /** Release without checking that the project is committed in the repository */
    public static boolean DONT_CHECK_REPOSITORY;

    /** Release without generating the sources again */
    public static boolean DONT_GENERATE_SOURCES;

    /** Release without compiling the sources again */
    public static boolean DONT_COMPILE_SOURCES;

    /** Export the released documents to the configuration database */
    public static boolean EXPORT_TO_DATABASE;

    /** The command that installs the released files, null for the default one */
    public static String INSTALL_COMMAND;

    /** The group that owns the installed files */
    public static String INSTALL_GROUP;

    /** Accept class templates that are not valid */
    public static boolean ALLOW_INVALID_CLASS_TEMPLATES;

    /** Format the design documents when they are saved */
    public static boolean FORMAT_DESIGN_DOCUMENTS_ON_SAVE;

    private LabParameters() {
    }
}
