/*
 * Stand-in for the XSConfiguration of the jlibs fork that the FESA tooling uses (not published): the options of an
 * XSPromoter, which hands them on to the served jlibs XSInstance.
 */
package jlibs.xml.xsd;

/**
 * Options of the generation of a sample document from a schema.
 */
public class XSConfiguration {
    public boolean showContentModel;
    public boolean generateFixedAttributes;
    public boolean generateOptionalAttributes;
    public boolean generateOptionalElements;
    /** Not handed on: XSInstance's sample values are used */
    public boolean randomizeValues;
    public int minimumElementsGenerated;
    public int maximumElementsGenerated;
    public int minimumListItemsGenerated;
    public int maximumListItemsGenerated;
}
