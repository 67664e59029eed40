/*
 * Data classes that the test definitions name through dataClass. The servlet calls each one with
 * the request and response: the bean ones return beans whose getters fill fields of the same name,
 * and Created fills rows itself through next and getFieldValue after createBean.
 */
package jp.zenvovex.jrservlet;

import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.zenvovex.jrservlet.interfeces.JRSBeanArrayDataSource;
import jp.zenvovex.jrservlet.interfeces.JRSBeanCollectionDataSource;
import jp.zenvovex.jrservlet.interfeces.JRSDataSource;
import net.sf.jasperreports.engine.JRField;

/** A deployer's own data classes, named by dataClass in the tests' definitions. */
public class DataSources {
	public static class Person {
		private String name;

		public Person(String name) {
			this.name = name;
		}

		/**
		 * JasperReports reads a bean field named name through this getter.
		 */
		public String getName() {
			return name;
		}
	}

	public static class Array implements JRSBeanArrayDataSource {
		public Object[] getBeanArray(HttpServletRequest req, HttpServletResponse res) {
			return new Object[] {new Person("Ann"), new Person("Bob")};
		}
	}

	public static class None implements JRSBeanArrayDataSource {
		public Object[] getBeanArray(HttpServletRequest req, HttpServletResponse res) {
			return new Object[0];
		}
	}

	public static class Collection implements JRSBeanCollectionDataSource {
		public java.util.Collection getBeanCollection(HttpServletRequest req, HttpServletResponse res) {
			return Arrays.asList(new Person("Cid"), new Person("Dee"));
		}
	}

	/** One row, made by createBean from the request, naming the servlet it was built with. */
	public static class Created implements JRSDataSource {
		private HttpServlet servlet;
		private String name;
		private int rows;

		/**
		 * The servlet that builds the data source is passed in here, and createBean later reads
		 * its name.
		 */
		public Created(HttpServlet servlet) {
			this.servlet = servlet;
		}

		/**
		 * This must run before next, because rows starts at 0 and the report would otherwise be
		 * empty.
		 */
		public void createBean(HttpServletRequest req, HttpServletResponse res) {
			name = servlet.getServletName() + " for " + req.getParameter("who");
			rows = 1;
		}

		public boolean next() {
			// The post-decrement gives true once, for the single row, and false from then on.
			return rows-- > 0;
		}

		/**
		 * Every field gets the same value, whatever it is named.
		 */
		public Object getFieldValue(JRField field) {
			return name;
		}
	}
}
