/*
 * Verifies a society's downloaded SQL file by comparing its length with the size kept in settings,
 * and deletes the file when they differ.
 */
package jp.co.dreamonline.endoscopic.society.logic;

import android.app.Activity;

import java.io.File;

/**
 * ダウンロードしたデータの確認
 */
public class LibraryManager {

	/**
	 * 学会のSQLファイルが保持したサイズどおりか確認し、違えば削除する
	 * @return ファイルが揃っていれば true
	 */
	public static boolean isFilterCheck(Activity activity, int societyId) {
		File file = new File(FileManager.getSocietyDownloadDirName(activity) + societyId + "_ConferenceDB.sql");
		// The stored default of -1 never equals a file length, so with no saved size the file is
		// deleted.
		if (file.exists() && file.length() == SettingManager.getSqlFileSize(societyId, activity)) {
			return true;
		}
		FileManager.deleteSqlFile(societyId, activity, activity);
		return false;
	}
}
