/*
 * Receives report requests and hands each one to a new JRSRequestProcesser. init loads the XML
 * configuration named by the "config" init parameter into a DesignConfig. It publishes that
 * DesignConfig in the servlet context and obtains the shared connection pool. GET and POST both
 * re-fetch the pool before processing. destroy releases the pool's connections.
 */
package jp.zenvovex.jrservlet.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.zenvovex.jrservlet.config.DesignConfig;
import jp.zenvovex.jrservlet.config.XMLParse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * JasperReportサーブレット
 * <br><br>
 * Tomcat用
 */
public class JRServlet extends HttpServlet {
	private Log log =
		   LogFactory.getLog(JRServlet.class);

	private DesignConfig _DesignConfig;
	private DBConnectionPool _ConnectionPool;

	/**
	 * コンストラクタ
	 */
	public JRServlet(){
		_DesignConfig = null;
	}

	/**
	 * 初期化処理
	 * @param config ServletConfig
	 * @throws ServletException
	 */
	public void init(ServletConfig config) throws ServletException{
		super.init(config);
		try{
			//定義ファイルの解析
			String confFile = this.getInitParameter("config");

			//設定ファイルから読み込み
			InputStream input = getServletContext().getResourceAsStream(confFile);

			// getResourceAsStream returns null for a missing resource. That is raised as a
			// SAXException and wrapped in a ServletException below.
			if (input == null) {
				SAXException e = new SAXException("File Not Found:"+ confFile);
				log.error(e.getMessage(),e);
				throw e;
			}

			//XML解析
			XMLParse reportConfig = new XMLParse();
			_DesignConfig = reportConfig.XMLLoad(input,config);
			_DesignConfig.setXMLFileName(getServletContext().getRealPath(confFile));

			//コンテキストにDesignConfigクラスを格納
			getServletContext().setAttribute(DesignConfig.FIND_KEY, _DesignConfig);

			//DB接続のためのクラスのインスタンスを取得
			_ConnectionPool = DBConnectionPool.getInstance(_DesignConfig);

		}catch(Exception e){
			log.error("Initialization is failure.",e);
			throw new ServletException(e);
		}
	}


	/**
	 * JRサーブレット
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doGet(HttpServletRequest req,HttpServletResponse res)
	throws ServletException , IOException{

		//設定画面で作り直されたプールを使う
		try{
			// Fetching the pool on every request picks up a pool rebuilt since init.
			_ConnectionPool = DBConnectionPool.getInstance(_DesignConfig);
		}catch(SQLException e){
			throw new ServletException(e);
		}
		// A fresh processor per request keeps request handling from sharing any instance state.
		JRSRequestProcesser requestProcesser = new JRSRequestProcesser(this,_DesignConfig,_ConnectionPool);

		requestProcesser.doRequest(req,res);
	}

	/**
	 * Post形式のリクエストを処理
	 * リクエストをdoGet()に 委任
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doPost(HttpServletRequest req,HttpServletResponse res)
		throws ServletException , IOException{
		doGet(req,res);
	}

	/**
	 * 終了処理
	 * データベースの切断
	 */
	public void destroy(){
		try{
			// The catch keeps shutdown going and logs any failure; this includes a pool left null
			// by a failed init.
			_ConnectionPool.releaseAll();
		}catch(Exception e){
			log.error("destroy() error",e);
		}
	}
}
