/*
 * Checks TopImageActivity for society 3. It must show the top image named in the locale's fullpage
 * text file, clear the isFullPage flag, ignore Back and close itself after a delay. Seed images of
 * distinct widths (4 for Japanese, 5 for English, 10 for the 2x English file) show which file was
 * loaded.
 */
package jp.co.draderel.jsicm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import jp.co.dreamonline.endoscopic.society.logic.SettingManager;

@RunWith(RobolectricTestRunner.class)
public class TopImageActivityTest {
	private final File downloads = new File("/data/data/jp.co.draderel.jsicm/databases/");
	private SharedPreferences pref;

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		downloads.mkdirs();
		SettingManager.setSelectSocietyNo(3, context);
		pref = context.getSharedPreferences("PREFERENCES_FILE", Context.MODE_PRIVATE);
		// isFullPage is set true so the test can see the activity reset it to false.
		pref.edit().putBoolean("isFullPage", true).commit();
		Files.writeString(new File(downloads, "3_fullpage.txt").toPath(), "top.png\n");
		Files.writeString(new File(downloads, "3_en_fullpage.txt").toPath(), "top.png\n");
		png("3_top.png", 4);
		// Only the widths matter, since the shown bitmap's width identifies which file was read.
		png("3_en_top.png", 5);
	}

	@After
	public void tearDown() {
		for (File f : downloads.listFiles()) f.delete();
	}

	@Test
	@Config(qualifiers = "ja")
	public void showsImageIgnoresBackAndClosesAfterTwoSeconds() throws Exception {
		TopImageActivity activity = Robolectric.buildActivity(TopImageActivity.class).setup().get();
		assertEquals(4, shownWidth(activity));
		assertFalse(pref.getBoolean("isFullPage", true));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		TopDownloadActivityTest.waitFor(activity::isFinishing);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void englishPrefersTheTwiceSizeFile() throws Exception {
		assertEquals(5, shownWidth(Robolectric.buildActivity(TopImageActivity.class).setup().get()));
		png("3_en_top___2x.png", 10);
		assertEquals(10, shownWidth(Robolectric.buildActivity(TopImageActivity.class).setup().get()));
	}

	/**
	 * Throws a ClassCastException if the view does not hold a BitmapDrawable, which fails the
	 * test.
	 */
	private static int shownWidth(TopImageActivity activity) {
		ImageView view = activity.findViewById(R.id.ImageViewTop);
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
	}

	private void png(String name, int width) throws Exception {
		ImageIO.write(new BufferedImage(width, 3, BufferedImage.TYPE_INT_RGB), "png", new File(downloads, name));
	}
}
