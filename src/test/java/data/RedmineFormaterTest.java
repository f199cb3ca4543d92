package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RedmineFormaterTest {

    private static String size(double d, String suffix) {
        return String.format("%.2f %s", d, suffix);
    }

    @Test
    public void sizesStepBy1000() {
        assertEquals(size(999, "o"), RedmineFormater.formatSize(999));
        assertEquals(size(1, "ko"), RedmineFormater.formatSize(1000));
        assertEquals(size(1.54, "MO"), RedmineFormater.formatSize(1536000));
        assertEquals(size(2, "GO"), RedmineFormater.formatSize(2000000000));
    }

    @Test
    public void escapedPreTagsAreRestoredBeforeTextile() {
        String html = RedmineFormater.format("u003cpreu003ekeep *this*u003c/preu003e");
        assertTrue(html, html.contains("<pre>"));
        assertTrue(html, html.contains("</pre>"));
        assertFalse(html, html.contains("u003c"));
    }
}
