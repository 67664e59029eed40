/*
 * Renders one page of a JasperReports print as an HTML page with first, previous, next and last
 * navigation links. doGet, and doPost through it, calls createPage, which finds the print in a
 * request attribute or the session and clamps the requested page number. printPage then builds the
 * surrounding markup and the navigation bar, and cnvJasperData exports that single page's body
 * with JRHtmlExporter. The print is kept in the session under "JASPER_PRINT", so the navigation
 * links, which request the same path again with only a page parameter, find it there.
 */
package jp.zenvovex.jrservlet.servlet;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.zenvovex.jrservlet.util.RequestUtil;

public class ViewerServlet extends HttpServlet
{
	public final static String FIND_DATA = ViewerServlet.class +"";
	
	public static String ATTRIB_KEY = "";

	public ViewerServlet()
	{
		super();
	}

	/**
	 * If createPage finds no print it returns null and the client gets 400. A JRException from
	 * exporting is wrapped in a ServletException, while a ServletException from a bad path
	 * propagates unchanged.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response )
	throws ServletException, IOException
	{
		try
		{
			String buff = createPage(request, response);

			if(buff == null)
			{
				response.sendError(HttpServletResponse.SC_BAD_REQUEST
										  ,"This URL is not ready. ");
			}
			else
			{
				// All three headers disable caching, so each navigation click renders the page
				// again. The Expires date is one millisecond after the epoch, which is already
				// past.
				response.setHeader("Pragma", "No-cache");
				response.setHeader("Cache-Control", "No-cache");
		    		response.setDateHeader("Expires", 1);
 				response.setContentType("text/html; charset=MS932");
				// The content length must be the count of MS932-encoded bytes, not characters,
				// because multibyte characters take more than one byte.
				byte[] bytes = buff.getBytes("MS932");
				response.setContentLength(bytes.length);
				response.getOutputStream().write(bytes);
				response.getOutputStream().flush();
			}
		}
		catch(JRException e)
		{
			throw new ServletException(e);
		}
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		doGet(req, res);
	}
	
	private String createPage(HttpServletRequest request, HttpServletResponse response)
	throws JRException, ServletException
	{
		// A print set on the request under ATTRIB_KEY takes priority and replaces the session
		// copy. Without one, the copy left by an earlier request is used.
		JasperPrint jasperPrint = (JasperPrint)request.getAttribute(ATTRIB_KEY);
		
		HttpSession session = request.getSession();
		if(jasperPrint == null)
		{
			/*getAttributeがnullなときはsessionから取り出す*/
			jasperPrint = (JasperPrint)session.getAttribute("JASPER_PRINT");
		}
		else
		{
			/*getAttributeがnullでないときはsessionにset*/
			session.setAttribute("JASPER_PRINT",jasperPrint);
		}
		
		if(jasperPrint == null)
			/*これがnull再は呼び出し先でなにか問題ある*/
			return null;
		
		// lastPageIndex is the page count minus one, so a print with no pages gives -1, while a
		// null page list leaves it at 0.
		int pageIndex = 0, lastPageIndex = 0;
		if(jasperPrint.getPages()!=null)
			lastPageIndex = jasperPrint.getPages().size() - 1;
		String pageStr = request.getParameter("page");
		// A missing or non-numeric page parameter makes parseInt throw, which is ignored, so the
		// page stays 0.
		try
		{
			pageIndex = Integer.parseInt(pageStr);
		}
		catch(Exception e)
		{
		}
			
		// The clamping order matters: with no pages, 0 is first kept and then lowered to -1, which
		// cnvJasperData treats as nothing to export. For example, page=7 on a 5-page print gives
		// lastPageIndex 4 and pageIndex 4, and page=-2 gives 0.
		if(pageIndex < 0)
			pageIndex = 0;
		if(pageIndex > lastPageIndex)
			pageIndex = lastPageIndex;
			
		return printPage(request, response, jasperPrint, pageIndex, lastPageIndex);
	}

	/**
	 * Builds contextPath/view/<reqUrl>?<param>. encodeRedirectURL may append the session id when
	 * cookies are unavailable, which keeps the session-held print reachable.
	 */
	private String getUrl(HttpServletRequest req
		, HttpServletResponse res, String reqUrl, String param)
	{
		String oUrl = res.encodeRedirectURL(req.getContextPath()+"/view/"+reqUrl+"?"+param);
		/* the URL goes into an href attribute, so it is HTML-escaped */
		return escapeHtml(oUrl);
	}

	/**
	 * Replaces the five HTML-special characters so the text is safe inside a quoted attribute;
	 * e.g. "a&b" becomes "a&amp;b".
	 */
	public static String escapeHtml(String s)
	{
		StringBuffer escaped = new StringBuffer();
		// A null s throws NullPointerException at s.length(); every other character is copied
		// unchanged.
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch(c)
			{
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	private String printPage(HttpServletRequest req
		,HttpServletResponse res, JasperPrint jasperPrint, int pageIndex, int lastPageIndex)
	throws JRException, ServletException
	{
		StringBuffer sbuffer = new StringBuffer();
		
		// getPathInfo throws ServletException when the path info is missing or has one character,
		// which aborts the render before any markup is built.
		String reqUrl = RequestUtil.getPathInfo(req);
		
		sbuffer.append("<html>\n");

		sbuffer.append("<head>\n");
		sbuffer.append(" <style type=\"text/css\">\n");
		sbuffer.append("\ta {text-decoration: none}\n");
		sbuffer.append("  </style>\n");
		sbuffer.append("</head>\n");

		// The outer table has 50% spacer cells on both sides, so the navigation bar and the report
		// sit in a centred middle column.
		sbuffer.append("<body text=\"#000000\" link=\"#000000\" alink=\"#000000\" vlink=\"#000000\">\n");
		sbuffer.append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">\n");
		sbuffer.append("<tr>\n");
		sbuffer.append("  <td width=\"50%\">&nbsp;</td>\n");
		sbuffer.append("  <td align=\"left\">\n");
		sbuffer.append("\t<hr size=\"1\" color=\"#000000\">\n");
		sbuffer.append("\t<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">\n");
		sbuffer.append("\t  <tr>\n");
		sbuffer.append("\t\t<td>&nbsp;&nbsp;&nbsp;</td>\n");

		// Links appear only where movement is possible; otherwise grey images without links are
		// shown. For example, page 0 of a 3-page print (lastPageIndex 2) shows grey first and
		// previous, with next linking to page=1 and last to page=2. For an empty print, where both
		// indexes are -1, all four are grey.
		if(pageIndex > 0)
		{
			sbuffer.append("\t\t<td><a href=\""+getUrl(req, res, reqUrl,"page=0")+"\"><img src=\"../images/first.GIF\" border=\"0\"></a></td>\n");
			sbuffer.append("\t\t<td><a href=\""+getUrl(req, res, reqUrl,"page="+(pageIndex - 1))+"\"><img src=\"../images/previous.GIF\" border=\"0\"></a></td>\n");
		}
		else
		{
			sbuffer.append("\t\t<td><img src=\"../images/first_grey.GIF\" border=\"0\"></td>\n");
			sbuffer.append("\t\t<td><img src=\"../images/previous_grey.GIF\" border=\"0\"></td>\n");
		}//end if

		if(pageIndex < lastPageIndex)
		{
			sbuffer.append("\t\t<td><a href=\""+getUrl(req, res, reqUrl,"page="+(pageIndex + 1))+"\"><img src=\"../images/next.GIF\" border=\"0\"></a></td>\n");
			sbuffer.append("\t\t<td><a href=\""+getUrl(req, res, reqUrl,"page="+lastPageIndex)+"\"><img src=\"../images/last.GIF\" border=\"0\"></a></td>\n");
		}
		else
		{
			sbuffer.append("\t\t<td><img src=\"../images/next_grey.GIF\" border=\"0\"></td>\n");
			sbuffer.append("\t\t<td><img src=\"../images/last_grey.GIF\" border=\"0\"></td>\n");
		}//end if
			
		sbuffer.append("\t\t<td width=\"100%\">&nbsp;</td>\n");
		sbuffer.append("\t  </tr>\n");
		sbuffer.append("\t</table>\n");
		sbuffer.append("\t<hr size=\"1\" color=\"#000000\">\n");
		sbuffer.append("</td>\n");
		sbuffer.append("<td width=\"50%\">&nbsp;</td>\n");
		sbuffer.append("</tr>\n");
		sbuffer.append("<tr>\n");
		sbuffer.append("<td width=\"50%\">&nbsp;</td>\n");
		sbuffer.append("<td align=\"center\">\n");

		// The exported report body goes in the centre cell of the second row.
		sbuffer.append(cnvJasperData(req, res, jasperPrint, pageIndex));

		sbuffer.append("\t\t  </td>\n");
		sbuffer.append("\t  <td width=\"50%\">&nbsp;</td>\n");
		sbuffer.append("\t</tr>\n");
		sbuffer.append("</table>\n");
		sbuffer.append("</body>\n");
		sbuffer.append("</html>\n");
		
		return sbuffer.toString();
	}
	
	/**
	 * Exports only the page at pageIndex into an in-memory buffer and returns it as an HTML
	 * fragment.
	 */
	private String cnvJasperData(HttpServletRequest req, HttpServletResponse res
		, JasperPrint jasperPrint, int pageIndex)
	throws JRException
	{
		JRHtmlExporter exporter = new JRHtmlExporter();

		StringBuffer sbuffer = new StringBuffer();
		
		// A fresh images map replaces any earlier one in the session under
		// ImageHelperServlet.FIND_DATA. The exporter fills it during exportReport and writes image
		// references as the /imageHelper/?img= prefix followed by the image name.
		Map imagesMap = new HashMap();
		req.getSession().setAttribute(ImageHelperServlet.FIND_DATA, imagesMap);
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
		exporter.setParameter(JRExporterParameter.OUTPUT_STRING_BUFFER, sbuffer);
		exporter.setParameter(JRHtmlExporterParameter.IMAGES_MAP, imagesMap);
		exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI,  res.encodeURL(req.getContextPath()+"/imageHelper/?img="));
		// A print with no pages (pageIndex -1) has no page to export, and the page stays empty.
		if(pageIndex >= 0)
			exporter.setParameter(JRExporterParameter.PAGE_INDEX, new Integer(pageIndex));
		// The empty header, footer and separator stop the exporter from emitting its own page
		// wrapper, since the fragment is embedded in printPage's markup.
		exporter.setParameter(JRHtmlExporterParameter.HTML_HEADER, "");
		exporter.setParameter(JRHtmlExporterParameter.BETWEEN_PAGES_HTML, "");
		exporter.setParameter(JRHtmlExporterParameter.HTML_FOOTER, "");
		exporter.exportReport();
		
		return sbuffer.toString();
	}
}
