/*
 * Builds a project's home tab. It fills home.tpl with the escaped project name and the
 * description, then appends one new.tpl block per entry of the project's news list into the NEWS
 * slot.
 */
package www.project;

import data.New;
import data.Project;

import resources.Template;

public class Home extends ProjectServlet {

    public Home(Project project) {
        super(project);
    }

    @Override
    protected String getContent() {
        Template tpl = getTemplate("project", "home.tpl")
                .append("NAME", escapeHtml(project.getName()))
                .append("DESCRIPTION", project.getDescription());
        // Seeded empty before the loop appends each news item.
        tpl.append("NEWS", "");

        for (New n : project.news) {
            // Title and author are escaped; summary and description are inserted as given.
            tpl.append("NEWS", getTemplate("project", "new.tpl")
                    .append("TITLE", escapeHtml(n.getTitle()))
                    .append("SUMMARY", n.getSummary())
                    .append("DESCRIPTION", n.getDescription())
                    .append("DATE", n.getCreatedFormated())
                    .append("AUTHOR", escapeHtml(n.getAuthor().toString()))
                    .toString());
        }

        return tpl.toString();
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

}
