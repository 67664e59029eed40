package jp.zenvovex.jrservlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import jp.zenvovex.jrservlet.JRSServer.Client;
import jp.zenvovex.jrservlet.JRSServer.Response;

/** Report serving: the output types, the viewer, downloads and the sample reports. */
public class ReportIT {
	@BeforeClass
	public static void start() throws Exception {
		JRSServer.start();
	}

	@Test
	public void pdfReportIsCompiledFilledAndSent() throws Exception {
		Response r = new Client().get("/jrs/report/stretch");
		assertEquals(200, r.status);
		assertEquals("application/pdf", r.header("Content-Type"));
		assertTrue(r.text().startsWith("%PDF-"));
		assertTrue(r.text().contains("%%EOF"));
	}

	@Test
	public void undefinedReportFailsWithTheServletsError() throws Exception {
		Response r = new Client().get("/jrs/report/nothing");
		assertEquals(500, r.status);
		assertTrue(r.text().contains("There is no defined JasperReport= nothing"));
	}
}
