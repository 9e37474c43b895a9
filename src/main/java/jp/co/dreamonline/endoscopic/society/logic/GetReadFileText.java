/*
 * Checks for and reads text files in the download folder, resolving a bare file name against
 * FileManager's folder.
 */
package jp.co.dreamonline.endoscopic.society.logic;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * ダウンロードフォルダのテキストファイル読み込み
 */
public class GetReadFileText {

	public static boolean isFileExists(String fileName, Context context) {
		return new File(FileManager.getSocietyDownloadDirName(context) + fileName).exists();
	}

	/**
	 * @return ファイルの1行目(前後の空白を除く)、読めなければ ""
	 */
	public static String getFileText(String fileName, Context context) {
		try (BufferedReader reader = new BufferedReader(
				new FileReader(FileManager.getSocietyDownloadDirName(context) + fileName))) {
			String line = reader.readLine();
			// An empty file makes readLine give null and so ""; a missing file throws
			// FileNotFoundException, an IOException, and also gives "".
			return line == null ? "" : line.trim();
		} catch (IOException e) {
			return "";
		}
	}
}
