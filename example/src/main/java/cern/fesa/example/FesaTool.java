package cern.fesa.example;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.control.update.Updater;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * </pre>
 * The application context is that of a command-line run (exampleApplicationContext.xml) unless the system
 * property APPLICATION_CONTEXT names another. As the plug-in does from its preferences, the lab's install
 * command is taken from a setting (fesa.install).
 */
public final class FesaTool {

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
            for (String file : files) {
                DocumentFixer.FixResult result = ServiceLocator.getService(DocumentFixer.class).fix(document(file));
                System.out.println(file + (result.isOk() ? ": fixed" : ": " + result.error));
            }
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

    private static FesaDocument document(String path) {
        return new FesaDocument(new File(path).getAbsoluteFile());
    }
}
