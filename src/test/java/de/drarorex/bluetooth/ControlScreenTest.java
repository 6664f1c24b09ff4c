package de.drarorex.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import de.drarorex.dewert.MainActivity;

/** The control screen's jobs, driven through MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {

	/** The view whose tag holds the given entry, e.g. "nameUBB" or "key0x1". */
	static View viewTagged(View view, String entry) {
		Object tag = view.getTag();
		if (tag instanceof ViewSettings && entry.equals("name" + ((ViewSettings) tag).name)
				|| tag instanceof ViewSettings && entry.equals("key0x" + Integer.toHexString(((ViewSettings) tag).keyCode))
				|| tag instanceof ViewSettings && entry.equals("other" + ((ViewSettings) tag).otherButton)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = viewTagged(((ViewGroup) view).getChildAt(i), entry);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void startShowsSplashThenKeysWithLightGroupFromPreference() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("prefKey_UBB", false).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(2, activity.flipper.getDisplayedChild());
		idle(3500);
		assertEquals(2, activity.flipper.getDisplayedChild());
		idle(200);
		assertEquals(0, activity.flipper.getDisplayedChild());
		assertEquals(View.INVISIBLE, viewTagged(activity.flipper, "nameUBB").getVisibility());
		assertEquals(View.VISIBLE, viewTagged(activity.flipper, "nameNoUBB").getVisibility());
	}
}
