package com.torvoza.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the application of the manifest is created, login.Splash is launched as the launcher
 * would, the screens it starts follow (printed), and the last one is drawn to target/app-start.png.
 * With -Demail=… -Dpassword=… the user is made through the server's sign-up call and signs in on
 * LoginPage; the first-run screens are then passed as a new user would (tour, backup prompt declined).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends JobTest {
	@Test
	public void start() throws Exception {
		printScreens = true;
		String email = System.getProperty("email"), password = System.getProperty("password");
		if (email == null || password == null) {
			startApp();
		} else {
			signUp(email, password);
			enterCredentials(email, password);
			while (true) {
				if (current.isFinishing() || current instanceof com.torvoza.android.login.ui.Splash2)
					launch(waitForStarted());
				else if (current instanceof com.torvoza.android.login.ui.Tour)
					finishTour();
				else if (current instanceof com.torvoza.android.login.ui.BackupEnableMessageActivity)
					click(R.id.finish_tour_btn_cancel);
				else
					break;
			}
		}
		View decor = current.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("build.dir", "target"), "app-start.png");
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("last screen: " + current.getClass().getName() + " drawn to " + png.getAbsolutePath());
	}
}
