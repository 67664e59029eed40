/*
 * Reads the JRSConfig XML into a DesignConfig through a validating SAX reader wrapped in
 * JRSDigester. Digester rules create a DesignConfig for the root element, copy the jdbc and
 * security attributes onto it, and build one DesignDef or ImageDef per element, which are handed
 * to the config's setDesignDef or setImageDef. The finished config is handed back to this object
 * through setDesignConfig. This object is also the SAX error handler: it collects problems during
 * parsing, and XMLLoad reports them once parsing ends.
 */
package jp.zenvovex.jrservlet.config;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * 設定XMLの取得用クラスです。
 */
public class XMLParse implements ErrorHandler
{
	private Log log = LogFactory.getLog(JRSDigester.class);
	private DesignConfig _DesignConfig;
	private List errors;

	public XMLParse()
	{
		errors = new Vector();
	}
	
	/**
	 * getDesignConfig <br/>
	 * デザインコンフィグの取得
	 * @return designConfig デザインコンフィグ
	 */
	public DesignConfig getDesignConfig()
	{
		return _DesignConfig;
	}
	/**
	 * setDesignConfig <br/>
	 * デザインコンフィグの設定
	 * @param designConfig デザインコンフィグ
	 */
	public void setDesignConfig(DesignConfig designConfig)
	{
		_DesignConfig = designConfig;
	}

	public DesignConfig XMLLoad(InputStream stream,ServletConfig config) throws Exception
	{
		try
		{
			// The SAX driver is chosen through a JVM-wide system property, so it is set only when
			// no driver has been named yet.
			if(System.getProperty("org.xml.sax.driver") == null)
				System.setProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");

			XMLReader xr = XMLReaderFactory.createXMLReader();
			xr.setFeature("http://xml.org/sax/features/validation",true);

			//XMLリーダの設定
			JRSDigester digester = new JRSDigester(xr,config);
			digester.setValidating(true);
			// Pushing this object first puts it under the DesignConfig on the stack, so the
			// addSetNext rule on JRSConfig calls this.setDesignConfig.
			digester.push(this);
			digester.setErrorHandler(this);
			digester.setValidating(true);
						
			//設定XMLフォーマッタの定義
			//JRSConfg
			digester.addObjectCreate("JRSConfig","jp.zenvovex.jrservlet.config.DesignConfig");
			digester.addSetNext("JRSConfig","setDesignConfig","jp.zenvovex.jrservlet.config.DesignConfig");
						
			//データベース項目
			digester.addSetProperties("JRSConfig/control/jdbc");
			digester.addSetProperties("JRSConfig/control/security");

			//デザイン情報
			digester.addObjectCreate("JRSConfig/designXml/designDef","jp.zenvovex.jrservlet.config.DesignDef");
			digester.addSetProperties("JRSConfig/designXml/designDef");
			digester.addSetNext("JRSConfig/designXml/designDef","setDesignDef","jp.zenvovex.jrservlet.config.DesignDef");
			//イメージ情報
			digester.addObjectCreate("JRSConfig/designXml/imageDef", "jp.zenvovex.jrservlet.config.ImageDef");
			digester.addSetProperties("JRSConfig/designXml/imageDef");
			digester.addSetNext("JRSConfig/designXml/imageDef","setImageDef","jp.zenvovex.jrservlet.config.ImageDef");
			
			digester.parse(stream);
		}
		catch(Exception e)
		{
			throw e;
		}
		
		// Warnings are collected like errors, so any of them makes the load fail. Each message is
		// logged and the last one is thrown; for example, with two warnings both are logged and
		// the second is thrown.
		if(!errors.isEmpty())
		{
			Exception e = null;
			Iterator i = errors.iterator();
			while(i.hasNext())
			{
				e = (Exception)i.next();
				log.error(e.getMessage());
			}			
			throw e;
		}
		return _DesignConfig;
	}

	/**
	 * Recording instead of throwing lets parsing go on, so a single load reports every problem.
	 */
	public void error(SAXParseException exception) throws SAXException {
		errors.add(exception);
	}
	public void fatalError(SAXParseException exception) throws SAXException  {
		errors.add(exception);	
	}
	public void warning(SAXParseException exception) throws SAXException  {
		errors.add(exception);
	}
}
