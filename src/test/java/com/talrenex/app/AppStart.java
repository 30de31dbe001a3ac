/*
 * Runs the app's start as a user would see it. Welcome is built and the main looper is advanced 2
 * seconds so its delayed start of Main fires, then Main is built from that very intent. The test
 * waits until the title and the rolling list are filled from the server, prints them, draws the
 * decor view into a bitmap and writes it out as a PNG.
 */
package com.talrenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.cqcb.activity.R;
import com.talrenex.app.ui.Main;
import com.talrenex.app.ui.Welcome;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: Welcome opens Main, which loads from the server of -Dnews.host; prints what
 * Main shows and saves target/main.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
	@Test
	public void start() throws Exception {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		// Two seconds of looper time let Welcome's delayed hand-off run; without that, no started
		// intent would be queued for the next line.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		Main main = Robolectric.buildActivity(Main.class, next).setup().get();
		TextView title = main.findViewById(R.id.titleText);
		ListView list = main.findViewById(R.id.frame_listview_gundong);
		// More than 2 rows together with a dot in the title mark the load as done.
		waitFor(() -> list.getCount() > 2 && title.getText().toString().contains("."));
		System.out.println("Main: " + title.getText());
		// Child views exist only once the list has been laid out, so the rows are waited on
		// separately from the count.
		waitFor(() -> list.getChildCount() > 2);
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.gundong_listitem_title) instanceof TextView t)
				System.out.println("  " + t.getText());
		View root = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; native graphics mode makes draw produce
		// real pixels.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The build.dir property chooses the output folder, with target as the default.
		String file = System.getProperty("build.dir", "target") + "/main.png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}
}
