package jp.zenvovex.jrservlet.interfeces;

import net.sf.jasperreports.engine.JRDataSource;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A JasperReports data source whose rows are prepared from the request by createBean, so one
 * object serves as both bean builder and row source.
 */
public interface JRSDataSource extends JRDataSource {

	/**
	* class JasperReports interface implements.
	* @param req HttpServletRequest
	* @param res HttpServletResponse
	* @throws ServletException
	* @throws IOException
	*/
	public abstract void createBean(HttpServletRequest req, HttpServletResponse res) throws ServletException ,IOException ;
}
