/*
 * Read-only form data for a listing page: it converts DesignConfig into a map for getData and
 * hands out iterators over the design and image definitions. setData, validate and logic do
 * nothing.
 */
package jp.zenvovex.jrservlet.form.data;

import com.zenvovex.taglib.core.FormData;
import com.zenvovex.taglib.logic.IterateData;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import jp.zenvovex.jrservlet.config.DesignConfig;

public class Index implements FormData, IterateData {
	private DesignConfig _DesignConfig;
	private Map _Map;
	public Index(PageContext pageContext)
		throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {

		_DesignConfig = (DesignConfig)
			pageContext.findAttribute(DesignConfig.FIND_KEY);

		_Map = _DesignConfig.cnvMapData();

	}
	public Object getData(String key) {

		return _Map.get(key);
	}
	public void setData(HttpServletRequest request) {
	}
	public void validate() {
	}
	public Iterator getIterator(String key) {
		Iterator itr = null;
		// Only the keys "desigin" and "image" are matched; any other key returns null.
		if (key.equals("desigin")) {
			itr = _DesignConfig.getDesignDef().values().iterator();
		} else
		if (key.equals("image")) {
			itr = _DesignConfig.getImageDef().values().iterator();
		}
		return itr;
	}
	public void logic() {
	}


}
