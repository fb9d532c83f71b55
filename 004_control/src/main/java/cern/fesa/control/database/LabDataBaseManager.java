/*
 * Exports FESA documents (instances, class designs, deploy units and their subset variants) to a
 * FESA3 database, choosing the production service or a configurable development service from the
 * document's state. Each export call first fetches both service handles from
 * FesaDataManagementClient, then checks whether the referenced class design declares subset
 * interfaces. If it does, a version-specific Synchronizer writes subset files, and each one is fed
 * back through the same export methods; otherwise the document's raw XML is inserted directly.
 * Operational or inUse documents go to production only when their FESA version is at least 4.2.0,
 * development documents go to the environment chosen by setDbEnvironment, and a DEV document
 * version stops the direct export with a FesaException.
 */
package cern.fesa.control.database;

import cern.configdb.fesa.FesaDataManagementService;
import cern.configdb.fesa.client.FesaDataManagementClient;
import cern.configdb.fesa.client.FesaDataManagementClient.DbEnvironment;
import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Lab-specific implementation of {@link DataBaseManager} exporting FESA
 * documents to the FESA3 database.
 * 
 */
public class LabDataBaseManager implements DataBaseManager, InitializingBean {

	/**
	 * Shared by all instances; export failures are logged here before being rethrown as
	 * FesaException.
	 */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(LabDataBaseManager.class);

	/**
	 * Target for development-state exports; it stays TEST_GSI unless setDbEnvironment picks
	 * another environment.
	 */
	private DbEnvironment dbEnvironment = DbEnvironment.TEST_GSI;

	private CredentialProvider credentialProvider;

	/**
	 * Insert mode passed with every instantiation-unit insert; class-design and deployment inserts
	 * receive the CPU string in that position instead.
	 */
	private static final String MODE = "NORMAL";

	/**
	 * Reassigned from FesaDataManagementClient at the start of each export call using
	 * dbEnvironment, so it holds nothing until the first export runs.
	 */
	private FesaDataManagementService dataManagementServiceDev;

	/**
	 * Also reassigned on each export call, but always for PRO_GSI, whatever dbEnvironment is set
	 * to.
	 */
	private FesaDataManagementService dataManagementServicePro;

	/**
	 * Attribute name read from each device-instance element when counting device states.
	 */
	private static final String STATE = "state";

	/**
	 * Absolute path matching device-instance elements under any child of classes, so instances of
	 * every class in the unit are counted.
	 */
	private static final String XPATH_DEV_INSTANCE = "/instantiation-unit/classes/*/device-instance";

	/**
	 * The server name read here is only used for logging, cut down to the part after its last dot.
	 */
	private static final String XPATH_SERVER_NAME = "instantiation-unit/information/server-name";

	/**
	 * The deploy-unit name read here locates the unit's .deploy file inside the instance's
	 * project.
	 */
	private static final String XPATH_DU_NAME = "instantiation-unit/information/deploy-unit-name";

	/**
	 * Any match here means the class design declares at least one subset.
	 */
	private static final String XPATH_SUBSETS = "equipment-model/interface/subset-interfaces/subset";

	/**
	 * Maps an environment name to its DbEnvironment; any unrecognised name, e.g. "PRO", falls back
	 * to TEST_GSI, and a null name throws NullPointerException because Java's switch on a String
	 * rejects null.
	 */
	public void setDbEnvironment(String dbEnvironment) {
		switch (dbEnvironment) {
		case "DEV_GSI":
			this.dbEnvironment = DbEnvironment.DEV_GSI;
			break;
		case "TEST_GSI":
			this.dbEnvironment = DbEnvironment.TEST_GSI;
			break;
		case "TEST_GSI_REMOTE":
			this.dbEnvironment = DbEnvironment.TEST_GSI_REMOTE;
			break;
		case "PRO_GSI":
			this.dbEnvironment = DbEnvironment.PRO_GSI;
			break;
		default:
			this.dbEnvironment = DbEnvironment.TEST_GSI;
			break;
		}
	}

	public void setCredentialProvider(CredentialProvider credentialProvider) {
		this.credentialProvider = credentialProvider;
	}

	// store the FESA instance
	public boolean export(FesaDocument fesaDocument) throws FesaException {

		// Both handles are fetched on every call, so a changed dbEnvironment takes effect on the
		// next export.
		dataManagementServiceDev = FesaDataManagementClient.getInstance(
				dbEnvironment).getDataManagementService();

		dataManagementServicePro = FesaDataManagementClient.getInstance(
				DbEnvironment.PRO_GSI).getDataManagementService();

		// Subsets are defined -> export subsets instead of device
		if (isSubsetDefined(fesaDocument)) {
			// Instances carry no CPU, so an empty string is passed; each generated subset file is
			// exported instead, and the document itself is never inserted.
			generateSubsetsAndExport(fesaDocument, "");
			return true;
		} else { // no subsets defined, normal export

			LOGGER.debug("Exporting {} to FESA3 database",
					fesaDocument.getName());

			// Every exception in this block, including the FesaExceptions thrown below, is wrapped
			// in a new FesaException naming the document, so the specific reason travels as its
			// cause.
			try {

				// Real instance files are recognised by type; generated instance subsets are
				// recognised only by their file extension.
				if (fesaDocument.isInstantiationClass()) {

					FesaEntity entity = fesaDocument.read();

					// A DEV version is refused here, after the subset check, so documents that
					// have subsets are not checked here before their subsets are exported.
					if (!entity.getVersion().isDev()) {

						// Read the FESA instance & send to DB
						String xml = FileUtils.readFile(fesaDocument);

						credentialProvider.getUserName();
						// Determine server name for later logging
						List<Node> nl = entity.getNodes(XPATH_SERVER_NAME);
						// Example: a server name "srv.lab.fec01" gives "fec01"; a name without
						// dots has lastIndexOf -1, so substring(0) keeps it whole, and a missing
						// node leaves an empty string.
						String fecName = "";
						if (nl.size() > 0) {
							fecName = nl.get(0).getTextContent();
							int pos = fecName.lastIndexOf(".");
							fecName = fecName.substring(pos + 1, fecName.length());
						}

						// Determine state of FESA DU
						String state = LabUtils.determineFESADUState(fesaDocument);

						// Any state other than operational, inUse or development inserts nothing
						// and raises no error.
						if ("operational".equals(state) || "inUse".equals(state)) {
							// FESA version of project must be 4.2.0 or above
							if (entity.getFesaVersion().greaterOrEqual(new Version("4.2.0"))) {
								LOGGER.debug("Exporting {} to operational FESA3 database",
									fesaDocument.getName());
								dataManagementServicePro.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);
							} else {
								LOGGER.error("Could not export {} to productive FESA3 database because of wrong FESA3 version. Must be FESA3 4.2.0 or above.",
									fesaDocument.getName());
							}
						} else if ("development".equals(state)) {
							LOGGER.debug("Exporting {} to development FESA3 database",
									fesaDocument.getName());
							dataManagementServiceDev.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);
						}

						LOGGER.info("FESA instance " + fesaDocument.getName() + " for FEC " + fecName + " inserted into DB.");
					} else {
						throw new FesaException("Could not export "
								+ fesaDocument.getName()
								+ " to database because FESA version is DEV");
					}
				}
				else if (fesaDocument.getName().endsWith(".instancesubset")) {

					FesaEntity entity = fesaDocument.read();

					if (!entity.getVersion().isDev()) {

						// Read the FESA instance & send to DB
						String xml = FileUtils.readFile(fesaDocument);

						credentialProvider.getUserName();
						// Determine server name for later logging
						List<Node> nl = entity.getNodes(XPATH_SERVER_NAME);
						String fecName = "";
						if (nl.size() > 0) {
							fecName = nl.get(0).getTextContent();
							int pos = fecName.lastIndexOf(".");
							fecName = fecName.substring(pos + 1, fecName.length());
						}

						// Determine state of FESA DU
						String state = LabUtils.determineFESADUState(fesaDocument);

						if ("operational".equals(state) || "inUse".equals(state)) {
							// FESA version of project must be 4.2.0 or above
							if (entity.getFesaVersion().greaterOrEqual(new Version("4.2.0"))) {
								LOGGER.debug("Exporting {} to operational FESA3 database",
									fesaDocument.getName());
								dataManagementServicePro.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);
							} else {
								LOGGER.error("Could not export {} to productive FESA3 database because of wrong FESA3 version. Must be FESA3 4.2.0 or above.",
									fesaDocument.getName());
							}
						} else if ("development".equals(state)) {
							LOGGER.debug("Exporting {} to development FESA3 database",
									fesaDocument.getName());
							dataManagementServiceDev.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);
						}

						LOGGER.info("Subset FESA instance " + fesaDocument.getName() +
								" for FEC " + fecName + " inserted into DB.");
					}
					else {
						throw new FesaException("Could not export "
								+ fesaDocument.getName()
								+ " to database because FESA version is DEV");
					}

				} else {
					// Documents that are neither instances nor instance subsets are rejected; the
					// outer catch then wraps this exception once more.
					throw new FesaException("Could not export "
							+ fesaDocument.getName()
							+ ". Document is not an instantiation class");
				}

			} catch (Exception e) {
				throw new FesaException("Could not export to database: "
						+ fesaDocument.getName(), e);
			}

			// True means no exception occurred, not that an insert happened; for example, a state
			// outside the known values also reaches here.
			return true;
		}
	}

	// store class design, deploy-Unit or subset
	@Override
	public boolean export(FesaDocument fesaDocument, String cpu)
			throws FesaException {

		// Handles class designs, deploy units and their .subset and .deploysubset files for one
		// CPU; unlike the single-argument export, the DEV check runs before subset detection, so a
		// DEV document with subsets is rejected too.
		LOGGER.debug("Exporting {} for cpu {} to FESA3 database",
				fesaDocument.getName(), cpu);

		FesaEntity entity = fesaDocument.read();

		// A DEV version rejects the document before any service handle is fetched or any subset is
		// generated.
		if (!entity.getVersion().isDev()) {

			dataManagementServiceDev = FesaDataManagementClient.getInstance(
					dbEnvironment).getDataManagementService();

			dataManagementServicePro = FesaDataManagementClient.getInstance(
					DbEnvironment.PRO_GSI).getDataManagementService();

			// Subsets are defined -> export subsets instead of regular class
			if (isSubsetDefined(fesaDocument)) {
				// The CPU is passed on so every generated subset is inserted for the same CPU as
				// its source document.
				generateSubsetsAndExport(fesaDocument, cpu);
				return true;
			} else { // no subsets defined, normal export

				try {

					// The file's raw text is sent, so what is inserted is exactly what is on disk,
					// not a reserialised form of the parsed entity.
					String xml = FileUtils.readFile(fesaDocument);

					credentialProvider.getUserName();

					// Class design: insert for given CPU
					if (fesaDocument.isDesignClass()) {
						DesignClass fesaClass = (DesignClass) entity;
						// The state comes from the design header; operational and inUse share the
						// production path.
						String state = fesaClass.getHeader().getState();

						// An insert failure is wrapped here and then wrapped again by the outer
						// catch, so callers get two layers of FesaException above the service's
						// exception.
						try {
							if ("operational".equals(state) || "inUse".equals(state)) {
								// FESA version of project must be 4.2.0 or above
								if (entity.getFesaVersion().greaterOrEqual(new Version("4.2.0"))) {
									LOGGER.debug("Exporting {} to operational FESA3 database",
											fesaDocument.getName());
									dataManagementServicePro.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
								} else {
									LOGGER.error("Could not export {} to productive FESA3 database because of wrong FESA3 version. Must be FESA3 4.2.0 or above.",
										fesaDocument.getName());
								}
							} else if ("development".equals(state)) {
								LOGGER.debug("Exporting {} to development FESA3 database",
										fesaDocument.getName());
								dataManagementServiceDev.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
							}
						} catch (Exception e) {
							LOGGER.error(e.getMessage());
							throw new FesaException(
									"Could not export to database: "
											+ fesaDocument.getName()
											+ " for cpu " + cpu, e);
						}

						LOGGER.info("Class " + fesaDocument.getName() +
								" inserted into database.");

					} else if (fesaDocument.isDeployUnit()) { // DU
						// Check for OK and DEV
						DeployUnit fesaDeployUnit = (DeployUnit) entity;
						// Deploy units use the deployment insert rather than the class-design
						// insert, with the same state and version rules.
						String state = fesaDeployUnit.getHeader().getState();
						try {
							if ("operational".equals(state) || "inUse".equals(state)) {
								// FESA version of project must be 4.2.0 or above
								if (entity.getFesaVersion().greaterOrEqual(new Version("4.2.0"))) {
									LOGGER.debug("Exporting {} to operational FESA3 database",
										fesaDocument.getName());
									dataManagementServicePro.insertDeployment(xml, credentialProvider.getUserName(), cpu);
								} else {
									LOGGER.error("Could not export {} to productive FESA3 database because of wrong FESA3 version. Must be FESA3 4.2.0 or above.",
										fesaDocument.getName());
								}
							} else if ("development".equals(state)) {
								LOGGER.debug("Exporting {} to development FESA3 database",
										fesaDocument.getName());
								dataManagementServiceDev.insertDeployment(xml, credentialProvider.getUserName(), cpu);
							}
						} catch (Exception e) {
							LOGGER.error(e.getMessage());
							throw new FesaException(
									"Could not export to database: "
											+ fesaDocument.getName()
											+ " for cpu " + cpu, e);
						}

						LOGGER.info("Deploy-unit " + fesaDocument.getName() +
									" inserted into database.");
					} else if (fesaDocument.getName().endsWith(
							".subset")) { // subset class
						// Check for DEV and OK
						DesignClass fesaClass = (DesignClass) entity;
						// The .subset file must parse to a DesignClass; if it does not, the cast's
						// ClassCastException is turned into a FesaException by the outer catch.
						String state = fesaClass.getHeader().getState();
						try {
							if ("operational".equals(state) || "inUse".equals(state)) {
								// FESA version of project must be 4.2.0 or above
								if (entity.getFesaVersion().greaterOrEqual(new Version("4.2.0"))) {
									LOGGER.debug("Exporting {} to operational FESA3 database",
											fesaDocument.getName());
									dataManagementServicePro.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
								} else {
									LOGGER.error("Could not export {} to productive FESA3 database because of wrong FESA3 version. Must be FESA3 4.2.0 or above.",
										fesaDocument.getName());
								}
							} else if ("development".equals(state)) {
								LOGGER.debug("Exporting {} to development FESA3 database",
										fesaDocument.getName());
								dataManagementServiceDev.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
							}
						} catch (Exception e) {
							LOGGER.error(e.getMessage());
							throw new FesaException(
									"Could not export to database: "
											+ fesaDocument.getName()
											+ " for cpu " + cpu, e);
						}

						LOGGER.info("Subset class " + fesaDocument.getName() +
								" inserted into database.");

					} else if (fesaDocument.getName().endsWith(".deploysubset")) {
							// Check for DEV and OK
							DeployUnit fesaDeployUnit = (DeployUnit) entity;
							// Deploy-unit subsets follow the deploy-unit rules and use the
							// deployment insert.
							String state = fesaDeployUnit.getHeader().getState();
							try {
								if ("operational".equals(state) || "inUse".equals(state)) {
									// FESA version of project must be 4.2.0 or above
									if (entity.getFesaVersion().greaterOrEqual(new Version("4.2.0"))) {
										LOGGER.debug("Exporting {} to operational FESA3 database",
											fesaDocument.getName());
										dataManagementServicePro.insertDeployment(xml, credentialProvider.getUserName(), cpu);
									} else {
										LOGGER.error("Could not export {} to productive FESA3 database because of wrong FESA3 version. Must be FESA3 4.2.0 or above.",
											fesaDocument.getName());
									}
								} else if ("development".equals(state)) {
									LOGGER.debug("Exporting {} to development FESA3 database",
											fesaDocument.getName());
									dataManagementServiceDev.insertDeployment(xml, credentialProvider.getUserName(), cpu);
								}
							} catch (Exception e) {
								LOGGER.error(e.getMessage());
								throw new FesaException(
										"Could not export to database: "
												+ fesaDocument.getName()
												+ " for cpu " + cpu, e);
						}
						LOGGER.info("Subset deploy-Unit " + fesaDocument.getName() +
									" inserted into database.");
					}
				} catch (Exception e) {
					// Logs the message and wraps any failure from reading, casting or inserting; a
					// document matching none of the branches above skips this and returns true
					// without inserting anything.
					LOGGER.error(e.getMessage());
					throw new FesaException("Could not export to database: "
							+ fesaDocument.getName() + " for cpu " + cpu, e);
				}

				return true;
			}
		} else {
			throw new FesaException("Could not export "
					+ fesaDocument.getName()
					+ " to database because FESA version is DEV");
		}
	}

	@Override
	public List<InstantiationDefinition> getInstantiationDefinitions(
			String deployUnitName) {
		return null;
	}

	@Override
	public FesaDocument extractInstantiation(
			InstantiationDefinition instantiationDef, File fecFolder)
			throws FesaException {
		return null;
	}

	@Override
	public String extractFesa210Class(String className, String classVersion) {
		return null;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
	}

	/**
	 * Checks if documentation of subsets is defined or not.
	 *
	 * @param document: an instance to export, a class to export or a deploy-Unit to export
	 */

	private boolean isSubsetDefined(FesaDocument document) {

		// Resolves which class design governs the document and asks whether that design declares
		// subsets, e.g. a deploy unit in project P using class Foo leads to
		// P/../Foo/src/Foo.design.
		try {

			// Read the instance
			FesaEntity entity = document.read();

			// A class design is checked directly from its own file.
			if (document.isDesignClass()) { // current document to export is a class

				// has this class any subsets?
				return getSubsetDefinition(document.getAbsolutePath());

			} else if (document.isDeployUnit()) { // current document to export is a deploy-Unit

				// which class is this deploy-Unit referring to?
				DeployUnit d = (DeployUnit) entity;
				List<DesignClassHeader> lc = d.getClasses();
				String className = "";
				// Only the last class header is kept; with an empty list the name stays "" and the
				// path points at no real file, which ends up as false.
				for (DesignClassHeader h : lc) {
					className = h.getName();
				}
				String path2Class = document.getProjectPath() + "/../"
						+ className + File.separator + "src" + File.separator
						+ className + ".design";

				// has this referred class any subsets?
				return getSubsetDefinition(path2Class);

			} else if (document.isInstantiationClass()) { // current document to export is an instance

				// which deploy-Unit does this instance belong to?
				List<Node> nl = entity.getNodes(XPATH_DU_NAME);
				// Without a deploy-unit-name node the name stays "" and the lookup targets
				// P/src/.deploy, which fails and yields false.
				String duName = "";
				if (nl.size() > 0) {
					duName = nl.get(0).getTextContent();
				}
				String duFile = document.getProjectPath() + File.separator
						+ "src" + File.separator + duName + ".deploy";
				FesaDocument duDesign = new FesaDocument(duFile);
				FesaEntity duEntity = duDesign.read();

				// The instance's deploy unit is read to find the class, then resolved the same way
				// as for a deploy unit.
				DeployUnit d = (DeployUnit) duEntity;
				List<DesignClassHeader> lc = d.getClasses();
				String className = "";
				for (DesignClassHeader h : lc) {
					className = h.getName();
				}
				String path2Class = document.getProjectPath() + "/../"
						+ className + File.separator + "src" + File.separator
						+ className + ".design";

				// has the referred class any subsets?
				return getSubsetDefinition(path2Class);
			} else { // current document is neither class, nor deploy-Unit nor instance
				return false;
			}
		} catch (Exception e) {
			// Any failure counts as no subsets, so the caller goes on to export the document
			// directly.
			LOGGER.error(e.getMessage());
			return false;
		}
	}

	/**
	 * Returns true when the design at the path has at least one subset node; an unreadable or
	 * missing file is logged and gives false.
	 */
	boolean getSubsetDefinition(String path2Class) {
		try {
			FesaDocument classDesign = new FesaDocument(path2Class);
			FesaEntity classEntity = classDesign.read();
			// has this class any subsets?
			List<Node> subsetNodes = classEntity.getNodes(XPATH_SUBSETS);
			if (subsetNodes.size() > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			return false;
		}
	}

	/**
	 * Checks FESA3 instance state by analyzing states of single devices.
	 *
	 * @param fesaDocument : an instance to export
	 */

	@Deprecated
	private String determineInstanceState(FesaDocument fesaDocument) {

		// Starts as development, which is also what a read or cast failure returns.
		String state = "development";

		try {
			// Read the instance
			FesaEntity entity = fesaDocument.read();

			InstantiationClass fesaInstance = (InstantiationClass) entity;
			int devCount = 0;
			int operationalCount = 0;
			List<Element> devInstances = fesaInstance
					.getElements(XPATH_DEV_INSTANCE);

			// Analyze state of single device instances
			for (int i = 0; i < devInstances.size(); i++) {
				Element e = devInstances.get(i);
				// Devices without a state attribute, or with values other than development and
				// operational, are not counted.
				if (e.hasAttribute(STATE)) {
					String stat = e.getAttribute(STATE);

					switch (stat) {
					case "development":
						devCount++;
						break;
					case "operational":
						operationalCount++;
						break;
					}
				}
			}

			// instance is "operational" only if more device instances are operational than in development
			if (devCount < operationalCount) {
				state = "operational";
			} else {
				state = "development";
			}

		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			return state;
		}

		return state;
	}

	/**
	 * Generates subsets for a document and exports them with respect to their state.
	 *
	 * @param fesaDocument : a class, deploy-unit or instance to export
	 */

	private void generateSubsetsAndExport(FesaDocument fesaDocument, String cpu) throws FesaException {

		// The Synchronizer matching the document's FESA version writes the subset files that are
		// exported next.
		FesaEntity entity = fesaDocument.read();
		// Synchronize
		Synchronizer synchronizer = SynchronizerFactory.getInstance()
				.getSynchronizer(entity.getFesaVersion());

		String path;
		// Non-instance documents get their subsets in a folder beside their parent directory, e.g.
		// P/src/Foo.design gives P/subset, whereas instances use a subset folder next to the file
		// itself.
		if (!fesaDocument.getName().endsWith(".instance")) {
			// A null result from synchronizeSubsets means no subsets were generated, so nothing is
			// exported and no error is raised.
			if (synchronizer.synchronizeSubsets(fesaDocument) != null) {

				path = fesaDocument.getParentFile().getParentFile()
						.getAbsolutePath() + File.separator + "subset";

				LOGGER.trace("Path of subset file: {}", path);

				LOGGER.info("Subset(s) for {} are created in {}.",
						fesaDocument.getName(), path);

				File subsetDirectory = new File(path);

				// only select files that are subsets
				File[] subsetFiles = subsetDirectory
						.listFiles(new FilenameFilter() {
							public boolean accept(File dir, String name) {

								// Any name containing "subset" is taken, so the .subset,
								// .deploysubset and .instancesubset extensions that export
								// recognises all pass.
								if (name.contains("subset")) {
									return true;
								} else {
									return false;
								}
							}
						});

				// An empty folder ends the export quietly; the source document itself is still not
				// inserted.
				if (subsetFiles.length == 0) {

					return;
				}

				// Export subsets
				for (File sFile : subsetFiles) {
					// Each generated file goes back through export with the CPU and is routed by
					// its extension there; a failure on one file stops the remaining ones.
					FesaDocument f = new FesaDocument(sFile);
					// for instances, calls export(fesaDocument);
					// for classes, call export(fesaDocument, CPU);
					export(f, cpu);
				}

			}
		} else {
			if (synchronizer.synchronizeSubsets(fesaDocument) != null) {
				path = fesaDocument.getParentFile().getAbsolutePath()
						+ File.separator + "subset";

				LOGGER.trace("Path of instance subset: {}", path);

				LOGGER.info("Subset(s) for {} are created in {}.",
						fesaDocument.getName(), path);

				File subsetDirectory = new File(path);

				// only select files that are subsets
				File[] subsetFiles = subsetDirectory
						.listFiles(new FilenameFilter() {
							public boolean accept(File dir, String name) {

								if (name.contains("subset")) {
									return true;
								} else {
									return false;
								}
							}
						});

				if (subsetFiles.length == 0) {

					return;
				}

				// Export subsets
				for (File sFile : subsetFiles) {
					FesaDocument f = new FesaDocument(sFile);
					// Instance subsets go through the single-argument export, whose
					// .instancesubset branch inserts them.
					export(f);
				}
			}

		}

	}

	/**
	 * Delegates to the critical-warnings check and wraps any failure with the document name.
	 */
	public String[] getLabSpecificWarnings(FesaDocument fesaDocument)
			throws FesaException {

		try {
			return getLabSpecificCriticalWarnings(fesaDocument);

		} catch (Exception e) {
			throw new FesaException("Could not export "
					+ fesaDocument.getName(), e);
		}

	}

	@Override
	public String[] getLabSpecificCriticalWarnings(FesaDocument fesaDocument)
			throws FesaException {
		try {

			// An empty array is returned whenever no warning has been collected.
			List<String> specificCriticalWarnings = new ArrayList<String>();

			if (specificCriticalWarnings.isEmpty()) {
				return new String[] {};
			}

			return specificCriticalWarnings
					.toArray(new String[specificCriticalWarnings.size()]);

		} catch (Exception e) {
			throw new FesaException("Could not export "
					+ fesaDocument.getName(), e);
		}

	}
}
