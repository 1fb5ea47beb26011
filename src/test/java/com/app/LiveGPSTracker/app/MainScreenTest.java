/*
 * Drives the main screen, SMSSender, under Robolectric. It covers the first-run and policy screens
 * the main screen starts, how a GPS location is stored, shown and notified, the copy and share
 * dialog, beginning, stopping and replaying travels, the travel list's search and selection, the
 * language setting, the options menu and the first screen's styled description. Every test that
 * opens the main screen goes through launch, which runs 200 ms of main-looper time and consumes
 * the WaitForGPSService start from the shadow's queue. Robolectric gives each test a fresh
 * application, so a test writes the preferences it needs before launching.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.adapters.TravelMenuAdapter;
import com.app.lgt.permissions.FirstRunActivity;
import com.app.lgt.settings.Activity_Instructions;
import com.app.lgtlogin.Activity_LoginForm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * The application whose shadow records started and stopped services and activities in order;
	 * the tests read them back one at a time with the getNext methods.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Granted through the application's shadow before any activity is built, so permission
		// checks made during launch already see both granted.
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION");
	}

	/**
	 * setup runs create, start, resume and visible. The 200 ms idle lets work posted with a delay
	 * during start run. The assertion takes the WaitForGPSService start off the queue, so a later
	 * getNextStartedService returns the next service, e.g. GPSService in beginAndStop.
	 */
	private ActivityController<SMSSender> launch() {
		ActivityController<SMSSender> controller = Robolectric.buildActivity(SMSSender.class).setup();
		idle(200);
		// the main screen asks for one fix
		assertEquals(WaitForGPSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		return controller;
	}

	private static void idle(long millis) {
		// Advances the paused main looper's clock by millis and runs every task due by then;
		// idle(0) runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	// a GPS fix, given to the location listeners
	private Location fix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// The shadow delivers the location to listeners registered for the GPS provider; callers
		// then idle the main looper so callbacks posted to it run.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		return fix;
	}

	/**
	 * Checks the target class first, so landing on the wrong screen fails on the class name rather
	 * than on a flag mismatch; a missing flag extra reads as 0.
	 */
	private static int flagOf(Intent intent) {
		assertEquals(FirstRunActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getIntExtra("flag", 0);
	}

	/**
	 * Generic wrapper so call sites get the view type they assign to without a cast on each line.
	 */
	private static <T extends View> T view(Activity activity, int id) {
		return activity.findViewById(id);
	}

	@Test
	public void firstRunShowsOnceThenPolicyUntilConsent() {
		ActivityController<SMSSender> controller = launch();
		SMSSender activity = controller.get();
		// The first screen is started for a result. Cancelling it still leads, after the idle, to
		// the policy screen, which is started with a plain startActivity.
		Intent first = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(FirstRunActivity.FLAG_FIRST_SCREEN, flagOf(first));
		shadowOf(activity).receiveResult(first, Activity.RESULT_CANCELED, null);
		idle(200);
		assertEquals(FirstRunActivity.FLAG_POLICY, flagOf(shadowOf(activity).getNextStartedActivity()));

		// Clearing the queue first makes the null check mean that the recreated activity starts
		// nothing, so a rotation doesn't repeat the first-run flow.
		shadowOf(activity).clearNextStartedActivities();
		controller.recreate();	// rotation
		assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
		// a new launch in the same process: the policy only, while consent is missing
		assertEquals(FirstRunActivity.FLAG_POLICY, flagOf(shadowOf(launch().get()).getNextStartedActivity()));
		// commit writes synchronously, so the next launch already sees consent; after it, a launch
		// starts no screen at all.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("privacy_policy", true).commit();
		assertEquals(null, shadowOf(launch().get()).getNextStartedActivity());
	}

	@Test
	public void fixIsStoredShownAndNotifiedWhilePaused() {
		LocationManager lm = app.getSystemService(LocationManager.class);
		// The GPS provider is enabled in the shadow so location requests for it are accepted.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<SMSSender> controller = launch();
		// A startService call is only recorded by Robolectric, so the service is created here for
		// its listener to receive the location.
		Robolectric.buildService(WaitForGPSService.class).create();
		Location fix = fix(55.123412, 37.000011);
		idle(0);
		// The stored latitude and the shown text carry four decimals: 55.123412 appears as 55.1235
		// and 37.000011 as 37.0001.
		assertEquals("55.1235", PreferenceManager.getDefaultSharedPreferences(app).getString("lat", ""));
		assertEquals("55.1235, 37.0001", ((TextView) view(controller.get(), R.id.coords_text)).getText().toString());
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// No notification is posted while the activity is in the foreground.
		assertEquals(0, shadowOf(nm).size());

		// After pause, the same location delivered again is reported through a notification under
		// GET_COORDINATES_NOTIFICATION, with the coordinates separated by a semicolon.
		controller.pause();
		idle(0);
		shadowOf(lm).simulateLocation(fix);
		idle(0);
		Notification notification = shadowOf(nm).getNotification(WaitForGPSService.GET_COORDINATES_NOTIFICATION);
		assertEquals("Your position: 55.1235; 37.0001", notification.extras.getCharSequence("android.text").toString());
		// the framework's own check, which Robolectric's notification manager skips
		ReflectionHelpers.callInstanceMethod(nm, "fixNotification", ClassParameter.from(Notification.class, notification));
	}

	@Test
	public void positionIsCopiedAndShared() {
		// Stored coordinates alone are enough for the copy and share dialog; no location is
		// delivered in this test.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lat", "55.1235").putString("lon", "37.0001").commit();
		SMSSender activity = launch().get();
		view(activity, R.id.coords_text).performClick();
		// The coordinates text opens a list dialog in which item 0 copies and item 1 shares.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("55.1235, 37.0001", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());

		view(activity, R.id.coords_text).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Sharing goes through a chooser that wraps the send intent; its text starts with the
		// position, contains " 2.0" and ends with the site address.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("My location: 55.1235, 37.0001") && text.contains(" 2.0") && text.endsWith("https://geotrace.example"));
	}

	/**
	 * Begins a travel, checks that the layouts swap and GPSService starts, adds a point from a
	 * location and stops the travel. It leaves the begin layout visible, so it can be called twice
	 * in a row. The 1000 ms idle lets delayed work after the click run before the visibilities are
	 * read.
	 */
	private void beginAndStop(SMSSender activity) {
		view(activity, R.id.begin_travel_button).performClick();
		idle(1000);
		assertEquals(View.VISIBLE, view(activity, R.id.button_travel_layout).getVisibility());
		assertEquals(View.INVISIBLE, view(activity, R.id.begin_travel_layout).getVisibility());
		assertEquals(GPSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// a fix during the travel is the position of a point added then
		Robolectric.buildService(GPSService.class).create();
		// GPSService was created by hand, so its listener takes this location; the point screen
		// then shows it with four decimals and a semicolon, 48.8567; 2.3523.
		fix(48.85661, 2.35222);
		idle(0);
		view(activity, R.id.add_point_button).performClick();
		// The intent the main screen started is replayed to build PointActivity, as the system
		// would do.
		PointActivity point = Robolectric.buildActivity(PointActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("48.8567; 2.3523", ((TextView) view(point, R.id.point_coords)).getText().toString());

		view(activity, R.id.stop_travel_button).performClick();
		// Stop is checked through the shadow's stopped-service queue, then the begin layout is
		// back.
		assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(View.VISIBLE, view(activity, R.id.begin_travel_layout).getVisibility());
	}

	@Test
	public void eachBeginTravelIsANewTravelThatPlayAndStopGoOnWith() {
		// With first_dlg_run false and consent given, launch opens no first-run or policy screen,
		// so the clicks act on the main screen.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_dlg_run", false).putBoolean("privacy_policy", true).commit();
		SMSSender activity = launch().get();
		beginAndStop(activity);
		beginAndStop(activity);
		TravelManager tm = App_Application.getInstance().getTravelManager();
		// Two rounds give two travels; the entry at index 1 is marked active (1) while the current
		// travel is not.
		assertEquals(2, tm.getTravels().size());
		assertEquals(1, tm.getTravels().get(1).getActive());
		assertFalse(tm.getCurrentTravel().getActive() == 1);

		// a tap on the older travel offers Play on the current one; its Stop is usable 3 s after Play
		RecyclerView list = view(activity, R.id.travel_list);
		// Lets the RecyclerView lay out its rows so getChildAt returns views.
		idle(0);
		// The list is newest first, so row 1 is the older travel and row 0 the current one.
		list.getChildAt(1).performClick();
		idle(0);
		View current = list.getChildAt(0);
		current.findViewById(R.id.play).performClick();
		assertEquals(GPSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(View.VISIBLE, view(activity, R.id.button_travel_layout).getVisibility());
		// The shadow's running-service list is set to GPSService so the row sees the service
		// running; idle(3000) covers the 3 s before Stop becomes usable.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, GPSService.class);
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
		idle(3000);
		View stop = list.getChildAt(0).findViewById(R.id.stop);
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.play_layout).getVisibility());
		assertTrue(stop.isEnabled());
		stop.performClick();
		assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void travelListSearchesAndSelects() {
		TravelManager tm = App_Application.getInstance().getTravelManager();
		// Travels are created before launch, so the adapter starts with both.
		TravelManager.Travel alpha = tm.newTravel("Alpha");
		tm.newTravel("Beta trip");
		SMSSender activity = launch().get();
		RecyclerView list = view(activity, R.id.travel_list);
		TravelMenuAdapter adapter = (TravelMenuAdapter) list.getAdapter();
		assertEquals(2, adapter.getItemCount());
		EditText search = view(activity, R.id.search_text);
		// The search ignores case: BETA matches "Beta trip" and leaves 1 item; a query of one
		// space shows both again.
		search.setText("BETA");
		assertEquals(1, adapter.getItemCount());
		search.setText(" ");
		assertEquals(2, adapter.getItemCount());

		// Rows are laid out before the tap; Beta, created last, is row 0 and selected, so row 1 is
		// Alpha.
		idle(0);
		// newest first: Beta (current) is selected, a tap on Alpha selects it
		list.getChildAt(1).performClick();
		assertEquals(alpha.getId(), adapter.getSelectedItem());
	}

	@Test
	public void russianLanguageSettingGivesRussianTexts() {
		// The language preference "2" gives the Russian texts the assertions expect.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_language", "2").commit();
		SMSSender activity = launch().get();
		assertEquals("Начать путешествие", ((TextView) view(activity, R.id.begin_travel_button)).getText().toString());
		// Menu item 1 can start other screens before the sign-in form, so the loop skips intents
		// until the login form's.
		shadowOf(activity).clickMenuItem(1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		while (!Activity_LoginForm.class.getName().equals(intent.getComponent().getClassName())) intent = shadowOf(activity).getNextStartedActivity();
		Activity_LoginForm login = Robolectric.buildActivity(Activity_LoginForm.class, intent).setup().get();
		assertEquals("Регистрация", ((TextView) view(login, R.id.text_registr)).getText().toString());
	}

	@Test
	public void menuOpensSignInPolicyAndSettingsHelp() {
		// reg_state 2 makes the sign-in intent carry reg_not_confirm. first_dlg_run false skips
		// the first screen, but without consent the policy screen still opens.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_dlg_run", false).putInt("reg_state", 2).commit();
		SMSSender activity = launch().get();
		assertEquals(FirstRunActivity.FLAG_POLICY, flagOf(shadowOf(activity).getNextStartedActivity()));

		shadowOf(activity).clickMenuItem(1);
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(Activity_LoginForm.class.getName(), login.getComponent().getClassName());
		assertEquals("2.0", login.getStringExtra("app_version"));
		assertTrue(login.getBooleanExtra("reg_not_confirm", false));
		// Feeding the form's result back with code 10004 and exit true finishes the main screen.
		Intent exit = new Intent().putExtra("exit", true);
		shadowOf(activity).receiveResult(login, 10004, exit);
		assertTrue(activity.isFinishing());

		// Menu item 2 opens the policy. Agree with the box unticked only shows a dialog; ticked,
		// it stores privacy_policy.
		shadowOf(activity).clickMenuItem(2);
		idle(200);
		Intent policy = shadowOf(activity).getNextStartedActivity();
		assertEquals(FirstRunActivity.FLAG_POLICY, flagOf(policy));
		FirstRunActivity policyScreen = Robolectric.buildActivity(FirstRunActivity.class, policy).setup().get();
		view(policyScreen, R.id.agree_button).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		((CheckBox) view(policyScreen, R.id.check_policy)).setChecked(true);
		view(policyScreen, R.id.agree_button).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("privacy_policy", false));

		// Menu item 3 opens the settings help screen, whose manual button opens the instructions
		// page from the app's assets.
		shadowOf(activity).clickMenuItem(3);
		idle(200);
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(FirstRunActivity.FLAG_SETTINGS_SCREEN, flagOf(help));
		FirstRunActivity helpScreen = Robolectric.buildActivity(FirstRunActivity.class, help).setup().get();
		view(helpScreen, R.id.manual_button).performClick();
		Intent page = shadowOf(helpScreen).getNextStartedActivity();
		assertEquals(Activity_Instructions.class.getName(), page.getComponent().getClassName());
		assertEquals("file:///android_asset/instructions_a8.html", page.getStringExtra("page"));
	}

	@Test
	public void firstScreenHighlightsNameAndShowsIconAndBullets() {
		Intent intent = new Intent(app, FirstRunActivity.class).putExtra("flag", FirstRunActivity.FLAG_FIRST_SCREEN);
		FirstRunActivity activity = Robolectric.buildActivity(FirstRunActivity.class, intent).setup().get();
		// Copied into a SpannableStringBuilder so spans can be queried whatever Spanned type the
		// TextView holds. The app name must be coloured at both places, with one image span and
		// three bullet spans.
		SpannableStringBuilder text = new SpannableStringBuilder(((TextView) view(activity, R.id.description)).getText());
		String name = activity.getString(R.string.app_name);
		ForegroundColorSpan[] marks = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals(2, marks.length);
		for (ForegroundColorSpan mark : marks) {
			assertEquals(name, text.subSequence(text.getSpanStart(mark), text.getSpanEnd(mark)).toString());
		}
		assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
		assertEquals(3, text.getSpans(0, text.length(), BulletSpan.class).length);
	}
}
