/*
 * Backs a form that adds, edits or deletes an image definition in DesignConfig, keyed by its id.
 * It uses the same load, setData, validate, logic sequence over one string map as the design form.
 * A delete only removes the map entry before the config is saved.
 */
package jp.zenvovex.jrservlet.form.data;

import com.zenvovex.taglib.core.FormData;
import com.zenvovex.taglib.core.ValidateError;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import jp.zenvovex.jrservlet.config.DesignConfig;
import jp.zenvovex.jrservlet.config.ImageDef;
import jp.zenvovex.jrservlet.util.RequestUtil;

import org.apache.commons.beanutils.BeanUtils;

public class Image implements FormData {
	private DesignConfig _DesignConfig;
	private Map _Map;
	private ImageDef _ImageDef;
	public Image(PageContext pageContext) throws JspException {

		_DesignConfig = (DesignConfig)
			pageContext.findAttribute(DesignConfig.FIND_KEY);

		try {
			ServletRequest req = pageContext.getRequest();
			String id = req.getParameter("id");
			// No id parameter means a new image; otherwise the stored definition's properties are
			// copied into the map, and any failure is rethrown as a JspException.
			if (id == null) {
				_ImageDef = null;
				_Map = new HashMap();
			} else {
				_ImageDef = (ImageDef)_DesignConfig.getImageDef().get(id);
				_Map = BeanUtils.describe(_ImageDef);
			}
		} catch (Exception e) {
			throw new JspException(e);
		}
	}
	public void validate() throws ValidateError {
		if (_Map.containsKey("DEL")) return;

		ValidateError validateError = new ValidateError();
		String value;

		value = (String)_Map.get("id");

		if (JrsValidator.checkEmpty(value)) {
			validateError.setMsg("ID は必須項目です。");
		} else
		if (JrsValidator.CheckAlphanumeric(value)) {
			validateError.setMsg("ID に{英数字}以外の文字があります。");
		}


		value = (String)_Map.get("dataClass");

		// Unlike the design form, dataClass is required here, and it must contain only letters,
		// digits, dot or underscore.
		if (JrsValidator.checkEmpty(value)) {
			validateError.setMsg("データクラスは必須項目です。");
		} else
		if (JrsValidator.CheckClass(value)) {
			validateError.setMsg("データクラスに{英数字}(._も含む)以外の文字があります。");
		}

		if (!validateError.getMsg().isEmpty()) throw validateError;

	}

	public void setData(HttpServletRequest request) {
		RequestUtil.putMap(request, _Map);
	}

	public void logic() throws JspException {
		try {
			if (_Map.containsKey("DEL")) {
				_DesignConfig.getImageDef().remove(_Map.get("id"));
			} else {
				Map map = _DesignConfig.getImageDef();
				if (_ImageDef == null) {
					_ImageDef = new ImageDef();
				} else {
					// Removing the entry by its previous id first keeps a renamed image from also
					// staying under its old key.
					map.remove(_ImageDef.getId());
				}
				BeanUtils.populate(_ImageDef, _Map);
				map.put(_ImageDef.getId(), _ImageDef);
			}
			_DesignConfig.saveXML();
		} catch (Exception e) {
			throw new JspException(e);
		}

	}

	public Object getData(String key) {
		return _Map.get(key);
	}

}
