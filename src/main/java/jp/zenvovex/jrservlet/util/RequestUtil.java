/*
 * Request helpers that copy parameters into a map and read the path info without its leading
 * slash.
 */
package jp.zenvovex.jrservlet.util;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class RequestUtil
{
	private RequestUtil()
	{
	}

	/**
	 * Stores each parameter's first value through getParameter, so the extra values of a repeated
	 * parameter are dropped.
	 */
	public static void putMap(HttpServletRequest req, Map map)
	{
		for(Enumeration e = req.getParameterNames();e.hasMoreElements();)
		{
			String key = (String)e.nextElement();
			map.put(key, req.getParameter(key));
		}
	}
	public static String getPathInfo(HttpServletRequest req)
	throws ServletException
	{
		if(req.getPathInfo() == null)
			throw new ServletException("URL is wrong. "+req.getRequestURI());
		// A path info of "/" is rejected, while "/sales" returns "sales".
		if(req.getPathInfo().length() < 2)
			throw new ServletException("URL is shorter. "+req.getRequestURI());
		return req.getPathInfo().substring(1);
	}
}
