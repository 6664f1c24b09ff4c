package de.drarorex.bluetooth;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Picks the GUI variant stored under prefKey_guiVariant (chosen from the list or typed as an item
 * number) in R.string.guiVariantsTable. The table holds one entry per variant, separated by ";",
 * each "item:name=visibility,name=visibility", e.g. "2:Feet=8" hides the view named Feet.
 */
public class GuiSelector {

	/**
	 * View name to visibility constant. An unknown item gives an empty map, so every view keeps
	 * the visibility its layout gives.
	 */
	public static Map<String, Integer> getGuiSettings(Context context) {
		Map<String, Integer> guiMap = new HashMap<String, Integer>();
		String item = PreferenceManager.getDefaultSharedPreferences(context).getString("prefKey_guiVariant", "1").trim();
		for (String variant : context.getString(R.string.guiVariantsTable).split(";")) {
			String[] itemAndViews = variant.split(":", 2);
			if (itemAndViews[0].trim().equals(item) && itemAndViews.length > 1) {
				for (String view : itemAndViews[1].split(",")) {
					String[] nameAndVisibility = view.split("=");
					if (nameAndVisibility.length == 2) {
						guiMap.put(nameAndVisibility[0].trim(), Integer.valueOf(nameAndVisibility[1].trim()));
					}
				}
			}
		}
		return guiMap;
	}
}
