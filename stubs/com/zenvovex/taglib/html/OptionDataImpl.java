/*
 * Stand-in for the maker's tag library (not served by any registry):
 * an option given by its label and value.
 */
package com.zenvovex.taglib.html;

public class OptionDataImpl implements OptionData {
	private String _Label;
	private String _Value;

	public OptionDataImpl(String label, String value) {
		_Label = label;
		_Value = value;
	}

	public String getLabel() {
		return _Label;
	}

	public String getValue() {
		return _Value;
	}
}
