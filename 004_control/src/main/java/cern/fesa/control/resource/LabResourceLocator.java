package cern.fesa.control.resource;

import cern.fesa.model.exception.FesaException;

import java.io.File;

/**
 * LAB {@link ResourceLocator}, which also finds the White Rabbit based timing configuration files.
 */
public class LabResourceLocator extends ResourceLocator {

    // Set through its setter
    private String timingConfigWRLocation;

    /**
     * @param timingConfigWRLocation the location of the White Rabbit based timing configuration files,
     *            relative to the base resources locations
     */
    public void setTimingConfigWRLocation(String timingConfigWRLocation) {
        this.timingConfigWRLocation = timingConfigWRLocation;
    }

    /**
     * Finds a White Rabbit based timing configuration file.
     *
     * @param resourcePath the path of the file in the timing configuration location
     * @return the file
     * @throws FesaException if no base location holds the file
     */
    public File getTimingConfigWRResource(String resourcePath) throws FesaException {
        return getResource(timingConfigWRLocation, resourcePath);
    }
}
