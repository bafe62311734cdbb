/*
 * Finds the activity by asking the package manager for MAIN/LAUNCHER activities limited to this
 * app's package, then builds it with that same intent. The main switcher showing its second child
 * is the sign that loading has ended. The NATIVE graphics mode is what lets the draw into the
 * bitmap produce real pixels.
 */
package com.elnorio.specexamdemo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric (README: mvn test -Dtest=Launcher -Dquiet=false): opens the launcher
 * activity that the manifest names, lets the question import finish, prints the home screen's
 * rows and saves a screenshot to target/home.png. Left out of the normal test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTest {

	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Takes the first match; get(0) throws if no launcher activity is declared for this
		// package.
		ResolveInfo launcher = pm.queryIntentActivities(main, 0).get(0);
		System.out.println("Launcher activity: " + launcher.activityInfo.name);
		// asSubclass throws ClassCastException unless the launcher is an ExamActivity, which the
		// view lookups below rely on.
		Class<? extends ExamActivity> cls = Class.forName(launcher.activityInfo.name).asSubclass(ExamActivity.class);
		ExamActivity a = Robolectric.buildActivity(cls, main).setup().get();
		ViewSwitcher switcher = (ViewSwitcher) a.findViewById(R.id.main_switcher);
		until(() -> switcher.getDisplayedChild() == 1);
		ListView list = (ListView) a.findViewById(R.id.main_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list);
			// Enabled rows print with their position, the index that clickRow takes in the tests;
			// disabled rows print after a dashed prefix instead.
			System.out.println((list.getAdapter().isEnabled(i) ? "  " + i + ". " : "--- ") + row.getText());
		}
		View root = a.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so this depends on setup() having laid
		// out the window.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/home.png");
	}
}
