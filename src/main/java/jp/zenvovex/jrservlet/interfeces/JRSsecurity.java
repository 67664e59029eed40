package jp.zenvovex.jrservlet.interfeces;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* JRService access security interface.
*/
public interface JRSsecurity {

	/**
	 * Adhere to HttpServletRequest Object , whether can access .
	 * @param req HttpServletRequest object.
	 * @param res HttpServletResponce object
	 * @return boolean true access OK.
	 * @throws ServletException
	 * @throws IOException
	 */
	public abstract boolean isSecurity(HttpServletRequest req, HttpServletResponse res) throws ServletException ,IOException ;	
	
}
