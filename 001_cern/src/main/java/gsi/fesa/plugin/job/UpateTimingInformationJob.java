/*
 * A background validation job that aligns the timing data of device instances in instantiation
 * files with a device database. For each valid file it picks the development or production
 * database from the deploy unit state. It then asks that database for each device's accelerator,
 * accelerator zone and timing domain, and overwrites any differing value attribute in the device's
 * matching elements. The XML is written back only when some value changed, and the project is
 * refreshed afterwards. Exceptions for a whole file go to the inherited failures map, while
 * exceptions for a single device are only logged as warnings.
 */
package gsi.fesa.plugin.job;

import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.internal.DeviceInstanceUtil;
import cern.fesa.plugin.job.ValidationJob;

import de.gsi.cs.co.fe.dbaccess.client.DBEnvironment;
import de.gsi.cs.co.fe.dbaccess.client.FESADeviceService;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpateTimingInformationJob extends ValidationJob {
    /** The slf logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(UpateTimingInformationJob.class);

    /** The job name */
    private static final String JOB_NAME = "FESA timing configuration update job";

    public UpateTimingInformationJob(List<IFile> fesaFiles) {
	super(JOB_NAME, fesaFiles);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
	try {
	    String syncMessage = "Update timing information in instance.";
	    monitor.beginTask(syncMessage, fesaFiles.size() * 2);
	    for (IFile f : fesaFiles) {
		String fileName = f.getName();
		try {
		    FesaDocument d = new FesaDocument(f.getLocationURI());
		    // Validation comes before reading the entity and takes WORK_UNIT of progress through
		    // its sub-monitor.
		    if (isValid(f, d, new SubProgressMonitor(monitor, WORK_UNIT))) {
			monitor.subTask(syncMessage + " " + fileName);
			FesaEntity entity = d.read();

			// Valid files of other entity kinds are left unchanged, but their project is still
			// refreshed.
			if (entity instanceof InstantiationClass) {
			    InstantiationClass instance = (InstantiationClass) entity;
			    // Set by any changed attribute on any device; it decides whether the file is
			    // written once, after all devices.
			    boolean someThingWasUpdated = false;
			    
			    // get instance state to determine which database to use
			    String state = LabUtils.determineFESADUState(d);
			    FESADeviceService dbClient = null;
			    // Only 'development' maps to DEV, and only 'operational' or 'inUse' map to PRO.
			    // Any other state throws, so the whole file is recorded as a failure before any
			    // device is touched.
			    if (state.equals("development")) {
				// development -> use dev database
				LOGGER.info("Search for timing configuration information in DEV database");
				dbClient = FESADeviceService.getInstance(new DBEnvironment(DBEnvironment.DBENV.DEV));
			    } else if (state.equals("operational") || state.equals("inUse")) {
				// operational or in use -> use pro database
				LOGGER.info("Search for timing configuration information in PRO database");
				dbClient = FESADeviceService.getInstance(new DBEnvironment(DBEnvironment.DBENV.PRO));
			    } else {
				throw new FesaException("No device database for the deploy unit's state " + state);
			    }

			    List<Element> devices = instance.getAllDeviceElements();
			    for (Element deviceElement : devices) {
				// The device's name attribute is the key for all three database lookups.
				String deviceName = deviceElement.getAttributeNode("name").getValue();
				LOGGER.info("Check timing domain of device instance {}.", deviceName);
				try {
				    // All three values are fetched before any node changes, so a failed lookup
				    // leaves this device untouched and the loop moves to the next device.
				    String newAcceleratorZone = dbClient.getFesaDeviceAcceleratorZone(deviceName);
				    String newTimingDomain = dbClient.getFesaDeviceTimingdomain(deviceName);
				    String newAccelerator = dbClient.getFesaDeviceAccelerator(deviceName);

				    // getElementsByTagName searches all descendants, so every nested accelerator
				    // element is updated through its value attribute.
				    NodeList acc = deviceElement.getElementsByTagName("accelerator");
				    for (int i = 0; i < acc.getLength(); i++) {
					Node acceleratorNode = acc.item(i).getAttributes().getNamedItem("value");
					String accelerator = acceleratorNode.getNodeValue();
					LOGGER.trace("Device {}: old accelerator: {}, new accelerator: {}", deviceName, accelerator, newAccelerator);
					// Plain string comparison: old 'A' and new 'B' rewrite the attribute and mark
					// the file as changed, while equal strings leave it alone.
					if (!accelerator.equals(newAccelerator)) {
					    acceleratorNode.setNodeValue(newAccelerator);
					    LOGGER.info("Device {}: accelerator {} updated to {}", deviceName, accelerator, newAccelerator);
					    someThingWasUpdated = true;
					}
				    }

				    // The same compare-and-replace as for accelerator, applied to acceleratorZone
				    // elements.
				    NodeList accZ = deviceElement.getElementsByTagName("acceleratorZone");
				    for (int i = 0; i < accZ.getLength(); i++) {
					Node acceleratorZoneNode = accZ.item(i).getAttributes().getNamedItem("value");
					String acceleratorZone = acceleratorZoneNode.getNodeValue();
					LOGGER.trace("Device {}: old accelerator zone: {}, new accelerator zone: {}", deviceName, acceleratorZone, newAcceleratorZone);
					if (!acceleratorZone.equals(newAcceleratorZone)) {
					    acceleratorZoneNode.setNodeValue(newAcceleratorZone);
					    LOGGER.info("Device {}: accelerator zone {} updated to {}", deviceName, acceleratorZone, newAcceleratorZone);
					    someThingWasUpdated = true;
					}
				    }

				    // The same compare-and-replace again, applied to timingDomain elements.
				    NodeList td = deviceElement.getElementsByTagName("timingDomain");
				    for (int i = 0; i < td.getLength(); i++) {
					Node timingDomainNode = td.item(i).getAttributes().getNamedItem("value");
					String timingDomain = timingDomainNode.getNodeValue();
					LOGGER.trace("Device {}: old timing domain: {}, new timing domain: {}", deviceName, timingDomain, newTimingDomain);
					if (!timingDomain.equals(newTimingDomain)) {
					    timingDomainNode.setNodeValue(newTimingDomain);
					    LOGGER.info("Device {}: timing domain {} updated to {}", deviceName, timingDomain, newTimingDomain);
					    someThingWasUpdated = true;
					}
				    }
				} catch (Exception e) {
				    LOGGER.warn(e.getMessage());
				}
			    }
			    if (someThingWasUpdated) {
				Document document = instance.getXmlDocument();
				// Writes the entity's DOM document straight to the file's location on disk, which
				// is why the project is refreshed below.
				DeviceInstanceUtil.persist(document, f.getLocation().toFile());
				LOGGER.info("Update of timing configuration was necessary. See above.");
			    } else {
				LOGGER.info("No update of timing configuration necessary. Nothing done.");
			    }
			}
			f.getProject().refreshLocal(IProject.DEPTH_INFINITE, null);

		    } else {
			failures.put(f, invalidDocumentException(f));
		    }

		} catch (Exception e) {
		    failures.put(f, e);
		}
		// Reached for every file, valid or not, so the progress total of twice the file count is
		// spent evenly.
		monitor.worked(WORK_UNIT);
	    }

	    return computeReturnStatus();

	} finally {
	    monitor.done();
	}
    }

    @Override
    protected ISchedulingRule createJobRule() {
	return fesaProjectRule();
    }
}
