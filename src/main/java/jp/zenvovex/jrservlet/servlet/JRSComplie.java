/*
 * Turns a JasperReports design XML file into a JasperReport, caching it as a serialized .jasper
 * file in the servlet container's temporary directory. getJasperReport reuses that cache when it
 * is newer than the XML. Otherwise it loads and verifies the design and generates the expression
 * class source through the inner ClassGenerator. It then writes and compiles that source with the
 * sun.tools.javac.Main compiler, found by reflection, reads back the class bytes, builds and
 * serializes the report, and deletes the .java and .class files. All three files are named after
 * the XML file's base name.
 */
package jp.zenvovex.jrservlet.servlet;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRAbstractClassCompiler;
import net.sf.jasperreports.engine.design.JRClassGenerator;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletContext;

import jp.zenvovex.jrservlet.util.FileUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JRSComplie extends JRAbstractClassCompiler {

	private Log log = LogFactory.getLog(JRSComplie.class);
	
	public JRSComplie() {super();}
	
	
	/**
	 * Throws JRException for load, verification, save and cache-read failures, and
	 * JRSCompileException when compilation fails.
	 */
	public JasperReport getJasperReport(ServletContext servletContext, File sourceFile) 
				throws JRException, JRSCompileException, FileNotFoundException {

		JasperReport jasperReport = null;
		File jasperFile = new File( getFileName( servletContext, sourceFile, ".jasper" ) );

		// jasperファイルが無いか、デザインXMLより古ければ作り直す
		boolean procFlag = false;
		if( jasperFile.exists() ) {
			// Equal timestamps also trigger a rebuild, because the cache counts as current only
			// when it is strictly newer than the XML.
			if( jasperFile.lastModified() <= sourceFile.lastModified() ) {
				procFlag = true;
			}
		} else {
			procFlag = true;
		}
		if( procFlag ) {
			log.info("XML to jasper Now" + sourceFile.getAbsolutePath());

			File javaFile = new File( getFileName( servletContext, sourceFile, ".java" ) );
			File destFile = new File( getFileName( servletContext, sourceFile, ".class" ) );

			try{
				// デザインXMLの読み込み
				JasperDesign jasperDesign;

				try {
					jasperDesign = JRXmlLoader.load( sourceFile );

				}catch(JRException e) {
					throw new JRException("Design XML file grammar error.Please read log file!",e);
				}catch(Throwable e) {
					// Any other throwable from the loader is wrapped as well, so this step only
					// ever surfaces JRException.
					throw new JRException("Design XML file grammar error.UnKnown Error!",e);
				}
				String[] sourceFileName = sourceFile.getName().split("\\.");  //snipete,xml,jasper
				// The design takes the text before the first dot as its name, for example
				// "sales.report.xml" gives "sales", the same base getFileName uses for the
				// temporary files.
				jasperDesign.setName( sourceFileName[0] );

				Collection verify = JasperCompileManager.verifyDesign(jasperDesign);
				// verifyDesign returns the problems it finds; a non-empty result is joined one per
				// line between marker lines and thrown, so no source is generated for an invalid
				// design.
				if (!verify.isEmpty()) {
					StringBuffer sBuff =new StringBuffer();
					sBuff.append("======= LIST START ==========\n");
					Iterator iterate = verify.iterator();
					while (iterate.hasNext()) {
						sBuff.append(iterate.next());
						sBuff.append("\n");
					}
					sBuff.append("======= LIST END ==========\n");
					throw new JRException("Design XML errors.List!\n" + sBuff.toString());
				}

				// XML to class
				ClassGenerator classGenerator = new ClassGenerator(jasperDesign);
				// generateClass is protected in JRClassGenerator and is reached through the inner
				// subclass.
				String sourceCode = classGenerator.visibleGenerateClass(jasperDesign);

				try {
					// class file save
					FileWriter fwriter = new FileWriter(javaFile.getAbsolutePath());
					try {
						fwriter.write(sourceCode);
						fwriter.flush();
					} finally {
						fwriter.close();
					}

				} catch (IOException e) {
					throw new JRException("Error saving expressions class file : " + javaFile.getAbsolutePath(), e);
				}
				// compileClass throws JRSCompileException, which is not a JRException, so it
				// bypasses the catch below and the .jasper deletion there.
				compileClass(servletContext, javaFile, destFile);

				// The report records this compiler's class name together with the bytecode read
				// from the compiled class file.
				jasperReport = new JasperReport(jasperDesign, getClass().getName(), readClassBytecodes(destFile) );

				try {
					// class to jasper-object
					ObjectOutputStream oos = new ObjectOutputStream( new FileOutputStream( jasperFile ) );
					try {
						oos.writeObject( jasperReport );
						oos.flush();
					} finally {
						oos.close();
					}
				} catch (IOException e) {
					throw new JRException( "Error saving expressions jasper file : "
							+ jasperFile.getAbsolutePath(), e);
				}
				// Intermediate files are removed only after the .jasper file is written, and the
				// boolean results of delete are not checked.
				javaFile.delete();
				destFile.delete();

			} catch ( JRException e ) {
				// Removing the .jasper after any JRException makes the next call rebuild instead
				// of reading a partial or stale cache.
				jasperFile.delete();
				throw e;
			}
		} else {
			// jasperfile -> jasperreport
			try {
				ObjectInputStream ois = new ObjectInputStream( new FileInputStream( jasperFile ) );
				try {
					jasperReport = (JasperReport) ois.readObject();
				} finally {
					ois.close();
				}
			} catch (Exception e) {
				// Any read or deserialization failure, including a class mismatch, becomes a
				// JRException naming the cache file.
				throw new JRException( "Error reading expressions design file : "+ jasperFile.getAbsolutePath(), e);
			}
		}
		return jasperReport;
	}

	private String getFileName( ServletContext servletContext, File sourceFile, String suffix ) {

		String tempDir;
		try{
			// The String cast is tried first; a ClassCastException falls back to treating the
			// attribute as a File and using its absolute path.
			tempDir = (String) servletContext.getAttribute( "javax.servlet.context.tempdir" );
		}catch( ClassCastException cce ) {
			tempDir = ((File)servletContext.getAttribute( "javax.servlet.context.tempdir" )).getAbsolutePath();
		}
		String[] sourceFileName = sourceFile.getName().split("\\.");  //snipete,xml,jasper
		// Example: with temporary directory /tmp/ctx, source "sales.xml" and suffix ".jasper",
		// this gives /tmp/ctx/sales.jasper on a system whose separator is /.
		return tempDir + File.separator +  sourceFileName[0] + suffix;
	}


	private void compileClass( ServletContext servletContext, File sourceFile, File destFile ) throws JRSCompileException{

		// The arguments follow the javac command-line form: the source file, the class path, and
		// the output directory.
		String[] source = new String[5];
		source[0] = sourceFile.getPath();
		source[1] = "-classpath";
		source[2] = getClassPath(servletContext);
		source[3] = "-d";
		// destFile itself is never passed to the compiler; the checks below assume the generated
		// class file lands under that name in this directory.
		source[4]= destFile.getParent();

		// Collects compiler messages, which become the exception text when no usable class file
		// appears.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// sun.tools.javac.Main をリフレクションで呼び出してコンパイル
		try {

			Class clss = Class.forName("sun.tools.javac.Main");

			Class[] para = new Class[]{OutputStream.class, String.class};
			Constructor c = clss.getConstructor(para); 

			Class[] mpara = new Class[]{String[].class};
			Method compileMethod = clss.getMethod("compile", mpara);

			// The compiler's constructor takes the message stream and a program name, and the
			// source path is passed as that name.
			Object compiler = c.newInstance(new Object[]{ baos, source[0] });
			Object[] arg = { source };
			compileMethod.invoke( compiler, arg );

		} catch (Exception e) {

			// Any reflective failure, such as the compiler class being absent from the running
			// JVM, is reported with its exception type and message.
			StringBuffer buffer = new StringBuffer();
			buffer.append("Unable to compile with \"sun.tools.javac.Main\" compiler.\n");
			buffer.append("\t");
			buffer.append(e.getClass().getName());
			buffer.append(" : ");
			buffer.append(e.getMessage());
			buffer.append( "Compiling with command line \"javac\" compiler." );
			throw new JRSCompileException(buffer.toString());
		}

		if (!destFile.exists()) {
			throw new JRSCompileException(baos.toString());
		} else {
			// An empty class file counts as a failure and is deleted first, so a later call cannot
			// mistake it for compiled output.
			if (destFile.length() <= 0) {
				try {
					FileUtil.delete(destFile);
				} catch (IOException e1) {
					throw new JRSCompileException(e1.toString());
				}
				throw new JRSCompileException(baos.toString());
			}
		}
	}

	private String getClassPath(ServletContext servletContext) {

		StringBuffer buffer = new StringBuffer();

		// The class path is the JVM's own, then every entry under /WEB-INF/lib, then
		// /WEB-INF/classes, joined with the platform path separator.
		buffer.append(System.getProperty("java.class.path"));
		String[] paths = (String[]) servletContext.getResourcePaths("/WEB-INF/lib").toArray(new String[0]);
		for (int cnt = 0; cnt < paths.length; cnt++) {
			buffer.append(File.pathSeparator);
			buffer.append(servletContext.getRealPath(paths[cnt]));
		}
		buffer.append(File.pathSeparator);
		buffer.append(servletContext.getRealPath("/WEB-INF/classes"));
		return buffer.toString();
	}

	/**
	 * Reads the generated byte code from the class file.
	 */
	protected static byte[] readClassBytecodes(File classFile) throws JRException	{
			
			try{
				FileInputStream fis = new FileInputStream(classFile);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Reads in 10000-byte chunks until read reports end of stream; any failure,
				// including a missing file, becomes a JRException naming the file.
				byte[] bytecodes = new byte[10000];
				int ln = 0;
				try {
					while((ln = fis.read(bytecodes)) > 0) {
						baos.write(bytecodes, 0, ln);
					}
				} finally {
					fis.close();
				}
				baos.flush();
				baos.close();
				return baos.toByteArray();
			}
			catch(Exception ex){
				throw new JRException("Error reading class byte codes from compiled class file : " + classFile, ex);
			}
	}
	


	/**
	 * 使用しない。常にnullを返す。
	 */
	public String compileClass(File sourceFile, String classpath)
			throws JRException {
		// This overload satisfies the abstract superclass; getJasperReport compiles through the
		// private three-argument version instead.
		return null;
	}


	/**
	 * Exposes the protected generateClass of JRClassGenerator through visibleGenerateClass, which
	 * returns the generated Java source as a string.
	 */
	class ClassGenerator extends JRClassGenerator {

		public ClassGenerator(JasperDesign jasperDesign) {
			super(jasperDesign);
		}

		public String visibleGenerateClass(JasperDesign jrDesign ) throws JRException {
			return generateClass(jrDesign);
		}
	}
  	
}
