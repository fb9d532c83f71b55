package cern.fesa.model.type;

/**
 * The kinds of FESA document file, each opened in its own editor.
 * 
 */
public enum FileType {
    /** A design class file (.design) */
    CLASS_FILE,
    /** A deploy unit file (.deploy) */
    DEPLOY_UNIT_FILE,
    /** An instantiation file (.instance) */
    INSTANCE_FILE
}
