/*
 * Starts the app once under Robolectric the way the device launches it, then saves a picture of
 * the main screen. A local TrackingService is started and its port goes into lgt.service, so
 * HttpTools sends the app's service requests there. LazyLoad.ON delays creating the application
 * until getApplication, which lets the device id and permissions be set first. The launcher
 * activity named by the package's launch intent is then run, laid out and drawn to
 * target/main-screen.png.
 */
package com.app.LiveGPSTracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;
import java.io.FileOutputStream;

import stubs.TrackingService;

/**
 * The app's start (README), kept out of the test run: the service stand-in on this machine, a device
 * id given before the app starts, the launcher activity started as Android starts it, and a picture of
 * the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
public class AppStart {

	@Test
	public void start() throws Exception {
		TrackingService service = TrackingService.start(0);
		System.setProperty("lgt.service", "http://127.0.0.1:" + service.port());
		// Written before getApplication, so the app's start already reads this id.
		Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5d2a9e71c04b8f36");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION");

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start and resume. Idling the main looper then
		// runs whatever the start posted.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View decor = activity.getWindow().getDecorView();
		// Outside a real window the decor view has no size, so it is measured and laid out at
		// exactly the bitmap's 720 by 1280 before drawing.
		decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen: " + png);
		service.stop();
	}
}
