/*
 * Scans the plug-in's main sources for Message.KEY and ErrorMessage.KEY references and looks up
 * the text of each key. A text that starts with "!" counts as missing. The test fails and lists
 * the missing keys.
 */
package cern.fesa.plugin.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Every message key that a line of the plug-in uses has its text in messages.properties.
 */
public class MessagesTest {

    /**
     * Group 1 tells ErrorMessage from Message, and group 2 is the upper-case key. The leading \b
     * keeps longer names ending in Message from matching.
     */
    private static final Pattern KEY = Pattern.compile("\\b(Error)?Message\\.([A-Z][A-Z_0-9]*)\\b");

    @Test
    public void everyUsedKeyHasAText() throws IOException {
        TreeSet<String> missing = new TreeSet<String>();
        int keys = 0;
        List<Path> sources;
        // The path is relative to the working directory, so the test must run from the folder that
        // holds 001_cern.
        try (Stream<Path> files = Files.walk(Paths.get("001_cern/src/main/java"))) {
            sources = files.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        }
        for (Path source : sources) {
            Matcher m = KEY.matcher(new String(Files.readAllBytes(source), "UTF-8"));
            while (m.find()) {
                // valueOf throws for a name not in the enum, which fails the test.
                String text = m.group(1) == null ? Messages.get(Message.valueOf(m.group(2)))
                        : Messages.getError(ErrorMessage.valueOf(m.group(2)));
                keys++;
                if (text.startsWith("!")) {
                    missing.add(m.group());
                }
            }
        }
        // Without this, an empty walk would pass.
        assertTrue("no key found", keys > 0);
        assertTrue("no text for " + missing, missing.isEmpty());
    }

    @Test
    public void argumentsAreFormatted() {
        assertEquals("Overwrite DeviceData_X.instance?", Messages.getError(ErrorMessage.FILE_OVERWRITE,
                "DeviceData_X.instance"));
    }
}
