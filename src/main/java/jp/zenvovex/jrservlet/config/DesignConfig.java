package jp.zenvovex.jrservlet.config;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.beanutils.BeanUtils;

/**
 * JRSConfigに記述された情報のクラス
 */
public class DesignConfig
{
	// Class#toString() の形式 ("class ...") をそのまま使います。
	public static String FIND_KEY=DesignConfig.class + ".FIND_KEY";
	
	private String _Drivers;
	private String _Url;
	private String _User;
	private String _Password;
	private int _MaxConnect;
	private int _MinConnect;
	private String _Type;
	/**
	 * Keyed by DesignDef URL; a TreeMap keeps keys sorted, so XMLWritor writes the definitions in
	 * URL order.
	 */
	private Map _DesignDef = new TreeMap();
	private Map _ImageDef = new TreeMap();
	
	/**
	 * データベースのドライバ情報取得
	 * @return drivers 内容
	 */
	public String getDrivers() {
		return _Drivers;
	}

	/**
	 * データベースパスワード情報取得
	 * @return password 内容
	 */
	public String getPassword() {
		return _Password;
	}

	/**
	 * データベースURL取得
	 * @return url 内容
	 */
	public String getUrl() {
		return _Url;
	}

	/**
	 * データベースユーザー取得
	 * @return user 内容
	 */
	public String getUser() {
		return _User;
	}

	/**
	 * データベースのドライバ情報設定
	 * @param drivers データベースのドライバ
	 */
	public void setDrivers(String drivers) {
		_Drivers = LoadUtil.cnvString(drivers);
	}
	
	/**
	 * パスワード設定
	 * @param password パスワード
	 */
	public void setPassword(String password) {
		_Password = LoadUtil.cnvString(password);
	}

	/**
	 * データベースURL設定
	 * @param url URL設定
	 */
	public void setUrl(String url) {
		_Url = LoadUtil.cnvString(url);
	}
	
	/**
	 * データベースユーザーIDの設定
	 * @param user ユーザーID
	 */
	public void setUser(String user) {
		_User = LoadUtil.cnvString(user);
	}
	
	

	/**
	 * DesignDefの取得
	 * @param key designDefのURLキー
	 * @return DesignDef DesignXMLの定義データ
	 */
	public DesignDef getDesignDef(String key) {
		return (DesignDef)_DesignDef.get(key);
	}
	
	
	/**
	 * ImageDefの取得
	 * @param key imageIdのキー
	 * @return ImageDef imageXMLの定義データ
	 */
	public ImageDef getImageDef(String key) {
		return (ImageDef)_ImageDef.get(key);
	}

	
	/**
	 * DesignDefの設定
	 * @param designDef DesignXMLの定義内容
	 */
	public void setDesignDef(DesignDef designDef) {
		// A second definition with the same URL replaces the first. A null URL makes the TreeMap
		// throw NullPointerException.
		_DesignDef.put(designDef.getUrl(),designDef);
	}
	/**
	 * ImageDefの設定
	 * @param imageDef ImageXMLの定義内容
	 */
	public void setImageDef(ImageDef imageDef) {
		// A second definition with the same ID replaces the first. A null ID makes the TreeMap
		// throw NullPointerException.
		_ImageDef.put(imageDef.getId(),imageDef);
	}	
	
	/**
	 * getMaxConnect<br/>
	 * MaxConnectの取得
	 * @return maxConnect 値
	 */
	public int getMaxConnect() {
		return _MaxConnect;
	}

	/**
	 * setMaxConnect<br/>
	 * MaxConnectの設定
	 * @param maxConnect 値
	 */
	public void setMaxConnect(int maxConnect) {
		_MaxConnect = maxConnect;
	}
	public void setMaxConnect(String maxConnect) {
		// Integer.parseInt throws NumberFormatException on an empty or non-numeric attribute, so a
		// bad maxConnect value fails the load.
		_MaxConnect = Integer.parseInt(maxConnect);
	}

	/**
	 * getMinConnect<br/>
	 * MinConnectの取得
	 * @return minConnect 値
	 */
	public int getMinConnect() {
		return _MinConnect;
	}

	/**
	 * setMinConnect<br/>
	 * MinConnectの設定
	 * @param minConnect 値
	 */
	public void setMinConnect(int minConnect) {
		_MinConnect = minConnect;
	}
	public void setMinConnect(String minConnect) {
		// Same parse rule as setMaxConnect(String): an empty or non-numeric minConnect fails the
		// load.
		_MinConnect = Integer.parseInt(minConnect);
	}
	/**
	 * getType <br/>
	 * セキュリティタイプの取得 
	 * @return type 値
	 */
	public String getType() {
		return _Type;
	}

	/**
	 * setType <br/>
	 * セキュリティタイプの設定 
	 * @param type 値
	 */
	public void setType(String type) {
		_Type = LoadUtil.cnvString(type);
	}

	/**
	 * DesignDefの一覧を返します。
	 * @return URLをキーとしたDesignDefのMap
	 */
	public Map getDesignDef() {
		// Returns the live map, so changes made by the caller change this config and what saveXML
		// writes.
		return _DesignDef;
	}
	/**
	 * ImageDefの一覧を返します。
	 * @return IDをキーとしたImageDefのMap
	 */
	public Map getImageDef() {
		return _ImageDef;
	}
	

	/**
	 * 自分のプロパティをMapに変換して返します。
	 * @return プロパティのMap
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 */
	public Map cnvMapData() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
	{
		// BeanUtils.describe reads the getters as strings; the two maps are then put back as Map
		// objects in place of those string forms.
		Map map = BeanUtils.describe(this);
		
		map.put("designDef",getDesignDef());
		map.put("imageDef",getImageDef());
		
		return map;
	}
	
	private String _XMLFileName;
	public void saveXML()
	{
		XMLWritor wr = new XMLWritor(this);
		
		// If setXMLFileName was never called, the name is null and the file is written as "null"
		// plus ".$$".
		wr.save(_XMLFileName);
	}

	public void setXMLFileName(String xmlFileName)
	{
		_XMLFileName = xmlFileName;
	}
	
	/**
	 * データベース定義が存在するかを返します。
	 * @return true データベース定義が存在する場合。
	 */
	public boolean isDbDefine()
	{
		// A database is defined only when both the driver and the URL are set. The setters turn
		// empty attributes into null, so an empty value counts as absent.
		if(_Drivers == null || _Url == null)
		{
			return false;
		}
		return true;
	}


}
