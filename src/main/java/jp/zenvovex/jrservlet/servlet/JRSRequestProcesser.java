/*
 * Builds a report for one HTTP request and writes it to the response in the format set for that
 * report. doRequest runs an optional security class, looks up the report definition by the
 * request's path info, and gets a filled JasperPrint. That print is either reused from the session
 * or built fresh: the design is compiled through JRSComplie, parameters are collected with
 * getParams, and the report is filled with getJasperPrint from a pooled JDBC connection or a data
 * class created by getObject. The result is exported into a byte buffer and written with no-cache
 * headers, or it is forwarded to the viewer.
 */
package jp.zenvovex.jrservlet.servlet;

import com.sun.image.codec.jpeg.JPEGCodec;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXmlExporter;
import net.sf.jasperreports.engine.export.JRXmlExporterParameter;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.zenvovex.jrservlet.config.DesignConfig;
import jp.zenvovex.jrservlet.config.DesignDef;
import jp.zenvovex.jrservlet.config.ImageDef;
import jp.zenvovex.jrservlet.interfeces.JRSBeanArrayDataSource;
import jp.zenvovex.jrservlet.interfeces.JRSBeanCollectionDataSource;
import jp.zenvovex.jrservlet.interfeces.JRSDataSource;
import jp.zenvovex.jrservlet.interfeces.JRSImageData;
import jp.zenvovex.jrservlet.interfeces.JRSsecurity;
import jp.zenvovex.jrservlet.util.RequestUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JasperReportサーブレット<br>
 * Tomcat用
 */
class JRSRequestProcesser {
	private Log log =
		   LogFactory.getLog(JRSRequestProcesser.class);

	/**
	 * All three fields are set only by the constructor; JRServlet.doGet creates a new processor
	 * for every request.
	 */
	private HttpServlet _HttpServlet;
	private DesignConfig _DesignConfig;
	private DBConnectionPool _ConnectionPool;

	/**
	 * Concatenating a Class gives "class " followed by its fully qualified name. The result is the
	 * session key under which the last built report is kept as an OutputData.
	 */
	private static final String SESSION_NAME = JRSRequestProcesser.class + "";

	/**
	 * コンストラクタ
	 * @param httpServlet HttpServlet
	 * @param designConfig DesignConfig
	 * @param connPool DBConnectionPool
	 */
	public JRSRequestProcesser(HttpServlet httpServlet,
	DesignConfig designConfig,DBConnectionPool connPool) {
		_HttpServlet = httpServlet;
		_DesignConfig = designConfig;
		_ConnectionPool = connPool;
	}

	/**
	 * JasperReportを返す<br>
	 * 指定したURLからFileを見つけJasperReportオブジェクトを返す
	 * @param designDef 帳票設定クラス*
	 * @return JasperReport
	 * @throws ServletException
	 * @throws JRException
	 * @throws JRSCompileException
	 * @throws FileNotFoundException
	 */
	private JasperReport getJasperReport(
	DesignDef designDef)
	throws ServletException , JRException ,
	JRSCompileException ,FileNotFoundException{

			//Fileの場所を取得
			String tagFile = designDef.getDesignXMLFileName();
			String sourceFileName = _HttpServlet.getServletContext().getRealPath(tagFile);

			// getRealPath returns null when the container cannot map the path to a file on disk.
			// That case is reported as a missing design file.
			if(sourceFileName == null){
				//Fileが見つからなかった場合,エラーにする。
				throw new ServletException("XML file not found:" + tagFile);
			}

			//Jasperオブジェクトを返す
			return (new JRSComplie()).getJasperReport(
			_HttpServlet.getServletContext() ,new File(sourceFileName));
	}

	/**
	 * JasperReportを返す<br>
	 * 指定したIDからFileを見つけJasperReportオブジェクトを返す
	 * @param id 帳票のID
	 * @return JasperReport
	 * @throws ServletException
	 * @throws JRException
	 * @throws JRSCompileException
	 * @throws FileNotFoundException
	 */
	private JasperReport getJasperReport(
	String id)
	throws ServletException , JRException ,
	JRSCompileException ,FileNotFoundException{
			// Sub-report parameters reach this overload, with the parameter name used as the
			// design id.
			DesignDef designDef = _DesignConfig.getDesignDef(id);
			if(designDef == null){
				throw new ServletException(
				"There is no defined JasperReport.jrsid= " + id);
			}
			return getJasperReport(designDef);
	}

	/**
	 * イメージを返す
	 * @param req HttpServletRequest<BR>
	 * @param res HttpServletResponse<BR>
	 * @param ImageId イメージID<BR>
	 * @return Image
	 * @throws Exception
	 */
	private Image getImage(HttpServletRequest req,HttpServletResponse res,
	String ImageId) throws Exception{

		ImageDef imageDef = _DesignConfig.getImageDef(ImageId);
		// Image parameters are matched to image definitions by parameter name, just as sub-reports
		// are matched to design ids.
		if( imageDef == null ){
			throw new ServletException(
			"There is no defined Image-def id= " + ImageId);
		}

		//イメージをセットするJavaBeansを取得または作成する。
		JRSImageData jRSImageData = (JRSImageData) getObject(imageDef.getDataClass());

		//イメージ格納メソッドを呼び出し、イメージを返す。
		return jRSImageData.getImage(req,res);
	}

	/**
	 * パラメータ配列を返す
	 * Targetクラスで利用出来る引数にURLからとってきた要素を
	 * セットする。
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @param ReportFile JasperReport
	 * @return Map 引数がセットされたMap配列
	 * @throws Exception
	 */
	private Map getParams(
	HttpServletRequest req,HttpServletResponse res,
	JasperReport ReportFile) throws Exception{
		Map params = new HashMap();
		Object paramValue = null;
		// The names come from the compiled report, so only parameters the report declares are ever
		// filled in.
		JRParameter[] repParams  = ReportFile.getParameters();
		// isAssignableFrom is true when the declared class is JasperReport or one of its
		// supertypes, and likewise for Image. Such parameters are resolved from configuration and
		// overwrite any value taken from the request.
		for(int cnt = 0 ; cnt < repParams.length; cnt++){

			// getValue throws when the name is absent from request parameters, request attributes
			// and session. The parameter is then omitted so the report's own default expression
			// applies.
			try{
				//URLからとってきた要素を取得する。
				paramValue = getValue(req, repParams[cnt].getName());
			}catch(ServletException e){
				//パラメータが見つからない場合,デフォルト値を入れる
				paramValue =  null;
			}

			// Only found values are put, so a null never hides a report default.
			if(paramValue != null){
				params.put(repParams[cnt].getName(), paramValue);
			}

			//SUB JASPER
			if( repParams[cnt].getValueClass().isAssignableFrom(JasperReport.class) ){
				//設定した名前とJASPER SIDが同じなのを見つけVaulable
				params.put(
				repParams[cnt].getName(),
				getJasperReport(repParams[cnt].getName()));
			}

			//SUB IMAGE
			if( repParams[cnt].getValueClass().isAssignableFrom(Image.class) ){
				//設定した名前とImageデータが同じなのを見つけVaulable
				params.put(repParams[cnt].getName(),
				getImage(req,res,repParams[cnt].getName()));
			}
		}

		return params;
	}

	/**
	 * JasperPrintを取得
	 * JRSDataSourceを実装したクラスからレポートを作成
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @param ReportFile JasperReport
	 * @param dataClassName String 帳票を作成するJavaBeansクラス
	 * @param params Map JasperReportに渡す引数
	 * @return JasperPrint
	 * @throws Exception
	 */
	private JasperPrint getJasperPrint(
	HttpServletRequest req,HttpServletResponse res,
	JasperReport ReportFile,
	String dataClassName,Map params) throws Exception{

		// Stays null when the data object matches none of the four types checked below.
		JasperPrint jasperPrint = null;

		//空ならデータソースが無いのでJDBCで検索する。
		if(dataClassName == null){
			// With no data class configured, the report is filled by its own query, which needs a
			// configured pool.
			if(_ConnectionPool.isUse() == false){
				throw new ServletException(
				"If you use DB(JDBC),you must be settting DB parameters..");
			}else{
				Connection conn = null;
				try {
					// The finally block returns the connection to the pool whether or not
					// fillReport throws.
					conn = _ConnectionPool.getConnection();
					jasperPrint = JasperFillManager.
					fillReport(ReportFile,params, conn);
				}catch (Exception e) {
					throw e;
				}finally{
					if(conn != null){
						_ConnectionPool.releaseConnection(conn);
					}
				}
			}

		}else{
			//データソース作成
			Object dataObject = getObject(dataClassName);

			// JRSDataSource is passed where a JRDataSource is expected, so it is a JRDataSource
			// too. It must be tested first, or createBean would be skipped before the fill.
			if( dataObject instanceof JRSDataSource ){
				JRSDataSource dataSource = (JRSDataSource)dataObject;
				//JavaBeansを生成
				dataSource.createBean(req, res);

				//JRSDataSourceを実装したJavaBeansを対応したレポートを出力
				jasperPrint = JasperFillManager.
				fillReport(ReportFile,params, dataSource);

			}else if( dataObject instanceof JRDataSource ){
				// A plain JRDataSource gets no access to the request; it is used exactly as
				// constructed.
				JRDataSource dataSource = (JRDataSource)dataObject;
				//JRDataSourceを実装したJavaBeansを対応したレポートを出力
				jasperPrint = JasperFillManager.
				fillReport(ReportFile,params, dataSource);

			}else if( dataObject instanceof JRSBeanArrayDataSource){

				//JavaBeans Arrayを作成出来るクラス
				JRSBeanArrayDataSource dataSource = (JRSBeanArrayDataSource)dataObject;
				//JavaBeans Arrayを作成し返す。
				jasperPrint = JasperFillManager.
				fillReport(ReportFile,params,
				new JRBeanArrayDataSource(
				dataSource.getBeanArray(req, res)));

			}else if( dataObject instanceof JRSBeanCollectionDataSource){

				//JavaBeans Collectionを作成出来るクラス
				JRSBeanCollectionDataSource dataSource = (JRSBeanCollectionDataSource)dataObject;
				//JavaBeans Collectionを作成し返す。
				jasperPrint = JasperFillManager.
				fillReport(ReportFile,params,
				new JRBeanCollectionDataSource(
				dataSource.getBeanCollection(req, res)));

			}

		}

		return jasperPrint;
	}

	/**
	 * 指定したクラスを見つけ作成する。
	 * @param className String
	 * @return Object
	 * @throws Exception
	 */
	private Object getObject(String className)throws Exception{
			Object dataObject = null;
			Class jDSClass = null;
			Constructor constructor;

			//指定したクラスを見つける
			try {
				// Class.forName resolves the name with this class's loader.
				jDSClass = Class.forName(className);
			}catch (ClassNotFoundException e) {
				// The lookup failure is rethrown with the class name in its message so the failing
				// configuration entry can be found.
				throw new ClassNotFoundException(
				"Not Found You DataClass class=" + className);
			}

			// A public constructor taking the HttpServlet is preferred, so the object can reach
			// the servlet and its context. When no such constructor exists, the no-argument
			// constructor is used. Each call creates a new instance; nothing is cached.
			try{
				//引数にHttpServletを持つコンストラクタを探す。
				constructor =
				jDSClass.getConstructor(new Class[]{HttpServlet.class});

				//新規インスタンス作成
				dataObject = constructor.newInstance(new Object[]{_HttpServlet});

			}catch (NoSuchMethodException e) {

				//何も格納しない初期コンストラクタで作成
				dataObject = jDSClass.newInstance();

			}catch (IllegalArgumentException e) {

				//何も格納しない初期コンストラクタで作成
				dataObject = jDSClass.newInstance();
			}

			return dataObject;
	}

	/**
	 * キーワードに対する値を取得
	 * @param req HttpServletRequest
	 * @param keyWord String
	 * @return String
	 * @throws ServletException
	 */
	protected String getValue(HttpServletRequest req,String keyWord)
	throws ServletException{
		//String型でしか利用しない
		String value;

		//パラメータ調査
		value = req.getParameter( keyWord );
		// Lookup order is request parameter, then request attribute, then session attribute; the
		// first non-null value wins.
		if( value != null ){
			return value;
		}

		//リクエスト調査
		try{
			// An attribute that is not a String throws ClassCastException. That exception is
			// swallowed so the search goes on to the session.
			value = (String)req.getAttribute( keyWord );
			if( value != null ){
				return value;
			}
		}catch(ClassCastException e){}

		//セッション調査
		try{
			// Passing false avoids creating a session just to look for a value.
			HttpSession session = req.getSession(false);
			if( session != null){
				value = (String)session.getAttribute( keyWord );
				if( value != null ){
					return value;
				}
			}
		}catch(ClassCastException e){}

		// getParams treats this exception as "no value" rather than as an error.
		throw new ServletException(
		"The keyword " + keyWord + " for discriminating is required");
	}

	/**
	 * 過去のリクエストからJasperを取得<br>
	 * セッションからデータが見つからなければNULLを返す
	 * @param req HttpServletRequest
	 * @param url String
	 * @return JasperPrint
	 */
	private JasperPrint getHttpData(HttpServletRequest req,String url){
		// Passing true creates a session when there is none, so later calls to setHttpData and
		// clearHttpData always find one.
		HttpSession session = req.getSession(true);
		OutputData data = (OutputData)session.getAttribute( SESSION_NAME );

		if( data == null ){
			return null;
		}

		// OutputData.isUsing is true only for the same path within 2000 ms of storing.
		if( data.isUsing(url) ){
			return data.getJasperPrint();
		}else{
			return null;
		}
	}

	/**
	 * 過去のリクエストにJasperを追加<br>
	 * セッションのデータを新しいデータで置き換える
	 * @param req HttpServletRequest
	 * @param url String
	 * @param jasperPrint JasperPrint
	 */
	private void setHttpData(HttpServletRequest req,String url,
	JasperPrint jasperPrint){
		HttpSession session = req.getSession(true);
		// Any earlier entry is replaced, so a session holds at most one built report.
		session.setAttribute( SESSION_NAME,new OutputData(url,jasperPrint));
	}

	/**
	 * 過去のリクエストから履歴をクリアする
	 * @param req HttpServletRequest
	 */
	private void clearHttpData(HttpServletRequest req){
		HttpSession session = req.getSession(true);
		// Clearing after a reuse limits each stored report to one follow-up request.
		session.removeAttribute(SESSION_NAME);
	}

	/**
	 * HTTPリクエスト処理
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doRequest(HttpServletRequest req,HttpServletResponse res)
	throws ServletException , IOException{

		// ServletExceptions pass through unchanged; any other exception is logged and wrapped at
		// the end.
		try {
			//セキュリティーチェック
			if(_DesignConfig.getType() !=null){
				//セキュリティーモジュール
				JRSsecurity security = (JRSsecurity)getObject(_DesignConfig.getType());

				//セキュリティーモジュールから帳票表示が許可されているかﾁｪｯｸ
				if(security.isSecurity(req,res) == false){
					// A denied request returns here without anything written to the response by
					// this method.
					return;
				}
			}

			// The path info is the key for both the report definition and the session cache.
			String reqUrl = RequestUtil.getPathInfo(req);
			DesignDef designDef = _DesignConfig.getDesignDef(reqUrl);

			//同じ帳票作成指示があるか調べ、無ければ新規作成し、Bufferに格納
			JasperPrint jasperPrint = getHttpData(req,reqUrl);

			// Example: a request at 0 s builds and stores the report. A request for the same path
			// at 1.5 s reuses it and clears the entry, and a third request rebuilds the report.
			if(jasperPrint == null){
				//XMLに同じ名前があるか調べる
				if(designDef == null){
					throw new ServletException(
					"There is no defined JasperReport= " + reqUrl);
				}

				//JasperReportを取得する
				JasperReport ReportFile = getJasperReport(designDef);

				//JasperReportにセットする値を取得
				Map params = getParams(req,res,ReportFile);

				//JasperPrintを取得する
				jasperPrint =
				getJasperPrint(req,res,ReportFile,designDef.getDataClass(),params);

				//セッションに帳票を格納
				setHttpData(req,reqUrl,jasperPrint);
			}else{
				clearHttpData(req);
			}


			//JasperPrintを出力形式に変換する。
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			//出力タイプで処理分け
			if( designDef.getOutType().equals("PDF")){
				// Each branch below writes into baos; the bytes are sent once, after the output
				// type is handled.
				JasperExportManager.exportReportToPdfStream(jasperPrint, baos);

			}else if( designDef.getOutType().equals("XML")){
				JRXmlExporter exporter = new JRXmlExporter();
				exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
				exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, baos);

				//イメージをバイナリデータにすると処理が遅くなるので埋め込みイメージは無効化
				exporter.setParameter(JRXmlExporterParameter.IS_EMBEDDING_IMAGES, new Boolean(false));
				exporter.exportReport();

			}else if( designDef.getOutType().equals("EXCEL")){
				JRXlsExporter exporter = new JRXlsExporter();
				exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
				exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, baos);
				// Excel, CSV and HTML output are all encoded as MS932.
				exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, "MS932");
				exporter.exportReport();


			}else if( designDef.getOutType().equals("CSV")){
				JRCsvExporter exporter = new JRCsvExporter();
				exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
				exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, baos);
				exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, "MS932");
				exporter.exportReport();


			}else if( designDef.getOutType().equals("HTML")){
				JRHtmlExporter exporter = new JRHtmlExporter();

				//ImageServletが呼び出される事を期待しているので
				//images をバインドしてあげる
				Map imagesMap = new HashMap();
				// The HTML exporter fills this map with image data during export. Storing it in
				// the session under ImageHelperServlet.FIND_DATA lets the image URLs in the page
				// be served on later requests.
				req.getSession().setAttribute(ImageHelperServlet.FIND_DATA, imagesMap);

				exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
				exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, baos);
				exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, "MS932");
				exporter.setParameter(JRHtmlExporterParameter.IMAGES_MAP, imagesMap);
				// encodeURL adds the session id when cookies are unavailable, so image requests
				// reach the same session and its map.
				exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI,
						res.encodeURL(req.getContextPath() +
								"/imageHelper/?img="));
				exporter.exportReport();

			}else if( designDef.getOutType().equals("VIEW")){
				// The viewer receives the print through a request attribute, so forwarding must
				// happen within this request.
				req.setAttribute(ViewerServlet.ATTRIB_KEY , jasperPrint);

				//リクエストをviewに転送
				String sendUrl = res.encodeRedirectURL("/view/" + reqUrl);
				RequestDispatcher  dispatcher = req.getRequestDispatcher(sendUrl);
				dispatcher.forward(req, res);

				// Returning right after the forward keeps the code below from writing headers or a
				// body.
				return;

			}else if( designDef.getOutType().equals("JPEG")){
				// Only the first page, index 0, is rendered, at zoom factor 1.
				Image image = JasperPrintManager.printPageToImage(jasperPrint, 0, 1);
				JPEGCodec.createJPEGEncoder(baos).encode((BufferedImage)image);
			}

			//キャッシュをさせないようにする
			res.setHeader("Pragma","No-cache");
			res.setHeader("Cache-Control","No-cache");
			res.setDateHeader("Expires", 1);

			//レポート名+拡張子がある場合は指定ンファイル名を指定する
			if( reqUrl.lastIndexOf(".") > 0){
				// A dot after the first character marks the path as a file name; "sales.pdf" is
				// sent as an attachment with that name.
				res.setHeader("Content-Disposition" ,
				"attachment;filename=\"" + reqUrl + "\"");
			}

			//結果を出力する
			res.setContentType(designDef.getMimeType());
			// The length comes from the full buffer, since the whole report was exported before
			// writing.
			res.setContentLength( baos.toByteArray().length );
			res.getOutputStream().write( baos.toByteArray() );
			res.getOutputStream().flush();

		}catch (ServletException e) {
			throw e;
		}catch (Exception e) {
			log.error("doGet is failure.",e);
			throw new ServletException(e);
		}
	}
}
