/*
 * Holds a fixed list of seven report output types for a select, each built from the same string
 * twice; getOptionDatas returns the one shared array on every call.
 */
package jp.zenvovex.jrservlet.form.data;

import com.zenvovex.taglib.html.OptionData;
import com.zenvovex.taglib.html.OptionDataImpl;

public class OptionOutType {
	private OptionOutType() {

	}
	private static final OptionData[] _Options = {
		new OptionDataImpl("PDF","PDF"),
		new OptionDataImpl("JPEG","JPEG"),
		new OptionDataImpl("EXCEL","EXCEL"),
		new OptionDataImpl("CSV","CSV"),
		new OptionDataImpl("HTML","HTML"),
		new OptionDataImpl("XML","XML"),
		new OptionDataImpl("VIEW","VIEW")
	};

	public static OptionData[] getOptionDatas() {
		return _Options;
	}
}
