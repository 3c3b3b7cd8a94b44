/*
 * Launcher follows the chain of started activities from SplashScreen. Each intent the latest
 * activity started is built into the activity class it names, set up and settled, until an
 * activity starts nothing more. For each activity in that chain it then prints whether it is
 * finishing; for those still open it also prints the visible texts and saves a 480×800 PNG. The
 * other tests use settle to let posted work run.
 */
package com.zalvovo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvovo.app.activities.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: SplashScreen first, then every activity it starts. Prints the
 * texts on screen and saves a PNG of each window under target/. Not a test (mvn test skips it):
 * run it with -Dtest=Launcher while the content server stand-in runs (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		Activity activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
		List<Activity> started = new ArrayList<Activity>();
		started.add(activity);
		Intent next;
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			// The started intent is handed to the new activity, so its extras and data reach it as
			// they would on a device.
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			settle();
			started.add(activity);
		}
		for (Activity a : started) {
			System.out.println("== " + a.getClass().getSimpleName() + (a.isFinishing() ? " (finished)" : ""));
			if (!a.isFinishing()) {
				printTexts(a.getWindow().getDecorView(), "  ");
				File png = new File("target/screen-" + a.getClass().getSimpleName() + ".png");
				save(a, png);
				System.out.println("  Screenshot: " + png);
			}
		}
	}

	static void settle() throws InterruptedException {
		// Twenty rounds of idling the main looper with 50 ms sleeps in between, about a second in
		// all, give work finished on other threads time to post back and run.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	static void printTexts(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Text views with empty text are not printed.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}

	static void save(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The window is measured and laid out at exactly 480×800, so the screenshot does not
		// depend on the display size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
