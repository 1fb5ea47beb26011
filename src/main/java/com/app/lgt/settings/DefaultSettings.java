package com.app.lgt.settings;

import android.content.Context;

import com.app.LiveGPSTracker.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's default settings: seven sections, each a map of preference key to value (String or
 * Boolean), in the order SettingsImport.importSettings takes its flags.
 */
public class DefaultSettings {

	public static List<Map<String,Object>> getDefaultSettings(Context _context)
	{
		List<Map<String,Object>> settings=new ArrayList<Map<String,Object>>();
		// отправка точек
		settings.add(section(_context.getString(R.string.pref_sendtype),_context.getString(R.string.pref_sndtype_byhands),
				_context.getString(R.string.pref_sendparam),"0"));
		// прореживание трека
		settings.add(section(_context.getString(R.string.pref_prorezhivanie),"20"));
		// доступ к поездкам
		settings.add(section(_context.getString(R.string.pref_access),_context.getString(R.string.access_for_friends)));
		// фото
		settings.add(section("pref_copy_foto",true));
		// язык и автозапуск
		settings.add(section("pref_language","0","pref_autostart_new","1"));
		// лог
		settings.add(section("pref_log_mode",false));
		// работа сервиса
		settings.add(section("is_foreground",false,"pref_wakeup_device",false));
		return settings;
	}

	private static Map<String,Object> section(Object... _keysAndValues)
	{
		Map<String,Object> section=new HashMap<String,Object>();
		for (int i=0;i<_keysAndValues.length;i+=2) {
			section.put((String)_keysAndValues[i],_keysAndValues[i+1]);
		}
		return section;
	}
}
