/*
 * Renders the projects index: fills the index layout with the site name and, for each loaded
 * project in sorted order, a block built from project.tpl.
 */
package www;

import data.Project;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import velnofen.VelnoFen;

import resources.Template;

public class Index extends BaseServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        super.doGet(request, response);
        
        Template tpl = getTemplate("index", "index.html");
        tpl.append("TITLE","Projects index");
        tpl.append("MENU", "");
        tpl.append("INDEX", "./");
        tpl.append("NAME",VelnoFen.config.NAME);
        // CONTENT is seeded empty, then each project's rendered block is appended to it.
        tpl.append("CONTENT","");
        for (Project project : VelnoFen.getProjects()) {
            // Identifier and name are escaped; the description is inserted as given.
            tpl.append("CONTENT", getTemplate("index", "project.tpl").append("SHORTNAME", escapeHtml(project.getIdentifier())).append("NAME", escapeHtml(project.getName())).append("DESCRIPTION", project.getDescription()).getContent());
        }

        response.getWriter().append(tpl.getContent());
    }

    /**
     * Replaces the five HTML-special characters with entities, e.g. Tom's <b> becomes Tom&#39;s
     * &lt;b&gt;. Null comes back as null and other characters pass through unchanged.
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

}
