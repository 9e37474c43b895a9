/*
 * Downloads each entry of an update file list in turn on a background thread, saving it in one
 * folder under the society ID prefix, and reports back on the UI thread through two optional
 * listeners. doInBackground stops at the first failure and returns its error code. Each chunk it
 * reads is published as a byte count, which onProgressUpdate passes on. onPostExecute then calls
 * onCompleted for code 0 and onError for any other code.
 */
package jp.co.dreamonline.android.net.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import jp.co.dreamonline.endoscopic.society.database.SQLUpdateData;

/**
 * 一覧のファイルを順にダウンロードし "<societyId>_<URLの最後の要素>" として保存する
 * エラーコード: 2 受信・書き込み失敗、3 接続失敗・200以外の応答、5 URL不正
 */
public class DownloadTaskArray extends AsyncTask<Void, Double, Integer> {

	public interface OnProgressChangedEventListener {
		void onProgressChanged(double dValue);
		void onCompleted();
	}

	public interface OnErrorEventListener {
		void onError(int nErrorCode);
	}

	private final ArrayList<SQLUpdateData> mList;
	private final String mDir;
	private final int mSocietyId;
	private OnProgressChangedEventListener mProgressListener = null;
	private OnErrorEventListener mErrorListener = null;

	/**
	 * dir is joined to the society ID by plain string concatenation, so it must end with a
	 * separator; for example "/x/" and 3 give "/x/3_top.png".
	 */
	public DownloadTaskArray(ArrayList<SQLUpdateData> list, String dir, Context context, int societyId) {
		mList = list;
		mDir = dir;
		mSocietyId = societyId;
	}

	public void setOnProgressChangedEventListener(OnProgressChangedEventListener listener) {
		mProgressListener = listener;
	}

	public void setOnErrorEventListener(OnErrorEventListener listener) {
		mErrorListener = listener;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// If the folder cannot be made, opening the output file below fails and the task returns
		// 2.
		new File(mDir).mkdirs();
		for (SQLUpdateData data : mList) {
			HttpURLConnection con;
			try {
				con = (HttpURLConnection) new URL(data.mURL).openConnection();
				// Any status other than 200, such as a 404 for a missing file, ends the whole task
				// with 3; files already saved earlier in the loop stay on disk.
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return 3;
				}
			} catch (MalformedURLException e) {
				return 5;
			} catch (IOException e) {
				return 3;
			}
			String name = data.mURL.substring(data.mURL.lastIndexOf('/') + 1);
			try (InputStream is = con.getInputStream();
					OutputStream os = new FileOutputStream(mDir + mSocietyId + "_" + name)) {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
					// Publishes only the size of this chunk, not a running total, so a listener
					// must add the values up itself.
					publishProgress((double) len);
				}
			} catch (IOException e) {
				return 2;
			}
		}
		return 0;
	}

	@Override
	protected void onProgressUpdate(Double... values) {
		if (mProgressListener != null) {
			mProgressListener.onProgressChanged(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Integer code) {
		// 0 is returned only after every file in the list has been written.
		if (code == 0) {
			if (mProgressListener != null) {
				mProgressListener.onCompleted();
			}
		} else if (mErrorListener != null) {
			mErrorListener.onError(code);
		}
	}
}
