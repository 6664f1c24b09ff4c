/*
 * Main handset screen that adds an inactivity lock and a press-and-hold unlock to the base
 * activity. While resumed, each touch restarts a countdown that locks the device through
 * LockHelper, or flips to page 1 when locking fails. Holding the Lock button fills a progress bar
 * over the unlock time and flips to page 0 if held that long. It also shows either the UBB or the
 * NoUBB images depending on a preference, and opens scanning inside the settings screen.
 */
package de.drarorex.dewert;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import de.drarorex.bluetooth.BtSmartScanner;
import de.drarorex.bluetooth.HandsetActivityBaseClass;

public class MainActivity extends HandsetActivityBaseClass  {

    protected ObjectAnimator lockAnimation;
    protected Handler lockHandler;
    protected ProgressBar lockProgressBar;
    /**
     * Starts true so touches before onResume don't schedule a lock; onTouchEvent checks it.
     */
    protected boolean paused = true;

    protected final Runnable unlockRunnable=new Runnable() {
        @Override
        public void run() {
            // Posted on Lock press; it runs only if the button is held for the full unlock time.
            viewSettingsCallback.flipToPage(0);
        }
    };

    protected final Runnable lockRunnable=new Runnable() {
        @Override
        public void run() {
            // lockNow returns false when admin rights are missing, so the screen shows page 1
            // instead of locking.
            if (! LockHelper.lockNow(MainActivity.this))
            {
                //failed to lock
                lockProgressBar.setProgress(0);
                viewSettingsCallback.flipToPage(1);
            }
        }
    };

    @Override
    public void setupActivity() {
        setContentView(R.layout.activity_main);
        flipper = findViewById(R.id.mainFlipper);
        refSize = 1440;     // reference screen width      in pixel
        ratio = 9f / 16f; // reference screen ratio = ref_width / ref_height
        flipperMaxPage=0;

        // group image visibility
        boolean ubbInstalled= PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefKey_UBB", true);
        // The preference defaults to true, and the two entries always get opposite values, so
        // exactly one image group is visible.
        int visible= ubbInstalled ? View.VISIBLE:View.INVISIBLE;
        viewSettingsCallback.guiMap.put("UBB", visible);
        visible = ubbInstalled?View.INVISIBLE:View.VISIBLE;
        viewSettingsCallback.guiMap.put("NoUBB", visible);

        lockHandler=new Handler();
        lockProgressBar=findViewById(R.id.lockProgressBar);
        // The duration is set in onResume, so a changed unlock time takes effect when returning
        // from settings.
        lockAnimation =
            ObjectAnimator.ofInt(lockProgressBar, "progress", 0, 500 + 1);

        lockAnimation.setInterpolator(new DecelerateInterpolator());

        segCode=0;
        btCallback=new HsBtCallback();
    }


    @Override
    protected void otherButtonTouched(String buttonName, MotionEvent event) {
        if (buttonName.equals("Settings")) {
            // start settings activity on press
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Intent i = new Intent(this, MySettings.class);
                startActivity(i);
            }
        } else {
            // The base handling runs for every button except Settings, including Lock, before the
            // lock-specific steps below.
            super.otherButtonTouched(buttonName, event);

            if (buttonName.equals("Lock")) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        lockAnimation.start();
                        // Seconds to milliseconds, e.g. 5 gives 5000. Releasing earlier, or a
                        // cancelled touch, removes the callback and cancels the unlock.
                        lockHandler.postDelayed(unlockRunnable, MySettings.getUnlockTime(this)*1000);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Cancelling leaves the bar at its current value, so it is reset
                        // explicitly.
                        lockAnimation.cancel();
                        lockProgressBar.setProgress(0);
                        lockHandler.removeCallbacks(unlockRunnable);
                        break;
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Removing before reposting makes each touch restart the countdown, so with a 30 second
        // timeout the lock fires 30000 ms after the last touch.
        lockHandler.removeCallbacks(lockRunnable);
        if (! paused) {
            lockHandler.postDelayed(lockRunnable, MySettings.getLockTimeout(this) * 1000);
        }
        return super.onTouchEvent(event);

    }

    @Override
    protected void onResume()
    {
        paused=false;
        super.onResume();

        lockAnimation.setDuration(MySettings.getUnlockTime(this) * 1000);
        // Starts the countdown on resume, even if the user never touches the screen.
        lockHandler.postDelayed(lockRunnable, MySettings.getLockTimeout(this) * 1000);
    }

    @Override
    protected void onPause(){
        paused=true;
        // Keeps the lock from firing while the activity is not in the foreground.
        lockHandler.removeCallbacks(lockRunnable);
        super.onPause();
    }

    @Override
    public void setStatus()
    {
        // segment bit 0x40 signals that the device is out of range
        if ((segCode & 0x40) != 0) {
            showMessage(R.string.toast_outOfRange, 2000);
        }
        super.setStatus();
    }

    /**
     * MySettings must accept the scanner's fragment name in isValidFragment, which it passes to
     * Settings for any name other than MyGeneralPreferenceFragment.
     */
    protected class HsBtCallback extends HandsetActivityBaseClass.HsBtCallback{

        @Override
        protected void startScanDevicesActivity(){
            Intent i = new Intent(context, MySettings.class);
            i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, BtSmartScanner.class.getName());
            context.startActivity(i);
        }
    }

}
