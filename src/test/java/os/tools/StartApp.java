package os.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import os.tools.main.SMFragment;
import os.tools.main.launcherActivityReal;
import os.tools.scriptmanager.launcherActivity;

/**
 * Starts the app in its host (Robolectric), the way the launcher does:
 *   mvn -q test -Dtest=StartApp -Dintent=android.intent.action.MAIN [-Dpng=target/start.png]
 * Prints what the shown page holds (its title and visible rows) and writes a PNG of the window.
 * Not named *Test, so the normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent intent = new Intent(System.getProperty("intent", Intent.ACTION_MAIN));
		intent.setClassName("os.tools.scriptmanager", launcherActivity.class.getName());
		Activity a = Robolectric.buildActivity(launcherActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		View root = a.getWindow().getDecorView();
		SMFragment page = ((launcherActivityReal) a).getActiveFragment();
		System.out.println("page: " + page.getClass().getName());
		print(page.getView(), "");
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		String png = System.getProperty("png", "target/start.png");
		try (FileOutputStream o = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("window drawn to " + png);
	}

	private static void print(View v, String indent) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + ((TextView) v).getText());
		if (v instanceof AbsListView)
			System.out.println(indent + "[list: " + ((AbsListView) v).getChildCount() + " visible rows]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + (v instanceof AbsListView ? "  - " : ""));
	}
}
