package jp.co.draderel.jsicm;

import android.app.Activity;

/**
 * Stand-in: the session list screen is not part of this code. It is the room dialog's target,
 * started with INTENT_SEARCH_TYPE and INTENT_SEARCH_ROOMNO.
 */
public class SearchSubListExpandAnimeActivity extends Activity {
}
