/*
 * Builds paths in the app's private databases folder, where downloaded society files are kept
 * under a "<societyId>_" prefix.
 */
package jp.co.dreamonline.endoscopic.society.logic;

import android.app.Activity;
import android.content.Context;

import java.io.File;

/**
 * ダウンロードファイルの管理
 */
public class FileManager {

	/**
	 * @return ダウンロードフォルダ "/data/data/<package>/databases/"
	 */
	public static String getSocietyDownloadDirName(Context context) {
		return "/data/data/" + context.getPackageName() + "/databases/";
	}

	/**
	 * 学会のSQLファイル "<societyId>_ConferenceDB.sql" を削除
	 */
	public static void deleteSqlFile(int societyId, Activity activity, Context context) {
		// For society 3 this removes "3_ConferenceDB.sql" from that folder; a file that is not
		// there is passed over without error.
		new File(getSocietyDownloadDirName(context) + societyId + "_ConferenceDB.sql").delete();
	}
}
