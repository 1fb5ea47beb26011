package com.app.LiveGPSTracker.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.lib.logger.Logger;

/**
 * Records the current travel: while it runs, every GPS fix becomes a point of the current travel and the last position.
 */
public class GPSService extends Service implements LocationListener {
	private static final String Tag = "LiveGPSTracker_GPSService";
	private LocationManager lm;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.i(Tag, "onCreate", true);
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.i(Tag, "Destroy", true);
		lm.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		WaitForGPSService.storePosition(this, location);
		TravelManager travelManager = App_Application.getInstance().getTravelManager();
		if (travelManager != null && travelManager.addPoint(location.getLatitude(), location.getLongitude()) != null)
			Logger.v(Tag, "point: " + location.getLatitude() + " " + location.getLongitude(), false);
	}

	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
