package jp.zenvovex.jrservlet.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;

import jp.zenvovex.jrservlet.util.FileUtil;

/**
 * デザインXMLに対応する定義クラスです。<br/>
 * 1データにつき1つのクラスが存在します。
 */
public class DesignDef
{
	private String _Url;
	private String _OldUrl;
	private String _OutType;
	private boolean _DownLoad = false;
	private String _DataClass;
	
	public String getMimeType() 
	{
		// Download wins over outType, so a download is always sent as a generic byte stream.
		if(_DownLoad) return "application/octet-stream";
		// The outType comparison throws NullPointerException when outType is unset or empty,
		// unless download is ON.
		if(_OutType.equals("PDF"))   return "application/pdf";
		if(_OutType.equals("JPEG"))  return "image/jpeg";
		if(_OutType.equals("EXCEL")) return "application/vnd.ms-excel";
		if(_OutType.equals("CSV"))   return "text/*";
		if(_OutType.equals("HTML"))  return "text/html";
		if(_OutType.equals("XML"))   return "text/xml";
		// An unknown outType gives an empty MIME type instead of failing.
		return "";
	}
	
	/**
	 * getOutType<br/>
	 * OutType設定の取得.
	 * @return outType 値
	 */
	public String getOutType() {
		return _OutType;
	}

	/**
	 * setOutType <br/>
	 * OutType設定の設定.
	 * @param outType 値
	 */
	public void setOutType(String outType) {
		_OutType = LoadUtil.cnvString(outType);
	}

	/**
	 * getDataClass<br/>
	 * DataClass設定の取得.
	 * @return dataClass 値
	 */
	public String getDataClass() {
		return _DataClass;
	}

	/**
	 * setDataClass<br/>
	 * DataClass設定の設定.
	 * @param dataClass 値
	 */
	public void setDataClass(String dataClass) {
		_DataClass = LoadUtil.cnvString(dataClass);
	}

	/**
	 * getUrl<br/>
	 * Url の取得.
	 * @return url 値
	 */
	public String getUrl() {
		return _Url;
	}

	/**
	 * setUrl <br/>
	 * Url の設定.
	 * @param url 値
	 */
	public void setUrl(String url) {
		// Keeps only the first non-null URL, so after several renames update() moves the file from
		// its original name.
		if(_Url != null && _OldUrl == null) _OldUrl = _Url;
		_Url = LoadUtil.cnvString(url);
	}

	
	/**
	 * getDownLoad <br/>
	 * DownLoadの取得.
	 * @return "ON" または "OFF"
	 */

	public String getDownLoad()
	{
		return _DownLoad?"ON":"OFF";
	}

	/**
	 * canDownLoad <br/>
	 * DownLoadの取得.
	 * @return ダウンロードする場合 true
	 */
	public boolean canDownLoad()
	{
		return _DownLoad;
	}

	/**
	 * setDownLoad <br/>
	 * DownLoadの設定.
	 * @param value 値
	 */
	public void setDownLoad(String value)
	{
		// Only the exact text "ON" enables download, and a null value throws NullPointerException.
		_DownLoad = value.equals("ON");
	}

	public String getDesignXMLFileName()
	{
		return getDesignXMLFileName(_Url);
	}
	
	private String getDesignXMLFileName(String url)
	{
		// For example, the URL "a/b" maps to "/WEB-INF/design_xml/a/b.xml".
		return new StringBuffer("/WEB-INF/design_xml/").append(url).append(".xml").toString();
	}

	private String getDesignXMLRealPath(ServletContext context, String url) throws IOException
	{
		String name = context.getRealPath(getDesignXMLFileName(url));
		String base = context.getRealPath("/WEB-INF/design_xml/");
		if(name != null && base != null)
		{
			// The separator is appended so that a sibling folder such as "design_xml2" does not
			// pass the prefix test.
			String canonicalBase = new File(base).getCanonicalPath() + File.separator;
			if(!new File(name).getCanonicalPath().startsWith(canonicalBase))
			{
				throw new IOException("invalid design url: " + url);
			}
		}
		// When getRealPath returns null, the path check is skipped and null is returned.
		return name;
	}
	
	public void writeDesignXML(ServletContext context,InputStream in) throws IOException
	{
		String name = getDesignXMLRealPath(context, _Url);
		FileUtil.mkdirParent(name);
		// Writes to "name.$$" first, then renames it, so a failed copy leaves the existing design
		// XML untouched.
		FileOutputStream out = new FileOutputStream(new StringBuffer(String.valueOf(name)).append(".$$").toString());
		int c;
		try
		{
			//ファイルに出力します。
			while((c=in.read()) != -1)
			{
				out.write(c);
			}
		}
		finally
		{
			// If reading or writing throws, the ".$$" file stays behind.
			out.close();
		}

		//成功したら ファイル名を変更します。
		FileUtil.rename(new StringBuffer(String.valueOf(name)).append(".$$").toString(),name);
	}

	public void update(ServletContext context) throws IOException
	{
		//ＵＲＬが変更されたら、ファイル名を変更します。
		if(_OldUrl != null && !_Url.equals(_OldUrl))
		{
			// Both the old and the new paths are checked against the design_xml folder before the
			// rename.
			FileUtil.rename(getDesignXMLRealPath(context, _OldUrl),getDesignXMLRealPath(context, _Url));
		}
	}

	/**
	 * @param context コンテキスト
	 * @throws IOException ファイル入出力時の例外
	 */
	public void delete(ServletContext context) throws IOException
	{
		FileUtil.delete(getDesignXMLRealPath(context, _Url));
	}


}
