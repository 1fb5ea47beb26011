/*
 * Waits for a single location fix, saves it to the default shared preferences, and then stops
 * itself. onCreate registers a receiver for the SMS sender's pause and resume broadcasts. It then
 * requests fine-accuracy updates, or stops at once if GPS is off. The first non-null fix goes
 * through storePosition, which is also used by GPSService. If a pause broadcast has arrived by
 * then, the fix is also shown in a notification that opens SMSSender. onDestroy removes the
 * location listener and the receiver.
 */
package com.app.LiveGPSTracker.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.lib.logger.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class WaitForGPSService extends Service implements LocationListener {
	private static final String Tag = "LiveGPSTracker_WaitForGPSService";
	private LocationManager lm;
	private Criteria locationCriteria;
	private Resources res;
	/**
	 * This id is fixed, so each new coordinates notification replaces the previous one instead of
	 * adding another.
	 */
	public static final int GET_COORDINATES_NOTIFICATION = 1010;
	
	/**
	 * These are the broadcast actions the receiver listens for. Pause makes the next fix raise a
	 * notification, and resume suppresses it.
	 */
	public static final String SMSSENDER_PAUSED = "smssender_paused_intent";
	public static final String SMSSENDER_RESUME = "smssender_resume_intent";
	private IntentFilter filter;
	/**
	 * Set to true in onCreate, so a notification appears only if a pause broadcast arrives before
	 * the fix.
	 */
	private boolean isSMSSenderActive;

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null makes this a started-only service that clients cannot bind to.
		return null;
	}

	BroadcastReceiver brReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
	
			if (intent.getAction().equals(SMSSENDER_PAUSED)) {
				isSMSSenderActive = false;
			}		
			else if (intent.getAction().equals(SMSSENDER_RESUME)) {
				isSMSSenderActive = true;
			}
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		 
		Logger.i(Tag, "onCreate", false);		
		
		isSMSSenderActive =	true;

		res = this.getBaseContext().getResources();			
				
		filter = new IntentFilter();
        filter.addAction(SMSSENDER_PAUSED);
        filter.addAction(SMSSENDER_RESUME);
        // The receiver is registered before the GPS check, so it is in place for onDestroy even
        // when onCreate ends with stopSelf.
        registerReceiver(brReceiver,filter);
		
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean isEnable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// With GPS disabled, no updates are requested and no fix would arrive, so the service
		// stops at once.
		if(isEnable)
		{
			locationCriteria = new Criteria();
			locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
				
			startService();
		}
		else
		{
			stopSelf();
		}
	}
	
    private void startService() {
		// Uses the best enabled provider that meets fine accuracy, with zero minimum time and
		// distance, so the first fix is delivered without throttling.
		lm.requestLocationUpdates(lm.getBestProvider(locationCriteria, true), 0,0,this);		
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.i(Tag, "Destroy", false);
		lm.removeUpdates(this);	
		
		try {
			// Unregistering a receiver that is not registered throws an IllegalArgumentException.
			// It is swallowed so destruction completes.
			unregisterReceiver(brReceiver);
		} catch (RuntimeException e) {}
	}
	
	/**
	 * Stores the fix as the last position (GPSService stores each of its fixes here too); returns
	 * the stored {lat, lon}.
	 */
	static double[] storePosition(Context context, Location location) {
		// RoundingMode.UP rounds away from zero at four decimals: 55.75581 becomes 55.7559 and
		// -37.61734 becomes -37.6174. new BigDecimal(double) takes the exact binary value, so any
		// digits beyond the fourth push the coordinate up by 0.0001.
		double lat = new BigDecimal(location.getLatitude())
				.setScale(4, RoundingMode.UP).doubleValue();
		double lon = new BigDecimal(location.getLongitude())
				.setScale(4, RoundingMode.UP).doubleValue();
		
		SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context).edit();
		sp.putString("lat", String.valueOf(lat));
		sp.putString("lon", String.valueOf(lon));
		// The same fix is also saved as the lost-signal position, stamped with the current
		// wall-clock time in milliseconds.
		sp.putString("lostlat", String.valueOf(lat));
		sp.putString("lostlon", String.valueOf(lon));
		sp.putLong("lostsignaltime", System.currentTimeMillis());

		// commit writes synchronously, so the values are stored before WaitForGPSService stops
		// itself after the call.
		sp.commit();
		return new double[] {lat, lon};
	}

	@Override
	public void onLocationChanged(Location location) {
		if(location!=null)
		{	
			double[] position = storePosition(this.getBaseContext(), location);
			double lat = position[0];
			double lon = position[1];
			
			Logger.i(Tag, "coords:"+String.valueOf(lat)+" "+String.valueOf(lon), false);
			
			//Start notification
			
			if(!isSMSSenderActive)
			{	     			
				Logger.i(Tag, "Create notification", false);
				
				String t = this.res.getString(R.string.wtcoordsrv_notification_title);
				String s = this.res.getString(R.string.wtcoordsrv_notification_message)+" "+
				String.valueOf(lat)+"; "+String.valueOf(lon);
				
				final Intent notificationIntent = new Intent(this, SMSSender.class);
				 notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	
				// Tapping the notification opens SMSSender. CLEAR_TOP and SINGLE_TOP reuse an
				// existing instance at the top of the task.
				final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
				// The pattern waits 0 ms, vibrates 100 ms, pauses 200 ms, then vibrates 300 ms.
				long[] vibratePattern = {0,100,200,300};
				NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
				
				// API levels below 11 have no Notification.Builder, so the legacy constructor is
				// used there.
				if(Build.VERSION.SDK_INT < 11)
				{
					Notification notification = new Notification(
							R.drawable.icon, 
							this.getText(R.string.wtcoordsrv_notification_header), 							
							System.currentTimeMillis() );
					 
					notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
				    notification.defaults |= Notification.DEFAULT_SOUND;
				   	notification.vibrate = vibratePattern;
				   	
				   
				    try {							   	 
						// setLatestEventInfo is reached by reflection, so the code compiles
						// against SDKs that lack it. Any reflection failure is ignored, and the
						// notification is still posted without its title and text.
						Method setLatestEventInfoMethod = notification.getClass().getMethod("setLatestEventInfo", Context.class,CharSequence.class,CharSequence.class,PendingIntent.class);
						setLatestEventInfoMethod.invoke(notification, this, t,s, contentIntent);
				    }
				    catch (NoSuchMethodException e) {} catch (IllegalAccessException e) {} catch (IllegalArgumentException e) {} catch (InvocationTargetException e) {};   
				    
				    notificationManager.notify(GET_COORDINATES_NOTIFICATION, notification);	 
					}
				  else
				  {
						Notification.Builder builder = new Notification.Builder(this)
						.setSmallIcon(R.drawable.icon)
						.setContentIntent(contentIntent)						
						.setContentTitle(t)
						.setContentText(s)
						.setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND)
						.setVibrate(vibratePattern).setOngoing(true);
				
					 Notification notification = builder.build();										
					 notificationManager.notify(GET_COORDINATES_NOTIFICATION, notification);
			}						
		}
	
			// One fix is enough, so the service stops after the first non-null location. A null
			// location leaves it running.
			stopSelf();
	  }
	}
	
	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}	
}
