/*
 * Checks what App_Application.onCreate leaves behind. It covers preferences, the lgtabase tables
 * and presets, the version upgrade steps, log files, the crash handler and the locale choice.
 * Robolectric has already created the application and run onCreate when each test starts. Tests
 * that need other starting state edit preferences or the database, call onCreate again, and
 * compare preferences and rows with expected values. Expected defaults come from DefaultSettings.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.lgt.settings.DefaultSettings;
import com.lib.logger.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private final App_Application app = (App_Application) RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final Thread.UncaughtExceptionHandler savedHandler = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(savedHandler);
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private String s(int id) {
		return app.getString(id);
	}

	/**
	 * Returns each row as its columns joined by "|", so a row ("a", 1) becomes "a|1" and a NULL
	 * column shows as "null".
	 */
	private List<String> rows(String sql) {
		List<String> rows = new ArrayList<>();
		SQLiteDatabase db = app.openOrCreateDatabase("lgtabase", 0, null);
		try (db; Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				StringBuilder row = new StringBuilder();
				for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/**
	 * Compares with getAll(), so the stored type must match too: a Boolean default stored as the
	 * String "false" fails.
	 */
	private void assertSection(Map<String, Object> section) {
		for (Map.Entry<String, Object> e : section.entrySet())
			assertEquals(e.getKey(), e.getValue(), prefs.getAll().get(e.getKey()));
	}

	private static final String PRESETS = "SELECT premode_name,premode_angle,premode_acceleration,premode_speed,"
			+ "premode_time,premode_length,premode_isdefault FROM table_premodes ORDER BY _id";

	/**
	 * Four presets in _id order, each as name|angle|acceleration|speed|time|length|isdefault, and
	 * all are marked default.
	 */
	private void assertPresets() {
		assertEquals(List.of(s(R.string.premode_auto) + "|5|1|15|40|1000|1", s(R.string.premode_bike) + "|3|1|5|20|500|1",
				s(R.string.premode_man) + "|3|1|3|10|50|1", s(R.string.premode_manrun) + "|3|1|200|120|50000|1"), rows(PRESETS));
	}

	@Test
	public void freshInstallStoresFoldersDefaultsAndPresets() {
		String ext = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
		assertEquals(ext + "/LiveGPSTravelTracker", prefs.getString("prefs_app_folder", ""));
		assertEquals(ext + "/osmdroid", prefs.getString("pref_map_folder", ""));
		assertEquals(ext + "/LiveGPSTravelTracker", prefs.getString("pref_mapsforge_folder", ""));
		assertEquals(List.of("table_premodes", "table_trips"),
				rows("SELECT name FROM sqlite_master WHERE name LIKE 'table_%' ORDER BY name"));
		for (Map<String, Object> section : DefaultSettings.getDefaultSettings(app)) assertSection(section);
		assertEquals("20", prefs.getString(s(R.string.pref_prorezhivanie), ""));
		assertEquals(s(R.string.access_for_friends), prefs.getString(s(R.string.pref_access), ""));
		assertEquals(s(R.string.pref_sndtype_byhands), prefs.getString(s(R.string.pref_sendtype), ""));
		assertTrue(prefs.getBoolean("pref_copy_foto", false));
		assertPresets();
		// Every start in these tests leaves old_version at 20.
		assertEquals(20, prefs.getInt("old_version", 0));
		assertFalse(prefs.getBoolean("first_run", true));
		// the device's identifier, read at the start, is what the service gets as its IMEI
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		app.onCreate();
		assertEquals("9774d56d682e549c", prefs.getString("pref_imei", ""));
	}

	@Test
	public void updateFromVersion5ClimbsEveryStep() {
		// Old-style state: clear() removes the earlier start's values, and the old keys hold the
		// login, password and settings password.
		prefs.edit().clear().putBoolean("first_run", false).putInt("old_version", 5)
				.putString(s(R.string.pref_sendtype), "По времени").putString(s(R.string.pref_sendparam), "30 мин.")
				.putString("Логин", "anna").putString("Пароль", "secret").putString(s(R.string.pref_in_passwd), "1234")
				.putBoolean("pref_wakeup_device", true).putBoolean("update_available", true).commit();
		try (SQLiteDatabase db = app.openOrCreateDatabase("lgtabase", 0, null)) {
			db.execSQL("DELETE FROM table_premodes");
		}
		// Emptying table_premodes first checks that this run of the steps from 5 upward puts the
		// four presets back.
		app.onCreate();

		assertEquals(s(R.string.pref_sndtype_time), prefs.getString(s(R.string.pref_sendtype), ""));
		// The old "30 мин." interval is expected to become "3".
		assertEquals("3", prefs.getString(s(R.string.pref_sendparam), ""));
		assertEquals("anna", prefs.getString("pref_lgt_login", ""));
		assertEquals("secret", prefs.getString("pref_lgt_passwd", ""));
		assertFalse(prefs.contains("Логин") || prefs.contains("Пароль") || prefs.contains(s(R.string.pref_in_passwd)));
		assertEquals("1", prefs.getString("pref_autostart_new", ""));
		assertEquals("1234", prefs.getString("prefs_setings_password", ""));
		List<Map<String, Object>> defaults = DefaultSettings.getDefaultSettings(app);
		// Only section 7 (index 6) is written again, which turns pref_wakeup_device back to false.
		// pref_copy_foto from section 4 stays absent.
		assertSection(defaults.get(6));
		assertFalse(prefs.contains("pref_copy_foto"));
		assertPresets();
		assertFalse(prefs.getBoolean("update_available", true));
		assertTrue(prefs.getBoolean("show_update_changes", false));
		assertFalse(prefs.getBoolean("first_dlg_run", true));
		assertEquals(20, prefs.getInt("old_version", 0));
	}

	@Test
	public void laterStepsMapLayersAndPolicyAndLengths() {
		// Each block picks an old_version so only the later steps run; from 16, map layer 2 is
		// expected to become 10.
		prefs.edit().putInt("old_version", 16).putInt("map_layer_type", 2).commit();
		app.onCreate();
		assertEquals(10, prefs.getInt("map_layer_type", 0));
		assertEquals(20, prefs.getInt("old_version", 0));

		prefs.edit().putInt("old_version", 18).putBoolean("pref_wakeup_device", true).commit();
		app.onCreate();
		assertTrue(prefs.getBoolean("privacy_policy", false));
		assertFalse(prefs.getBoolean("pref_wakeup_device", true));

		// From 9, a distance send type with "500" is expected to become "10000".
		prefs.edit().putInt("old_version", 9).putString(s(R.string.pref_sendtype), s(R.string.pref_sndtype_length))
				.putString(s(R.string.pref_sendparam), "500").commit();
		app.onCreate();
		assertEquals("10000", prefs.getString(s(R.string.pref_sendparam), ""));
	}

	@Test
	public void techLogAndCrashGoUnderAppFolderWithoutStoragePermission() throws Exception {
		List<Throwable> handedOn = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		prefs.edit().putBoolean("pref_log_mode", true).commit();
		app.onCreate();
		// Without WRITE_EXTERNAL_STORAGE no TravelManager is made, and the tech log goes to
		// Log/tech.log under prefs_app_folder.
		assertNull(app.getTravelManager());

		File log = new File(prefs.getString("prefs_app_folder", ""), "Log/tech.log");
		assertTrue(read(log).contains("UpdateVersions"));
		RuntimeException crash = new RuntimeException("crash-marker");
		// Calls the handler installed by onCreate. Its log entry must hold the message and the
		// stack trace, which names this test class. The exception must then reach the earlier
		// handler exactly once.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		String text = read(log);
		assertTrue(text.contains("crash-marker") && text.contains("AppStartTest"));
		assertEquals(List.of(crash), handedOn);
	}

	@Test
	public void storagePermissionGivesOneTravelManagerAndLogsInTheCurrentTravel() throws Exception {
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		prefs.edit().putBoolean("pref_log_mode", true).commit();
		app.onCreate();
		TravelManager tm = app.getTravelManager();
		assertNotNull(tm);
		// The getter must return the same instance on each call.
		assertSame(tm, app.getTravelManager());

		TravelManager.Travel travel = tm.newTravel("Trip");
		// Logger's static path would otherwise keep the previous start's folder. With a current
		// travel, the next start writes tech.log into that travel's folder.
		Logger.setFilePath(null); // as in a new process
		app.onCreate();
		assertTrue(read(new File(tm.getTravelPath(travel.getId()), "tech.log")).contains("UpdateVersions"));
	}

	@Test
	@Config(qualifiers = "fr")
	public void languageSettingChoosesTheLocale() {
		// An unknown value such as "x" keeps the fr locale from the qualifier, while "2" is
		// expected to select ru.
		prefs.edit().putString("pref_language", "x").commit();
		app.onCreate();
		assertEquals("fr", Commons.getCurrentLocale(app));

		prefs.edit().putString("pref_language", "2").commit();
		app.onCreate();
		assertEquals("ru", Commons.getCurrentLocale(app));
	}
}
