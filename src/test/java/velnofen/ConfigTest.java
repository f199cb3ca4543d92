/*
 * Writes configuration text to a temporary file and loads it through the Config constructor,
 * checking that SERVER and KEY are both required and that NAME has a default.
 */
package velnofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigTest {

    /**
     * Each call creates a new file, which is removed only when the JVM exits.
     */
    private static Config read(String text) throws Exception {
        File file = File.createTempFile("config", "");
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return new Config(file);
    }

    @Test
    public void serverAndKeyAreRequired() throws Exception {
        for (String text : new String[]{"KEY=k\n", "SERVER=http://h\n"}) {
            try {
                read(text);
                // fail throws an AssertionError, which the ConfigException catch does not take, so
                // the test passes only when every text is rejected.
                fail("accepted " + text);
            } catch (Config.ConfigException expected) {
            }
        }
    }

    @Test
    public void nameDefaultsToProjectManager() throws Exception {
        Config config = read("SERVER=http://h\nKEY=k\n");
        assertEquals("http://h", config.SERVER);
        assertEquals("k", config.KEY);
        assertEquals("Project Manager", config.NAME);
        assertEquals("Site", read("SERVER=http://h\nKEY=k\nNAME=Site\n").NAME);
    }
}
