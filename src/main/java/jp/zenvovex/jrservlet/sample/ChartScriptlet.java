/*
 * Report scriptlet that runs once the report is initialized. It builds a pie dataset from fourteen
 * fixed labelled values, renders it with JFreeChart and stores the resulting image in the report
 * variable ChartImage, where report elements can read it.
 */
package jp.zenvovex.jrservlet.sample;

import net.sf.jasperreports.engine.JRDefaultScriptlet;
import net.sf.jasperreports.engine.JRScriptletException;

import java.awt.image.BufferedImage;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.general.DefaultPieDataset;

public class ChartScriptlet extends JRDefaultScriptlet {


	public void afterReportInit() throws JRScriptletException {
		// chart作成サンプル
		DefaultPieDataset pieData = new DefaultPieDataset();
		pieData.setValue("One",new Double(43.2) );
		pieData.setValue("Two",new Double( 10.0) );
		pieData.setValue("Three",new Double( 27.5) );
		pieData.setValue("Four",new Double( 17.5) );
		pieData.setValue("Five",new Double( 11.0) );
		pieData.setValue("Six",new Double( 19.4) );
		pieData.setValue("Seven",new Double( 19.4) );
		pieData.setValue("Eight",new Double( 19.4) );
		pieData.setValue("Nine",new Double( 9.4) );
		pieData.setValue("Ten",new Double( 19.4) );
		pieData.setValue("Eleven",new Double( 9.4) );
		pieData.setValue("Twelve",new Double( 9.4) );
		pieData.setValue("Thirteen",new Double( 9.4) );
		pieData.setValue("Fourteen",new Double( 9.4) );
		

		// The three flags after the dataset turn on the legend and tooltips and turn off URL
		// generation.
		JFreeChart chart = ChartFactory.createPieChart(
					"Pie Chart Demo 4", pieData, true, true, false);
		// The chart is rendered once per fill into a 400 by 400 pixel BufferedImage.
		BufferedImage image = chart.createBufferedImage(400, 400);
		setVariableValue("ChartImage",image);
		

	}
	
	
		
	
}
