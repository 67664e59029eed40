/*
 * Drives the admin JSP pages of the embedded server over HTTP and checks both the pages and the
 * JRSConfig.xml they write to disk. JRSServer.start runs once per JVM, and every test here shares
 * its webapp directory and configuration file, so designs, images and settings saved by one test
 * stay there for the tests that follow. A Client carries one session cookie, which links the GET
 * of a form page to the POST that follows it. Tests that expect a form to be rejected read the
 * configuration first and compare it afterwards, which proves nothing was saved.
 */
package jp.zenvovex.jrservlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import jp.zenvovex.jrservlet.JRSServer.Client;
import jp.zenvovex.jrservlet.JRSServer.Response;

/** The admin pages, which edit JRSConfig.xml and upload designs. */
public class AdminIT {
	/**
	 * The settings form without url and maxConnect, which each test appends; user sa with an empty
	 * password matches the H2 connections opened in the JDBC test.
	 */
	private static final String SETTINGS = "drivers=org.h2.Driver&user=sa&password=&minConnect=1"
		+ "&type=jp.zenvovex.jrservlet.sample.Security";
	/**
	 * Appended to the design forms so the definition names a data class that fills the stretch
	 * design.
	 */
	private static final String STRETCH = "&dataClass=jp.zenvovex.jrservlet.sample.StretchReportDataSource";

	@BeforeClass
	public static void start() throws Exception {
		JRSServer.start();
	}

	/** Opens the page, then posts the form on it, as a browser does. */
	private static Response submit(Client browser, String page, String form) throws Exception {
		// The GET gives the client its session cookie before the POST. The regex strips the query
		// so the form posts to the bare page, e.g. "/jrs/admin/design.jsp?url=x" becomes
		// "/jrs/admin/design.jsp".
		assertEquals(200, browser.get(page).status);
		return browser.form(page.replaceAll("\\?.*", ""), form);
	}

	private static Response upload(Client browser, String url, byte[] file) throws Exception {
		// The page is opened first only to start the session, so its response is not checked.
		browser.get("/jrs/admin/upload.jsp?url=" + url);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A single multipart part, written by hand: field fileName, file name url + ".xml",
		// between boundaries named XX.
		body.write(("--XX\r\nContent-Disposition: form-data; name=\"fileName\"; filename=\"" + url
			+ ".xml\"\r\nContent-Type: text/xml\r\n\r\n").getBytes("UTF-8"));
		body.write(file);
		body.write("\r\n--XX--\r\n".getBytes("UTF-8"));
		// The content type must name the same XX boundary that the body uses, including its
		// closing "--XX--".
		return browser.post("/jrs/admin/upload.jsp?url=" + url, "multipart/form-data; boundary=XX", body.toByteArray());
	}

	private static void assertRedirected(Response r) {
		// A save that succeeds answers 302 to index.jsp. The page text is the assertion message,
		// so a validation page shows up when the status differs.
		assertEquals(r.text(), 302, r.status);
		assertTrue(r.header("Location").endsWith("index.jsp"));
	}

	@Test
	public void indexListsSettingsDesignsAndImages() throws Exception {
		// The sample entries come from designDefs.xml, which JRSServer.start merges into the
		// configuration.
		String page = new Client().get("/jrs/admin/index.jsp").text();
		assertTrue(page.contains("jp.zenvovex.jrservlet.sample.Security"));
		assertTrue(page.contains("<a href=\"design.jsp?url=sales.csv\">sales.csv</a>"));
		assertTrue(page.contains("<a href=\"upload.jsp?url=stretch\">"));
		assertTrue(page.contains("<a href=\"../report/stretch\">"));
		assertTrue(page.contains("<a href=\"image.jsp?id=dukesign\">dukesign</a>"));
	}

	@Test
	public void settingsSaveRewritesTheConfigFeedsJdbcReportsAndLoadsAgain() throws Exception {
		// H2 drops an in-memory database when its last connection closes, so both connections stay
		// open for the whole test to keep the tables alive.
		try (Connection db = DriverManager.getConnection("jdbc:h2:mem:jrs", "sa", "");
				Connection other = DriverManager.getConnection("jdbc:h2:mem:jrs2", "sa", "")) {
			Statement sql = db.createStatement();
			sql.execute("CREATE TABLE PEOPLE(NAME VARCHAR(20))");
			sql.execute("CREATE TABLE PLACES(NAME VARCHAR(20))");
			other.createStatement().execute("CREATE TABLE FRUIT(NAME VARCHAR(20))");
			Response before = new Client().get("/jrs/report/tables");
			// Until the settings are saved, the JDBC report gets no connection and answers with
			// this message.
			assertTrue(before.text().contains("If you use DB(JDBC),you must be settting DB parameters.."));

			assertRedirected(submit(new Client(), "/jrs/admin/main.jsp", SETTINGS + "&url=jdbc:h2:mem:jrs&maxConnect=2"));
			assertTrue(JRSServer.config().contains("url=\"jdbc:h2:mem:jrs\""));
			assertEquals("PEOPLE\nPLACES", new Client().get("/jrs/report/tables").text().trim());

			// a second save must reach the next report, though the first pool keeps a connection open
			assertRedirected(submit(new Client(), "/jrs/admin/main.jsp", SETTINGS + "&url=jdbc:h2:mem:jrs2&maxConnect=2"));
			assertEquals("FRUIT", new Client().get("/jrs/report/tables").text().trim());

			// A reload reads the configuration again from disk, which proves that the second save
			// was written and not only kept in memory.
			JRSServer.reload();
			assertTrue(new Client().get("/jrs/admin/index.jsp").text().contains("jdbc:h2:mem:jrs2"));
			assertEquals("FRUIT", new Client().get("/jrs/report/tables").text().trim());
		}
	}

	@Test
	public void settingsThatFailValidationAreShownAndNotSaved() throws Exception {
		String saved = JRSServer.config();
		// Both faults are reported on one page, and the values entered are kept in the form.
		String page = submit(new Client(), "/jrs/admin/main.jsp", SETTINGS + "&url=&maxConnect=0").text();
		assertTrue(page.contains("URL を指定して下さい"));
		assertTrue(page.contains("最大コネクト数は0を指定できません"));
		assertTrue(page.contains("value=\"org.h2.Driver\""));
		// Nothing listens on port 1, so the connection check fails while the other fields are
		// valid.
		page = submit(new Client(), "/jrs/admin/main.jsp", SETTINGS + "&url=jdbc:h2:tcp://localhost:1/none&maxConnect=2").text();
		assertTrue(page.contains("DBに接続できません。"));
		assertEquals(saved, JRSServer.config());
	}

	@Test
	public void designIsAddedUploadedRenderedRenamedAndDeleted() throws Exception {
		Client browser = new Client();
		Path designs = JRSServer.WEBAPP.resolve("WEB-INF/design_xml");
		// A design that is already defined opens with its stored out type selected.
		assertTrue(browser.get("/jrs/admin/design.jsp?url=print").text().contains("<option value=\"XML\" selected>"));
		assertRedirected(submit(browser, "/jrs/admin/design.jsp", "url=added&outType=CSV" + STRETCH));
		// The expected text includes the two spaces between attributes, exactly as the page writes
		// them.
		assertTrue(JRSServer.config().contains("<designDef url=\"added\"  outType=\"CSV\""));
		// The upload replaces the new design's XML with a copy of stretch.xml.
		assertRedirected(upload(browser, "added", Files.readAllBytes(designs.resolve("stretch.xml"))));
		assertTrue(browser.get("/jrs/report/added").text().contains("Row 20"));

		String page = browser.get("/jrs/admin/design.jsp?url=added").text();
		assertTrue(page.contains("<option value=\"CSV\" selected>"));
		// This uses form rather than submit, so the rename relies on the same browser having just
		// opened the design named added. The old added.xml must then disappear.
		assertRedirected(browser.form("/jrs/admin/design.jsp", "url=renamed&outType=CSV" + STRETCH));
		assertFalse(Files.exists(designs.resolve("added.xml")));
		assertTrue(new Client().get("/jrs/report/renamed").text().contains("Row 20"));
		// Uploading another file under the new name must change what the report renders.
		assertRedirected(upload(browser, "renamed", Files.readAllBytes(designs.resolve("sales.csv.xml"))));
		assertTrue(new Client().get("/jrs/report/renamed").text().contains("sales.csv report"));

		assertTrue(browser.get("/jrs/admin/design.jsp?url=renamed").text().contains("name=\"DEL\""));
		// DEL removes both the design file and its entry, after which the report is undefined and
		// answers 500.
		assertRedirected(browser.form("/jrs/admin/design.jsp", "url=renamed&outType=CSV&DEL=Delete"));
		assertFalse(Files.exists(designs.resolve("renamed.xml")));
		assertFalse(JRSServer.config().contains("renamed"));
		assertEquals(500, new Client().get("/jrs/report/renamed").status);
	}

	@Test
	public void designFormRejectsBadUrlsAndClassNames() throws Exception {
		Client browser = new Client();
		assertTrue(submit(browser, "/jrs/admin/design.jsp", "url=&outType=PDF").text().contains("URL は必須項目です。"));
		assertTrue(browser.form("/jrs/admin/design.jsp", "url=a%20b&outType=PDF").text().contains("URL に{英数字}(./も含む)以外の文字があります。"));
		assertTrue(browser.form("/jrs/admin/design.jsp", "url=a/../b&outType=PDF").text().contains("URL に .. は指定できません。"));
		// Two faults give two error paragraphs, the URL's first and then the data class's.
		assertTrue(browser.form("/jrs/admin/design.jsp", "url=1a&outType=PDF&dataClass=a-b").text()
			.contains("URLの1aは先頭が{英字}でなくてはいけません。</p>\n<p class=\"error\">データクラスに{英数字}(.も含む)以外の文字があります。"));
	}

	@Test
	public void emptyUploadIsRefused() throws Exception {
		// An empty file is refused even for a design that already exists.
		String page = upload(new Client(), "stretch", new byte[0]).text();
		assertTrue(page.contains("指定されたファイルにデータがありません。"));
	}

	@Test
	public void imageIsAddedAndDeletedAndNeedsAnId() throws Exception {
		Client browser = new Client();
		assertTrue(submit(browser, "/jrs/admin/image.jsp", "id=&dataClass=a.B").text().contains("ID は必須項目です。"));
		// a disk that fills while the configuration is written keeps the saved one
		String saved = JRSServer.config();
		// The configuration is written to this .$$ file first. Pointing it at /dev/full (Linux)
		// makes that write fail for lack of space, so the save answers 500 and the real file must
		// stay as it was.
		Path written = JRSServer.WEBAPP.resolve("WEB-INF/config/JRSConfig.xml.$$");
		Files.createSymbolicLink(written, Paths.get("/dev/full"));
		try {
			assertEquals(500, browser.form("/jrs/admin/image.jsp", "id=logo&dataClass=a.B").status);
		} finally {
			// The link is removed even when the assertion fails, so later saves can write again.
			Files.deleteIfExists(written);
		}
		assertEquals(saved, JRSServer.config());
		assertRedirected(browser.form("/jrs/admin/image.jsp", "id=logo&dataClass=jp.zenvovex.jrservlet.sample.FirstJasperImage"));
		assertTrue(JRSServer.config().contains("<imageDef id=\"logo\"  dataClass=\"jp.zenvovex.jrservlet.sample.FirstJasperImage\" />"));
		assertTrue(browser.get("/jrs/admin/image.jsp?id=logo").text().contains("name=\"DEL\""));
		// Deleting needs only the id.
		assertRedirected(browser.form("/jrs/admin/image.jsp", "id=logo&DEL=Delete"));
		assertFalse(JRSServer.config().contains("logo"));
	}
}
