/*
 * Contract for a class that returns a raw Collection of objects built from the current HTTP
 * request and response.
 */
package jp.zenvovex.jrservlet.interfeces;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface JRSBeanCollectionDataSource {

		public abstract Collection getBeanCollection(HttpServletRequest req, HttpServletResponse res) throws ServletException ,IOException ;
}
