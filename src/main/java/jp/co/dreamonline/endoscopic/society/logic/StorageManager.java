/*
 * Reports whether external storage is mounted read-write; a read-only mount gives false.
 */
package jp.co.dreamonline.endoscopic.society.logic;

import android.os.Environment;

/**
 * 外部ストレージの状態
 */
public class StorageManager {
	public static boolean isExternalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
