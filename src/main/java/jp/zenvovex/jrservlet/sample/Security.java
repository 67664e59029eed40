/*
 * Access check that admits a request with no id parameter, or with the single accepted id. Any
 * other id redirects to the sample error page and returns false. Because the redirect commits the
 * response, the caller must not write to it afterwards.
 */
package jp.zenvovex.jrservlet.sample;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.zenvovex.jrservlet.interfeces.JRSsecurity;

public class Security implements JRSsecurity{

	public Security() {
		super();
	}

	/*
	 * @see jp.zenvovex.jrservlet.interfeces.JRSsecurity#isSecurity(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public boolean isSecurity(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		if(req.getParameter("id") == null ) return true;
		if(req.getParameter("id").equals("01234")) return true;
		res.sendRedirect("/jrs/samples/error.html");
		return false;
	}

}
