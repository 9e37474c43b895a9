package jp.co.dreamonline.android.customui;

import android.app.Activity;

/**
 * 共通のActivity基底クラス
 */
public class DOLActivity extends Activity {
}
