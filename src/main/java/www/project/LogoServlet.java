/*
 * Serves a project's logo bytes with the project's logo MIME type and a content length equal to
 * the byte count.
 */
package www.project;

import data.Project;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogoServlet extends HttpServlet{

	private final Project project;

	public LogoServlet(Project project) {
		this.project = project;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)throws ServletException, IOException {
		resp.setContentType(project.getLogoMime());
		// getLogo is called twice, once for the length and once for the write.
		resp.setContentLength(project.getLogo().length);
        resp.getOutputStream().write(project.getLogo());
	}
}
