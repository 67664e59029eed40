/*
 * Stand-in for the maker's tag library (not served by any registry):
 * one option of a select.
 */
package com.zenvovex.taglib.html;

public interface OptionData {
	public String getLabel();
	public String getValue();
}
