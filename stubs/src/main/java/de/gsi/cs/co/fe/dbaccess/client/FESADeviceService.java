/*
 * Stand-in for the FESA device service of the GSI device database client (de.gsi.cs.co.fe.dbaccess.client), a
 * server that cannot be had here. It answers a device's accelerator, accelerator zone and timing domain from a data
 * file on this machine, named by the setting fesa.devicedb (default target/fesa-devicedb.txt under the working
 * directory): one device a line,
 *   ENVIRONMENT DEVICE ACCELERATOR ACCELERATOR_ZONE TIMING_DOMAIN
 * with ENVIRONMENT DEV or PRO, separated by blanks; empty lines and lines starting with # are skipped. A device that
 * the environment's database does not know is refused with an exception, as is a missing or malformed data file.
 */
package de.gsi.cs.co.fe.dbaccess.client;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The devices of one environment of the device database.
 */
public final class FESADeviceService {

    /** The setting that names the data file */
    private static final String FILE_SETTING = "fesa.devicedb";

    private static final String DEFAULT_FILE = "target/fesa-devicedb.txt";

    private final DBEnvironment.DBENV environment;

    /** Per device: accelerator, accelerator zone, timing domain */
    private final Map<String, String[]> devices;

    private FESADeviceService(DBEnvironment.DBENV environment, Map<String, String[]> devices) {
        this.environment = environment;
        this.devices = devices;
    }

    /**
     * Reads the devices of an environment from the data file.
     *
     * @param environment the environment
     * @return the device service of the environment
     */
    public static FESADeviceService getInstance(DBEnvironment environment) {
        File file = new File(System.getProperty(FILE_SETTING, DEFAULT_FILE)).getAbsoluteFile();
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Device database " + file + " cannot be read", e);
        }
        Map<String, String[]> devices = new HashMap<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\s+");
            if (fields.length != 5 || !(fields[0].equals("DEV") || fields[0].equals("PRO"))) {
                throw new IllegalStateException(file + ":" + (i + 1) + ": expected DEV|PRO DEVICE ACCELERATOR "
                        + "ACCELERATOR_ZONE TIMING_DOMAIN");
            }
            if (fields[0].equals(environment.environment().name())) {
                devices.put(fields[1], new String[] { fields[2], fields[3], fields[4] });
            }
        }
        return new FESADeviceService(environment.environment(), devices);
    }

    /**
     * @param deviceName the name of a device
     * @return the accelerator of the device
     */
    public String getFesaDeviceAccelerator(String deviceName) {
        return device(deviceName)[0];
    }

    /**
     * @param deviceName the name of a device
     * @return the accelerator zone of the device
     */
    public String getFesaDeviceAcceleratorZone(String deviceName) {
        return device(deviceName)[1];
    }

    /**
     * @param deviceName the name of a device
     * @return the timing domain of the device
     */
    public String getFesaDeviceTimingdomain(String deviceName) {
        return device(deviceName)[2];
    }

    private String[] device(String deviceName) {
        String[] device = devices.get(deviceName);
        if (device == null) {
            throw new IllegalArgumentException("Device " + deviceName + " is not in the " + environment
                    + " device database");
        }
        return device;
    }
}
