package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Travels and their points, kept in the SQLite file travels.db in the app folder (prefs_app_folder).
 * A travel's files (ToSend with the images to send, the tech log) are in <app folder>/<travel id>.
 * Points go to the service through point.php. Every method is called on the main thread; only the
 * requests and the image resize run in the background.
 */
public class TravelManager {

	public static final int TRIP_CURRENT = 1;
	private static final String DB_FILE = "travels.db";
	private static final String POINT_URL = "https://geotrace.example/point.php";

	private String Tag = "TravelManager";
	private Context context;
	private ArrayList<Travel> travels = new ArrayList<Travel>();

	public interface OnSendPointComplete {
		void onComplete(int[] result);
	}

	public interface OnUpdatePoint {
		void OnUpdate(String message, String jsonString);
	}

	public interface OnResizeFile {
		void OnResize();
	}

	public static class Travel {
		private int id;
		private String name;
		private int siteId;
		private long created;
		private int active;
		private int isCurrent;
		private boolean dataPresent;

		private Travel(Cursor c) {
			id = c.getInt(0);
			name = c.getString(1);
			siteId = c.getInt(2);
			created = c.getLong(3);
			active = c.getInt(4);
			isCurrent = c.getInt(5);
			dataPresent = c.getInt(6) > 0;
		}

		public int getId() { return id; }
		public String getTravelName() { return name; }
		public int getSiteId() { return siteId; }
		// seconds
		public long getCreated() { return created; }
		// 1 = closed
		public int getActive() { return active; }
		public int getIsCurrent() { return isCurrent; }
		public boolean isDataPresent() { return dataPresent; }
	}

	public static class TravelPoint {
		private int id;
		private double lat;
		private double lon;
		private String text = "";
		private long unixtime;
		// 3 = photo point
		private int type;
		private String imageFile = "";
		private String thumbnail = "";

		public TravelPoint(double lat, double lon) {
			this.lat = lat;
			this.lon = lon;
			unixtime = System.currentTimeMillis() / 1000L;
		}

		public double getLat() { return lat; }
		public double getLon() { return lon; }
		public String getText() { return text; }
		public void setText(String text) { this.text = text; }
		public void setUnixtime(long unixtime) { this.unixtime = unixtime; }
		public int getPointType() { return type; }
		public void setPointType(int type) { this.type = type; }
		public String getImageFile() { return imageFile; }
		public void setImageFile(String imageFile) { this.imageFile = imageFile; }
		public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
	}

	public TravelManager(Context context) {
		this.context = context.getApplicationContext();
		invalidate();
	}

	public void setTag(String tag) {
		Tag = tag;
	}

	private static String appFolder(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("prefs_app_folder", "");
	}

	private SQLiteDatabase open() {
		return SQLiteDatabase.openOrCreateDatabase(new File(appFolder(context), DB_FILE), null);
	}

	// runs one statement with its values bound; gives the row id of an insert
	private long exec(String sql, Object... args) {
		SQLiteDatabase db = open();
		SQLiteStatement st = db.compileStatement(sql);
		for (int i = 0; i < args.length; i++)
			DatabaseUtils.bindObjectToProgram(st, i + 1, args[i]);
		long id = st.executeInsert();
		st.close();
		db.close();
		return id;
	}

	public boolean isMainDbPresent() {
		return new File(appFolder(context), DB_FILE).exists();
	}

	public void initTravelData() {
		Logger.i(Tag, "initTravelData in " + appFolder(context), true);
		new File(appFolder(context)).mkdirs();
		SQLiteDatabase db = open();
		db.execSQL("CREATE TABLE IF NOT EXISTS travels (_id integer primary key autoincrement, name text not null,"
				+ " siteid integer not null, created integer not null, active integer not null, iscurrent integer not null)");
		db.execSQL("CREATE TABLE IF NOT EXISTS points (_id integer primary key autoincrement, travel_id integer not null,"
				+ " lat real, lon real, text text, unixtime integer, type integer, image text, thumbnail text)");
		db.close();
	}

	/** Reloads the travels, newest first, into the same list that getTravels gives. */
	public void invalidate() {
		travels.clear();
		if (!isMainDbPresent()) return;
		SQLiteDatabase db = open();
		Cursor c = db.rawQuery("SELECT _id, name, siteid, created, active, iscurrent,"
				+ " (SELECT COUNT(*) FROM points WHERE travel_id = travels._id) FROM travels ORDER BY _id DESC", null);
		while (c.moveToNext())
			travels.add(new Travel(c));
		c.close();
		db.close();
	}

	public ArrayList<Travel> getTravels() {
		return travels;
	}

	/** The travel marked current, or null. */
	public Travel getCurrentTravel() {
		for (Travel t : travels)
			if (t.isCurrent == TRIP_CURRENT) return t;
		return null;
	}

	/** The current travel's folder, "" when there is none; read before any TravelManager exists. */
	public static String getCurrentTravelLog(Context context) {
		File db = new File(appFolder(context), DB_FILE);
		if (!db.exists()) return "";
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = d.rawQuery("SELECT _id FROM travels WHERE iscurrent = ?", new String[]{String.valueOf(TRIP_CURRENT)});
		String path = c.moveToFirst() ? appFolder(context) + "/" + c.getInt(0) : "";
		c.close();
		d.close();
		return path;
	}

	public String getTravelPath(int travelId) {
		return appFolder(context) + "/" + travelId;
	}

	/** Closes every open travel and begins a new current one, with its folder and ToSend. */
	public Travel newTravel(String name) {
		exec("UPDATE travels SET active = 1, iscurrent = 0");
		int id = (int) exec("INSERT INTO travels (name, siteid, created, active, iscurrent) VALUES (?, 0, ?, 0, ?)",
				name, System.currentTimeMillis() / 1000L, TRIP_CURRENT);
		new File(getTravelPath(id) + "/ToSend").mkdirs();
		Logger.setFilePath(getTravelPath(id));
		Logger.i(Tag, "New travel " + id + ": " + name, true);
		invalidate();
		return getCurrentTravel();
	}

	/** Adds a fix as a point of the current travel; null when there is none. */
	public TravelPoint addPoint(double lat, double lon) {
		Travel travel = getCurrentTravel();
		if (travel == null) return null;
		TravelPoint point = new TravelPoint(lat, lon);
		updateLocalPoint(point, travel.getId());
		return point;
	}

	/** Stores the point with its travel; a new point (id 0) gets its id here. */
	public void updateLocalPoint(TravelPoint point, int travelId) {
		point.id = (int) exec("INSERT OR REPLACE INTO points (_id, travel_id, lat, lon, text, unixtime, type, image, thumbnail)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", point.id == 0 ? null : point.id, travelId,
				point.lat, point.lon, point.text, point.unixtime, point.type, point.imageFile, point.thumbnail);
		invalidate();
	}

	// point.php request, in the background; the answer or null
	private String request(Travel travel, TravelPoint point, String action, File image) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("username", prefs.getString("pref_lgt_login", ""));
		fields.put("passmd", CustomTools.getMD5String(prefs.getString("pref_lgt_passwd", "")));
		fields.put("action", action);
		fields.put("siteid", String.valueOf(travel != null ? travel.siteId : 0));
		fields.put("trip_name", travel != null ? travel.name : "");
		fields.put("pointid", String.valueOf(point.id));
		if (action.equals("setpoint")) {
			fields.put("lat", String.valueOf(point.lat));
			fields.put("lon", String.valueOf(point.lon));
			fields.put("text", point.text);
			fields.put("unixtime", String.valueOf(point.unixtime));
			fields.put("type", String.valueOf(point.type));
			if (image != null) {
				byte[] data = new byte[(int) image.length()];
				try {
					DataInputStream in = new DataInputStream(new FileInputStream(image));
					in.readFully(data);
					in.close();
				} catch (IOException e) {
					Logger.e(Tag, "Image not read: " + image, e, true);
					return null;
				}
				fields.put("photo", Base64.encodeToString(data, Base64.NO_WRAP));
				fields.put("photo_name", image.getName());
			}
		}
		Logger.i(Tag, action + " point " + point.id + " of travel " + (travel != null ? travel.id : 0), true);
		return HttpTools.get_https_post_response(context, POINT_URL, fields);
	}

	// the answer's JSON, or null when there is none; a new site id is kept by the travel
	private JSONObject answer(Travel travel, String answer) {
		JSONObject json;
		try {
			json = new JSONObject(answer != null ? answer : "");
		} catch (JSONException e) {
			Logger.e(Tag, "No answer: " + answer, true);
			return null;
		}
		int siteId = json.optInt("siteid", 0);
		if (travel != null && json.optInt("result") == 1000 && siteId != 0 && siteId != travel.siteId) {
			travel.siteId = siteId;
			exec("UPDATE travels SET siteid = ? WHERE _id = ?", siteId, travel.id);
			invalidate();
		}
		return json;
	}

	/**
	 * "setpoint" stores the point and sends it, with the image when given; "getpoint" loads its
	 * fields from the service and stores them. The callback gets the service's message and JSON.
	 */
	public void updatePoint(final Travel travel, final TravelPoint point, final String action, final File image, final OnUpdatePoint callback) {
		if (travel != null && action.equals("setpoint"))
			updateLocalPoint(point, travel.id);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return request(travel, point, action, image);
			}

			@Override
			protected void onPostExecute(String result) {
				String message = context.getString(R.string.travels_no_answer);
				JSONObject json = answer(travel, result);
				if (json != null) {
					message = json.optString("message", message);
					if (action.equals("getpoint") && json.optInt("result") == 1000) {
						point.lat = json.optDouble("lat", point.lat);
						point.lon = json.optDouble("lon", point.lon);
						point.text = json.optString("text", point.text);
						point.unixtime = json.optLong("unixtime", point.unixtime);
						point.type = json.optInt("type", point.type);
						String photo = json.optString("photo", "");
						if (point.imageFile.equals("") && !photo.equals(""))
							point.imageFile = photo.substring(photo.lastIndexOf('/') + 1);
						if (travel != null)
							updateLocalPoint(point, travel.id);
					}
				}
				callback.OnUpdate(message, result);
			}
		}.execute();
	}

	/** Sends a stored point again, with its image from ToSend; result[0] is the service's code (-1: no answer). */
	public void resendPoint(final Travel travel, final TravelPoint point, final OnSendPointComplete callback) {
		final File image = new File(getTravelPath(travel.id) + "/ToSend/" + new File(point.imageFile).getName());
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return request(travel, point, "setpoint", point.type == 3 && image.isFile() ? image : null);
			}

			@Override
			protected void onPostExecute(String result) {
				JSONObject json = answer(travel, result);
				callback.onComplete(new int[]{json != null ? json.optInt("result", -1) : -1});
			}
		}.execute();
	}

	/** Writes source to target scaled so that its longer side is at most maxSide, then calls back on the main thread. */
	public static void resizeImageFile(Context context, final File source, final File target, final int maxSide, final OnResizeFile callback) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Bitmap bmp = BitmapFactory.decodeFile(source.getAbsolutePath());
				if (bmp == null) {
					Logger.e("TravelManager", "Image not decoded: " + source, true);
					return null;
				}
				float scale = Math.min(1f, (float) maxSide / Math.max(bmp.getWidth(), bmp.getHeight()));
				if (scale < 1f)
					bmp = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * scale), Math.round(bmp.getHeight() * scale), true);
				target.getParentFile().mkdirs();
				try {
					FileOutputStream out = new FileOutputStream(target);
					bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
				} catch (IOException e) {
					Logger.e("TravelManager", "Image not written: " + target, e, true);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				callback.OnResize();
			}
		}.execute();
	}

	public static Bitmap getBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/** A thumbnail (longer side 100 px) as Base64 JPEG; "" for no bitmap. */
	public static String bitmapToString(Bitmap bmp) {
		if (bmp == null) return "";
		float scale = Math.min(1f, 100f / Math.max(bmp.getWidth(), bmp.getHeight()));
		Bitmap small = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)), Math.max(1, Math.round(bmp.getHeight() * scale)), true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		small.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	public static String getNormalDate(long seconds) {
		return new SimpleDateFormat("dd.MM.yyyy").format(new Date(seconds * 1000L));
	}

	public static String getTime(long millis) {
		return new SimpleDateFormat("HH:mm").format(new Date(millis));
	}
}
