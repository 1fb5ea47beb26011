/*
 * Sets up process-wide state when the application starts and carries stored settings forward
 * between releases. onCreate applies the saved language, configures Logger from preferences and
 * the debuggable flag, fills in default folders and a device id, registers two SQLite table
 * schemas and picks the log path. It then runs UpdateVersions before creating the shared
 * TravelManager. UpdateVersions seeds defaults and premode rows on first run, then walks a chain
 * of steps keyed on the stored "old_version", each raising it so later steps fire in the same
 * pass. The static instance and getTravelManager give other code the single application object and
 * its TravelManager.
 */
package com.app.LiveGPSTracker.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.multidex.MultiDex;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.lgt.settings.DefaultSettings;
import com.app.lgt.settings.SettingsImport;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.lib.customtools.CustomTools;
import com.lib.logger.ExceptionHandler;
import com.lib.logger.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class App_Application extends Application {

	private static final String Tag="LGTA_App";

	/**
	 * Assigned in onCreate, so getInstance returns null before the application has been created.
	 */
	private static App_Application instance;
	/**
	 * Stays null while the WRITE_EXTERNAL_STORAGE permission is missing; created in onCreate or
	 * later by getTravelManager.
	 */
	private TravelManager travelManager=null;

	/**
	 * Returns the stored language code, or 0 when "pref_language" is absent or not an integer;
	 * only codes above 0 change the locale, so 0 keeps the system language.
	 */
	public int initLocale(Context _mainContext)
	{
		// язык приложения
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_mainContext.getApplicationContext());
		boolean contains_lang = prefs.contains("pref_language");
		int settings_language=0;
		if (contains_lang) {
			try {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_mainContext.getApplicationContext());
				String language_settings = sharedPref.getString("pref_language", _mainContext.getResources().getStringArray(R.array.language_int_values)[0]);
				// A non-numeric string throws NumberFormatException here before the assignment, so
				// settings_language stays 0 and no locale is set.
				settings_language = Integer.valueOf(language_settings);

				if (settings_language > 0) {
					setLocale(_mainContext, settings_language);
				}
			}
			catch (NumberFormatException _nfe)
			{
				// не задано ничего
			}
		}

		return settings_language;
	}

	public static App_Application getInstance(){

		return instance;
	}

	/**
	 * Maps code 2 to "ru"; 1 and any other code fall back to "en". Changes both the JVM default
	 * locale and the resources of the given context.
	 */
	public void setLocale(Context _context,int _lang)
	{
		String lang = "en";
		switch (_lang)
		{
			case 1:
				lang = "en";
				break;
			case 2:
				lang = "ru";
				break;
		}
		Locale loc = new Locale(lang);
		Locale.setDefault(loc);
		Configuration conf = new Configuration();
		conf.locale = loc;
		_context.getResources().updateConfiguration(conf, _context.getResources().getDisplayMetrics());
	}


	/**
	 * Creates the manager lazily once the storage permission is granted, so callers get null while
	 * it is missing and a manager after it is granted later.
	 */
	public TravelManager getTravelManager()
	{
		if ((travelManager==null)&&(CustomTools.check_permission(this,"android.permission.WRITE_EXTERNAL_STORAGE"))) {
			travelManager = new TravelManager(this);
			travelManager.setTag("SingletonTravelManager");
			Logger.v(Tag, "App travel manager is created on getTravelManager",false);
		}

		// Runs on every call, not only after creation: whenever the main database is reported
		// missing, travel data is rebuilt and the manager invalidated.
		if ((travelManager!=null)&&(!travelManager.isMainDbPresent())){
			travelManager.initTravelData();
			travelManager.invalidate();
		}

		return travelManager;
	}

	@Override
	public void onCreate() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// One editor serves all default-filling steps below; each step commits at once so its
		// value is stored even if a later step fails.
		SharedPreferences.Editor ed = prefs.edit();

		// язык приложения
		initLocale(this);

		instance = this;

		// необходимо ли логирование отладочной информации
		boolean need_log = prefs.getBoolean("pref_log_mode", false);
		// File logging follows "pref_log_mode"; the same flag decides below whether the
		// uncaught-exception handler is installed.
		Logger.setFileLogging(need_log);
		Logger.setFileName("tech");

		// флаг отладки включен
		int flags_val=this.getApplicationInfo().flags;
		//should be debuggin logging
		boolean need_debug_log;
		// Debug logging is on only when the build sets FLAG_DEBUGGABLE, so it follows the build
		// type rather than a preference.
		need_debug_log=(flags_val & ApplicationInfo.FLAG_DEBUGGABLE)!=0;
		Logger.setDebugLogging(need_debug_log);


		// Stays "n/a" when the package lookup fails.
		String app_version = "n/a";
		try {
			app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e("Create string","",e,false);
		}

		Logger.setAppVersion(app_version);

		Logger.setContext(getApplicationContext());

		// папка приложения
		String app_folder = prefs.getString("prefs_app_folder", "");
		// если еще не было сохранения папки, делаем папку по умолчанию
		if ((app_folder == null) || (app_folder.equals(""))) {
			// Only a missing or empty value is replaced, so a folder already stored is kept on
			// every later start.
			app_folder = Environment.getExternalStorageDirectory().getAbsolutePath()
					+"/LiveGPSTravelTracker";
			ed.putString("prefs_app_folder", app_folder);
			ed.commit();
		}
		// папка для хранения тайлов карты
		String map_folder = prefs.getString("pref_map_folder", "");
		// если еще не было сохранения папки, делаем папку по умолчанию
		if ((map_folder == null) || (map_folder.equals(""))) {
			map_folder=Environment.getExternalStorageDirectory().getAbsolutePath()
					+"/osmdroid";
			ed.putString("pref_map_folder", map_folder);
			ed.commit();
		}

		// идентификатор устройства для сервиса
		if (prefs.getString("pref_imei", "").equals("")) {
			// ANDROID_ID is stored only when the key is empty, so later starts keep the first
			// stored value.
			ed.putString("pref_imei", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
			ed.commit();
		}

		// папка для хранения тайлов Mapsforge
		String mapsforge_folder = prefs.getString("pref_mapsforge_folder", "");
		if (mapsforge_folder.equals("")) {
			mapsforge_folder=Environment.getExternalStorageDirectory().getAbsolutePath()
					+"/LiveGPSTravelTracker";
		}
		// The mapsforge folder is written back on every start, even when it was already set.
		ed.putString("pref_mapsforge_folder", mapsforge_folder);
		ed.commit();


		// Maps each table name to its column definition, starting with the opening parenthesis.
		// The "table_premodes" definition matches the one UpdateVersions recreates, so a schema
		// change needs both places.
		Map<String,String>table_data=new HashMap<String, String>();
		// таблица трекингов
		table_data.put("table_trips","( _id integer primary key autoincrement, "
				+ "trip_siteid integer not null,"
				+ "trip_name text not null,"
				+ "trip_premode tinyint not null,"
				+ "trip_send_type tinyint not null);");

		// таблица предрежимов
		table_data.put("table_premodes","( _id integer primary key autoincrement, premode_name text not null,premode_angle integer not null,premode_acceleration integer not null,premode_speed integer not null,premode_time integer not null,premode_length integer not null,premode_isdefault integer not null);");

		// Database "lgtabase" at schema version 1 is initialised here, before UpdateVersions
		// issues its premode queries.
		SQL_DataBaseManager.initialize(getApplicationContext(),"lgtabase",table_data, 1);


		// определяем папку, с операциями которой работаем
		String logpath=null;
		// With the permission, the log path comes from the current travel log and is left
		// unchanged when that is empty; without it, logs go to app_folder plus "/Log".
		if (CustomTools.check_permission(getApplicationContext(),"android.permission.WRITE_EXTERNAL_STORAGE")) {
			//get the travele log path
			logpath = TravelManager.getCurrentTravelLog(getApplicationContext());
			if ((logpath != null) && (!logpath.equals(""))) {
				Logger.setFilePath(logpath);
			}
		}
		else {
			Logger.setFilePath(app_folder+"/Log");
		}



		// если пишем лог в файл...

		if (need_log)
		{
			// The crash handler is installed only when file logging is on.
			Thread.setDefaultUncaughtExceptionHandler(ExceptionHandler.inContext(this));
		}

		// Migrations run before the TravelManager is created, so it starts from already migrated
		// settings.
		UpdateVersions(prefs);

		// создаем менеджер поездок
		if (CustomTools.check_permission(this,"android.permission.WRITE_EXTERNAL_STORAGE")) {
			travelManager = new TravelManager(this);
			travelManager.setTag("SingletonTravelManager");
			Logger.v(Tag, "App travel manager is created on create method",false);
		}
		super.onCreate();
	}

	/**
	 * Brings stored settings and the premode table up to the current versionCode. The
	 * "old_version" preference drives a chain of steps; each step reads it afresh and commits a
	 * higher number, so one start can run several steps in order.
	 */
	private void UpdateVersions(SharedPreferences _prefs)
	{
		Logger.i(Tag,"UpdateVersions",true);

		SharedPreferences.Editor ed=_prefs.edit();
		// Stays -1 if the package lookup fails; then no stored version is lower and the migration
		// chain is skipped.
		int app_version=-1;
		int old_app_version;
		SettingsImport si=new SettingsImport(this);

		try {
			app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			Logger.e(Tag,"",e,false);
		}

		// первый запуск приложения
		boolean first_run = _prefs.getBoolean("first_run",true);

		// признак первого запуска
		if (first_run)
		{
			Logger.i(Tag,"first_run",true);

			old_app_version = _prefs.getInt("old_version", 0);
			// если старый номер версии не задан, задаем его номер как номер текущей версии
			if (old_app_version == 0) {
				ed.putInt("old_version", app_version);
				Logger.i(Tag,"save app_version = "+String.valueOf(app_version),false);
			}

			// All seven flags true imports every section of the default settings.
			si.importSettings(DefaultSettings.getDefaultSettings(this),true,true,true,true,true,true,true);

			// задаем параметры по умолчанию для последней версии
			ed.putString(getString(R.string.pref_prorezhivanie), "20");
			ed.putString(getString(R.string.pref_access), getString(R.string.access_for_friends));
			ed.putString(getString(R.string.pref_sendtype), getString(R.string.pref_sndtype_byhands));
			ed.putBoolean("pref_copy_foto", true);

			// задаем предрежимы
			SQL_DataBaseWrapper.ExecuteQuery("DROP TABLE IF EXISTS table_premodes");
			SQL_DataBaseWrapper.ExecuteQuery("CREATE TABLE IF NOT EXISTS table_premodes"
					+"( _id integer primary key autoincrement, premode_name text not null,premode_angle integer not null,premode_acceleration integer not null,premode_speed integer not null,premode_time integer not null,premode_length integer not null,premode_isdefault integer not null);");

			String pm_premode;
			String pm_angle;
			String pm_acceleration;
			String pm_speed;
			String pm_time;
			String pm_length;
			String pm_isdefault;

			// i runs 0 to 3, so each of the four rows (auto, bike, man, manrun) takes its values
			// from a case branch.
			for (int i=0;i<4;i++) {
				switch (i) {
					case 0:
						pm_premode=getString(R.string.premode_auto);
						pm_angle="5";
						pm_acceleration="1";
						pm_speed="15";
						pm_time="40";
						pm_length="1000";
						break;
					case 1:
						pm_premode=getString(R.string.premode_bike);
						pm_angle="3";
						pm_acceleration="1";
						pm_speed="5";
						pm_time="20";
						pm_length="500";
						break;
					case 2:
						pm_premode=getString(R.string.premode_man);
						pm_angle="3";
						pm_acceleration="1";
						pm_speed="3";
						pm_time="10";
						pm_length="50";
						break;
					case 3:
						pm_premode=getString(R.string.premode_manrun);
						pm_angle="3";
						pm_acceleration="1";
						pm_speed="200";
						pm_time="120";
						pm_length="50000";
						break;
					default:
						pm_premode="";
						pm_angle="3";
						pm_acceleration="1";
						pm_speed="5";
						pm_time="0";
						pm_length="0";
						break;
				}

				// Every seeded row is marked as a default premode.
				pm_isdefault="1";

				SQL_DataBaseWrapper.ExecuteQuery("INSERT INTO table_premodes"+
						" (premode_name"+
						",premode_angle"+
						",premode_acceleration"+
						",premode_speed"+
						",premode_time"+
						",premode_length"+
						",premode_isdefault"+
						") VALUES ("+
						"'"+pm_premode+"',"+
						"'"+pm_angle+"',"+
						"'"+pm_acceleration+"',"+
						"'"+pm_speed+"',"+
						"'"+pm_time+"',"+
						"'"+pm_length+"',"+
						"'"+pm_isdefault+"');");
			}

			// Clearing first_run is committed together with the default preferences and the saved
			// version.
			ed.putBoolean("first_run", false);
			ed.commit();

		}
		else {
			// первый запуск диалога "Что нового" уже был
			_prefs.edit().putBoolean("first_dlg_run", false).commit();
		}

		// Default 5 makes a preference file with no "old_version" key count as version 5, so the
		// oldest migration step applies.
		old_app_version = _prefs.getInt("old_version", 5);
		Logger.i(Tag,"old app_version = "+String.valueOf(old_app_version),true);

		// Worked example: stored 5 and app_version 20 run 5 to 9 to 10 to 11 to 12 to 14; 14
		// matches no later step, so the last block clears update state and stores 20.
		if (old_app_version < app_version)
		{
			// миграция версии 5
			if (old_app_version==5) {
				Logger.i(Tag,"version 5",false);

				String old_sendtype=_prefs.getString(getString(R.string.pref_sendtype), "");

				// Legacy Russian labels are mapped to the current resource values; an unknown or
				// empty label is left unchanged.
				if (old_sendtype.equals("По времени"))
				{
					ed.putString(getString(R.string.pref_sendtype), getString(R.string.pref_sndtype_time));
					ed.commit();
				}
				else
				if (old_sendtype.equals("По расстоянию"))
				{
					ed.putString(getString(R.string.pref_sendtype), getString(R.string.pref_sndtype_length));
					ed.commit();
				}
				else
				if (old_sendtype.equals("По размеру файла"))
				{
					ed.putString(getString(R.string.pref_sendtype), getString(R.string.pref_sndtype_filesize));
					ed.commit();
				}
				else
				if (old_sendtype.equals("Вручную"))
				{
					ed.putString(getString(R.string.pref_sendtype), getString(R.string.pref_sndtype_byhands));
					ed.commit();
				}

				ed.putInt("old_version", 9);
				ed.commit();
			}

			// Re-read after the step above commits, so an upgrade from 5 also runs the 9 step in
			// the same pass.
			old_app_version = _prefs.getInt("old_version", 5);
			Logger.i(Tag,"old app_version = "+String.valueOf(old_app_version),true);
			if (old_app_version == 9) {

				Logger.i(Tag,"version 9",false);

				String old_login = _prefs.getString("Логин","");
				String old_password = _prefs.getString("Пароль","");

				Logger.i(Tag,"old_login = "+old_login,false);
				Logger.i(Tag,"old_password = ***",false);

				// The login and password move from the legacy Russian-named keys to the new keys;
				// the old keys are removed only after the new ones are committed.
				ed.putString("pref_lgt_login", old_login);
				ed.putString("pref_lgt_passwd", old_password);
				ed.putInt("old_version", 10);
				ed.commit();

				String new_login = _prefs.getString("pref_lgt_login","");

				Logger.i(Tag,"new_login = "+new_login,false);
				Logger.i(Tag,"new_password = ***",false);

				ed.remove("Логин");
				ed.remove("Пароль");
				ed.commit();

				// Only the send parameter matching the current send type is migrated: time labels
				// or length values.
				if (_prefs.getString(getString(R.string.pref_sendtype), "").equals(getString(R.string.pref_sndtype_time)))
				{
					String time_value = _prefs.getString(getString(R.string.pref_sendparam), "");
					Logger.i(Tag,"old time_value = "+time_value,false);

					//миграция
					String new_time_value="0";

					// Legacy time labels become index strings, e.g. "30 мин." becomes "3"; an
					// unmatched value, including empty, becomes "0".
					if ("1 мин.".equalsIgnoreCase(time_value)) new_time_value="0";
					if ("5 мин.".equalsIgnoreCase(time_value)) new_time_value="0";
					if ("10 мин.".equalsIgnoreCase(time_value)) new_time_value="0";
					if ("15 мин.".equalsIgnoreCase(time_value)) new_time_value="1";
					if ("20 мин.".equalsIgnoreCase(time_value)) new_time_value="2";
					if ("30 мин.".equalsIgnoreCase(time_value)) new_time_value="3";
					if ("45 мин.".equalsIgnoreCase(time_value)) new_time_value="5";
					if ("1 час".equalsIgnoreCase(time_value)) new_time_value="6";
					if ("2 часа".equalsIgnoreCase(time_value)) new_time_value="7";
					if ("4 часа".equalsIgnoreCase(time_value)) new_time_value="8";
					if ("6 часов".equalsIgnoreCase(time_value)) new_time_value="9";

					ed.putString(getString(R.string.pref_sendparam), new_time_value);
					ed.commit();

					Logger.i(Tag,"new time_value = "+_prefs.getString(getString(R.string.pref_sendparam), ""),false);
				}
				else
				if (_prefs.getString(getString(R.string.pref_sendtype), "").equals(getString(R.string.pref_sndtype_length)))
				{
					String lenth_value = _prefs.getString(getString(R.string.pref_sendparam), "");
					Logger.i(Tag,"old length_value = "+lenth_value,false);

					//миграция
					String new_lenth_value=lenth_value;

					// Every legacy length from 50 to 8000 becomes "10000"; any other value is kept
					// and nothing is written.
					if (lenth_value.equalsIgnoreCase("50")) new_lenth_value="10000";
					if (lenth_value.equalsIgnoreCase("100")) new_lenth_value="10000";
					if (lenth_value.equalsIgnoreCase("200")) new_lenth_value="10000";
					if (lenth_value.equalsIgnoreCase("300")) new_lenth_value="10000";
					if (lenth_value.equalsIgnoreCase("500")) new_lenth_value="10000";
					if (lenth_value.equalsIgnoreCase("800")) new_lenth_value="10000";
					if (lenth_value.equalsIgnoreCase("1000")) new_lenth_value="10000";
					if (lenth_value.equalsIgnoreCase("1500")) new_lenth_value="10000";
					if (lenth_value.equalsIgnoreCase("3000")) new_lenth_value="10000";
					if (lenth_value.equalsIgnoreCase("5000")) new_lenth_value="10000";
					if (lenth_value.equalsIgnoreCase("8000")) new_lenth_value="10000";

					if (!lenth_value.equalsIgnoreCase(new_lenth_value))
					{
						ed.putString(getString(R.string.pref_sendparam), new_lenth_value);
						ed.commit();
						Logger.i(Tag,"new lenth_value = "+_prefs.getString(getString(R.string.pref_sendparam), ""),false);
					}
				}
			}

			if (_prefs.getInt("old_version", 5) == 10) {

				Logger.i(Tag,"version 10",false);

				ed.putString("pref_autostart_new","1");

				ed.putBoolean("is_foreground", false);

				ed.putInt("old_version", 11);
				ed.commit();
			}

			if (_prefs.getInt("old_version", 5) == 11) {

				Logger.i(Tag,"version 11",false);

				ed.putInt("old_version", 12);
				ed.commit();
			}

			if (_prefs.getInt("old_version", 5) == 12) {

				Logger.i(Tag,"version 12",false);

				// задаем пароль для настроек
				ed.putString("prefs_setings_password", _prefs.getString(getString(R.string.pref_in_passwd), "")).commit();
				ed.remove(getString(R.string.pref_in_passwd));

				// импорт настроек по умолчанию только для последнего раздела
				si.importSettings(DefaultSettings.getDefaultSettings(this), false, false, false, false, false, false,true);

				// задаем предрежимы
				SQL_DataBaseWrapper.ExecuteQuery("DROP TABLE IF EXISTS table_premodes");
				SQL_DataBaseWrapper.ExecuteQuery("CREATE TABLE IF NOT EXISTS table_premodes"
						+"( _id integer primary key autoincrement, premode_name text not null,premode_angle integer not null,premode_acceleration integer not null,premode_speed integer not null,premode_time integer not null,premode_length integer not null,premode_isdefault integer not null);");

				String pm_premode;
				String pm_angle;
				String pm_acceleration;
				String pm_speed;
				String pm_time;
				String pm_length;
				String pm_isdefault;

				for (int i=0;i<4;i++) {
					switch (i) {
						case 0:
							pm_premode=getString(R.string.premode_auto);
							pm_angle="5";
							pm_acceleration="1";
							pm_speed="15";
							pm_time="40";
							pm_length="1000";
							break;
						case 1:
							pm_premode=getString(R.string.premode_bike);
							pm_angle="3";
							pm_acceleration="1";
							pm_speed="5";
							pm_time="20";
							pm_length="500";
							break;
						case 2:
							pm_premode=getString(R.string.premode_man);
							pm_angle="3";
							pm_acceleration="1";
							pm_speed="3";
							pm_time="10";
							pm_length="50";
							break;
						case 3:
							pm_premode=getString(R.string.premode_manrun);
							pm_angle="3";
							pm_acceleration="1";
							pm_speed="200";
							pm_time="120";
							pm_length="50000";
							break;
						default:
							pm_premode="";
							pm_angle="3";
							pm_acceleration="1";
							pm_speed="5";
							pm_time="0";
							pm_length="0";
							break;
					}

					pm_isdefault="1";

					SQL_DataBaseWrapper.ExecuteQuery("INSERT INTO table_premodes"+
							" (premode_name"+
							",premode_angle"+
							",premode_acceleration"+
							",premode_speed"+
							",premode_time"+
							",premode_length"+
							",premode_isdefault"+
							") VALUES ("+
							"'"+pm_premode+"',"+
							"'"+pm_angle+"',"+
							"'"+pm_acceleration+"',"+
							"'"+pm_speed+"',"+
							"'"+pm_time+"',"+
							"'"+pm_length+"',"+
							"'"+pm_isdefault+"');");
				}


				// This step stores 14, not 13, so the chain continues from 14.
				ed.putInt("old_version", 14);
				ed.commit();

			}

			// миграция Mapforge слоев карты
			if (_prefs.getInt("old_version", 5) == 16) {
				// A stored layer type above 0 is shifted by 8, e.g. 3 becomes 11; 0 is kept as is.
				int old_map_tyme=_prefs.getInt("map_layer_type",0);
				if (old_map_tyme>0)
				{
					// новый код на 8 больше
					int new_map_tyme=old_map_tyme+8;
					ed.putInt("map_layer_type",new_map_tyme).commit();
				}

				ed.putInt("old_version", 17);
				ed.commit();
			}

			// Version 18 step: on Android 6.0 and later the foreground mode is turned off, above
			// 6.0 device wake-up is turned off too, update state is cleared and privacy-policy
			// consent is stored.
			if (_prefs.getInt("old_version", 5) == 18) {

				// android 6.0 и выше
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {

					// отключение режима foreground
					ed.putBoolean("is_foreground", false);

				}

				// версии выше android 6.0
				if (Build.VERSION.SDK_INT>Build.VERSION_CODES.M) {

					// отключение режима пробуждения
					ed.putBoolean("pref_wakeup_device", false);
				}

				reset_update(_prefs,true);

				// отмечаем согласие с политикой конфиденциальности
				_prefs.edit().putBoolean("privacy_policy", true).commit();

				ed.putInt("old_version", 19);
				ed.commit();

			}

			// сброс обновлений
			if (_prefs.getInt("old_version", 5) < app_version)
			{
				// описание изменений и обновление версии
				reset_update(_prefs,true);

				ed.putInt("old_version", app_version);
				ed.commit();
			}
		}
	}

	/**
	 * Clears any pending update notice: flag false, parameters empty, timestamp 0, and stores
	 * whether the change list should be shown.
	 */
	private void reset_update(SharedPreferences _prefs,boolean _show_changes)
	{
		SharedPreferences.Editor ed=_prefs.edit();
		ed.putBoolean("update_available", false);
		ed.putString("update_params", "");
		ed.putLong("update_timestamp", 0);
		ed.putBoolean("show_update_changes", _show_changes);
		ed.commit();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Called after super.attachBaseContext so the base context exists when MultiDex loads the
		// extra dex files.
		MultiDex.install(this);
	}


}
