/*
 * Gives a report twenty records with no fields, so its bands repeat without any field data.
 */
package jp.zenvovex.jrservlet.sample;

import net.sf.jasperreports.engine.JREmptyDataSource;

/**
 * 伸縮レポート用データソース
 * 
 */
public class StretchReportDataSource extends JREmptyDataSource {

	
    public StretchReportDataSource() {
    		// データソースはカラが20回繰り返すだけ。
			super(20);
    }
	
}
