package com.app.LiveGPSTracker.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.models.PointActivityViewModel;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Point editor: a new point of the current travel at the last stored position (prefs "lat"/"lon"),
 * with its text and a camera photo (which makes it type 3). Send, Load and Resend go through
 * PointActivityViewModel, whose results are shown here.
 */
public class PointActivity extends AppCompatActivity {
	private static final String Tag = "PointActivity";
	private static final int REQUEST_PHOTO = 1;

	private TravelManager travelManager;
	private TravelManager.Travel travel;
	private TravelManager.TravelPoint point;
	private PointActivityViewModel model;
	private EditText text;
	private ImageView photo;
	private File photoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.i(Tag, "onCreate", false);
		travelManager = App_Application.getInstance().getTravelManager();
		travel = travelManager != null ? travelManager.getCurrentTravel() : null;
		if (travel == null) {
			CustomTools.ShowToast(this, getString(R.string.point_no_travel));
			finish();
			return;
		}
		setContentView(R.layout.point_activity);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		point = new TravelManager.TravelPoint(Double.parseDouble(prefs.getString("lat", "0")), Double.parseDouble(prefs.getString("lon", "0")));

		text = (EditText) findViewById(R.id.point_text);
		photo = (ImageView) findViewById(R.id.point_photo);
		final ProgressBar progress = (ProgressBar) findViewById(R.id.point_progress);
		((TextView) findViewById(R.id.point_coords)).setText(point.getLat() + "; " + point.getLon());

		model = new ViewModelProvider(this).get(PointActivityViewModel.class);
		model.getTaskStart().observe(this, busy -> progress.setVisibility(busy ? View.VISIBLE : View.GONE));
		model.getSendPoint().observe(this, result -> CustomTools.ShowToast(this, result[0]));
		model.getLoadPoint().observe(this, this::onLoad);
		model.getLoadImage().observe(this, result -> {
			if (result.error)
				CustomTools.ShowToast(this, getString(R.string.point_image_not_loaded));
			else
				photo.setImageBitmap(TravelManager.getBitmap(result.outFile));
		});

		findViewById(R.id.point_take_photo).setOnClickListener(v -> takePhoto());
		findViewById(R.id.point_send).setOnClickListener(v -> {
			point.setText(text.getText().toString());
			model.sendPoint(travelManager, point, travel, travel.getId());
		});
		findViewById(R.id.point_load).setOnClickListener(v -> model.loadPoint(travelManager, travel, point));
		findViewById(R.id.point_resend).setOnClickListener(v -> new AlertDialog.Builder(this)
				.setMessage(R.string.point_resend_question)
				.setPositiveButton(android.R.string.yes, (dialog, which) -> model.resendOnPositiveButtonDialog(travelManager, travel, point))
				.setNegativeButton(android.R.string.no, null)
				.show());
	}

	// a loaded point's fields are in point already (a photo point then downloads its image); a refusal leaves the editor as it is
	private void onLoad(String[] result) {
		CustomTools.ShowToast(this, result[0]);
		if (result[1] != null) {
			try {
				JSONObject json = new JSONObject(result[1]);
				if (json.optInt("result") == 1000) {
					text.setText(point.getText());
					if (point.getPointType() == 3) {
						model.loadImage(json, point, travel);
						return;
					}
				}
			} catch (JSONException e) {
				Logger.e(Tag, "", e, false);
			}
		}
		model.getTaskStart().setValue(false);
	}

	private void takePhoto() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), travel.getTravelName());
		dir.mkdirs();
		photoFile = new File(dir, System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile));
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent, REQUEST_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) {
			point.setImageFile(photoFile.getAbsolutePath());
			point.setPointType(3);
			photo.setImageBitmap(TravelManager.getBitmap(photoFile.getAbsolutePath()));
		}
	}
}
