package cern.fesa.control.build;

import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.control.validation.Validator;
import cern.fesa.control.version.VersionManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.FwkVersion;
import cern.fesa.model.version.Version;
import cern.fesa.utils.process.ProcessUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * This class manages the build system for class and deploy-unit projects.
 */
public class BuildManager implements InitializingBean
{
   private final static Logger LOGGER = LoggerFactory.getLogger(BuildManager.class);

   /**
    * The application executed in console to build classes.
    */
   private static final String BUILD_COMMAND = "make ";

   /**
    * The application option used to specify the number of parallel builds.
    */
   private static final String PARALLEL_BUILD_OPTION = "-j";

   /**
    * The string used to pass the target CPU to the compilation process.
    */
   private static final String CPU_PARAMETER = " CPU=";

   protected final static DocumentFixer DOCUMENT_FIXER = ServiceLocator.getService(DocumentFixer.class);
   protected final static VersionManager VERSION_MANAGER = ServiceLocator.getService(VersionManager.class);

   private static Validator VALIDATOR = new Validator();
   
   /**
    * Threshold version used by getDirectBuildDependencies.
    */
   private final Version ASSOCIATION_CODE_SELF_GENERATED = Version.createVersionNoCheck(2, 3, 0);

   /**
    * The comma separated list of CPUs.
    */
   private String cpus;

   /**
    * The default number of compilation threads.
    */
   private int defaultNumberOfThreads;

   /**
    * The current number of compilation threads.
    */
   private int numberOfThreads;

   /**
    * The build options.
    */
   private String buildOptions;

   /**
    * Make target to be used for the clean of a class project
    */
   private String makeTargetClean;

   /**
    * Make target to be used for the build of a class project
    */
   private String makeTargetBuild;

   /**
    * @param cpus the CPUs to set.
    */
   public void setCpus(String cpus)
   {
      this.cpus = cpus;
   }

   /**
    * @param buildOptions the options to set.
    */
   public void setBuildOptions(String buildOptions)
   {
      this.buildOptions = buildOptions;
   }

   /**
    * Gets the object representation of the CPU list.
    * 
    * @return the CPU list.
    */
   public String[] getCpuList()
   {
      // Entries are not trimmed, so "a, b" yields "a" and " b". Requires cpus to have been set.
      return cpus.split(",");
   }

   /**
    * @param numberOfThreads the numberOfThreads to set.
    */
   public void setNumberOfThreads(int numberOfThreads)
   {
      this.numberOfThreads = numberOfThreads;
   }

   /**
    * @return the number of parallel compilation threads.
    */
   public int getNumberOfThreads()
   {
      return numberOfThreads;
   }

   /**
    * @return the defaultNumberOfThreads
    */
   public int getDefaultNumberOfThreads()
   {
      return defaultNumberOfThreads;
   }

   /**
    * @return the build options.
    */
   public String getBuildOptions()
   {
      return buildOptions;
   }

   /**
    * Sets the Make target for the class clean.
    * 
    * @param makeTargetClean the makeTargetClean to set
    */
   public void setMakeTargetClean(String makeTargetClean)
   {
      this.makeTargetClean = makeTargetClean;
   }

   /**
    * Gets the Make target for the class clean.
    * 
    * @return the makeTargetClean
    */
   public String getMakeTargetClean()
   {
      return makeTargetClean;
   }

   /**
    * Sets the Make target for the class build.
    * 
    * @param makeTargetBuild the makeTargetBuild to set
    */
   public void setMakeTargetBuild(String makeTargetBuild)
   {
      this.makeTargetBuild = makeTargetBuild;
   }

   /**
    * Gets the Make target for the class build.
    * 
    * @return the makeTargetBuild
    */
   public String getMakeTargetBuild()
   {
      return makeTargetBuild;
   }

   protected void checkCpuCompatibility(FesaEntity entity, String cpu) throws FesaException
   {
      // The check is skipped entirely unless the version manager enables it.
      if (VERSION_MANAGER.isCheckCpuCompatibility())
      {
         CpuSet compatibleCpus = getCompatibleCpus(entity);
         if (!compatibleCpus.containsCpu(cpu))
         {
            throw new FesaException("FESA version " + entity.getFesaVersion() + " is not compatible with CPU " + cpu);
         }
      }
   }

   /**
    * Launches the build of a project for the given CPU.
    * 
    * @param project the project to be built.
    * @param cpu the CPU option
    * @throws FesaException if build fails.
    */
   public void build(File project, String cpu) throws FesaException
   {
      try
      {
         // Runs in the project directory. With 4 threads this gives "make -j4 <buildOptions>
         // CPU=<cpu>".
         ProcessUtils.launchProcess(BUILD_COMMAND + PARALLEL_BUILD_OPTION + numberOfThreads + " " + buildOptions + CPU_PARAMETER
               + cpu, project);
      }
      catch (IOException | InterruptedException e)
      {
         // Both launch failures surface as FesaException, keeping the original message and cause.
         throw new FesaException(e.getMessage(), e);
      }
   }

   /**
    * Builds all design classes in a deploy unit, then the deploy unit itself.
    * 
    * @param fesaDocument the deploy unit where to find classes
    * @param cpu the cpu
    * @param localCompile local compilation flag, passed to the synchronizer
    * @throws FesaException if build is unsuccessful
    */
   public void buildAll(FesaDocument fesaDocument, String cpu, boolean localCompile) throws FesaException
   {
      FesaEntity entity = fesaDocument.read();
      checkCpuCompatibility(entity, cpu);
      // Class projects are looked up in the directory that contains this project.
      File workspaceRoot = fesaDocument.getProjectPath().getParentFile();
      if (entity instanceof DeployUnit)
      {
         DeployUnit du = (DeployUnit) entity;
         // Build dependencies
         List<DesignClassHeader> classHeaders = du.getClasses();
         for (DesignClassHeader classHeader : classHeaders)
         {
            // Every class is built, with its own dependencies first, before the deploy unit. No
            // record of built classes is kept, so a class reached through several headers is
            // synchronized and built each time.
            buildClassAndDependencies(workspaceRoot, classHeader, cpu, localCompile);
         }
         // Build deploy unit
         synchronizeAndBuild(fesaDocument, cpu, localCompile);
      }
      else
      {
         // Any entity other than a deploy unit is rejected.
         throw new FesaException("File " + fesaDocument + " does not exist.");
      }
   }

   /**
    * Builds a design class and any of its dependent classes.
    * 
    * @param workspaceRoot the workspace to find class projects
    * @param header the header of the class to build
    * @param cpu the CPU to build.
    * @param localCompile local compilation flag, passed to the synchronizer
    * @throws FesaException if build is unsuccessful
    */
   public void buildClassAndDependencies(File workspaceRoot, DesignClassHeader header, String cpu, boolean localCompile)
         throws FesaException
   {
      // Read design of the class
      FesaDocument classDocument = ClassProjectLocator.getLocalClass(workspaceRoot, header.getName(), header.getVersion());
      // Only local class projects can be built here. A class not found in the workspace stops the
      // build.
      if (classDocument == null)
      {
         throw new FesaException(String.format("Local class not present (or not accessible): %s %s", header.getName(),
               header.getVersion()));
      }
      DesignClass design = (DesignClass) classDocument.read();
      checkCpuCompatibility(design, cpu);

      // Get dependencies
      List<DesignClassHeader> relationships = getDirectBuildDependencies(design);

      // Build dependencies
      for (DesignClassHeader relation : relationships)
      {
         buildClassAndDependencies(workspaceRoot, relation, cpu, localCompile);
      }

      // Build class
      synchronizeAndBuild(classDocument, cpu, localCompile);
   }

   /**
    * Fixes and validates a document, synchronizes it if needed and builds it.
    * 
    * @param fesaDocument The document to synchronize
    * @param cpu the cpu
    * @param localCompile local compilation flag, passed to the synchronizer
    * @throws FesaException when the document is invalid or the synchronization fails
    */
   public void synchronizeAndBuild(FesaDocument fesaDocument, String cpu, boolean localCompile) throws FesaException
   {
      // Fix document
      DocumentFixer.FixResult result = DOCUMENT_FIXER.fix(fesaDocument);
      List<FesaDocumentError> errors;
      if (result.isOk())
      {
         // Validation only runs when the fixer succeeded. Otherwise the fixer's error is the
         // single entry reported.
         errors = VALIDATOR.validate(fesaDocument, false);
      }
      else
      {
         errors = Collections.singletonList(result.error);
      }
      // All entries are printed before deciding, and only entries that containsError counts as
      // errors stop the build.
      Validator.printErrors(errors);
      if (Validator.containsError(errors))
      {
         throw new FesaException("'" + fesaDocument.getAbsolutePath() + "' is not valid.");
      }

      // Synchronize design
      FesaEntity entity = fesaDocument.read();
      checkCpuCompatibility(entity, cpu);
      // The synchronizer is chosen by the entity's own FESA version and is skipped for an already
      // synchronized document. The build always follows.
      if (!fesaDocument.isSynchronized())
      {
         Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(entity.getFesaVersion());
         synchronizer.synchronize(fesaDocument, localCompile);
      }
      LOGGER.info("{} is synchronized", fesaDocument.getName());

      // Build
      build(fesaDocument.getProjectPath(), cpu);
   }

   /**
    * Gets the classes a design class directly depends on for building.
    * 
    * @param design the design class
    * @return its compositions from FESA version 2.3.0 on, its relationships otherwise
    */
   public List<DesignClassHeader> getDirectBuildDependencies(DesignClass design) throws FesaException
   {
      // From FESA 2.3.0 on, only compositions are built first. Older classes need all their
      // relationships built first.
      if (design.getFesaVersion().greaterOrEqual(ASSOCIATION_CODE_SELF_GENERATED))
      {
         return design.getCompositions();
      }
      else
      {
         return design.getRelationships();
      }
   }

   /**
    * Gets all class dependencies of a given design class or deploy unit.
    * 
    * @param document the design or deploy-unit document.
    * @return a list of all relationships, direct and indirect.
    * @throws FesaException if document is neither a class design nor a deploy unit, or a class cannot be found.
    */
   public List<DesignClassHeader> getDependencies(FesaDocument document) throws FesaException
   {
      // Get dependencies
      List<DesignClassHeader> dependencies = new LinkedList<DesignClassHeader>();
      FesaEntity entity = document.read();
      List<DesignClassHeader> relations = null;
      // Unlike the build order, a class contributes all its relationships here, whatever its FESA
      // version.
      if (entity instanceof DesignClass)
         relations = ((DesignClass) entity).getRelationships();
      else if (entity instanceof DeployUnit)
         relations = ((DeployUnit) entity).getClasses();
      else
         throw new FesaException("Expected document " + document.getName() + " to be a class design or a deploy unit.");
      // Each header appears once, in walk order: a direct relation, then what was found below it.
      // A header already listed is neither added nor walked again.
      for (DesignClassHeader relation : relations)
      {
         if (!dependencies.contains(relation))
         {
            dependencies.add(relation);
            // Get dependencies of dependencies
            FesaDocument childDocument = ClassProjectLocator.getClass(document.getProjectPath().getParentFile(),
                  relation.getName(), relation.getVersion());
            // This lookup accepts released classes as well as local ones.
            if (childDocument == null)
               throw new FesaException("Unable to find local or released class: " + relation.getName() + " "
                     + relation.getVersion());
            List<DesignClassHeader> childDeps = getDependencies(childDocument);
            for (DesignClassHeader childDep : childDeps)
            {
               if (!dependencies.contains(childDep))
                  dependencies.add(childDep);
            }
         }
      }
      return dependencies;
   }

   /**
    * When restricted is false, cpus holds the full configured list.
    */
   public static class CpuSet
   {
      public String[] cpus;
      public boolean restricted;

      /**
       * Exact, case-sensitive match against each entry.
       */
      public boolean containsCpu(String cpu)
      {
         for (String c : cpus)
         {
            if (c.equals(cpu))
               return true;
         }
         return false;
      }
   }

   /**
    * Returns the compatible CPUs for an entity
    * 
    * @param entity the entity
    * @return the compatible CPUs
    */
   public CpuSet getCompatibleCpus(FesaEntity entity)
   {
      List<FesaEntity> entities = new ArrayList<FesaEntity>(1);
      entities.add(entity);
      return getCompatibleCpus(entities);
   }

   /**
    * Returns a set of compatible CPUs for all the entities specified
    * 
    * @param fesaEntities the entities
    * @return the CPUs compatible with all entities
    */
   public CpuSet getCompatibleCpus(List<FesaEntity> fesaEntities)
   {
      CpuSet result = new CpuSet();

      VersionManager versionManager = ServiceLocator.getService(VersionManager.class);
      // With the check disabled, every configured CPU is allowed and the set is unrestricted.
      if (!versionManager.isCheckCpuCompatibility())
      {
         result.cpus = getCpuList();
         result.restricted = false;
         return result;
      }

      Set<String> fullCpuSet = new TreeSet<String>();

      // Reverse natural order, so a restricted result lists CPUs in descending string order.
      Set<String> finalCpuSet = new TreeSet<String>(Collections.reverseOrder());

      for (FesaEntity fesaEntity : fesaEntities)
      {
         try
         {
            FwkVersion fwkVersion = versionManager.getFwkVersionFromVersion(fesaEntity.getFesaVersion());
            Set<String> compatibleCpus = fwkVersion.getCompatibleCpus();

            fullCpuSet.addAll(compatibleCpus);

            // The first entity that yields CPUs seeds an empty set. Later ones narrow it to the
            // CPUs they have in common with it.
            if (finalCpuSet.isEmpty())
            {
               finalCpuSet.addAll(compatibleCpus);
            }
            else
            {
               finalCpuSet.retainAll(compatibleCpus);
            }
         }
         catch (FesaException e)
         {
            // An entity whose framework version cannot be resolved is logged and skipped, so it
            // narrows nothing.
            LOGGER.error("Cannot retrieve compatible platforms for the entity: " + fesaEntity);
         }
      }
      // Restricted only when some entity yielded CPUs and the shared set's size differs from the
      // configured list. Sizes are compared, not names. With "a,b,c" configured and {a,b} shared,
      // the result is restricted to [b, a].
      result.restricted = !fullCpuSet.isEmpty() && getCpuList().length != finalCpuSet.size();

      if (!result.restricted)
      {
         result.cpus = getCpuList();
      }
      else
      {
         result.cpus = finalCpuSet.toArray(new String[finalCpuSet.size()]);
      }

      return result;
   }

   @Override
   public void afterPropertiesSet() throws Exception
   {
      // Runs once Spring has injected the properties, so the configured thread count is kept as
      // the default. Later calls to setNumberOfThreads leave it unchanged.
      defaultNumberOfThreads = numberOfThreads;
   }
}
