/*
 * Receives what ViewSettings reads from touches and tags: key presses and releases, page flips,
 * other-button events and a first chance to consume each touch, plus shared view and visibility
 * state.
 */
package de.drarorex.bluetooth;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Map;

public abstract class ViewSettingsCallback {
    abstract public void addKeycode(int keyCode);

    abstract public void removeKeycode(int keyCode);

    abstract public void flipToPage(int pageNumber);

    abstract public void otherButtonTouched(String actionName, MotionEvent e);

    abstract public boolean preTouchEvent(MotionEvent e);

    public ArrayList<View> mutableViews = new ArrayList<View>(8);
    public Map<String, Integer> guiMap;
}
