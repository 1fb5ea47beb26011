/*
 * Exercises travels and points against a TrackingService started on a local port. Before each test
 * an account is registered and confirmed, then stored in the preferences together with a position.
 * GPS locations become points of the current travel in the SQLite travels store. PointActivity
 * sends text and photo points, loads them back and resends them, and each step is checked through
 * toasts, the points table and files under the travel folder. The lgt.service system property
 * carries the local service's address and is cleared after each test.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.adapters.TravelMenuAdapter;
import com.app.LiveGPSTracker.app.models.PointActivityViewModel;
import com.lib.customtools.HttpTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import stubs.TrackingService;

/** Travels and points against the service stand-in, with storage permission granted. */
@RunWith(RobolectricTestRunner.class)
public class TravelsTest {

	private final App_Application app = (App_Application) RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Started on a free port (0) for each test and stopped in tearDown.
	 */
	private TrackingService service;
	private TravelManager tm;
	/**
	 * The travel made in setUp; points() reads its rows and photo() its DCIM folder.
	 */
	private TravelManager.Travel travel;

	/**
	 * Pairs up name, value arguments into a form, posts it through the app's HTTP helper and
	 * asserts that the answer is exactly 1000; an odd count of fields throws at fields[i + 1].
	 */
	private void post(String page, String... fields) {
		Map<String, String> f = new HashMap<>();
		for (int i = 0; i < fields.length; i += 2) f.put(fields[i], fields[i + 1]);
		assertEquals("1000", HttpTools.get_https_post_response(app, "https://geotrace.example/" + page, f));
	}

	@Before
	public void setUp() throws Exception {
		// DCIM under the external storage, as on a device (FileProvider's external-path)
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// The service starts first so its port is known when the property is set. The two posts
		// register anna and confirm her with the code the service issued.
		service = TrackingService.start(0);
		System.setProperty("lgt.service", "http://127.0.0.1:" + service.port());
		post("regacc.php", "username", "anna", "passwd", "secret", "email", "anna@mail.example");
		post("regaccend.php", "username", "anna", "n", service.code("anna"));
		// The stored lat and lon are the position saved with points sent from the editor, as
		// 55.1235|37.0001 in the rows.
		prefs.edit().putString("pref_lgt_login", "anna").putString("pref_lgt_passwd", "secret")
				.putString("lat", "55.1235").putString("lon", "37.0001").commit();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
		// The travel is named Trip, which photo() relies on for the DCIM/Trip path.
		tm = app.getTravelManager();
		travel = tm.newTravel("Trip");
	}

	@After
	public void tearDown() {
		service.stop();
		System.clearProperty("lgt.service");
	}

	// the points of the test's travel in the travels store: lat|lon|text|type|thumbnail
	private List<String> points() {
		List<String> rows = new ArrayList<>();
		// The database file lives in the folder named by the prefs_app_folder preference. It is
		// opened read-only and closed after the cursor.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(prefs.getString("prefs_app_folder", "") + "/travels.db", null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT lat, lon, text, type, thumbnail FROM points WHERE travel_id = ? ORDER BY _id",
				new String[]{String.valueOf(travel.getId())})) {
			while (c.moveToNext()) rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(3) + "|" + c.getString(4));
		}
		db.close();
		return rows;
	}

	private PointActivity editor() {
		// Built with no intent; each call gives a new editor with its own view model.
		return Robolectric.buildActivity(PointActivity.class).setup().get();
	}

	// clicks, then waits until the view model's task is over
	private void click(Activity a, int id) throws InterruptedException {
		click(a, a.findViewById(id));
	}

	/**
	 * The model comes from the activity's ViewModelStore, so it is the instance the activity uses.
	 * The loop polls taskStart every 20 ms, up to 500 times (about 10 s), idling the looper so
	 * results posted from background threads arrive. The final assert fails if the task is still
	 * running.
	 */
	private void click(Activity a, View v) throws InterruptedException {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PointActivityViewModel model = new ViewModelProvider((PointActivity) a).get(PointActivityViewModel.class);
		for (int i = 0; i < 500 && model.getTaskStart().getValue(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(model.getTaskStart().getValue());
	}

	/**
	 * Resend asks for confirmation first; its positive button goes through click so the wait
	 * covers the resend task.
	 */
	private void resend(Activity a) throws InterruptedException {
		a.findViewById(R.id.point_resend).performClick();
		click(a, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
	}

	// the camera: its output file (in DCIM/<travel name>/), written with a picture w x h when w > 0
	private File photo(Activity a, int w, int h) throws Exception {
		// The camera intent isn't run. The test writes a JPEG into DCIM/Trip under EXTRA_OUTPUT's
		// last path segment and reports RESULT_OK. With w 0 nothing is written, so the returned
		// file is missing.
		a.findViewById(R.id.point_take_photo).performClick();
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Trip/" + out.getLastPathSegment());
		if (w > 0) assertTrue(ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		return file;
	}

	private static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Only builds the Location with the current time; the test delivers it through the shadow.
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void gpsFixesArePointsOfTheCurrentTravelShownInTheList() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Two locations arrive while GPSService exists. The third comes after destroy and must not
		// become a point, so the table holds exactly two rows with empty text, type 0 and no
		// thumbnail.
		ServiceController<GPSService> gps = Robolectric.buildService(GPSService.class).create();
		shadowOf(lm).simulateLocation(fix(55.75, 37.61));
		shadowOf(lm).simulateLocation(fix(55.76, 37.62));
		gps.destroy();
		shadowOf(lm).simulateLocation(fix(1, 1));
		shadowOf(Looper.getMainLooper()).idle();

		TravelManager.Travel current = tm.getCurrentTravel();
		assertTrue(current.isDataPresent());
		assertEquals(List.of("55.75|37.61||0|", "55.76|37.62||0|"), points());

		// The adapter is bound outside any activity. Row 0 shows Trip, and its created line
		// formats getCreated, in seconds, multiplied by 1000 into a Date.
		RecyclerView list = new RecyclerView(app);
		list.setLayoutManager(new LinearLayoutManager(app));
		TravelMenuAdapter adapter = new TravelMenuAdapter(app, tm.getTravels(), list);
		TravelMenuAdapter.TravelMenuViewHolder row = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
		adapter.onBindViewHolder(row, 0);
		assertEquals("Trip", ((TextView) row.itemView.findViewById(R.id.caption)).getText().toString());
		assertEquals(app.getString(R.string.created) + " " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(current.getCreated() * 1000L)),
				((TextView) row.itemView.findViewById(R.id.created)).getText().toString());
	}

	@Test
	public void textPointIsSentAndLoadedBackFromTheService() throws Exception {
		PointActivity a = editor();
		EditText text = a.findViewById(R.id.point_text);
		// After sending, the current travel has a positive site id from the service.
		text.setText("Bridge");
		click(a, R.id.point_send);
		assertEquals("Point saved", ShadowToast.getTextOfLatestToast());
		assertTrue(tm.getCurrentTravel().getSiteId() > 0);

		// Text typed after sending is replaced by the loaded text, and the table holds the single
		// sent row.
		text.setText("not sent");
		click(a, R.id.point_load);
		assertEquals("Point loaded", ShadowToast.getTextOfLatestToast());
		assertEquals("Bridge", text.getText().toString());
		assertEquals(List.of("55.1235|37.0001|Bridge|0|"), points());

		// a point that the service doesn't have: the refusal leaves the typed text
		PointActivity fresh = editor();
		EditText typed = fresh.findViewById(R.id.point_text);
		typed.setText("typed");
		click(fresh, R.id.point_load);
		assertEquals("No such point", ShadowToast.getTextOfLatestToast());
		assertEquals("typed", typed.getText().toString());
	}

	@Test
	public void photoPointIsResizedSentAndDownloadedBackAGoneOneIsRefused() throws Exception {
		PointActivity a = editor();
		// A 1500 x 3000 picture is sent as 1000 x 2000, keeping the 1:2 ratio. The copy sent stays
		// under ToSend in the travel folder with the camera file's name.
		File original = photo(a, 1500, 3000);
		click(a, R.id.point_send);
		assertEquals("Point saved", ShadowToast.getTextOfLatestToast());
		File sent = new File(tm.getTravelPath(travel.getId()) + "/ToSend/" + original.getName());
		BufferedImage resized = ImageIO.read(sent);
		assertEquals(1000, resized.getWidth());
		assertEquals(2000, resized.getHeight());
		// The row has empty text, type 3 and a non-empty thumbnail matching the /9j/ prefix.
		assertTrue(points().get(0).matches("55.1235\\|37.0001\\|\\|3\\|/9j/.+"));

		// Loading back leaves the camera file byte for byte equal to the sent copy.
		click(a, R.id.point_load);
		assertEquals("Point loaded", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(original.toPath()));

		// FileProvider keeps its roots in a static, so the gone photo is taken in this test too
		photo(a, 0, 0);
		// With no file written, send shows image_file_corrupted at once and hides the progress
		// view. The next photo, 40 x 30, is sent normally.
		a.findViewById(R.id.point_send).performClick();
		assertEquals(app.getString(R.string.image_file_corrupted), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, a.findViewById(R.id.point_progress).getVisibility());
		photo(a, 40, 30);
		click(a, R.id.point_send);
		assertEquals("Point saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resendShowsTheServiceCode() throws Exception {
		PointActivity a = editor();
		// After a send, a resend with the right password shows the map_loaded_notif_desc text.
		// With a wrong password stored, the toast carries the service's code 1001.
		click(a, R.id.point_send);
		resend(a);
		assertEquals(app.getString(R.string.map_loaded_notif_desc), ShadowToast.getTextOfLatestToast());
		prefs.edit().putString("pref_lgt_passwd", "wrong").commit();
		resend(a);
		assertEquals(app.getString(R.string.error) + ": 1001", ShadowToast.getTextOfLatestToast());

	}
}
