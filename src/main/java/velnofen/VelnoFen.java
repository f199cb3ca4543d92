/*
 * Starts the application. It reads command-line flags for log level, port, template directory,
 * reload delay and config location, loads Config, then starts a Jetty server that serves static
 * files and the project index. A single-thread scheduler calls reload at once and then every delay
 * minutes, keeping PROJECTS in step with the projects the Redmine reader lists. Servlets read the
 * shared static state (config, template, PROJECTS) through the public fields and getProjects. A
 * shutdown hook stops the server.
 */
package velnofen;

import Log.Log;

import args.Args;

import data.Project;
import data.RedmineReader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import web.JSON;

import www.Index;

public class VelnoFen {

    private final static String CONFIG_NAME = "config";
    private static Map<String, String> argv;

    /**
     * Default HTTP port, replaced by the "p" flag.
     */
    private static int PORT = 80;
    private static Server server;
    public static HandlerCollection siteHandlerCollection;

    public static Config config;
    private static Path configPath = Paths.get(CONFIG_NAME);
    public static RedmineReader redmineReader;

    public final static Map<Integer, Project> PROJECTS = new ConcurrentHashMap<>();
    /**
     * A single thread, so scheduled reloads run one after another.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(1);
    /**
     * Minutes between project reloads.
     */
    private static int delay = 10;

    public static Path template = Paths.get("./www");

    public static void main(String[] args) {

        // Logging starts at level 3; "d" raises it to 4 and "v" to 5, and because "v" is checked
        // last it wins when both are given.
        Log.setDebugMode(3);
        Logger.getLogger("org.eclipse.jetty").setLevel(Level.WARNING);

        argv = Args.getArgs(args);
        if (argv.containsKey("d")) {
            Log.setDebugMode(4);
        }
        if (argv.containsKey("v")) {
            Log.setDebugMode(5);
        }

        // Each startup failure exits with its own status: 1 bad port, 6 bad template directory, 4
        // bad delay, 3 unreadable config, 2 server start failure.
        if (argv.containsKey("p")) {
            try {
                PORT = Integer.parseInt(argv.get("p"));
            } catch (NumberFormatException ex) {
                Log.e("\"" + argv.get("p") + "\" is not a valide port", ex);
                System.exit(1);
            }
        }

        if (argv.containsKey("t")) {
            Log.d("Custom template : " + argv.get("t"));
            template = Paths.get(argv.get("t"));
            if (!template.toFile().isDirectory()) {
                Log.e("Wrong template directory");
                System.exit(6);
            }
        }
        if (argv.containsKey("delay")) {
            try {
                delay = Integer.parseInt(argv.get("delay"));
            } catch (NumberFormatException ex) {
                Log.e("\"" + argv.get("delay") + "\" is not a valid number");
                System.exit(4);
            }
        }

        // The flag names a directory and the file inside it is always called "config", e.g. a
        // value of "/etc/app" gives "/etc/app/config".
        if (argv.containsKey(CONFIG_NAME)) {
            configPath = Paths.get(argv.get(CONFIG_NAME), CONFIG_NAME);
        }
        Log.i("Loading config ...");
        try {
            config = new Config(configPath.toFile());
        } catch (IOException | Config.ConfigException ex) {
            Logger.getLogger(VelnoFen.class.getName()).log(Level.SEVERE, "Error reading config file", ex);
            System.exit(3);
        }
        Log.i("Config loaded");

        // The true argument lets handlers be added to this collection while the server is running.
        siteHandlerCollection = new HandlerCollection(true);
        try {
            Log.i("Starting HTTP server ...");
            Log.d("HTTP server port : " + PORT);
            server = new Server(new InetSocketAddress(PORT));
            ContextHandlerCollection mainhc = new ContextHandlerCollection();
            // Mounts the mutable collection at "/" so that handlers placed in it share the root
            // with the index context added next.
            ContextHandler siteContextHandler = new ContextHandler(mainhc, "/");
            siteContextHandler.setHandler(siteHandlerCollection);
            mainhc.addHandler(siteContextHandler);
            mainhc.addHandler(setupIndex());
            server.setHandler(mainhc);
            server.start();
            Log.i("OK");
        } catch (Exception ex) {
            Log.e("Error starting HTTP server", ex);
            System.exit(2);
        }
        // Initial delay 0 runs the first reload immediately; the period must be positive, because
        // scheduleAtFixedRate rejects zero or negative values.
        EXECUTOR.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        }, 0, delay, TimeUnit.MINUTES);

        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                Log.i("Shutting down ...");
                try {
                    server.stop();
                } catch (Exception ex) {
                    Log.e("Error while stopping Http Server", ex);
                }
                Log.i("VelnoFen stopped");
            }
        });
    }

    /**
     * Syncs PROJECTS with the server's project list. Example: PROJECTS holds 1 and 2 and the
     * server lists 2 and 3; 2 is updated, 3 is created, updated and stored, and 1 is unloaded and
     * removed.
     */
    private static void reload() {
        Log.i("Loading projects");
        try {
            // Created on the first run; if construction throws, the next run tries again.
            if (redmineReader == null) {
                redmineReader = new RedmineReader(config.SERVER, config.KEY);
            }

            // Copy of the current ids; each id seen in the listing is struck off, leaving those
            // the server no longer reports.
            Collection<Integer> toRemove = new HashSet<>(PROJECTS.keySet());

            for (RedmineReader.RedmineObject ro : redmineReader.getProjects()) {
                final int id = ro.getInt("id");
                toRemove.remove(id);
                if (PROJECTS.containsKey(id)) {
                    PROJECTS.get(id).update();
                } else {
                    Project project = new Project(id);
                    // Updated before insertion, so a project appears in PROJECTS only after its
                    // first update.
                    project.update();
                    PROJECTS.put(id, project);
                }
            }
            for (Integer removedId : toRemove) {
                PROJECTS.remove(removedId).unload();
            }
        } catch (IOException | JSON.JSONException | ParseException ex) {
            Logger.getLogger(VelnoFen.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(VelnoFen.class.getName()).log(Level.SEVERE, null, ex);
        }
        Log.i("Projects loaded");
    }

    /**
     * Builds the root context. DefaultServlet serves files under /static/ from the template
     * directory with gzip variants enabled, and Index is mapped to the empty pattern, which
     * matches only the context root.
     */
    private static Handler setupIndex() throws Exception {
        ServletContextHandler sch = new ServletContextHandler();
        sch.setContextPath("/");
        sch.setAllowNullPathInfo(true);
        sch.setResourceBase(template.toString());
        	//support gzip

	        ServletHolder sh = new ServletHolder(new DefaultServlet());
	        sh.setInitParameter("gzip", "true");
	        sch.addServlet(sh, "/static/*");
        
        sch.addServlet(Index.class, "");
        return sch;
    }

    /**
     * True only for the "d" flag; "v" alone leaves it false, so templates stay cached.
     */
    public static boolean isDebug() {
        return argv.containsKey("d");
    }

    /**
     * Returns a snapshot sorted by Project's natural ordering, so callers can iterate while reload
     * changes the map.
     */
    public static Collection<Project> getProjects() {
        return new TreeSet<>(PROJECTS.values());
    }
}
