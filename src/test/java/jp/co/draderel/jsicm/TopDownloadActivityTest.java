/*
 * Drives TopDownloadActivity for society 3 with Robolectric against a local HTTP update server.
 * The server serves a temporary folder on port 18080 and lists files newer than a given date. Each
 * test seeds that folder in setUp, starts the activity, polls the main looper until it finishes,
 * and then checks the saved files, preferences, toast and result code. Some tests call
 * DownloadTaskArray and ExhibitorParser directly.
 */
package jp.co.draderel.jsicm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.dreamonline.android.net.util.DownloadTaskArray;
import jp.co.dreamonline.endoscopic.society.database.SQLUpdateData;
import jp.co.dreamonline.endoscopic.society.logic.SettingManager;
import jp.co.dreamonline.parser.ExhibitorParser;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class TopDownloadActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Context context;
	/**
	 * Matches FileManager's download folder for the package jp.co.draderel.jsicm, where saved
	 * files get the "3_" prefix.
	 */
	private final File downloads = new File("/data/data/jp.co.draderel.jsicm/databases/");
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		clearDownloads();
		// Each write backdates the file by 60 seconds, which is what lets the second start in the
		// first test find nothing newer than the recorded update date.
		write("ConferenceDB.sql", "CREATE TABLE t (a);");
		write("fullpage.txt", "top.png");
		write("top.png", "png");
		write("Thumbs.db", "thumbs");
		// Binding a fixed port means a server left running would make the next setUp fail, hence
		// the stop in tearDown.
		server = UpdateServer.start(tmp.getRoot(), 18080);
	}

	@After
	public void tearDown() {
		if (server != null) server.stop(0);
		clearDownloads();
	}

	@Test
	public void downloadsChangedFilesThenReportsOk() throws Exception {
		Activity activity = start();
		for (String name : new String[] {"3_ConferenceDB.sql", "3_fullpage.txt", "3_top.png"}) {
			assertTrue(name, new File(downloads, name).exists());
		}
		// Thumbs.db is listed by the server but must not be saved.
		assertFalse(new File(downloads, "3_Thumbs.db").exists());
		assertEquals(context.getString(R.string.TITLE_DOWNLOAD_FINISH), ShadowToast.getTextOfLatestToast());
		assertFalse(context.getSharedPreferences("PREFERENCES_FILE", 0).getBoolean("NEED_UPDATE", true));
		assertNotEquals("", SettingManager.getUpdateDates(3, context));
		assertEquals(3, SettingManager.getSelectSocietyNo(context));
		assertStartedTopImageWithOk(activity);

		// On the second run the update date recorded by the first run is later than every seeded
		// file, so the list comes back empty and no new dialog may appear.
		int dialogs = ShadowDialog.getShownDialogs().size();
		activity = start();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertTrue(new File(downloads, "3_ConferenceDB.sql").exists());
		assertStartedTopImageWithOk(activity);
	}

	@Test
	@Config(qualifiers = "en")
	public void serverDownShowsNetworkErrorAndFinishes() throws Exception {
		// With nothing listening on the port, the list request throws and SQLParser reports code
		// 1, which under "en" shows the English network error.
		server.stop(0);
		server = null;
		Activity activity = start();
		assertEquals(context.getString(R.string.NETWORK_ERR_EN), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void failedFileDeletesSqlAndReportsDownloadError() throws Exception {
		write("zz.txt", "gone");
		ArrayList<Runnable> background = new ArrayList<>();
		// Queues AsyncTask bodies instead of running them, so the test can delete a file between
		// the list request and the download.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		Activity activity = Robolectric.buildActivity(TopDownloadActivity.class, intent()).setup().get();
		background.remove(0).run(); // the list request
		// Idling delivers the list to the activity on the main thread, which queues the download
		// task.
		shadowOf(Looper.getMainLooper()).idle();
		// The file is still listed but its fetch now gets a 404, so DownloadTaskArray ends with
		// code 3.
		new File(tmp.getRoot(), "zz.txt").delete();
		background.remove(0).run(); // the download
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(context.getString(R.string.NETWORK_ERR), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(downloads, "3_ConferenceDB.sql").exists());
		assertEquals(TopDownloadActivity.RESULT_CODE_DOWNLOAD_ERROR, shadowOf(activity).getResultCode());
	}

	@Test
	public void malformedUrlGivesErrorFive() throws Exception {
		SQLUpdateData data = new SQLUpdateData();
		// Without a scheme, new URL throws MalformedURLException, which DownloadTaskArray maps to
		// 5.
		data.mURL = "nowhere/ConferenceDB.sql";
		ArrayList<Integer> codes = new ArrayList<>();
		// File.toString drops the trailing separator, so "/" is added back for the name
		// concatenation.
		DownloadTaskArray task = new DownloadTaskArray(new ArrayList<>(List.of(data)), downloads + "/", context, 3);
		task.setOnErrorEventListener(codes::add);
		task.execute();
		waitFor(() -> !codes.isEmpty());
		assertEquals(List.of(5), codes);
	}

	@Test
	public void deniedStoragePermissionReportsNoStorageAuth() {
		TopDownloadActivity activity = Robolectric.buildActivity(TopDownloadActivity.class, intent()).setup().get();
		// Request code 1000 with a denial must finish the activity with the storage error result.
		activity.onRequestPermissionsResult(1000, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(activity.isFinishing());
		assertEquals(TopDownloadActivity.RESULT_CODE_NO_STORAGE_AUTH, shadowOf(activity).getResultCode());
	}

	@Test
	public void exhibitorRequestListsTheSocietyFolder() throws Exception {
		// The society query lists only <folder>/3, so the top-level seed files stay out and
		// exactly this one file is listed.
		write("3/ConferenceDB.sql", "x");
		ArrayList<ArrayList<SQLUpdateData>> result = new ArrayList<>();
		ExhibitorParser.getData((list, errorCode) -> result.add(list), context, "", "3");
		waitFor(() -> !result.isEmpty());
		assertEquals(1, result.get(0).size());
		assertEquals("http://127.0.0.1:18080/files/3/ConferenceDB.sql", result.get(0).get(0).mURL);
	}

	private Activity start() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(TopDownloadActivity.class, intent()).setup().get();
		// Every test flow here ends with the activity finishing, so that is the signal that the
		// background work is done.
		waitFor(activity::isFinishing);
		return activity;
	}

	private static Intent intent() {
		return new Intent().putExtra(TopDownloadActivity.DOWNLOAD_TARGET_SOCIETY_ID, 3);
	}

	private void assertStartedTopImageWithOk(Activity activity) {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(TopImageActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	private void write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		// The date is set 60 seconds back so that any update date recorded during the test is
		// later than the file.
		file.setLastModified(System.currentTimeMillis() - 60000);
	}

	private void clearDownloads() {
		File[] files = downloads.listFiles();
		// listFiles gives null when the folder does not exist yet, as on a first run.
		if (files != null) for (File f : files) f.delete();
	}

	/**
	 * Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each time so posted
	 * callbacks run. On timeout it returns quietly and the caller's assertions report the failure.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
