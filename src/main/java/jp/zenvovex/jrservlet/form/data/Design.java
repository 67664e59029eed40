/*
 * Backs a form that creates, edits or deletes one design definition in the shared DesignConfig,
 * keyed by its url. The constructor loads the definition named by the url request parameter into a
 * string map, and setData overlays the submitted values on that map. validate checks the map, and
 * logic writes it back into the config and saves the XML. getData, getValue, validate and logic
 * all read the same _Map, so they see what setData put there.
 */
package jp.zenvovex.jrservlet.form.data;

import com.zenvovex.taglib.core.FormData;
import com.zenvovex.taglib.core.ValidateError;
import com.zenvovex.taglib.html.OptionData;
import com.zenvovex.taglib.html.SelectData;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import jp.zenvovex.jrservlet.config.DesignConfig;
import jp.zenvovex.jrservlet.config.DesignDef;
import jp.zenvovex.jrservlet.util.RequestUtil;

import org.apache.commons.beanutils.BeanUtils;

public class Design implements FormData, SelectData {

	private DesignConfig _DesignConfig;
	private DesignDef _DesignDef = null;
	private Map _Map;
	private ServletContext _ServletContext;

	public Design(PageContext pageContext)
		throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {

		_ServletContext = pageContext.getServletContext();
		_DesignConfig = (DesignConfig)
			pageContext.findAttribute(DesignConfig.FIND_KEY);

		ServletRequest req = pageContext.getRequest();
		String url = req.getParameter("url");
		// With no url parameter the form starts blank and logic later creates a new DesignDef;
		// otherwise the stored definition's properties are copied into the map as strings.
		if (url == null) {
			_DesignDef = null;
			_Map = new HashMap();
		} else {
			_DesignDef = (DesignDef)_DesignConfig.getDesignDef().get(url);
			_Map = BeanUtils.describe(_DesignDef);
		}
	}

	public Object getData(String key) {
		return _Map.get(key);
	}

	public void setData(HttpServletRequest request) {
		RequestUtil.putMap(request, _Map);
		// When the request has no downLoad parameter, the map holds OFF for it.
		if (!request.getParameterMap().containsKey("downLoad"))
			_Map.put("downLoad", "OFF");
	}

	public void validate() throws ValidateError{

		// A delete request skips the url and dataClass checks.
		if (_Map.containsKey("DEL")) return;

		ValidateError validateError = new ValidateError();
		String value;

		value = (String)_Map.get("url");

		// The url checks run in order and stop at the first failure: empty, disallowed characters,
		// a .. segment, then a last path segment that must begin with a letter; for "css/1main"
		// the name is "1main" and fails.
		if (JrsValidator.checkEmpty(value)) {
			validateError.setMsg("URL は必須項目です。");
		} else
		if (JrsValidator.CheckUrl(value)) {
			validateError.setMsg("URL に{英数字}(./も含む)以外の文字があります。");
		} else
		if (hasParentSegment(value)) {
			validateError.setMsg("URL に .. は指定できません。");
		} else {
			File filename = new File(value);
			if (!filename.getName().matches("[a-zA-Z].*"))
				validateError.setMsg("URLの"+filename.getName()+"は先頭が{英字}でなくてはいけません。");

		}


		value = (String)_Map.get("dataClass");
		if (JrsValidator.CheckClass(value)) {
			validateError.setMsg("データクラスに{英数字}(.も含む)以外の文字があります。");
		}

		if (!validateError.getMsg().isEmpty()) throw validateError;
	}

	/**
	 * Splits on / only and matches whole segments, so "a/../b" returns true while "a..b" and
	 * ".../x" return false.
	 */
	private static boolean hasParentSegment(String path) {
		String[] segments = path.split("/");
		for (int i = 0; i < segments.length; i++) {
			if (segments[i].equals("..")) return true;
		}
		return false;
	}

	public void logic() throws JspException {
		try {
			if (_Map.containsKey("DEL")) {
				// A form opened without a url has no definition to delete.
				if (_DesignDef == null) return;
				_DesignConfig.getDesignDef().remove(_Map.get("url"));
				_DesignDef.delete(_ServletContext);
			} else {
				Map map = _DesignConfig.getDesignDef();
				if (_DesignDef == null) {
					_DesignDef = new DesignDef();
				} else {
					map.remove(_DesignDef.getUrl());
				}
				BeanUtils.populate(_DesignDef, _Map);
				map.put(_DesignDef.getUrl(), _DesignDef);
				_DesignDef.update(_ServletContext);
			}
			// Both branches save the whole configuration; a delete with no definition has returned above.
			_DesignConfig.saveXML();
		} catch (Exception e) {
			throw new JspException(e);
		}

	}
	/**
	 * The key is ignored, so every select gets the same output type list.
	 */
	public OptionData[] getOptions(String key) throws JspException {
		return OptionOutType.getOptionDatas();
	}
	public String getValue(String key) throws JspException {
		return (String)_Map.get(key);
	}
}
