/*
 * Compile stand-in for CDT (org.eclipse.cdt), the C/C++ tooling of the IDE, which is not available here:
 * a holder of options, with the members the plug-in calls.
 */
package org.eclipse.cdt.managedbuilder.core;

/**
 * A build object that holds options.
 */
public interface IHoldsOptions extends IBuildObject {

    /**
     * @param superClass the option the new one inherits from
     * @param id the id of the new option
     * @param name the name of the new option
     * @param isExtensionElement whether it is defined by an extension
     * @return the new option
     */
    IOption createOption(IOption superClass, String id, String name, boolean isExtensionElement);

    /**
     * @param id the id of an option or of one it inherits from
     * @return the option, or <code>null</code>
     */
    IOption getOptionBySuperClassId(String id);
}
