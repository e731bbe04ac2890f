package com.lorvimex.androidplugin.gps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.lorvimex.androidplugin.utils.PermissionController;

/**
 * Bridges a host Activity to the platform location service: it registers itself for location,
 * provider and NMEA callbacks and forwards them to the IGPS listener. It never runs as its own
 * Activity, so every UI and permission call goes through the Activity passed to the constructor.
 */
@SuppressLint("NewApi")
public class GPSController  extends Activity implements LocationListener, GpsStatus.NmeaListener {	

	// The minimum distance to change Updates in meters
	private long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

	// The minimum time between updates in milliseconds
	private long MIN_TIME_BW_UPDATES = 1000 * 60;  // 60 sec

	// Declaring a Location Manager.
	protected LocationManager locationManager = null;
	private Criteria criteria = null;

	public static final String TAG = "GPSController";

	private static final int REQUEST_ACCESS_COARSE_LOCATION = 73;
	private static final int REQUEST_ACCESS_FINE_LOCATION = 74;

	// variables for GPSControl class
	private Activity activity;

	private String provider;

	private int gpsStatus = 0;
	private float speed = 0;
	private double latitude, longitude;
	private double altitude = 0;
	private float bearing = 0;
	private float accuracy = 0;
	private boolean isDebug;
	private Location location;
	private Location prevLocation;
	private float distanceInMeters;

	// flag for GPS status
	boolean isGPSEnabled = false;

	// flag for network status
	boolean isNetworkEnabled = false;

	// flag for location availability
	boolean canGetLocation = false;

	// Call back from the class
	private IGPS igps = null;

	private boolean hasNmea = false;

	private boolean hasStart = false;

	/**
	 * Index 0 is coarse and index 1 is fine. The permission checks above rely on this order.
	 */
	@SuppressLint("InlinedApi") private static String[] PERMISSIONS_GPS = {
		Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.ACCESS_FINE_LOCATION
	};

	public GPSController (final Activity activity){
		this.activity = activity;
	}

	/**
	 * Time is in milliseconds and distance in meters. These values are read when updates are
	 * registered, so call this before startGPS or getLocation. For example, 5000 and 0 give an
	 * update at most every 5 s, regardless of movement.
	 */
	public void init(boolean isDebug, long MIN_TIME_BW_UPDATES, long MIN_DISTANCE_CHANGE_FOR_UPDATES){
		this.isDebug = isDebug;
		this.MIN_TIME_BW_UPDATES = MIN_TIME_BW_UPDATES;
		this.MIN_DISTANCE_CHANGE_FOR_UPDATES = MIN_DISTANCE_CHANGE_FOR_UPDATES;
	}

	public void startGPS(){
		if (!hasStart){
			boolean permitGranted = true;
			// Set before the permission checks, so a second call does nothing until stopUsingGPS
			// clears it. A start that lacks permission clears it again below.
			hasStart = true;
			// Check if Android M or higher
			if (PermissionController.isMNC()) {
				permitGranted = false;
				// Check if we have COARSE_LOCATION permission
				int permissionCheckCoarseLocation = activity.checkSelfPermission(PERMISSIONS_GPS[0]);
				// Fine location is checked only once coarse is granted. A missing one is
				// requested and this call leaves permitGranted false and registers nothing.
				if (permissionCheckCoarseLocation != PackageManager.PERMISSION_GRANTED) {
					if ( activity.shouldShowRequestPermissionRationale( PERMISSIONS_GPS[0] )) {
						Log.i(TAG, "Displaying ACCESS_COARSE_LOCATION permission is needed rationale to provide additional context." );
						Toast.makeText( activity, "ACCESS_COARSE_LOCATION permission is needed to use GPS.", Toast.LENGTH_SHORT ).show();
					}
					// Asked for on first use too; the rationale above only when one is due.
					activity.requestPermissions( new String[]{PERMISSIONS_GPS[0]}, REQUEST_ACCESS_COARSE_LOCATION );
				}
				else{
					int permissionCheckFineLocation = activity.checkSelfPermission(PERMISSIONS_GPS[1]);
					if (permissionCheckFineLocation != PackageManager.PERMISSION_GRANTED) {
						if ( activity.shouldShowRequestPermissionRationale( PERMISSIONS_GPS[1] )) {
							Log.i(TAG, "Displaying ACCESS_FINE_LOCATION permission is needed rationale to provide additional context." );
							Toast.makeText( activity, "ACCESS_FINE_LOCATION permission is needed to use GPS.", Toast.LENGTH_SHORT ).show();
						}
						// Asked for on first use too; the rationale above only when one is due.
						activity.requestPermissions( new String[]{PERMISSIONS_GPS[1]}, REQUEST_ACCESS_FINE_LOCATION );
					}
					else
						permitGranted = true;

				}
			}

			if (isDebug)
				showToastMessage("GPSController init: MIN_TIME_BW_UPDATES " + MIN_TIME_BW_UPDATES + " MIN_DISTANCE_CHANGE_FOR_UPDATES " + MIN_DISTANCE_CHANGE_FOR_UPDATES );

			// Provision the location manager and criteria, then register for updates
			if(permitGranted){

				if(locationManager == null)
					locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);

				// hasNmea keeps the NMEA listener from being added twice across startGPS and
				// getLocation. stopUsingGPS clears it.
				if (!hasNmea){
					locationManager.addNmeaListener(this);
					hasNmea = true;
				}

				if (criteria == null)
					criteria = new Criteria();
				// Every start resets accuracy to coarse. A setFineLocation made before this call
				// does not carry into provider selection.
				setCoarseLocation();
				criteria.setCostAllowed(false);

				// Best provider, including disabled ones
				provider = locationManager.getBestProvider(criteria, false);
				// The first fix only fills location. On later starts the old fix moves to
				// prevLocation and distanceInMeters becomes the gap between them. If either fix is
				// null, the last distance is kept.
				if (prevLocation == null && location == null)
					location = locationManager.getLastKnownLocation(provider);
				else{
					prevLocation = location;
					location = locationManager.getLastKnownLocation(provider);
					if (location != null && prevLocation != null)
						distanceInMeters = location.distanceTo(prevLocation);
				}
				locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES,
						MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

				if(location != null){
					// Pushes the cached fix through the same path as live updates, so the listener
					// gets a value right away instead of waiting up to MIN_TIME_BW_UPDATES.
					this.onLocationChanged(location);
				}

			}
			else {
				// Nothing was registered, so a start after the grant goes ahead.
				hasStart = false;
			}
		}
	}

	public void setLocationChangeListener(IGPS listener){
		igps = listener;
	}

	public boolean checkEnable() {
		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// Location counts as available if either provider is on. Only both off gives false.
		if (!isGPSEnabled && !isNetworkEnabled) 
			// no network provider is enabled
			this.canGetLocation = false;
		else
			this.canGetLocation = true;

		if (isDebug)
			showToastMessage("GPSController enable: " + canGetLocation);

		return this.canGetLocation;
	}

	public Location getLocation(boolean isRequestSupportBind) {
		boolean permitGranted = true;
		// Check if Android M or higher
		if (PermissionController.isMNC()) {
			permitGranted = false;
			// Check if we have COARSE_LOCATION permission
			int permissionCheckCoarseLocation = activity.checkSelfPermission(PERMISSIONS_GPS[0]);
			if (permissionCheckCoarseLocation != PackageManager.PERMISSION_GRANTED) {
				if ( activity.shouldShowRequestPermissionRationale( PERMISSIONS_GPS[0] )) {
					Log.i(TAG, "Displaying ACCESS_COARSE_LOCATION permission is needed rationale to provide additional context." );
					Toast.makeText( activity, "ACCESS_COARSE_LOCATION permission is needed to use GPS.", Toast.LENGTH_SHORT ).show();
				}
				// Asked for on first use too; the rationale above only when one is due.
				activity.requestPermissions( new String[]{PERMISSIONS_GPS[0]}, REQUEST_ACCESS_COARSE_LOCATION );
			}
			else{
				int permissionCheckFineLocation = activity.checkSelfPermission(PERMISSIONS_GPS[1]);
				if (permissionCheckFineLocation != PackageManager.PERMISSION_GRANTED) {
					if ( activity.shouldShowRequestPermissionRationale( PERMISSIONS_GPS[1] )) {
						Log.i(TAG, "Displaying ACCESS_FINE_LOCATION permission is needed rationale to provide additional context." );
						Toast.makeText( activity, "ACCESS_FINE_LOCATION permission is needed to use GPS.", Toast.LENGTH_SHORT ).show();
					}
					// Asked for on first use too; the rationale above only when one is due.
					activity.requestPermissions( new String[]{PERMISSIONS_GPS[1]}, REQUEST_ACCESS_FINE_LOCATION );
				}
				else
					permitGranted = true;

			}
		}

		// locationManager is created only in startGPS, so this path relies on startGPS having run
		// after permission was granted.
		if(!canGetLocation)
			checkEnable();

		try {
			// The network provider is tried first. The GPS branch below runs only when no network
			// fix was found, because it requires location to be null.
			if (isNetworkEnabled && permitGranted) {

				if (!hasNmea){
					locationManager.addNmeaListener(this);
					hasNmea = true;
				}

				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,MIN_TIME_BW_UPDATES,
						MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				Log.d(TAG, "Network");
				if (locationManager != null) {
					location = locationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (location != null) {
						latitude = location.getLatitude();
						longitude = location.getLongitude();
						speed = location.getSpeed();
						altitude = location.getAltitude();
						bearing = location.getBearing();
						accuracy = location.getAccuracy();
						
						// Call the call back
						if (igps != null && isRequestSupportBind) {
							
							igps.GetLocationComplete(latitude,
									longitude);
							
							// append information for other variables
							StringBuilder sb = new StringBuilder();
							sb.append(latitude);
							sb.append(",");
							sb.append(longitude);
							sb.append(",");
							sb.append(speed);
							sb.append(",");
							sb.append(altitude);
							sb.append(",");
							sb.append(bearing);
							sb.append(",");
							sb.append(accuracy);
							sb.append(",");
							sb.append(distanceInMeters);
							igps.GetLocationCompleteInformation(sb.toString());
						}
					}
				}
			}
			// If GPS enabled, get latitude/longitude using GPS Services
			if (isGPSEnabled) {
				if (location == null && permitGranted) {

					if (!hasNmea){
						locationManager.addNmeaListener(this);
						hasNmea = true;
					}

					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							MIN_TIME_BW_UPDATES,
							MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					Log.d(TAG, "GPS Enabled");
					if (locationManager != null) {
						location = locationManager
								.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if (location != null) {
							latitude = location.getLatitude();
							longitude = location.getLongitude();
							speed = location.getSpeed();
							altitude = location.getAltitude();
							bearing = location.getBearing();
							accuracy = location.getAccuracy();
					
							// Call the call back
							if (igps != null && isRequestSupportBind) {
								igps.GetLocationComplete(latitude,
										longitude);
								// append information for other variables
								StringBuilder sb = new StringBuilder();
								sb.append(latitude);
								sb.append(",");
								sb.append(longitude);
								sb.append(",");
								sb.append(speed);
								sb.append(",");
								sb.append(altitude);
								sb.append(",");
								sb.append(bearing);
								sb.append(",");
								sb.append(accuracy);
								sb.append(",");
								sb.append(distanceInMeters);
								igps.GetLocationCompleteInformation(sb.toString());
							}
						}
					}
				}
			}
			// No fix from either provider is a failed request too.
			if (location == null && igps != null && isRequestSupportBind) {
				igps.GetLocationFail();
			}
			if (isDebug)
				showToastMessage("GPSController getLocation");
		}
		catch(Exception e) {
			if (igps != null && isRequestSupportBind) {
				igps.GetLocationFail();
			}
			if (isDebug)
				showToastMessage("GPSController getLocation failed");
			e.printStackTrace();
		}
		// May be null when neither provider had a last known fix.
		return location;
	}

	/**
	 * criteria exists only after startGPS has run.
	 */
	public void setFineLocation() {
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
	}

	public void setCoarseLocation() {
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
	}

	/**
	 * Returns without unregistering when either permission is missing; a start without permission
	 * registered nothing and left hasStart clear.
	 */
	public void stopUsingGPS() {
		// Check if Android M or higher
		if (PermissionController.isMNC()) {
			boolean permitGranted = true;
			for (String permission : PERMISSIONS_GPS) {
				if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					permitGranted = false;
					break;
				}
			}

			if(!permitGranted)
				return;
		}

		if(locationManager != null){
			locationManager.removeUpdates(this);
			if (hasNmea){
				locationManager.removeNmeaListener(this);
				hasNmea = false;
			}
			// hasStart is cleared only when a manager exists; a start that never got permission
			// cleared it itself.
			if (hasStart)
				hasStart = false;
		}
		
		if (isDebug)
			showToastMessage("GPSController stoping GPS...");
	}

	public double getLatitude() {
		// Requires both coarse and fine permission. When either is missing, the last cached
		// latitude is returned unchanged, or 0 if none was cached.
		if (isOkToContinue()) {
			if(location == null){
				if(!canGetLocation)
					checkEnable();
				getLocation(false);
			}

			if (location != null) {
				latitude = location.getLatitude();
			}
			if (isDebug)
				showToastMessage("GPSController getLatitude: " + latitude);
		}
		return latitude;
	}

	public double getLongitude() {
		if (isOkToContinue()) {
			if(location == null){
				if(!canGetLocation)
					checkEnable();
				getLocation(false);
			}

			if (location != null) {
				longitude = location.getLongitude();
			}

			if (isDebug)
				showToastMessage("GPSController getLongitude: " + longitude);
		}
		return longitude;
	}

	/**
	 * Returns true below Android M, where permissions are granted at install.
	 */
	private boolean isOkToContinue() {
		// Check if Android M or higher
		if (PermissionController.isMNC()) {
			boolean permitGranted = true;
			for (String permission : PERMISSIONS_GPS) {
				if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					permitGranted = false;
					break;
				}
			}

			if(!permitGranted)
				return false;
		}
		return true;
	}

	public boolean canGetLocation(){
		return this.canGetLocation;
	}

	/**
	 * Function to show settings alert dialog
	 * On pressing Settings button will lauch Settings Options
	 * */
	@SuppressWarnings("deprecation")
	public void buildAlertMessageNoGps(String title, String message, String positiveButtonName, String negativeButtonName) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		// Setting Dialog Title
		alertDialog.setTitle(title);
		// Setting Dialog Message
		alertDialog.setMessage(message);

		// On pressing Settings button
		alertDialog.setPositiveButton(positiveButtonName, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {  
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				activity.startActivity(intent);
			}
		});

		// On pressing cancel button
		alertDialog.setNegativeButton(negativeButtonName, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		// Showing Alert Message
		alertDialog.create().show();
	}

	/**
	 * Function to get the name of the position provider
	 */
	public String getProvider() {
		return provider;
	}

	/**
	 * Function to get the last status reported by the LocationProvider
	 */
	public int getStatus() {
		// Holds the raw status int from the last onStatusChanged, or 0 if none has arrived.
		return gpsStatus;
	}

	/**
	 * Function to get the current speed
	 */
	public float getSpeed() { // Call the function if it has not been done already
		// Unlike getLatitude, this getter does no permission check before querying.
		if(location == null){
			if(!canGetLocation)
				checkEnable();
			getLocation(false);
		}

		if(location != null) {
			if (location.hasSpeed())
				speed = location.getSpeed();
			else
				showToastMessage("GPSController no speed availble: "+speed);
		}

		if (isDebug)
			showToastMessage("GPSController getSpeed: "+speed);
		return speed;
	}

	/**
	 * Function to get the current altitude
	 */
	public double getAltitude() { // Call the function if it has not been done already
		if(location == null){
			if(!canGetLocation)
				checkEnable();
			getLocation(false);
		}

		if(location != null) {
			if (location.hasAltitude())
				altitude = location.getAltitude();
			else
				showToastMessage("GPSController no altitude available: "+altitude);
		}

		if (isDebug)
			showToastMessage("GPSController getAltitude: "+altitude);
		return altitude;
	}

	/**
	 * Function to get the current bearing
	 */
	public float getBearing() { // Call the function if it has not been done already
		if(location == null){
			if(!canGetLocation)
				checkEnable();
			getLocation(false);
		}

		if(location != null) {
			if (location.hasBearing())
				bearing = location.getBearing();
			else
				showToastMessage("GPSController no bearing availble: "+bearing);
		}

		if (isDebug)
			showToastMessage("GPSController getBearing: "+bearing);
		return bearing;
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		speed = location.getSpeed();
		altitude = location.getAltitude();
		bearing = location.getBearing();
		accuracy = location.getAccuracy();
		
		System.out.println(TAG+"Latitude: "+latitude);
		System.out.println(TAG+"Longitude: "+longitude);
		System.out.println(TAG+provider+" provider has been selected.");
		
		if(igps!=null) {
			igps.LocationChange(latitude, longitude);
			
			// append information for other variables
			StringBuilder sb = new StringBuilder();
			sb.append(latitude);
			sb.append(",");
			sb.append(longitude);
			sb.append(",");
			sb.append(speed);
			sb.append(",");
			sb.append(altitude);
			sb.append(",");
			sb.append(bearing);
			sb.append(",");
			sb.append(accuracy);
			sb.append(",");
			sb.append(distanceInMeters);
    		igps.LocationChangeInformation(sb.toString());
		}

		if (isDebug)
			showToastMessage("GPSController Location changed Latitude: "+latitude+" longitude: "+longitude + " speed " + speed + " altitude " + altitude + " bearing " + bearing+ "accuracy" + accuracy + "distance" + distanceInMeters);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// One field is shared by all providers, so the last provider to report wins.
		gpsStatus = status;
		if (isDebug)
			Toast.makeText(activity, ""+provider+"'s status changed to "+status +"!", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProviderEnabled(String provider) {
		
		if(igps!=null) {
			// The listener gets only "Enable" or "Disable", not which provider changed.
			igps.EnableGPS("Enable");
		}

		if (isDebug)
			Toast.makeText(activity, "Provider "+provider+" enabled!", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProviderDisabled(String provider) {

		if(igps!=null) {
			igps.EnableGPS("Disable");
		}

		if (isDebug)
			Toast.makeText(activity, "Provider "+provider+" disabled!", Toast.LENGTH_SHORT).show();
	}

	void showToastMessage(String message){
		Toast.makeText (activity, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Only logs and toasts the outcome. Granting here does not start updates, so startGPS must
		// run again after hasStart has been cleared.
		if (requestCode == REQUEST_ACCESS_COARSE_LOCATION) {
			Log.i(TAG, "Received response for REQUEST ACCESS COARSE LOCATION permission request.");

			if( grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
				Log.i(TAG, "REQUEST ACCESS COARSE LOCATION permission has now been granted.");
				Toast.makeText( activity, "REQUEST ACCESS COARSE LOCATION Permission has been granted. ", Toast.LENGTH_SHORT ).show();
			}
			else {
				Log.i(TAG, "REQUEST ACCESS COARSE LOCATION permission was NOT granted.");
				Toast.makeText( activity, "REQUEST ACCESS COARSE LOCATION Permissions were not granted.", Toast.LENGTH_SHORT ).show();
			}

		}
		else if (requestCode == REQUEST_ACCESS_FINE_LOCATION) {
			Log.i(TAG, "Received response for REQUEST ACCESS FINE LOCATION permission request.");

			if( grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
				Log.i(TAG, "REQUEST ACCESS FINE LOCATION permission has now been granted.");
				Toast.makeText( activity, "REQUEST ACCESS FINE LOCATION Permission has been granted. ", Toast.LENGTH_SHORT ).show();
			}
			else {
				Log.i(TAG, "REQUEST ACCESS FINE LOCATION permission was NOT granted.");
				Toast.makeText( activity, "REQUEST ACCESS FINE LOCATION Permissions were not granted.", Toast.LENGTH_SHORT ).show();
			}

		}
		else {
			// Request codes other than 73 and 74 are handed back to the host Activity.
			activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onNmeaReceived(long timestamp, String nmea) {
		// Sentences arrive only while the NMEA listener is registered and are passed on as
		// received.
		if(igps!=null) {
			igps.NmeaReceived(timestamp, nmea);
		}

	}
}
