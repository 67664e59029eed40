package jp.zenvovex.jrservlet.servlet;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * 作成済みの帳票を保持<BR>
 * 保持後、2秒間だけ有効とする
 */
class OutputData {

	private String _Url;

	private JasperPrint	_JasperPrint;

	private long _InsTime;

	/**
	 * コンストラクタ
	 * @param url String
	 * @param jasperPrint JasperPrint
	 */
	public OutputData(String url,JasperPrint jasperPrint){
		_Url = url;
		_JasperPrint = jasperPrint;
		_InsTime = System.currentTimeMillis();
	}

	/**
	 * 帳票が2秒以内に届いているか判断する
	 * @param url String
	 * @return boolean データが同じで2秒以内の場合true
	 */
	public boolean isUsing(String url){
		// Both the path and the two-second age must match. The age test is strict, so an entry
		// exactly 2000 ms old is already stale.
		if(url.equals(_Url)){
			if((System.currentTimeMillis() - _InsTime) < 2000){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	/**
	 * 帳票を返す
	 * @return JasperPrint
	 */
	public JasperPrint getJasperPrint(){
		return _JasperPrint;
	}
}
