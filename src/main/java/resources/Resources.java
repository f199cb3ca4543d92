/*
 * Reads a file whole, as raw bytes from a File or as UTF-8 text from a path string.
 */
package resources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Resources {

    public static byte[] getAsBinary(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException ex) {
            // Any read failure, such as a missing file, reaches callers unchecked, with the
            // IOException as its cause.
            throw new UncheckedIOException(ex);
        }
    }

    public static String getAsString(String path) {
        return new String(getAsBinary(Paths.get(path).toFile()), StandardCharsets.UTF_8);
    }
}
