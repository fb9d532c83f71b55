package cern.fesa.plugin.editor.internal;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.editor.FesaEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Gives the rows of the multi-instance table: the device instances of a class in the first instance file
 * (DeviceData*.instance) of each FEC directory of a deploy unit's test directory.
 *
 * <p>The document of an instance file that is open in a FESA editor is the editor's, so that the table and the
 * editor change the same nodes; the other files are read, and their rows are written back by
 * {@link DeviceInstanceUtil#persistAllChanges(String, List)}.
 */
public class FesaMultiInstanceTableModelProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(FesaMultiInstanceTableModelProvider.class);

	/** The test directory of the deploy unit, holding one directory per FEC. */
	private final String testDirectory;

	/**
	 * @param testDirectory the test directory of the deploy unit
	 */
	public FesaMultiInstanceTableModelProvider(String testDirectory) {
		this.testDirectory = testDirectory;
	}

	/**
	 * @param className name of a class of the deploy unit; null gives no rows
	 * @return the device instances of the class, by FEC directory
	 */
	public List<DeviceInstance> getModel(String className) {
		List<DeviceInstance> model = new ArrayList<DeviceInstance>();
		if (className == null) {
			return model;
		}
		for (File fecDirectory : PluginUtils.findFECDirectories(testDirectory)) {
			List<File> instances = PluginUtils.findInstanceFiles(fecDirectory);
			if (instances.isEmpty()) {
				continue;
			}
			File instance = instances.get(0);
			try {
				FesaDocument fesaDocument = new FesaDocument(instance);
				Document document = getOpenedDocument(instance);
				if (document == null) {
					FesaEntity entity = fesaDocument.read();
					document = entity.getXmlDocument();
				}
				boolean valid = DeviceInstanceUtil.checkDocumentValidity(fesaDocument);
				InstantiationClass instantiation = new InstantiationClass(document);
				List<Element> devices = instantiation.getElements(InstantiationClass.XPATH_CLASSES + "/" + className
						+ "/" + InstantiationClass.DEVICE_INSTANCE_TAG);
				for (Element device : devices) {
					DeviceInstance deviceInstance = new DeviceInstance(device, fecDirectory.getName(),
							instance.getAbsolutePath());
					deviceInstance.setValidFlag(valid);
					model.add(deviceInstance);
				}
			} catch (Exception e) {
				LOGGER.error("Could not read the device instances of {}: {}", instance, e.getMessage());
			}
		}
		return model;
	}

	/**
	 * @param instance an instance file
	 * @return the document of the FESA editor open on the file, or null if none is (or no workbench runs)
	 */
	private static Document getOpenedDocument(File instance) throws Exception {
		if (!PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		IFile file = PluginUtils.getIFile(instance);
		FesaEditor editor = file == null ? null : FesaEditor.getOpenedEditor(file);
		FesaEntity entity = editor == null ? null : editor.getFesaEntity();
		return entity == null ? null : entity.getXmlDocument();
	}
}
