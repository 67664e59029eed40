/*
 * Edits the top-level DesignConfig settings, such as database driver, url, credentials, pool sizes
 * and type. validate may open a test connection. logic then copies the map onto the config, saves
 * the XML and resets the connection pool.
 */
package jp.zenvovex.jrservlet.form.data;

import com.zenvovex.taglib.core.FormData;
import com.zenvovex.taglib.core.ValidateError;

import java.lang.reflect.InvocationTargetException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import jp.zenvovex.jrservlet.config.DesignConfig;
import jp.zenvovex.jrservlet.servlet.DBConnectionPool;
import jp.zenvovex.jrservlet.util.RequestUtil;

import org.apache.commons.beanutils.BeanUtils;

public class Main implements FormData {
	private DesignConfig _DesignConfig;
	private Map _Map;
	public Main(PageContext pageContext)
		throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {

		_DesignConfig = (DesignConfig)
			pageContext.findAttribute(DesignConfig.FIND_KEY);

		_Map = _DesignConfig.cnvMapData();
		// The definition collections are dropped from this map so that populate in logic does not
		// set them from it.
		_Map.remove("designDef");
		_Map.remove("imageDef");

	}
	public Object getData(String key) {

		return _Map.get(key);
	}
	public void setData(HttpServletRequest request) {
		RequestUtil.putMap(request, _Map);
	}
	public void validate() throws ValidateError{
		ValidateError validateError = new ValidateError();
		String value;

		value = (String)_Map.get("drivers");
		if (JrsValidator.CheckClass(value)) {
			validateError.setMsg("Driver に{英数字}(.も含む)以外の文字があります。");
		}
		// Each emptiness flag is kept and acted on below, after all the per-field format checks
		// have run.
		boolean driversEmpty = (value.length() == 0);

		value = (String)_Map.get("url");
		if (JrsValidator.CheckUrl(value)) {
			validateError.setMsg("URL に{英数字}(./も含む)以外の文字があります。");
		}
		boolean urlEmpty = (value.length() == 0);

		boolean maxConnectEmpty = false;
		value = (String)_Map.get("maxConnect");
		if (JrsValidator.CheckDigit(value)) {
			validateError.setMsg("最大コネクト数は数字で指定して下さい");
		} else
		if (value.length() == 0) {
			maxConnectEmpty = true;
		} else
		if (Integer.parseInt(value) == 0) {
			validateError.setMsg("最大コネクト数は0を指定できません");
		}

		value = (String)_Map.get("minConnect");
		if (JrsValidator.CheckDigit(value)) {
			validateError.setMsg("最小コネクト数は数字で指定して下さい");
		}
		boolean minConnectEmpty = (value.length() == 0);


		value = (String)_Map.get("type");
		if (JrsValidator.CheckClass(value)) {
			validateError.setMsg("セキュリティークラス に{英数字}(.も含む)以外の文字があります。");
		}


		// Driver and url are optional as a pair: both empty passes, one without the other fails,
		// and giving both makes both pool sizes required.
		if (driversEmpty && urlEmpty) {
			//空は無視
		} else
		if (driversEmpty || urlEmpty) {
			//不足ある
			if (driversEmpty)
				validateError.setMsg("Driver を指定して下さい");
			if (urlEmpty)
				validateError.setMsg("URL を指定して下さい");
		} else {
			//両方あり
			if (maxConnectEmpty)
				validateError.setMsg("最大コネクト数を指定して下さい");
			if (minConnectEmpty)
				validateError.setMsg("最小コネクト数を指定して下さい");
			// The test connection is tried only when no message has been set so far. It uses the
			// given user and password and is closed at once, and a missing driver class or a SQL
			// failure becomes a message.
			if (validateError.getMsg().isEmpty()) {
				//接続する
				try {
					Class.forName((String)_Map.get("drivers"));
					DriverManager.getConnection(
						(String)_Map.get("url"),
						(String)_Map.get("user"),
						(String)_Map.get("password")).close();
				} catch (ClassNotFoundException e) {
					validateError.setMsg("Driverが見つかりません。"+_Map.get("drivers"));
				} catch (SQLException e) {
					validateError.setMsg("DBに接続できません。"+e.getMessage());
				}
			}
		}

		if (!validateError.getMsg().isEmpty()) throw validateError;
	}
	public void logic() throws JspException {
		try {
			BeanUtils.populate(_DesignConfig,_Map);
			_DesignConfig.saveXML();
			DBConnectionPool db = DBConnectionPool.getInstance(_DesignConfig);
			// The reset runs under the pool's lock: all connections are released, and getInstance
			// is called again with the saved config only when a database is defined.
			synchronized (db) {
				db.releaseAll();
				if (_DesignConfig.isDbDefine())
					DBConnectionPool.getInstance(_DesignConfig);
			}
		} catch (Exception e) {
			throw new JspException(e);
		}
	}
}
