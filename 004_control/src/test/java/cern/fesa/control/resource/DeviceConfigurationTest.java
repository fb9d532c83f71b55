/*
 * Queries accelerators, timing domains and accelerator zones, first through the
 * DeviceConfigurationManager service from ServiceLocator and then through a
 * LabDeviceConfigurationManager wired by hand to an empty resources folder. With nothing to read,
 * getAccelerators and getTimingDomain return null, while the zone and domain queries return empty
 * sets. Unknown accelerator names give null or empty results in the same way.
 */
package cern.fesa.control.resource;

import cern.fesa.control.BaseTest;
import cern.fesa.utils.service.ServiceLocator;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Assert;
import org.junit.Test;

public class DeviceConfigurationTest extends BaseTest {

    @Test
    public void testTimingConfiguration() {
        DeviceConfigurationManager manager = ServiceLocator.getService(DeviceConfigurationManager.class);
        // the legacy configuration of the test resources, with the WR based one V1 of the framework
        Assert.assertEquals(new TreeSet<>(Arrays.asList("ACCELERATOR", "SIS100")), manager.getAccelerators(null));
        Assert.assertEquals("TIMING_DOMAIN", manager.getTimingDomain("ACCELERATOR"));
        Assert.assertEquals(new TreeSet<>(Arrays.asList("ACCELERATOR_ZONE")), manager.getAcceleratorZones("ACCELERATOR"));
        // The two-argument zone lookup takes the accelerator together with one of the timing
        // domain names returned for it.
        Assert.assertEquals(new TreeSet<>(Arrays.asList("SIS100_RING#310")), manager.getTimingDomains("SIS100"));
        Assert.assertEquals(new TreeSet<>(Arrays.asList("SIS100_RING")), manager.getAcceleratorZones("SIS100", "SIS100_RING#310"));
    }

    @Test
    public void testUnknownAccelerator() {
        DeviceConfigurationManager manager = ServiceLocator.getService(DeviceConfigurationManager.class);
        Assert.assertNull(manager.getTimingDomain("NOWHERE"));
        Assert.assertTrue(manager.getAcceleratorZones("NOWHERE").isEmpty());
        Assert.assertTrue(manager.getTimingDomains("NOWHERE").isEmpty());
    }

    @Test
    public void testMissingTimingConfiguration() throws Exception {
        LabResourceLocator resourceLocator = new LabResourceLocator();
        // The config and WR timing locations are relative to the new, empty temporary folder, so
        // neither configuration can be found.
        resourceLocator.setBaseResourcesLocations(Files.createTempDirectory("fesa-framework").toString());
        resourceLocator.setConfigLocation("config");
        resourceLocator.setTimingConfigWRLocation("config/timing-wr");
        LabDeviceConfigurationManager manager = new LabDeviceConfigurationManager();
        manager.setResourceLocator(resourceLocator);
        // afterPropertiesSet is called by hand after setResourceLocator, which is the step a
        // Spring container would perform after injecting the properties.
        manager.afterPropertiesSet();
        Assert.assertNull(manager.getAccelerators(null));
        Assert.assertNull(manager.getTimingDomain("SIS100"));
        Assert.assertTrue(manager.getAcceleratorZones("SIS100").isEmpty());
        Assert.assertTrue(manager.getTimingDomains("SIS100").isEmpty());
        Assert.assertTrue(manager.getAcceleratorZones("SIS100", "SIS100_RING#310").isEmpty());
    }
}
