/*
 * Starts the app as a user would: it builds StartupActivity and runs the main looper until the
 * splash screen starts its next activity, then builds that activity from the same intent. After
 * 1.5 s more of looper time and real time, it prints the visible texts of the screen and renders
 * the window's decor view into a PNG. The next screen's class is read from the intent, so nothing
 * here changes if the splash screen starts a different activity.
 */
package com.dallatia.rxcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallatia.rxcam.activity.StartupActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The README's start command: starts the app at its launcher, lets the splash timer run, lands on
 * the main screen, prints what it shows and writes target/main-screen.png. Not a test. It does
 * only the host's part, mounting external storage; the app does the rest.
 */
@RunWith(AppTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<StartupActivity> splash = Robolectric.buildActivity(StartupActivity.class).setup();
		// peekNextStartedActivity leaves the intent queued, so the next line can read it again.
		AppTestSupport.waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash.get()).peekNextStartedActivity();
		// asSubclass throws ClassCastException if the named class is not an Activity.
		Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		// Passing next along keeps any extras the splash screen put on the intent.
		Activity main = Robolectric.buildActivity(screen, next).setup().get();
		// Gives the main screen's timers and background work time to fill the views before they
		// are printed.
		AppTestSupport.idleFor(1500);
		View root = main.getWindow().getDecorView();
		System.out.println("Screen: " + main.getClass().getSimpleName());
		print(root, "  ");
		// Math.max keeps each side at least 1 px, since createBitmap rejects a width or height of
		// 0.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path is resolved against the run's working directory, and the target
		// directory must already exist or FileOutputStream throws.
		File png = new File("target/main-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	private static void print(View view, String indent) {
		// An invisible or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Continuation lines of multi-line text get the same indent as the first line.
			System.out.println(indent + ((TextView) view).getText().toString().replace("\n", "\n" + indent));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// The same indent is passed down, so the output is a flat list rather than a tree.
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
