/*
 * Runs the manifest's launcher activity under Robolectric with native graphics, follows one
 * activity it starts, then lays out the front activity's window at 480 by 800 pixels and writes it
 * out as a PNG. The launch helper builds each activity from the class named in its intent, so
 * every intent it gets must name an explicit component.
 */
package com.dc.donut.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, prints the activity in front and saves its screen to
 * target/screen.png. Run by name: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity front = launch(launch);
		// Only one redirect is followed: if the second activity also finishes and starts another,
		// the second is still the one printed and drawn.
		Intent next = shadowOf(front).getNextStartedActivity();
		if (next != null) {
			front = launch(next);
		}
		System.out.println("In front: " + front.getClass().getName());
		View screen = front.getWindow().getDecorView();
		// The window is measured and laid out by hand with EXACTLY specs, because nothing lays it
		// out on a real display; the bitmap has the same size, so the drawing fills it.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, so the target folder must
		// already exist there, as it does under a Maven run; otherwise the stream throws
		// FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/screen.png");
	}

	/** As Android does, an activity that finishes in onCreate is not started. */
	private static Activity launch(Intent intent) throws ClassNotFoundException {
		// An intent with no component makes getComponent return null and this line throw.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		// Runs the work posted to the main looper during creation, so a startActivity call or UI
		// update made from onCreate or onResume is done before the caller reads the next started
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}
}
