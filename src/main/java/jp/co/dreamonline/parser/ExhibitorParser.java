/*
 * Requests the update file list for one society by adding a society parameter to the date query
 * and handing it to SQLParser.request. The listener receives the same list and error code that
 * SQLParser gives. The last result stays in a static field until releaseData clears it.
 */
package jp.co.dreamonline.parser;

import android.content.Context;

import java.util.ArrayList;

import jp.co.dreamonline.endoscopic.society.database.SQLUpdateData;

/**
 * 出展者版の更新ファイル一覧の取得 (UPDATE_URL?date=最終ダウンロード日時&amp;society=学会ID)
 */
public class ExhibitorParser {

	public interface NewUserIDParserListenerExhibitor {
		void onFinishParse(ArrayList<SQLUpdateData> resultData, int errorCode);
	}

	/** 取得結果 */
	private static ArrayList<SQLUpdateData> mData = null;

	/**
	 * updateDate and societyId are appended without URL encoding, so they must already be valid in
	 * a query, such as digits.
	 */
	public static void getData(final NewUserIDParserListenerExhibitor listener, Context context, String updateDate, String societyId) {
		SQLParser.request(context, "?date=" + updateDate + "&society=" + societyId, new SQLParser.NewUserIDParserListenerSQL() {
			@Override
			public void onFinishParse(ArrayList<SQLUpdateData> resultData, int errorCode) {
				mData = resultData;
				listener.onFinishParse(mData, errorCode);
			}
		});
	}

	public static void releaseData() {
		mData = null;
	}
}
