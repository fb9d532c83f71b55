package cern.fesa.example;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.deploymentSystem.DSConfigResult;
import cern.fesa.control.deploymentSystem.DSConfigurationXMLAPI;
import cern.fesa.control.deploymentSystem.DSDeployUnit;
import cern.fesa.control.deploymentSystem.FECConfigurationXMLAPI;
import cern.fesa.control.deploymentSystem.helpers.DSUtilities;
import cern.fesa.control.deploymentSystem.helpers.FEC;
import cern.fesa.control.deploymentSystem.helpers.FECconfigResult;
import cern.fesa.control.deploymentSystem.helpers.FESAversions;
import cern.fesa.control.deploymentSystem.helpers.Misc;
import cern.fesa.control.deploymentSystem.helpers.OSImage;
import cern.fesa.control.deploymentSystem.helpers.TimingVersions;
import cern.fesa.control.errorreporting.AutomaticErrorReportingManager;
import cern.fesa.control.errorreporting.ErrorReportingUtilities;
import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.control.navigator.NavigatorManager;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.control.resource.DeviceConfigurationManager;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.control.update.Updater;
import cern.fesa.control.utils.LabConditionUtils;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import de.gsi.cs.co.fe.dbaccess.client.DBEnvironment;
import de.gsi.cs.co.fe.dbaccess.client.FESADeviceService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs the control library's jobs from the command line, making for each job the same service call that the
 * plug-in makes when a user asks for it, and prints the result.
 *
 * <pre>
 * validate FILE...   validates each document and prints its errors and warnings
 * fix FILE...        fixes each document and writes it back
 * create-class NAME VERSION DIR
 *                    creates a class project in the workspace DIR
 * create-deploy-unit NAME VERSION DIR CLASS_FILE...
 *                    creates a deploy-unit project of the given classes in the workspace DIR
 * update FILE VERSION
 *                    updates a document to a FESA version and fixes it
 * synchronize FILE...
 *                    generates the code and views of each class or deploy unit
 * subsets FILE...    generates the subsets of each class, deploy unit or instance
 * documentation FILE...
 *                    generates the documentation model and the HTML documentation of each class
 * create-fec DEPLOY_UNIT_FILE FEC [KEY=VALUE...]
 *                    creates the folder of a FEC of a deploy unit, with the given configuration
 * create-instance DEPLOY_UNIT_FILE FEC NAME
 *                    creates an instance file in the folder of a FEC
 * promote INSTANCE_FILE
 *                    promotes an instance to its (newer) schema
 * build FILE CPU     fixes, validates, synchronizes (if needed) and builds a class or deploy unit for a CPU
 * build-all DEPLOY_UNIT_FILE CPU
 *                    builds the classes of a deploy unit (and their dependencies), then the deploy unit
 * check-credentials USER PASSWORD
 *                    checks credentials against the SVN repository
 * locations          prints the repository locations of the class and deploy-unit projects
 * share FILE         shares the project of a class or deploy unit in the repository
 * status PROJECT_DIR prints the changed files of a project
 * commit PROJECT_DIR MESSAGE
 *                    commits the changes of a project
 * tag-exists FILE    tells whether the version of a class or deploy unit is tagged in the repository
 * release FILE CPU [FEC...]
 *                    releases a class, or a deploy unit to one FEC or several (the lab's release)
 * configure-fec FEC KEY=VALUE...
 *                    configures a FEC in the deployment system (os, fesa, timing, environment, userComfort)
 * deploy DEPLOY_UNIT_FILE FEC...
 *                    deploys the instance (and the released binary) of a deploy unit to FECs
 * navigator INSTANCE_FILE
 *                    prepares the navigator archive of the instance's FEC and releases it
 * report SUMMARY     sends an error report to the issue tracker
 * export FILE [CPU] exports a valid instance (or a class or deploy unit for a CPU) to the configuration database
 * extract DEPLOY_UNIT_FILE
 *                    extracts the deploy unit's instantiations that the configuration database gives
 * devices            lists the accelerators, their zones and timing domains of the timing configuration
 * conditions FILE    creates a class's condition file, or inserts or updates it in the condition database
 *                    and generates its C++ header
 * update-timing INSTANCE_FILE
 *                    updates the accelerators, zones and timing domains of an instance from the device database
 * </pre>
 * The application context is that of a command-line run (exampleApplicationContext.xml) unless the system
 * property APPLICATION_CONTEXT names another. As the plug-in does from its preferences, the lab's install
 * command is taken from a setting (fesa.install), and the release's use of real-time rights on the FECs from
 * another (fesa.rt).
 */
public final class FesaTool {

    /** The folders of the FECs on the lab's NFS server, as the deployment action names them */
    private static final String EXPORT4FEC_FOLDER_BASE = "/common/export/fesa/local/";

    /** The deploy units of the lab's binary repository, as the deployment action names them */
    private static final String BINARY_REPOSITORY_DEPLOY_UNITS = "/common/usr/fesa/binary-repository/deploy-units/";

    private FesaTool() {
    }

    /**
     * @param args the command and its arguments
     * @throws Exception on a failed job
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: FesaTool COMMAND ARGS... (see the README)");
            System.exit(2);
        }
        if (System.getProperty("APPLICATION_CONTEXT") == null) {
            System.setProperty("APPLICATION_CONTEXT", "exampleApplicationContext.xml");
        }
        LabParameters.INSTALL_COMMAND = System.getProperty("fesa.install", "install -m 664");
        List<String> files = Arrays.asList(args).subList(1, args.length);
        switch (args[0]) {
        case "validate":
            int invalid = 0;
            for (String file : files) {
                List<FesaDocumentError> errors = new Validator().validate(document(file), false);
                System.out.println(file + (errors.isEmpty() ? ": valid" : ":"));
                for (FesaDocumentError error : errors) {
                    System.out.println("  " + error);
                }
                invalid += Validator.containsError(errors) ? 1 : 0;
            }
            System.exit(invalid == 0 ? 0 : 1);
            break;
        case "fix":
            int unfixed = 0;
            for (String file : files) {
                DocumentFixer.FixResult result = ServiceLocator.getService(DocumentFixer.class).fix(document(file));
                System.out.println(file + (result.isOk() ? ": fixed" : ": " + result.error));
                unfixed += result.isOk() ? 0 : 1;
            }
            System.exit(unfixed == 0 ? 0 : 1);
            break;
        case "create-class":
            checkName(args[1], ProjectType.CLASS_PROJECT);
            print(FesaProjectCreator.createClassProject(args[1], new Version(args[2]), new File(args[3])));
            break;
        case "create-deploy-unit":
            checkName(args[1], ProjectType.DEPLOY_UNIT_PROJECT);
            List<DesignClass> classes = new ArrayList<>();
            for (String file : files.subList(3, files.size())) {
                classes.add((DesignClass) document(file).read());
            }
            print(FesaProjectCreator.createDeployUnitProject(args[1], new Version(args[2]), new File(args[3]),
                    classes.toArray(new DesignClass[classes.size()])));
            break;
        case "update":
            FesaDocument updated = document(args[1]);
            ServiceLocator.getService(Updater.class).update(updated, new Version(args[2]));
            DocumentFixer.FixResult fixed = ServiceLocator.getService(DocumentFixer.class).fix(updated);
            System.out.println(args[1] + ": updated to FESA " + args[2] + (fixed.isOk() ? "" : ", " + fixed.error));
            break;
        case "synchronize":
            for (String file : files) {
                FesaDocument document = document(file);
                Synchronizer synchronizer = synchronizer(document);
                synchronizer.beforeSynchronize(document);
                synchronizer.synchronize(document);
                System.out.println(file + ": synchronized");
            }
            break;
        case "subsets":
            for (String file : files) {
                FesaDocument document = document(file);
                System.out.println(file + ": subsets " + synchronizer(document).synchronizeSubsets(document));
            }
            break;
        case "documentation":
            for (String file : files) {
                FesaDocument document = document(file);
                Synchronizer synchronizer = synchronizer(document);
                FesaDocument model = synchronizer.synchronizeDocumentation(document);
                System.out.println(file + ": " + model + ", " + synchronizer.synchronizeHTMLDocumentation(model));
            }
            break;
        case "create-fec":
            Map<String, String> fecConfig = new HashMap<>();
            for (String setting : files.subList(2, files.size())) {
                fecConfig.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
            }
            File fec = ServiceLocator.getService(InstantiationManager.class).createFec(document(args[1]), args[2], fecConfig);
            System.out.println("created " + fec.getAbsolutePath() + " " + Arrays.asList(fec.list()));
            break;
        case "create-instance":
            FesaDocument deployUnit = document(args[1]);
            print(ServiceLocator.getService(InstantiationManager.class).createInstance(deployUnit,
                    new File(deployUnit.getParentFile(), "test" + File.separator + args[2]), args[3], null));
            break;
        case "promote":
            ServiceLocator.getService(InstantiationManager.class).promoteInstance(document(args[1]));
            System.out.println(args[1] + ": promoted");
            break;
        case "build":
            ServiceLocator.getService(BuildManager.class).synchronizeAndBuild(document(args[1]), args[2], false);
            System.out.println(args[1] + ": built for " + args[2]);
            break;
        case "build-all":
            ServiceLocator.getService(BuildManager.class).buildAll(document(args[1]), args[2], false);
            System.out.println(args[1] + ": built with its classes for " + args[2]);
            break;
        case "check-credentials":
            ServiceLocator.getService(RepositoryManager.class).checkCredential(args[1], args[2]);
            System.out.println("credentials of " + args[1] + " accepted");
            break;
        case "locations":
            for (ProjectType type : ProjectType.values()) {
                System.out.println(type + ": " + ServiceLocator.getService(RepositoryManager.class).getProjectsRepositoryLocation(type));
            }
            break;
        case "share":
            FesaDocument shared = document(args[1]);
            ServiceLocator.getService(RepositoryManager.class).shareProject(shared.getProjectPath(), projectType(shared), true);
            System.out.println(shared.getProjectPath() + ": shared");
            break;
        case "status":
            System.out.println(ServiceLocator.getService(RepositoryManager.class).projectStatus(new File(args[1]).getAbsoluteFile()));
            break;
        case "commit":
            ServiceLocator.getService(RepositoryManager.class).commit(new File(args[1]).getAbsoluteFile(), args[2], true);
            System.out.println(args[1] + ": committed");
            break;
        case "tag-exists":
            FesaDocument tagged = document(args[1]);
            System.out.println(ServiceLocator.getService(RepositoryManager.class).doesTagExist(tagged.read().getName(),
                    projectType(tagged), tagged.read().getVersion()));
            break;
        case "release":
            // as the release job: validated, then released on several FECs at once, or on the one FEC (a class on none)
            FesaDocument released = document(args[1]);
            List<String> fecs = files.size() > 2 ? files.subList(2, files.size()) : Collections.singletonList("");
            if (Validator.containsError(new Validator().validate(released, false))) {
                System.err.println(args[1] + ": invalid, not released");
                System.exit(1);
            }
            ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
            if (fecs.size() > 1) {
                releaseManager.release(released, args[2], fecs, Boolean.getBoolean("fesa.rt"));
            } else {
                releaseManager.release(released, args[2], fecs.get(0), Boolean.getBoolean("fesa.rt"));
            }
            System.out.println(args[1] + ": released for " + args[2] + (fecs.get(0).isEmpty() ? "" : " on " + fecs));
            break;
        case "configure-fec":
            // as the FEC configuration action: the current configuration, with the given values changed
            FEC current = DSConfigurationXMLAPI.readFECconfiguration(args[1]);
            Map<String, String> chosen = settings(files.subList(1, files.size()));
            checkCatalogue(args[1], chosen);
            FECconfigResult configuration = new FECconfigResult(args[1],
                    new OSImage(chosen.getOrDefault("os", orEmpty(current.getOs())), "", "", ""),
                    new FESAversions(chosen.getOrDefault("fesa", orEmpty(current.getFesaVersion())), "", "", "", "", "", ""),
                    chosen.getOrDefault("environment", orEmpty(current.getState())),
                    new TimingVersions(chosen.getOrDefault("timing", orEmpty(current.getTiming())), "", "", ""),
                    new Misc("userComfort", Boolean.parseBoolean(chosen.getOrDefault("userComfort", current.getUserComfort())), "", "", ""));
            DSUtilities.storeFECConfiguration(args[1], configuration);
            DSUtilities.adjustFECConfiguration(args[1], configuration);
            FEC stored = DSConfigurationXMLAPI.readFECconfiguration(args[1]);
            System.out.println(args[1] + ": os=" + stored.getOs() + " fesa=" + stored.getFesaVersion() + " timing="
                    + stored.getTiming() + " environment=" + stored.getState() + " userComfort=" + stored.getUserComfort());
            break;
        case "deploy":
            boolean deployed = true;
            for (String fecName : files.subList(1, files.size())) {
                deployed &= deploy(document(args[1]), fecName);
            }
            System.exit(deployed ? 0 : 1);
            break;
        case "navigator":
            FesaDocument instance = document(args[1]);
            ServiceLocator.getService(NavigatorManager.class).prepare(instance);
            File archive = new File(instance.getParentFile(), instance.getParentFile().getName() + ".zip");
            try (ZipFile zip = new ZipFile(archive)) {
                System.out.println("prepared " + archive + " " + Collections.list(zip.entries()));
            }
            ServiceLocator.getService(ReleaseManager.class).releaseNavigator(instance);
            System.out.println("released to " + ServiceLocator.getService(ReleaseManager.class).getDeployUnitReleaseLocation());
            break;
        case "report":
            // as the plug-in's error report connector: summary, JSON-escaped comment, priority
            String summary = String.join(" ", files);
            ErrorReportingUtilities.ReportResult report = ServiceLocator.getService(AutomaticErrorReportingManager.class)
                    .reportNewIssue(summary, ErrorReportingUtilities.escape(summary + "\n\nReported from the command line by "
                            + System.getProperty("user.name")), "P3");
            System.out.println((report.isSubmitted() ? "submitted: " : "not submitted: ") + report.getMessage());
            System.exit(report.isSubmitted() ? 0 : 1);
            break;
        case "export":
            exportDocument(document(args[1]), args.length > 2 ? args[2] : null);
            break;
        case "extract":
            extractInstantiations(document(args[1]));
            break;
        case "devices":
            printDeviceConfiguration();
            break;
        case "conditions":
            handleConditions(document(args[1]));
            break;
        case "update-timing":
            updateTimingInformation(document(args[1]));
            break;
        default:
            System.err.println("unknown command " + args[0]);
            System.exit(2);
        }
    }

    private static void checkName(String name, ProjectType type) {
        FesaProjectCreator.ProjectNameError error = FesaProjectCreator.validateProjectName(name, type);
        if (error != null) {
            System.err.println(name + ": " + error);
            System.exit(1);
        }
    }

    private static ProjectType projectType(FesaDocument document) {
        return document.isDeployUnit() ? ProjectType.DEPLOY_UNIT_PROJECT : ProjectType.CLASS_PROJECT;
    }

    private static void print(FesaDocument created) {
        System.out.println("created " + created.getAbsolutePath());
    }

    private static Synchronizer synchronizer(FesaDocument document) throws FesaException {
        return SynchronizerFactory.getInstance().getSynchronizer(document.read().getFesaVersion());
    }

    private static Map<String, String> settings(List<String> keyValues) {
        Map<String, String> settings = new HashMap<>();
        for (String setting : keyValues) {
            settings.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        return settings;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Refuses a chosen value that is not in the catalogue, as the FEC configuration dialog offers only the catalogue's.
     */
    private static void checkCatalogue(String fecName, Map<String, String> chosen) {
        Map<String, List<String>> catalogue = new HashMap<>();
        catalogue.put("os", FECConfigurationXMLAPI.getOSImages().stream().map(OSImage::getName).collect(Collectors.toList()));
        catalogue.put("fesa", FECConfigurationXMLAPI.getFESAVersions().stream().map(FESAversions::getFESAversion).collect(Collectors.toList()));
        catalogue.put("timing", FECConfigurationXMLAPI.getTimingVersions().stream().map(TimingVersions::getTimingVersion).collect(Collectors.toList()));
        catalogue.put("environment", Arrays.asList("development", "production"));
        catalogue.put("userComfort", Arrays.asList("true", "false"));
        for (Map.Entry<String, String> setting : chosen.entrySet()) {
            if (catalogue.containsKey(setting.getKey()) && !catalogue.get(setting.getKey()).contains(setting.getValue())) {
                System.err.println(fecName + ": " + setting.getKey() + "=" + setting.getValue() + " is not in the catalogue "
                        + catalogue.get(setting.getKey()));
                System.exit(1);
            }
        }
    }

    /**
     * Deploys a deploy unit to a FEC as the deployment action of the instance editor does: the FEC's instance, once
     * valid, to the FEC's folder of the deploy unit (on the lab's NFS server), with the binary and configuration files
     * of the deploy unit's version from the binary repository when the deployment system knows it; then records the
     * deploy unit on the FEC in the deployment system and in the FEC's versions file. Tells whether it was deployed.
     */
    private static boolean deploy(FesaDocument deployUnitDocument, String fecName) throws Exception {
        DeployUnit deployUnit = deployUnitDocument.read();
        String name = deployUnit.getName();
        String state = deployUnit.getHeader().getState();
        File[] instances = new File(deployUnitDocument.getParentFile(), "test" + File.separator + fecName)
                .listFiles((dir, file) -> file.startsWith("DeviceData") && file.endsWith(".instance"));
        if (instances == null || instances.length == 0) {
            System.err.println(fecName + ": no instance of " + name);
            return false;
        }
        FesaDocument instance = new FesaDocument(instances[0]);
        File destination = new File(EXPORT4FEC_FOLDER_BASE + fecName, name + ("development".equals(state) ? "-d" : ""));
        if (!DSUtilities.validate(instance)) {
            System.err.println(instances[0] + ": invalid, not deployed to " + fecName);
            return false;
        }
        destination.mkdirs();
        LabUtils.copyFile(instances[0].getPath(), new File(destination, name + ".instance").getPath());
        String version = ((InstantiationClass) instance.read()).getDeployUnitVersion().toString();
        File infoFile = DSConfigurationXMLAPI.getOrCreateInfoFile();
        Document info = DSConfigurationXMLAPI.getDocument(infoFile);
        if (DSConfigurationXMLAPI.deployUnitExists(info, new DSDeployUnit(name, version, state, -1, ""))) {
            DSUtilities.copyFiles(new File(BINARY_REPOSITORY_DEPLOY_UNITS + name, version).listFiles(), destination, false);
        } else {
            System.out.println(name + " " + version + " (" + state + ") is not in the binary repository: binary not updated");
        }
        DSConfigResult result = DSConfigurationXMLAPI.configureDeployUnitOnFEC(info, fecName, name, deployUnit.getVersion().toString());
        if (result != null) {
            XmlUtils.writeDocument(infoFile, result.getDocument());
        }
        ServiceLocator.getService(LabUtils.class).editFECversionsTextFile(deployUnitDocument, "x86_64", fecName);
        System.out.println(fecName + ": deployed " + name + " " + version + " to " + destination + " " + Arrays.asList(destination.list()));
        return true;
    }

    /**
     * Exports a document to the configuration database once it is valid, as the export job does for an instance and
     * the lab release for a class or deploy unit (for a CPU).
     */
    private static void exportDocument(FesaDocument exported, String cpu) throws FesaException {
        List<FesaDocumentError> errors = new Validator().validate(exported, false);
        if (Validator.containsError(errors)) {
            System.err.println(exported + ": invalid, not exported");
            for (FesaDocumentError error : errors) {
                System.err.println("  " + error);
            }
            System.exit(1);
        }
        DataBaseManager dataBaseManager = ServiceLocator.getService(DataBaseManager.class);
        boolean done = cpu == null ? dataBaseManager.export(exported) : dataBaseManager.export(exported, cpu);
        System.out.println(exported + (done ? ": exported" : ": not exported") + (cpu == null ? "" : " for " + cpu));
    }

    /**
     * Extracts the instantiations of a deploy unit as the extract wizard does: the database manager's instantiation
     * definitions of the deploy unit, each into the folder of its FEC; then the deploy unit is synchronized.
     */
    private static void extractInstantiations(FesaDocument deployUnitDocument) throws FesaException {
        DataBaseManager dataBaseManager = ServiceLocator.getService(DataBaseManager.class);
        String name = deployUnitDocument.read().getName();
        List<InstantiationDefinition> definitions = dataBaseManager.getInstantiationDefinitions(name);
        if (definitions == null || definitions.isEmpty()) {
            System.out.println(name + ": the database manager gives no instantiation of the deploy unit, nothing extracted");
            System.exit(1);
        }
        boolean extracted = false;
        for (InstantiationDefinition definition : definitions) {
            File fecFolder = ServiceLocator.getService(InstantiationManager.class).createFec(deployUnitDocument,
                    definition.getFecName(), definition.getFecConfig());
            FesaDocument extractedInstance = dataBaseManager.extractInstantiation(definition, fecFolder);
            extracted |= extractedInstance != null;
            System.out.println(definition.getServerName() + ": " + (extractedInstance == null ? "not extracted" : "extracted " + extractedInstance));
        }
        if (extracted) {
            synchronizer(deployUnitDocument).synchronize(deployUnitDocument);
        }
    }

    /**
     * Lists the timing configuration as the instance editor's completion offers it: the accelerators, with the timing
     * domain and zones of each, and the timing domains (with their codes) and their zones.
     */
    private static void printDeviceConfiguration() {
        DeviceConfigurationManager manager = ServiceLocator.getService(DeviceConfigurationManager.class);
        SortedSet<String> accelerators = manager.getAccelerators(null);
        if (accelerators == null) {
            System.out.println("no timing configuration");
            return;
        }
        for (String accelerator : accelerators) {
            String timingDomainOfAccelerator = manager.getTimingDomain(accelerator);
            System.out.println(accelerator + ": timing domain " + (timingDomainOfAccelerator == null ? "-" : timingDomainOfAccelerator) + ", zones "
                    + manager.getAcceleratorZones(accelerator));
            for (String timingDomain : manager.getTimingDomains(accelerator)) {
                System.out.println("  timing domain " + timingDomain + ": zones " + manager.getAcceleratorZones(accelerator, timingDomain));
            }
        }
    }

    /**
     * Handles the conditions of a class as the condition job does: creates the condition file (or takes it from the
     * condition database); when it exists already, inserts it into the database, else updates it there, and generates
     * its header.
     */
    private static void handleConditions(FesaDocument design) throws FesaException {
        FesaEntity entity = design.read();
        if (!(entity instanceof DesignClass) || !entity.getFesaVersion().greaterOrEqual(new Version(3, 1, 0))) {
            System.err.println(design + ": not a class of FESA 3.1.0 or later, which the lab's conditions need");
            System.exit(1);
        }
        if (Validator.containsError(new Validator().validate(design, false))) {
            System.err.println(design + ": invalid, conditions not handled");
            System.exit(1);
        }
        File conditionFile = new File(design.getProjectPath(), "src" + File.separator + entity.getName() + ".xml");
        if (LabConditionUtils.generateConditionXML(design)) {
            System.out.println(conditionFile + ": created (or taken from the condition database)");
            return;
        }
        if (LabConditionUtils.checkConditionXML(design)) {
            boolean stored = LabConditionUtils.insertConditionXMLintoDatabase(design);
            System.out.println(conditionFile + (stored ? ": inserted into the condition database" : ": not inserted"));
            if (!stored) {
                stored = LabConditionUtils.updateConditionXMLinDatabase(design);
                System.out.println(conditionFile + (stored ? ": updated in the condition database" : ": not updated"));
            }
            boolean generated = LabConditionUtils.generateConditionHeader(design);
            System.out.println(design.getProjectPath() + File.separator + "src" + File.separator + entity.getName()
                    + File.separator + "Common" + (generated ? ": condition header generated" : ": condition header not generated"));
            System.exit(stored && generated ? 0 : 1);
        }
        System.err.println(conditionFile + ": no condition file");
        System.exit(1);
    }

    /**
     * Updates the timing information of an instance as the timing information update job does: each device's
     * accelerator, accelerator zone and timing domain from the device database of the deploy unit's state; a device
     * that the database does not know is reported and left as it is.
     */
    private static void updateTimingInformation(FesaDocument instanceDocument) throws FesaException {
        if (Validator.containsError(new Validator().validate(instanceDocument, false))) {
            System.err.println(instanceDocument + ": invalid, timing information not updated");
            System.exit(1);
        }
        InstantiationClass instantiation = instanceDocument.read();
        String state = LabUtils.determineFESADUState(instanceDocument);
        FESADeviceService dbClient;
        if (state.equals("development")) {
            dbClient = FESADeviceService.getInstance(new DBEnvironment(DBEnvironment.DBENV.DEV));
        } else if (state.equals("operational") || state.equals("inUse")) {
            dbClient = FESADeviceService.getInstance(new DBEnvironment(DBEnvironment.DBENV.PRO));
        } else {
            System.err.println(instanceDocument + ": no device database for the deploy unit's state " + state);
            System.exit(1);
            return;
        }
        boolean updated = false;
        for (Element deviceElement : instantiation.getAllDeviceElements()) {
            String deviceName = deviceElement.getAttributeNode("name").getValue();
            try {
                String acceleratorZone = dbClient.getFesaDeviceAcceleratorZone(deviceName);
                String timingDomain = dbClient.getFesaDeviceTimingdomain(deviceName);
                String accelerator = dbClient.getFesaDeviceAccelerator(deviceName);
                updated |= updateValues(deviceElement, deviceName, "accelerator", accelerator);
                updated |= updateValues(deviceElement, deviceName, "acceleratorZone", acceleratorZone);
                updated |= updateValues(deviceElement, deviceName, "timingDomain", timingDomain);
            } catch (Exception e) {
                System.out.println(deviceName + ": " + e.getMessage());
            }
        }
        if (updated) {
            try {
                XmlUtils.writeDocument(instanceDocument, instantiation.getXmlDocument());
            } catch (Exception e) {
                throw new FesaException("Could not write " + instanceDocument, e);
            }
        }
        System.out.println(instanceDocument + (updated ? ": timing information updated" : ": no update of the timing information necessary"));
    }

    private static boolean updateValues(Element deviceElement, String deviceName, String tag, String value) {
        boolean updated = false;
        NodeList elements = deviceElement.getElementsByTagName(tag);
        for (int i = 0; i < elements.getLength(); i++) {
            Node valueNode = elements.item(i).getAttributes().getNamedItem("value");
            if (!valueNode.getNodeValue().equals(value)) {
                System.out.println(deviceName + ": " + tag + " " + valueNode.getNodeValue() + " updated to " + value);
                valueNode.setNodeValue(value);
                updated = true;
            }
        }
        return updated;
    }

    private static FesaDocument document(String path) {
        return new FesaDocument(new File(path).getAbsoluteFile());
    }
}
