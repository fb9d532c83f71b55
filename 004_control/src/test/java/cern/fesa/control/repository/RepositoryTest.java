package cern.fesa.control.repository;

import cern.fesa.control.BaseTest;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

public class RepositoryTest extends BaseTest {

    private RepositoryManager manager;
    private SVNURL repositoryUrl;
    private File project;
    private File design;

    /**
     * Runs once, before the per-test setup creates any repository, so every test in the class uses
     * the temporary home.
     */
    @BeforeClass
    public static void keepSvnConfigurationOutOfHome() throws Exception {
        // The manager first tries the credentials of ~/.subversion, and SVN caches credentials there
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    @Before
    public void createRepositoryAndProject() throws Exception {
        // Each test gets a new repository, so revisions and the existence of X never carry over
        // between tests; the connection is reset after the URL is set.
        repositoryUrl = SVNRepositoryFactory.createLocalRepository(Files.createTempDirectory("repository").toFile(),
                true, false);
        manager = ServiceLocator.getService(RepositoryManager.class);
        ((DefaultRepositoryManager) manager).setRepositoryUrl(repositoryUrl.toString());
        manager.resetConnection();
        // The project folder is named X, which is the project name that the existence and tag
        // calls use.
        project = new File(Files.createTempDirectory("workspace").toFile(), "X");
        design = new File(project, "src/X.design");
        design.getParentFile().mkdirs();
        Files.writeString(design.toPath(), "<equipment-model/>\n");
    }

    @Test
    public void testSharedProjectIsWorkingCopy() throws Exception {
        // X is absent before sharing, so the later true result comes from shareProject.
        Assert.assertFalse(manager.doesProjectExist("X", ProjectType.CLASS_PROJECT));
        File generated = new File(project, "generated/xml/XSchedulingView.xml");
        generated.getParentFile().mkdirs();
        Files.writeString(generated.toPath(), "<scheduling-view/>\n");
        manager.shareProject(project, ProjectType.CLASS_PROJECT, true);
        Assert.assertTrue(manager.isProjectWorkingCopy(project));
        Assert.assertTrue(manager.doesProjectExist("X", ProjectType.CLASS_PROJECT));
        // the generated files are ignored, not deleted
        Assert.assertTrue(generated.exists());
    }

    @Test
    public void testCommitGivesNewRevision() throws Exception {
        manager.shareProject(project, ProjectType.CLASS_PROJECT, true);
        // This is the latest revision after sharing; the single commit below must raise it by
        // exactly one.
        long revision = SVNRepositoryFactory.create(repositoryUrl).getLatestRevision();
        Files.writeString(design.toPath(), "<equipment-model><information/></equipment-model>\n");
        // After the design is rewritten, the status lists exactly that one changed file.
        Assert.assertEquals(Collections.singletonList(design), manager.projectStatus(project));
        manager.commit(project, "Add information", true);
        Assert.assertEquals(revision + 1, SVNRepositoryFactory.create(repositoryUrl).getLatestRevision());
        // Once the change is committed, nothing is reported as changed.
        Assert.assertTrue(manager.projectStatus(project).isEmpty());
    }

    @Test(expected = FesaException.class)
    public void testMissingTagCannotBeDeleted() throws Exception {
        // Tag 1.0.0 was never created, so deleteTag must throw the FesaException that the
        // annotation expects.
        Version version = Version.createVersionNoCheck(1, 0, 0);
        manager.shareProject(project, ProjectType.CLASS_PROJECT, true);
        Assert.assertFalse(manager.doesTagExist("X", ProjectType.CLASS_PROJECT, version));
        manager.deleteTag("X", ProjectType.CLASS_PROJECT, version, "Delete tag");
    }

    @Test
    public void testWrongCredentialsRefused() throws Exception {
        // file:// has no authentication: serve the repository with svnserve, which checks a password file
        File repository = new File(repositoryUrl.getPath());
        // anon-access = none forces authentication, and password-db = passwd is resolved inside
        // the conf folder, where the password file for user fesa is written next.
        Files.writeString(new File(repository, "conf/svnserve.conf").toPath(),
                "[general]\nanon-access = none\nauth-access = write\npassword-db = passwd\n");
        Files.writeString(new File(repository, "conf/passwd").toPath(), "[users]\nfesa = secret\n");
        int port = freePort();
        Process svnserve = serve(repository, port);
        try {
            ((DefaultRepositoryManager) manager).setRepositoryUrl("svn://127.0.0.1:" + port);
            // The right password must pass without an exception; the wrong one must throw
            // FesaException, and reaching Assert.fail means it was accepted.
            manager.checkCredential("fesa", "secret");
            try {
                manager.checkCredential("fesa", "wrong");
                Assert.fail("Wrong password accepted");
            } catch (FesaException e) {
                // refused
            }
        } finally {
            // Calling waitFor after destroy makes sure the server has exited and freed its port
            // before the next test.
            svnserve.destroy();
            svnserve.waitFor();
        }
    }

    @Test
    public void testRepositoryChecksCloseTheirConnections() throws Exception {
        // served by svnserve, each check opens a connection of its own, which it must close
        File repository = new File(repositoryUrl.getPath());
        // anon-access = read lets the checks run without credentials.
        Files.writeString(new File(repository, "conf/svnserve.conf").toPath(), "[general]\nanon-access = read\n");
        int port = freePort();
        Process svnserve = serve(repository, port);
        try {
            String url = "svn://127.0.0.1:" + port;
            ((DefaultRepositoryManager) manager).setRepositoryUrl(url);
            Assert.assertFalse(manager.doesProjectExist("X", ProjectType.CLASS_PROJECT));
            // The repository root itself exists, whereas project X was never shared there.
            Assert.assertTrue(manager.doesProjectExist(url));
            Assert.assertFalse(manager.doesTagExist("X", ProjectType.CLASS_PROJECT, Version.createVersionNoCheck(1, 0, 0)));
            Assert.assertEquals(0, openConnections(port));
        } finally {
            svnserve.destroy();
            svnserve.waitFor();
        }
    }

    /** The established connections to the port on this machine (Linux: /proc/net), from their client's side */
    private static long openConnections(int port) throws IOException {
        // For example, port 3690 becomes :0E6A, which matches the end of the rem_address column.
        String remote = String.format(":%04X", port);
        long count = 0;
        // Both the IPv4 and the IPv6 tables are read, because the client may connect through
        // either.
        for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
            for (String line : Files.readAllLines(Paths.get(table))) {
                // The header line of each table never matches, because its third and fourth
                // columns are the words rem_address and st.
                String[] columns = line.trim().split("\\s+");
                // rem_address is ADDRESS:PORT in hexadecimal, state 01 is established
                count += columns[2].endsWith(remote) && columns[3].equals("01") ? 1 : 0;
            }
        }
        return count;
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the system pick a free port, and the socket is closed again before
        // svnserve binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** svnserve serving the repository on the port of this machine, once it accepts connections */
    private static Process serve(File repository, int port) throws IOException, InterruptedException {
        Process svnserve = new ProcessBuilder("svnserve", "-d", "--foreground", "-r", repository.getPath(),
                "--listen-host", "127.0.0.1", "--listen-port", Integer.toString(port)).inheritIO().start();
        waitForPort(port);
        return svnserve;
    }

    private static void waitForPort(int port) throws InterruptedException {
        // Up to 100 attempts 50 ms apart, about 5 seconds, are made before the test fails; the
        // first successful connection returns at once.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        Assert.fail("svnserve does not listen on port " + port);
    }
}
