/*
 * Stand-in for the client of the CERN/GSI FESA configuration database (cern.configdb.fesa.client), a server that
 * cannot be had here. Each database environment is a folder <fesa.configdb>/<ENVIRONMENT> on this machine (setting
 * fesa.configdb, default target/fesa-configdb under the working directory), and an insert stores the document
 * there, as it was sent, so that an export can be read back:
 *   classes/<class>/<version>/<cpu>/<class>.design            insertClassDesign
 *   deploy-units/<deploy unit>/<version>/<cpu>/<deploy unit>.deploy   insertDeployment
 *   instantiation-units/<deploy unit>/<server>.instance        insertInstantiationUnit
 * and a line "time user kind name version cpu-or-mode" in inserts.log. A document that is not well-formed, is not
 * of the kind inserted or lacks its name or version, or an insert without user, CPU or mode, is refused.
 */
package cern.configdb.fesa.client;

import cern.configdb.fesa.FesaDataManagementService;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The client of the configuration database of one environment.
 */
public final class FesaDataManagementClient {

    /** The environments of the configuration database */
    public enum DbEnvironment {
        DEV_GSI, TEST_GSI, TEST_GSI_REMOTE, PRO_GSI
    }

    /** The setting that names the folder of the database */
    private static final String FOLDER_SETTING = "fesa.configdb";

    private static final String DEFAULT_FOLDER = "target/fesa-configdb";

    private final FesaDataManagementService service;

    private FesaDataManagementClient(File environmentFolder) {
        this.service = new FolderService(environmentFolder);
    }

    /**
     * @param environment a database environment
     * @return the client of the environment's database
     */
    public static FesaDataManagementClient getInstance(DbEnvironment environment) {
        File folder = new File(System.getProperty(FOLDER_SETTING, DEFAULT_FOLDER));
        return new FesaDataManagementClient(new File(folder.getAbsoluteFile(), environment.name()));
    }

    /**
     * @return the data management service of the database
     */
    public FesaDataManagementService getDataManagementService() {
        return service;
    }

    /** Keeps the inserted documents in the folder of an environment */
    private static final class FolderService implements FesaDataManagementService {

        private final File folder;

        FolderService(File folder) {
            this.folder = folder;
        }

        @Override
        public void insertInstantiationUnit(String xml, String user, String mode) {
            Element information = information(xml, "instantiation-unit");
            String deployUnit = required(information, "deploy-unit-name");
            String server = required(information, "server-name");
            String version = required(information, "deploy-unit-version");
            store(xml, user, mode, "instantiation-units", deployUnit + File.separator + server + ".instance",
                    "instantiation-unit " + server + " " + version);
        }

        @Override
        public void insertClassDesign(String xml, String user, String cpu) {
            Element information = information(xml, "equipment-model");
            String name = required(information, "class-name");
            String version = version(information, "class");
            store(xml, user, cpu, "classes", String.join(File.separator, name, version, cpu, name + ".design"),
                    "class " + name + " " + version);
        }

        @Override
        public void insertDeployment(String xml, String user, String cpu) {
            Element information = information(xml, "deploy-unit");
            String name = required(information, "deploy-unit-name");
            String version = version(information, "deploy-unit");
            store(xml, user, cpu, "deploy-units", String.join(File.separator, name, version, cpu, name + ".deploy"),
                    "deploy-unit " + name + " " + version);
        }

        private void store(String xml, String user, String cpuOrMode, String kind, String path, String record) {
            if (isBlank(user)) {
                throw new IllegalArgumentException("No user given for the insert of " + record);
            }
            if (isBlank(cpuOrMode)) {
                throw new IllegalArgumentException("No CPU or mode given for the insert of " + record);
            }
            File file = new File(new File(folder, kind), path);
            try {
                Files.createDirectories(file.getParentFile().toPath());
                Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
                Files.write(new File(folder, "inserts.log").toPath(), (LocalDateTime.now() + " " + user + " " + record
                        + " " + cpuOrMode + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not store " + record + " in " + folder, e);
            }
        }

        private static Element information(String xml, String rootTag) {
            Document document;
            try {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(xml)));
            } catch (Exception e) {
                throw new IllegalArgumentException("Not a well-formed document: " + e.getMessage(), e);
            }
            Element root = document.getDocumentElement();
            if (!rootTag.equals(root.getTagName())) {
                throw new IllegalArgumentException("A " + root.getTagName() + " document is not a " + rootTag);
            }
            return child(root, "information", rootTag);
        }

        private static String version(Element information, String prefix) {
            return required(information, prefix + "-major-version") + "." + required(information, prefix
                    + "-minor-version") + "." + required(information, prefix + "-tiny-version");
        }

        private static String required(Element parent, String tag) {
            String value = child(parent, tag, parent.getTagName()).getTextContent().trim();
            if (value.isEmpty() || value.contains("/") || value.contains("..")) {
                throw new IllegalArgumentException("Invalid " + tag + " '" + value + "'");
            }
            return value;
        }

        private static Element child(Element parent, String tag, String parentName) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
                    return (Element) n;
                }
            }
            throw new IllegalArgumentException("No " + tag + " in " + parentName);
        }

        private static boolean isBlank(String value) {
            return value == null || value.trim().isEmpty();
        }
    }
}
