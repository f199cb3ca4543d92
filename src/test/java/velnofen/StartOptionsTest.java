/*
 * Runs the program's main class in a child JVM with the given options and reads only its exit
 * code.
 */
package velnofen;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Each wrong start option ends the program with its own exit code, before any server starts.
 */
public class StartOptionsTest {

    /**
     * The child uses this JVM's java binary and class path; its output and errors are merged and
     * discarded, and waitFor returns the exit status.
     */
    private static int exitCode(String... args) throws Exception {
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = VelnoFen.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    @Test
    public void wrongOptionsEndWithTheirCodes() throws Exception {
        // An empty temporary directory given as -config must give code 3, while "abc" as the port,
        // "x" as the delay and "nowhere" for -t give 1, 4 and 6.
        File noConfig = Files.createTempDirectory("noconfig").toFile();
        noConfig.deleteOnExit();
        assertEquals(1, exitCode("-p", "abc"));
        assertEquals(4, exitCode("-delay", "x"));
        assertEquals(6, exitCode("-t", "nowhere"));
        assertEquals(3, exitCode("-config", noConfig.getPath()));
    }
}
