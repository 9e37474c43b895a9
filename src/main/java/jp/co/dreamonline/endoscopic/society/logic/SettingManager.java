/*
 * Keeps the selected society and per-society download state in one private SharedPreferences file,
 * with keys suffixed by the society ID, such as "UPDATE_DATE_3". Each setter uses commit, which
 * writes before returning, so the next getter sees the new value.
 */
package jp.co.dreamonline.endoscopic.society.logic;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 設定の保持 (SharedPreferences "PREFERENCES_FILE")
 */
public class SettingManager {

	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences("PREFERENCES_FILE", Context.MODE_PRIVATE);
	}

	public static int getSelectSocietyNo(Context context) {
		// Gives 0 when no society has been selected yet.
		return getPref(context).getInt("SELECT_SOCIETY_NO", 0);
	}

	public static void setSelectSocietyNo(int societyId, Context context) {
		getPref(context).edit().putInt("SELECT_SOCIETY_NO", societyId).commit();
	}

	/**
	 * @return 最終ダウンロード日時(エポックミリ秒の10進文字列)、未ダウンロードは ""
	 */
	public static String getUpdateDates(int societyId, Context context) {
		// The "" default also comes back after setInformationFast(id, false) removes the key.
		return getPref(context).getString("UPDATE_DATE_" + societyId, "");
	}

	/**
	 * ダウンロード完了の記録: true で現在日時を保持、false で消去
	 */
	public static void setInformationFast(int societyId, boolean isFinished, Context context) {
		SharedPreferences.Editor editor = getPref(context).edit();
		if (isFinished) {
			// The current time is stored as decimal epoch milliseconds, e.g. "1700000000000".
			editor.putString("UPDATE_DATE_" + societyId, String.valueOf(System.currentTimeMillis()));
		} else {
			editor.remove("UPDATE_DATE_" + societyId);
		}
		editor.commit();
	}

	public static int getSqlFileSize(int societyId, Context context) {
		// Gives -1 when no size was saved, a value no real file length can match.
		return getPref(context).getInt("SQL_FILE_SIZE_" + societyId, -1);
	}

	public static void setSqlFileSize(int size, int societyId, Context context) {
		getPref(context).edit().putInt("SQL_FILE_SIZE_" + societyId, size).commit();
	}
}
