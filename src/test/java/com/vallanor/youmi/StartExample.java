/*
 * Runs the entry activity through Robolectric's full lifecycle. It then walks the decor view tree
 * depth-first to print texts, and draws the same tree into a bitmap. Native graphics mode is what
 * makes draw produce real pixels for the PNG.
 */
package com.vallanor.youmi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.vallanor.youmi.app.App;
import com.vallanor.youmi.ui.MainFrameActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start example: does the host's part and no more. It starts the stub backend, points the app's
 * server address at it, opens the plugin's entry screen with the host's extras, prints the texts
 * on the screen and saves a picture of the window as target/mainframe.png.
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		BackendServer server = BackendServer.start();
		App.setServerIp(server.address());

		Intent host = new Intent().putExtra("mobile", "13800138000").putExtra("name", "张三");
		// setup runs create, start, postCreate, resume and visible, so the window is attached and
		// laid out before it is read and drawn.
		MainFrameActivity main = Robolectric.buildActivity(MainFrameActivity.class, host).setup().get();

		View window = main.getWindow().getDecorView();
		printTexts(window);

		// The bitmap takes the laid-out size of the decor view. A window with zero width or height
		// would make createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/mainframe.png")) {
			// The path is relative to the working directory. The quality value 100 has no effect
			// because PNG is lossless.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/mainframe.png (" + picture.getWidth() + "x" + picture.getHeight() + ")");
		server.stop();
	}

	private static void printTexts(View view) {
		// A view that isn't VISIBLE cuts off its whole subtree. Empty TextViews, including buttons
		// without a label, print nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
