package cern.fesa.plugin.core;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Exposes UI preferences (icons, sizes, etc) used in views, editors and dialogs.
 * 
 *
 */
public interface UIPreferences {
    // icons
    /** An small image representing 'The Fesa way'. */
    ImageDescriptor FESA = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/fesa_small.png");
    /** Error image. */
    ImageDescriptor ERROR = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_ERROR_TSK);
    /** Warning image. */
    ImageDescriptor WARNING = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_WARN_TSK);
    /** Information image. */
    ImageDescriptor INFO = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_INFO_TSK);
    
    /** A Valid document image. */
    ImageDescriptor VALID_DOC = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/ok.png");
    /** A Warning image. */
    ImageDescriptor WARNING_DOC = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/warning.png");
    /** A invalid document image. */
    ImageDescriptor INVALID_DOC = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/error.png");
    
    /** Icon used for adding new properties. **/
    ImageDescriptor INSERT_PROPERTY = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/property.png");
    /** Icon used for adding new real-time activity. */
    ImageDescriptor INSERT_RT = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/rt.png");
    /** Icon used for adding new subset definition. */
    ImageDescriptor INSERT_SUBSETDEFINITION = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui",
            "icons/createsubsetdefinition.png");
     
    // sizes (relative to context)
    /** Default margin */
    int MARGIN = 20;
    /** Maximum dialog width */
    int MAX_DIALOG_WIDTH = 640;
    /** Maximum dialog height */
    int MAX_DIALOG_HIGHT = 400;
}
