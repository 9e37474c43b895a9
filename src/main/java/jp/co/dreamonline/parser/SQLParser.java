/*
 * Fetches the update file list from the configured update URL with an AsyncTask and parses each
 * file element into a SQLUpdateData holding its size and URL. getData and ExhibitorParser both go
 * through request, and the two calls differ only in the query they append. Results reach the
 * listener on the UI thread. getData keeps the last result in a static field until releaseData.
 */
package jp.co.dreamonline.parser;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import jp.co.draderel.jsicm.R;
import jp.co.dreamonline.endoscopic.society.database.SQLUpdateData;

/**
 * 更新ファイル一覧の取得 (UPDATE_URL?date=最終ダウンロード日時)
 * 応答: &lt;files&gt;&lt;file size="バイト数"&gt;URL&lt;/file&gt;...&lt;/files&gt;
 */
public class SQLParser {

	public interface NewUserIDParserListenerSQL {
		void onFinishParse(ArrayList<SQLUpdateData> resultData, int errorCode);
	}

	/** 取得結果 */
	private static ArrayList<SQLUpdateData> mData = null;

	public static void getData(final NewUserIDParserListenerSQL listener, Context context, String updateDate) {
		request(context, "?date=" + updateDate, new NewUserIDParserListenerSQL() {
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

	/**
	 * 一覧をバックグラウンドで取得・解析し、UIスレッドで結果を返す
	 * 成功: (一覧, 0)、空: (null, 0)、通信・解析エラー: (null, 1)
	 */
	static void request(Context context, String query, final NewUserIDParserListenerSQL listener) {
		// query must begin with "?" because it is appended straight onto the resource string.
		final String strURL = context.getString(R.string.UPDATE_URL) + query;
		new AsyncTask<Void, Void, ArrayList<SQLUpdateData>>() {
			@Override
			protected ArrayList<SQLUpdateData> doInBackground(Void... params) {
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(strURL).openConnection();
					try (InputStream is = con.getInputStream()) {
						XmlPullParser parser = Xml.newPullParser();
						parser.setInput(is, "UTF-8");
						ArrayList<SQLUpdateData> list = new ArrayList<SQLUpdateData>();
						// Walks every parser event to the end of the document, so file elements
						// are picked up at any depth.
						while (parser.next() != XmlPullParser.END_DOCUMENT) {
							if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("file")) {
								SQLUpdateData data = new SQLUpdateData();
								// A missing or non-numeric size attribute throws, which fails the
								// whole list with code 1 rather than skipping that entry.
								data.size = Integer.parseInt(parser.getAttributeValue(null, "size"));
								// nextText leaves the parser on the element's end tag, so the loop
								// resumes after this file.
								data.mURL = parser.nextText().trim();
								list.add(data);
							}
						}
						return list;
					}
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(ArrayList<SQLUpdateData> list) {
				if (list == null) {
					listener.onFinishParse(null, 1);
				} else {
					// An empty list is reported as null with code 0, so a caller can tell "nothing
					// to update" apart from an error only by the code.
					listener.onFinishParse(list.isEmpty() ? null : list, 0);
				}
			}
		}.execute();
	}
}
