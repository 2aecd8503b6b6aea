/*
 * Exercises the snapshot screens against real JPEG files and rows in the images table. The first
 * test covers the grid screen reached from the main screen's device picker, with multi-select
 * delete and clear. The second covers the single-image viewer with swipes, slideshow, share and
 * delete. setUp writes three images for device "cam" and one for another device, so each delete
 * can be checked to touch only the chosen device. After every confirmed dialog the tests compare
 * row counts and file existence.
 */
package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallatia.rxcam.AppTestRunner;
import com.dallatia.rxcam.AppTestSupport;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class SnapshotScreensTest {
	/**
	 * Image files for device "cam" in insertion order: index i holds cam_i.jpg, which has width 30
	 * + 10 * i, channel i + 1 and list position i.
	 */
	private File[] files = new File[3];

	/** Three real images of widths 30, 40, 50 for device "cam", and one of another device. */
	@Before
	public void setUp() throws Exception {
		AppTestSupport.prepare();
		// MainActivity.width is static, so it is set directly, because the viewer test builds its
		// screen without running MainActivity first.
		MainActivity.width = 480;
		for (int i = 0; i < 3; i++) {
			// The widths 30, 40 and 50 make each image identifiable by its drawable width, which
			// shownWidth reads back later.
			files[i] = image("cam_" + i + ".jpg", 30 + 10 * i, i + 1, "cam");
		}
		// A row and file for a second device, used to prove that clearing removes only the "cam"
		// rows.
		image("other.jpg", 20, 1, "other");
	}

	/**
	 * Writes a width-by-20 JPEG into the snapshot folder and inserts an images row for it, with a
	 * null id so SQLite assigns one, keeping each file and its row paired as the screens expect.
	 */
	private File image(String name, int width, int channel, String device) throws Exception {
		File file = new File(ApplicationAttr.getSnapshotImageDir() + name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		DBhelper.getInstance(AppTestSupport.context()).getSqlDB().execSQL(
				"insert into images values(null, ?, ?, ?)", new Object[] { device, channel, name });
		return file;
	}

	/**
	 * count(*) always yields exactly one row, so moveToFirst needs no check.
	 */
	private static int rows(String device) {
		android.database.Cursor c = DBhelper.getInstance(AppTestSupport.context()).getSqlDB()
				.rawQuery("select count(*) from images where devicename=?", new String[] { device });
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/**
	 * Presses the positive button of the newest alert dialog, then idles 50 ms so the work the
	 * dialog starts has run before anything is asserted.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idleFor(50);
	}

	@Test
	public void galleryShowsThumbnailsDeletesSelectedAndClears() {
		// The picker must list a saved device whose name matches the images' device name; it is
		// asserted as the first item.
		AppTestSupport.saveDevice("cam", "192.168.1.10", 9000, "admin", "123456", 6);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_snapshots).performClick();
		ShadowAlertDialog devices = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("cam", devices.getItems()[0].toString());
		devices.clickOnItem(0);
		// The grid screen is built from the intent the main screen started after the device was
		// picked.
		Activity activity = Robolectric.buildActivity(AsyncSnapShotGridActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		final GridView grid = activity.findViewById(R.id.snapshot_gridview);
		assertEquals(3, grid.getAdapter().getCount());
		// Thumbnails load asynchronously, so the test polls until every one of the three children
		// shows a decoded bitmap.
		AppTestSupport.waitFor(() -> {
			for (int i = 0; i < 3; i++) {
				if (!(((ImageView) grid.getChildAt(i)).getDrawable() instanceof BitmapDrawable)) {
					return false;
				}
			}
			return true;
		});

		((HeadLayout) activity.findViewById(R.id.remoteplayback_head)).next_layout.performClick();
		// After the head's next control is clicked, item clicks select items; picking positions 0
		// and 2 (widths 30 and 50) makes the button read Delete(2).
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		TextView del = activity.findViewById(R.id.image_del_btn);
		assertEquals("Delete(2)", del.getText().toString());
		del.performClick();
		confirm();
		// Only cam_1 is left: one grid item, one row, and only files[1] on disk.
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(1, rows("cam"));
		assertFalse(files[0].exists() || files[2].exists());
		assertTrue(files[1].exists());

		// Clear removes every remaining "cam" image but leaves the "other" row, and the adapter
		// empties asynchronously, hence the wait.
		activity.findViewById(R.id.image_clear_btn).performClick();
		confirm();
		AppTestSupport.waitFor(() -> grid.getAdapter().getCount() == 0);
		assertEquals(0, rows("cam"));
		assertEquals(1, rows("other"));
		assertFalse(files[1].exists());
	}

	@Test
	public void viewerShowsSwipesPlaysDeletesAndSends() {
		Activity activity = Robolectric.buildActivity(SnapshotDisplayActivity.class,
				new Intent().putExtra("devicename", "cam").putExtra("imagename", "cam_1.jpg")
						.putExtra("position", 1)).setup().get();
		final Gallery gallery = activity.findViewById(R.id.gallery);
		final ImageSwitcher switcher = activity.findViewById(R.id.image_switcher);
		// The short idle lets the gallery selection and the switcher image settle after setup.
		AppTestSupport.idleFor(50);
		assertEquals(1, gallery.getSelectedItemPosition());
		assertEquals(40, shownWidth(switcher));
		assertEquals("cam_1.jpg", ((TextView) activity.findViewById(R.id.image_name_text)).getText().toString());

		// A right-to-left swipe from 300 to 100 moves forward from position 1 to 2, which shows
		// width 50, cam_2.jpg and channel 3.
		swipe(switcher, 300, 100);
		assertEquals(2, gallery.getSelectedItemPosition());
		assertEquals(50, shownWidth(switcher));
		assertEquals("cam_2.jpg", ((TextView) activity.findViewById(R.id.image_name_text)).getText().toString());
		assertEquals(activity.getString(R.string.channel) + "3",
				((TextView) activity.findViewById(R.id.image_channel_text)).getText().toString());
		// From the last image, a further forward swipe wraps to position 0, and a backward swipe
		// from 0 wraps to 2.
		swipe(switcher, 300, 100);
		assertEquals(0, gallery.getSelectedItemPosition());
		swipe(switcher, 100, 300);
		assertEquals(2, gallery.getSelectedItemPosition());

		// Play starts a slideshow that advances from 2, wrapping to 0, then to 1; the second click
		// stops it on cam_1, width 40.
		activity.findViewById(R.id.image_play_btn).performClick();
		AppTestSupport.waitFor(() -> gallery.getSelectedItemPosition() == 0);
		AppTestSupport.waitFor(() -> gallery.getSelectedItemPosition() == 1);
		activity.findViewById(R.id.image_play_btn).performClick();
		assertEquals(40, shownWidth(switcher));

		// Send starts a chooser whose wrapped send intent streams the file URI of the image now
		// shown.
		activity.findViewById(R.id.image_send_btn).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(files[1]), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Deleting the shown image removes its file and row, and the viewer moves on to cam_2,
		// leaving two gallery items.
		activity.findViewById(R.id.image_delete_btn).performClick();
		confirm();
		assertFalse(files[1].exists());
		assertEquals(2, rows("cam"));
		assertEquals(2, gallery.getCount());
		assertEquals(50, shownWidth(switcher));
		assertEquals("cam_2.jpg", ((TextView) activity.findViewById(R.id.image_name_text)).getText().toString());
	}

	/**
	 * Width of the image last set on the switcher. Robolectric's ViewAnimator shadow keeps its own
	 * displayed child, so ImageSwitcher always sets the image on getNextView() there.
	 */
	private static int shownWidth(ImageSwitcher switcher) {
		return ((ImageView) switcher.getNextView()).getDrawable().getIntrinsicWidth();
	}

	/**
	 * Sends a down at fromX and an up at toX 100 ms later at the same y, then idles so the
	 * switcher's gesture handling and image change can run.
	 */
	private static void swipe(ImageSwitcher switcher, int fromX, int toX) {
		long t = SystemClock.uptimeMillis();
		switcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		switcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 50, 0));
		AppTestSupport.idleFor(50);
	}
}
