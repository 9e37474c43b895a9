/*
 * Shows a society's full-page image for about two seconds and then closes itself. onCreate clears
 * the isFullPage preference, reads the image file name from "<society>_fullpage.txt" or its
 * English variant, prefers a ___2x version when one exists in the app's databases directory, and
 * decodes the file into the ImageView. It then starts WaitTask, whose onPostExecute finishes the
 * activity reached through the static mContext.
 */
package jp.co.draderel.jsicm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.dreamonline.android.customui.DOLActivity;
import jp.co.dreamonline.endoscopic.society.logic.GetReadFileText;
import jp.co.dreamonline.endoscopic.society.logic.LanguageManager;
import jp.co.dreamonline.endoscopic.society.logic.SettingManager;

public class TopImageActivity extends DOLActivity {
	/**
	 * Both fields are static so that the static WaitTask can reach the activity; each new onCreate
	 * overwrites them.
	 */
	private static WaitTask 	mTask 	= null;
	static Context mContext = null;
	/**
	 * 画面生成
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		//フルページのファイルを表示
		SharedPreferences pref = getSharedPreferences("PREFERENCES_FILE", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("isFullPage",false);
		editor.commit();

		setContentView(R.layout.topimage);

		mContext = this;
		//	ImageView取得
		ImageView imageview	= findViewById(R.id.ImageViewTop);
		String fileFormat = (LanguageManager.getLanguage( getBaseContext() ) == 0)? "fullpage.txt" : "en_fullpage.txt";
		File file 			= null;
		String societyNo = String.format("%d", SettingManager.getSelectSocietyNo(this));
		String fileName = societyNo + "_" + fileFormat;
		String imageName = GetReadFileText.getFileText(fileName,getApplicationContext());
		// For language 1 the image name gets an "en_" prefix: society 3 with image "top.png"
		// becomes "3_en_top.png".
		fileName = societyNo + "_" + ((LanguageManager.getLanguage( getBaseContext() ) == 1)?"en_"+ imageName :imageName);

		
		String strDirName 	= "/data/data/" +
				getApplicationContext().getPackageName() + "/databases/";
		// The pattern adds "___2x" before every dot, so "3_top.png" becomes "3_top___2x.png"; a
		// name with two dots gets it twice.
		if( new File(strDirName+fileName.replaceAll("\\.", "___2x\\.")).exists() )
		{
			fileName = fileName.replaceAll("\\.", "___2x\\.");
		}
		
		file = new File(strDirName+fileName);
		

		
		FileInputStream fis = null;
	    try {
	        fis = new FileInputStream(file);
	    } 
	    catch (FileNotFoundException e) {
	        // A missing file is only logged, leaving fis null for the decode below.
	        e.printStackTrace();
	    }
		
		//	画像を読み込み
		Bitmap bmp 			= BitmapFactory.decodeStream( fis );
		if( fis != null ) {
			try {
				fis.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		imageview.setImageBitmap(bmp);

		//	非同期タスク開始
		mTask = new WaitTask();
		mTask.execute("");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event ){
		switch(keyCode)
		{
		//	バック
		case KeyEvent.KEYCODE_BACK:
			// Returning false without calling super means the default Back handling never starts;
			// WaitTask closes the screen.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sleeps 2000 ms off the UI thread, then finishes the activity held in mContext.
	 */
	public static class WaitTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// UIタスクで実行しないもの
			try { Thread.sleep(2000); } catch(InterruptedException e) {}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// UIタスク終了後に実行したいもの
			((Activity)mContext).finish();
		}
	}


}
