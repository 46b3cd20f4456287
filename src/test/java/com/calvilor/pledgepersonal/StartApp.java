package com.calvilor.pledgepersonal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.calvilor.pledgepersonal.service.AppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start runner, not a test: opens StartServiceActivity under Robolectric as a user would,
 * agrees to the EULA, starts what the app asked for and saves the main screen to
 * target/main-screen.png. With -Dserver=host:port (the company server) and -Dphone=number (the
 * SIM's number) it then presses Verify and saves target/verified.png. See README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		new File(StartServiceActivity.EULA_ACCEPTED).delete();
		String server = System.getProperty("server");
		if (server != null)
			RuntimeEnvironment.getApplication().getSharedPreferences(AppService.PREFS, 0).edit()
					.putString(AppService.PREFS_SERVER_HOST, server.split(":")[0])
					.putString(AppService.PREFS_SERVER_PORT, server.split(":")[1]).commit();
		if (System.getProperty("phone") != null)
			AppHost.setPhoneNumber(System.getProperty("phone"));
		StartServiceActivity main = Robolectric.buildActivity(StartServiceActivity.class).setup().get();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (Service service : AppHost.startRequestedServices())
			System.out.println("StartApp: running " + service.getClass().getName());
		screenshot(main, "target/main-screen.png");
		if (server == null)
			return;
		main.findViewById(R.id.buttonVerify).performClick();
		long end = System.currentTimeMillis() + 10000;
		while (ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
			if (System.currentTimeMillis() > end)
				break;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("StartApp: Verify answered: " + (answer == null ? "nothing" : shadowOf(answer).getMessage()));
		screenshot(main, "target/verified.png");
	}

	static void screenshot(Activity activity, String path) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("StartApp: saved " + new File(path).getAbsolutePath());
	}
}
