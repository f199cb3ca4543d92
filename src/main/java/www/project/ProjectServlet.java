/*
 * Shared page frame for a project's tabs. doGet fills project/index.html with the project name and
 * site name, and builds project.tpl with one menu entry per project page. It then asks the
 * subclass for its body through getContent and nests the result inside the layout before writing
 * it. The project is fixed at construction.
 */
package www.project;

import data.Project;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import velnofen.VelnoFen;

import resources.Template;

import www.BaseServlet;

public abstract class ProjectServlet extends BaseServlet {

    protected final Project project;

    public ProjectServlet(Project project) {
        this.project = project;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        super.doGet(request, response);
        Template layout = getTemplate("project", "index.html");

        layout.append("TITLE", escapeHtml(project.getName()));
        // The index link is relative; ".." points one level above the current page.
        layout.append("INDEX", "..");
        layout.append("NAME", VelnoFen.config.NAME);

        Template tpl = getTemplate("project", "project.tpl");
        tpl.append("TITLE", escapeHtml(project.getName()));
        tpl.append("MENU", "");
        // Keys are the link URLs and are also used to find the current page; values are the
        // labels, which are escaped.
        for (Map.Entry<String, String> entry : project.getPages().entrySet()) {
            tpl.append("MENU", getTemplate("project", "menu.tpl")
                    .append("URL", entry.getKey())
                    .append("NAME", escapeHtml(entry.getValue()))
                    .append("CLASS", getMenuClass(request, entry.getKey()))
                    .toString());
        }
        // The subclass body is inserted without escaping, so getContent must return ready HTML.
        tpl.append("CONTENT", getContent());
        layout.append("CONTENT", tpl.toString());
        response.getWriter().write(layout.toString());
    }
    
    /**
     * Marks the menu entry for the page being served. An empty servlet path matches the key "./".
     * Any other key matches when the servlet path equals "/" plus the key, e.g. key "files" with
     * servlet path "/files" gives "current". Otherwise the result is "".
     */
    private String getMenuClass(HttpServletRequest request, String path){
        if(request.getServletPath().isEmpty() && path.equals("./")){
            return "current";
        }
        path="/"+path;
        if(request.getServletPath().equals(path)){
            return "current";
        }
        
        return "";
    }

    /**
     * Same entity escaping as the other servlets; null passes through unchanged.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the HTML body for this tab; doGet calls it once per request.
     */
    protected abstract String getContent();

}
