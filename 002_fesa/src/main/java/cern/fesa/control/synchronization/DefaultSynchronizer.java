/*
 * Turns a FESA document into generated C++ sources, XML files, views, Java beans, documentation
 * and subset files. Each entry point reads the document into an entity and branches on its runtime
 * type. It then fills a string parameter map, creates the output directories, and runs named
 * phases of a GeneratorConfiguration, or a one-off XslGenerator, into those directories. Generator
 * configurations are loaded on first use and kept per version in two maps and one field, so later
 * calls reuse them. beforeSynchronize deletes the run-script files named through
 * setDeployUnitRunScripts from each FEC test folder of a deploy unit.
 */
package cern.fesa.control.synchronization;

import cern.fesa.control.generation.Generator;
import cern.fesa.control.generation.GeneratorConfiguration;
import cern.fesa.control.generation.XslGenerator;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.update.Updater;
import cern.fesa.control.version.VersionManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DocumentationClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.FwkVersion;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.process.ProcessUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DefaultSynchronizer implements Synchronizer {

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSynchronizer.class);

    /**
     * Extension for HTML files
     */
    protected static final String HTML_EXTENSION = ".html";
    /**
     * Name of the configuration file storing the properties for core code generation
     */
    protected static final String CODEGEN_CONFIG_FILE_NAME = "codeGenerationConfig.xml";
    /**
     * Resolved with getCodegenCoreStandaloneResource by getCoreStandaloneConfiguration and used
     * only by synchronizeStandalone; the bean file below is resolved with
     * getCodegenStandaloneResource by getStandaloneConfiguration.
     */
    protected static final String STANDALONE_CODEGEN_CONFIG_FILE_NAME = "py/codeGenerationConfig.xml";
    protected static final String BEAN_CONFIG_FILE_NAME = "py/javabeans/japcGenerationConfig.xml";

    /**
     * Names of the parameters passed to the code generation
     */
    protected static final String ACTION_PARAM = "action";
    /**
     * The action and event keys are set inside the per-action and per-event loops of synchronize.
     * Because one params map is reused for the whole run, a value written for one action or event
     * stays in the map until the next one overwrites it.
     */
    protected static final String EVENT_PARAM = "event";
    protected static final String NAME_PARAM = "name";
    /**
     * Set once per FEC test folder that holds a timing file, just before that folder's
     * DEPLOY_UNIT_FEC phase runs.
     */
    protected static final String FEC_NAME_PARAM = "fec-name";
    /**
     * Receives "_R", "_S" or "_M" according to the executable type being generated. After the loop
     * it keeps the value of the last type handled.
     */
    protected static final String DU_EXECUTABLE_EXTENSION_PARAM = "extension";
    protected static final String CLASS_NAME_PARAM = "className";
    protected static final String ACTION_NAME_PARAM = "actionName";
    protected static final String EVENT_SOURCE_NAME_PARAM = "eventSourceName";

    /**
     * Parameter storing the version of FESA passed to the code generation to be able to adjust the behavior depending on
     * the version.
     */
    protected static final String FESA_VERSION_PARAM = "FESA_VERSION";

    /**
     * Holds "true" or "false", produced by Boolean.toString on the localCompile flag.
     */
    protected static final String LOCAL_COMPILE_PARAM = "IS_LOCAL_FRAMEWORK";

    /**
     * Location of the framework resources that should be placed in the framework and refered by external systems
     */
    protected static final String LOCAL_RESOURCES_PARAM = "LOCAL_RESOURCES";
    /**
     * Filled with the same framework location as LOCAL_RESOURCES_PARAM, so templates can read
     * either key.
     */
    protected static final String LOCAL_PATH_PARAM = "LOCAL_PATH";

    /**
     * Location of the framework resources
     */
    protected static final String RESOURCES_PARAM = "FESA_RESOURCES";

    /**
     * Name of the folder where the XML set of released FESA classes is copied
     */
    protected static final String CLASS_RELEASE_PATH_PARAM = "FESA_CLASS_XML_DELIVERY_PATH";

    /**
     * Path to the inherited FESA class's XML files
     */
    protected static final String INHERITED_PATH_PARAM = "INHERITED_PATH";

    /**
     * Path to the composed FESA class's XML files
     */
    protected static final String COMPOSED_PATH_PARAM = "COMPOSED_PATH";

    /**
     * Path for the script that will launch the job in the Deploy Unit
     */
    protected static final String RUN_SCRIPT_GENERATOR = "lab/deployment/run_sh.xsl";

    /**
     * Path for the inherited view in FESA class
     */
    protected static final String INHERITED_VIEW_GENERATOR = "classes/FESA_InheritedViewTemplate.xslt";

    /**
     * Path for the composed view in FESA class
     */
    protected static final String COMPOSED_VIEW_GENERATOR = "classes/FESA_ComposedViewTemplate.xslt";

    /**
     * Path for the scheduling view in FESA class
     */
    protected static final String SCHEDULING_VIEW_GENERATOR = "classes/FESA_SchedulingViewTemplate.xslt";

    /**
     * Name of the FESA Deploy Unit storing the DU name into the generation context
     */
    protected static final String DEPLOY_UNIT_NAME_PARAM = "DU_NAME";
    /**
     * Both version keys receive the same deploy unit version string; only the spelling of the key
     * differs.
     */
    protected static final String DEPLOY_UNIT_VERSION_PARAM = "deploy-unit-version";
    protected static final String DEPLOY_UNIT_CAPITAL_VERSION_PARAM = "DU_VERSION";

    /**
     * Name of the FESA Deploy Unit storing the Executable name into the generation context
     */
    protected static final String EXECUTABLE_PARAM = "EXECUTABLE";

    protected static final String PROPERTY_NAME_PARAM = "propertyName";
    protected static final String ENUM_NAME_PARAM = "enumName";
    protected static final String BIT_MAP_NAME_PARAM = "bitmapName";

    /**
     * Path of the FesaClassDesign.xml
     */
    protected static final String DESIGN_CLASS_PATH_PARAM = "FesaClassDesign";

    /**
     * Path of the javax.xml.validation.Schema used to read v3 classes
     */
    protected static final String SCHEMA_PATH_PARAM = "CLASS_SCHEMA_PATH";

    /**
     * Name of the generation phase that generates the files that can be overwritten illegally by the developer; code
     * that can be re-generated on the fly or that is framework dependent.
     */
    protected static final String GENERATED_CODE_PHASE = "GENERATED_CODE";

    /**
     * Name of the generation phase that generates the common code complete the real time and server code.
     */
    protected static final String COMMON_CODE_PHASE = "COMMON_CODE";

    /**
     * Name of the generation phase that generates the files for the real-time side.
     */
    protected static final String RT_CODE_PHASE = "RT_CODE";

    /**
     * Name of the generation phase that generates the action files for the real-time side.
     */
    protected static final String RT_ACTION_CODE_PHASE = "RT_ACTIONS_CODE";

    /**
     * Run once for each custom event source whose header file is missing. The event's DOM element
     * is passed to the phase as an extra argument.
     */
    protected static final String RT_EVENTS_CODE_PHASE = "RT_EVENTS_CODE";

    /**
     * Name of the generation phase that generates the files for the server side.
     */
    protected static final String SERVER_CODE_PHASE = "SERVER_CODE";

    /**
     * Name of the generation phase that generates the action files for the server side.
     */
    protected static final String SERVER_ACTIONS_CODE_PHASE = "SERVER_ACTIONS_CODE";

    /**
     * Name of the generation phase that generates the top level files of the project
     */
    protected static final String TOP_CODE_PHASE = "TOP_CODE";

    /**
     * Name of the generation phase that generates the XML configuration files
     */
    protected static final String XML_PHASE = "CLASS_XML";

    /**
     * Name of the generation phase that generates the various views stored in the XML file
     */
    protected static final String VIEWS_PHASE = "CLASS_VIEWS";

    /**
     * Name of the generation phase that generates the top code of the DU
     */
    protected static final String DU_PHASE = "DEPLOY_UNIT";
    /**
     * DEPLOY_UNIT writes into the project directory, while this phase writes into
     * generated/cpp/<name>/GeneratedCode.
     */
    protected static final String DU_GEN_PHASE = "DEPLOY_UNIT_GEN";

    /* Real Time Specific Phases */

    /**
     * Name of the generation phase that generates the specifics of the DU on the real-time side
     */
    protected static final String DU_RT_PHASE = "DEPLOY_UNIT_RT";
    /**
     * Writes into generated/cpp/<name>/GeneratedCode, while DEPLOY_UNIT_RT writes into the
     * RealTime source folder.
     */
    protected static final String DU_RT_GEN_PHASE = "DEPLOY_UNIT_RT_GEN";
    /**
     * Name of the generation phase that generates the code describing the deployment of executables containing real-time
     * code
     */
    protected static final String DU_RT_DEPLOY_MODE_PHASE = "DEPLOY_UNIT_RT_DEPLOY_MODE";

    /* Server Specific Phases */
    /**
     * Name of the generation phase that generates the specifics of the DU on the server side
     */
    protected static final String DU_SERVER_PHASE = "DEPLOY_UNIT_SERVER";
    /**
     * Counterpart of DU_RT_GEN_PHASE for server executables; it also writes into GeneratedCode.
     */
    protected static final String DU_SERVER_GEN_PHASE = "DEPLOY_UNIT_SERVER_GEN";
    /**
     * Name of the generation phase that generates the code describing the deployment of executables containing server
     * code
     */
    protected static final String DU_SERVER_DEPLOY_MODE_PHASE = "DEPLOY_UNIT_SERVER_DEPLOY_MODE";

    /* Hybrid Specific Phases */
    /**
     * Names of the generation phases that generate the specifics of the DU for mixed executables
     */
    protected static final String DU_MIXED_S_PHASE = "DEPLOY_UNIT_MIXED_S";
    /**
     * A mixed executable runs the R phase into RealTime and the S phase into Server, then the
     * shared GEN phase into GeneratedCode.
     */
    protected static final String DU_MIXED_R_PHASE = "DEPLOY_UNIT_MIXED_R";
    protected static final String DU_MIXED_GEN_PHASE = "DEPLOY_UNIT_MIXED_GEN";

    /**
     * Name of the generation phase that generates the code describing the deployment of mixed executables
     */
    protected static final String DU_MIXED_DEPLOY_MODE_PHASE = "DEPLOY_UNIT_MIXED_DEPLOY_MODE";

    /**
     * Name of the generation phase that generates the XML configuration files
     */
    protected static final String DU_XML_PHASE = "DEPLOY_UNIT_XML";

    /**
     * Name of the generation phase that generates the FEC configuration files
     */
    protected static final String DU_FEC_PHASE = "DEPLOY_UNIT_FEC";

    /**
     * Fixed version used by every import210class call. It selects the cached core configuration
     * and the design schema, and it supplies the FESA_VERSION value.
     */
    private static final Version FESA_210_TO_3_BASE_VERSION = Version.createVersionNoCheck(1, 5, 1);

    /**
     * Used only by synchronizeStandalone for deploy units. That phase is called with a null
     * parameter map.
     */
    protected static final String DEPLOY_UNIT_RUN_SCRIPT_PHASE = "DEPLOY_UNIT_RUN_SCRIPT";

    /**
     * Name of the generation phase that generates the property adaptor beans
     */
    protected static final String BEAN_PROPERTY_ADAPTER_PHASE = "PROPERTY_ADAPTERS";

    /**
     * Name of the generation phase that generate the beans holding the property info (PPM..)
     */
    protected static final String BEAN_PROPERTY_PHASE = "PROPERTY_BEANS";

    /**
     * Name of the generation phase that generates the source code defining the enums that can be used in the Java Beans
     */
    protected static final String BEAN_ENUMS_PHASE = "ENUMS";

    /**
     * Name of the generation phase that generates the source code defining the bit maps that can be used in the Java
     * Beans
     */
    protected static final String BEAN_BITMAPS_PHASE = "BITMAPS";

    /**
     * Name of the generation phase that generates the data model implementation used by the Java Beans
     */
    protected static final String BEAN_DM_PHASE = "DM";

    /**
     * Name of the generation phase that generates the root code for Java Beans
     */
    protected static final String BEAN_ROOT_PHASE = "ROOT";

    /**
     * Name of the generation phase generating specific files for the FESA project
     */
    protected static final String BEAN_PROJECT_PHASE = "PROJECT_GENERATION";

    /**
     * Base package for the generated beans
     */
    protected static final String BEAN_BASE_PACKAGE = "src/java/cern/fesa/japc/";

    /**
     * Resolved through getBeanResource and launched in the bean project directory once all bean
     * phases have run.
     */
    protected static final String BEAN_BUILD_SCRIPT = "FesaBeanBuild";

    /**
     * Graph generation script
     */
    protected static final String GRAPH_DOCUMENTATION_SCRIPT = "fesa-graph.py";
    /**
     * Launched with -r and -o to produce <class>-<version>-interface.png in the docs folder.
     */
    protected static final String INTERFACE_GRAPH_DOCUMENTATION_SCRIPT = "fesa-interface-graph.py";

    /**
     * Html Documentation generator
     */
    protected static final String HTML_DOCUMENTATION_GENERATOR = "classes/documentation/FesaClassDoc.xslt";

    /**
     * Names of the FESA classes for device classes
     */
    protected static final String RTDEVICE_CLASS_NAME = "RTDeviceClass";
    protected static final String SERVERDEVICE_CLASS_NAME = "ServerDeviceClass";

    /**
     * Core generator configurations keyed by FESA version. synchronize, synchronizeSubsets and
     * import210class all share this map, and clear() empties it.
     */
    protected final Map<Version, GeneratorConfiguration> codegenConfigs;
    /**
     * Bean generator configurations keyed by the latest standalone codegen version found at call
     * time.
     */
    protected final Map<Version, GeneratorConfiguration> beanConfig;
    /**
     * Built on the first synchronizeStandalone call and kept afterwards. clear() does not reset
     * it, so it keeps the versions chosen at that first call.
     */
    protected GeneratorConfiguration standaloneConfig;
    /**
     * Passed to the version manager when choosing the latest standalone versions. It only affects
     * configurations loaded after it changes, because loaded ones are cached.
     */
    protected boolean includeDevVersions = false;

    /**
     * File names that beforeSynchronize deletes from every FEC folder. The list starts empty, so
     * nothing is deleted until setDeployUnitRunScripts supplies names.
     */
    protected List<String> deployUnitRunScripts = new ArrayList<>();

    /**
     * Only creates the empty caches. No configuration is loaded until a synchronize method needs
     * one.
     */
    public DefaultSynchronizer() throws FesaException {
        this.codegenConfigs = new HashMap<>();
        this.beanConfig = new HashMap<>();
    }

    @Override
    public void synchronize(FesaDocument fesaDocument) throws FesaException {
        // Delegates with localCompile set to false, so IS_LOCAL_FRAMEWORK is passed as "false".
        synchronize(fesaDocument, false);
    }

    /**
     * The document must sit in the project's src folder, because the project directory is taken as
     * the parent of the document's folder. Design classes and deploy units each get their own
     * phase sequence. Any other entity type throws FesaException, but only after the generated
     * folders have already been deleted and recreated.
     */
    public void synchronize(FesaDocument fesaDocument, boolean localCompile) throws FesaException {
        ResourceLocator resourceLocator = ResourceLocator.getInstance();
        ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);

        FesaEntity entity = fesaDocument.read();
        String entityName = entity.getName();
        Version entityFesaVersion = entity.getFesaVersion();

        // Retrieve the generation phases to execute
        GeneratorConfiguration config = codegenConfigs.get(entityFesaVersion);
        // On a cache miss the configuration file for this exact FESA version is loaded and stored.
        // Later documents with the same version reuse it.
        if (config == null) {
            config = getConfiguration(CODEGEN_CONFIG_FILE_NAME, entityFesaVersion);
            codegenConfigs.put(entityFesaVersion, config);
        }

        // Fill the common part of the parameters map
        Map<String, String> params = new HashMap<>();
        params.put(FESA_VERSION_PARAM, entity.getFesaVersion().toString());
        // Framework resources dir, same value for both params
        params.put(LOCAL_COMPILE_PARAM, Boolean.toString(localCompile));
        String fwklocation = resourceLocator.getFrameworkLocation();
        params.put(LOCAL_RESOURCES_PARAM, fwklocation);
        params.put(LOCAL_PATH_PARAM, fwklocation);

        params.put(NAME_PARAM, entityName);
        params.put(CLASS_RELEASE_PATH_PARAM, releaseManager.getClassReleasePath());

        // src is the folder holding the document, and projectDir is its parent. For
        // <project>/src/X.design, outputs go under <project>/src/X and <project>/generated.
        File src = fesaDocument.getParentFile();
        File projectDir = src.getParentFile();

        File srcNamed = new File(src, entityName);
        File srcRT = new File(srcNamed, "RealTime");
        File srcServer = new File(srcNamed, "Server");
        // Created for both entity types, because the deploy unit branch also writes into RealTime
        // and Server.
        srcRT.mkdirs();
        srcServer.mkdirs();

        File generated = new File(projectDir, "generated");
        File generatedCpp = new File(generated, "cpp");
        File generatedCode = new File(generatedCpp, entityName + File.separator + "GeneratedCode");
        File generatedXml = new File(generated, "xml");

        // generated/cpp and generated/xml are removed whole on every run, so they hold only this
        // run's output. User code under src is never deleted here.
        deleteGeneratedDir(generatedCpp);
        deleteGeneratedDir(generatedXml);

        // Recreated after deletion. A failed deletion is only logged, so these calls may find the
        // folders still present.
        generatedCode.mkdirs();
        generatedXml.mkdirs();

        if (entity instanceof DesignClass) {
            DesignClass design = (DesignClass) entity;

            File srcCommon = new File(srcNamed, "Common");
            File userRt = new File(srcRT, "UserCode");
            File userServer = new File(srcServer, "UserCode");

            // A single-level mkdir is enough because srcNamed was already created by srcRT.mkdirs
            // above.
            srcCommon.mkdir();
            userRt.mkdirs();
            userServer.mkdirs();

            // The className key is added only for design classes. The deploy unit branch never
            // sets it.
            params.put(CLASS_NAME_PARAM, entityName);

            /* Generate top part */
            config.generatePhase(TOP_CODE_PHASE, fesaDocument, projectDir, params);

            /* Generate the generated artifacts */
            config.generatePhase(GENERATED_CODE_PHASE, fesaDocument, generatedCode, params);

            /* Generate the common part */
            config.generatePhase(COMMON_CODE_PHASE, fesaDocument, srcCommon, params);

            /* Real-Time */
            {
                // Collects the C++ sources already present, then removes every file a phase
                // reports as generated; whatever remains is marked obsolete. For example, if
                // RealTime holds A.h, A.cpp and Old.cpp and action A exists, only Old.cpp is left
                // in the set.
                Set<File> sources = FileUtils.listCppSources(srcRT);
                // remove files generated directly by the RT phase
                sources.removeAll(config.generatePhase(RT_CODE_PHASE, fesaDocument, srcRT, params));
                // add to params the current action name

                for (String rtActionName : design.getRTActionNames()) {
                    File h = new File(srcRT, rtActionName + ".h");
                    File cpp = new File(srcRT, rtActionName + ".cpp");

                    // Only the header decides: if A.h exists, A is not regenerated and the
                    // developer's A.h and A.cpp are kept. An existing A.cpp without A.h does
                    // trigger regeneration.
                    if (!sources.contains(h)) {
                        params.put(ACTION_PARAM, rtActionName);
                        params.put(ACTION_NAME_PARAM, rtActionName);
                        sources.removeAll(config.generatePhase(RT_ACTION_CODE_PHASE, fesaDocument, srcRT, params));
                    } else {
                        sources.remove(h);
                        sources.remove(cpp);
                    }
                }

                // add to params the current event name
                for (Element event : design.getCustomEventSourceElements()) {
                    // The event name comes from the element's "name" attribute, the same string as
                    // NAME_PARAM. It gives the file names, e.g. Ev.h, Ev.cpp, EvProducer.h and
                    // EvProducer.cpp.
                    String eventName = event.getAttribute(NAME_PARAM);
                    File h = new File(srcRT, eventName + ".h");
                    File cpp = new File(srcRT, eventName + ".cpp");
                    File hProducer = new File(srcRT, eventName + "Producer.h");
                    File cppProducer = new File(srcRT, eventName + "Producer.cpp");

                    // Same rule as for actions, but here four files are kept out of the obsolete
                    // set when the header exists.
                    if (!sources.contains(h)) {
                        params.put(EVENT_PARAM, eventName);
                        params.put(EVENT_SOURCE_NAME_PARAM, eventName);
                        sources.removeAll(config.generatePhase(RT_EVENTS_CODE_PHASE, fesaDocument, srcRT, params,
                                event));
                    } else {
                        sources.remove(h);
                        sources.remove(cpp);
                        sources.remove(hProducer);
                        sources.remove(cppProducer);
                    }
                }

                // Mark all obsolete files
                FileUtils.markObsolete(sources);
            }

            /* Server */
            {
                // Same scheme as the RealTime block, applied to the Server folder and the custom
                // server action names.
                Set<File> sources = FileUtils.listCppSources(srcServer);
                sources.removeAll(config.generatePhase(SERVER_CODE_PHASE, fesaDocument, srcServer, params));

                // add to params the current action name
                for (String serverActionName : design.getCustomServerActionNames()) {
                    File h = new File(srcServer, serverActionName + ".h");
                    File cpp = new File(srcServer, serverActionName + ".cpp");

                    // A server action is generated only when its header is absent. Otherwise its
                    // header and cpp are spared from being marked obsolete.
                    if (!sources.contains(h)) {
                        params.put(ACTION_PARAM, serverActionName);
                        params.put(ACTION_NAME_PARAM, serverActionName);
                        sources.removeAll(config.generatePhase(SERVER_ACTIONS_CODE_PHASE, fesaDocument, srcServer,
                                params));
                    } else {
                        sources.remove(h);
                        sources.remove(cpp);
                    }
                }

                // Mark all obsolete files
                FileUtils.markObsolete(sources);
            }

            /* Generate XML */
            config.generatePhase(XML_PHASE, fesaDocument, generatedXml, params);

            /* Generate Views */
            config.generatePhase(VIEWS_PHASE, fesaDocument, generatedXml, params);

            // Determine the parameter required to generate the various views
            DesignClassHeader inheritedClass = design.getInheritance();
            // With inheritance, both path keys point to <release location>/<parent name>/<parent
            // version>. Without it, neither key is added to params.
            if (inheritedClass != null) {
                File releasedInherited = new File(releaseManager.getClassReleaseLocation(),
                        inheritedClass.getName() + "/" + inheritedClass.getVersion());
                String path = releasedInherited.getAbsolutePath();
                params.put(INHERITED_PATH_PARAM, path);
                params.put(COMPOSED_PATH_PARAM, path);
            }
            // The inheritance and scheduling generators are given INHERITED_PATH as a named
            // parameter. The composed generator is built without a parameter-name list.
            List<String> parameterNames = Collections.singletonList(INHERITED_PATH_PARAM);

            File inheritanceXslt = resourceLocator.getCodegenCoreResource(INHERITED_VIEW_GENERATOR, entityFesaVersion,
                    ResourceLocator.ResourceType.XML);
            // The output name pattern refers to className, which is present in params for design
            // classes.
            Generator inheritanceGenerator = new XslGenerator(inheritanceXslt, "${className}InheritedView.xml", true,
                    parameterNames);
            inheritanceGenerator.generate(fesaDocument, generatedXml, params);

            File composedXslt = resourceLocator.getCodegenCoreResource(COMPOSED_VIEW_GENERATOR, entityFesaVersion,
                    ResourceLocator.ResourceType.XML);
            Generator composedGenerator = new XslGenerator(composedXslt, "${className}ComposedView.xml", true);
            composedGenerator.generate(fesaDocument, generatedXml, params);

            File schedulingXslt = resourceLocator.getCodegenCoreResource(SCHEDULING_VIEW_GENERATOR, entityFesaVersion,
                    ResourceLocator.ResourceType.XML);
            Generator schedulingGenerator = new XslGenerator(schedulingXslt, "${className}SchedulingView.xml", true,
                    parameterNames);
            schedulingGenerator.generate(fesaDocument, generatedXml, params);
        } else if (entity instanceof DeployUnit) {
            // src/test holds one folder per FEC; it is read later for timing files.
            File test = new File(src, "test");
            test.mkdirs();

            // DeployMode lives under GeneratedCode. Any C++ sources still in it are deleted before
            // the deploy-mode phases write new ones.
            File deployMode = new File(generatedCode, "DeployMode");
            deployMode.mkdirs();
            for (File f : FileUtils.listCppSources(deployMode)) {
                f.delete();
            }

            DeployUnit deployUnit = (DeployUnit) entity;
            String duVersion = deployUnit.getVersion().toString();
            params.put(DEPLOY_UNIT_NAME_PARAM, entityName);
            params.put(DEPLOY_UNIT_VERSION_PARAM, duVersion);
            params.put(DEPLOY_UNIT_CAPITAL_VERSION_PARAM, duVersion);

            // Generate general artifacts
            config.generatePhase(DU_PHASE, fesaDocument, projectDir, params);
            config.generatePhase(DU_GEN_PHASE, fesaDocument, generatedCode, params);

            // Now generate executable/exec-mode specific files
            for (String type : deployUnit.getExecutables()) {
                if (type.equals("rt")) {
                    params.put(DU_EXECUTABLE_EXTENSION_PARAM, "_R");
                    config.generatePhase(DU_RT_PHASE, fesaDocument, srcRT, params);
                    config.generatePhase(DU_RT_GEN_PHASE, fesaDocument, generatedCode, params);
                    config.generatePhase(DU_RT_DEPLOY_MODE_PHASE, fesaDocument, deployMode, params);
                } else if (type.equals("server")) {
                    params.put(DU_EXECUTABLE_EXTENSION_PARAM, "_S");
                    config.generatePhase(DU_SERVER_PHASE, fesaDocument, srcServer, params);
                    config.generatePhase(DU_SERVER_GEN_PHASE, fesaDocument, generatedCode, params);
                    config.generatePhase(DU_SERVER_DEPLOY_MODE_PHASE, fesaDocument, deployMode, params);
                } else if (type.equals("mixed")) {
                    params.put(DU_EXECUTABLE_EXTENSION_PARAM, "_M");
                    // A mixed executable writes into both RealTime and Server, then into
                    // GeneratedCode and DeployMode.
                    config.generatePhase(DU_MIXED_R_PHASE, fesaDocument, srcRT, params);
                    config.generatePhase(DU_MIXED_S_PHASE, fesaDocument, srcServer, params);
                    config.generatePhase(DU_MIXED_GEN_PHASE, fesaDocument, generatedCode, params);
                    config.generatePhase(DU_MIXED_DEPLOY_MODE_PHASE, fesaDocument, deployMode, params);
                } else {
                    throw new FesaException();
                }
            }

            // Takes the first entry of the base resources location list. It is set only for deploy
            // units and only before the XML and FEC phases.
            params.put(RESOURCES_PARAM, resourceLocator.getBaseResourcesLocationList()[0]);

            // Generate configuration files and potential extra files
            config.generatePhase(DU_XML_PHASE, fesaDocument, generatedXml, params);

            // Each folder in src/test is treated as a FEC named after the folder. For folder fecA,
            // the file fecA/fecATiming.xml, not the deploy unit document, is the input of
            // DEPLOY_UNIT_FEC. A folder without that file only logs an error and is skipped.
            Set<File> testDirs = FileUtils.listDirectories(test);
            for (File dir : testDirs) {
                String fecName = dir.getName();
                File timingFile = new File(dir, fecName + "Timing.xml");
                if (timingFile.exists()) {
                    params.put(FEC_NAME_PARAM, fecName);
                    config.generatePhase(DU_FEC_PHASE, timingFile, generatedXml, params);
                } else { // skipping test dirs for which we don't find a timing xml file
                    LOGGER.error("Could not generate files for FEC {}. " + "Missing configuration file {}", fecName,
                            timingFile.getName());
                }
            }

        } else {
            // Reached for entity types other than design classes and deploy units, such as
            // instantiation documents.
            throw new FesaException();
        }
    }

    /**
     * Applies the same timing-file rule as synchronize to pick FEC folders, but locates src
     * through getProjectPath. The LinkedHashSet keeps the listing order. A document that is not a
     * deploy unit yields an empty set.
     */
    protected Set<File> getFecFolders(FesaDocument fesaDocument) {
        if (fesaDocument.isDeployUnit()) {
            final File src = new File(fesaDocument.getProjectPath(), "src");
            final File test = new File(src, "test");
            final Set<File> potentialFecDirs = FileUtils.listDirectories(test);
            Set<File> fecDirs = new LinkedHashSet<>();
            for (File dir : potentialFecDirs) {
                String fecName = dir.getName();
                File timingFile = new File(dir, fecName + "Timing.xml");
                if (timingFile.exists()) {
                    fecDirs.add(dir);
                }
            }
            return fecDirs;
        }
        return new HashSet<>();
    }

    @Override
    public void beforeSynchronize(FesaDocument fesaDocument) {
        if (fesaDocument.isDeployUnit()) {
            final Set<File> fecFolders = getFecFolders(fesaDocument);
            for (File fecFolder : fecFolders) {
                for (final String runScriptName : deployUnitRunScripts) {
                    File runScript = new File(fecFolder, runScriptName);
                    if (runScript.exists()) {
                        runScript.delete();
                    }
                }
            }
        }
    }

    @Override
    public void synchronizeStandalone(FesaDocument fesaDocument, boolean localCompile) throws FesaException {
        ResourceLocator resourceLocator = ResourceLocator.getInstance();
        ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
        FesaEntity entity = fesaDocument.read();
        String entityName = entity.getName();
        // Retrieve the generation phases to execute
        if (standaloneConfig == null) {
            Version codeGenConfigVersion = ServiceLocator.getService(VersionManager.class)
                    .getLatestCodegenCoreStandaloneVersion(includeDevVersions);

            Version generatorVersion = ServiceLocator.getService(VersionManager.class)
                    .getLatestCodegenStandaloneVersion(includeDevVersions);

            standaloneConfig = getCoreStandaloneConfiguration(STANDALONE_CODEGEN_CONFIG_FILE_NAME, codeGenConfigVersion, generatorVersion);
        }
        File projectDir = fesaDocument.getProjectPath();
        File src = new File(projectDir, "src");
        File generated = new File(projectDir, "generated");
        File generatedXml = new File(generated, "xml");
        // For design classes only the CLASS_VIEWS phase runs, writing into generated/xml. Unlike
        // synchronize, generated/xml is not deleted first here.
        if (entity instanceof DesignClass) {
            // Fill the common part of the parameters map
            Map<String, String> params = new HashMap<>();
            params.put(FESA_VERSION_PARAM, entity.getFesaVersion().toString());
            // Framework resources dir, same value for both params
            params.put(LOCAL_COMPILE_PARAM, Boolean.toString(localCompile));
            String fwklocation = resourceLocator.getFrameworkLocation();
            params.put(LOCAL_RESOURCES_PARAM, fwklocation);
            params.put(LOCAL_PATH_PARAM, fwklocation);
            params.put(NAME_PARAM, entityName);
            params.put(CLASS_RELEASE_PATH_PARAM, releaseManager.getClassReleasePath());
            params.put(CLASS_NAME_PARAM, entityName);
            // generate appropriate files for Core
            standaloneConfig.generatePhase("CLASS_VIEWS", fesaDocument, generatedXml, params);
        } else if (entity instanceof DeployUnit) {
            // generate auto execute file
            File testDirectory = new File(src, "test");
            // Writes the run script into src/test with no parameter map.
            standaloneConfig.generatePhase(DEPLOY_UNIT_RUN_SCRIPT_PHASE, fesaDocument, testDirectory, null);
        }
    }

    @Deprecated
    @Override
    public void synchronizeBeans(final FesaDocument fesaDocument) throws FesaException {
        throw new UnsupportedOperationException("This method is deprecated");
    }

    @Override
    public void synchronizeBeans(final FesaDocument fesaDocument, File beansProjectPath) throws FesaException {
        // Run the bean generation in standalone mode
        System.setProperty("japc.fesa.gen.standalone", "true");
        File beanDir;
        // A null path gives <project>/generated/bean. Otherwise the given folder is used directly
        // as the bean project root.
        if (beansProjectPath == null) {
            File projectDir = fesaDocument.getProjectPath();
            beanDir = new File(projectDir, "generated" + File.separator + "bean");
        } else {
            beanDir = beansProjectPath; // assume param refers to project dir
        }
        // Reading a document that is not a design class fails here with a ClassCastException.
        DesignClass design = (DesignClass) fesaDocument.read();
        String className = design.getName();

        // Update the design class using latest fesa bean version
        File tempDir = null;
        FesaDocument designToUse;
        Version fesaVersion = design.getFesaVersion();
        VersionManager versionManager = ServiceLocator.getService(VersionManager.class);
        FwkVersion latestFesaVersion = versionManager.getLatestFesaVersion();
        if (fesaVersion.lowerThan(latestFesaVersion)) {
            try {
                tempDir = Files.createTempDirectory("FesaBean").toFile();
                LOGGER.info("Class will use bean generation version " + latestFesaVersion);
                File srcDir = new File(tempDir, className + File.separatorChar + "src");
                // A false return from mkdirs becomes an IOException, which the catch below wraps
                // as a FesaException.
                if (!srcDir.mkdirs()) {
                    throw new IOException("Unable to create directory " + srcDir.getAbsolutePath());
                }
                // copy current design
                File destDesign = new File(srcDir, fesaDocument.getName());
                Path newDesign = Files.copy(fesaDocument.getAbsoluteFile().toPath(),
                        destDesign.getAbsoluteFile().toPath());
                FesaDocument newClass = new FesaDocument(newDesign.toFile());

                // Update the new class with the latest fesa update
                ServiceLocator.getService(Updater.class).update(newClass, latestFesaVersion);
                designToUse = newClass;
            } catch (IOException e) {
                throw new FesaException("Unable to create temporary directory", e);
            }
        } else {
            designToUse = fesaDocument;
        }

        Map<String, String> params = new HashMap<>();
        params.put(CLASS_NAME_PARAM, className);

        // Create base generated folders
        File beanBasePackage = new File(beanDir, BEAN_BASE_PACKAGE + className.toLowerCase());
        // Ensure the bean directory is clean
        try {
            // Empties beanDir so that no bean from an earlier run survives. A failure aborts
            // before any generation.
            FileUtils.deleteFolderContent(beanDir, false);
        } catch (IOException e) {
            throw new FesaException("Unable to delete contents of folder " + beanDir.getAbsolutePath(), e);
        }
        beanBasePackage.mkdirs();

        // The bean configuration is chosen by the latest standalone codegen version, not by the
        // class's FESA version.
        Version latestCodegenStandaloneVersion = versionManager.getLatestCodegenStandaloneVersion(includeDevVersions);

        GeneratorConfiguration config = beanConfig.get(latestCodegenStandaloneVersion);
        if (config == null) {
            config = getStandaloneConfiguration(BEAN_CONFIG_FILE_NAME, latestCodegenStandaloneVersion);
            beanConfig.put(latestCodegenStandaloneVersion, config);
        }

        // Generate property adapters at 'adapters' package
        File adapterPackage = new File(beanBasePackage, "adapters");
        // Single-level mkdir works for these packages because beanBasePackage was created with
        // mkdirs. dm/impl is two levels deep, so it needs mkdirs.
        adapterPackage.mkdir();
        config.generatePhase(BEAN_PROPERTY_ADAPTER_PHASE, designToUse, adapterPackage, params);
        // Generate property beans at 'bean' package
        File beanPackage = new File(beanBasePackage, "bean");
        beanPackage.mkdir();
        config.generatePhase(BEAN_PROPERTY_PHASE, designToUse, beanPackage, params);
        // Generate enums at 'enums' package
        File enumsPackage = new File(beanBasePackage, "enums");
        enumsPackage.mkdir();
        config.generatePhase(BEAN_ENUMS_PHASE, designToUse, enumsPackage, params);
        // Generate bitmaps at 'bitmaps' package
        File bitMapsPackage = new File(beanBasePackage, "bitmaps");
        bitMapsPackage.mkdir();
        config.generatePhase(BEAN_BITMAPS_PHASE, designToUse, bitMapsPackage, params);
        // Generate DM at 'dm/impl' package
        File dmImplPackage = new File(beanBasePackage, "dm/impl");
        dmImplPackage.mkdirs();
        config.generatePhase(BEAN_DM_PHASE, designToUse, dmImplPackage, params);
        // Generate Root classes at base package
        config.generatePhase(BEAN_ROOT_PHASE, designToUse, beanBasePackage, params);

        //Generate project files
        config.generatePhase(BEAN_PROJECT_PHASE, designToUse, beanDir, params);

        // Remove the temporary copy of the design if one was made
        if (tempDir != null) {
            // The temporary copy is removed before the build, once all phases have read it. A
            // failed removal only logs a warning.
            try {
                FileUtils.delete(tempDir);
            } catch (IOException e) {
                LOGGER.warn("Unable to delete temporary directory " + tempDir, e);
            }
        }

        // Build project
        try {
            // Any IO error, interruption or runtime failure while building is reported as a
            // FesaException naming the class.
            File buildScript = ResourceLocator.getInstance().getBeanResource(BEAN_BUILD_SCRIPT);
            ProcessUtils.launchProcess(buildScript.getPath(), beanDir);
        } catch (IOException | InterruptedException | RuntimeException e) {
            throw new FesaException("Could not build beans for " + className, e);
        }
    }

    @Override
    public FesaDocument synchronizeDocumentation(FesaDocument fesaDocument) throws FesaException {
        // Creates docs/<class>.xmldoc from the first documentation template for the class's FESA
        // version if that file is absent, then renders graphs when Graphviz is available. The
        // documentation document is returned either way.
        DesignClass design = (DesignClass) fesaDocument.read();
        String className = design.getName();
        Version productVersion = design.getVersion();
        Version fesaVersion = design.getFesaVersion();

        File docDir = new File(fesaDocument.getProjectPath(), "docs");
        docDir.mkdir();
        FesaDocument documentationFile = new FesaDocument(docDir, className + ".xmldoc");
        // An existing documentation file is left as it is. Only a log line records that it was
        // found.
        if (!documentationFile.exists()) {
            // write a new documentation model
            FesaDocument docTemplate = new FesaDocument(
                    ResourceLocator.getInstance().getDocumentationClassTemplates(fesaVersion).get(0));
            File schema = ResourceLocator.getInstance().getDocumentationClassSchema(fesaVersion);
            DocumentationClass documentationClass = (DocumentationClass) docTemplate.read();
            // The new documentation model is stamped with the design's FESA version and the
            // matching schema before it is written.
            documentationClass.setFesaVersion(fesaVersion);
            documentationClass.setSchema(schema);
            documentationFile.write(documentationClass);
        } else {
            LOGGER.info("Documentation class for {} already exists", className);
        }

        try {
            // Generate graph png
            if (ProcessUtils.commandExists("dot")) {
                File graph = ResourceLocator.getInstance().getGraphResource(GRAPH_DOCUMENTATION_SCRIPT);
                File interfacegraph = ResourceLocator.getInstance()
                        .getGraphResource(INTERFACE_GRAPH_DOCUMENTATION_SCRIPT);

                // graphviz configured, generating documentation
                String fileName = className + '-' + productVersion;
                File extraFile = new File(docDir, fileName + ".extra");
                if (!extraFile.exists()) {
                    extraFile.createNewFile();
                }
                // The first script receives the png format, the extra file through -e, and the
                // design path. The second receives -r and an output name ending in -interface.png.
                // Both run in the docs folder.
                ProcessUtils.launchProcess(
                        graph.getPath() + " -f png -e " + extraFile.getPath() + " " + fesaDocument.getPath() + "",
                        docDir);
                ProcessUtils.launchProcess(interfacegraph.getPath() + " -f png -r -o " + fileName + "-interface.png "
                        + fesaDocument.getPath() + "", docDir);
            } else {
                // Not aborting when graphviz is missing
                LOGGER.warn("SKIPPED fesa-graph: graphviz should be installed to generate graph documentation");
            }
            return documentationFile;
        } catch (IOException | InterruptedException e) {
            throw new FesaException("Could not generate graph documentation for" + className, e);
        }
    }

    @Override
    public File synchronizeHTMLDocumentation(FesaDocument fesaDocument) throws FesaException {
        // Expects an .xmldoc document. The class name is its file name with ".xmldoc" removed,
        // e.g. MyDev.xmldoc gives MyDev.
        DocumentationClass documentationClass = (DocumentationClass) fesaDocument.read();
        String className = fesaDocument.getName().replace(".xmldoc", "");
        Version fesaVersion = documentationClass.getFesaVersion();

        // Generate the documentation
        File docDir = fesaDocument.getParentFile();
        // The design is expected at <project>/src/<class>.design. Its absolute path is handed to
        // the stylesheet under the FesaClassDesign key.
        FesaDocument design = new FesaDocument(fesaDocument.getProjectPath(),
                "src" + File.separator + className + ".design");

        // Create params
        Map<String, String> params = new HashMap<>();
        params.put(CLASS_NAME_PARAM, className);
        params.put(DESIGN_CLASS_PATH_PARAM, design.getAbsolutePath());

        File xslGeneratorFile = ResourceLocator.getInstance().getCodegenCoreResource(HTML_DOCUMENTATION_GENERATOR,
                fesaVersion, ResourceLocator.ResourceType.XML);
        XslGenerator htmlDocumentationGenerator = new XslGenerator(xslGeneratorFile, className + HTML_EXTENSION, true,
                Collections.singletonList(DESIGN_CLASS_PATH_PARAM));

        htmlDocumentationGenerator.generate(fesaDocument, docDir, params);
        // Returns the path the generator was told to write: <docs folder>/<class>.html.
        return (new File(docDir, className + HTML_EXTENSION));
    }

    @Override
    public void import210class(final File fesa210class, final File outputDirectory, final String fesaClassName)
            throws FesaException {
        // Reuses the same cache as synchronize, keyed by the fixed base version, so imports share
        // one loaded configuration.
        GeneratorConfiguration config = codegenConfigs.get(FESA_210_TO_3_BASE_VERSION);
        if (config == null) {
            config = getConfiguration(CODEGEN_CONFIG_FILE_NAME, FESA_210_TO_3_BASE_VERSION);
            codegenConfigs.put(FESA_210_TO_3_BASE_VERSION, config);
        }
        final Map<String, String> params = new HashMap<>();
        // The lower-case "classname" key is distinct from the className key used elsewhere in this
        // class.
        params.put("classname", fesaClassName);
        params.put(FESA_VERSION_PARAM, FESA_210_TO_3_BASE_VERSION.toString());
        params.put(SCHEMA_PATH_PARAM,
                ResourceLocator.getInstance().getDesignClassSchema(FESA_210_TO_3_BASE_VERSION).getPath());
        // The IMPORT_CODE phase reads the given file directly rather than a FesaDocument.
        config.generatePhase("IMPORT_CODE", fesa210class, outputDirectory, params);
    }

    @Override
    public List<File> synchronizeSubsets(FesaDocument fesaDocument) throws FesaException {
        // Builds subset output according to the entity type. Returns null for FESA versions below
        // 3.0.0, for a design with no subsets, and for entity types that have no subset branch.
        FesaEntity entity = fesaDocument.read();
        Version entityFesaVersion = entity.getFesaVersion();

        if (entityFesaVersion.lowerThan(new Version("3.0.0"))) {
            LOGGER.error("Subset creation not supported by FESA versions < 3.0.0");
            return null;
        }

        if (entity instanceof DesignClass) {
            // Retrieve the generation phases to execute
            GeneratorConfiguration config = codegenConfigs.get(entityFesaVersion);
            if (config == null) {
                config = getConfiguration(CODEGEN_CONFIG_FILE_NAME, entityFesaVersion);
                codegenConfigs.put(entityFesaVersion, config);
            }

            DesignClass design = (DesignClass) fesaDocument.read();
            String className = design.getName();

            // Each returned node is a subset's name attribute, and its node value is the subset
            // name.
            List<Node> subsets = design
                    .getNodes("/equipment-model/interface/subset-interfaces/subset/@name");

            if (!subsets.isEmpty()) {
                List<String> parameterNames = new ArrayList<>();
                parameterNames.add("SUBSET_NAME");
                parameterNames.add("className");
                parameterNames.add("classname");
                parameterNames.add("subsetname");

                File src = fesaDocument.getParentFile();
                File projectDir = src.getParentFile();

                File subsetsDir = new File(projectDir, "subset");
                subsetsDir.mkdirs();

                // Each subset gets a fresh map in which className is the design name and classname
                // is the document's file name. All files from every subset's SUBSETS phase are
                // collected in order and returned.
                List<File> subsetFiles = new ArrayList<>();
                for (Node s : subsets) {
                    Map<String, String> params = new HashMap<>();
                    params.put(CLASS_NAME_PARAM, className);
                    params.put("SUBSET_NAME", s.getNodeValue());
                    LOGGER.trace("Available subsets: " + s.getNodeValue());
                    params.put("classname", fesaDocument.getName());
                    params.put("subsetname", s.getNodeValue());
                    List<File> generated = config.generatePhase("SUBSETS", fesaDocument, subsetsDir, params);
                    subsetFiles.addAll(generated);
                    for (File f : generated) {
                        LOGGER.info("Subset: " + f.getName());
                    }
                    params.clear();
                }

                return subsetFiles;

            } else {
                // No subsets leads to the final return null at the end of the method.
                LOGGER.info("No subsets are defined in the FESA class design.");
            }

        } else if (entity instanceof DeployUnit) {
            // Copies the deploy unit to <project>/subset/<name>subset, e.g. X.deploy becomes
            // X.deploysubset, and strips its class entries. It then adds one class entry per
            // subset of each original class, carrying that class's version numbers and path, and
            // returns the copy.
            DeployUnit deployUnit = (DeployUnit) fesaDocument.read();

            try {
                // Create 'subset' directory if necessary
                String path = fesaDocument.getParentFile().getParentFile().getAbsolutePath() + File.separator + "subset";
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                    // Wait before using the newly created directory
                    Thread.sleep(1000);
                }
                // Create a copy of deploy unit file
                File deployUnitFakeFile = new File(path + File.separator + fesaDocument.getName() + "subset");
                FileUtils.copy(fesaDocument.getAbsoluteFile(), deployUnitFakeFile);

                // Parsing deploy unit copy
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                // The parser does not load external general or parameter entities, ignores
                // XInclude and leaves entity references unexpanded.
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                documentBuilderFactory.setXIncludeAware(false);
                documentBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(deployUnitFakeFile.getAbsolutePath());
                DeployUnit deployUnitFake = new DeployUnit(document);

                // Remove the classes from the document model
                for (Element classNode : deployUnitFake.getElements("deploy-unit/class")) {
                    XmlUtils.removeNode(classNode);
                }

                // Iterates over the classes of the original deploy unit, which the removals above
                // do not touch.
                List<DesignClassHeader> classes = deployUnit.getClasses();
                // Loop over each class
                for (int i = 0; i < classes.size(); i++) {
                    DesignClassHeader designHeader = classes.get(i);
                    List<Node> subsets = getSubsets(designHeader);
                    // Create one class inclusion per class subset
                    for (Node n : subsets) {
                        String subsetName = n.getNodeValue();
                        // New elements are created from the parsed copy's document so they can be
                        // attached to it.
                        Element newClass = document.createElement("class");
                        Element className = document.createElement("class-name");
                        className.appendChild(document.createTextNode(subsetName));
                        newClass.appendChild(className);
                        Element classMajorVersion = document.createElement("class-major-version");
                        classMajorVersion.appendChild(
                                document.createTextNode(String.valueOf(designHeader.getMajorVersion())));
                        newClass.appendChild(classMajorVersion);
                        Element classMinorVersion = document.createElement("class-minor-version");
                        classMinorVersion.appendChild(
                                document.createTextNode(String.valueOf(designHeader.getMinorVersion())));
                        newClass.appendChild(classMinorVersion);
                        Element classTinyVersion = document.createElement("class-tiny-version");
                        classTinyVersion.appendChild(
                                document.createTextNode(String.valueOf(designHeader.getTinyVersion())));
                        newClass.appendChild(classTinyVersion);
                        Element classDeviceInstance = document.createElement("device-instance");
                        // Each subset entry is written with device-instance set to "required".
                        classDeviceInstance.appendChild(document.createTextNode("required"));
                        newClass.appendChild(classDeviceInstance);
                        Element classPath = document.createElement("path");
                        classPath.appendChild(document.createTextNode(designHeader.getPath()));
                        newClass.appendChild(classPath);
                        DesignClassHeader classHeader = new DesignClassHeader(newClass);
                        deployUnitFake.addClass(classHeader);
                    }
                    // The copy is rewritten after each class. The last write contains the subset
                    // entries of every class.
                    XmlUtils.writeDocument(deployUnitFakeFile, document);
                    LOGGER.info("Fake deploy-unit file for database insertion created: {}",
                            deployUnitFakeFile.getAbsolutePath());
                }
                return Collections.singletonList(deployUnitFakeFile);
            } catch (Exception e) {
                // Any failure, including parse errors or an interrupted sleep, is wrapped with the
                // document's path.
                throw new FesaException("Could not create the subset file of " + fesaDocument.getAbsolutePath(), e);
            }

        } else if (entity instanceof InstantiationClass) {
            // Copies the instantiation document into a subset folder beside it, finds its deploy
            // unit, and for each class subset inserts a renamed copy of the class block holding
            // only that subset's devices. The original class blocks are removed at the end.
            InstantiationClass instance = (InstantiationClass) fesaDocument.read();

            try {
                // Create 'subset' directory if necessary
                String path = fesaDocument.getParentFile().getAbsolutePath() + File.separator + "subset";
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                    // Wait before using the newly created directory
                    Thread.sleep(1000);
                }

                // Create a copy of instance time document
                File instanceFakeFile = new File(path + File.separator + fesaDocument.getName() + "subset");
                FileUtils.copy(fesaDocument.getAbsoluteFile(), instanceFakeFile);
                // Parsing instance copy
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                documentBuilderFactory.setXIncludeAware(false);
                documentBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(instanceFakeFile.getAbsolutePath());
                InstantiationClass instanceFake = new InstantiationClass(document);

                // Retrieve instantiation class deploy unit
                String deployUnitName = instance.getHeader().getName()
                        .replace("Instance", "");
                path = fesaDocument.getParentFile().getParentFile().getParentFile().getAbsolutePath() + File.separator + deployUnitName + ".deploy";
                File du = new File(path);
                // Parsing du file
                Document documentDU = documentBuilder.parse(du.getAbsolutePath());
                DeployUnit deployUnit = new DeployUnit(documentDU);

                // Records every class of the deploy unit so the original class blocks can be
                // removed after all subset copies exist.
                List<String> classNames = new ArrayList<>();
                List<DesignClassHeader> classes = deployUnit.getClasses();
                // Loop over each class
                for (int i = 0; i < classes.size(); i++) {
                    DesignClassHeader designHeader = classes.get(i);
                    classNames.add(designHeader.getName());
                    List<Node> subsets = getSubsets(designHeader);
                    // Create one class inclusion per class subset
                    for (Node n : subsets) {
                        String subsetName = n.getNodeValue();
                        List<Element> classInstanceNodes = instanceFake.getElements(
                                "instantiation-unit/classes/" + designHeader.getName());
                        for (Element en : classInstanceNodes) {

                            if (en instanceof Element) {

                                // Insert a renamed copy of the class node before the original
                                Node copy = en.cloneNode(true);
                                document.renameNode(copy, copy.getNamespaceURI(), subsetName);
                                en.getParentNode().insertBefore(copy, en);

                                LOGGER.trace("Node {} inserted in {}.", subsetName,
                                        instanceFakeFile.getAbsolutePath());

                                // Remove device-instances not associated to this subset
                                List<Element> deviceInstanceSubsetCfgNodes = instanceFake
                                        .getElements("instantiation-unit/classes/" + subsetName
                                                + "/device-instance/configuration/subset/value");
                                // A subset value sits in
                                // device-instance/configuration/subset/value, so three parents up
                                // is the device-instance holding the name attribute. For subset A,
                                // a device dev1 whose value is B is removed from A's block.
                                for (Element d : deviceInstanceSubsetCfgNodes) {
                                    if (d instanceof Element && !subsetName.equals(d.getTextContent())) {
                                        NamedNodeMap attr = d.getParentNode().getParentNode().getParentNode()
                                                .getAttributes();
                                        Node na = attr.getNamedItem("name");

                                        List<Element> deviceInstanceNodes = instanceFake
                                                .getElements("instantiation-unit/classes/" + subsetName
                                                        + "/device-instance[@name='" + na.getNodeValue() + "']");
                                        if (!deviceInstanceNodes.isEmpty()) {
                                            for (Node dd : deviceInstanceNodes) {
                                                LOGGER.trace("Remove node {}", dd.getTextContent());
                                                XmlUtils.removeNode(dd);
                                            }
                                        }
                                    }
                                }

                                // Append the subset name to the global instance names of the subset
                                List<Element> globalInstanceNodes = instanceFake
                                        .getElements("instantiation-unit/classes/" + subsetName + "/global-instance");
                                // Each global instance in the subset block gets the subset name
                                // appended, e.g. name "glob" in subset A becomes "globA".
                                for (Element g : globalInstanceNodes) {
                                    if (g instanceof Element) {
                                        NamedNodeMap ga = g.getAttributes();
                                        Node gan = ga.getNamedItem("name");
                                        gan.setNodeValue(gan.getNodeValue() + subsetName);
                                    }
                                }

                            }
                        }

                        // Duplicate the <classes> nodes in prio-management tag
                        List<Element> prioManagementNodes = instanceFake
                                .getElements("instantiation-unit/prio-management/classes");

                        // In each prio-management classes element, the first child element,
                        // whichever class it names, is cloned, renamed to the subset and inserted
                        // before it.
                        for (Element pn : prioManagementNodes) {
                            // Only the first child node is considered
                            Node np = XmlUtils.getFirstChildElement(pn);
                            // Duplicate the node with one for each subset
                            Node copy = np.cloneNode(true);
                            document.renameNode(copy, copy.getNamespaceURI(), subsetName);
                            np.getParentNode().insertBefore(copy, np);
                            LOGGER.trace("Prio Management node {} inserted in {}.", subsetName,
                                    instanceFakeFile.getAbsolutePath());
                        }
                    }

                    // The copy is written after each class so the file reflects progress so far. A
                    // final write follows the cleanup.
                    XmlUtils.writeDocument(instanceFakeFile, document);
                }

                // Remove the original classes, which aren't associated with any subset
                for (String className : classNames) {
                    List<Element> classInstanceNodes = instanceFake
                            .getElements("instantiation-unit/classes/" + className);
                    for (Element en : classInstanceNodes) {
                        if (en instanceof Element) {
                            XmlUtils.removeNode(en);
                        }
                    }

                    List<Element> prioManagementNodes = instanceFake
                            .getElements("instantiation-unit/prio-management/classes/" + className);
                    for (Element en : prioManagementNodes) {
                        if (en instanceof Element) {
                            XmlUtils.removeNode(en);
                        }
                    }
                }

                XmlUtils.writeDocument(instanceFakeFile, document);
                LOGGER.info("Fake instance document created: {}", instanceFakeFile.getAbsolutePath());
                return Collections.singletonList(instanceFakeFile);

            } catch (Exception e) {
                throw new FesaException("Could not create the subset file of " + fesaDocument.getAbsolutePath(), e);
            }
        } // End if instantiation class

        return null;
    }

    /**
     * Reads the design at <header path>/src/<class>.design and returns its subset name attribute
     * nodes. Any failure only logs the exception message and returns null.
     */
    List<Node> getSubsets(DesignClassHeader designHeader) {
        try {
            String path = designHeader.getPath();
            FesaDocument d = new FesaDocument(
                    path + File.separator + "src" + File.separator + designHeader.getName() + ".design");
            DesignClass design = (DesignClass) d.read();
            List<Node> subsets = design
                    .getNodes("/equipment-model/interface/subset-interfaces/subset/@name");
            return subsets;
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return null;
    }

    /**
     * Removes the folder only when it exists. An IOException is logged and not rethrown, so
     * generation carries on.
     */
    protected void deleteGeneratedDir(File generatedDir) {
        if (generatedDir.exists()) {
            try {
                FileUtils.delete(generatedDir);
            } catch (IOException e) {
                LOGGER.error("Could not delete generated directory {}: {}", generatedDir.getAbsolutePath(),
                        e.getMessage());
            }
        }
    }

    /**
     * The configuration file is located by FESA version among the codegen core resources, and that
     * same version is passed to the configuration.
     */
    protected GeneratorConfiguration getConfiguration(String configFileName, Version fesaVersion) throws FesaException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Loading generator configuration for fesa version {}", fesaVersion);
        }
        GeneratorConfiguration config = new GeneratorConfiguration(ResourceLocator.getInstance()
                .getCodegenCoreResource(configFileName, fesaVersion, ResourceLocator.ResourceType.XML), fesaVersion);
        return config;
    }

    /**
     * The file is found by the standalone core version, while the GeneratorConfiguration is given
     * the separate generator version and the true flag.
     */
    protected GeneratorConfiguration getCoreStandaloneConfiguration(String configFileName, Version standaloneVersion, Version generatorStandaloneVersion)
            throws FesaException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Loading standalone generator configuration version {}", standaloneVersion);
        }
        GeneratorConfiguration config = new GeneratorConfiguration(ResourceLocator.getInstance()
                .getCodegenCoreStandaloneResource(configFileName, standaloneVersion.toString()),
                generatorStandaloneVersion, true);
        return config;
    }

    /**
     * Unlike the core standalone loader, the same version both locates the file and is passed to
     * the configuration.
     */
    protected GeneratorConfiguration getStandaloneConfiguration(String configFileName, Version standaloneVersion)
            throws FesaException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Loading lab specific standalone generator configuration version {}", standaloneVersion);
        }
        GeneratorConfiguration config = new GeneratorConfiguration(
                ResourceLocator.getInstance().getCodegenStandaloneResource(configFileName, standaloneVersion.toString()),
                standaloneVersion, true);
        return config;
    }

    @Override
    public void clear() {
        codegenConfigs.clear();
        beanConfig.clear();
    }

    @Override
    public File synchronizeMockInstance(FesaDocument fesaDocument) throws FesaException {
        return null;
    }

    /**
     * Only affects configurations loaded after the change, since cached ones are reused.
     */
    public void setIncludeDevVersions(boolean includeDevVersions) {
        this.includeDevVersions = includeDevVersions;
    }

    /**
     * The list reference is stored as passed, so later changes the caller makes to that list are
     * seen by beforeSynchronize.
     */
    public void setDeployUnitRunScripts(List<String> deployUnitRunScripts) {
        this.deployUnitRunScripts = deployUnitRunScripts;
    }
}
