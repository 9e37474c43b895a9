/*
 * Downloads updated data files for one society, given by an int extra, and reports the outcome to
 * the caller through the activity result. On API 23 to 32 with writable external storage it first
 * asks for write-storage permission; a grant starts the download and a denial finishes with
 * RESULT_CODE_NO_STORAGE_AUTH. startDownload asks ExhibitorParser or SQLParser, chosen by the
 * exhibitor_flag boolean resource, for the files changed since the stored update date, and the
 * parser listener passes that list to setTaskDownload. setTaskDownload totals the sizes, opens a
 * progress dialog and runs a DownloadTaskArray. The task's progress listener adds to
 * mTotalFileSize against mAllFileSize to move the bar, and its completion or error listener tears
 * the task down, shows a toast and finishes, launching TopImageActivity when a full-page text file
 * exists.
 */
package jp.co.draderel.jsicm;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import jp.co.dreamonline.android.net.util.DownloadTaskArray;
import jp.co.dreamonline.endoscopic.society.database.SQLUpdateData;
import jp.co.dreamonline.endoscopic.society.logic.FileManager;
import jp.co.dreamonline.endoscopic.society.logic.GetReadFileText;
import jp.co.dreamonline.endoscopic.society.logic.LanguageManager;
import jp.co.dreamonline.endoscopic.society.logic.LibraryManager;
import jp.co.dreamonline.endoscopic.society.logic.SettingManager;
import jp.co.dreamonline.endoscopic.society.logic.StorageManager;
import jp.co.dreamonline.parser.ExhibitorParser;
import jp.co.dreamonline.parser.SQLParser;

/**
 * ダウンロード中表示画面
 */
public class TopDownloadActivity extends FragmentActivity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * with any other code are ignored there.
     */
    final private int REQUEST_PERMISSION = 1000;

	//ダウンロードインターフェース
	DownloadTaskArray mTaskDownload = null;
	
	/**
	 * Key of the int extra naming the society to download; a caller that omits it gets society 0.
	 */
	public final static String DOWNLOAD_TARGET_SOCIETY_ID	= "DOWNLOAD_TARGET_SOCIETY_ID";
	
	//SQL情報を取得時のリスナ	
	private SQLParser.NewUserIDParserListenerSQL 		mSQLDownloadListner 	= null;		// ＳＱＬ取得リスナー
	/**
	 * Only one of these two listeners is built per startDownload call, depending on
	 * exhibitor_flag, and both forward to setTaskDownload.
	 */
	private ExhibitorParser.NewUserIDParserListenerExhibitor 	mExhibitorDownloadListner 	= null;		// ＳＱＬ取得リスナー
	
	/** 全ファイルサイズ */
	private int mAllFileSize 	= 0;
	
	/** 現在のファイルサイズ */
	private double mTotalFileSize 	= 0;
	
	/** ダウンロード実行結果コード */
	public final static int RESULT_CODE_DOWNLOAD_ERROR = 4;

    /** 外部ストレージがアクセス不可能 */
    public final static int RESULT_CODE_NO_STORAGE_AUTH = 5;
	
	
	/**
	 * プログレスダイアログ
	 */
	private ProgressDialog progressDialog = null;

	/**ダウンロードしている学会id**/
	private int mDownloadTargetSocietyID = 0;

	/**
	 * 画面生成
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		if( LanguageManager.getLanguage( getBaseContext() ) == 0) {
			setContentView(R.layout.download);
		}else{
			setContentView(R.layout.download);
		}
		
		// 渡されたデータを保持
		Intent intent 		= getIntent();
		// The id keys the stored update date, the stored SQL size, the SQL file deleted on error
		// and the full-page file name checked on completion.
		mDownloadTargetSocietyID 	= intent.getIntExtra(DOWNLOAD_TARGET_SOCIETY_ID, 0);
		// The full-page screen shows the selected society: the one downloaded here.
		SettingManager.setSelectSocietyNo(mDownloadTargetSocietyID, this);

        // Permission is requested only on API levels 23 to 32 and only when external storage is
        // writable; in every other case, including API 33 and above, the download starts at once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && StorageManager.isExternalStorageWritable()&&Build.VERSION.SDK_INT <= 32) {
            //API23以降
            requestStoragePermission();
        }else{
            startDownload();
        }

	}

    /**
     * 許可を求めるダイアログを表示する
     */
    private void requestStoragePermission() {
        // すでに許可されているか確認
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // 以前に1度拒否されている場合
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION);
        } else {
            // 今までに拒否られてない場合か、禁止にされている場合
            // ユーザに許可を求めるダイアログを表示する
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION);

        }
    }


	/**
	 * 更新データの取得開始
	 */
	public void startDownload(){
		// アップデート日時(最終ダウンロード日取得)
		String UpdateDate 	= SettingManager.getUpdateDates( mDownloadTargetSocietyID, TopDownloadActivity.this );
			// The same flag is checked again in setTaskDownload so that the parser used here is
			// the one released there; releasing first drops data left by an earlier run.
			if(getResources().getBoolean(R.bool.exhibitor_flag)) {
				ExhibitorParser.releaseData();
				if (mExhibitorDownloadListner != null) {
					mExhibitorDownloadListner = null;
				}
				// Must run before getData, which receives the listener field; the exhibitor
				// request also gets the society id as a string, while SQLParser.getData gets only
				// the update date.
				createParserListenerExhibitor();
				ExhibitorParser.getData(mExhibitorDownloadListner, this.getApplicationContext(), UpdateDate, String.valueOf(mDownloadTargetSocietyID));
			} else {
				SQLParser.releaseData();
				if (mSQLDownloadListner != null) {
					mSQLDownloadListner = null;
				}
				createParserListenerSQL();
				SQLParser.getData(mSQLDownloadListner, this.getApplicationContext(), UpdateDate);

			}
	}

	/**
	 * エラー発生時のイベント
	 */
	DownloadTaskArray.OnErrorEventListener mErrorListener
	                           	= new DownloadTaskArray.OnErrorEventListener() {
		// Only the toast is posted to the UI thread; the teardown after it runs straight away in
		// this callback without waiting for the toast.
		@Override
		public void onError(final int nErrorCode) {
			/**
			 * エラーが発生した場合
			 */
			TopDownloadActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String strError 	= "";		// エラーメッセージ
					String strErrorTitle = "";
					int Language = LanguageManager.getLanguage(getApplicationContext());
					// エラーコードに応じたエラーメッセージの設定
					switch (nErrorCode) {
					// Codes 2 and 4 share the download-error text, 1 is cancel, 3 is a plain
					// network error and 5 a URL error; each uses its _EN string when the language
					// is not 0.
					case 1:
						if( Language == 0) {
							strErrorTitle = getString(R.string.NETWORK_CANCEL);
						}else{
							strErrorTitle = getString(R.string.NETWORK_CANCEL_EN);
						}
						break;
					case 2:
						if( Language == 0) {
							strErrorTitle = getString(R.string.NETWORK_ERR_DONWLOAD);
						}else{
							strErrorTitle = getString(R.string.NETWORK_ERR_DONWLOAD_EN);
						}
						break;
					case 3:
						if( Language == 0) {
							strErrorTitle = getString(R.string.NETWORK_ERR);
						}else{
							strErrorTitle = getString(R.string.NETWORK_ERR_EN);
						}
						break;
					case 4:
						if( Language == 0) {
							strErrorTitle = getString(R.string.NETWORK_ERR_DONWLOAD);
						}else{
							strErrorTitle = getString(R.string.NETWORK_ERR_DONWLOAD_EN);
						}
						break;
					case 5:
						if( Language == 0) {
							strErrorTitle = getString(R.string.NETWORK_ERR_URL);
						}else{
							strErrorTitle = getString(R.string.NETWORK_ERR_URL_EN);
						}
						break;
					default:
						// Any other code leaves the title as the empty strError, so the toast has
						// no text.
						strErrorTitle = strError;
						break;
					}

					Toast.makeText( getApplicationContext(), strErrorTitle, Toast.LENGTH_SHORT ).show();
				}
			});

			// ダウンロード処理を中断する
			mTaskDownload.setOnErrorEventListener(null);
			// Clearing both listeners and nulling mTaskDownload undoes the registration made in
			// setTaskDownload.
			mTaskDownload.setOnProgressChangedEventListener(null);
			mTaskDownload  = null;
			if( progressDialog!=null){
				progressDialog.dismiss();
			}
			// This society's SQL file is deleted before the caller receives
			// RESULT_CODE_DOWNLOAD_ERROR (4).
			FileManager.deleteSqlFile(mDownloadTargetSocietyID,TopDownloadActivity.this, getApplicationContext() );
            setResult(RESULT_CODE_DOWNLOAD_ERROR);
			finish();
		}
	};
	
	/**
	 * ファイルのダウンロード経過のイベント
	 */
	DownloadTaskArray.OnProgressChangedEventListener mProgressListener
	                           	= new DownloadTaskArray.OnProgressChangedEventListener() {
		@Override
		public void onProgressChanged( final double dValue) {
			/** 経過イベント */
			TopDownloadActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Each event adds dValue to a running total; with mAllFileSize 1000 and two
					// events of 250, the total 500 gives (500/1000)*100 = 50. Because
					// mTotalFileSize is a double, the division is in floating point even though
					// mAllFileSize is an int.
					mTotalFileSize	+=dValue;
					// progressDialog must exist here; setTaskDownload creates it before it
					// registers this listener and starts the task.
					progressDialog.setProgress((int)((mTotalFileSize/mAllFileSize)*100));
				}
			});
		}

		@Override
		public void onCompleted() {
			/** ダウンロード完了時のイベント */
			TopDownloadActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int Language = LanguageManager.getLanguage(getApplicationContext());
					
					// ダウンロード処理を中断する
					mTaskDownload.setOnErrorEventListener(null);
					mTaskDownload.setOnProgressChangedEventListener(null);
					// mTaskDownload must be null before closeDialog below, which dismisses the
					// dialog and shows the finish toast only in that case.
					mTaskDownload  = null;
					// setTaskDownload already released whichever parser was used once the task had
					// started.
					SQLParser.releaseData();
					
					// ダイアログクローズ処理
					closeDialog();

					SharedPreferences pref = TopDownloadActivity.this.getSharedPreferences("PREFERENCES_FILE", MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					
					// commit writes the preference synchronously, before the activity finishes.
					editor.putBoolean("NEED_UPDATE", false);
					editor.commit();
					
					// 設定保持
					SettingManager.setInformationFast(mDownloadTargetSocietyID, true, TopDownloadActivity.this);

					// Flagの一括削除
					mAllFileSize 	= 0;
					mTotalFileSize 	= 0;
					
					// For society 12 with a language other than 0 this checks
					// "12_en_fullpage.txt"; TopImageActivity reads the same name through the
					// society selected in onCreate.
					String fullpageFileName = (LanguageManager.getLanguage( getBaseContext() ) == 0)? "fullpage.txt"	: "en_fullpage.txt";
					
					// 専用ページがなければ無効とする
					if(GetReadFileText.isFileExists(mDownloadTargetSocietyID + "_" + fullpageFileName, getApplicationContext()))
					{
						// フルページ画像を表示
						Intent intent 	= new Intent(TopDownloadActivity.this,TopImageActivity.class);
						// The request code is the constant RESULT_CANCELED (0), and this activity
						// finishes right after starting the image screen.
						startActivityForResult(intent, RESULT_CANCELED);
					}

					LibraryManager.isFilterCheck(TopDownloadActivity.this ,mDownloadTargetSocietyID);

                    // The caller receives RESULT_OK when finish takes effect.
                    setResult(RESULT_OK);
					finish();
				}
			});
		}
	};

	/**
	 * 実行
	 */
	@Override
	public void onStart(){
		super.onStart();

		
	}
	
	/**
	 * Stores in mSQLDownloadListner a listener that passes the parser's list and error code to
	 * setTaskDownload; startDownload calls it just before SQLParser.getData.
	 */
	private void createParserListenerSQL()
	{
		mSQLDownloadListner = new SQLParser.NewUserIDParserListenerSQL() {
			@Override
			public void onFinishParse(ArrayList<SQLUpdateData> resultData, int ErrorCode ) {
				setTaskDownload(resultData,ErrorCode);
			}
		};
	}

	/**
	 * Exhibitor counterpart of createParserListenerSQL, feeding the same setTaskDownload.
	 */
	private void createParserListenerExhibitor()
	{
		mExhibitorDownloadListner = new ExhibitorParser.NewUserIDParserListenerExhibitor() {
			@Override
			public void onFinishParse(ArrayList<SQLUpdateData> resultData, int ErrorCode ) {
				setTaskDownload(resultData,ErrorCode);
			}
		};
	}
	
	/**
	 * ErrorCode 0 means parsing succeeded. A null list means nothing to fetch and takes the
	 * completion steps without a progress dialog or the NEED_UPDATE reset. A non-zero ErrorCode
	 * shows a network error and finishes without setting a result.
	 */
	private void setTaskDownload(ArrayList<SQLUpdateData> resultData, int ErrorCode){
		if( ErrorCode == 0 )
		{
			if( resultData!=null )
			{
				
				// プログレスダイアログ作成
				createProgressDialog();
				// One pass records the ConferenceDB.sql size, removes Thumbs.db entries and adds
				// the remaining sizes to mAllFileSize, which the progress listener divides by.
				for( int i=0; i<resultData.size(); i++ ) {
					SQLUpdateData Data 	= resultData.get( i );
					// The last "/" segment is the file name, so ".../files/ConferenceDB.sql"
					// matches; its size is stored before the Thumbs.db check.
					String[] filearray = resultData.get(i).mURL.split("/");
					if(filearray[filearray.length-1].equals("ConferenceDB.sql")) {
						SettingManager.setSqlFileSize(Data.size,mDownloadTargetSocietyID,getApplicationContext());
					}
					
					String strURL 	= Data.mURL;
					// 9 is the length of "Thumbs.db". Entries whose URL ends with it are dropped
					// from the list before the task gets it, and their size is not counted.
					String strEnd 	= strURL.substring( strURL.length() - 9 );
					
					if( strEnd.equals( "Thumbs.db" ) ){
						resultData.remove( i );
						// 削除で詰められた次の要素を飛ばさない
						i--;
						continue;
					}
					// The sum starts from the current value of mAllFileSize; onCompleted is where
					// it is set back to 0.
					mAllFileSize+=Data.size;
				}

				
				// ファイルダウンロードタスクの作成
				String strCacheDir 	= FileManager.getSocietyDownloadDirName( getApplicationContext() );
				
				// Relies on createProgressDialog above, replacing the TITLE_DOWNLOAD_PROGRESS
				// message with the _NOW string.
				changeDialogTitle();
				// The task receives the filtered list, the society download directory and the
				// society id.
				mTaskDownload 	= new DownloadTaskArray( resultData, strCacheDir, getApplicationContext(),mDownloadTargetSocietyID);

				// リスナーの登録
				mTaskDownload.setOnProgressChangedEventListener( mProgressListener );
				// Both listeners are registered before execute, so they are in place from the
				// first event.
				mTaskDownload.setOnErrorEventListener( mErrorListener );

				// ダウンロードの実行
				mTaskDownload.execute();
				// Parser data is released once the task has started, with the same flag check as
				// startDownload.
				if(getResources().getBoolean(R.bool.exhibitor_flag)) {
					ExhibitorParser.releaseData();
				} else {
					SQLParser.releaseData();
				}
			}
			else
			{
				if(getResources().getBoolean(R.bool.exhibitor_flag)) {
					ExhibitorParser.releaseData();
				} else {
					SQLParser.releaseData();
				}
				LibraryManager.isFilterCheck(TopDownloadActivity.this ,mDownloadTargetSocietyID);
				
				String fullpageFileName = (LanguageManager.getLanguage( getBaseContext() ) == 0)? "fullpage.txt"	: "en_fullpage.txt";
				
				if(GetReadFileText.isFileExists(mDownloadTargetSocietyID + "_" + fullpageFileName, getApplicationContext()))
				{
					// フルページ画像を表示
					Intent intent 	= new Intent(TopDownloadActivity.this,TopImageActivity.class);
					startActivityForResult(intent, RESULT_CANCELED);
				}
				
				setResult(RESULT_OK);
				finish();
			}
		}
		else
		{
			// A dialog exists here only if an earlier download in this instance created one.
			if( progressDialog!=null){
				progressDialog.dismiss();
			}
			if(getResources().getBoolean(R.bool.exhibitor_flag)) {
				ExhibitorParser.releaseData();
			} else {
				SQLParser.releaseData();
			}
			int Language = LanguageManager.getLanguage(getBaseContext());
			if( Language == 0) {
				Toast.makeText( getApplicationContext(), getString(R.string.NETWORK_ERR), Toast.LENGTH_SHORT ).show();	
			} else {
				Toast.makeText( getApplicationContext(), getString(R.string.NETWORK_ERR_EN), Toast.LENGTH_SHORT ).show();
			}
			finish();
		}
		
	}
	
	/**
	 * プログレスダイアログの作成
	 */
	private void createProgressDialog() {
		int LanguageTitle = R.string.TITLE_DOWNLOAD_PROGRESS;
		String strTitle = "";
		int Language = LanguageManager.getLanguage(getApplicationContext());
		if( Language == 0) {
			LanguageTitle = R.string.TITLE_DOWNLOAD_PROGRESS;
		}else{
			LanguageTitle = R.string.TITLE_DOWNLOAD_PROGRESS_EN;
		}
		strTitle 	= getString( LanguageTitle );	
		
		// Any earlier dialog is dismissed before the field is replaced, so at most one is showing.
		if( progressDialog!=null ) {
			progressDialog.dismiss();
		}

		progressDialog = new ProgressDialog(TopDownloadActivity.this);
		progressDialog.setMessage(strTitle);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		// The range 0 to 100 matches the percentage the progress listener computes.
		progressDialog.setMax(100);
		progressDialog.incrementProgressBy(0);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// With setCancelable(false), consuming Back and Search keeps the dialog
						// open for the whole download; every other key is passed on.
						if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH)
						{
							return true;
						}
						return false;
					}
				}
		);
		progressDialog.show();
	}
	
	/**
	 * 変更内容ダイアログの表記を変更
	 */
	private void changeDialogTitle() {
		String strTitle = "";
		int LanguageTitle = R.string.TITLE_DOWNLOAD_PROGRESS_NOW; 
				
		int Language = LanguageManager.getLanguage(getApplicationContext());
		if( Language == 0) {
			LanguageTitle = R.string.TITLE_DOWNLOAD_PROGRESS_NOW;
		}else{
			LanguageTitle = R.string.TITLE_DOWNLOAD_PROGRESS_NOW_EN;
		}
		strTitle 	= getString( LanguageTitle );
		// Requires createProgressDialog to have run, since progressDialog is used without a null
		// check.
		progressDialog.setMessage(strTitle);
	}
	
	
	/**
	 * ダイアログのクローズ時
	 */
	public void closeDialog()
	{
		// Nothing happens while a task is still set; onCompleted nulls mTaskDownload first, so the
		// dismiss and finish toast run there.
		if( mTaskDownload==null ) {
			progressDialog.dismiss();
			progressDialog = null;
			int Language = LanguageManager.getLanguage(getApplicationContext());
			if( Language == 0) {
				Toast.makeText( getApplicationContext(), getString(R.string.TITLE_DOWNLOAD_FINISH), Toast.LENGTH_SHORT ).show();
			
			}else{
				Toast.makeText( getApplicationContext(), getString(R.string.TITLE_DOWNLOAD_FINISH_EN), Toast.LENGTH_SHORT ).show();
			}
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION) {
            // An empty grantResults array counts as a denial and finishes with
            // RESULT_CODE_NO_STORAGE_AUTH (5).
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload();
            }else{
                setResult(RESULT_CODE_NO_STORAGE_AUTH);
                finish();

            }
        }
    }
}
