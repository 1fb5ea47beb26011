/*
 * Callback through which Connection.CheckLoginTask hands over the service's answer.
 */
package com.app.lgtlogin;

public interface CheckLoginTaskComplete {
	void checkLoginProcessFinish(String output);
}
