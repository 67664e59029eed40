/*
 * Contract for a class that returns an array of objects built from the current HTTP request and
 * response.
 */
package jp.zenvovex.jrservlet.interfeces;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface JRSBeanArrayDataSource {

		public abstract Object[] getBeanArray(HttpServletRequest req, HttpServletResponse res) throws ServletException ,IOException ;
}
