package de.drarorex.bluetooth;

import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import de.drarorex.dewert.MainActivity;
import de.drarorex.standin.BedController;

/**
 * Starts the app the way its host would: the bed stand-in is switched on and stored as the chosen
 * device, MainActivity is launched, and what it shows and did is printed; the screen goes to
 * target/screen.png. Run with -DnoDevice to start with no stored device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		if (System.getProperty("noDevice") == null) {
			BedController bed = new BedController(1, true);
			Settings.setDeviceMacAddress(BedController.ADDRESS, RuntimeEnvironment.getApplication());
			Settings.setDeviceName(bed.device.getName(), RuntimeEnvironment.getApplication());
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

		System.out.println("page shown: " + activity.flipper.getDisplayedChild());
		System.out.println("connection: " + activity.btCom.m_Connected);
		System.out.println("device information: " + Arrays.toString(Communication.strDeviceInfos));
		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		if (started != null) {
			System.out.println("opened: " + started.getComponent().getClassName() + " "
					+ started.getStringExtra(android.preference.PreferenceActivity.EXTRA_SHOW_FRAGMENT));
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png");
	}
}
