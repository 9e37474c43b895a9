/*
 * Maps the device locale to a language index: only "ja" gives 0, and any other language gives 1.
 */
package jp.co.dreamonline.endoscopic.society.logic;

import android.content.Context;

/**
 * 表示言語の判定
 */
public class LanguageManager {
	/**
	 * @return 0: 日本語, 1: 英語
	 */
	public static int getLanguage(Context context) {
		String lang = context.getResources().getConfiguration().locale.getLanguage();
		return lang.equals("ja") ? 0 : 1;
	}
}
