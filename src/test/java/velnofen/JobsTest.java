/*
 * Starts the whole program on a free local port and drives it over HTTP, comparing pages,
 * redirects, downloads, logos and static files with what Redmine holds. Requests to the Redmine
 * server itself go through the same call helper with the API key added; job8Reload uses this to
 * edit a project and remove a membership, then puts both back. Pages are matched loosely:
 * assertOrder checks that fragments appear in sequence, and waitFor polls until the running
 * program shows the expected data.
 */
package velnofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import data.RedmineFormater;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import web.JSON;

/**
 * Each job through VelnoFen.main as the README starts it, against the Redmine that redmine/setup
 * seeded. The reload job runs last: it changes Redmine and restores it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * Root URL of the program under test, set in start before any test runs.
     */
    private static String base;

    static class Reply {
        int status;
        String type;
        String location;
        byte[] body;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /**
     * Redirects are not followed, so tests see the 302 status and its Location header; the API key
     * header is added only when the URL starts with the configured Redmine server.
     */
    static Reply call(String method, String url, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        if (url.startsWith(VelnoFen.config.SERVER)) {
            c.setRequestProperty("X-Redmine-API-Key", VelnoFen.config.KEY);
        }
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        Reply r = new Reply();
        r.status = c.getResponseCode();
        r.type = c.getContentType();
        r.location = c.getHeaderField("Location");
        // A status of 400 or above is read from the error stream, which can be null when there is
        // no body, hence the check before copying.
        InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(out);
        }
        r.body = out.toByteArray();
        return r;
    }

    static Reply get(String path) throws Exception {
        return call("GET", base + path, null);
    }

    static void waitFor(String path, Predicate<Reply> condition) throws Exception {
        // Polls once a second for up to 150000 ms; the assert fails the test once that deadline
        // passes with the condition still false.
        long end = System.currentTimeMillis() + 150_000;
        while (!condition.test(get(path))) {
            assertTrue("timed out waiting on " + path, System.currentTimeMillis() < end);
            Thread.sleep(1000);
        }
    }

    static void assertOrder(String text, String... parts) {
        int at = -1;
        for (String part : parts) {
            // Each search starts one past the previous match start, so a part that is missing (-1)
            // or found only earlier fails; for example, in "abab" with parts "b" then "a" the
            // indexes are 1 and then 2.
            int next = text.indexOf(part, at + 1);
            assertTrue(part + " after index " + at + " in " + text, next > at);
            at = next;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port, which is closed again so the program
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://localhost:" + port;
        // main runs in this JVM, so VelnoFen.config is loaded for call and the tests; the tests
        // start only once the index lists alpha.
        VelnoFen.main(new String[]{"-p", port + "", "-delay", "1"});
        waitFor("/", r -> r.text().contains("alpha/"));
    }

    @Test
    public void job1Index() throws Exception {
        String page = get("/").text();
        // The configured name comes first, then the beta link before the alpha link, and gamma
        // must not appear at all.
        assertOrder(page, VelnoFen.config.NAME, "href=\"beta/\"", "Beta", "href=\"alpha/\"", "Alpha", "<strong>small</strong>");
        assertFalse(page.contains("gamma"));
    }

    @Test
    public void job2Home() throws Exception {
        Reply home = get("/alpha/");
        assertEquals(200, home.status);
        assertOrder(home.text(), "class=\"current\"><a href=\"./\">Home", "downloads\">Downloads", "Installation\">Installation", "Usage\">Usage",
                "<strong>small</strong>",
                "Second release", "<p>Second release</p>", "<strong>2.0</strong>", "2026/04/01  09:00:00", "Redmine Admin",
                "First release", "<p>First release</p>", "<strong>1.0</strong>", "2026/03/01  09:00:00", "Redmine Admin");
        // Without the trailing slash, the project path answers 302 to the slash form.
        Reply redirect = get("/alpha");
        assertEquals(302, redirect.status);
        assertTrue(redirect.location, redirect.location.endsWith("/alpha/"));
    }

    @Test
    public void job3Downloads() throws Exception {
        String page = get("/alpha/downloads").text();
        // Files are expected newest first, with sizes given in the formatter's own text.
        assertOrder(page, "class=\"current\"><a href=\"downloads\">",
                "getFile?id=", "alpha-1.0.txt", RedmineFormater.formatSize(1300), "2026/03/04",
                "getFile?id=", "notes.txt", RedmineFormater.formatSize(23), "2026/03/03");
    }

    @Test
    public void job4File() throws Exception {
        Matcher m = Pattern.compile("getFile\\?id=([0-9]+)\">alpha-1.0.txt").matcher(get("/alpha/downloads").text());
        assertTrue(m.find());
        // The id comes from the link on the downloads page; the body is 50 copies of a 26-byte
        // line, 1300 bytes, which is the size job3 checks.
        Reply file = get("/alpha/getFile?id=" + m.group(1));
        assertEquals(200, file.status);
        assertEquals("text/plain", file.type);
        assertEquals("alpha 1.0 release archive\n".repeat(50), file.text());
    }

    @Test
    public void job5Logo() throws Exception {
        Reply alpha = get("/alpha/logo");
        assertEquals("image/png", alpha.type);
        assertEquals("\u0089PNG", new String(alpha.body, 0, 4, StandardCharsets.ISO_8859_1));
        Reply beta = get("/beta/logo");
        assertEquals("image/svg+xml", beta.type);
        // Beta's logo must equal www/static/project_logo.svg byte for byte, and beta's home page
        // shows no Downloads tab.
        assertArrayEquals(Files.readAllBytes(Paths.get("www", "static", "project_logo.svg")), beta.body);
        assertFalse(get("/beta/").text().contains("Downloads"));
    }

    @Test
    public void job6WikiPages() throws Exception {
        assertOrder(get("/alpha/Installation").text(), "class=\"current\"><a href=\"Installation\">", "<strong>make install</strong>");
        assertOrder(get("/alpha/Usage").text(), "class=\"current\"><a href=\"Usage\">", "<em>alpha run</em>");
        // Notes answers 404, while Installation and Usage render.
        assertEquals(404, get("/alpha/Notes").status);
    }

    @Test
    public void job7StaticFiles() throws Exception {
        byte[] svg = Files.readAllBytes(Paths.get("www", "static", "project_logo.svg"));
        assertArrayEquals(svg, get("/static/project_logo.svg").body);
        // The same static file must be reachable both from the root and under a project path.
        assertArrayEquals(svg, get("/alpha/static/project_logo.svg").body);
        assertEquals(404, get("/nowhere").status);
    }

    @Test
    public void job8Reload() throws Exception {
        String redmine = VelnoFen.config.SERVER;
        // Gson gives maps, collections and Double numbers, hence the casts and intValue; the first
        // membership's id, user id and first role id are kept so the membership can be restored.
        Map<String, Object> membership = (Map<String, Object>) ((Collection<Object>) ((Map<String, Object>) JSON.decode(
                call("GET", redmine + "/projects/alpha/memberships.json", null).text())).get("memberships")).iterator().next();
        int user = ((Double) ((Map<String, Object>) membership.get("user")).get("id")).intValue();
        int role = ((Double) ((Map<String, Object>) ((Collection<Object>) membership.get("roles")).iterator().next()).get("id")).intValue();
        try {
            assertEquals(204, call("PUT", redmine + "/projects/beta.json", "{\"project\":{\"description\":\"Beta *changed*\"}}").status);
            assertEquals(204, call("DELETE", redmine + "/memberships/" + ((Double) membership.get("id")).intValue() + ".json", null).status);
            // waitFor holds until the program shows the changed beta description; by then alpha
            // must be gone from the index, and its home page must answer 404.
            waitFor("/", r -> r.text().contains("Beta <strong>changed</strong>"));
            assertFalse(get("/").text().contains("alpha/"));
            assertEquals(404, get("/alpha/").status);
        } finally {
            call("PUT", redmine + "/projects/beta.json", "{\"project\":{\"description\":\"Beta is the second project.\"}}");
            call("POST", redmine + "/projects/alpha/memberships.json", "{\"membership\":{\"user_id\":" + user + ",\"role_ids\":[" + role + "]}}");
        }
    }
}
