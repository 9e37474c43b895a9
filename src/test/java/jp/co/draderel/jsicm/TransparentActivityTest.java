/*
 * Checks that TransparentActivity asks, in the device language, whether to show the sessions of a
 * room, opens the session list for that room on confirm, and only closes on cancel. Either way the
 * activity finishes.
 */
package jp.co.draderel.jsicm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TransparentActivityTest {

	/**
	 * Room ID 12, number "A" and name "Hall" are kept distinct, so the assertions show which value
	 * lands where.
	 */
	private TransparentActivity start() {
		Intent intent = new Intent()
				.putExtra(TransparentActivity.INTENT_SEARCH_ROOMID, 12)
				.putExtra(TransparentActivity.INTENT_SEARCH_ROOMNO, "A")
				.putExtra(TransparentActivity.INTENT_SEARCH_ROOMNAME, "Hall");
		return Robolectric.buildActivity(TransparentActivity.class, intent).setup().get();
	}

	private static AlertDialog dialog() {
		// Gives the dialog most recently shown, here the one the activity opened in onCreate.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void openStartsTheRoomsSessionList() {
		TransparentActivity activity = start();
		// The title puts the room number and name in brackets as "[A Hall]"; the English text ends
		// with a space.
		assertEquals("Shall I display the Ongoing Session in [A Hall] ", shadowOf(dialog()).getTitle().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posts to the main thread before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SearchSubListExpandAnimeActivity.class.getName(), next.getComponent().getClassName());
		// Search type 7 is passed on as is.
		assertEquals(7, next.getIntExtra(TransparentActivity.INTENT_SEARCH_TYPE, 0));
		// The room ID, not the room number "A", travels under the ROOMNO key as the string "12".
		assertEquals("12", next.getStringExtra(TransparentActivity.INTENT_SEARCH_ROOMNO));
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "ja")
	public void cancelClosesWithoutStartingAnything() {
		TransparentActivity activity = start();
		assertEquals("[A Hall] で行われているセッションを表示しますか？", shadowOf(dialog()).getTitle().toString());
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling must not start any activity, yet the activity still finishes.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}
}
