/*
 * Contract for producing an AWT Image from the current HTTP request and response; only
 * ServletException is declared.
 */
package jp.zenvovex.jrservlet.interfeces;

import java.awt.Image;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface JRSImageData {

	public abstract Image getImage(HttpServletRequest req, HttpServletResponse res) throws ServletException ;	
}
