package jp.zenvovex.jrservlet.config;

/**
 * XMLからの値設定用
 * 時、空文字の状態をnullに変換するためのクラスです。
 */
class LoadUtil
{
	//クラスは生成させません。
	private LoadUtil() {}

	/**
	 * その値が空文字の場合は，nullを返します。
	 * @param value 値
	 * @return value 値が空文字の場合は，null
	 */
	public static String cnvString(String value) {
		// Only the empty string is turned into null; whitespace is kept as it is.
		if(value == null) return null;
		return value.length() == 0?null:value;
	}
	
}
