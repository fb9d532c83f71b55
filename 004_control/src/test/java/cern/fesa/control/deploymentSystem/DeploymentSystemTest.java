/*
 * Tests the deployment system's FEC configuration. The NFS tree under /common is installed by
 * LabNfsServer.install and shared by the tests, since it is installed only when db_structure.xml
 * is missing. A configuration is stored and adjusted, then read back, and the tests check the
 * nfsinit links to the chosen FESA version's scripts and the PXE boot link to the OS image. The
 * tests also check that a copy of a missing file is reported, and they build an in-memory info
 * document in which deploy unit versions are inserted and set on a FEC.
 */
package cern.fesa.control.deploymentSystem;

import cern.fesa.control.BaseTest;
import cern.fesa.control.LabNfsServer;
import cern.fesa.control.deploymentSystem.helpers.DSUtilities;
import cern.fesa.control.deploymentSystem.helpers.FEC;
import cern.fesa.control.deploymentSystem.helpers.FECconfigResult;
import cern.fesa.control.deploymentSystem.helpers.FESAversions;
import cern.fesa.control.deploymentSystem.helpers.Misc;
import cern.fesa.control.deploymentSystem.helpers.OSImage;
import cern.fesa.control.deploymentSystem.helpers.TimingVersions;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.nio.file.Files;

import org.apache.xpath.XPathAPI;
import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;

public class DeploymentSystemTest extends BaseTest {

    @Test
    public void testFecConfigurationReadBackAsStored() throws Exception {
        // The tree must be installed before the catalogue is read or any link is written.
        LabNfsServer.install();
        // The catalogue must hold at least one FESA version, OS image and timing version;
        // testProductionFecFollowsFesaVersion needs two FESA versions.
        FESAversions fesa = FECConfigurationXMLAPI.getFESAVersions().get(0);
        String os = FECConfigurationXMLAPI.getOSImages().get(0).getName();
        String timing = FECConfigurationXMLAPI.getTimingVersions().get(0).getTimingVersion();
        // as the FEC configuration dialog gives it: names and versions chosen from the catalogue
        FECconfigResult configuration = new FECconfigResult("fecdstest", new OSImage(os, "", "", ""),
                new FESAversions(fesa.getFESAversion(), "", "", "", "", "", ""), "development",
                new TimingVersions(timing, "", "", ""), new Misc("userComfort", true, "", "", ""));

        DSUtilities.storeFECConfiguration("fecdstest", configuration);
        // storeFECConfiguration records the configuration and adjustFECConfiguration writes the
        // links, so the stored values and the links checked below come from these two calls.
        DSUtilities.adjustFECConfiguration("fecdstest", configuration);

        FEC stored = DSConfigurationXMLAPI.readFECconfiguration("fecdstest");
        Assert.assertEquals(os, stored.getOs());
        Assert.assertEquals(fesa.getFESAversion(), stored.getFesaVersion());
        Assert.assertEquals(timing, stored.getTiming());
        Assert.assertEquals("development", stored.getState());
        // The Misc value true is read back as the string "true".
        Assert.assertEquals("true", stored.getUserComfort());
        // A development FEC's 50_fesa_dev link must point to the chosen version's development
        // script, and pxelinux.cfg/<FEC> must link to the image name.
        Assert.assertEquals(fesa.getScriptDev(),
                Files.readSymbolicLink(new File("/common/export/nfsinit/fecdstest/50_fesa_dev").toPath()).toString());
        Assert.assertEquals(os, Files.readSymbolicLink(new File("/common/tftp/csco/pxe/pxelinux.cfg/fecdstest").toPath())
                .toString());
    }

    @Test
    public void testProductionFecFollowsFesaVersion() throws Exception {
        LabNfsServer.install();
        FESAversions older = FECConfigurationXMLAPI.getFESAVersions().get(0);
        FESAversions newer = FECConfigurationXMLAPI.getFESAVersions().get(1);
        String os = FECConfigurationXMLAPI.getOSImages().get(0).getName();
        String timing = FECConfigurationXMLAPI.getTimingVersions().get(0).getTimingVersion();
        // Adjusting the same FEC with each version in turn must replace the 50_fesa_pro link each
        // time so that it follows the last version; no store call is needed for this.
        for (FESAversions fesa : new FESAversions[] { older, newer }) {
            FECconfigResult configuration = new FECconfigResult("fecdsprotest", new OSImage(os, "", "", ""),
                    new FESAversions(fesa.getFESAversion(), "", "", "", "", "", ""), "production",
                    new TimingVersions(timing, "", "", ""), new Misc("userComfort", false, "", "", ""));
            DSUtilities.adjustFECConfiguration("fecdsprotest", configuration);
            Assert.assertEquals(fesa.getScriptPro(),
                    Files.readSymbolicLink(new File("/common/export/nfsinit/fecdsprotest/50_fesa_pro").toPath()).toString());
        }
    }

    @Test(expected = FesaException.class)
    public void testFailedCopyReported() throws Exception {
        File directory = Files.createTempDirectory("fec").toFile();
        // The source file missing_M does not exist, so copyFiles must throw a FesaException.
        DSUtilities.copyFiles(new File[] { new File(directory, "missing_M") }, directory, false);
    }

    @Test
    public void testDeployUnitDeployedOnConfiguredFec() throws Exception {
        // The info document is built in memory with empty deploy-units and FECs, so these calls
        // write nothing under /common.
        Document info = XmlUtils.buildDocument("<root><deploy-units/><FECs/></root>");
        // The first insertion of a deploy unit version must ask for its binary to be copied.
        Assert.assertTrue(DSConfigurationXMLAPI.insertDeployUnit(info,
                new DSDeployUnit("Pump_DU", "1.2.0", "development", -1, "20240101_120000")).isCopyBinary());
        DSConfigurationXMLAPI.insertFECconfiguration(info, "fec1", new FECconfigResult("fec1",
                new OSImage("image", "", "", ""), new FESAversions("4.3.1", "", "", "", "", "", ""), "development",
                new TimingVersions("6.1.2", "", "", ""), new Misc("userComfort", false, "", "", "")));

        // Exactly one FEC element must exist for fec1, and its deploy-unit entry must reference id
        // 0, the first deploy unit inserted; the FESA value comes from the FEC configuration.
        DSConfigurationXMLAPI.configureDeployUnitOnFEC(info, "fec1", "Pump_DU", "1.2.0");

        Assert.assertEquals(1, XPathAPI.selectNodeList(info, "//FECs/FEC[@hostname='fec1']").getLength());
        Assert.assertEquals("0", XPathAPI.eval(info,
                "//FEC[@hostname='fec1']/FESAsoftware/deploy-unit[@name='Pump_DU']/@idref").str());
        Assert.assertEquals("4.3.1", XPathAPI.eval(info, "//FEC[@hostname='fec1']/configuration/FESA/@value").str());

        // a newer version deployed to the FEC replaces the older one
        DSConfigurationXMLAPI.insertDeployUnit(info, new DSDeployUnit("Pump_DU", "1.3.0", "development", -1, "20240102_120000"));
        // The second version gets id 1, and the idref read back must be 1: the FEC's entry for
        // Pump_DU is replaced, not joined by a second one that would still give 0 first.
        DSConfigurationXMLAPI.configureDeployUnitOnFEC(info, "fec1", "Pump_DU", "1.3.0");
        Assert.assertEquals("1", XPathAPI.eval(info,
                "//FEC[@hostname='fec1']/FESAsoftware/deploy-unit[@name='Pump_DU']/@idref").str());
    }
}
