/*
 * Stand-in for the maker's tag library (not served by any registry):
 * the form object that a page fills from the request, checks and runs.
 */
package com.zenvovex.taglib.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

public interface FormData {
	public Object getData(String key);
	public void setData(HttpServletRequest request) throws JspException;
	public void validate() throws ValidateError;
	public void logic() throws JspException;
}
