/*
 * Streams one project attachment, chosen by the numeric id request parameter, with the
 * attachment's stored content type, length and filename in the headers.
 */
package www.project;

import data.Project;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetFileServlet extends HttpServlet {

    private final Project project;

    public GetFileServlet(Project project) {
        this.project = project;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        int id;
        try {
            // A missing id parameter also throws NumberFormatException, so both absent and
            // non-numeric ids get a 400 response.
            id = Integer.parseInt(req.getParameter("id"));
        } catch (NumberFormatException ex) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        resp.setContentType(project.getDownload(id).getContent_type());
        resp.setContentLength(project.getDownload(id).getFilesize());
        // URLEncoder writes spaces as "+", which the filename* form does not decode, so they
        // become %20: "my file.pdf" is sent as my%20file.pdf.
        resp.setHeader("content-disposition", "inline; filename*=UTF-8''" + URLEncoder.encode(project.getDownload(id).getFilename(), StandardCharsets.UTF_8).replace("+", "%20"));
        // nosniff holds the browser to the declared type, and the sandbox policy runs inline
        // content in an isolated origin without scripts.
        resp.setHeader("X-Content-Type-Options", "nosniff");
        resp.setHeader("Content-Security-Policy", "sandbox");
        project.getDownload(id).output(resp.getOutputStream());
    }
}
