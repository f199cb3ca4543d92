/*
 * Checks three behaviours of RedmineFormater: sizes that step by powers of 1000 with two decimals,
 * pre tags written with escaped angle brackets, and date strings that must stay the same when
 * several threads format them at once.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class RedmineFormaterTest {

    /**
     * Builds the expected text as two decimals, a space and the unit, formatted in the default
     * locale.
     */
    private static String size(double d, String suffix) {
        return String.format("%.2f %s", d, suffix);
    }

    @Test
    public void sizesStepBy1000() {
        assertEquals(size(999, "o"), RedmineFormater.formatSize(999));
        assertEquals(size(1, "ko"), RedmineFormater.formatSize(1000));
        // 1536000 is 1.536 million bytes, so two decimals round it to 1.54 in the MO unit.
        assertEquals(size(1.54, "MO"), RedmineFormater.formatSize(1536000));
        assertEquals(size(2, "GO"), RedmineFormater.formatSize(2000000000));
    }

    @Test
    public void escapedPreTagsAreRestoredBeforeTextile() {
        // The input writes each angle bracket as u003c or u003e, and the asserts require real pre
        // tags in the output with no u003c left over.
        String html = RedmineFormater.format("u003cpreu003ekeep *this*u003c/preu003e");
        assertTrue(html, html.contains("<pre>"));
        assertTrue(html, html.contains("</pre>"));
        assertFalse(html, html.contains("u003c"));
    }

    @Test
    public void datesFormattedByConcurrentRequestsStayRight() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> mismatches = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // One day is 86400000 ms, so the dates lie 400 days plus 3723000 ms (1 h 2 min 3 s)
            // apart; for example, i = 2 gives 800 days plus 2 h 4 min 6 s after the epoch, so the
            // year and the time of day differ for each date.
            Date date = new Date(i * 400L * 86400000L + i * 3723000L);
            // The expected string is computed on the test thread before the task for this date is
            // submitted.
            String expected = RedmineFormater.formatDate(date) + " " + RedmineFormater.formatDateTime(date);
            mismatches.add(pool.submit(() -> {
                // Each of the four workers repeats the pair 20000 times and returns the first
                // differing result, or null; assertNull on each Future fails on any mismatch, and
                // get rethrows a worker's exception.
                for (int n = 0; n < 20000; n++) {
                    String got = RedmineFormater.formatDate(date) + " " + RedmineFormater.formatDateTime(date);
                    if (!got.equals(expected)) {
                        return got + " instead of " + expected;
                    }
                }
                return null;
            }));
        }
        for (Future<String> mismatch : mismatches) {
            assertNull(mismatch.get());
        }
        pool.shutdown();
    }
}
