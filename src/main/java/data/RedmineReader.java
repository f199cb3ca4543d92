/*
 * HTTP client for the server's REST API, authenticated by an API key header. Every request goes
 * through getByte. get decodes the response body as JSON, and getAll pages through list endpoints
 * 100 items at a time. RedmineObject wraps the decoded maps and reads values by slash-separated
 * paths. The constructor fetches the current user's id, which getProjects then uses to keep only
 * projects with a matching membership.
 */
package data;

import Log.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import web.JSON;

public class RedmineReader {

    private final String server;

    /**
     * Sent as the X-Redmine-API-Key header on every request.
     */
    private final String key;
    /**
     * Id of the user the key belongs to, fetched once at construction.
     */
    private final int id;

    /**
     * Constructing makes a network call, so an unreachable server or a rejected key fails here.
     */
    public RedmineReader(String server, String key) throws IOException, MalformedURLException, JSON.JSONException, NullObject {
        this.server = server;
        this.key = key;
        RedmineObject ro = new RedmineObject(get(server + "/users/current.json"));
        id = ro.getInt("user/id");
        Log.d("Load id : " + id);
    }

    /**
     * Scans the files response text for download links, then fetches each attachment's JSON, one
     * request per link. IO, JSON and date errors are logged and that attachment is skipped, so the
     * result can be partial. A NullObject ends the whole call. The TreeSet orders by
     * Attachment.compareTo, so a repeated link or two files with the same creation time leave one
     * entry.
     */
    public Collection<Attachment> getDownloads(Number projectId) throws MalformedURLException, IOException, NullObject {
        String content = new String(getByte(server + "/projects/" + projectId + "/files"), StandardCharsets.UTF_8);
        Collection<Attachment> attachments = new TreeSet<>();
        Matcher matcher = PATTERN_DOWNLOAD.matcher(content);
        while (matcher.find()) {
            try {
                Attachment attachment = getAttachment(Integer.parseInt(matcher.group(1)));
                if (attachment != null) {
                    attachments.add(attachment);
                }
            } catch (IOException | JSON.JSONException | ParseException ex) {
                Logger.getLogger(RedmineReader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return attachments;
    }

    /**
     * Captures the numeric id from links such as href="/attachments/download/42/setup.zip".
     */
    private static final Pattern PATTERN_DOWNLOAD = Pattern.compile("href=\"/attachments/download/([0-9]+)/");

    private Attachment getAttachment(int attachmentId) throws IOException, MalformedURLException, JSON.JSONException, ParseException, NullObject {
        return new Attachment(new RedmineObject(get(server + "/attachments/" + attachmentId + ".json")));
    }

    /**
     * Makes one request for the index and one per titled page. On an IO, JSON or NullObject error
     * the loop stops, the error is logged, and the pages gathered so far are returned. An empty
     * map can therefore mean either a failure or no wiki.
     */
    public Map<String, WikiPage> getWikiPages(Number projectId) {
        Map<String, WikiPage> wikipages = new HashMap<>();
        try {
            RedmineObject ro = new RedmineObject(get(server + "/projects/" + projectId + "/wiki/index.json"));
            Collection<Map<String, Object>> pages = ro.getList("wiki_pages");
            for (Map<String, Object> page : pages) {
                String title = (String) page.get("title");
                if (title != null) {
                    wikipages.put(title, getWikiPage(projectId, title));
                }
            }
        } catch (IOException | JSON.JSONException | NullObject ex) {
            Logger.getLogger(RedmineReader.class.getName()).log(Level.SEVERE, null, ex);
        }
        return wikipages;
    }

    public WikiPage getWikiPage(Number projectId, String page) throws IOException, MalformedURLException, JSON.JSONException, NullObject {
        // The listed attachments carry ids, and each id is fetched again for the full attachment
        // fields.
        RedmineObject ro = new RedmineObject(get(server + "/projects/" + projectId + "/wiki/" + page + ".json?include=attachments"));
        WikiPage wikiPage = new WikiPage(ro.getString("wiki_page/title"), ro.getString("wiki_page/text"));
        Collection<Map<String, Object>> attachments = ro.getList("wiki_page/attachments");
        for (Map<String, Object> attachment : attachments) {
            try {
                // Decoded JSON numbers arrive as Double, hence the cast before intValue. Only
                // ParseException is caught, so any other error loses the whole page.
                Attachment a = getAttachment(((Double) attachment.get("id")).intValue());
                wikiPage.addAttachment(a);
            } catch (ParseException ex) {
                Logger.getLogger(RedmineReader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return wikiPage;
    }

    /**
     * The TreeSet orders by New.compareTo: newest first, with items at the same instant collapsing
     * to one. The author comes from the nested "author" object.
     */
    public Collection<New> getNews(int id) throws IOException, MalformedURLException, JSON.JSONException, ParseException, NullObject {
        Collection<New> news = new TreeSet<>();
        for (RedmineObject ro : getAll(server + "/projects/" + id + "/news.json", "news")) {
            RedmineObject authorRo = ro.getRedmineObject("author");
            User author = new User(authorRo.getInt("id"), authorRo.getString("name"));
            news.add(new New(author, ro.getString("title"), ro.getString("summary"), ro.getString("description"), ro.getString("created_on")));
        }
        return news;
    }

    /**
     * Check if the current user is a member of the given project.
     *
     * @return true if the user is member of the project.
     */
    private boolean isMember(int projectId) throws IOException, MalformedURLException, JSON.JSONException {
        // Pages through every membership until a match with this reader's user id is found. A
        // group's membership has no "user".
        for (RedmineObject ro : getAll(server + "/projects/" + projectId + "/memberships.json", "memberships")) {
            // The presence check has to come first. Without it, getInt on a missing "user" path
            // would throw a NullPointerException instead of skipping the entry.
            if (ro.get("user") != null && id == ro.getInt("user/id")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the list of projects the current user is a member of.
     *
     * @return list of accessible projects.
     */
    public List<RedmineObject> getProjects() throws IOException, MalformedURLException, JSON.JSONException {
        // Fetches every membership page once for each project, so the request count grows with the
        // number of projects. Projects keep the server's listing order.
        List<RedmineObject> projects = new LinkedList<>();
        for (RedmineObject ro : getAll(server + "/projects.json", "projects")) {
            if (isMember(ro.getInt("id"))) {
                projects.add(ro);
            }
        }
        return projects;
    }

    public RedmineObject getProject(int projectId) throws IOException, MalformedURLException, JSON.JSONException, NullObject {
        // Unwraps the "project" key. A response without it raises NullObject.
        return new RedmineObject(get(server + "/projects/" + projectId + ".json")).getRedmineObject("project");
    }

    private Object get(String path) throws IOException, MalformedURLException, JSON.JSONException {
        return get(path, null);
    }

    /**
     * The parameters are appended as a query string. Null or empty parameters add nothing.
     */
    private Object get(String path, Map<String, String> params) throws MalformedURLException, IOException, JSON.JSONException {
        return JSON.decode(new String(getByte(path + buildQueryParameter(params)), StandardCharsets.UTF_8));
    }

    /**
     * Copies the body in 8 KB chunks. The input stream is closed here, but the output stream is
     * neither flushed nor closed, because the caller owns it. An error status makes getInputStream
     * throw before anything is written.
     */
    public void getByte(String path, OutputStream output) throws MalformedURLException, IOException {
        URL url = new URL(path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("X-Redmine-API-Key", key);

        try (InputStream input = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * Holds the whole body in memory.
     */
    public byte[] getByte(String path) throws MalformedURLException, IOException, FileNotFoundException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        getByte(path, output);
        return output.toByteArray();
    }

    private static final int LIMIT = 100;

    /**
     * For example, a total_count of 250 requests offsets 0, 100 and 200, then stops because 250 <=
     * 300. A total of 100 stops after one request. Null items are logged and skipped. total_count
     * is read as Double because the decoder yields doubles.
     */
    private List<RedmineObject> getAll(String path, String jsonKey) throws IOException, MalformedURLException, JSON.JSONException {
        LinkedList<RedmineObject> list = new LinkedList<>();
        int offset = 0;
        while (true) {
            HashMap<String, String> params = new HashMap<>();
            params.put("offset", offset + "");
            params.put("limit", LIMIT + "");

            Map<String, Object> res = (Map<String, Object>) get(path, params);
            Collection<Object> items = (Collection<Object>) res.get(jsonKey);
            for (Object object : items) {
                try {
                    list.add(new RedmineObject(object));
                } catch (NullObject ex) {
                    Logger.getLogger(RedmineReader.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // Stop once this page reaches the total number of items
            if ((Double) res.get("total_count") <= offset + LIMIT) {
                return list;
            }

            offset += LIMIT;
        }
    }

    /**
     * Produces, for example, "?offset=0&limit=100". The order follows HashMap iteration, and
     * values are appended without encoding. The length check works because after the "?" the
     * length is 1, so the first pair gets no "&".
     */
    private String buildQueryParameter(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("?");

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 1) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }

        return sb.toString();
    }

    public class NullObject extends Exception {
    }

    /**
     * Wraps a decoded JSON value, a map for objects, and reads nested values by path.
     */
    public class RedmineObject {

        private final Object object;

        /**
         * Rejecting null here turns a missing key passed to getRedmineObject into a NullObject at
         * once.
         */
        public RedmineObject(Object object) throws NullObject {
            if (object == null) {
                throw new NullObject();
            }
            this.object = object;
        }

        /**
         * Splits a path such as "user/id" and does one map lookup per segment. A missing final key
         * gives null. A missing key in the middle throws a NullPointerException on the next
         * lookup, and a non-map value in the middle throws a ClassCastException.
         */
        public Object get(String path) {
            Object object = this.object;
            for (String key : path.split("/")) {
                object = ((Map<String, Object>) object).get(key);
            }

            return object;
        }

        /**
         * Returns Number because the decoder yields Double. getInt truncates that value.
         */
        public Number getNumber(String path) {
            return (Number) get(path);
        }

        public int getInt(String path) {
            return getNumber(path).intValue();
        }

        public String getString(String path) {
            return (String) get(path);
        }

        public Collection getList(String path) {
            return (Collection) get(path);
        }

        public RedmineObject getRedmineObject(String path) throws NullObject {
            return new RedmineObject(get(path));
        }

        @Override
        public String toString() {
            return object.toString();
        }
    }

}
