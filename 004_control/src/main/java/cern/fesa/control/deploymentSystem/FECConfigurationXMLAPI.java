package cern.fesa.control.deploymentSystem;

import cern.fesa.control.deploymentSystem.helpers.FESAversions;
import cern.fesa.control.deploymentSystem.helpers.Misc;
import cern.fesa.control.deploymentSystem.helpers.OSImage;
import cern.fesa.control.deploymentSystem.helpers.TimingVersions;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the deployment system's catalogue of what a FEC can be configured with: the OS images, the FESA versions,
 * the timing library versions and the other options (user comfort), each with the file that a FEC's configuration
 * links to. The catalogue is the lab's configuration file FECConfiguration.xml, found by the {@link ResourceLocator}:
 * 
 * <pre>
 * &lt;fec-configuration&gt;
 *   &lt;os-image name="" link-name="" script="" description=""/&gt;
 *   &lt;fesa-version version="" script-dev="" script-pro="" state-dev="development" state-pro="production"
 *                 script-dev-noRT="" script-pro-noRT=""/&gt;
 *   &lt;timing-version version="" script="" firmware="" description=""/&gt;
 *   &lt;misc name="userComfort" value="true" script="" link-name="" description=""/&gt;
 * &lt;/fec-configuration&gt;
 * </pre>
 * 
 * An unreadable catalogue gives empty lists.
 */
public class FECConfigurationXMLAPI {

	private static final Logger LOGGER = LoggerFactory.getLogger(FECConfigurationXMLAPI.class);

	private final static String CATALOGUE_FILE = "FECConfiguration.xml";

	private final static String OSIMAGE_TAG = "os-image";
	private final static String FESA_VERSION_TAG = "fesa-version";
	private final static String TIMING_VERSION_TAG = "timing-version";
	private final static String MISC_TAG = "misc";

	public static List<OSImage> getOSImages() {
		List<OSImage> osImages = new ArrayList<OSImage>();
		for (Element e : getEntries(OSIMAGE_TAG)) {
			osImages.add(new OSImage(e.getAttribute("name"), e.getAttribute("link-name"), e.getAttribute("script"),
					e.getAttribute("description")));
		}
		return osImages;
	}

	public static List<FESAversions> getFESAVersions() {
		List<FESAversions> fesaVersions = new ArrayList<FESAversions>();
		for (Element e : getEntries(FESA_VERSION_TAG)) {
			fesaVersions.add(new FESAversions(e.getAttribute("version"), e.getAttribute("script-dev"),
					e.getAttribute("script-pro"), e.getAttribute("state-dev"), e.getAttribute("state-pro"),
					e.getAttribute("script-dev-noRT"), e.getAttribute("script-pro-noRT")));
		}
		return fesaVersions;
	}

	public static List<TimingVersions> getTimingVersions() {
		List<TimingVersions> timingVersions = new ArrayList<TimingVersions>();
		for (Element e : getEntries(TIMING_VERSION_TAG)) {
			timingVersions.add(new TimingVersions(e.getAttribute("version"), e.getAttribute("script"),
					e.getAttribute("firmware"), e.getAttribute("description")));
		}
		return timingVersions;
	}

	public static List<Misc> getMiscItems() {
		List<Misc> miscItems = new ArrayList<Misc>();
		for (Element e : getEntries(MISC_TAG)) {
			miscItems.add(new Misc(e.getAttribute("name"), Boolean.parseBoolean(e.getAttribute("value")),
					e.getAttribute("script"), e.getAttribute("link-name"), e.getAttribute("description")));
		}
		return miscItems;
	}

	/**
	 * Get the catalogue's entries of a kind.
	 */
	private static List<Element> getEntries(String tag) {
		List<Element> entries = new ArrayList<Element>();
		try {
			File catalogue = ServiceLocator.getService(ResourceLocator.class).getConfigurationResource(CATALOGUE_FILE);
			Document d = XmlUtils.buildDocument(catalogue);
			NodeList nodes = d.getDocumentElement().getElementsByTagName(tag);
			for (int i = 0; i < nodes.getLength(); i++) {
				entries.add((Element) nodes.item(i));
			}
		} catch (Exception e) {
			LOGGER.error("DS: FEC configuration catalogue {} not read: {}", CATALOGUE_FILE, e.getMessage());
		}
		return entries;
	}
}
