/*
 * Checks the sign-in form, registration with its code dialog, choosing another server and adding
 * the device to an account. Each screen is built from the intent the previous one starts, and
 * every network call is answered by one TrackingService on a local port shared by the whole class.
 * Accounts are made directly through post, then the screens are driven with clicks. Answers come
 * from background tasks, so waitFor, toastAfter and dialogSince poll while letting the main looper
 * run. assertReadable draws a window into a bitmap and checks text contrast against what is
 * painted under it.
 */
package com.app.lgtlogin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.app.LiveGPSTracker.app.SMSSender;
import com.app.lgtregistration.Activity_Registration;
import com.app.lgtregistration.R;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.TrackingService;

// Sign-in, registration and adding the device, each screen started by its intent, against the service stand-in.
// The device gets its id before the app starts, as a phone has it.
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SignInTest {

	private static final String PASS = "secret";
	/**
	 * Written as ANDROID_ID before each test and later sent as imei when the account is checked.
	 */
	private static final String DEVICE = "5d2a9e71c04b8f36";
	private static TrackingService service;
	/**
	 * Static, so names such as user3 or reg4 never repeat while the same service keeps the
	 * accounts made by earlier tests.
	 */
	private static int users;
	private Application app;
	private SharedPreferences prefs;

	@BeforeClass
	public static void startService() throws Exception {
		// One service for the whole class; its accounts persist between tests.
		service = TrackingService.start(0);
	}

	@AfterClass
	public static void stopService() {
		service.stop();
		System.clearProperty("lgt.service");
	}

	@Before
	public void setUp() {
		// Written through the Settings shadow before getApplication; with LazyApplication on, the
		// application is only created on that first access.
		Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, DEVICE);
		System.setProperty("lgt.service", "http://127.0.0.1:" + service.port());
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void signInChecksThePasswordAndStoresTheAccount() {
		// A wrong password gives answ_wrong_login and stores nothing. The right one finishes the
		// form with login, password and the account's host my.host saved, and exit false.
		String user = account(true);
		Activity_LoginForm form = login();
		type(form, R.id.edit_login, user);
		type(form, R.id.edit_password, "wrong");
		assertEquals(app.getString(R.string.answ_wrong_login), toastAfter(form.findViewById(R.id.btn_save_auth)));
		assertFalse(prefs.contains("pref_lgt_login"));

		type(form, R.id.edit_password, PASS);
		click(form.findViewById(R.id.btn_save_auth));
		waitFor(form::isFinishing);
		assertEquals(user, prefs.getString("pref_lgt_login", ""));
		assertEquals(PASS, prefs.getString("pref_lgt_passwd", ""));
		assertEquals("my.host", prefs.getString("m_platform", ""));
		assertResult(form, false);
	}

	@Test
	public void emptyFieldsClearTheAccountOrExitWhenLoginIsRequired() {
		// With login_required, empty fields finish with exit true and keep the old account.
		// Without it, empty fields clear login and password and set reg_state to -1.
		signedIn("old", PASS);
		Activity_LoginForm form = login("login_required");
		click(form.findViewById(R.id.btn_save_auth));
		assertResult(form, true);
		assertEquals("old", prefs.getString("pref_lgt_login", ""));

		form = login();
		click(form.findViewById(R.id.btn_save_auth));
		assertResult(form, false);
		assertEquals("", prefs.getString("pref_lgt_login", null));
		assertEquals("", prefs.getString("pref_lgt_passwd", null));
		assertEquals(-1, prefs.getInt("reg_state", 0));
	}

	@Test
	public void noNetworkAndSkip() {
		// A null active network makes the form show no_internet and stay open.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Activity_LoginForm form = login("login_required");
		type(form, R.id.edit_login, "someone");
		type(form, R.id.edit_password, PASS);
		click(form.findViewById(R.id.btn_save_auth));
		assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		// btn_ignore on a login_required form finishes with exit true; text_ignore on a plain form
		// finishes with no result intent at all.
		click(form.findViewById(R.id.btn_ignore));
		assertResult(form, true);

		form = login();
		click(form.findViewById(R.id.text_ignore));
		assertTrue(form.isFinishing());
		assertEquals(null, shadowOf(form).getResultIntent());
	}

	/**
	 * Native graphics mode makes drawing produce real pixels for assertReadable.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void registerThenConfirmReturnsToSignIn() {
		Activity_LoginForm form = login();
		Activity_Registration reg = registration(form);
		// registration() only peeked the intent, so it is still queued; it is taken here so the
		// registration's result can be fed back to the form.
		Intent request = shadowOf(form).getNextStartedActivity();
		String user = "reg" + (++users);
		// The login is typed in upper case and shown lower-cased, e.g. REG1 becomes reg1.
		fill(reg, user.toUpperCase());
		assertEquals(user, ((TextView) reg.findViewById(R.id.edit_reg_login)).getText().toString());
		// Registering opens the code dialog, sets reg_state 2 and stores the login.
		Dialog code = dialogAfter(reg.findViewById(R.id.btn_registr));
		assertEquals(2, prefs.getInt("reg_state", -1));
		assertEquals(user, prefs.getString("pref_lgt_login", ""));

		((EditText) code.findViewById(R.id.edit_reg_code)).setText(service.code(user));
		assertReadable(code, R.id.edit_reg_code, R.id.reg_code_again, R.id.reg_again, R.id.text_cancel_code);
		// The right code finishes registration with reg_state 0, and feeding its result back
		// finishes the form too.
		click(code.findViewById(R.id.btn_confirm));
		waitFor(reg::isFinishing);
		assertEquals(0, prefs.getInt("reg_state", -1));
		shadowOf(form).receiveResult(request, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		assertTrue(form.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void emptyEmailOrTakenLoginIsRefused() {
		String user = account(false);
		Activity_Registration reg = registration(login());
		fill(reg, "new" + (++users));
		// An empty email gives answ_empty_field. The login of an existing account gives
		// answ_login_taken. reg_state stays -1, read with -1 as the default, so an unset value
		// passes as well.
		type(reg, R.id.edit_reg_email, "");
		Dialog empty = dialogAfter(reg.findViewById(R.id.btn_registr));
		assertEquals(app.getString(R.string.answ_empty_field), alertText(empty));
		assertReadable(empty, R.id.text_alert);
		fill(reg, user);
		assertEquals(app.getString(R.string.answ_login_taken), alertText(dialogAfter(reg.findViewById(R.id.btn_registr))));
		assertEquals(-1, prefs.getInt("reg_state", -1));
	}

	@Test
	public void unconfirmedSignInOpensTheCodeScreen() {
		String user = account(false);
		signedIn(user, PASS);
		// reg_not_confirm for a signed-in, unconfirmed account makes the form start registration
		// with event 2, which opens the code dialog when built.
		Activity_LoginForm form = login("reg_not_confirm");
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		Intent intent = shadowOf(form).getNextStartedActivity();
		assertEquals(2, intent.getIntExtra("event", 0));
		Activity_Registration reg = Robolectric.buildActivity(Activity_Registration.class, intent).setup().get();
		Dialog code = ShadowDialog.getLatestDialog();

		((EditText) code.findViewById(R.id.edit_reg_code)).setText("x");
		// A wrong code answers answ_wrong_code and the screen stays open.
		assertEquals(app.getString(R.string.answ_wrong_code), alertText(dialogAfter(code.findViewById(R.id.btn_confirm))));
		assertFalse(reg.isFinishing());
		// Five requests for a new code each answer answ_new_code; the sixth shows the
		// registration_code_limit toast instead.
		for (int i = 0; i < 5; i++) {
			assertEquals(app.getString(R.string.answ_new_code), alertText(dialogAfter(code.findViewById(R.id.reg_code_again))));
		}
		click(code.findViewById(R.id.reg_code_again));
		assertEquals(app.getString(R.string.registration_code_limit), ShadowToast.getTextOfLatestToast());

		// Writing to support goes through a chooser whose mail intent is addressed to the support
		// address.
		click(code.findViewById(R.id.write_support));
		Intent chooser = shadowOf(reg).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"support@geotrace.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// reg_again, once confirmed, clears the account, sets reg_state -1, resets code_limit to 0
		// and closes the code dialog.
		click(code.findViewById(R.id.reg_again));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(-1, prefs.getInt("reg_state", 0));
		assertEquals("", prefs.getString("pref_lgt_login", null));
		assertEquals(0, prefs.getInt("code_limit", -1));
		assertFalse(code.isShowing());
	}

	@Test
	public void registrationCheckAtSignIn() {
		// A confirmed account with the right password finishes the form and sets reg_state 0.
		String user = account(true);
		signedIn(user, PASS);
		Activity_LoginForm form = login("reg_not_confirm");
		waitFor(form::isFinishing);
		assertEquals(0, prefs.getInt("reg_state", -1));

		signedIn(user, "wrong");
		// The dialog count is taken before the form is built, so an alert shown during setup is
		// still found.
		int shown = shownDialogs();
		login("reg_not_confirm");
		AlertDialog alert = (AlertDialog) dialogSince(shown);
		assertEquals(app.getString(R.string.answ_wrong_login), alertText(alert));
		// The negative button on the wrong-login alert clears the login and sets reg_state -1.
		click(alert.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals(-1, prefs.getInt("reg_state", 0));
		assertEquals("", prefs.getString("pref_lgt_login", null));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anotherServerIsCheckedAsTypedAndSentWithTheRegistration() throws Exception {
		// reg_hosting shows the link to another server. Checking an empty site fails, with an
		// empty name in the message.
		Activity_Registration reg = registration(login("reg_hosting"));
		TextView link = reg.findViewById(R.id.select_another_system);
		click(link);
		Dialog dlg = ShadowDialog.getLatestDialog();
		EditText site = dlg.findViewById(R.id.edit_set_site);
		assertEquals(app.getString(R.string.server_check_fail, ""), toastAfter(dlg.findViewById(R.id.btn_check_server)));
		String closed;
		// Binding port 0 and closing the socket leaves a local port with nothing listening, so the
		// check fails for it.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = "127.0.0.1:" + socket.getLocalPort();
		}
		site.setText(closed);
		assertEquals(app.getString(R.string.server_check_fail, closed), toastAfter(dlg.findViewById(R.id.btn_check_server)));
		// OK puts the typed site into the link text.
		site.setText("my.host");
		assertReadable(dlg, R.id.edit_set_site);
		click(dlg.findViewById(R.id.btn_ok));
		assertEquals("my.host", link.getText().toString());
		assertReadable(reg, R.id.select_another_system);

		// After registering against my.host and confirming through post, checklogin answers
		// 1000;my.host, so the host went with the registration; the password is sent as its MD5.
		String user = "host" + (++users);
		fill(reg, user);
		dialogAfter(reg.findViewById(R.id.btn_registr));
		post("regaccend.php", "username", user, "n", service.code(user));
		assertEquals("1000;my.host", post("checklogin.php", "username", user, "passmd", CustomTools.getMD5String(PASS)));
	}

	@Test
	public void launcherRegistersAndAddsThisDeviceToTheNewAccount() {
		Activity_LoginForm form = fromLauncher();
		Activity_Registration reg = registration(form);
		Intent request = shadowOf(form).getNextStartedActivity();
		// A form opened from the launcher passes app_ver lgt_2.0 on to registration.
		assertEquals("lgt_2.0", request.getStringExtra("app_ver"));
		String user = "dev" + (++users);
		fill(reg, user);
		Dialog code = dialogAfter(reg.findViewById(R.id.btn_registr));
		((EditText) code.findViewById(R.id.edit_reg_code)).setText(service.code(user));
		click(code.findViewById(R.id.btn_confirm));
		waitFor(reg::isFinishing);
		int shown = shownDialogs();
		// Feeding the registration result to the form opens the add-device dialog, and Add answers
		// adddevice_answ_1000.
		shadowOf(form).receiveResult(request, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		assertEquals(app.getString(R.string.adddevice_answ_1000), toastAfter(addButton(form, shown)));
		waitFor(form::isFinishing);
		// accinfo then reports checkimei 1102 for this device.
		assertTrue(post("accinfo.php", "username", user, "passmd", CustomTools.getMD5String(PASS), "imei", DEVICE).contains("\"checkimei\":1102"));

		// the registration check at sign-in finds it confirmed; the device is on the account (1005) and is added again
		signedIn(user, PASS);
		form = fromLauncher();
		assertEquals(app.getString(R.string.adddevice_answ_1000), toastAfter(addButton(form, shown = shownDialogs())));
		waitFor(form::isFinishing);

		// A new account whose device is already on another account: dialogSince(shown + 2) waits
		// for a third dialog after the count, the answer after the add dialog and one more.
		signedIn(account(true), PASS);
		form = fromLauncher();
		shown = shownDialogs();
		click(addButton(form, shown));
		assertEquals(app.getString(R.string.answ_imei_other_account), shadowOf((AlertDialog) dialogSince(shown + 2)).getMessage().toString());
	}

	// the add-device dialog with the new account's tariff and balance: Add is enabled by the terms box
	private View addButton(Activity_LoginForm form, int shown) {
		// The message shows tariff Base and the amounts asserted. The terms box, found under
		// btn_check_server, enables and disables Add both ways, and is left ticked for the caller.
		AlertDialog dlg = (AlertDialog) dialogSince(shown);
		assertEquals(app.getString(R.string.add_tracker_message1, "Base", "0.0 EUR", "1.0 EUR", "1.0 EUR", "1.0 EUR"),
				shadowOf(dlg).getMessage().toString());
		Button add = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
		CheckBox terms = dlg.findViewById(R.id.btn_check_server);
		assertFalse(add.isEnabled());
		terms.setChecked(true);
		assertTrue(add.isEnabled());
		terms.setChecked(false);
		assertFalse(add.isEnabled());
		terms.setChecked(true);
		return add;
	}

	@Test
	public void addDeviceRefusedOrLater() {
		signedIn(account(true), PASS);
		// Without pref_imei the service refuses the device.
		prefs.edit().remove("pref_imei").commit();
		int shown = shownDialogs();
		Activity_LoginForm form = login("reg_not_confirm", "device_reg", "start_from_settings");
		AlertDialog dlg = (AlertDialog) dialogSince(shown);
		((CheckBox) dlg.findViewById(R.id.btn_check_server)).setChecked(true);
		shown = shownDialogs() + 1;	// the progress dialog, then the answer
		click(dlg.getButton(AlertDialog.BUTTON_POSITIVE));	// no pref_imei: the service answers 1002
		assertEquals(app.getString(R.string.answ_no_imei), shadowOf((AlertDialog) dialogSince(shown)).getMessage().toString());

		shown = shownDialogs();
		login("reg_not_confirm", "device_reg", "start_from_settings", "reg_hosting");	// no terms box: Add is enabled
		assertTrue(((AlertDialog) dialogSince(shown)).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

		shown = shownDialogs();
		// The negative button of the add-device dialog finishes the form.
		form = login("reg_not_confirm", "device_reg", "start_from_settings");
		click(((AlertDialog) dialogSince(shown)).getButton(AlertDialog.BUTTON_NEGATIVE));
		assertTrue(form.isFinishing());
	}

	/**
	 * Registers userN with password secret and host my.host directly through the service; a
	 * confirmed account also has its code sent. Each call takes a new N from users.
	 */
	private String account(boolean confirmed) {
		String user = "user" + (++users);
		post("regacc.php", "username", user, "passwd", PASS, "email", user + "@mail.example", "hostname", "my.host");
		if (confirmed) post("regaccend.php", "username", user, "n", service.code(user));
		return user;
	}

	/**
	 * Returns the answer text, where TravelsTest's post asserts it.
	 */
	private String post(String page, String... fields) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < fields.length; i += 2) map.put(fields[i], fields[i + 1]);
		return HttpTools.get_https_post_response(app, "https://geotrace.example/" + page, map);
	}

	private void signedIn(String user, String password) {
		// reg_state 2 is the state the form's reg_not_confirm check then acts on.
		prefs.edit().putString("pref_lgt_login", user).putString("pref_lgt_passwd", password).putInt("reg_state", 2).commit();
	}

	// the sign-in form as the launcher's menu opens it
	private Activity_LoginForm fromLauncher() {
		// Consent and first_dlg_run are set so the main screen opens no first-run screen and menu
		// item 1 reaches the sign-in form.
		prefs.edit().putBoolean("first_dlg_run", false).putBoolean("privacy_policy", true).commit();
		SMSSender main = Robolectric.buildActivity(SMSSender.class).setup().get();
		shadowOf(main).clickMenuItem(1);
		return Robolectric.buildActivity(Activity_LoginForm.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private Activity_LoginForm login(String... flags) {
		// Each flag name becomes a boolean true extra next to app_version 2.0 and app_prefix lgt.
		Intent intent = new Intent(app, Activity_LoginForm.class).putExtra("app_version", "2.0").putExtra("app_prefix", "lgt");
		for (String flag : flags) intent.putExtra(flag, true);
		return Robolectric.buildActivity(Activity_LoginForm.class, intent).setup().get();
	}

	private Activity_Registration registration(Activity_LoginForm form) {
		click(form.findViewById(R.id.layout_registr));
		// peek leaves the intent queued, so a test can still take it with getNextStartedActivity.
		Intent intent = shadowOf(form).peekNextStartedActivity();
		assertEquals(Activity_Registration.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Activity_Registration.class, intent).setup().get();
	}

	private static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void fill(Activity_Registration reg, String user) {
		type(reg, R.id.edit_reg_login, user);
		type(reg, R.id.edit_reg_password, PASS);
		type(reg, R.id.edit_reg_email, user + "@mail.example");
	}

	private static void click(View view) {
		view.performClick();
		// Runs what the click posted to the main looper; results from background threads need
		// waitFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String toastAfter(View view) {
		// The toast count is taken before the click, so an older toast's text is never returned.
		int shown = ShadowToast.shownToastCount();
		click(view);
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	private static int shownDialogs() {
		return ShadowDialog.getShownDialogs().size();
	}

	private static Dialog dialogSince(int shown) {
		// Returns the latest dialog once more dialogs have been shown than the given count.
		waitFor(() -> shownDialogs() > shown);
		return ShadowDialog.getLatestDialog();
	}

	private static Dialog dialogAfter(View view) {
		int shown = shownDialogs();
		click(view);
		return dialogSince(shown);
	}

	private static String alertText(Dialog dialog) {
		// Alert dialogs in these screens show their message in text_alert.
		return ((TextView) dialog.findViewById(R.id.text_alert)).getText().toString();
	}

	// each text against what its window paints under it, in a picture of the window: WCAG contrast 3 at least
	private static void assertReadable(Object window, int... ids) {
		// Takes the decor view of either a dialog or an activity.
		View root = window instanceof Dialog ? ((Dialog) window).getWindow().getDecorView() : ((android.app.Activity) window).getWindow().getDecorView();
		// The whole window is drawn at its laid-out size into an ARGB bitmap.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		for (int id : ids) {
			TextView text = root.findViewById(id);
			int[] at = new int[2];
			text.getLocationInWindow(at);
			// The pixel one right of and one below the text's top-left corner is taken as the
			// background. Contrast is (L1 + 0.05) / (L2 + 0.05), and the max with its inverse
			// accepts both dark-on-light and light-on-dark; e.g. black on white gives 0.05 / 1.05
			// ≈ 0.048, whose inverse is 21.
			double contrast = (luminance(text.getCurrentTextColor()) + 0.05) / (luminance(picture.getPixel(at[0] + 1, at[1] + 1)) + 0.05);
			assertTrue(text.getText() + ": contrast " + contrast, Math.max(contrast, 1 / contrast) >= 3);
		}
	}

	/**
	 * Relative luminance: each channel is scaled to 0..1, divided by 12.92 up to 0.03928,
	 * otherwise raised as ((c + 0.055) / 1.055)^2.4, then weighted. White gives 1 and black 0;
	 * grey 128 gives c ≈ 0.502 and about 0.216.
	 */
	private static double luminance(int color) {
		double l = 0;
		int[] channels = {Color.red(color), Color.green(color), Color.blue(color)};
		double[] weights = {0.2126, 0.7152, 0.0722};
		for (int i = 0; i < 3; i++) {
			double c = channels[i] / 255.0;
			l += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
		}
		return l;
	}

	private static void assertResult(Activity_LoginForm form, boolean exit) {
		assertTrue(form.isFinishing());
		assertEquals(10004, shadowOf(form).getResultCode());
		// The default is !exit, so a missing exit extra fails either way.
		assertEquals(exit, shadowOf(form).getResultIntent().getBooleanExtra("exit", !exit));
	}

	// AsyncTask answers come on a background thread: poll, letting the main looper run the results
	private static void waitFor(BooleanSupplier done) {
		// Up to 200 rounds of 25 ms, about 5 s. Each round sleeps so the background task can
		// progress, then idles the main looper so its posted results run. An interrupt turns into
		// an AssertionError.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no answer in time", done.getAsBoolean());
	}
}
