/*
 * Checks FesaProjectCreator.validateProjectName, which returns null for a valid name and otherwise
 * the ProjectNameError it found.
 */
package cern.fesa.control.creation;

import cern.fesa.control.creation.FesaProjectCreator.ProjectNameError;
import cern.fesa.model.type.ProjectType;

import org.junit.Assert;
import org.junit.Test;

public class ProjectNameTest {

    @Test
    public void testNameRules() {
        Assert.assertNull(FesaProjectCreator.validateProjectName("PowerSupply", ProjectType.CLASS_PROJECT));
        // PowerSupplyOfTheRing1 has 21 characters and is too long for a class, yet with _DU
        // appended it is accepted as a deploy unit, so the length limit depends on the project
        // type.
        Assert.assertEquals(ProjectNameError.NAME_TOO_LONG,
                FesaProjectCreator.validateProjectName("PowerSupplyOfTheRing1", ProjectType.CLASS_PROJECT));
        Assert.assertNull(FesaProjectCreator.validateProjectName("PowerSupplyOfTheRing1_DU", ProjectType.DEPLOY_UNIT_PROJECT));
        // A lowercase first letter and a hyphen are both format errors.
        Assert.assertEquals(ProjectNameError.NAME_FORMAT_ERROR,
                FesaProjectCreator.validateProjectName("powerSupply", ProjectType.CLASS_PROJECT));
        Assert.assertEquals(ProjectNameError.NAME_FORMAT_ERROR,
                FesaProjectCreator.validateProjectName("Power-Supply", ProjectType.CLASS_PROJECT));
    }
}
