/*
 * Base for commands that open FESA files related to a selected one in an editor. With a launch
 * string parameter, execute decodes it into an OpenParam and asks the subclass for a single file.
 * Without that parameter, it asks the subclass for all files related to the first selected FESA
 * file. Every file found is opened with the subclass's file type.
 */
package cern.fesa.plugin.handler;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.plugin.core.PluginUtils;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OpenBaseHandler extends BaseHandler implements IHandler {
    private static final Logger LOGGER = LoggerFactory
	    .getLogger(OpenBaseHandler.class);

    /**
     * Three names packed into one string and joined by the platform file separator, e.g. on Unix
     * targetName A, sourceName B and parentName C give A/B/C.
     */
    public static class OpenParam {
	public String targetName;
	public String sourceName;
	public String parentName;

	public OpenParam(String targetName, String sourceName, String parentName) {
	    this.targetName = targetName;
	    this.sourceName = sourceName;
	    this.parentName = parentName;
	}

	@Override
	public String toString() {
	    return targetName + File.separator + sourceName + File.separator
		    + parentName;
	}

	/**
	 * Splits at the first two separators and keeps everything after the second as parentName, so
	 * A/B/C/D gives parent C/D. A string with fewer than two separators throws. targetName and
	 * sourceName must not contain the separator, or the round trip through toString breaks.
	 */
	public static OpenParam fromString(String str) throws FesaException {
	    int sep1 = str.indexOf(File.separatorChar);
	    if (sep1 == -1) {
		throw new FesaException("Invalid OpenParam: " + str);
	    }
	    int sep2 = str.indexOf(File.separatorChar, sep1 + 1);
	    if (sep2 == -1) {
		throw new FesaException("Invalid OpenParam: " + str);
	    }
	    return new OpenParam(str.substring(0, sep1),
		    str.substring(sep1 + 1, sep2), str.substring(sep2 + 1));
	}

    }

    protected abstract FileType getFileType();

    protected abstract String getEventKey();

    protected abstract Set<IFile> getRelatedFiles(IFile mainFile);

    protected abstract IFile getRelatedFile(OpenParam param);

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
	System.out.println(this.getEventKey());
	System.out.println(event.getParameters());
	// The parameter key comes from the subclass, so each handler reads only its own launch string.
	String launchString = (String) event.getParameters().get(this.getEventKey());
	if (launchString == null) {
	    // no launch string, try find related files
	    List<IFile> files = this.retrieveFesaFiles(event);
	    if (files.size() == 0) {
		return null;
	    }
	    Set<IFile> relatedFiles = this.getRelatedFiles(files.get(0));
	    if (relatedFiles != null) {
		for (IFile iFile : relatedFiles) {
		    PluginUtils.openInEditor(iFile, this.getFileType());
		}
		return null;
	    }
	} else {
	    try {
		OpenParam openParam = OpenParam.fromString(launchString);
		IFile file = this.getRelatedFile(openParam);
		if (file != null) {
		    PluginUtils.openInEditor(file, this.getFileType());
		}
	    } catch (FesaException e) {
		LOGGER.error("Error getting related file", e);
	    }
	}
	return null;
    }
}
