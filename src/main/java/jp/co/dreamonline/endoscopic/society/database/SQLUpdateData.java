package jp.co.dreamonline.endoscopic.society.database;

/**
 * 更新ファイル一覧の1件
 */
public class SQLUpdateData {
	/** ファイルのURL */
	public String mURL;
	/** ファイルサイズ(バイト) */
	public int size;
}
