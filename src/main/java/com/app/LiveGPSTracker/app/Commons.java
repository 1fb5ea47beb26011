package com.app.LiveGPSTracker.app;

import android.content.Context;

public class Commons {

	/**
	 * Applies the app's language setting to the given context; the rule is App_Application's.
	 */
	public static void initLocale(Context _context)
	{
		((App_Application)_context.getApplicationContext()).initLocale(_context);
	}

	/**
	 * The language code ("en", "ru", ...) of the locale in force for the context's resources.
	 */
	public static String getCurrentLocale(Context _context)
	{
		return _context.getResources().getConfiguration().locale.getLanguage();
	}
}
