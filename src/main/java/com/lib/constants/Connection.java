/*
 * Talks to the tracking web service and turns its answer codes into user messages. Each task POSTs
 * its execute arguments through post, which form-encodes them for HttpTools on a background
 * thread. The task then hands the answer body to a delegate on the UI thread, and that body is
 * null when no answer came. Callers create a task, set its public delegate, then call execute with
 * the arguments in the order that task's comment gives. The Translate methods map a returned code
 * to a string resource through translate, and the locale calls pass straight to Commons.
 */
package com.lib.constants;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.app.LiveGPSTracker.app.Commons;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.lgtregistration.AsyncTaskComplete;
import com.app.lgtregistration.R;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class Connection {

	private static final String Tag = "Connection";
	/**
	 * Base address to which each task appends its page name. HttpTools swaps its scheme and host
	 * when the lgt.service property is set.
	 */
	private static final String SERVICE_URL = "https://geotrace.example/";

	public static String getCurrentLocale(Context context) {
		return Commons.getCurrentLocale(context);
	}

	public static void initLocale(Context context) {
		Commons.initLocale(context);
	}

	// POSTs the name/value pairs to the service page; passwords go as MD5 under "passmd"
	private static String post(Context context, String page, String... fields) {
		Map<String, String> post_params = new HashMap<String, String>();
		// Arguments alternate name and value. The i + 1 bound skips a trailing name that has no
		// value, and a repeated name keeps its last value, so ("a","1","b") sends only a=1.
		for (int i = 0; i + 1 < fields.length; i += 2) {
			post_params.put(fields[i], fields[i + 1]);
		}
		Logger.v(Tag, "POST " + page, false);
		// This call blocks on the network, so post is only called from doInBackground. It returns
		// null when no answer came.
		return HttpTools.get_https_post_response(context, SERVICE_URL + page, post_params);
	}

	// a service request whose answer goes to the delegate's checkLoginProcessFinish
	public abstract static class CheckLoginTask extends AsyncTask<String, Void, String> {
		/**
		 * Must be set before execute, because onPostExecute calls it without a null check.
		 */
		public CheckLoginTaskComplete delegate;
		protected Context context;

		CheckLoginTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPostExecute(String result) {
			delegate.checkLoginProcessFinish(result);
		}
	}

	// execute(login, password): "1000;<monitoring platform>" when the account fits, else an error code
	public static class TaskLoginConfirm extends CheckLoginTask {
		public TaskLoginConfirm(Context context) {
			super(context);
		}

		@Override
		protected String doInBackground(String... params) {
			// params[1] is the plain password, and it is hashed here on the background thread
			// before sending.
			return post(context, "checklogin.php", "username", params[0], "passmd", CustomTools.getMD5String(params[1]));
		}
	}

	// execute(login, password, language, imei): the account's JSON (see Account)
	public static class TaskAccountInfo extends CheckLoginTask {
		public TaskAccountInfo(Context context) {
			super(context);
		}

		@Override
		protected String doInBackground(String... params) {
			return post(context, "accinfo.php", "username", params[0], "passmd", CustomTools.getMD5String(params[1]),
					"lang", params[2], "imei", params[3]);
		}
	}

	public static class Account {
		/**
		 * Amounts are whole cents, so a balance of 1250 means 12.50.
		 */
		private int balance;	// cents
		private int tarcost;	// cents
		private int tarid;
		private String tarname;
		private String vlt;

		public int getBalance() {
			return balance;
		}

		public int getTarcost() {
			return tarcost;
		}

		public int getTarid() {
			return tarid;
		}

		public String getTarname() {
			return tarname;
		}

		public String getVlt() {
			return vlt;
		}
	}

	// execute(login, password, imei, mode "1" add / "2" add again, "check" / "nocheck"): the service's code
	public static class TaskAddDevice extends AsyncTask<String, Void, String> {
		/**
		 * Must be set before execute, because onPostExecute calls it unchecked.
		 */
		public AsyncTaskComplete delegate;
		private Context context;
		private Activity activity;
		private ProgressDialog progressDialog;

		public TaskAddDevice(Context context, Activity activity) {
			this.context = context;
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. The dialog cannot be cancelled, so it
			// stays up until onPostExecute.
			progressDialog = new ProgressDialog(activity);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(activity.getString(R.string.adddevice_progress));
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			return post(context, "adddevice.php", "username", params[0], "passmd", CustomTools.getMD5String(params[1]),
					"imei", params[2], "mode", params[3], "check", params[4]);
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissing the dialog of a finishing activity can fail, so that step is skipped
			// then. The delegate gets the answer either way.
			if (!activity.isFinishing() && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			delegate.processFinish(result);
		}
	}

	// execute(server, "", ""): tells the user whether the monitoring server answers
	public static class TaskConfirmServer extends AsyncTask<String, Void, String> {
		private Activity activity;
		private String server;

		public TaskConfirmServer(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(String... params) {
			// Kept in a field because onPostExecute puts the server name into its message.
			server = params[0].trim();
			// Only params[0] is read, and the POST carries an empty body.
			return HttpTools.get_https_post_response(activity, "https://" + server + "/", new HashMap<String, String>());
		}

		@Override
		protected void onPostExecute(String result) {
			// Any non-null answer counts as success, even an empty body. Only null, meaning no
			// answer, gives the failure text.
			CustomTools.ShowToast(activity, activity.getString(result != null ? R.string.server_check_ok : R.string.server_check_fail, server));
		}
	}

	// The user's message for a service code: none ("") means no answer came
	private static String translate(Context context, String code, String[] codes, int... messages) {
		// TextUtils.isEmpty is also true for null, so a failed request and an empty body both give
		// service_no_answer.
		if (TextUtils.isEmpty(code)) {
			return context.getString(R.string.service_no_answer);
		}
		// codes[i] selects messages[i], so both lists must match in order and length. For example,
		// TranslateAddDeviceAnswer with "1103" picks answ_imei_other_account, while "1500" matches
		// nothing and gives service_error with "1500" filled in.
		for (int i = 0; i < codes.length; i++) {
			if (codes[i].equals(code)) {
				return context.getString(messages[i]);
			}
		}
		return context.getString(R.string.service_error, code);
	}

	public static String TranslateConfirmLoginCode(Context context, String code) {
		return translate(context, code, new String[] {"1001", "1002", "1103"},
				R.string.answ_wrong_login, R.string.answ_not_confirmed, R.string.answ_imei_other_account);
	}

	public static String TranslateRegistrationCode(Context context, String code) {
		return translate(context, code, new String[] {"1001", "1002"},
				R.string.answ_empty_field, R.string.answ_login_taken);
	}

	public static String TranslateConfirmCode(Context context, String code) {
		return translate(context, code, new String[] {"1001", "1002"},
				R.string.answ_wrong_code, R.string.answ_no_login);
	}

	public static String TranslateConfirmNewCode(Context context, String code) {
		// Here "1000" is listed and gives answ_new_code. In the other Translate methods that code
		// falls through to service_error.
		return translate(context, code, new String[] {"1000", "1001", "1002"},
				R.string.answ_new_code, R.string.answ_wrong_login, R.string.answ_confirmed_already);
	}

	public static String TranslateCheckCodeConfirmation(Context context, String code) {
		return translate(context, code, new String[] {"1002"},
				R.string.answ_wrong_login);
	}

	public static String TranslateAddDeviceAnswer(Context context, String code) {
		return translate(context, code, new String[] {"1001", "1002", "1103"},
				R.string.answ_wrong_login, R.string.answ_no_imei, R.string.answ_imei_other_account);
	}
}
