/*
 * Stand-in for the environment of the GSI FESA device database client (de.gsi.cs.co.fe.dbaccess.client), which is
 * not available here: which of the device databases, development or production, a FESADeviceService answers from.
 */
package de.gsi.cs.co.fe.dbaccess.client;

/**
 * An environment of the device database.
 */
public class DBEnvironment {

    /** The device databases */
    public enum DBENV {
        DEV, PRO
    }

    private final DBENV environment;

    /**
     * @param environment the device database
     */
    public DBEnvironment(DBENV environment) {
        this.environment = environment;
    }

    DBENV environment() {
        return environment;
    }
}
