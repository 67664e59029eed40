/*
 * Checks how report data and parameters reach the reports, mostly through CSV reports whose
 * trimmed text is compared line by line. Each test asks JRSServer for its shared server, then
 * requests report URLs with fresh or reused clients, since the session cache and session-held
 * parameters depend on the cookie.
 */
package jp.zenvovex.jrservlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import jp.zenvovex.jrservlet.JRSServer.Client;
import jp.zenvovex.jrservlet.JRSServer.Response;

/** Report data and parameters: data classes, JDBC, parameter lookup, sub-reports, security. */
public class DataIT {
	@BeforeClass
	public static void start() throws Exception {
		JRSServer.start();
	}

	private static String csv(String path) throws Exception {
		Response r = new Client().get(path);
		// The body is the assertion message, so the servlet's error text shows up when the status
		// is not 200.
		assertEquals(r.text(), 200, r.status);
		return r.text().trim();
	}

	private static String error(String path) throws Exception {
		Response r = new Client().get(path);
		assertEquals(500, r.status);
		return r.text();
	}

	@Test
	public void beanArrayAndBeanCollectionClassesFillTheReport() throws Exception {
		assertEquals("Ann\nBob", csv("/jrs/report/array"));
		assertEquals("Cid\nDee", csv("/jrs/report/collection"));
	}

	@Test
	public void dataSourceIsBuiltWithTheServletAndCreatesItsBeanFromTheRequest() throws Exception {
		assertEquals("JRServlet for Eve", csv("/jrs/report/created?who=Eve"));
	}

	@Test
	public void parameterComesFromRequestParameterThenAttributeThenSession() throws Exception {
		assertEquals("nobody", csv("/jrs/report/params"));
		// who.jsp puts values in the session, the request attribute and the parameter, and the
		// output shows which one wins.
		assertEquals("session", csv("/jrs/who.jsp"));
		assertEquals("attribute", csv("/jrs/who.jsp?attr=1"));
		assertEquals("param", csv("/jrs/who.jsp?attr=1&who=param"));
	}

	@Test
	public void sameUrlWithinTwoSecondsIsAnsweredOnceFromTheSession() throws Exception {
		Client browser = new Client();
		assertEquals("one", browser.get("/jrs/report/params?who=one").text().trim());
		// The repeat is answered from the session with the first output, even though its parameter
		// differs.
		assertEquals("one", browser.get("/jrs/report/params?who=two").text().trim());
		assertEquals("three", browser.get("/jrs/report/params?who=three").text().trim());
	}

	@Test
	public void subReportParameterIsTheDesignDefinedUnderItsName() throws Exception {
		String rows = csv("/jrs/report/master");
		// The master report must include the stretch sub-report's rows, cut off after Row 3.
		assertTrue(rows, rows.contains("Stretch report") && rows.contains("Row 3") && !rows.contains("Row 4"));
	}

	@Test
	public void undefinedSubReportImageOrDataClassFails() throws Exception {
		assertTrue(error("/jrs/report/badsub").contains("There is no defined JasperReport.jrsid= nosuch"));
		assertTrue(error("/jrs/report/badimage").contains("There is no defined Image-def id= nosuch"));
		assertTrue(error("/jrs/report/missing").contains("Not Found You DataClass class=no.such.Data"));
	}

	@Test
	public void securityRedirectsAnyOtherIdAndSendsNoReport() throws Exception {
		// Only id 01234 passes the security class; any other id is redirected without PDF bytes in
		// the body.
		Response denied = new Client().get("/jrs/report/stretch?id=999");
		assertEquals(302, denied.status);
		assertTrue(denied.header("Location").endsWith("/jrs/samples/error.html"));
		assertFalse(denied.text().startsWith("%PDF"));
		assertTrue(new Client().get("/jrs/report/stretch?id=01234").text().startsWith("%PDF"));
	}
}
