/*
 * Keeps a per-class condition XML file under the project's src folder in step with a conditions
 * database, and generates C++ headers from it, by running external command-line tools. Each public
 * method reads the FesaDocument and casts it to DesignClass for the class name, then builds paths
 * under the project path. It then either tests whether a file exists, or starts a process, hands
 * its output streams to started ParallelStream objects, waits for it and judges success by exit
 * code. generateConditionXML combines these: if no local file exists, it asks
 * checkConditionsForClassInDatabase and then either writes the template or calls
 * extractConditionXMLfromDatabase. Failures are logged and returned as false, and IOExceptions
 * also go to AutomaticErrorReportProduction.
 */
package cern.fesa.control.utils;

import cern.fesa.control.errorreporting.AutomaticErrorReportProduction;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, and the only fields are final constants and the logger, so calls share
 * no mutable state.
 */
public class LabConditionUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabConditionUtils.class);
	
	/**
	 * Written into the template's root element as its noNamespaceSchemaLocation.
	 */
	private static final String schemaLocation =
		"https://conditions.example/groups/cscosv/condition-utils/facility.xsd";

	/**
	 * Used both as the encoding declared in the XML prolog and as the charset of the PrintWriter,
	 * so the written bytes match the declaration.
	 */
	private static final String UTF8 = "UTF-8";
	
	/**
	 * The file path is appended as is, and Runtime.exec(String) splits commands on whitespace, so
	 * the path reaches the tool as a single argument only when it contains no spaces.
	 */
	private static final String CONDITION_LOADER_INSERT = "conditions-loader insert -file ";
	private static final String CONDITION_LOADER_UPDATE = "conditions-loader update -file ";
	private static final String CONDITION_LOADER_EXTRACT = "conditions-loader get -facilities ";

	/**
	 * Run by generateConditionHeader with an -o output directory and the class name appended.
	 */
	private static final String GENERATE_CONDITION_SCRIPT = "/common/usr/fesa/tools/scripts/generateConditionHeader.sh";
	
	/**
	 * Its stdout is parsed line by line by checkConditionsForClassInDatabase.
	 */
	private static final String CONDITION_LOADER_CHECK = "conditions-loader list";
	
	/**
	 * Pattern.matches requires the whole line to fit: word characters, exactly one whitespace
	 * character, then digits. For example "PowerSupply 1234" matches, but "PowerSupply  1234" (two
	 * spaces) and "PowerSupply 12a" do not.
	 */
	private static final String CONDITION_FACILITYID_REGEX = "\\w+\\s[0-9]+";
	
	// It uses only en and de languages
	private static final String CONDITION_TEMPLATE = 
			"<?xml version=\"1.0\" encoding=\"" + UTF8 + "\"?>\n"
			+ "	<facilityConditions xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"" + schemaLocation + "\">\n"
			+ "	  <facilityName>{className}</facilityName>\n"
			+ "	  <facilitySymbol>{className}</facilitySymbol>\n"
			+ "	  <facilityId>TODO</facilityId>\n"
			+ "	  <severities>\n"
			+ "	    <severity level=\"SUCCESS\">\n"
			+ "	      <condition name=\"OK\">\n"
			+ "	      	<text>\n"
			+ "	      		<de>Normal successful completion</de>\n"
			+ "	      		<en>Normal successful completion</en>\n"
			+ "	      	</text>\n"
			+ "	      	<description>\n"
			+ "	      		<de>none</de>\n"
			+ "	      		<en>none</en>\n"
			+ "	      	</description>\n"
			+ "	      </condition>\n"
			+ "	    </severity>\n"
			+ "	    <severity level=\"ERROR\">\n"
			+ "	      <condition name=\"UNKNOWN_ERROR\">\n"
			+ "	      	<text>\n"
			+ "	      		<de>Fehler unbekannt</de>\n"
			+ "	      		<en>Error unknown</en>\n"
			+ "	      	</text>\n"
			+ "	      	<description>\n"
			+ "	      		<de>Unbekannter Fehler</de>\n"
			+ "	      		<en>Unknown error</en>\n"
			+ "	      	</description>\n"
			+ "	      </condition>\n"
			+ "	      <condition name=\"OUT_OF_RANGE\">\n"
			+ "	      	<text>\n"
			+ "	      		<de>Ausserhalb des Bereichs</de>\n"
			+ "	      		<en>Out of range</en>\n"
			+ "	      	</text>\n"
			+ "	      	<description>\n"
			+ "	      		<de>none</de>\n"
			+ "	      		<en>none</en>\n"
			+ "	      	</description>\n"
			+ "	      </condition>\n"
			+ "	      <condition name=\"ILLEGAL_OPERATION\">\n"
			+ "	      	<text>\n"
			+ "	      		<de>Nicht zulaessige Operation</de>\n"
			+ "	      		<en>Illegal operation</en>\n"
			+ "	      	</text>\n"
			+ "	      	<description>\n"
			+ "	      		<de>none</de>\n"
			+ "	      		<en>none</en>\n"
			+ "	      	</description>\n"
			+ "      </condition>\n"
			+ "    </severity>\n"
			+ "	   <!--<severity level=\"WARNING\">\n"
			+ "    </severity>-->\n"
			+ "	   <!--<severity level=\"INFORMATION\">\n"
			+ "    </severity>-->\n"
			+ "	   <!--<severity level=\"FATAL\">\n"
			+ "    </severity>-->\n"
			+ "  </severities>\n"
			+ "</facilityConditions>\n";

	/**
	 * Returns true when a new template file was written or the database extraction succeeded, and
	 * false when the local file already exists or writing fails.
	 */
	public static  boolean generateConditionXML(FesaDocument fesaClass){
		// Return true if the file was created or downloaded
		boolean result = false;
		FesaEntity entity = null;
		DesignClass fClass = null;

		String fileName = "";
		String className = null;
		
		try {
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			
			className = fClass.getName();
			fileName =fesaClass.getProjectPath() + File.separator +
					"src" + File.separator
					+ className + ".xml";
			
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
		}
		
		// Check whether the file exists already
		File f = new File(fileName);
		// An existing local file is never overwritten; the method returns false without contacting
		// the database.
		if(!f.exists()){ 
			// The database is checked before a template is written, so a class that already has
			// database conditions gets those rather than a fresh template.
			if(!checkConditionsForClassInDatabase(fesaClass)){
				// If the file does not exist then create it
				
				PrintWriter writer = null;
				try {
					// PrintWriter(String, String) creates or truncates the file, and throws
					// FileNotFoundException if the src directory does not exist.
					writer = new PrintWriter(fileName, UTF8);
				} catch (FileNotFoundException | UnsupportedEncodingException e) {
					LOGGER.error(e.getMessage());
					return false;
				}
				if(writer != null){
					// The class name is passed as a regex replacement string, so any $ or
					// backslash in it would be treated specially; for a class named PowerSupply,
					// both facilityName and facilitySymbol become PowerSupply.
					String templ = CONDITION_TEMPLATE.replaceAll("\\{className\\}", className);
					writer.print(templ);
					writer.close();
				}
				
				LOGGER.info("Condition base {} created.",fileName);
				result = true;
			}else{
				LOGGER.info("Downloading existing conditions for {} from database.",
						fesaClass);
				// The result here is the extraction tool's exit status, not a check that the file
				// now exists.
				result = extractConditionXMLfromDatabase(fesaClass);
			}
		}else{
			LOGGER.info("File {} already exists in workspace.",fileName);
			result = false;
		}
		return result;
	}
	
	/**
	 * Runs the loader's insert subcommand on src/<className>.xml and returns true only if the
	 * process exits with code 0.
	 */
	public static boolean insertConditionXMLintoDatabase(FesaDocument fesaClass){
		// Return true if no errors occurred
		boolean result = false;
		FesaEntity entity = null;
		DesignClass fClass = null;

		String fileName = "";
		String className = null;
		
		try {
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			
			className = fClass.getName();
			fileName = fesaClass.getProjectPath() + File.separator +
					"src" + File.separator
					+ className + ".xml";
			
			String cmd = CONDITION_LOADER_INSERT + fileName;
			
			Process process = Runtime.getRuntime().exec(cmd);
			
			ParallelStream output = new ParallelStream(process.getInputStream());
			ParallelStream errors = new ParallelStream(process.getErrorStream());
			
			output.start();
			errors.start();

			// Set to true before waiting so that an exception thrown afterwards, or a non-zero
			// exit, is the only thing that makes it false.
			result = true;
			
			// exitValue is valid only after the process has ended, so this wait must come first.
			process.waitFor();
			
			if(process.exitValue() != 0){
				LOGGER.error("Error inserting condition file {} into database.", 
						fileName);	
				result = false;
			}
			
		} catch (FesaException | 
				InterruptedException | IOException e) {
			LOGGER.error(e.getMessage());
			result = false;
			// Only IOExceptions, such as a failure to start the command, are sent to the error
			// report; FesaException and interruption are just logged.
			if(e instanceof IOException){
				AutomaticErrorReportProduction.reportException(e);
			}
		}
		return result;
	}
	
	/**
	 * Same flow as insertConditionXMLintoDatabase but runs the loader's update subcommand, so
	 * success again means exit code 0.
	 */
	public static boolean updateConditionXMLinDatabase(FesaDocument fesaClass){
		// Return true if no errors occurred
		boolean result = false;
		FesaEntity entity = null;
		DesignClass fClass = null;

		String fileName = "";
		String className = null;
		
		try {
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			
			className = fClass.getName();
			fileName = fesaClass.getProjectPath() + File.separator +
					"src" + File.separator
					+ className + ".xml";
			
			String cmd = CONDITION_LOADER_UPDATE + fileName;
			
			Process process = Runtime.getRuntime().exec(cmd);
			
			ParallelStream output = new ParallelStream(process.getInputStream());
			ParallelStream errors = new ParallelStream(process.getErrorStream());
			
			output.start();
			errors.start();

			result = true;
			
			process.waitFor();
			
			if(process.exitValue() != 0){
				LOGGER.error("Error updating condition file {} in database.", 
						fileName);	
				result = false;
			}
			
		} catch (FesaException | 
				InterruptedException | IOException e) {
			LOGGER.error(e.getMessage());
			result = false;
			if(e instanceof IOException){
				AutomaticErrorReportProduction.reportException(e);
			}
		}
		return result;
	}
	
	/**
	 * Passes the class name as the facility and the src directory as -path; fileName serves only
	 * the error message, and no check is made that a file appeared.
	 */
	public static boolean extractConditionXMLfromDatabase(FesaDocument fesaClass){
		// Return true if no errors occurred
		boolean result = false;
		FesaEntity entity = null;
		DesignClass fClass = null;

		String fileName = "";
		String className = null;
		String filePath = "";
		
		try {
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			
			className = fClass.getName();
			filePath = fesaClass.getProjectPath() + File.separator +
					"src";
			fileName = filePath + File.separator
					+ className + ".xml";
			
			String cmd = CONDITION_LOADER_EXTRACT + className +
					" -path " + filePath;
			
			Process process = Runtime.getRuntime().exec(cmd);
			
			ParallelStream output = new ParallelStream(process.getInputStream());
			ParallelStream errors = new ParallelStream(process.getErrorStream());
			
			output.start();
			errors.start();

			result = true;
			
			process.waitFor();
			
			if(process.exitValue() != 0){
				LOGGER.error("Error extracting condition file {} from database.", 
						fileName);	
				result = false;
			}
			
		} catch (FesaException | 
				InterruptedException | IOException e) {
			LOGGER.error(e.getMessage());
			result = false;
			if(e instanceof IOException){
				AutomaticErrorReportProduction.reportException(e);
			}
		}
		return result;
	}
	
	/**
	 * Runs the header script with output directory src/<className>/Common/ and the class name;
	 * success is decided only by the script's exit code.
	 */
	public static boolean generateConditionHeader(FesaDocument fesaClass){
		// Return true if no errors occurred
		boolean result = false;
		FesaEntity entity = null;
		DesignClass fClass = null;

		String fileName = "";
		String className = null;
		String filePath = "";
		String commonPath = "";
		try {
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			
			className = fClass.getName();
			
			filePath = fesaClass.getProjectPath() + File.separator + 
					"src" + File.separator 
					;
			commonPath = fesaClass.getProjectPath() + File.separator + 
					"src" + File.separator + className +
					File.separator + 
					"Common" + File.separator;
			
			fileName = filePath + className + ".xml";
			
			String cmd = GENERATE_CONDITION_SCRIPT + " -o " +
					commonPath + " " + className;
			
			LOGGER.info("Trying to generate C++ header files with command \"{}\"",
					cmd);
			Process process = Runtime.getRuntime().exec(cmd);
			
			ParallelStream output = new ParallelStream(process.getInputStream());
			ParallelStream errors = new ParallelStream(process.getErrorStream());
			
			output.start();
			errors.start();

			result = true;
			
			process.waitFor();
			
			if(process.exitValue() != 0){
				LOGGER.error("Error generating condition header file {} from database.", 
						fileName);	
				result = false;
			}
			
			// Looks for the lower-cased class name with a .h suffix; finding it is only logged and
			// does not change the result.
			File hFile = new File(commonPath + 
					className.toLowerCase() + ".h");
			if(hFile.exists()){
				LOGGER.info("Condition header file {} was generated in {}.",
						hFile.getName(), commonPath);
			}
			
		} catch (FesaException | 
				InterruptedException | IOException e) {
			LOGGER.error(e.getMessage());
			result = false;
			if(e instanceof IOException){
				AutomaticErrorReportProduction.reportException(e);
			}
		}
		return result;
	}
	
	/**
	 * No process is started; true exactly when src/<className>.xml exists on disk.
	 */
	public static boolean checkConditionXML(FesaDocument fesaClass){
		FesaEntity entity = null;
		DesignClass fClass = null;

		String fileName = "";
		String className = null;
		
		try {
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			
			className = fClass.getName();
			// Only the path is built to see if the file exists
			fileName = fesaClass.getProjectPath() + 
					File.separator + "src" + File.separator
					+ className + ".xml";
			
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
		}
		
		LOGGER.info("Checking whether condition xml file exists in {}/src.", className);
		File f = new File(fileName);
		return f.exists();
	}
	
	/**
	 * Looks for src/<className>/Common/<className>msg.h, keeping the class name's case, and
	 * returns whether that file exists.
	 */
	public static boolean checkConditionHeader(FesaDocument fesaClass){
		FesaEntity entity = null;
		DesignClass fClass = null;

		String fileName = "";
		String className = null;
		
		try {
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			
			className = fClass.getName();
			// Only the path is built to see if the file exists
			fileName = fesaClass.getProjectPath() + 
					File.separator + "src" + File.separator
					+ className + File.separator 

					+ "Common" + File.separator
					+ className + "msg.h";
			
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
		}
		
		LOGGER.info("Checking whether condition header exists in src/{}/Common.", className);
		File f = new File(fileName);
		return f.exists();
	}
	
	/**
	 * Lists all facilities and returns true if one listed line names this class; a non-zero exit
	 * code forces false even after a match.
	 */
	public static boolean checkConditionsForClassInDatabase(FesaDocument fesaClass){
		// Return true if conditions for the class were found in the database
		boolean result = false;
		FesaEntity entity = null;
		DesignClass fClass = null;

		String className = null;
		
		try {
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			
			className = fClass.getName();
			
			LOGGER.info("Checking whether conditions exist in database for {}.",className);
			
			String cmd = CONDITION_LOADER_CHECK;
			
			Process process = Runtime.getRuntime().exec(cmd);
			
			// Only stderr is given to a ParallelStream; stdout is read on this thread below.
			ParallelStream errors = new ParallelStream(process.getErrorStream());
			
			errors.start();

			// Now get the stdout stream and search for the line with the facilityName
			try {
	              // Reading errors are caught here so that waitFor and the exit code check still
	              // run afterwards.
	              String line="";
	              BufferedReader input =
	                      new BufferedReader(new InputStreamReader(process.getInputStream()));

	              while((line = input.readLine()) != null){
	              if(Pattern.matches(CONDITION_FACILITYID_REGEX,line)){
	            	  // A line that matched the regex has exactly one whitespace character, so
	            	  // this split gives two tokens, the name and the number.
	            	  String[] splitted = line.split("\\s");
	            	  if(splitted != null && splitted.length == 2){
	            		  // The class name is the first 
	            		  if(splitted[0].equals(className)){
	            			  result = true;
	            		  }
	            		  
	            	  }
	              }
	              }
	              // Closing stdout after it has been read to the end is done before waiting, so
	              // that the process is not left blocked writing output.
	              input.close();
	          }catch(Exception err){
	              LOGGER.error(err.getMessage());
	          }
			
			process.waitFor();
		
			// Checked after stdout is consumed, so a match found in the listing is discarded if
			// the tool reports failure.
			if(process.exitValue() != 0){
				LOGGER.error("Error finding conditions for {} in database.", 
						className);	
				result = false;
			}
			
		} catch (FesaException | 
				InterruptedException | IOException e) {
			LOGGER.error(e.getMessage());
			result = false;
			if( e instanceof IOException){
				AutomaticErrorReportProduction.reportException(e);
			}
		}
		return result;

	}
}
