package com.app.LiveGPSTracker.app;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceManagerImpl {

	// whether the service _className of package _packageName runs now
	public static boolean isServiceRunning(Context _context, String _packageName, String _className)
	{
		ActivityManager manager=(ActivityManager)_context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service:manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getPackageName().equals(_packageName)
					&&service.service.getClassName().equals(_className)) {
				return true;
			}
		}
		return false;
	}
}
