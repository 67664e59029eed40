/*
 * Stand-in for the maker's tag library (not served by any registry):
 * the validation failure that carries every message found.
 */
package com.zenvovex.taglib.core;

import java.util.List;
import java.util.Vector;

public class ValidateError extends Exception {
	private List _Msg = new Vector();

	public void setMsg(String msg) {
		_Msg.add(msg);
	}

	public List getMsg() {
		return _Msg;
	}
}
