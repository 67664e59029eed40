/*
 * Requests each report type from the shared embedded server and checks its content type, headers
 * and the bytes that come back. Some tests decode the bytes (PDF text, an XLS signature, images
 * through ImageIO). Others reuse one Client, because the chart images and the viewer's pages come
 * from what the first request left in its session.
 */
package jp.zenvovex.jrservlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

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
		// The body is decoded as MS932, which keeps the ASCII markers of the PDF readable.
		assertTrue(r.text().startsWith("%PDF-"));
		assertTrue(r.text().contains("%%EOF"));
	}

	@Test
	public void undefinedReportFailsWithTheServletsError() throws Exception {
		Response r = new Client().get("/jrs/report/nothing");
		assertEquals(500, r.status);
		assertTrue(r.text().contains("There is no defined JasperReport= nothing"));
	}

	@Test
	public void excelDefinitionWithDownloadIsSentAsOctetStreamXls() throws Exception {
		Response r = new Client().get("/jrs/report/sheet");
		assertEquals(200, r.status);
		assertEquals("application/octet-stream", r.header("Content-Type"));
		assertNull(r.header("Content-Disposition"));
		// An XLS file starts with the OLE2 signature D0 CF 11 E0, read here as one big-endian int.
		assertEquals(0xD0CF11E0, new java.io.DataInputStream(new ByteArrayInputStream(r.body)).readInt());
	}

	@Test
	public void csvUrlWithADotIsAnAttachmentOfTheRows() throws Exception {
		Response r = new Client().get("/jrs/report/sales.csv");
		assertEquals(200, r.status);
		assertEquals("attachment;filename=\"sales.csv\"", r.header("Content-Disposition"));
		assertTrue(r.header("Content-Type").startsWith("text/*"));
		// Either line ending is accepted.
		assertTrue(r.text().contains("Row 1\n") || r.text().contains("Row 1\r"));
		assertTrue(r.text().contains("Row 20"));
	}

	@Test
	public void xmlIsTheJasperPrintXml() throws Exception {
		Response r = new Client().get("/jrs/report/print");
		assertTrue(r.header("Content-Type").startsWith("text/xml"));
		assertTrue(r.text().contains("<jasperPrint"));
		assertTrue(r.text().contains("Row 20"));
	}

	@Test
	public void htmlChartImageIsServedByTheImageHelper() throws Exception {
		Client browser = new Client();
		Response r = browser.get("/jrs/report/chart");
		assertTrue(r.header("Content-Type").startsWith("text/html"));
		// Captures the image helper's URL from the HTML. It is fetched with the same client, which
		// sends the session cookie.
		Matcher img = Pattern.compile("src=\"(/jrs/imageHelper/[^?]*\\?img=img_[^\"]+)\"").matcher(r.text());
		assertTrue(r.text(), img.find());
		BufferedImage chart = ImageIO.read(new ByteArrayInputStream(browser.get(img.group(1)).body));
		assertEquals(400, chart.getWidth());
		assertEquals(400, chart.getHeight());
	}

	@Test
	public void jpegIsTheFirstPageWithTheImageParameterDrawn() throws Exception {
		Response r = new Client().get("/jrs/report/dukesign");
		assertEquals("image/jpeg", r.header("Content-Type"));
		BufferedImage page = ImageIO.read(new ByteArrayInputStream(r.body));
		// the page's 595 x 842 points at zoom 1, and the one-pixel edge JasperReports draws
		assertEquals(596, page.getWidth());
		assertEquals(843, page.getHeight());
		// The image parameter is expected to be drawn at this point: its blue must be above 120
		// and its red below 60.
		int rgb = page.getRGB(90, 130);
		assertTrue(Integer.toHexString(rgb), (rgb & 0xff) > 120 && (rgb >> 16 & 0xff) < 60);
	}

	@Test
	public void viewerPagesThroughThePrintKeptInTheSession() throws Exception {
		Client browser = new Client();
		Response first = browser.get("/jrs/report/pages");
		assertEquals(200, first.status);
		assertTrue(first.text().contains("first_grey.GIF"));
		assertTrue(link(first, "page=1", "next.GIF"));
		assertTrue(first.text().contains("Row 1<"));
		assertTrue(first.text().contains("Paged report ページ"));
		// A page past the end shows the last one, with next greyed out.
		Response last = browser.get("/jrs/view/pages?page=99");
		assertTrue(last.text().contains("next_grey.GIF"));
		assertTrue(link(last, "page=1", "previous.GIF"));
		assertTrue(last.text().contains("Row 20<"));
		// A new client has no print in its session, so the viewer answers 400.
		assertEquals(400, new Client().get("/jrs/view/pages").status);
		// A report with no rows still opens the viewer, with last greyed out.
		Response empty = new Client().get("/jrs/report/none");
		assertEquals(200, empty.status);
		assertTrue(empty.text().contains("last_grey.GIF"));
	}

	private static boolean link(Response page, String query, String image) {
		// The link may carry ";jsessionid=..." when the session is kept by URL rewriting.
		return Pattern.compile("\"/jrs/view/pages(;jsessionid=\\w+)?\\?" + query + "\"><img src=\"../images/" + image).matcher(page.text()).find();
	}
}
