/*
 * Small helpers for the app. They cover a permission check for the running process, a short toast,
 * and a network check that logs its result under the caller's tag. The last helper gives the
 * lowercase MD5 hex form in which Connection sends passwords.
 */
package com.lib.customtools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.widget.Toast;

import com.lib.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CustomTools {

	public static boolean check_permission(Context _context, String _permission)
	{
		// Passes this process's own pid and uid, so the answer is about the running app.
		return _context.checkPermission(_permission, Process.myPid(), Process.myUid())==PackageManager.PERMISSION_GRANTED;
	}

	public static void ShowToast(Context _context, String _message)
	{
		Toast.makeText(_context,_message,Toast.LENGTH_SHORT).show();
	}

	public static boolean haveNetworkConnection(Context _context, String _tag)
	{
		ConnectivityManager cm=(ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network this is null, which counts as not connected.
		NetworkInfo info=cm.getActiveNetworkInfo();
		boolean connected=(info!=null)&&(info.isConnected());
		Logger.v(_tag,"network connected = "+connected,false);
		return connected;
	}

	// пароль для сервиса: MD5 строчными hex-цифрами
	public static String getMD5String(String _text)
	{
		try {
			byte[] digest=MessageDigest.getInstance("MD5").digest(_text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex=new StringBuilder();
			// %02x prints each byte as unsigned with two lowercase digits, so -1 becomes "ff" and
			// 10 becomes "0a". The 16 digest bytes give 32 characters.
			for (byte b:digest) hex.append(String.format("%02x",b));
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e) {
			// Java platforms must provide MD5, so this branch only rethrows unchecked.
			throw new IllegalStateException(e);
		}
	}
}
