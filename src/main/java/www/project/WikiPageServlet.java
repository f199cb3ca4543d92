/*
 * Project tab that shows one wiki page, returning its formatted text as the body within the shared
 * project frame.
 */
package www.project;

import data.Project;
import data.WikiPage;

public class WikiPageServlet extends ProjectServlet {

    private final WikiPage page;

    public WikiPageServlet(Project project, WikiPage page) {
        super(project);
        this.page = page;
    }

    @Override
    protected String getContent() {
        return page.getFormatedText();
    }



}
