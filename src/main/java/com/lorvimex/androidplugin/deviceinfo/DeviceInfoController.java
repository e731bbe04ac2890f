package com.lorvimex.androidplugin.deviceinfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.lorvimex.androidplugin.utils.PermissionController;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Headless fragment added by DeviceInfoPlugin. Every device read first calls checkPermision(), and
 * a read returns an empty string (or false) when that check fails and the permission is requested.
 */
@SuppressLint("NewApi")
public class DeviceInfoController extends Fragment {

	public static final String TAG = "DeviceInfoController";


	/************************************************************
	 * Callback listener
	 *************************************************************/
	private IDeviceInfoCallback ideviceInfoCallback;

	/************************************************************
	 * API's
	 *************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState ) {
		super.onActivityCreated(savedInstanceState);

		// The fragment is attached at this point, so getActivity() can supply the context for the
		// system service.
		init();

	}

	/** Acquire the Telephony service
	 * 
	 */
	public void init() {
		
		GetTelephonyService();

	}


	/**
	 * Set local listener to callback to Unity
	 * @param callbackListener
	 */
	public void setDeviceInfoCallbackListener(IDeviceInfoCallback callbackListener)
	{
		// Store local element
		ideviceInfoCallback = callbackListener;
	}

	/*************************************************************
	 * API's
	 ************************************************************/

	/**
	 * Acquire a reference to the system Telephony service
	 */
	private TelephonyManager tm = null;
	private void GetTelephonyService()
	{
		if ( checkPermision() ) {
			// The manager is fetched only once and reused on later calls.
			if ( tm == null )
				tm = (TelephonyManager)this.getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		}
	}

	/**
	 * Retrieve Android ID
	 * @return
	 */
	public String getAndroidId() {
		if ( checkPermision() ) {
			String android_id = Settings.Secure.getString(this.getActivity().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			Log.d(TAG, " android_id " + android_id);
			return android_id;
		}
		return "";
	}

	public boolean checkSim(){

		// Read the SIM, IMEI status
		GetTelephonyService();
		boolean simPresent = false;

		// Every state other than SIM_STATE_ABSENT counts as a SIM being present, including unknown
		// or locked states.
		if ( checkPermision() ) {
			// Determine if a SIM exists in the device
			switch ( tm.getSimState() ) {
			case TelephonyManager.SIM_STATE_ABSENT:
				simPresent = false;
				break;
			default:
				simPresent = true;
				break;
			}
			Log.d(TAG, " tm.getSimState() " + tm.getSimState());
		}

		return simPresent;
	}


	public String getTelephonyDeviceId(){

		GetTelephonyService();
		if ( checkPermision() ) {
			Log.d(TAG, " tm.getDeviceId() " + tm.getDeviceId());
			String deviceId = tm.getDeviceId();
			// Concatenating with "" turns a null device id into the text "null" instead of
			// returning null.
			return "" + deviceId ;
		}
		return "";
	}

	public String getTelephonySimSerialNumber(){

		GetTelephonyService();
		if ( checkPermision() ) {
			Log.d(TAG, " tm.getSimSerialNumber() " + tm.getSimSerialNumber());

			String simSerialNumber = tm.getSimSerialNumber();
			return "" + simSerialNumber ;
		}
		return "";
	}



	/**
	 * Builds a UUID from the Android id, device id and SIM serial number
	 * @return
	 */
	public String generateUniqueId(){

		GetTelephonyService();
		if ( checkPermision() ) {
			// A null value from the manager becomes the text "null", so hashCode() below still has
			// a string to work on.
			String deviceId = "" + tm.getDeviceId();
			String simSerialNumber = "" + tm.getSimSerialNumber();
			String androidId = "" +  getAndroidId();

			// The Android id hash fills the high 64 bits. The device id hash fills the upper 32
			// bits of the low half, ORed with the SIM serial hash taken unsigned. Example: a device
			// hash of 0x00000001 and a SIM hash of 0x00000002 give low bits 0x0000000100000002.
			UUID uuid = new UUID(androidId.hashCode(), ((long)deviceId.hashCode() << 32) | (simSerialNumber.hashCode() & 0xffffffffL));

			Log.d(TAG, "uniqueId " + uuid.toString());
			return uuid.toString();
		}

		return "";
	}

	/**
	 * Runs on AdvertisingIdLooperThread because the Play services lookup blocks and must not be
	 * called from the main thread. Each failure is reported through GetAdvertisingIdFail, and the
	 * method carries on.
	 */
	private void extracAdvertisingId()
	{
		if ( checkPermision() ) {
			AdvertisingIdClient.Info adInfo = null;
			Activity activity = null;
			try {
				activity = getActivity();
			}
			catch ( NullPointerException e ) {

				if(ideviceInfoCallback != null)
					ideviceInfoCallback.GetAdvertisingIdFail("NullPointerException activity is null");

				e.printStackTrace();
				Log.d(TAG, "Advertising" + " NullPointerException activity is null");
			}

			// On any of the exceptions below, adInfo stays null.
			try {
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
			} catch (IllegalStateException e) {

				if(ideviceInfoCallback != null)
					ideviceInfoCallback.GetAdvertisingIdFail("IllegalStateException");

				e.printStackTrace();
				Log.d(TAG, "Advertising" + " IllegalStateException ");
			} catch (GooglePlayServicesRepairableException e) {

				if(ideviceInfoCallback != null)
					ideviceInfoCallback.GetAdvertisingIdFail("GooglePlayServicesRepairableException");

				e.printStackTrace();
				Log.d(TAG, "Advertising" + " GooglePlayServicesRepairableException ");
			} catch (IOException e) {

				if(ideviceInfoCallback != null)
					ideviceInfoCallback.GetAdvertisingIdFail("IOException");

				e.printStackTrace();
				Log.d(TAG, "Advertising" + " IOException ");
			} catch (GooglePlayServicesNotAvailableException e) {

				if(ideviceInfoCallback != null)
					ideviceInfoCallback.GetAdvertisingIdFail("GooglePlayServicesNotAvailableException");

				Log.d(TAG, "Advertising" + " GooglePlayServicesNotAvailableException ");
				e.printStackTrace();
			}
			catch ( NullPointerException e ) {

				if(ideviceInfoCallback != null)
					ideviceInfoCallback.GetAdvertisingIdFail("NullPointerException");

				e.printStackTrace();
				Log.d(TAG, "Advertising" + " NullPointerException ");
			}

			// When the lookup above failed, adInfo is null and getId() throws. The catch below
			// then reports that through GetAdvertisingIdFail.
			try {
				String adId = adInfo.getId();

				if(ideviceInfoCallback != null)
					ideviceInfoCallback.GetAdvertisingIdComplete(adId);

				Log.d(TAG, "Advertising" + " id " + adId);
			} catch ( NullPointerException e ) {

				if(ideviceInfoCallback != null)
					ideviceInfoCallback.GetAdvertisingIdFail("NullPointerException");

				e.printStackTrace();
				Log.d(TAG, "Advertising" + " NullPointerException ");
			}
		}
	}


	/**
	 * Starts fetching the advertising id; the result is delivered through the callback listener
	 */
	public void getAdvertisingId()
	{
		// Returns at once. The id or the failure arrives later through the callback, called from
		// the worker thread rather than the UI thread.
		if ( checkPermision() ) {
			AdvertisingIdLooperThread advertisingIdLooperThread = new AdvertisingIdLooperThread();
			advertisingIdLooperThread.start();
		}
	}

	/**
	 * Runs the advertising id lookup on a background thread with its own looper.
	 */
	class AdvertisingIdLooperThread extends Thread {
		@Override
		public void run() {
			// Gives the worker thread its own Looper for the lookup. The Looper is quit once the
			// lookup returns.
			Looper.prepare();

			extracAdvertisingId();

			Looper.myLooper().quit();
		}
	}

	/**
	 * 
	 * @return the phone number as string
	 */
	public String getPhoneNumber(){
		GetTelephonyService();
		if ( checkPermision() ) {
			// Passed through unchanged, so this can be null or empty when the SIM holds no number.
			String phoneNumber = tm.getLine1Number();
			Log.d(TAG, " getPhoneNumber " + phoneNumber);
			return phoneNumber;
		}

		return "";
	}






	//******************************************************************
	//Toast messages
	// =================================================================
	//--- function to show a toast message
	void showToastMessage(String message) {
		Toast.makeText( this.getActivity(), message, Toast.LENGTH_SHORT ).show();

	} 
	//******************************************************************
	//Toast messages END
	// =================================================================


	//************************************************************************
	// Permission Management
	// ===================================================================
	private static String[] PERMISSIONS_READ_PHONE_INFO = {
		android.Manifest.permission.READ_PHONE_STATE
	};
	/**
	 * onRequestPermissionsResult matches this code to tell this request's result apart from
	 * others.
	 */
	private static final int REQUEST_PHONE_INFO = 9;

	//--- request permissions
	private boolean checkPermision()
	{

		// When isMNC() is false, the permission is not checked at all and true is returned.
		if ( PermissionController.isMNC() )
		{
			// Permission not granted: request it, and explain first if it was declined before
			if (    this.getActivity().checkSelfPermission( android.Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED )
			{
				if ( this.getActivity().shouldShowRequestPermissionRationale( android.Manifest.permission.READ_PHONE_STATE ))
				{
					Log.i(TAG, "Displaying READ PHONE STATE permission rationale to provide additional context.");

					this.showToastMessage("READ PHONE STATE permission is needed to ACCESS PHONE INFO.");
				}

				//Request Permission
				this.requestPermissions( PERMISSIONS_READ_PHONE_INFO, REQUEST_PHONE_INFO );

				// False is returned whenever the permission is missing. The request is then
				// pending, and the caller returns "" or false for this call.
				return false;
			}

		}

        return true;
	}


	//--- After asking for permissions
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Only grantResults[0] is read, because exactly one permission is requested. An interrupted
		// request delivers empty results.
		if (requestCode == REQUEST_PHONE_INFO ) {
			// Received permission result for READ PHONE STATE permission request.
			Log.i(TAG, "Received response for READ PHONE STATE permission request.");

			// Check if the only required permission has been granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// READ PHONE STATE permission has been granted
				Log.i(TAG, "READ PHONE STATE permission has now been granted.");
				this.showToastMessage("READ PHONE STATE Permission has been granted.");
			} else {
				Log.i(TAG, "READ PHONE STATE permission was NOT granted.");
				this.showToastMessage("READ PHONE STATE Permissions were not granted.");

			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	/************************************************************
	 * API's END
	 *************************************************************/



}
