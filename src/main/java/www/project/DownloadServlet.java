/*
 * Builds the body of a project's downloads tab. Each attachment fills download_item.tpl with its
 * id, escaped filename, formatted size and date, and the results are appended into the DOWNLOADS
 * slot of download.tpl. ProjectServlet wraps the returned text in the project layout.
 */
package www.project;

import data.Attachment;
import data.Project;

import resources.Template;

public class DownloadServlet extends ProjectServlet {

    
    public DownloadServlet(Project project) {
        super(project);
    }
    
    @Override
    protected String getContent() {
        
        Template tpl = getTemplate("project", "download.tpl");
        tpl.append("DOWNLOADS","");
        for (Attachment download : project.getDownloads()) {
            // Concatenating the id with an empty string turns it into text for the template.
            tpl.append("DOWNLOADS", getTemplate("project", "download_item.tpl").append("ID", download.getId()+"").append("NAME", escapeHtml(download.getFilename())).append("SIZE", download.getFormatedSize()).append("DATE", download.getCreatedFormated()).toString());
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
