package cern.fesa.control.deploymentSystem;

/**
 * A deploy unit as the deployment system's info file (db_structure.xml) records it.
 */
public class DSDeployUnit {

	private final String name;
	private final String version;
	private final String state;
	private final int id;
	private final String timestamp;

	/**
	 * @param name the deploy unit's name
	 * @param version its version
	 * @param state its state (development, production or inUse)
	 * @param id its id in the info file, -1 if not known
	 * @param timestamp the time of its release (yyyyMMdd_HHmmss)
	 */
	public DSDeployUnit(String name, String version, String state, int id, String timestamp) {
		this.name = name;
		this.version = version;
		this.state = state;
		this.id = id;
		this.timestamp = timestamp;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getState() {
		return state;
	}

	public int getId() {
		return id;
	}

	public String getTimestamp() {
		return timestamp;
	}
}
