/*
 * Launch trampoline for notifications. As the task root, it starts the main activity named by a
 * string resource in a new task, carrying the same extras; in every case it then finishes.
 */
package de.drarorex.bluetooth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NotificationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (this.isTaskRoot() == true) {
			try {
				// The target class is resolved by name at runtime, and a missing class is only
				// logged.
				Intent resultIntent = new Intent(this, Class.forName(getString(R.string.mainActivityClass)));
				resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				resultIntent.putExtras(getIntent().getExtras());
				startActivity(resultIntent);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		finish();
	}
}
