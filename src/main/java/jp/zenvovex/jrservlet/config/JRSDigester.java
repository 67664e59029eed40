package jp.zenvovex.jrservlet.config;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ServletConfig;

import org.apache.commons.digester.Digester;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * JRSConfig.xmlを扱うためのクラス
 * EntityResolver を拡張するのがメインの目的です。。
 */
public class JRSDigester extends Digester
{
	/**
	 * This is null when the no-argument constructor is used, and resolveEntity then throws
	 * NullPointerException.
	 */
	ServletConfig _ServletConfig;
	
	public JRSDigester()
	{
		super();
	}
	public JRSDigester(XMLReader r,ServletConfig cfg)
	{
		super(r);
		_ServletConfig = cfg;
	}

	/**
	 * Resolve the requested external entity.
	 *
	 * @param publicId The public identifier of the entity being referenced
	 *                 (may be null)
	 * @param systemId The system identifier of the entity being referenced
	 *
	 * @exception SAXException if a parsing exception occurs
	 */
	public InputSource resolveEntity(String publicId, String systemId)
	throws SAXException {

	    if (systemId != null) 
	    {
	    	// The system ID is used as a path inside the web application, such as the DTD path
	    	// that XMLWritor writes.
	    	InputStream is = _ServletConfig.getServletContext().getResourceAsStream(systemId);

	    	//見つからない場合は先頭の "/WEB-INF" を除いて再検索します。
	    	if(is == null) is = _ServletConfig.getServletContext().getResourceAsStream(systemId.substring("/WEB-INF".length()));
	    	
	    	if(is != null)
	    	{
	    		// The reader uses the platform default charset.
	    		InputStreamReader isr = new InputStreamReader(is); 
	    		return new InputSource(isr);
	    	}
        }
	
        // Returning null lets the parser resolve the entity in its usual way.
        return null;

    }
	
}
