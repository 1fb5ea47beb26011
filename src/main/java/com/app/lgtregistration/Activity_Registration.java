/*
 * Runs the account sign-up screen. onCreate reads the theme, version, hosting flag and caption
 * from the launching intent and builds the form. The register button, or Done on the email field,
 * calls StartRegQuery, which may first run a device check and then starts TaskRegistration. On a
 * success answer that task stores the login, password and chosen server in default preferences and
 * opens the code dialog built by ConfirmRegistration, whose tasks either resend a code or confirm
 * one; confirming ends the activity with a result. The UI listeners and the tasks share fields
 * such as app_theme, reg_hosting and monitoring_system, and isStart, toggled by onResume and
 * onPause, gates the error popups.
 */
package com.app.lgtregistration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.logger.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Activity_Registration extends Activity {

	/**
	 * Tag passed to every Logger call in this class.
	 */
	private static final String Tag = "RTT_Registration";
	private EditText edit_code;
	private TextView new_code;
	private TextView registration_again;
	private TextView write_to_support;
	private String version_code = "";
	private ImageButton btn_cancel_registration;
	/**
	 * Server typed in the other-system dialog; it stays empty until the user enters one, is sent
	 * as the hostname field of registration and is saved under m_platform on success.
	 */
	private String monitoring_system = "";
	private SharedPreferences settings;
	private SharedPreferences.Editor settings_editor;
	/**
	 * Kept as a field so that a successful confirm or the register-again choice can dismiss the
	 * code dialog from outside ConfirmRegistration.
	 */
	private Dialog code_dlg;
	/**
	 * Read from the intent extra reg_hosting; true shows the other-system selector and hides the
	 * logo frame and the support mail link.
	 */
	private boolean reg_hosting = false;
	/**
	 * Theme selector from the intent; the value 1 switches text to black and backgrounds to white
	 * throughout, and any other value keeps the default colours.
	 */
	private int app_theme = 0;
	/**
	 * True only between onResume and onPause; task results check it before building error dialogs.
	 */
	private boolean isStart = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.app_name));

		Logger.v(Tag, "Locale type = "
				+ Connection.getCurrentLocale(Activity_Registration.this)
				, false);

		Connection.initLocale(this);

		this.setContentView(R.layout.registration_form);

		Logger.i(Tag, "onCreate", false);

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		settings_editor = PreferenceManager.getDefaultSharedPreferences(this)
				.edit();

		// Each extra is read in its own try block so that missing extras leave that field at its
		// default instead of stopping onCreate; for example, with no extras at all app_theme stays
		// 0, reg_hosting stays false and version_code becomes an empty string.
		Bundle bundle = null;
		try {
			bundle = this.getIntent().getExtras();
		} catch (NullPointerException e) {
		}
		try {
			app_theme = bundle.getInt("app_theme");
		} catch (NullPointerException e) {
		}
		try {
			// If the bundle exists but has no app_ver key, getString returns null and no exception
			// occurs, so the empty-string fallback applies only when the bundle itself is null.
			version_code = bundle.getString("app_ver");
		} catch (NullPointerException e) {
			version_code = "";
		}
		try {
			reg_hosting = bundle.getBoolean("reg_hosting");
		} catch (NullPointerException e) {
		}
		String logo_cap = "";
		try {
			logo_cap = bundle.getString("logo_caption");
		} catch (NullPointerException e) {
		}
		try {
			// Event 2 opens the code dialog at once with the login and password that an earlier
			// TaskRegistration success saved, so the user does not fill the form again.
			if (bundle.getInt("event") == 2) {
				ConfirmRegistration(settings.getString("pref_lgt_login", ""),
						settings.getString("pref_lgt_passwd", ""));
			}
		} catch (NullPointerException e) {
		}

		btn_cancel_registration = (ImageButton) this
				.findViewById(R.id.btn_cancel_registration);
		btn_cancel_registration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Activity_Registration.this.finish();
			}
		});
		TextView text_cancel_registration = (TextView) this
				.findViewById(R.id.text_cancel_registration);
		text_cancel_registration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Shows the pressed image on the arrow button before finishing, so the caption and
				// the button look and act alike.
				btn_cancel_registration.setImageDrawable(Activity_Registration.this
						.getResources().getDrawable(R.drawable.next_pressed));
				Activity_Registration.this.finish();
			}
		});

		Button btn_registration = (Button) this.findViewById(R.id.btn_registr);
		btn_registration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				StartRegQuery();
			}
		});

		final EditText edit_email = (EditText) this
				.findViewById(R.id.edit_reg_email);
		edit_email
				.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		edit_email
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Done on the email field submits like the register button; returning true
						// consumes every editor action, not only Done.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							StartRegQuery();
						}
						return true;
					}
				});

		final EditText edit_login = (EditText) this
				.findViewById(R.id.edit_reg_login);
		// Login is always kept in lower case
		edit_login.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				String temp = editable.toString();
				// setText fires afterTextChanged again, but that second pass finds the text
				// already lower case and stops after one rewrite; the cursor is moved to the end
				// because setText resets it.
				if (!temp.equals(temp.toLowerCase())) { // check
					temp = temp.toLowerCase(); // changeto LOWER
					edit_login.setText(temp);
					edit_login.setSelection(edit_login.getText().toString()
							.length());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		final TextView select_another_system = (TextView) this
				.findViewById(R.id.select_another_system);

		LinearLayout logo_frame = (LinearLayout) findViewById(R.id.logo_frame);
		TextView logo_text = (TextView) logo_frame
				.findViewById(R.id.logo_text);
		if (app_theme == 1)
			logo_text.setTextColor(Color.BLACK);
		String liv_gps_tracks = "Demo Geo trace" + ".example";
		logo_text
				.setText(liv_gps_tracks, TextView.BufferType.SPANNABLE);
		Spannable span = (Spannable) logo_text.getText();
		ForegroundColorSpan fcsRed = new ForegroundColorSpan(Color.RED);
		// With the end index exclusive, this colours positions 5, 6 and 7 of "Demo Geo
		// trace.example", which are the letters "Geo", in red.
		span.setSpan(fcsRed, 5, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		logo_text.setText(span);
		TextView logo_caption = (TextView) logo_frame
				.findViewById(R.id.logo_caption);
		logo_caption.setText(logo_cap);

		// In hosting mode the logo is hidden and the server selector opens a dialog; otherwise the
		// selector is hidden and monitoring_system stays empty.
		if (reg_hosting) {
			logo_frame.setVisibility(View.GONE);
			select_another_system.setTextColor(Color.WHITE);
			select_another_system.setOnClickListener(new TextView.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Dialog service_dlg = new Dialog(
							Activity_Registration.this,
							android.R.style.Theme_Dialog);
					View layout_dlg = View.inflate(
							Activity_Registration.this,
							R.layout.another_system, null);
					final EditText edit_set_site = (EditText) layout_dlg
							.findViewById(R.id.edit_set_site);
					Button btn_ok = (Button) layout_dlg
							.findViewById(R.id.btn_ok);
					btn_ok.setOnClickListener(new TextView.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Saved to the shared field so the next TaskRegistration sends it; an
							// empty entry puts back the default selector label.
							monitoring_system = edit_set_site.getText()
									.toString();
							if (app_theme == 1) {
								select_another_system
										.setTextColor(Color.DKGRAY);
							} else {
								select_another_system
										.setTextColor(Color.LTGRAY);
							}
							if (!monitoring_system.equals("")) {
								select_another_system
										.setText(monitoring_system);
							} else {
								select_another_system
										.setText(getText(R.string.registration_another_server));
							}
							service_dlg.dismiss();
						}
					});
					final Button btn_cancel = (Button) layout_dlg
							.findViewById(R.id.btn_cancel);
					btn_cancel.setOnClickListener(new TextView.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								service_dlg.dismiss();
							} catch (NullPointerException e) {
								return;
							}
						}
					});
					Button btn_check_server = (Button) layout_dlg
							.findViewById(R.id.btn_check_server);
					btn_check_server
							.setOnClickListener(new TextView.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The server check gets the typed site and two empty strings;
									// the handling of its result lies inside Connection.
									Connection.TaskConfirmServer task = new Connection.TaskConfirmServer(
											Activity_Registration.this);
									task.execute(new String[] { edit_set_site
											.getText().toString(), "", "" });
								}
							});
					// Prefills the field with the server from the last OK, so reopening the dialog
					// keeps the value.
					edit_set_site.setText(monitoring_system);
					if (app_theme == 1) {
						String s = getResources().getString(
								R.string.registration_other_sys_title);
						SpannableString a = new SpannableString(s);
						a.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
								s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						service_dlg.setTitle(a);
						service_dlg.getWindow().setBackgroundDrawable(
								new ColorDrawable(Color.WHITE));
					} else {
						service_dlg
								.setTitle(getString(R.string.registration_other_sys_title));
					}
					service_dlg.setContentView(layout_dlg);
					// Neither back nor an outside touch closes the dialog, so only OK or Cancel
					// end it.
					service_dlg.setCancelable(false);
					service_dlg.setCanceledOnTouchOutside(false);
					service_dlg.getWindow().setLayout(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					service_dlg.show();
				}
			});
			if (app_theme == 1) {
				select_another_system.setTextColor(Color.BLACK);
				select_another_system
						.setBackgroundResource(R.drawable.custom_layout_border_white);
			}
		} else {
			select_another_system.setVisibility(View.GONE);
			logo_frame.setVisibility(View.VISIBLE);
		}

		if (app_theme == 1) {
			text_cancel_registration.setTextColor(Color.BLACK);
			logo_caption.setTextColor(Color.BLACK);
			btn_registration
					.setBackgroundResource(R.drawable.button_background_white);
			btn_registration
					.setTextColor(getResources().getColorStateList(
							R.color.btn_auth_white));
		}
	}

	/**
	 * Reads the three form fields at the moment of the tap. TaskRegistration reads its parameters
	 * by position, so the order lower-cased login, password, email, version_code,
	 * monitoring_system must stay as it is.
	 */
	private void StartRegQuery() {

		final EditText edit_login = (EditText) this
				.findViewById(R.id.edit_reg_login);
		final EditText edit_password = (EditText) this
				.findViewById(R.id.edit_reg_password);
		final EditText edit_email = (EditText) this
				.findViewById(R.id.edit_reg_email);
		
		// Packages whose name contains realtimetracker first run a TaskAddDevice check with the
		// saved IMEI; every other package registers at once.
		if (Activity_Registration.this.getPackageName().contains("realtimetracker")) {
			Connection.TaskAddDevice task = new Connection.TaskAddDevice(this, Activity_Registration.this);
			task.delegate = new AsyncTaskComplete() {
				@Override
				public void processFinish(String output) {
					// A null or empty answer ends the flow with no message to the user.
					if (output == null || output.length() == 0) {
						return;
					} else {
						// Only the answer 1104 goes on to registration; any other non-empty answer
						// shows an error dialog, with a tappable support address when not in
						// hosting mode.
						if (output != null && output.equals("1104")) {
							TaskRegistration task_registr = new TaskRegistration();
							task_registr.execute(new String[] {
									edit_login.getText().toString().toLowerCase(Locale.getDefault()),
									edit_password.getText().toString(),
									edit_email.getText().toString(), version_code,
									monitoring_system});
						} else {
							final TextView textView = new TextView(Activity_Registration.this.getApplicationContext());
							AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Registration.this);
							builder.setTitle(getString(R.string.error));
							final SpannableString ss = new SpannableString("support@geotrace.example");
							textView.setText(ss);
							builder.setMessage(getString(R.string.reg_error_imei));
							textView.setPadding(70, 20, 20, 20);
							textView.setTextColor(Color.parseColor("#00BCD4"));
							textView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The version name goes into the mail subject and stays an
									// empty string if the package lookup fails.
									String versionName = "";
									try {
										versionName = Activity_Registration.this.getPackageManager().getPackageInfo(Activity_Registration.this.getPackageName(), 0).versionName;
									} catch (PackageManager.NameNotFoundException e) {
										e.printStackTrace();
									}
									final Intent emailIntent = new Intent(Intent.ACTION_SEND); 
									emailIntent.setType("plain/text");
									emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@geotrace.example"});
									emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.reg_imei_email_subject, versionName));
									emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.imei) +" "+ settings.getString("pref_imei",""));
									startActivity(Intent.createChooser(emailIntent, "Send email..."));
								}
							});
							if (!reg_hosting) {
								builder.setView(textView);
							}
							builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									
								}
							});
							builder.show();
						}
					}
				}
			};
			// Parameter order expected by TaskAddDevice: two empty strings, the saved IMEI, "1"
			// and "check".
			task.execute(new String[] {"", "", settings.getString("pref_imei", ""),"1","check"});
		} else {
			TaskRegistration task_registr = new TaskRegistration();
			task_registr.execute(new String[] {
					edit_login.getText().toString().toLowerCase(Locale.getDefault()),
					edit_password.getText().toString(),
					edit_email.getText().toString(), version_code,
					monitoring_system });
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.v(Tag, "onKeyDown", false);
		// The back key is swallowed on this screen
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true stops the default finish, so this screen closes only through the
			// cancel controls or a successful confirm.
			return true;
		} else {
			Logger.v(Tag, "return super.onKeyDown(keyCode, event)",
					false);
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Builds and shows the code-entry dialog for an account already sent to the server. It assigns
	 * the shared fields edit_code, new_code, registration_again, write_to_support and code_dlg,
	 * which its listeners and the tasks read later. onCreate calls it on event 2, and
	 * TaskRegistration calls it on success.
	 */
	private void ConfirmRegistration(final String login, final String password) {

		String dlg_title = getString(R.string.app_name);

		View layout_dlg = View.inflate(this, R.layout.code, null);
		edit_code = (EditText) layout_dlg.findViewById(R.id.edit_reg_code);
		Button btn_confirm_code = (Button) layout_dlg
				.findViewById(R.id.btn_confirm);
		btn_confirm_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the login, password and typed code in that order; TaskRegistrationConfirm
				// reads them by position.
				TaskRegistrationConfirm task_reg_confirm = new TaskRegistrationConfirm();
				task_reg_confirm.execute(new String[] { login, password,
						edit_code.getText().toString() });
			}
		});
		new_code = (TextView) layout_dlg.findViewById(R.id.reg_code_again);
		new_code.setTypeface(null, Typeface.NORMAL);
		new_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView code = (TextView) v;
				code.setTypeface(null, Typeface.BOLD);
				// The count lives in preferences under code_limit, so the limit holds across
				// restarts; only the register-again choice resets it to 0.
				int current_code_limit = 0;
				try {
					current_code_limit = settings.getInt(
							"code_limit", 0);
				} catch (NumberFormatException e) {
					Logger.e(Tag, "", e, false);
				} catch (NullPointerException e) {
					Logger.e(Tag, "", e, false);
				}

				// The count is raised and saved before the check. For example, a stored 5 becomes
				// 6, is committed and fails the test, so the sixth tap shows only the limit toast,
				// and later taps keep raising the stored value.
				current_code_limit++;
				settings_editor.putInt("code_limit",
						current_code_limit);
				settings_editor.commit();

				// At most five new codes may be requested
				if (current_code_limit <= 5) {
					String login = settings.getString("pref_lgt_login", "");
					String password = settings.getString("pref_lgt_passwd", "");
					// The resend request carries an MD5 hash of the saved password, while
					// registration saved the plain value typed in the form.
					password = CustomTools.getMD5String(password);
					new TaskRegistrationConfirmNewCode()
							.execute(new String[] { login, password });
				} else {
					new_code.setTypeface(null, Typeface.NORMAL);
					CustomTools.ShowToast(Activity_Registration.this,
							getString(R.string.registration_code_limit));
				}
			}
		});

		registration_again = (TextView) layout_dlg
				.findViewById(R.id.reg_again);
		registration_again.setTypeface(null, Typeface.NORMAL);
		registration_again.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView reg = (TextView) v;
				reg.setTypeface(null, Typeface.BOLD);

				final AlertDialog.Builder alert_dlg = new AlertDialog.Builder(
						Activity_Registration.this);
				alert_dlg.setMessage(R.string.registration_alert);
				alert_dlg.setPositiveButton(
						getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Clears the saved credentials and the code counter and sets
								// reg_state to -1, then closes only the code dialog, which leaves
								// the registration form usable again.
								settings_editor.putInt("reg_state", -1);
								settings_editor.putString("pref_lgt_login", "");
								settings_editor.putString("pref_lgt_passwd",
										"");
								settings_editor.putInt("code_limit", 0);
								settings_editor.commit();
								if (code_dlg != null) {
									code_dlg.dismiss();
								}
							}
						});
				alert_dlg.setNegativeButton(
						getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								registration_again.setTypeface(null,
										Typeface.NORMAL);
								dialog.cancel();
							}
						});
				alert_dlg.show();
			}
		});

		write_to_support = (TextView) layout_dlg
				.findViewById(R.id.write_support);
		// The support mail link works only outside hosting mode; in hosting mode it is blanked and
		// disabled.
		if (!reg_hosting) {
			write_to_support.setTypeface(null, Typeface.NORMAL);
			write_to_support.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					write_to_support.setTypeface(null, Typeface.BOLD);
					final Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent
							.putExtra(Intent.EXTRA_EMAIL,
									new String[] { "support@geotrace.example" });
					emailIntent.putExtra(Intent.EXTRA_SUBJECT,
							getText(R.string.registration_write_support_subj));
					// The body holds the login this dialog was opened for, so support can match
					// the account.
					emailIntent.putExtra(Intent.EXTRA_TEXT,
							getText(R.string.login_lgt_login) + " - " + login
									+ "\r\n"
									+ getText(R.string.registration_confirm_problem)
									+ "\r\n");
					Activity_Registration.this.startActivity(Intent.createChooser(
							emailIntent, ""));
					write_to_support.setTypeface(null, Typeface.NORMAL);
				}
			});
		} else {
			write_to_support.setText("");
			write_to_support.setEnabled(false);
		}

		final ImageButton btn_cancel_code = (ImageButton) layout_dlg
				.findViewById(R.id.btn_cancel_code_dlg);
		btn_cancel_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both cancel controls return result code 10003 with finish_state 1; a confirmed
				// code uses the same code with finish_state 0.
				Intent intent = new Intent();
				intent.putExtra("finish_state", 1);
				setResult(10003, intent);
				finish();
			}
		});
		TextView text_cancel_code = (TextView) layout_dlg
				.findViewById(R.id.text_cancel_code);
		text_cancel_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_cancel_code.setImageDrawable(getResources().getDrawable(
						R.drawable.next_pressed));
				Intent intent = new Intent();
				intent.putExtra("finish_state", 1);
				setResult(10003, intent);
				finish();
			}
		});

		code_dlg = new Dialog(Activity_Registration.this,
				android.R.style.Theme_DeviceDefault);
		if (app_theme != 1) {
			code_dlg.setTitle(dlg_title);
		} else {
			code_dlg.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.WHITE));
			text_cancel_code.setTextColor(Color.BLACK);
			String s = dlg_title;
			SpannableString a = new SpannableString(s);
			a.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			code_dlg.setTitle(a);
			btn_confirm_code
					.setBackgroundResource(R.drawable.button_background_white);
			btn_confirm_code.setTextColor(getResources().getColorStateList(
					R.color.btn_auth_white));
		}
		code_dlg.setContentView(layout_dlg);
		// Back and outside touches do not close the dialog; the user must confirm, cancel or
		// choose to register again.
		code_dlg.setCancelable(false);
		code_dlg.setCanceledOnTouchOutside(false);
		code_dlg.show();
	}


	/**
	 * Asks for a new confirmation code. It posts the username and hashed password to the resend
	 * endpoint in the background, then shows the server answer translated by Connection.
	 */
	class TaskRegistrationConfirmNewCode extends
			AsyncTask<String, Void, String> {
		String login;
		String password;

		@Override
		protected String doInBackground(String... params) {
			// A too-short array throws ArrayIndexOutOfBoundsException, which is a subclass of
			// IndexOutOfBoundsException and is caught here; an empty array skips the block. In
			// both cases login and password stay null in the post map.
			try {
				if (params.length > 0) {
					login = params[0];
					password = params[1];
				}
			} catch (IndexOutOfBoundsException e) {
			}
			final Map<String, String> post_params = new HashMap<String, String>();
			post_params.put("username", login);
			post_params.put("passmd", password);
			String response = HttpTools.get_https_post_response(
					Activity_Registration.this,
					"https://geotrace.example/regaccresend.php",
					post_params);
			return response;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Resets the bold style that the tap set, whatever the result; a null result shows
			// nothing more.
			new_code.setTypeface(null, Typeface.NORMAL);
			if (result != null) {
				View layout_dlg = View.inflate(
						Activity_Registration.this, R.layout.alert_message,
						null);
				TextView text_alert = (TextView) layout_dlg
						.findViewById(R.id.text_alert);
				text_alert.setText(Connection.TranslateConfirmNewCode(
						Activity_Registration.this, result));
				// The answer is shown only while the activity is resumed.
				if (isStart) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							Activity_Registration.this);
					builder.setView(layout_dlg);
					builder.setNegativeButton(getString(R.string.close),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					if (app_theme == 1) {
						text_alert.setTextColor(Color.BLACK);
						String s = getResources()
								.getString(
										R.string.registration_code_alert_title);
						SpannableString a = new SpannableString(s);
						a.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
								s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						builder.setTitle(a);
					} else {
						builder.setTitle(getString(R.string.registration_code_alert_title));
					}
					builder.show();
				}
			}
		}
	}


	/**
	 * Confirms the account by posting the username and the typed code, as field n, to the confirm
	 * endpoint.
	 */
	class TaskRegistrationConfirm extends AsyncTask<String, Void, String> {
		String login;
		String password;
		String code;

		@Override
		protected String doInBackground(String... params) {
			try {
				if (params.length > 0) {
					login = params[0];
					password = params[1];
					code = params[2];
				}
			} catch (IndexOutOfBoundsException e) {
			}
			final Map<String, String> post_params = new HashMap<String, String>();
			post_params.put("username", login);
			post_params.put("n", code);
			String response = HttpTools.get_https_post_response(
					Activity_Registration.this,
					"https://geotrace.example/regaccend.php",
					post_params);
			return response;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				// The match ignores case. On success reg_state becomes 0, finish_state 0 is
				// returned and both the dialog and the activity close, whether or not isStart is
				// true; any other answer is translated and shown only while resumed.
				if (result.equalsIgnoreCase("1000")) {
					settings_editor.putInt("reg_state", 0);
					settings_editor.commit();
					Intent intent = new Intent();
					intent.putExtra("finish_state", 0);
					setResult(10003, intent);
					if (code_dlg != null) {
						code_dlg.dismiss();
					}
					finish();
				} else {
					if (isStart) {
						View layout_dlg = View
								.inflate(Activity_Registration.this,
										R.layout.alert_message, null);
						TextView text_alert = (TextView) layout_dlg
								.findViewById(R.id.text_alert);
						text_alert.setText(Connection.TranslateConfirmCode(
								Activity_Registration.this, result));

						if (app_theme == 1) {
							text_alert.setTextColor(Color.BLACK);
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(
								Activity_Registration.this);
						builder.setView(layout_dlg);
						builder.setTitle(getString(R.string.registration_alert_title));
						builder.setNegativeButton(getString(R.string.close),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
						builder.show();
					}
				}
			}
		}
	}


	/**
	 * Sends the registration form. A result of 1000 saves the account and moves on to the code
	 * dialog; any other non-null answer is translated and shown.
	 */
	class TaskRegistration extends AsyncTask<String, Void, String> {
		String login;
		String password;
		String email;
		String app_version;
		String hostname;

		@Override
		protected String doInBackground(String... params) {
			try {
				if (params.length > 0) {
					login = params[0];
					password = params[1];
					email = params[2];
					app_version = params[3];
					hostname = params[4];
				}
			} catch (IndexOutOfBoundsException e) {
			}
			final Map<String, String> post_params = new HashMap<String, String>();
			post_params.put("username", login);
			post_params.put("passwd", password);
			post_params.put("email", email);
			post_params.put("dev", app_version);
			post_params.put("hostname", hostname);
			// The language comes from the locale current when the task runs, added to the five
			// passed values.
			post_params.put("lang", Connection.getCurrentLocale(Activity_Registration.this.getApplicationContext()));
			String response = HttpTools.get_https_post_response(
					Activity_Registration.this,
					"https://geotrace.example/regacc.php",
							post_params);
			return response;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				if (result.equalsIgnoreCase("1000")) {
					// reg_state 2 and the credentials are saved before ConfirmRegistration, so a
					// later onCreate with event 2 can reopen the code dialog from them.
					settings_editor.putInt("reg_state", 2);
					settings_editor.putString("pref_lgt_login", login);
					settings_editor.putString("pref_lgt_passwd", password);
					settings_editor.putString("m_platform", monitoring_system);
					settings_editor.commit();
					ConfirmRegistration(login, password);
				} else {
					if (isStart) {
						View layout_dlg = View
								.inflate(Activity_Registration.this,
										R.layout.alert_message, null);
						TextView text_alert = (TextView) layout_dlg
								.findViewById(R.id.text_alert);
						text_alert.setText(Connection.TranslateRegistrationCode(
								Activity_Registration.this, result));
						if (app_theme == 1) {
							text_alert.setTextColor(Color.BLACK);
						} else {
							// The default theme needs white text set here, while theme 1 needs
							// black.
							text_alert.setTextColor(Color.WHITE);
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(
								Activity_Registration.this);
						builder.setView(layout_dlg);
						builder.setTitle(getString(R.string.registration_alert_title));
						builder.setNegativeButton(getString(R.string.close),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
						// If the dialog cannot be shown, the failure is logged and the activity
						// keeps running.
						try {
							builder.show();
						} catch (Exception e) {
							Logger.i(Tag,
									"Unable show alert dialog. Error registration",
									true);
						}
					}
				}
			}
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

	@Override
	protected void onResume() {
		super.onResume();
		// Set true here and false in onPause, so results that arrive while the activity is paused
		// skip their error dialogs.
		isStart = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isStart = false;
	}
}
