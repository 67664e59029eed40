/*
 * Starts one embedded Tomcat for all the integration tests and gives them a minimal HTTP client.
 * start builds target/it-webapp from the built WAR with the test files laid over it, adds the test
 * design definitions to JRSConfig.xml, and serves the directory under /jrs on a free port. The
 * port doubles as the started flag, and the client reads it to build its URLs. config and reload
 * let the tests inspect the file that the admin pages rewrite and make the application read it
 * again.
 */
package jp.zenvovex.jrservlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Tomcat;

/**
 * Test harness: the built WAR directory (target/jrs), copied with the test designs and
 * definitions of src/test/webapp, served by an embedded Tomcat 9 under /jrs. Its loader
 * delegates, so the tests' data classes and H2 databases are the application's too.
 */
public class JRSServer {
	/**
	 * JRSConfig.xml is read and written in this charset, and so are responses that do not declare
	 * UTF-8.
	 */
	public static final Charset MS932 = Charset.forName("MS932");
	public static final Path WEBAPP = Paths.get("target/it-webapp");
	private static int port;
	private static Context context;

	public static synchronized void start() throws Exception {
		// A nonzero port means a test class has already started the server, so later classes reuse
		// it.
		if (port != 0) return;
		copy(Paths.get("target/jrs"), WEBAPP);
		// Copied second so that the test files replace same-named files from the built WAR.
		copy(Paths.get("src/test/webapp"), WEBAPP);
		String defs = new String(Files.readAllBytes(WEBAPP.resolve("designDefs.xml")), MS932);
		// The definitions go right after the line "<designXml>", which must appear in the file
		// followed by a newline, or nothing is inserted.
		Files.write(WEBAPP.resolve("WEB-INF/config/JRSConfig.xml"), config().replace("<designXml>\n", "<designXml>\n" + defs).getBytes(MS932));

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir("target/tomcat");
		// Port 0 lets the system choose a free port, which is read back once Tomcat has started.
		tomcat.setPort(0);
		// Tomcat 9 creates its default connector only when this is called.
		tomcat.getConnector();
		context = tomcat.addWebapp("/jrs", WEBAPP.toAbsolutePath().toString());
		WebappLoader loader = new WebappLoader();
		// A delegating loader looks in the parent loader first, so classes on the test class path
		// are shared with the application.
		loader.setDelegate(true);
		context.setLoader(loader);
		tomcat.start();
		port = tomcat.getConnector().getLocalPort();
	}

	/** Restarts the application, which loads its configuration again. */
	public static void reload() {
		context.reload();
	}

	public static String config() throws IOException {
		return new String(Files.readAllBytes(WEBAPP.resolve("WEB-INF/config/JRSConfig.xml")), MS932);
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Iterator<Path> i = files.iterator(); i.hasNext();) {
				Path source = i.next();
				// Resolving the relative path as a string keeps the copy working even when the two
				// paths belong to different file systems.
				Path target = to.resolve(from.relativize(source).toString());
				if (Files.isDirectory(source)) Files.createDirectories(target);
				else Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** One browser: it keeps its own session cookie and follows no redirect. */
	public static class Client {
		private String cookie;

		public Response get(String path) throws IOException {
			return send(path, null, null);
		}

		public Response post(String path, String type, byte[] body) throws IOException {
			return send(path, type, body);
		}

		public Response form(String path, String body) throws IOException {
			return send(path, "application/x-www-form-urlencoded", body.getBytes("UTF-8"));
		}

		private Response send(String path, String type, byte[] body) throws IOException {
			HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
			// The tests check redirects themselves, so a 302 must be returned as it came.
			c.setInstanceFollowRedirects(false);
			if (cookie != null) c.setRequestProperty("Cookie", cookie);
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", type);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body);
				}
			}
			Response r = new Response();
			r.status = c.getResponseCode();
			r.connection = c;
			String setCookie = c.getHeaderField("Set-Cookie");
			// Only the name=value pair before the first ";" is kept, and a later Set-Cookie
			// replaces it.
			if (setCookie != null) cookie = setCookie.split(";")[0];
			// Statuses of 400 and above come on the error stream, which may be null, and then the
			// body stays empty.
			InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) bytes.write(buf, 0, n);
				in.close();
			}
			r.body = bytes.toByteArray();
			return r;
		}
	}

	public static class Response {
		public int status;
		public byte[] body;
		private HttpURLConnection connection;

		public String header(String name) {
			return connection.getHeaderField(name);
		}

		public String text() {
			// A missing header becomes "null", which falls back to MS932.
			String type = String.valueOf(header("Content-Type"));
			return new String(body, type.contains("UTF-8") ? Charset.forName("UTF-8") : MS932);
		}
	}
}
