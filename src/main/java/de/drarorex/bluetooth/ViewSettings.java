/*
 * Turns the tag strings of an Android view tree into per-view settings and scales each view to the
 * display. initViews walks the tree depth first. It builds a ViewSettings from each view's
 * semicolon-separated tag once and stores it back in the tag. It then calls apply, which sets
 * visibility from the callback's guiMap and scales size, padding and text by displayWidth/refSize.
 * Views tagged with key, flip, show or other get this object as touch listener, and onTouch turns
 * their touches into callback calls.
 */
package de.drarorex.bluetooth;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

public class ViewSettings implements View.OnTouchListener, RadioGroup.OnCheckedChangeListener {

    public int keyCode = 0;
    public int ledMask = 0;
    public int statusMask = 0;
    public int keyMask = 0;
    /**
     * -1 means no page to flip to; onTouch tests for this value to choose between flipping and key
     * handling.
     */
    public int flipTarget = -1;
    public int showTarget = -1;
    public String otherButton = null;
    public String name = null;
    /**
     * Taken from the layout params, so they may hold the negative MATCH_PARENT or WRAP_CONTENT
     * constants, which apply leaves unscaled.
     */
    public int width, height;
    public int paddingBottom, paddingLeft, paddingRight, paddingTop;
    /**
     * Original text size in pixels, set only by a resizeText token on a TextView; 0 leaves the
     * text size alone in apply.
     */
    private float textSize = 0;
    public boolean noResize = false;

    public ViewSettingsCallback callback = null;

    public ViewSettings(View v, ViewSettingsCallback cb) {
        callback = cb;
        ViewGroup.LayoutParams layout = v.getLayoutParams();
        width = layout.width;
        height = layout.height;
        paddingBottom = v.getPaddingBottom();
        paddingLeft = v.getPaddingLeft();
        paddingRight = v.getPaddingRight();
        paddingTop = v.getPaddingTop();
        if (ImageView.class.isInstance(v) && ((ImageView) v).getDrawable() != null) {
            ImageView iv = (ImageView) v;
            Drawable d = iv.getDrawable();
            if (BitmapDrawable.class.isInstance(d)) {
                BitmapDrawable bd = (BitmapDrawable) d;
                bd.setAntiAlias(true);
                bd.setFilterBitmap(true);
            }
            d.setFilterBitmap(true);
            if (!iv.getAdjustViewBounds()) {
                // Replaces a wrap-content size with the drawable's own size plus padding so apply
                // has a positive number to scale, e.g. a 64 px wide image with 8 px padding on
                // each side becomes 80.
                if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    width = d.getIntrinsicWidth() + paddingLeft + paddingRight;
                }
                if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    height = d.getIntrinsicHeight() + paddingTop + paddingBottom;
                }
            }
        }
        Object tag = v.getTag();
        if (tag != null) {
            // Each token is a prefix directly followed by its value, such as key32 or flip2, with
            // no separator in between.
            String keyStrings[] = tag.toString().split(";");
            for (int x = 0; x < keyStrings.length; x++) {
                long keyCodeLong;
                // keyMask must be tested before key, since every keyMask token also starts with
                // key.
                if (keyStrings[x].startsWith("keyMask")) {
                    // Long.decode accepts decimal, 0x hex or leading-zero octal; decoding as long
                    // lets values up to 0xFFFFFFFF through, and the int cast keeps the low 32
                    // bits, so 0xFFFFFFFF becomes -1.
                    keyCodeLong = Long.decode(keyStrings[x].substring(7));
                    keyMask = (int) keyCodeLong;
                } else if (keyStrings[x].startsWith("key")) {
                    keyCodeLong = Long.decode(keyStrings[x].substring(3));
                    keyCode = (int) keyCodeLong;
                    v.setOnTouchListener(this);
                }
                if (keyStrings[x].startsWith("flip")) {
                    flipTarget = Integer.decode(keyStrings[x].substring(4));
                    v.setOnTouchListener(this);
                }
                if (keyStrings[x].startsWith("show")) {
                    showTarget = Integer.decode(keyStrings[x].substring(4));
                    v.setOnTouchListener(this);
                }
                if (keyStrings[x].startsWith("ledMask")) {
                    long ledCodeLong = Long.decode(keyStrings[x].substring(7));
                    ledMask = (int) ledCodeLong;
                }
                if (keyStrings[x].startsWith("statusMask")) {
                    statusMask = Integer.decode(keyStrings[x].substring(10));
                }
                if (keyStrings[x].startsWith("noResize")) {
                    noResize = true;
                }
                if (keyStrings[x].startsWith("other")) {
                    otherButton = keyStrings[x].substring(5);
                    v.setOnTouchListener(this);
                }
                if (keyStrings[x].startsWith("resizeText")) {
                    if (TextView.class.isInstance(v)) {
                        textSize = ((TextView) v).getTextSize();
                    }
                }
                if (keyStrings[x].startsWith("name")) {
                    name = keyStrings[x].substring(4);
                }
                // Views with any nonzero mask are recorded in the callback's mutableViews list.
                if (ledMask != 0 || statusMask != 0 || keyMask != 0) {
                    callback.mutableViews.add(v);
                }
            }
        }
    }

    /**
     * Scales with integer math, multiplying before dividing so precision is lost only at the end:
     * width 100, size 720 and refSize 480 give 72000/480 = 150.
     */
    public void apply(View v, int size, int refSize) {
        if (name != null) {
            // Looks up the view's visibility by its name token; an absent name keeps the current
            // visibility, and only the three View constants are applied.
            Integer visible = callback.guiMap.get(name);
            if (visible != null) {
                int visibility = visible;
                if (visibility == View.VISIBLE
                        || visibility == View.INVISIBLE
                        || visibility == View.GONE) {
                    v.setVisibility(visibility);
                }else{
                    Helper.myLogger("unknown value: " + visibility);
                }
            }
        }
        // noResize views still get their visibility set above but keep their size, padding and
        // text size.
        if (noResize) return;
        if (textSize != 0 && TextView.class.isInstance(v)) {
            ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * size / refSize);
        }
        ViewGroup.LayoutParams layout = v.getLayoutParams();
        if (width > 0) {
            layout.width = width * size / refSize;
        }
        if (height > 0) {
            layout.height = height * size / refSize;
        }
        v.setPadding(paddingLeft * size / refSize, paddingTop * size / refSize, paddingRight * size / refSize, paddingBottom * size / refSize);
        // Setting the params back, rather than only changing their fields, makes the view request
        // a new layout.
        v.setLayoutParams(layout);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // preTouchEvent returning true means the callback took the event, and nothing below runs.
        if (!callback.preTouchEvent(event)) {
            if (flipTarget != -1) {
                // Page flips fire once on the down action; flip views never add keycodes.
                if (event.getAction() == MotionEvent.ACTION_DOWN)callback.flipToPage(flipTarget);
            } else {
                if (otherButton != null) callback.otherButtonTouched(otherButton, event);
                // The keycode is held from down until up or cancel, so the callback sees both a
                // press and its release.
                if (event.getAction() == MotionEvent.ACTION_DOWN) callback.addKeycode(keyCode);
                if ((MotionEvent.ACTION_UP == event.getAction())
                        || (MotionEvent.ACTION_CANCEL == event.getAction()))
                    callback.removeKeycode(keyCode);
            }
            // A clickable view keeps its own handling, which takes the gesture. Any other view has
            // the event consumed here, so its up and cancel still arrive.
            return !v.isClickable();
        }
        // the callback consumed the event
        return true;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    /**
     * refSize is the display width the tag sizes were made for; ratio caps the width at
     * heightPixels*ratio, e.g. 1080x1920 with ratio 0.5 gives min(1080, 960) = 960.
     */
    public static void initViews(ViewGroup vGroup, int refSize, float ratio, ViewSettingsCallback cb) {
        DisplayMetrics packageMetrics = vGroup.getContext().getResources().getDisplayMetrics();
        int displayWidth = packageMetrics.widthPixels;
        float displayHeight = packageMetrics.heightPixels;
        displayHeight *= ratio;
        if (displayWidth > Math.round(displayHeight))
            displayWidth = Math.round(displayHeight);
        int vCount = vGroup.getChildCount();
        for (int i = 0; i < vCount; i++) {
            View v = null;
            try {
                v = vGroup.getChildAt(i);
                if (ViewGroup.class.isInstance(v)) {
                    // Children are handled before the group itself, which then gets its own
                    // settings applied like any other view.
                    initViews((ViewGroup) v, refSize, ratio, cb);
                }
                Object tag = v.getTag();
                ViewSettings vSet;
                // A tag already replaced by a ViewSettings is reused, so repeated calls rescale
                // from the stored original sizes instead of parsing again or compounding the
                // scaling.
                if (ViewSettings.class.isInstance(tag)) {
                    vSet = (ViewSettings) tag;
                } else {
                    vSet = new ViewSettings(v, cb);
                    v.setTag(vSet);
                }

                vSet.apply(v, displayWidth, refSize);
            } catch (Exception e) {
                Log.e("initViews", "get settings", e);
            }
        }
    }

}
