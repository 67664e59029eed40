/*
 * Stand-in for the maker's tag library (not served by any registry):
 * a form that fills a select and tells its current value.
 */
package com.zenvovex.taglib.html;

import javax.servlet.jsp.JspException;

public interface SelectData {
	public OptionData[] getOptions(String key) throws JspException;
	public String getValue(String key) throws JspException;
}
