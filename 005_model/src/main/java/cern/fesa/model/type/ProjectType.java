package cern.fesa.model.type;

/**
 * The kinds of FESA project.
 * 
 */
public enum ProjectType {
    /** A project holding a design class */
    CLASS_PROJECT,
    /** A project holding a deploy unit and its instances */
    DEPLOY_UNIT_PROJECT
}
