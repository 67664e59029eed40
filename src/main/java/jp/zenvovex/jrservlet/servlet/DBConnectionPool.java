/*
 * Keeps a stack of JDBC connections opened from the configured driver, URL, user and password,
 * shared through one process-wide instance. When a database is defined, the constructor opens the
 * configured minimum up front. getConnection pops a connection, opening a new one only when the
 * stack is empty and fewer than the maximum are lent; otherwise it polls until one is returned.
 * releaseConnection pushes a connection back or closes it. releaseAll closes the pooled
 * connections and drops the instance.
 */
package jp.zenvovex.jrservlet.servlet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Stack;

import javax.servlet.ServletException;

import jp.zenvovex.jrservlet.config.DesignConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 高速データベース接続を可能とするためのクラス
 * アプリケーションごとに一つのインスタンスが生成される<BR>
 * 設計書でのDB接続情報からプール数を変更します<BR>
 */
public class DBConnectionPool {
	private Log log = LogFactory.getLog(DBConnectionPool.class);
	private static DBConnectionPool _MyInstance;	// シングルトンメカニズムのためのstaticメンバ変数
	private Stack _ConnectionPool;				// Connectionオブジェクトのスタック
	private DesignConfig _DesignConfig;
	/**
	 * Number of connections currently lent out. Connections opened by the constructor are not
	 * counted until they are borrowed.
	 */
	private int _ConnectCount;						// コネクション数
	/**
	 * True while a getConnection caller is polling an empty stack; releaseConnection then always
	 * pushes a returned connection instead of closing it.
	 */
	private boolean _WaitRoom;

	/**
	 * シングルトンメカニズム
	 * @return インスタンス
	 * @throws SQLException
	 */
	public static synchronized DBConnectionPool  getInstance(DesignConfig designConfig)throws SQLException {
		// まだ_MyInstanceが初期化されていない場合、初期化する
		if (_MyInstance == null) {	
			// Later calls return this same instance and ignore their designConfig argument until
			// releaseAll clears it.
			_MyInstance = new DBConnectionPool(designConfig);
		}
		return _MyInstance;
	}

	public boolean isUse() throws SQLException{
		  return _DesignConfig.isDbDefine();
	}
	
	/**
	 * コンストラクタ。プライベートなので外部から呼ばない。
	 * @throws SQLException
	 */
	private DBConnectionPool(DesignConfig designConfig) throws SQLException {
		_ConnectCount = 0;
		_WaitRoom = false;
		_DesignConfig = designConfig;
		_ConnectionPool = new Stack();
		//data source を使わず、コネクションを設定ファイルから取得する
		if(!_DesignConfig.isDbDefine()) return;
			//設定ファイルに最小接続数を設定 ( プーリング数 )
		for(int cnt = 0 ; cnt < _DesignConfig.getMinConnect(); cnt++){
			_ConnectionPool.push(newConnection());
		}
		log.info("Connection getting.....");
	}

	/**
	 * 使用済みのコネクションをプールに返却する
	 * @param con
	 */
	public synchronized void releaseConnection(Connection con){
		if(_WaitRoom){
			_ConnectionPool.push(con);
			_ConnectCount--;
		}else{
			// Example with a minimum of 2: with 3 lent and no waiter, the returned connection is
			// closed and the count drops to 2; with 2 lent, it is pushed back instead.
			if(_ConnectCount > _DesignConfig.getMinConnect()){			//現在の接続数が最小接続数より大きければDBを切る
				try { con.close(); }catch (SQLException e) {};
				con = null;
			}else{
				_ConnectionPool.push(con);
			}
			_ConnectCount--;
		}
	}
	
	/**
	 * DBからのConnection取得。
	 * @return DBのコネクション
	 * @throws SQLException
	 */
	public Connection getConnection() throws SQLException{
		// A maximum of zero is rejected before any locking.
		if(_DesignConfig.getMaxConnect() == 0) throw new SQLException("Can not setting connect max=0 ");
		int sleepCnt = 0;
		// String literals are interned, so every caller in the JVM locks on the same object.
		// releaseConnection locks the instance instead, so it can still return a connection while
		// a caller sleeps here.
		String sync = "sync";
		synchronized(sync){
			if(_ConnectCount < _DesignConfig.getMaxConnect() && _ConnectionPool.isEmpty() ){		//現在の接続数 < 最大接続数 And プーリングがカラならコネクションを生成
				log.info("New Connection Get");
				_ConnectionPool.push(newConnection());
			}
			try{
				while (_ConnectionPool.isEmpty()){
					_WaitRoom = true;
					try {
						Thread.sleep(500);
						// The counter rises after each 500 ms sleep, so the call gives up when the
						// 121st sleep ends, about 60.5 seconds into the wait.
						if(++sleepCnt > 120) throw new SQLException("Max connect time out");
					} catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new SQLException(e.toString()); }
					}
			}catch(NullPointerException e){ 
				throw e;
			}finally{
				// Reset even on timeout or interrupt, so releaseConnection goes back to closing
				// surplus connections.
				_WaitRoom = false;		
			}
			synchronized(this){ _ConnectCount++; }	//返却(releaseConnection)と同じロックで数える
			return (Connection)_ConnectionPool.pop();
		}
	}
	
	/**
	 * JRServlet終了処理。プール中の全コネクションを閉じる。
	 * @throws ServletException
	 */
	public void releaseAll() throws ServletException{
		log.info("db connect release");
		if(_ConnectionPool == null)return;
		// Only pooled connections are closed here; any still lent out are left open.
		Enumeration allConnections = _ConnectionPool.elements();
		while (allConnections.hasMoreElements()) {
			Connection con = (Connection) allConnections.nextElement();
			try {
				if (con != null && !con.isClosed()){
					con.close();
				}
			} catch (SQLException e) {
				log.error("Can't close connection pool", e);
			}
		}
		_ConnectionPool.removeAllElements();
		// Clearing the singleton lets the next getInstance build a fresh pool from whatever
		// configuration it is given.
		_MyInstance = null;
    }

	private Connection newConnection() throws SQLException{
		Connection con = null;
		
		try {
			// Loading the driver class by name lets it register with DriverManager before the
			// connection request.
			Class.forName(_DesignConfig.getDrivers());  // ★日本語で書かないこと★
			con = DriverManager.getConnection(_DesignConfig.getUrl(), _DesignConfig.getUser(), _DesignConfig.getPassword()); 
		} catch (ClassNotFoundException e) {
			log.error("Can't create a new connection for " + _DesignConfig.getUrl(), e);
			// A missing driver class is reported as SQLException naming the class, so callers
			// handle a single exception type.
			throw new SQLException("ClassNotFoundException clss="+_DesignConfig.getDrivers());
		}
		catch (SQLException se){
			log.error("Can't create a new connection for " + _DesignConfig.getUrl(), se);
			throw se;
		}
		return con;
	}
		

}
