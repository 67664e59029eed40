package jp.zenvovex.jrservlet.config;

/**
 * ImageXMLに対応する定義クラスです。<br/>
 * 1データにつき1つのクラスが存在します。
 */
public class ImageDef
{
	private String _Id;
	private String _DataClass;
	
	/**
	 * getId<br/>
	 * Idの取得
	 * @return id 値
	 */
	public String getId() {
		return _Id;
	}

	/**
	 * setId <br/>
	 * Idの設定
	 * @param id 値
	 */
	public void setId(String id) {
		// Empty strings are stored as null.
		_Id = LoadUtil.cnvString(id);
	}


	/**
	 * getDataClass<br/>
	 * dataClassの取得
	 * @return dataClass 値
	 */
	public String getDataClass() {
		return _DataClass;
	}

	/**
	 * setDataClass<br/>
	 * dataClassの設定
	 * @param dataClass 値
	 */
	public void setDataClass(String dataClass) {
		// Empty strings are stored as null.
		_DataClass = LoadUtil.cnvString(dataClass);
	}


}
