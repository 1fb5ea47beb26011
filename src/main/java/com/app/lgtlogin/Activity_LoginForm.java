/*
 * Shows a login form that checks credentials with a background request, stores them in the default
 * shared preferences and reports back to the caller with result code 10004 and an "exit" extra.
 * Launch extras choose the layout. When opened from settings with saved credentials, it fills in
 * the fields and hides the registration link. Otherwise the link opens the registration screen for
 * a result. After a successful login, packages that pass the name check query account info and
 * branch on an IMEI check code, which can lead to an add-device dialog whose request is answered
 * in processFinish. When launched with reg_not_confirm, an inner AsyncTask first asks the server
 * whether the stored account's registration is confirmed.
 */
package com.app.lgtlogin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.app.lgtregistration.Activity_Registration;
import com.app.lgtregistration.AsyncTaskComplete;
import com.app.lgtregistration.R;
import com.google.gson.Gson;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_LoginForm extends Activity implements AsyncTaskComplete, CheckLoginTaskComplete {

	/**
	 * Only one progress dialog is tracked at a time; loginConfirm dismisses any visible one before
	 * it creates a new one, and checkLoginProcessFinish dismisses it when the login check returns.
	 */
	private ProgressDialog 	progressDialog;
	private static final String	Tag = "LoginForm";
	private SharedPreferences settings;
	/**
	 * Single editor used by every method and the inner task. Each group of puts is persisted only
	 * at the following commit(), so credentials written before a commit become visible to later
	 * settings.getString reads, which AddDeviceRegistrationStep depends on.
	 */
	private SharedPreferences.Editor settings_editor;
	/**
	 * Set in onCreate and cleared by the first onResume, so the registration label reset in
	 * onResume skips the resume that directly follows creation.
	 */
	private boolean is_oncreate = false;
	private boolean login_required;
	private LinearLayout layout_registr;
	private ImageButton btn_ignore;
	/**
	 * Read from the launch extras; the value 1 selects the white button drawable, the white text
	 * colors and black caption text, and any other value keeps the default style.
	 */
	private int app_theme = 0;

	private String app_version, app_prefix;
	/**
	 * When true, a confirmed registration leads on to the paid add-device step instead of simply
	 * closing the form.
	 */
	private boolean device_reg;
	/**
	 * When true, the add-device dialog has no terms checkbox and its Add button starts enabled,
	 * and getStrDate moves the shown date to the first of the month.
	 */
	private boolean reg_hosting;
	private String reg_logo_caption;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
		setTitle(getString(R.string.app_name));

		Logger.v(Tag, "Locale type = " + Connection.getCurrentLocale(this), false);
		Connection.initLocale(this);

		setContentView(R.layout.login_form);

		Logger.i(Tag, "onCreate", false);
		is_oncreate = true;

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

		reg_hosting = false;
		device_reg = false;

		app_version = "";
		app_prefix = "";

		String login_caption = "";

		boolean start_from_settings = false;
		boolean reg_not_confirm = false;

		Bundle extras = null;

		// Each extra is read in its own try block, so a null Bundle only raises a caught
		// NullPointerException and the field keeps the default set above. A Bundle that lacks a
		// key returns false, 0 or null instead.
		try {
			extras = getIntent().getExtras();		
		} catch(java.lang.NullPointerException e) {}

		try {
			app_theme = extras.getInt("app_theme");
		} catch(java.lang.NullPointerException e) {}

		try {
			start_from_settings = extras.getBoolean("start_from_settings");
		} catch(java.lang.NullPointerException e) {}

		try {
			reg_not_confirm = extras.getBoolean("reg_not_confirm");
		} catch(java.lang.NullPointerException e) {}

		try {
			app_version = extras.getString("app_version");
		} catch(java.lang.NullPointerException e) {}

		try {
			app_prefix = extras.getString("app_prefix");
		} catch(java.lang.NullPointerException e) {}

		try {
			device_reg = extras.getBoolean("device_reg");	
		} catch(java.lang.NullPointerException e) {}
		
		try {
			reg_hosting = extras.getBoolean("reg_hosting");	
		} catch(java.lang.NullPointerException e) {}

		try {
			login_caption = extras.getString("login_caption");
		} catch(java.lang.NullPointerException e) {}

		try {
			login_required = extras.getBoolean("login_required");
		} catch(java.lang.NullPointerException e) {
			login_required = false;
		}

		try {
			reg_logo_caption = extras.getString("reg_logo_caption");
		} catch(java.lang.NullPointerException e) {
			reg_logo_caption = "";
		}

		// The confirmation check uses the stored credentials, not the form fields, and its answer
		// arrives in TaskRegistrationCheckConfirmation.onPostExecute after the layout below is
		// built.
		if(reg_not_confirm) {
			TaskRegistrationCheckConfirmation mTaskRegistrationCheckConfirmation = new TaskRegistrationCheckConfirmation();
			mTaskRegistrationCheckConfirmation.execute(settings.getString("pref_lgt_login", ""), settings.getString("pref_lgt_passwd", ""));
		}

		layout_registr = (LinearLayout) findViewById(R.id.layout_registr);
		btn_ignore = (ImageButton) findViewById(R.id.btn_ignore);
		final TextView ignore_text = (TextView) findViewById(R.id.text_ignore);
		final Button btn_save_auth = (Button) findViewById(R.id.btn_save_auth);
		
		final EditText edit_login = (EditText) findViewById(R.id.edit_login);
		final EditText edit_password = (EditText) findViewById(R.id.edit_password);
		
		final FrameLayout empty_layout = (FrameLayout) findViewById(R.id.empty_layout_add_device);
		
		empty_layout.setVisibility(View.GONE);
		
		TextView login_caption_view = (TextView) findViewById(R.id.login_caption_view);
		login_caption_view.setText(login_caption);

		String login = settings.getString("pref_lgt_login", "");
		String passwd = settings.getString("pref_lgt_passwd", "");
		
		// Both stored values must be empty for this to apply. Then the settings-style layout is
		// dropped and the registration link is shown, even if the caller asked for the settings
		// variant.
		if ((login.equals("") && passwd.equals(""))) {
			start_from_settings = false;
		}

		// Both branches wire the keyboard Done action to loginConfirm. They differ in the button
		// label, whether the registration link is visible and whether the add-device placeholder
		// is shown.
		if(start_from_settings) {	// Started from settings: hide the registration link
			edit_login.setText(login);
			edit_password.setText(passwd);
			
			edit_password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | 
					InputType.TYPE_CLASS_TEXT);
			
			edit_password.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Returning false after handling Done lets the default editor action still
					// run.
					if(actionId == EditorInfo.IME_ACTION_DONE) {

						loginConfirm();

						InputMethodManager imm = (InputMethodManager)getSystemService(Activity_LoginForm.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(edit_password.getWindowToken(), 0);						
					}
						return false;
				}
			});
			
			ignore_text.setText(getText(R.string.login_settings_ignore).toString());
			layout_registr.setVisibility(android.view.View.GONE);
			
			// The empty placeholder becomes visible only in the settings variant when no device
			// registration was requested.
			if (device_reg) {
				empty_layout.setVisibility(android.view.View.GONE);	
			} else {
				empty_layout.setVisibility(android.view.View.VISIBLE);	
			}
			
			btn_save_auth.setText(getString(R.string.button_save));

			if (app_theme == 1) {
				btn_save_auth.setBackgroundResource(R.drawable.button_background_white);
				btn_save_auth.setTextColor(getResources().getColorStateList(R.color.btn_auth_white));

			} else {
				btn_save_auth.setBackgroundResource(R.drawable.button_background);
				btn_save_auth.setTextColor(getResources().getColorStateList(R.color.btn_auth));
			}
		} else {
			final TextView text_registr = (TextView) findViewById(R.id.text_registr);

			text_registr.setTypeface(null, Typeface.NORMAL);

			// Bolds the label as click feedback; onResume sets it back to normal when the user
			// returns. Request code 10003 is sent, and onActivityResult reacts only to result code
			// 10003.
			layout_registr.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					text_registr.setTypeface(null, Typeface.BOLD);

					Intent mIntentRegistration = new Intent(Activity_LoginForm.this, Activity_Registration.class);

					// The registration screen gets prefix and version joined by an underscore, for
					// example prefix "a" and version "2" give "a_2".
					mIntentRegistration.putExtra("app_ver", app_prefix + "_" + app_version);
					mIntentRegistration.putExtra("reg_hosting", reg_hosting);
					mIntentRegistration.putExtra("logo_caption", reg_logo_caption);
					mIntentRegistration.putExtra("app_theme", app_theme);

					startActivityForResult(mIntentRegistration, 10003);
				}
			});
			
			edit_password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | 
					InputType.TYPE_CLASS_TEXT);
			
			edit_password.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(actionId == EditorInfo.IME_ACTION_DONE) {

						loginConfirm();

						InputMethodManager imm = (InputMethodManager)getSystemService(Activity_LoginForm.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(edit_password.getWindowToken(), 0);						
					}
						return false;
				}
			});
			
			btn_save_auth.setText(getString(R.string.button_enter));

			if (app_theme == 1) {
				btn_save_auth.setBackgroundResource(R.drawable.button_background_white);
				btn_save_auth.setTextColor(getResources().getColorStateList(R.color.btn_auth_white));

			} else {
				btn_save_auth.setBackgroundResource(R.drawable.button_background);
				btn_save_auth.setTextColor(getResources().getColorStateList(R.color.btn_auth));
			}
		}

		// Both the settings and the normal layout share this handler, so saving and logging in run
		// the same loginConfirm path.
		btn_save_auth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loginConfirm();				
			}
		});

		// Skipping the form reports exit=true to the caller only when login is required. Otherwise
		// the activity just finishes with whatever result was set before.
		btn_ignore.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				if(login_required) {
					Intent intent = new Intent();
					intent.putExtra("exit", true);
					setResult(10004, intent);
				}

				finish();
			}
		});

		ignore_text.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Shows the pressed image on the arrow button for feedback, then takes the same
				// exit path as tapping the button itself.
				btn_ignore.setImageDrawable(getResources().getDrawable(R.drawable.next_pressed));

				if(login_required) {
					Intent intent = new Intent();
					intent.putExtra("exit", true);
					setResult(10004, intent);
				}

				finish();
			}
		});


		if (app_theme == 1) {
			ignore_text.setTextColor(Color.BLACK);
			login_caption_view.setTextColor(Color.BLACK);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.v(Tag, "onKeyDown", false);		

		boolean result = true;	

		// Returns true for the back key, so the key is consumed and back cannot close the form;
		// every other key is passed to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			result = false;	
		}

		if(!result) return true;
		else {
			Logger.v(Tag, "return super.onKeyDown(keyCode, event)", false);
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Logger.i(Tag, "onActivityResult", false);

		// Only result code 10003 is handled, whichever request started the registration screen. A
		// finish_state of 0 counts as confirmed; any other value, or a missing one read as -1,
		// shows a toast and closes the form.
		if (resultCode == 10003) {
			int reg_result = intent.getIntExtra("finish_state", -1);

			if (reg_result == 0)	{	// Registration was confirmed
				if (device_reg) {
					AddDeviceRegistrationStep();					
				} else {
					finish();
				}
			} else {
				CustomTools.ShowToast(this, getResources().getString(R.string.registration_not_finished));
				finish();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();		

		// After the first resume following onCreate, every later resume returns the registration
		// label to normal weight, undoing the bold set when the label was tapped.
		if(!is_oncreate) {
			TextView text_registr = (TextView) findViewById(R.id.text_registr);
			text_registr.setTypeface(null, Typeface.NORMAL);
		} else {
			is_oncreate = false;
		}

	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Checks for a network first, then trims both fields in place. Empty input either returns
	 * exit=true (login required) or clears the stored account and returns exit=false. Non-empty
	 * input starts the login check, whose answer goes to checkLoginProcessFinish.
	 */
	private void loginConfirm() {

		final EditText edit_login = (EditText) findViewById(R.id.edit_login);
		final EditText edit_password = (EditText) findViewById(R.id.edit_password);

		// Without a network connection nothing is changed or sent and the form stays open.
		if(!CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
			CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet));
			return;
		}

		// Writing the trimmed text back makes later reads of the fields, such as the credential
		// saves in checkLoginProcessFinish, see the trimmed values.
		edit_login.setText(edit_login.getText().toString().trim());
		edit_password.setText(edit_password.getText().toString().trim());

		if((edit_login.getText().toString().trim().equals("")) || (edit_password.getText().toString().trim().equals(""))) {
			if(login_required) {
				Intent intent = new Intent();
				intent.putExtra("exit", true);
				setResult(10004, intent);
			} else {
				// Clearing the input counts as a logout: the stored login, password and platform
				// are blanked and reg_state is set to -1 before the caller gets exit=false.
				settings_editor.putString("pref_lgt_login", "");
				settings_editor.putString("pref_lgt_passwd", "");
				settings_editor.putString("m_platform", "");
				settings_editor.putInt("reg_state", -1);
				
				if (getPackageName().contains("realtimetracker")) {
					settings_editor.putBoolean("imei_valid", false);
				}
				
				settings_editor.commit();

				Intent intent = new Intent();
				intent.putExtra("exit", false);
				setResult(10004, intent);
			}

			finish();
		} else {
			// Remembers the login stored before this attempt; failed checks and the PIN warning
			// later reset it to an empty string.
			settings_editor.putString("old_login", settings.getString("pref_lgt_login", ""));
			settings_editor.commit();
	    	
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			// Not cancelable, so the user cannot dismiss it while the login request is running; it
			// is closed in checkLoginProcessFinish.
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.progress_auth));
			progressDialog.show();

			Connection.TaskLoginConfirm mTaskLoginConfirm = new Connection.TaskLoginConfirm(this);
			mTaskLoginConfirm.delegate = this;		
			mTaskLoginConfirm.execute(edit_login.getText().toString().trim(), edit_password.getText().toString().trim());
		}
	}

	/**
	 * Loads account details using the login and password stored in preferences, not the form
	 * fields, so each caller commits the credentials before calling. A non-empty JSON answer opens
	 * a dialog with tariff and balance, and its Add button sends the add-device request handled by
	 * processFinish.
	 */
	private void AddDeviceRegistrationStep() {
		
		final EditText edit_login = (EditText) findViewById(R.id.edit_login);
		final EditText edit_password = (EditText) findViewById(R.id.edit_password);
		
		Connection.TaskAccountInfo mTaskAccountInfo = new Connection.TaskAccountInfo(this.getApplicationContext());
		
		mTaskAccountInfo.delegate = new CheckLoginTaskComplete() {
			@Override
			public void checkLoginProcessFinish(String response) {
		    	if((response != null) && !response.equals("") && !isFinishing()) {
		    		Gson gson = new Gson();

		    		final Connection.Account mAccount = gson.fromJson(response, Connection.Account.class);
		    		
		    		// Amounts arrive as integers in hundredths and are divided by 100.0, for
		    		// example 12345 becomes 123.45 followed by the currency string.
		    		double balance = mAccount.getBalance() / 100.0;

		    		AlertDialog.Builder builder = new AlertDialog.Builder(Activity_LoginForm.this);
		    		builder.setTitle(getString(R.string.add_tracker_title));
		    		
		    		String info;
		    		// A tariff id above 4 picks the message variant that also shows the date from
		    		// getStrDate; other ids use the variant without a date.
		    		if (mAccount.getTarid() > 4) {
		    			info = getString(R.string.add_tracker_message, mAccount.getTarname(), balance + " " + mAccount.getVlt(), (mAccount.getTarcost() / 100.0) + " " + mAccount.getVlt(), (mAccount.getTarcost() / 100.0) + " " + mAccount.getVlt(), (mAccount.getTarcost() / 100.0) + " " + mAccount.getVlt(),  getStrDate());
		    		} else {
		    			info = getString(R.string.add_tracker_message1, mAccount.getTarname(), balance + " " + mAccount.getVlt(), (mAccount.getTarcost() / 100.0) + " " + mAccount.getVlt(), (mAccount.getTarcost() / 100.0) + " " + mAccount.getVlt(), (mAccount.getTarcost() / 100.0) + " " + mAccount.getVlt());
		    		}
		    		
		    		builder.setMessage(info);
		    		
		    		builder.setPositiveButton(getString(R.string.add_button), new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {

		    	    		Connection.TaskAddDevice mTaskAddDevice = new Connection.TaskAddDevice(Activity_LoginForm.this, Activity_LoginForm.this);
		    	    		mTaskAddDevice.delegate = Activity_LoginForm.this;
		    	    		// The trailing arguments "1" and "nocheck" are passed as given;
		    	    		// processFinish may resend the request with "2" in place of "1".
		    	    		mTaskAddDevice.execute(settings.getString("pref_lgt_login", ""), settings.getString("pref_lgt_passwd", ""), settings.getString("pref_imei", ""), "1", "nocheck");

		    			}});
		    		builder.setNegativeButton(getString(R.string.later_button), new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		    				dialog.dismiss();
		    				finish();

		    			}});
		    		
		    		// The checkbox is created in every case but is added to the dialog only when
		    		// reg_hosting is false, so its listener only matters in that layout.
		    		final CheckBox checkBoxLaw = new CheckBox(Activity_LoginForm.this);

		    		if (!reg_hosting) {

		    			RelativeLayout rl = new RelativeLayout(Activity_LoginForm.this);

		    			LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
		    					LinearLayout.LayoutParams.WRAP_CONTENT);

		    			rl.setLayoutParams(rlParams);

		    			LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
		    					RelativeLayout.LayoutParams.WRAP_CONTENT);

		    			checkBoxParams.setMargins(50, 30, 4, 4);

		    			checkBoxLaw.setLayoutParams(checkBoxParams);

		    			// The checkbox needs a resource id so the label's RIGHT_OF rule below can
		    			// place the text next to it.
		    			checkBoxLaw.setId(R.id.btn_check_server);
		    			rl.addView(checkBoxLaw);

		    			TextView checkBoxText = new TextView(Activity_LoginForm.this);

		    			checkBoxText.setText(getString(R.string.add_tracker_law_apply));
		    			checkBoxText.setTextColor(Color.parseColor("#00BCD4"));

		    			// Tapping the label opens the terms page in a browser; it does not tick
		    			// the box.
		    			checkBoxText.setOnClickListener(new OnClickListener() {
		    				@Override
		    				public void onClick(View v) {
		    					Intent intent = new Intent(Intent.ACTION_VIEW);

		    					intent.setData(Uri.parse("https://service-host.example/forum/viewtopic.php?f=30&t=601"));
		    					startActivity(intent);
		    				}				
		    			});

		    			RelativeLayout.LayoutParams checkBoxTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
		    					RelativeLayout.LayoutParams.WRAP_CONTENT);

		    			checkBoxTextParams.addRule(RelativeLayout.RIGHT_OF, R.id.btn_check_server);
		    			checkBoxTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		    			checkBoxTextParams.setMargins(0, 30, 0, 0);

		    			checkBoxText.setLayoutParams(checkBoxTextParams);

		    			rl.addView(checkBoxText);

		    			builder.setView(rl);

		    		} 

		    		// getButton returns a button only after the dialog has been created and shown,
		    		// so the enable call and the listener below must come after show().
		    		final AlertDialog payDialog = builder.create();
		    		payDialog.show();

		    		// Add waits for the terms box, which is shown only without reg_hosting
		    		payDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(reg_hosting);

		    		// Keeps the Add button enabled exactly while the terms box is ticked.
		    		checkBoxLaw.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

		    			@Override
		    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    				if (isChecked) {
		    					payDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		    				} else {
		    					payDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		    				}
		    			}
		    		});

		    	}
			}
		};
		
		mTaskAccountInfo.execute(settings.getString("pref_lgt_login", ""), settings.getString("pref_lgt_passwd", ""), "ru", settings.getString("pref_imei", ""));
		
	}
		
	/**
	 * Returns the date 31 days from now, formatted as dd.MM.yyyy. With reg_hosting the day is then
	 * set to the 1st of the month reached, so the shown date moves back to that month's first day.
	 */
	public String getStrDate() {
		
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.add(Calendar.DAY_OF_YEAR, 31);
		
		if (reg_hosting) {
			mCalendar.set(Calendar.DAY_OF_MONTH, 1);
		}

		return new SimpleDateFormat("dd.MM.yyyy").format(mCalendar.getTimeInMillis());
	}
	

	@Override
	public void processFinish(String response) {
		Logger.i(Tag, "LoginForm processFinish", false);

		if(response != null) {
			if(response.equalsIgnoreCase("1000")) {
				CustomTools.ShowToast(this, getString(R.string.adddevice_answ_1000));
				// The imei_valid flag is kept only for packages whose name passes this substring
				// check.
				if (getPackageName().contains("realtimetracker")) {
					settings_editor.putBoolean("imei_valid", true).commit();
				}
				finish();
			} else {
				if(response.contains("1005") || response.contains("1009")) {
					Connection.TaskAddDevice mTaskAddDevice = new Connection.TaskAddDevice(this, this);
					mTaskAddDevice.delegate = this;
					mTaskAddDevice.execute(settings.getString("pref_lgt_login", ""), settings.getString("pref_lgt_passwd", ""), settings.getString("pref_imei", ""), "2", "nocheck");
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    		builder.setMessage(Connection.TranslateAddDeviceAnswer(this, response));
		    		builder.setTitle(getString(R.string.adddevice_alert_title));
		    		
					builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		    				dialog.dismiss();
		    				finish();
		    			}});
					builder.show();
				}
			}
		} else CustomTools.ShowToast(this, getString(R.string.adddevice_network_error));
	}


	@Override
	public void checkLoginProcessFinish(String response) {
		if (!isFinishing()) {
		
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
		}

		if((response != null) && !response.equals("")) {
			String result = "";

			// An answer shorter than four characters leaves result empty, so it falls through to
			// the failure branch below.
			try {
				result = response.substring(0, 4);
			} catch(StringIndexOutOfBoundsException e) {
				Logger.e(Tag, "", e, true);
			}

			if(result.equals("1000")) {
				EditText edit_login = (EditText) findViewById(R.id.edit_login);
				EditText edit_password = (EditText) findViewById(R.id.edit_password);
				String m_platform = response.substring(5);
				
				// For packages that pass the name check, a successful login is not saved yet; an
				// account info request decides the outcome. Other packages store the credentials
				// and platform right away and return exit=false.
				if (getPackageName().contains("realtimetracker")) {
					
					Connection.TaskAccountInfo mTaskAccountInfo = new Connection.TaskAccountInfo(this.getApplicationContext());
					
					mTaskAccountInfo.delegate = new CheckLoginTaskComplete() {
						@Override
						public void checkLoginProcessFinish(String response) {
					    	// The account answer is JSON. Only a "result" of "1000" is handled
					    	// further; invalid JSON or an empty answer shows the generic
					    	// translated login message.
					    	if((response != null) && !response.equals("") && !isFinishing()) {
					    		
					    		try {
									
					    			JSONObject jsonObject = new JSONObject(response);
					    			
					    			if (jsonObject.getString("result").equals("1000")) {
					    				
					    				String apppassValue = "";
					    				
					    				try {
					    					if (!jsonObject.isNull("apppass")) {
					    						String apppass = jsonObject.getString("apppass");
						    					
					    						// Left-pad with zeros to 9 characters
					    						int zeroCount = 9 - apppass.length();
					    						String zeros = "";
					    						for (int i = 0; i < zeroCount; i++) {
					    							zeros = zeros + "0";
					    						}
						    					apppass = zeros + apppass;
					    						
						    					apppassValue = apppass;
						    					
						    					settings_editor.putString("apppass", apppassValue).commit();
						    					
						    				} else {
						    					// A null apppass is stored as "0" in preferences but
						    					// kept empty in apppassValue, which sends the 1104
						    					// branch straight to the add-device step.
						    					apppassValue = "";
						    					settings_editor.putString("apppass", "0").commit();
						    				}

					    					String imeiValue = settings.getString("pref_imei", "");
					    					
					    					// Without a stored IMEI only a warning dialog is
					    					// shown; the credentials are not saved and the form
					    					// stays open.
					    					if (imeiValue.length() == 0) {
							    				
					    						AlertDialog mAlertDialog = null;

												AlertDialog.Builder builder = new AlertDialog.Builder(Activity_LoginForm.this);
												builder.setTitle(getString(R.string.warning_title));

												builder.setMessage(getString(R.string.imei_empty_error_dlg));

												builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
													}});

												mAlertDialog = builder.create();
												mAlertDialog.show();							    						
							    				
							    			} else {
							    				if (!jsonObject.isNull("checkimei")) {						    					
							    					
							    					int result = jsonObject.getInt("checkimei");

							    					Logger.v(Tag, "IMEI check result: " + result, false);

							    					// 1102 saves the account, marks the IMEI valid and
							    					// returns exit=false. 1104 leads to the add-device
							    					// step or a PIN warning. 1103 and 1105 are handled
							    					// further below, and any other code does nothing.
							    					if (result == 1102) {
							    						
									    				// The credentials and platform are committed first
									    				// and imei_valid in a second commit; both are
									    				// written before finish().
									    				settings_editor.putString("pref_lgt_login", edit_login.getText().toString());
									    				settings_editor.putString("pref_lgt_passwd", edit_password.getText().toString());
														settings_editor.putString("m_platform", m_platform);
														settings_editor.commit();
														
									    				settings_editor.putBoolean("imei_valid", true).commit();
									    					
									    				Intent intent = new Intent();
														intent.putExtra("exit", false);
														setResult(10004, intent);
														finish();							    						
							    						
							    					} else if (result == 1104) {
							    						
							    						if (apppassValue.length() == 0) {
							    							
										    				settings_editor.putString("pref_lgt_login", edit_login.getText().toString());
										    				settings_editor.putString("pref_lgt_passwd", edit_password.getText().toString());
															settings_editor.putString("m_platform", m_platform);
															settings_editor.commit();
															
															AddDeviceRegistrationStep();

							    						} else {					    							
							    							char[] apppassArray = apppassValue.toCharArray();
							    							
							    							if (apppassArray != null && apppassArray.length != 0) {
							    								
							    								// The last character of the padded PIN is compared
							    								// as a char code. A match shows a warning and saves
							    								// nothing, and closing the warning clears old_login;
							    								// any other value saves the account and goes on to
							    								// the add-device step.
							    								int value = apppassArray[apppassArray.length - 1];
							    								
							    								if (value == 49) {

							    									AlertDialog mAlertDialog = null;
							    									
							    									AlertDialog.Builder builder = new AlertDialog.Builder(Activity_LoginForm.this);
							    									builder.setTitle(getString(R.string.warning_title));
													    		
							    									builder.setMessage(getString(R.string.warning_pin));
													    		
							    									builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
							    										public void onClick(DialogInterface dialog, int which) {
							    			    							settings_editor.putString("old_login", "");
							    			    							settings_editor.commit();
							    										}});

							    									mAlertDialog = builder.create();
							    									mAlertDialog.show();

							    									return;
							    								} else {

												    				settings_editor.putString("pref_lgt_login", edit_login.getText().toString());
												    				settings_editor.putString("pref_lgt_passwd", edit_password.getText().toString());
																	settings_editor.putString("m_platform", m_platform);
																	settings_editor.commit();

							    									AddDeviceRegistrationStep();
																	return;
							    								}
							    								
							    							} else {
											    				settings_editor.putString("pref_lgt_login", edit_login.getText().toString());
											    				settings_editor.putString("pref_lgt_passwd", edit_password.getText().toString());
																settings_editor.putString("m_platform", m_platform);
																settings_editor.commit();

							    								AddDeviceRegistrationStep();
							    							}
							    						}
							    						
							    						
							    					} else if ((result == 1103) || (result == 1105)) {
							    						
							    						// 1103 rejects the login with a translated toast and
							    						// clears old_login. 1105 saves the account with
							    						// imei_valid set to false and returns exit=false.
							    						if (result == 1103) {
							    							
								    						settings_editor.putString("old_login", "");
							    							settings_editor.commit();
															
								    						CustomTools.ShowToast(Activity_LoginForm.this, Connection.TranslateConfirmLoginCode(Activity_LoginForm.this, String.valueOf(result)));
							    						} else {
														
								    						settings_editor.putString("pref_lgt_login", edit_login.getText().toString());
								    						settings_editor.putString("pref_lgt_passwd", edit_password.getText().toString());
								    						settings_editor.putString("m_platform", m_platform);
								    						settings_editor.commit();
															
								    						settings_editor.putBoolean("imei_valid", false).commit();
								    						
								    						Intent intent = new Intent();
								    						intent.putExtra("exit", false);
								    						setResult(10004, intent);
								    						finish();
							    						}
							    					}
							    				} 
							    			}
					    				} catch (NumberFormatException nfe) {
					    					// getInt on a field that cannot be read as a number
					    					// raises JSONException, which the outer handler
					    					// catches, so this handler only covers a
					    					// NumberFormatException thrown some other way.
					    					Logger.e(Tag, "unavailable json format", true);
					    				}
					    			}

								} catch (JSONException jse) {
									jse.printStackTrace();
									CustomTools.ShowToast(Activity_LoginForm.this, Connection.TranslateConfirmLoginCode(Activity_LoginForm.this, ""));
								}
					    	} else {
		    					CustomTools.ShowToast(Activity_LoginForm.this, Connection.TranslateConfirmLoginCode(Activity_LoginForm.this, ""));
							}
						}
					};
					
					// This request uses the form fields, because the credentials are not in
					// preferences yet at this point.
					mTaskAccountInfo.execute(edit_login.getText().toString(), edit_password.getText().toString(), "ru", settings.getString("pref_imei", ""));

					
					
				} else {

					settings_editor.putString("pref_lgt_login", edit_login.getText().toString());
					settings_editor.putString("pref_lgt_passwd", edit_password.getText().toString());
					settings_editor.putString("m_platform", m_platform);
					settings_editor.commit();
					
					Intent intent = new Intent();
					intent.putExtra("exit", false);
					setResult(10004, intent);
					finish();
				}
			} else {
				// A failed check clears the remembered previous login, and the translated result
				// code is shown while the form stays open.
				settings_editor.putString("old_login", "");
				settings_editor.commit();

				CustomTools.ShowToast(this, Connection.TranslateConfirmLoginCode(this, result));
			}
		} else {
			CustomTools.ShowToast(this, Connection.TranslateConfirmLoginCode(this, ""));
		}
	}

	/**
	 * Posts the stored login and the MD5 of the stored password to the confirmation endpoint on a
	 * background thread, then acts on the answer on the UI thread. It reads the activity's fields
	 * app_prefix, app_version, reg_hosting, reg_logo_caption, app_theme and device_reg.
	 */
	public class TaskRegistrationCheckConfirmation extends AsyncTask<String, Void, String> {

		String login;
		String passwd;

		@Override
		protected String doInBackground(String... params) {
			try {    			
				// The check only covers an empty array; a one-element array throws
				// IndexOutOfBoundsException, which is caught and leaves passwd null.
				if(params.length > 0) {
					login = params[0];
					passwd = params[1];
				}
			} catch(IndexOutOfBoundsException e) {}

			String pass_md5 = CustomTools.getMD5String(passwd);

			String url_param = "https://service-host.example/regaccchecenabled.php";
			Map<String, String> params_map = new HashMap<String, String>();

			params_map.put("username", login);
			params_map.put("passmd", pass_md5);

			String string_response = HttpTools.get_https_post_response(Activity_LoginForm.this, url_param, params_map);

			return string_response;
		}

		@Override 
		protected void onProgressUpdate(Void... arg0) {
			super.onProgressUpdate(arg0);
		}   

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);

			if(response != null) {
				// "1000" reopens the registration screen with event 2 and request code 1. Its
				// result comes back through onActivityResult, which reacts only to result code
				// 10003.
				if(response.equalsIgnoreCase("1000")) {	// Registration was not confirmed

					Intent mIntentRegistration = new Intent(Activity_LoginForm.this, Activity_Registration.class);

					mIntentRegistration.putExtra("event", 2);
					mIntentRegistration.putExtra("app_ver", app_prefix + "_" + app_version);
					mIntentRegistration.putExtra("reg_hosting", reg_hosting);
					mIntentRegistration.putExtra("logo_caption", reg_logo_caption);
					mIntentRegistration.putExtra("app_theme", app_theme);
					startActivityForResult(mIntentRegistration, 1);

				} else if(response.equalsIgnoreCase("1001")) {	// Registration was confirmed
					// A fresh editor on the same default preferences is used here. It marks
					// reg_state as 0 before going on to the add-device step or closing.
					SharedPreferences.Editor settings_editor = PreferenceManager.getDefaultSharedPreferences(Activity_LoginForm.this).edit();

					settings_editor.putInt("reg_state", 0);
					settings_editor.commit();

					if (device_reg) {
						AddDeviceRegistrationStep();
						
					} else {
						finish();
					}
				} else {
					// Any other non-null answer is shown translated in a dialog; a null answer
					// does nothing.
					final View check_message_layout = View.inflate(
							Activity_LoginForm.this,
							R.layout.alert_message, null);

					((TextView) check_message_layout.findViewById(R.id.text_alert)).setText(Connection.TranslateCheckCodeConfirmation(Activity_LoginForm.this, response));

					AlertDialog.Builder message_builder = new AlertDialog.Builder(Activity_LoginForm.this);

					message_builder.setView(check_message_layout);
					message_builder.setTitle(getString(R.string.registration_alert_title));

					message_builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing the dialog clears reg_state and the stored credentials
							// through the activity's editor, then restarts this activity with
							// reg_not_confirm set to false so the check does not run again.
							// overridePendingTransition(0, 0) removes the animation, so the
							// restart looks like a refresh of the same screen.
							settings_editor.putInt("reg_state", -1);

							settings_editor.putString("pref_lgt_login", "");
							settings_editor.putString("pref_lgt_passwd", "");

							settings_editor.commit();

							dialog.dismiss();

							startActivity(getIntent().putExtra("reg_not_confirm", false));

							finish();
							overridePendingTransition(0, 0);
						}
					});

					message_builder.show();
				}
			}
		}
	}

}
