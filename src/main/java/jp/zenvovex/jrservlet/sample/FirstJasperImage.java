/*
 * Loads a fixed JPEG from the web application's directory, resolved through the servlet passed to
 * the constructor, and returns it fully decoded. Toolkit.createImage loads lazily, so a
 * MediaTracker blocks until loading finishes.
 */
package jp.zenvovex.jrservlet.sample;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.zenvovex.jrservlet.interfeces.JRSImageData;

public class FirstJasperImage implements JRSImageData {

	HttpServlet _HttpServlet;
	
	public FirstJasperImage(HttpServlet httpServlet) {
		_HttpServlet = httpServlet;
		
	}

	public Image getImage(HttpServletRequest req, HttpServletResponse res){
		ServletContext servletContext = _HttpServlet.getServletContext();
		Image image = Toolkit.getDefaultToolkit().createImage(servletContext.getRealPath(
								"/samples/images/dukesign.jpg"));

		MediaTracker tracker = new MediaTracker(new Panel());
		tracker.addImage(image, 0);
		// If the wait is interrupted, the trace is printed and the image may be returned only
		// partly loaded.
		try{tracker.waitForID(0);}catch(InterruptedException ex){ex.printStackTrace();}
		return image;
	}
}
