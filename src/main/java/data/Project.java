/*
 * Mirrors one project from the server and publishes it as a Jetty servlet context at "/" plus its
 * identifier. update fetches the project fields, merges news, wiki pages and downloads into
 * concurrent collections, and picks a logo. It then tears down and rebuilds the context, so the
 * servlets match the current wiki pages. Each servlet gets this object and reads it through the
 * getters. Nothing here clears the collections, so entries removed on the server stay until the
 * object is replaced.
 */
package data;

import Log.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Pattern;

import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import velnofen.VelnoFen;

import resources.Resources;

import web.JSON;

import www.project.DownloadServlet;
import www.project.GetFileServlet;
import www.project.Home;
import www.project.LogoServlet;
import www.project.WikiPageServlet;

public class Project implements Comparable<Project> {

    /**
     * Read once, when the class loads, from the template's static folder. Every project shares
     * this array until loadLogo replaces its own reference.
     */
    private static final byte[] DEFAULT_LOGO = Resources.getAsBinary(Paths.get(VelnoFen.template.toString(), "static", "project_logo.svg").toFile());

    private String name;
    private String identifier;
    private String description;
    private final int id;
    private Date updated;

    private byte[] logo = DEFAULT_LOGO;
    private String logoMime = "image/svg+xml";

    /**
     * Null before the first load and again after unload.
     */
    ServletContextHandler sch;

    /**
     * Public and mutable, unlike the other two collections. The skip-list set keeps news newest
     * first.
     */
    public Collection<New> news = new ConcurrentSkipListSet<>();
    private final Collection<Attachment> downloads = new ConcurrentSkipListSet<>();
    private final Map<String, WikiPage> wikiPages = new ConcurrentHashMap<>();

    /**
     * Only stores the id. The name, identifier and updated date stay null until update runs, so
     * compareTo and load need update first.
     */
    public Project(int id) throws JSON.JSONException, RedmineReader.NullObject, ParseException, Exception {
        this.id = id;
    }

    /**
     * The order matters. loadWiki must run before loadLogo, which scans the wiki attachments, and
     * before load, which adds a servlet for each shown page. unload runs before load so the old
     * context leaves the handler collection before a new one with the same path is added. An
     * exception stops the sequence, but the data merged by earlier steps stays.
     */
    public void update() throws IOException, MalformedURLException, JSON.JSONException, RedmineReader.NullObject, ParseException, Exception {
        Log.d("Updating project " + id);
        RedmineReader.RedmineObject ro = VelnoFen.redmineReader.getProject(id);
        this.name = ro.getString("name");
        this.identifier = ro.getString("identifier");
        this.description = ro.getString("description");
        this.updated = Data.getDate(ro.getString("updated_on"));

        loadNews();
        loadWiki();
        loadDownloads();
        loadLogo();
        unload();
        load();
        Log.d("Project " + id + " updated");
    }

    private void loadDownloads() throws IOException, MalformedURLException, RedmineReader.NullObject {
        downloads.addAll(VelnoFen.redmineReader.getDownloads(id));
    }

    private void loadNews() throws IOException, MalformedURLException, JSON.JSONException, ParseException, RedmineReader.NullObject {
        news.addAll(VelnoFen.redmineReader.getNews(id));
    }

    private void loadWiki() throws IOException, MalformedURLException, JSON.JSONException {
        wikiPages.putAll(VelnoFen.redmineReader.getWikiPages(id));
    }

    /**
     * Builds a fresh context each call. The "" mapping serves the context root itself. With null
     * path info disallowed, Jetty redirects a request for the bare context path to the same path
     * with a trailing slash.
     */
    public void load() throws Exception {
        sch = new ServletContextHandler();
        sch.setContextPath("/" + identifier);
        sch.setAllowNullPathInfo(false);
        sch.setResourceBase("www");

        ServletHolder sh = new ServletHolder(new DefaultServlet());
        sh.setInitParameter("gzip", "true");
        sch.addServlet(sh, "/static/*");

        sch.addServlet(new ServletHolder(new Home(this)), "");

        sch.addServlet(new ServletHolder(new DownloadServlet(this)), "/downloads");
        sch.addServlet(new ServletHolder(new GetFileServlet(this)), "/getFile");
        sch.addServlet(new ServletHolder(new LogoServlet(this)), "/logo");

        // Only titles listed in WikiPage.PAGES_TO_SHOW that exist for this project get a servlet,
        // mounted at "/" plus the title, for example "/Installation".
        for (String page : WikiPage.PAGES_TO_SHOW) {
            if (wikiPages.containsKey(page)) {
                sch.addServlet(new ServletHolder(new WikiPageServlet(this, wikiPages.get(page))), "/" + page);
            }
        }

        // The context is added to the shared collection before it starts.
        VelnoFen.siteHandlerCollection.addHandler(sch);
        sch.start();
    }

    /**
     * Returns at once when nothing is loaded, which lets the first update call it unconditionally.
     */
    public void unload() throws Exception {
        if (sch == null) {
            return;
        }

        sch.stop();
        VelnoFen.siteHandlerCollection.removeHandler(sch);

        sch = null;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return RedmineFormater.format(description);
    }

    public String getIdentifier() {
        return identifier;
    }

    public byte[] getLogo() {
        return logo;
    }

    public String getLogoMime() {
        return logoMime;
    }

    public WikiPage getWikiPage(String page) {
        return wikiPages.get(page);
    }

    public Collection<Attachment> getDownloads() {
        return downloads;
    }

    /**
     * Linear scan over the downloads. Gives null when no download has that id.
     */
    public Attachment getDownload(int id) {
        for (Attachment download : downloads) {
            if (id == download.getId()) {
                return download;
            }
        }
        return null;
    }

    /**
     * Keys are relative links and values are labels, kept in insertion order. Home comes first,
     * Downloads only when files exist, then the shown wiki pages in PAGES_TO_SHOW order. A project
     * with files and only a "Usage" page gives {"./"="Home", "downloads"="Downloads",
     * "Usage"="Usage"}.
     */
    public Map<String, String> getPages() {
        Map<String, String> pages = new LinkedHashMap<>();
        pages.put("./", "Home");
        if (!downloads.isEmpty()) {
            pages.put("downloads", "Downloads");
        }
        for (String page : WikiPage.PAGES_TO_SHOW) {
            if (wikiPages.containsKey(page)) {
                pages.put(page, page);
            }
        }

        return pages;
    }

    /**
     * Must match the whole file name, ignoring case: "Logo.PNG" matches, while "mylogo.png" and
     * "logo.png.bak" do not.
     */
    private static final Pattern PATTERN_LOGO = Pattern.compile("^logo\\.(png|jpg|gif|svg)$", Pattern.CASE_INSENSITIVE);

    /**
     * Uses the first matching attachment found, visiting wiki pages in HashMap order. If none
     * matches, or its download fails, the current logo and its type stay.
     */
    private void loadLogo() {
        for (WikiPage page : wikiPages.values()) {
            Attachment attachment = page.findAttachment(PATTERN_LOGO);
            if (attachment != null) {
                byte[] bytes = attachment.getByte();
                if (bytes != null) {
                    logo = bytes;
                    // The type can be "" for a non-SVG attachment with no stored type.
                    logoMime = attachment.getContent_type();
                }
                return;
            }
        }
    }

    @Override
    public int compareTo(Project o) {
        // Newest update first. Both projects must have been updated, or this dereferences null.
        return -1 * updated.compareTo(o.updated);
    }
}
