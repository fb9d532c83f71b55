package cern.fesa.control;

import java.io.File;

/**
 * The folders of the lab's NFS server (/common), which the lab code names: on this machine they are the stand-in tree
 * stubs/lab-nfs, installed under /common without replacing what is already there.
 */
public final class LabNfsServer {

    /** The info file of the deployment system */
    public static final File DB_STRUCTURE = new File("/common/usr/fesa/binary-repository/db_structure.xml");

    private LabNfsServer() {
    }

    /**
     * Installs the stand-in tree under /common, unless it is there.
     *
     * @throws Exception if it cannot be copied
     */
    public static void install() throws Exception {
        // DB_STRUCTURE decides for the whole tree; if it exists nothing is copied.
        if (!DB_STRUCTURE.exists()) {
            new File("/common").mkdirs();
            // -n keeps files already under /common; the trailing /. copies the folder's contents,
            // hidden files included.
            Process copy = new ProcessBuilder("cp", "-rn", "stubs/lab-nfs/.", "/common/").inheritIO().start();
            if (copy.waitFor() != 0) {
                throw new IllegalStateException("stubs/lab-nfs could not be installed under /common");
            }
        }
    }
}
