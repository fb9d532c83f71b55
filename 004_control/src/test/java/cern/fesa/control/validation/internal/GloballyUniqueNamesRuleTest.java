/*
 * Unit tests for GloballyUniqueNamesRule, feeding it small equipment-model documents built with
 * createEntity from BaseTest. Each scenario reuses the name GetAcquisition in two or three of the
 * sections action, custom type and custom event source. Each then asserts that execute returns
 * exactly one ERROR whose message starts with a fixed sentence naming the clashing pair.
 * initialize resets the rule and the error list before each test.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.BaseTest;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit test class for {@link GloballyUniqueNamesRule}.
 */
public class GloballyUniqueNamesRuleTest extends BaseTest
{
	/**
	 * Created anew before each test, so nothing carries over from one test to another.
	 */
	private GloballyUniqueNamesRule rule;
	/**
	 * Holds the result of the latest execute call; each scenario overwrites it.
	 */
	private List<FesaDocumentError> errors;
     
	/**
	 * The project path handed to every execute call in these tests.
	 */
	private File fakeFile = new File("");
	
    /**
     * Initialize needed objects.
     */
    @Before
    public void initialize()
    {
        // A fresh rule instance for each test method.
        rule = new GloballyUniqueNamesRule();
        // Starts as an immutable empty list until the first execute call replaces it.
        errors = Collections.emptyList();
    }
    
    /**
	 * Check the GLOBALLY_UNIQUE_NAMES rule for the unique definitions of the name attribute of all items in the 
	 * section equipment model /equipment-model/interface/device-interface/acquisition 
	 * /acquisition-property/get-action/server-action-ref, equipment model /equipment-model/custom-types/enum, 
	 * equipment model /equipment-model/actions/get-server-action, equipment model 
	 * /equipment-model/events/sources/custom-event-source.
	 * 
	 * @throws FesaException if an error occurs
	 */
	@Test
	public void testNamesUniqueness() throws FesaException
    {		
		// Check errors detection for custom type and action globally unique names, with error expected
    	FesaEntity entity = createEntity(
        		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
    			"<equipment-model>\n" +
    			"    <interface>\n" + 
    			"        <device-interface>\n" + 
    			"            <acquisition>\n" + 
    			"                <acquisition-property name=\"Acquisition\">\n" + 
    			"                    <get-action>\n" + 
    			"                        <server-action-ref server-action-name-ref=\"GetAcquisition\"/>\n" + 
    			"                    </get-action>\n" + 
    			"                </acquisition-property>\n" + 
    			"            </acquisition>\n" + 
    		    "        </device-interface>\n" + 
    			"    </interface>\n" +         	
    			"    <custom-types>\n" +
    			"        <enum name=\"GetAcquisition\"/>\n" +    		
    			"    </custom-types>\n" +
    			"    <actions>\n" +
    			"        <get-server-action name=\"GetAcquisition\"/>\n" +        			    		
    			"    </actions>\n" +        		        		
        		"</equipment-model>"
        		);    	
    	 	
    	// The action and the enum share GetAcquisition, and the acquisition property's get-action
    	// refers to that action; the clash must yield exactly one error.
    	errors = rule.execute(fakeFile, entity);   
        // The count is checked before get(0), so an empty result fails here with a clear message
        // instead of throwing an index exception.
        Assert.assertEquals("1 error generated", 1, errors.size());
                
        // Check first error is well generated
        FesaDocumentError error = errors.get(0);
        
        // level and message are read directly as fields of FesaDocumentError.
        Assert.assertEquals("Error level", FesaDocumentError.ErrorLevel.ERROR, error.level);
        // startsWith lets the message go on after this sentence; this case names the pair as
        // action, then custom type.
        Assert.assertTrue("Error message", error.message.startsWith("The name \"GetAcquisition\" is used in a action and a " +
        		"custom type. It should be unique."));
        
        // Check errors detection for action and custom event source globally unique names, with error expected
        FesaEntity entity1 = createEntity(
        		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
    			"<equipment-model>\n" +
    			"    <interface>\n" + 
    			"        <device-interface>\n" + 
    			"            <acquisition>\n" + 
    			"                <acquisition-property name=\"Acquisition\">\n" + 
    			"                    <get-action>\n" + 
    			"                        <server-action-ref server-action-name-ref=\"GetAcquisition\"/>\n" + 
    			"                    </get-action>\n" + 
    			"                </acquisition-property>\n" + 
    			"            </acquisition>\n" + 
    		    "        </device-interface>\n" + 
    			"    </interface>\n" +         	
    			"    <actions>\n" +
    			"        <get-server-action name=\"GetAcquisition\"/>\n" +        			    		
    			"    </actions>\n" + 
    			"    <events>\n" +
    			"        <sources>\n" +
    			"            <custom-event-source name=\"GetAcquisition\"/>\n" +        			    		
    			"        </sources>\n" + 
    			"    </events>\n" +    			       		        		
        		"</equipment-model>"
        		);
     
    	// Second document: the action and a custom event source share the name, and there is no
    	// custom-types section.
    	errors = rule.execute(fakeFile, entity1);   
        // Still exactly one error is expected for the single clashing pair.
        Assert.assertEquals("1 error generated", 1, errors.size());
                
        // Check first error is well generated
        FesaDocumentError error1 = errors.get(0);
        
        Assert.assertEquals("Error level", FesaDocumentError.ErrorLevel.ERROR, error1.level);
        // For this pair the message names the action first, then the custom event source.
        Assert.assertTrue("Error message", error1.message.startsWith("The name \"GetAcquisition\" is used in a action and a " +
        		"custom event source. It should be unique."));
        
        // Check errors detection for custom type and custom event source unique names, with error expected
        FesaEntity entity2 = createEntity(
        		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        		
    			"<equipment-model>\n" +   	
    			"    <custom-types>\n" +
    			"        <enum name=\"GetAcquisition\"/>\n" +    		
    			"    </custom-types>\n" +   			   			
    			"    <events>\n" +
    			"        <sources>\n" +
    			"            <custom-event-source name=\"GetAcquisition\"/>\n" +        			    		
    			"        </sources>\n" + 
    			"    </events>\n" +    			       		        		
        		"</equipment-model>"
        		);
     
    	// Third document has neither interface nor actions, so the only clash is between the enum
    	// and the custom event source.
    	errors = rule.execute(fakeFile, entity2);   
        // One error is expected even though no property refers to the shared name.
        Assert.assertEquals("1 error generated", 1, errors.size());
                
        // Check first error is well generated
        FesaDocumentError error2 = errors.get(0);
        
        Assert.assertEquals("Error level", FesaDocumentError.ErrorLevel.ERROR, error2.level);
        // Here the message names the custom type first, then the custom event source.
        Assert.assertTrue("Error message", error2.message.startsWith("The name \"GetAcquisition\" is used in a custom type and" +
        		" a custom event source. It should be unique."));
        
        // Check errors detection for action, custom type and custom event source globally unique names, with error expected
        FesaEntity entity3 = createEntity(
        		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
    			"<equipment-model>\n" +
    			"    <interface>\n" + 
    			"        <device-interface>\n" + 
    			"            <acquisition>\n" + 
    			"                <acquisition-property name=\"Acquisition\">\n" + 
    			"                    <get-action>\n" + 
    			"                        <server-action-ref server-action-name-ref=\"GetAcquisition\"/>\n" + 
    			"                    </get-action>\n" + 
    			"                </acquisition-property>\n" + 
    			"            </acquisition>\n" + 
    		    "        </device-interface>\n" + 
    			"    </interface>\n" +         	
    			"    <custom-types>\n" +
    			"        <enum name=\"GetAcquisition\"/>\n" +    		
    			"    </custom-types>\n" +
    			"    <actions>\n" +
    			"        <get-server-action name=\"GetAcquisition\"/>\n" +        			    		
    			"    </actions>\n" + 
    			"    <events>\n" +
    			"        <sources>\n" +
    			"            <custom-event-source name=\"GetAcquisition\"/>\n" +        			    		
    			"        </sources>\n" + 
    			"    </events>\n" +    			       		        		
        		"</equipment-model>"
        		);
     
    	// All three sections share the name, yet exactly one error is expected, not one per
    	// clashing pair.
    	errors = rule.execute(fakeFile, entity3);   
        // If the rule reported each pair of the three, this count would be three and the assertion
        // would fail.
        Assert.assertEquals("1 error generated", 1, errors.size());
                
        // Check first error is well generated
        FesaDocumentError error3 = errors.get(0);
        
        Assert.assertEquals("Error level", FesaDocumentError.ErrorLevel.ERROR, error3.level);
        // With all three clashing, the expected message names the action and the custom event
        // source, so changing how the rule picks the reported pair breaks this assertion.
        Assert.assertTrue("Error message", error3.message.startsWith("The name \"GetAcquisition\" is used in a action and a " +
        		"custom event source. It should be unique."));
    			
    }
}
