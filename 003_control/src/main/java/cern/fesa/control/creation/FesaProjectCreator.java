package cern.fesa.control.creation;

import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.time.TimeUtils;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class creates FESA projects at disk level
 */
public abstract class FesaProjectCreator
{
   /**
    * Returned by validateProjectName. A valid name gives null instead.
    */
   public static enum ProjectNameError
   {
      NAME_EMPTY, NAME_TOO_LONG, NAME_FORMAT_ERROR
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(FesaProjectCreator.class);

   private static final String CHANGELOG_FILE = "changelog.txt";
   
   /**
    * Last resort author name.
    */
   public static final String UNDEFINED_CREATOR = "Undefined";

   /**
    * Creates a class project.
    * <ul>
    * <li> The structure of the created folder is:</li>
    * <pre>
    * src\
    *    ClassName.design
    * changelog.txt
    * </pre>
    * 
    * @param className The name of the project
    * @param fesaVersion The version of the project
    * @param workspace The workspace where the project will be created
    * @return A FesaDocument that contains the created design class
    * @throws FesaException If the project cannot be created
    */
   public static FesaDocument createClassProject(String className, Version fesaVersion, File workspace) throws FesaException
   {
      return createClassProject(className, fesaVersion, workspace, null);
   }

   /**
    * Creates a class project.
    * <ul>
    * <li> The structure of the created folder is:</li>
    * <pre>
    * src\
    *    ClassName.design
    * changelog.txt
    * </pre>
    * 
    * @param className The name of the project
    * @param fesaVersion The version of the project
    * @param workspace The workspace where the project will be created
    * @param template Template to be used instead of the default one
    * @return A FesaDocument that contains the created design class
    * @throws FesaException If the project cannot be created
    */
   public static FesaDocument createClassProject(String className, Version fesaVersion, File workspace, FesaDocument template)
         throws FesaException
   {
      LOGGER.debug("Create class project {} with FESA version {} in workspace {}", className, fesaVersion, workspace);

      // Create the base project
      File projectRoot = createProjectRoot(className, workspace);
      createChangelog(projectRoot, ProjectType.CLASS_PROJECT);

      // Create the design class document using template
      File srcFolder = new File(projectRoot, "src");
      srcFolder.mkdirs();
      ResourceLocator resources = ResourceLocator.getInstance();
      FesaDocument classTemplate = template;
      if (classTemplate == null)
         classTemplate = new FesaDocument(resources.getDesignClassTemplates(fesaVersion).get(0));

      FesaEntity entity = createEntity(className, fesaVersion, resources.getDesignClassSchema(fesaVersion), classTemplate);
      FesaDocument designClass = new FesaDocument(srcFolder, className + ".design");
      designClass.write(entity);

      return designClass;
   }

   /**
    * Creates a deploy-unit project.
    * <ul>
    * <li> The structure of the created folder is:</li>
    * <pre>
    * src\
    *    DU_Name.deploy
    * changelog.txt
    * </pre>
    * 
    * @param deployUnitName The name of the project.
    * @param fesaVersion The version of the project.
    * @param workspace The workspace where the project will be created.
    * @param classesToAdd The list of of classes to add to the deploy-unit
    * @return A FesaDocument that contains the created deploy-unit.
    * @throws FesaException If the project cannot be created
    */
   public static FesaDocument createDeployUnitProject(String deployUnitName, Version fesaVersion, File workspace, DesignClass[] classesToAdd)
         throws FesaException
   {
      LOGGER.debug("Create deploy-unit project {} with FESA version {} in workspace {}", deployUnitName, fesaVersion, workspace);

      // Create the base project
      File projectRoot = createProjectRoot(deployUnitName, workspace);
      createChangelog(projectRoot, ProjectType.DEPLOY_UNIT_PROJECT);

      // Create the deploy-unit document using template
      File srcFolder = new File(projectRoot, "src");
      srcFolder.mkdirs();
      ResourceLocator resources = ResourceLocator.getInstance();
      // Deploy units always start from the first template listed for the FESA version.
      FesaDocument deployUnitTemplate = new FesaDocument(resources.getDeployUnitTemplates(fesaVersion).get(0));

      DeployUnit entity = (DeployUnit) createEntity(deployUnitName, fesaVersion, resources.getDeployUnitSchema(fesaVersion), deployUnitTemplate);
      FesaDocument deployUnit = new FesaDocument(srcFolder, deployUnitName + ".deploy");

      // With no classes given, the template's default class is kept.
      if (classesToAdd != null && classesToAdd.length != 0)
      {
         // Remove the default class of the template deploy unit
         entity.removeDefaultClass();

         for (DesignClass fesaClass : classesToAdd)
         {
            entity.addClass((DesignClassHeader) fesaClass.getHeader());
            // Each class with scheduling units adds a concurrency layer holding their names.
            if (fesaClass.getSchedulingUnitNames().size() != 0)
            {
               entity.addConcurrencyLayer(fesaClass.getSchedulingUnitNames());
            }
         }
      }

      deployUnit.write(entity);

      return deployUnit;
   }

   private static File createProjectRoot(String projectName, File workspace) throws FesaException
   {
      // Fails without a message for an empty name or for a workspace that is missing or not a
      // directory. The name is not run through validateProjectName here.
      if (projectName.isEmpty() || !workspace.exists() || !workspace.isDirectory())
         throw new FesaException();

      File projectRoot = new File(workspace, projectName);

      // An existing project folder is never reused or overwritten.
      if (projectRoot.exists())
         throw new FesaException("Project " + projectName + " already exists in workspace " + workspace);
      else
         projectRoot.mkdirs();

      return projectRoot;
   }

   private static FesaEntity createEntity(String projectName, Version fesaVersion, File schema, FesaDocument template) throws FesaException
   {
      CredentialProvider credentials = ServiceLocator.getService(CredentialProvider.class);

      LOGGER.debug("Using template {}", template);
      FesaEntity entity = template.read();
      entity.setName(projectName);
      entity.setFesaVersion(fesaVersion);
      entity.setSchema(schema);
      // A creator already set in the template is kept unless it is the "Undefined" placeholder.
      if (entity.getCreator() == null || entity.getCreator().equals(UNDEFINED_CREATOR))
      {
         entity.setCreator(credentials.getUserName());
      }

      return entity;
   }

   private static File createChangelog(File projectRoot, ProjectType projectType)
   {
      StringBuilder initialContent = new StringBuilder("FESA");
      switch (projectType)
      {
         case CLASS_PROJECT:
            initialContent.append(" class ");
            break;
         case DEPLOY_UNIT_PROJECT:
            initialContent.append(" deploy-unit ");
            break;
         default:
            break;
      }
      File changelog = new File(projectRoot, CHANGELOG_FILE);

      String projectName = projectRoot.getName();
      // The changelog author is the operating-system user from "user.name", while the design's
      // creator comes from CredentialProvider.
      String userName = System.getProperty("user.name");
      String timestamp = TimeUtils.getTime();

      // For class MyClass this gives the title "FESA class MyClass changelog", a rule line, then
      // "<user> - <time>" and "MyClass created". The name is that of the project directory.
      initialContent.append(projectName + " changelog");
      initialContent.append("\n=======================================\n\n");
      initialContent.append(userName + " - " + timestamp + "\n");
      initialContent.append(projectName + " created");
      try
      {
         FileUtils.writeFile(changelog, initialContent.toString());
      }
      catch (IOException e)
      {
         LOGGER.error("Could not create changelog file: {}", e.getMessage());
         // A failed changelog write is only logged. Project creation continues and null is
         // returned.
         changelog = null;
      }

      return changelog;
   }

   public static ProjectNameError validateProjectName(String name, ProjectType type)
   {
      // Unknown project types get no length limit, so only the empty and format checks apply. The
      // name must not be null.
      int maxNameLength = Integer.MAX_VALUE;
      if (type == ProjectType.CLASS_PROJECT)
      {
         maxNameLength = 20;
      }
      else if (type == ProjectType.DEPLOY_UNIT_PROJECT)
      {
         maxNameLength = 32;
      }
      else
      {
         LOGGER.error("Don't know how to handle project type " + type);
      }

      // Checks run in this order and only the first failure is returned. Null means the name is
      // valid. A 25-character class name gives NAME_TOO_LONG even if badly formed, and "myClass"
      // gives NAME_FORMAT_ERROR.
      if (name.isEmpty())
      {
         return ProjectNameError.NAME_EMPTY;
      }
      else if (name.length() > maxNameLength)
      {
         return ProjectNameError.NAME_TOO_LONG;
      }
      else if (!name.matches("[A-Z][A-Za-z0-9_]*"))
      { // Starts with Upper case, then alphanumeric and underscore
         return ProjectNameError.NAME_FORMAT_ERROR;
      }

      return null;
   }
}
