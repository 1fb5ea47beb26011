package com.lib.logger;

import android.content.Context;

/**
 * Writes an uncaught exception with its stack trace to the log file, then hands it on to the
 * handler that was set before.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String Tag="ExceptionHandler";

	private final String packageName;
	private final Thread.UncaughtExceptionHandler previousHandler;

	private ExceptionHandler(Context _context, Thread.UncaughtExceptionHandler _previousHandler)
	{
		packageName=_context.getPackageName();
		previousHandler=_previousHandler;
	}

	public static Thread.UncaughtExceptionHandler inContext(Context _context)
	{
		return new ExceptionHandler(_context,Thread.getDefaultUncaughtExceptionHandler());
	}

	@Override
	public void uncaughtException(Thread _thread, Throwable _e)
	{
		Logger.e(Tag,"Crash of "+packageName+" in thread "+_thread.getName(),_e,true);
		if (previousHandler!=null) previousHandler.uncaughtException(_thread,_e);
	}
}
