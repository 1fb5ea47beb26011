/*
 * Callback through which Connection.TaskAddDevice hands over the service's answer.
 */
package com.app.lgtregistration;

public interface AsyncTaskComplete {
	void processFinish(String output);
}
