/*
 * Both tests read plugin.xml and META-INF/MANIFEST.MF by paths relative to the working directory,
 * so they must run from the folder that holds 001_cern. pluginXmlIsJoined makes two passes over
 * every element of plugin.xml: the first gathers the declared ids and any plug-in class with no
 * source file, and the second gathers any commandId or definitionId that names no declared id.
 * Both kinds of error go into one set that must end up empty. The manifest test checks the
 * symbolic name, the activator and the shape of the version.
 */
package cern.fesa.plugin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The plug-in's descriptors are joined: the classes that plugin.xml names exist, the commands and expression
 * definitions it refers to are declared, and the bundle version reads as PluginUtils reads it.
 */
public class PluginDescriptorTest {

    @Test
    public void pluginXmlIsJoined() throws Exception {
        Document plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("001_cern/plugin.xml"));
        Set<String> declared = new HashSet<String>();
        Set<String> wrong = new TreeSet<String>();
        NodeList all = plugin.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            // Since && binds tighter than ||, a command is declared only if it has an id, while
            // every definition is added whether or not it has one.
            if (e.getTagName().equals("command") && e.hasAttribute("id") || e.getTagName().equals("definition")) {
                declared.add(e.getAttribute("id"));
            }
            // DOM returns an empty string for a missing attribute, which never matches the
            // pattern, so elements without a class are skipped.
            String type = e.getAttribute("class");
            // For example, cern.fesa.plugin.job.ValidationJob must exist as
            // 001_cern/src/main/java/cern/fesa/plugin/job/ValidationJob.java; classes of other
            // packages are not checked.
            if (type.matches("(cern|gsi)\\.fesa\\.plugin\\..*")
                    && !new File("001_cern/src/main/java/" + type.replace('.', '/') + ".java").isFile()) {
                wrong.add(type);
            }
        }
        // This is a second pass because a reference may come before its declaration in document
        // order.
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            for (String reference : new String[] { "commandId", "definitionId" }) {
                if (e.hasAttribute(reference) && !declared.contains(e.getAttribute(reference))) {
                    wrong.add(e.getAttribute(reference));
                }
            }
        }
        // The TreeSet keeps the names in the failure message sorted.
        assertTrue("not found: " + wrong, wrong.isEmpty());
    }

    @Test
    public void manifestNamesTheBundleAndItsVersion() throws IOException {
        try (InputStream in = new FileInputStream("001_cern/META-INF/MANIFEST.MF")) {
            Manifest manifest = new Manifest(in);
            assertEquals("fesa.plugin.ui;singleton:=true", manifest.getMainAttributes().getValue("Bundle-SymbolicName"));
            assertEquals("cern.fesa.plugin.core.Activator", manifest.getMainAttributes().getValue("Bundle-Activator"));
            // For example, 1.2.3 and 1.2.3.qualifier pass, while 1.2 fails.
            assertTrue(manifest.getMainAttributes().getValue("Bundle-Version").matches("\\d+\\.\\d+\\.\\d+(\\.\\w+)?"));
        }
    }
}
