/*
 * Writes a DesignConfig back out as JRSConfig XML in Shift_JIS, using the same element layout that
 * XMLParse reads. save writes to fileName plus ".$$" first and renames that file over the target
 * only when every write succeeded. String attributes whose value is null are left out, so the
 * empty-to-null conversion in LoadUtil reads back the same. int values are always written.
 */
package jp.zenvovex.jrservlet.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Iterator;

import jp.zenvovex.jrservlet.util.FileUtil;

/**
 * XMLの出力処理をするクラスです。
 */
class XMLWritor
{
	DesignConfig _DesignConfig;

	public XMLWritor()
	{
	}
	
	public XMLWritor(DesignConfig designConfig)
	{
		_DesignConfig = designConfig;
	}
	
	
	/**
	 * XMLの出力
	 */
	public synchronized void save(String fileName)
	{
		try
		{
			File makefile = new File(new StringBuffer(String.valueOf(fileName)).append(".$$").toString());
			// This encoding has to match the one declared by doHead.
			OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(makefile), Charset.forName("shift_jis"));
			PrintWriter pw = new PrintWriter(osw);

			doHead(pw);
			pw.println("<JRSConfig>");
			doControl(pw);
			doDesignXml(pw);
			pw.println("</JRSConfig>");

			// close flushes the writer before checkError is asked, so errors from the final flush
			// are caught too.
			pw.close();
			// PrintWriter keeps write errors to itself; a failed write must not replace the file.
			if(pw.checkError())
				throw new IOException("Can not write the file."+makefile.toString());
			
			//新しく作成ができたら、名前を変更します。
			FileUtil.rename(makefile.toString(), fileName);
		}
		catch(IOException e)
		{
			// Callers such as DesignConfig.saveXML get an unchecked exception instead of a checked
			// IOException.
			throw new RuntimeException(e);
		}
	}

	private String getAttribute(String key,int value)
	{
		// In doControl the key carries leading tabs, so each attribute sits on its own indented
		// line. A maxConnect of 0 is still written as maxConnect="0".
		return new StringBuffer(" ").append(key).append("=\"").append(value).append("\" ").toString();
	}

	private String getAttribute(String key,String value)
	{
		// A null value yields an empty string, so that attribute disappears from the element.
		return
			value==null?
					"":new StringBuffer(" ").append(key).append("=\"").append(escape(value)).append("\" ").toString();
	}

	//属性値として書けるように XML の特殊文字を置き換えます。
	private String escape(String value)
	{
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < value.length(); i++)
		{
			char ch = value.charAt(i);
			// Each character is replaced on its own, so the order of the checks does not matter;
			// a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. Apostrophes are left as they are because
			// values are wrapped in double quotes.
			if(ch == '&') sb.append("&amp;");
			else if(ch == '<') sb.append("&lt;");
			else if(ch == '>') sb.append("&gt;");
			else if(ch == '"') sb.append("&quot;");
			else sb.append(ch);
		}
		return sb.toString();
	}

	private void doHead(PrintWriter pw)
	{
		pw.println("<?xml version=\"1.0\" encoding=\"shift_jis\"?>");
		pw.println("");
		pw.println("<!DOCTYPE JRSConfig");
		pw.println("PUBLIC \"-//JRSConfig//DTD Config Design//EN\"");
		// When the file is read again, JRSDigester.resolveEntity looks up this system id through
		// the servlet context.
		pw.println("\"/WEB-INF/config/JRSConfig1_5.dtd\">");
	}

	private void doControl(PrintWriter pw)
	{
		pw.println("<control>");
		pw.println("	<jdbc");
		pw.println(getAttribute("		drivers",_DesignConfig.getDrivers()));
		pw.println(getAttribute("		url",_DesignConfig.getUrl()));
		pw.println(getAttribute("		user",_DesignConfig.getUser()));
		pw.println(getAttribute("		password",_DesignConfig.getPassword()));
		pw.println(getAttribute("		maxConnect",_DesignConfig.getMaxConnect()));
		pw.println(getAttribute("		minConnect",_DesignConfig.getMinConnect()));
		pw.println("	/>");
		pw.println("	<security");
		pw.println(getAttribute("		type",_DesignConfig.getType()));
		pw.println("	/>");
		pw.println("</control>");
	}

	private void doDesignXml(PrintWriter pw)
	{
		pw.println("<designXml>");
		doDesignDef(pw);
		doImageDef(pw);		
		pw.println("</designXml>");
	}
	
	
	private void doDesignDef(PrintWriter pw)
	{
		// The map is a TreeMap, so elements come out sorted by url.
		Collection col = _DesignConfig.getDesignDef().values();
		Iterator iter = col.iterator();

		while(iter.hasNext())
		{
			DesignDef d = (DesignDef)iter.next();
			pw.print("	<designDef");
			pw.print(getAttribute("url",d.getUrl()));
			pw.print(getAttribute("outType",d.getOutType()));
			// downLoad is written only when it is ON; leaving it out reads back as the default of
			// false.
			if(d.canDownLoad())
				pw.print(getAttribute("downLoad","ON"));
			pw.print(getAttribute("dataClass",d.getDataClass()));
			pw.println("/>");
		}
	}

	private void doImageDef(PrintWriter pw)
	{
		Collection col = _DesignConfig.getImageDef().values();
		Iterator iter = col.iterator();

		while(iter.hasNext())
		{
			ImageDef d = (ImageDef)iter.next();
			pw.print("	<imageDef");
			pw.print(getAttribute("id",d.getId()));
			pw.print(getAttribute("dataClass",d.getDataClass()));
			pw.println("/>");
		}
	}

}
