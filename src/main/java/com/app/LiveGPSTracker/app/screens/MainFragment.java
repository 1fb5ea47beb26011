package com.app.LiveGPSTracker.app.screens;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.App_Application;
import com.app.LiveGPSTracker.app.GPSService;
import com.app.LiveGPSTracker.app.PointActivity;
import com.app.LiveGPSTracker.app.ServiceManagerImpl;
import com.app.LiveGPSTracker.app.TravelManager;
import com.app.LiveGPSTracker.app.WaitForGPSService;
import com.app.LiveGPSTracker.app.adapters.TravelMenuAdapter;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;

/**
 * The main screen: the last position, the travel buttons and the travel list.
 */
public class MainFragment extends Fragment {

	private static final String Tag = "LGTA_MainFragment";

	TextView coordsText;
	Button beginTravelButton;
	View beginTravelLayout;
	View buttonTravelLayout;
	SharedPreferences settings;

	private final ArrayList<TravelManager.Travel> travels = new ArrayList<TravelManager.Travel>();
	private TravelMenuAdapter adapter;

	// kept in a field: preferences hold their listeners weakly
	private final SharedPreferences.OnSharedPreferenceChangeListener coordsListener = (prefs, key) -> {
		if ("lat".equals(key) || "lon".equals(key)) showCoords();
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_fragment, container, false);
		settings = PreferenceManager.getDefaultSharedPreferences(getContext());

		coordsText = (TextView) view.findViewById(R.id.coords_text);
		beginTravelButton = (Button) view.findViewById(R.id.begin_travel_button);
		beginTravelLayout = view.findViewById(R.id.begin_travel_layout);
		buttonTravelLayout = view.findViewById(R.id.button_travel_layout);

		coordsText.setOnClickListener(v -> new AlertDialog.Builder(getActivity())
				.setTitle(R.string.my_location)
				.setItems(new String[]{getString(R.string.copy), getString(R.string.share)}, new LocationItemListener())
				.setNegativeButton(R.string.cancel, new CancelListener())
				.show());

		beginTravelButton.setOnClickListener(v -> {
			beginTravelButton.setEnabled(false);
			Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
			fadeOut.setAnimationListener(new FadeOutListener());
			beginTravelLayout.startAnimation(fadeOut);
			Animation fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
			fadeIn.setAnimationListener(new FadeInListener());
			buttonTravelLayout.startAnimation(fadeIn);
		});

		view.findViewById(R.id.stop_travel_button).setOnClickListener(v -> {
			getActivity().stopService(new Intent(getActivity(), GPSService.class));
			buttonTravelLayout.setVisibility(View.INVISIBLE);
			beginTravelLayout.setVisibility(View.VISIBLE);
			showTravels();
		});

		view.findViewById(R.id.add_point_button).setOnClickListener(v ->
				startActivity(new Intent(getActivity(), PointActivity.class)));

		RecyclerView travelList = (RecyclerView) view.findViewById(R.id.travel_list);
		travelList.setLayoutManager(new LinearLayoutManager(getContext()));
		adapter = new TravelMenuAdapter(getContext(), travels, travelList);
		adapter.setOnItemClickListener((item, position) -> adapter.setSelection(position));
		adapter.setButtonClickListener(button -> {
			if (button == TravelMenuAdapter.PLAY) {
				TravelManager travelManager = App_Application.getInstance().getTravelManager();
				if (travelManager != null && travelManager.getCurrentTravel() != null) {
					getActivity().startService(new Intent(getActivity(), GPSService.class));
					showTravelButtons(true);
				}
			} else {
				getActivity().stopService(new Intent(getActivity(), GPSService.class));
				showTravelButtons(false);
			}
		});
		travelList.setAdapter(adapter);

		((EditText) view.findViewById(R.id.search_text)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				adapter.search(s.toString());
			}
		});

		// one fix for the position text
		getActivity().startService(new Intent(getActivity(), WaitForGPSService.class));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		settings.registerOnSharedPreferenceChangeListener(coordsListener);
		showCoords();
		showTravelButtons(ServiceManagerImpl.isServiceRunning(getContext(), "com.app.LiveGPSTracker", GPSService.class.getName()));
		showTravels();
	}

	@Override
	public void onPause() {
		settings.unregisterOnSharedPreferenceChangeListener(coordsListener);
		super.onPause();
	}

	private void showCoords() {
		String lat = settings.getString("lat", "");
		String lon = settings.getString("lon", "");
		coordsText.setText(lat.equals("") ? getString(R.string.coords_unknown) : lat + ", " + lon);
	}

	private void showTravelButtons(boolean tracking) {
		buttonTravelLayout.setVisibility(tracking ? View.VISIBLE : View.INVISIBLE);
		beginTravelLayout.setVisibility(tracking ? View.INVISIBLE : View.VISIBLE);
	}

	private void showTravels() {
		TravelManager travelManager = App_Application.getInstance().getTravelManager();
		if (travelManager == null) return;
		travels.clear();
		travels.addAll(travelManager.getTravels());
		adapter.invalidate();
	}

	/**
	 * Begins tracking in a new current travel (newTravel closes the others); Play in the list goes on with the current one.
	 */
	void start() {
		TravelManager travelManager = App_Application.getInstance().getTravelManager();
		if (travelManager == null) {
			Logger.e(Tag, "No travel manager: storage permission is not granted", false);
			return;
		}
		travelManager.newTravel(getString(R.string.new_travel_name, TravelManager.getNormalDate(System.currentTimeMillis() / 1000L)));
		getActivity().startService(new Intent(getActivity(), GPSService.class));
		showTravels();
	}

	/**
	 * Takes no action; the dialog closes without changing anything.
	 */
	private class CancelListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
		}
	}

	private class LocationItemListener implements DialogInterface.OnClickListener {
		/**
		 * Item 0 copies the coordinates text to the clipboard and returns; any other item opens a
		 * share chooser with the coordinates, app version and links.
		 */
		public void onClick(DialogInterface dialog, int item) {
			if (item == 0) {
				((ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(getString(R.string.my_location), coordsText.getText().toString()));
				CustomTools.ShowToast(getContext(), getString(R.string.copy_clipboard_complete));
				return;
			}
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.my_location));
			// Stays empty if the package lookup fails, so the share text can still be built.
			String version = "";
			try {
				version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.my_location) + ": " + coordsText.getText().toString() + "\n\n" + getString(R.string.share_body_p2, version) + "\nhttps://play.google.com/store/apps/details?id=com.app.LiveGPSTracker&hl=ru&gl=US\n\n" + getString(R.string.service_site_http));
			sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
			// Request code 1111 identifies this chooser's result when it comes back.
			startActivityForResult(Intent.createChooser(sharingIntent, getString(R.string.share_content_description)), 1111);
		}
	}

	private class FadeOutListener implements Animation.AnimationListener {
		public void onAnimationStart(Animation animation) {
		}

		/**
		 * Runs only after the animation completes: the layout is hidden, the button re-enabled, and
		 * start() called.
		 */
		public void onAnimationEnd(Animation animation) {
			beginTravelLayout.setVisibility(View.INVISIBLE);
			beginTravelButton.setEnabled(true);
			start();
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	private class FadeInListener implements Animation.AnimationListener {
		public void onAnimationStart(Animation animation) {
		}

		/**
		 * The layout becomes visible only when the animation ends, not when it starts.
		 */
		public void onAnimationEnd(Animation animation) {
			buttonTravelLayout.setVisibility(View.VISIBLE);
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}
}
