/*
 * Copies chosen sections of default settings into the app's default SharedPreferences. Flag i in
 * the varargs selects section i of the list, and all writes go out in one commit at the end.
 */
package com.app.lgt.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.lib.logger.Logger;

import java.util.List;
import java.util.Map;

public class SettingsImport {

	private static final String Tag="SettingsImport";

	private final Context context;

	public SettingsImport(Context _context)
	{
		context=_context;
	}

	/**
	 * Writes each section whose flag is true into the default SharedPreferences; the flags follow
	 * the order of the sections.
	 */
	public void importSettings(List<Map<String,Object>> _settings, boolean... _sections)
	{
		SharedPreferences.Editor ed=PreferenceManager.getDefaultSharedPreferences(context).edit();
		for (int i=0;i<_sections.length;i++) {
			if (!_sections[i]) continue;
			Logger.i(Tag,"import section "+(i+1),false);
			// A flag past the end of the list throws IndexOutOfBoundsException, and missing
			// trailing flags leave those sections unwritten.
			for (Map.Entry<String,Object> pref:_settings.get(i).entrySet()) {
				// A value that is not a Boolean must be a String, or the cast throws
				// ClassCastException.
				if (pref.getValue() instanceof Boolean) ed.putBoolean(pref.getKey(),(Boolean)pref.getValue());
				else ed.putString(pref.getKey(),(String)pref.getValue());
			}
		}
		ed.commit();
	}
}
