/*
 * Keeps process-wide logging switches in static fields and sends each message to logcat, a log
 * file, or both. Setters configure it at startup. v, i and e write to logcat when debugLogging is
 * on, then pass to the synchronized toFile, which writes only when fileLogging is on and the
 * caller passed true. The folder is filePath when set, else the context's files folder, else
 * nothing is written.
 */
package com.lib.logger;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug logging goes to android.util.Log. With file logging on, a call whose last argument is true
 * is also appended to <file path>/<file name>.log.
 */
public class Logger {

	/**
	 * Both switches start off, so nothing is logged anywhere until a setter turns one on.
	 */
	private static boolean fileLogging=false;
	private static boolean debugLogging=false;
	private static String fileName="log";
	/**
	 * While null, toFile falls back to the context's files folder.
	 */
	private static String filePath=null;
	private static String appVersion="";
	private static Context context=null;

	public static void setFileLogging(boolean _fileLogging) { fileLogging=_fileLogging; }

	public static void setDebugLogging(boolean _debugLogging) { debugLogging=_debugLogging; }

	public static void setFileName(String _fileName) { fileName=_fileName; }

	public static void setFilePath(String _filePath) { filePath=_filePath; }

	public static void setAppVersion(String _appVersion) { appVersion=_appVersion; }

	// the app's files folder holds the log while no file path is set
	public static void setContext(Context _context) { context=_context; }

	public static void v(String _tag, String _msg, boolean _toFile)
	{
		if (debugLogging) Log.v(_tag,_msg);
		toFile("V",_tag,_msg,_toFile);
	}

	public static void i(String _tag, String _msg, boolean _toFile)
	{
		if (debugLogging) Log.i(_tag,_msg);
		toFile("I",_tag,_msg,_toFile);
	}

	public static void e(String _tag, String _msg, boolean _toFile)
	{
		if (debugLogging) Log.e(_tag,_msg);
		toFile("E",_tag,_msg,_toFile);
	}

	public static void e(String _tag, String _msg, Throwable _e, boolean _toFile)
	{
		// The stack trace follows the message on a new line, so logcat and the file each get it as
		// one entry.
		e(_tag,_msg+"\n"+Log.getStackTraceString(_e),_toFile);
	}

	/**
	 * synchronized keeps lines from different threads from interleaving in the file.
	 */
	private static synchronized void toFile(String _level, String _tag, String _msg, boolean _toFile)
	{
		if ((!fileLogging)||(!_toFile)) return;

		File folder;
		if (filePath!=null) folder=new File(filePath);
		else if (context!=null) folder=context.getFilesDir();
		else return;
		// A folder that cannot be made surfaces as an IOException when the writer opens.
		folder.mkdirs();

		String time=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US).format(new Date());
		// Opens in append mode, so each call adds one line to, for example, <folder>/log.log under
		// the default name.
		try (FileWriter writer=new FileWriter(new File(folder,fileName+".log"),true)) {
			writer.write(time+" v"+appVersion+" "+_level+"/"+_tag+": "+_msg+"\n");
		}
		catch (IOException ex) {
			if (debugLogging) Log.e("Logger","log file is not written",ex);
		}
	}
}
