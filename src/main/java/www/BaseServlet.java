/*
 * Base for the site's servlets: it sets UTF-8 on responses and loads templates from the template
 * directory, caching their text unless debug mode is on.
 */
package www;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import velnofen.VelnoFen;

import resources.Resources;
import resources.Template;

public class BaseServlet extends HttpServlet{

	/**
	 * Raw template text keyed by full file path.
	 */
	private static final Map<String,String> RESOURCES = new ConcurrentHashMap<>();
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setCharacterEncoding("UTF-8");
	}

	/**
	 * Joins the parts under VelnoFen.template, e.g. ("index","index.html") under "./www" gives
	 * "./www/index/index.html". In debug mode the file is reread on every call, and a Template is
	 * built per call from the text.
	 */
	public static Template getTemplate(String... path){
		String globalPath = Paths.get(VelnoFen.template.toString(), path).toString();
		if(!isCache()){
			return Template.build(Resources.getAsString(globalPath));
		}
		if(!RESOURCES.containsKey(globalPath)){
			RESOURCES.put(globalPath, Resources.getAsString(globalPath));
		}
		return Template.build(RESOURCES.get(globalPath));
	}
	
	private static boolean isCache(){
		return !VelnoFen.isDebug();
	}
}
