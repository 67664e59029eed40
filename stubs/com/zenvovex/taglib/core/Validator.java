/*
 * Stand-in for the maker's tag library (not served by any registry):
 * the checks that the form validators build on.
 */
package com.zenvovex.taglib.core;

import java.util.regex.Pattern;

public class Validator {
	public static boolean checkEmpty(String check) {
		return check == null || check.length() == 0;
	}

	/** true when the pattern is found in the value. */
	public static boolean checkFomat(String check, String pattern) {
		return Pattern.compile(pattern).matcher(check).find();
	}
}
