/*
 * Asks the user in a dialog whether to show sessions for a room, then opens
 * SearchSubListExpandAnimeActivity or closes. The title is filled from a language-specific
 * template with the room number and room name extras. Open passes search type 7 and the room id as
 * a decimal string under INTENT_SEARCH_ROOMNO, while Cancel, Back, cancelling and dismissing all
 * finish this activity.
 */
package jp.co.draderel.jsicm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import jp.co.dreamonline.endoscopic.society.logic.LanguageManager;

public class TransparentActivity extends Activity
{

	public static final String INTENT_SEARCH_TYPE = "INTENT_SEARCH_TYPE";
	public static final String INTENT_SEARCH_ROOMID = "INTENT_SEARCH_ROOMID";
	public static final String INTENT_SEARCH_ROOMNAME = "INTENT_SEARCH_ROOMNAME";
	public static final String INTENT_SEARCH_ROOMNO = "INTENT_SEARCH_ROOMNO";

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// Both templates take two %s arguments, filled in order with the room number and room name
		// extras.
		String SearchSessionsMsg = "[%s %s] \u3067\u884c\u308f\u308c\u3066\u3044\u308b\u30bb\u30c3\u30b7\u30e7\u30f3\u3092\u8868\u793a\u3057\u307e\u3059\u304b\uff1f";
		String SearchSessionsMsg_En = "Shall I display the Ongoing Session in [%s %s] ";
		
        super.onCreate(savedInstanceState);
        
        int Language = LanguageManager.getLanguage( getApplicationContext() );
        String message="";
        // Language 0 gets the first template; every other value gets the English one.
        switch(Language) {
        case 0:
			message = SearchSessionsMsg;
			break;
		default:
			message = SearchSessionsMsg_En;
			break;
        }
        
        final Intent intent = this.getIntent();
        // The room id defaults to 0 and is what gets sent on, not the INTENT_SEARCH_ROOMNO extra
        // received here.
        int SearchRoom = intent.getIntExtra(INTENT_SEARCH_ROOMID,0);
        String Roomno = intent.getStringExtra(INTENT_SEARCH_ROOMNO);
        String Roomname = intent.getStringExtra(INTENT_SEARCH_ROOMNAME);
        
        
        AlertDialog dialog = new AlertDialog.Builder(TransparentActivity.this)
    	.setTitle(String.format(message,Roomno,Roomname))
    	.setPositiveButton("Open", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent nextintent = new Intent(TransparentActivity.this, SearchSubListExpandAnimeActivity.class);
				nextintent.putExtra(INTENT_SEARCH_TYPE,7);
	   			// The id is sent under the ROOMNO key as a decimal string, so id 15 becomes "15".
	   			nextintent.putExtra(INTENT_SEARCH_ROOMNO,String.format("%d",SearchRoom));
	   			// Dismissing also runs the dismiss listener, which calls finish again; finishing
	   			// before startActivity still lets the next activity start.
	   			dialog.dismiss();
	   			TransparentActivity.this.finish();
    			startActivity(nextintent);
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				TransparentActivity.this.finish();
			}
		})
		.setOnKeyListener( new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if( keyCode == KeyEvent.KEYCODE_BACK)
				{
					dialog.cancel();
					TransparentActivity.this.finish();
				}
				// Returning false lets the dialog's own Back handling run after this cancel and
				// finish.
				return false;
			}
		})
		.setCancelable(true)
		.create();
        dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(final DialogInterface dialog) {
				dialog.cancel();
				TransparentActivity.this.finish();				
			}
		});
        // Every way the dialog can close ends in finish, so this activity does not remain once its
        // dialog is gone.
        dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(final DialogInterface dialog) {
				dialog.cancel();
				TransparentActivity.this.finish();				
			}
		});
        dialog.show();
    }
}
