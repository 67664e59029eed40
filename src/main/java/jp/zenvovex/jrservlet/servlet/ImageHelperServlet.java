/*
 * Serves image bytes kept in the user's HTTP session. The session attribute stored under FIND_DATA
 * must be a Map from names to byte arrays, and the img parameter selects which entry is written to
 * the response. GET and POST behave the same.
 */
package jp.zenvovex.jrservlet.servlet;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * JRS用画像提供サーブレット
 * 
 */

public class ImageHelperServlet extends HttpServlet {
	
	/**
	 * The key is the Class toString text, so anything storing images for this servlet must use
	 * this constant.
	 */
	public static final String FIND_DATA = ImageHelperServlet.class + "";
	
	public ImageHelperServlet() {
		super();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		HttpSession session =request.getSession();
		Map imagesMap = (Map) session.getAttribute(FIND_DATA);
		
		// A missing map, parameter or entry produces an empty response with the default status and
		// no error.
		if(imagesMap != null) {  // MAPの初期化が正常に終わっているので！
			String imageName = request.getParameter("img");
			if( imageName != null) {	// imgパラメータが正常に来ている
			
				byte[] imageData = (byte[]) imagesMap.get(imageName);
				if( imageData != null) {
					// 画像データを出力
					response.setContentLength(imageData.length); 
					// The content length comes from the array size and is set before the bytes are
					// written.
					ServletOutputStream outputStream = response.getOutputStream();
					outputStream.write(imageData, 0, imageData.length);
					outputStream.flush();
					outputStream.close();
				}
			}
		}    	
		
	}
	public void doPost(HttpServletRequest req, HttpServletResponse res)throws ServletException, IOException {
		doGet(req,res);
	}
}
