package jp.zenvovex.jrservlet.form.data;

import com.zenvovex.taglib.core.Validator;

/**
 * Each Check method returns true when the value contains a disallowed character. CheckClass,
 * CheckAlphanumeric and CheckDigit return false for null.
 */
public class JrsValidator extends Validator {
	public static boolean CheckUrl(String check) {
		return checkFomat(check,"[^@\\.a-z0-9:/A-Z_-]");//  @----mailaddress /-http
	}

	public static boolean CheckClass(String check) {
		if (check == null) return false;
		return checkFomat(check,"[^a-zA-Z0-9._]");
	}


	public static boolean CheckAlphanumeric(String check) {
		if (check == null) return false;
		return checkFomat(check,"[^a-zA-Z0-9]");
	}

	public static boolean CheckDigit(String check) {
		if (check == null) return false;
		// Digits only, at most nine, so that the value always fits an int.
		return checkFomat(check,"[^0-9]") || check.length() > 9;
	}


}
