/*
 * Launches whatever activity the manifest's launcher intent names, backed by the test server. It
 * waits for that activity's list to fill and prints the action bar title and every list item. Then
 * it writes the window to a PNG file.
 */
package com.miletro.ismlar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android would, through the manifest's launcher intent, with the stand-in
 * server behind its URLs; prints the languages it lists and saves the screen to
 * target/start-screen.png. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHost.startServer();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class is read from the launcher intent, so the run follows the manifest rather than
		// a fixed activity.
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, launch).setup().get();

		final ListView list = (ListView) activity.findViewById(R.id.listView);
		// Both counts are needed: items loaded, and at least one row laid out, so the saved screen
		// shows them.
		AppHost.waitFor(() -> list.getCount() > 0 && list.getChildCount() > 0);
		System.out.println("Title: " + ((SherlockFragmentActivity) activity).getSupportActionBar().getTitle());
		for (int i = 0; i < list.getCount(); i++) {
			// Each item prints through its toString.
			System.out.println("Language: " + list.getItemAtPosition(i));
		}

		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// The class's native graphics mode makes this draw real pixels into the bitmap.
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/start-screen.png");
	}
}
