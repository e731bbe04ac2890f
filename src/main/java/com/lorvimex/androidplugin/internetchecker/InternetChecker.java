/*
 * Probes Wi-Fi and mobile network state from inside a fragment, which lets it request runtime
 * permissions and handle their results. Once attached to an activity it registers a broadcast
 * receiver there; each connectivity, signal or scan broadcast comes back to onReceive, which
 * checks Wi-Fi, reports connect or disconnect to the IInternetCallback and, when connected, rates
 * the signal and reports that too. Each public query passes checkPermision first, fetches its
 * system service lazily, and returns false or an empty string when permission is lacking. The
 * receiver is unregistered in onDestroy.
 */
package com.lorvimex.androidplugin.internetchecker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.lorvimex.androidplugin.utils.PermissionController;

import java.util.List;

@SuppressLint("NewApi")
public class InternetChecker  extends Fragment implements IInternetChecker{
    public static final String TAG = "InternetChecker";
    /**
     * Request codes that let onRequestPermissionsResult tell the two single-permission requests
     * apart.
     */
    private static final int REQUEST_CHANGE_WIFI_STATE = 12;
    private static final int REQUEST_ACCESS_WIFI_STATE = 13;
    private static String[] PERMISSIONS_WIFI = { Manifest.permission.CHANGE_WIFI_STATE, 
                                                 Manifest.permission.ACCESS_WIFI_STATE};
    
    /**
     * Filled lazily by getConnectivityManager and then kept; isNetworkConnected needs it set.
     */
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    private InternetCheckerBroadcastReceiver internetCheckerBroadcastReceiver;
    /**
     * Optional; every call into it is null-checked, so events before it is set are dropped.
     */
    private IInternetCallback iInternetCallback = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * getActivity() is non-null by this point, which the receiver and the permission checks need.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        init();
    }

    /**
     * Removes the receiver that init registered, so broadcasts stop once the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unRegisterEvent();
    }
    
    /**
     * The receiver is bound to the hosting activity and calls back into this fragment.
     */
    public void init()
    {
        internetCheckerBroadcastReceiver = new InternetCheckerBroadcastReceiver(getActivity() ,this);
        registerEvent();
    }
    
    /**
     * The null check covers calls made before onActivityCreated has run init.
     */
    public void registerEvent()
    {
        if (internetCheckerBroadcastReceiver != null)
            internetCheckerBroadcastReceiver.registerEvent();
    }
    
    public void unRegisterEvent()
    {
        if (internetCheckerBroadcastReceiver != null)
             internetCheckerBroadcastReceiver.unRegisterEvent();
    }
    
    public void setInternetCallbackListener(IInternetCallback iInternetCallback)
    {
        this.iInternetCallback = iInternetCallback; 
    }
    
    /**
     * Results come back as a scan-results broadcast, which the receiver turns into an onReceive
     * call here.
     */
    public void ScanWifi()
    {
        if (checkPermision())
        {
            getWifiManager();
            wifiManager.startScan();
        }
    }
    
    /**
     * Left null when permission is missing; callers only use it after their own permission check
     * has passed.
     */
    private void getConnectivityManager(){
        if (checkPermision())
            if (connectivityManager == null)
                connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    private void getWifiManager()
    {
        if (checkPermision())
            if (wifiManager == null)
                wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
    }
    
    /**
     * True when either Wi-Fi or mobile reports CONNECTED; false when both do not or permission is
     * missing.
     */
    public boolean checkInternet(){
        if (checkPermision())
        {
            getConnectivityManager();
            boolean isWifiOn = isNetworkConnected(ConnectivityManager.TYPE_WIFI);
            boolean isMobileOn = isNetworkConnected(ConnectivityManager.TYPE_MOBILE);
            
            if (isWifiOn || isMobileOn)   
                return true;
            else 
                return false;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * A device without the radio for this type has no network info for it, and reads as not
     * connected.
     */
    private boolean isNetworkConnected(int networkType)
    {
        NetworkInfo info = connectivityManager.getNetworkInfo(networkType);
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }
    
    /**
     * Same check as checkInternet restricted to the mobile network.
     */
    public boolean isMobileConnected()
    {
        if (checkPermision())
        {
            getConnectivityManager();
            boolean isMobileOn = isNetworkConnected(ConnectivityManager.TYPE_MOBILE);
            
            if (isMobileOn)   
                return true;
            else 
                return false;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Fires onWifiConnect or onWifiDisconnect on every call, not only on a change, so each
     * broadcast routed through onReceive repeats the event.
     */
    public boolean isWifiConnected()
    {
        if (checkPermision())
        {
            getConnectivityManager();
            boolean isWifiOn = isNetworkConnected(ConnectivityManager.TYPE_WIFI);
            
            if (isWifiOn) 
            {
                if (iInternetCallback != null)
                    iInternetCallback.onWifiConnect();
                
                return true;
            }
            else
            {
                if (iInternetCallback != null)
                    iInternetCallback.onWifiDisconnect();
                
                return false;
            }
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Five levels give "0" to "4" for the current connection; an empty string means permission was
     * missing.
     */
    public String getWifiSignalStrength()
    {
        String sResult = "";
        
        if (checkPermision())
        {
            int numberOfLevels = 5;
            getWifiManager();
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int rssi = wifiInfo.getRssi();
            int level = WifiManager.calculateSignalLevel(rssi, numberOfLevels);
            sResult = String.valueOf(level);
        }
        
        return  sResult;
    }
    
    /**
     * Only onReceive calls this; it returns "" when Wi-Fi is not enabled, no scan result has the
     * connected BSSID, or permission is missing.
     */
    private String getScannedWifiSignalStrength()
    {
        String sResult = "";
        
        if (checkPermision())
        {
            int signalPower = 0;
            int percentage  = 0;
            // 101 levels give the signal as a percentage, 0 to 100.
            int numberOfLevels = 101;
            getWifiManager();
            int wifiState = wifiManager.getWifiState();
            
            if (wifiState == WifiManager.WIFI_STATE_ENABLED ) {
                List<ScanResult> listScanResult = wifiManager.getScanResults();
                for(ScanResult scanResult : listScanResult)
                {
                    // Each scan result whose BSSID equals the connected one recomputes the values
                    // and fires the callback again.
                    if(scanResult.BSSID.equals(wifiManager.getConnectionInfo().getBSSID())) 
                    {
                        // With 101 levels the factor is 100 / 100, so percentage equals the level;
                        // e.g. level 80 gives 80, which maps to power 3 below.
                        percentage = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(),
                                numberOfLevels)
                                * 100 / (numberOfLevels - 1);
    
                        // Power 4 needs a full 100; anything under 25 keeps the initial 0.
                        if (percentage >= 100) signalPower = 4;
                        else if (percentage >= 75)signalPower = 3;
                        else if (percentage >= 50) signalPower = 2;
                        else if(percentage >= 25) signalPower = 1;
                        
                        sResult = String.valueOf(signalPower);
                        
                        if (iInternetCallback != null)
                            iInternetCallback.onWifiSignalStrengthChange(signalPower, percentage);
                    }
                }
            }
        }
        
        return  sResult;
    }
    
    /**
     * Returns "" when permission is missing; otherwise four decimal octets from the connection's
     * address int.
     */
    public String getWifiIP()
    {
        String sIP = "";
        
        if (checkPermision())
        {
            getWifiManager();
            WifiInfo info = wifiManager.getConnectionInfo();
            int ipAddress = info.getIpAddress();
            
            // the address int holds its bytes in reverse order
            int a = Integer.divideUnsigned(ipAddress, 0x1000000);
            // Unsigned division keeps a first octet above 127 from making the int's top byte
            // negative; e.g. 0x04030201 gives a = 4 and b = 0x030201.
            int b = Integer.remainderUnsigned(ipAddress, 0x1000000);
            
            int c = b / 0x10000;
            int d = b % 0x10000;
            
            int e = d / 0x100;
            int f = d % 0x100;
            
            sIP = String.valueOf(f) + "." + String.valueOf(e) + "." + String.valueOf(c) + "." + String.valueOf(a);

            
        }
        
        return sIP;
    }
    
    /**
     * Returns the connection's SSID as the platform reports it, or "" without permission.
     */
    public String getWifiSSID()
    {
        String sSSID = "";
        
        if (checkPermision())
        {
            getWifiManager();
            WifiInfo info = wifiManager.getConnectionInfo();
            sSSID = info.getSSID();
        }
        
        return sSSID;
    }
    
    /**
     * Returns the connected access point's BSSID, or "" without permission.
     */
    public String getWifiBSSID()
    {
        String sBSSID = "";
        
        if (checkPermision())
        {
            getWifiManager();
            WifiInfo info = wifiManager.getConnectionInfo();
            sBSSID = info.getBSSID();
        }
        
        return sBSSID;
    }
    
    /**
     * Link speed with " Mbps" appended, e.g. "72 Mbps"; "" without permission.
     */
    public String getWifiSpeed()
    {
        String sSpeed = "";
        
        if (checkPermision())
        {
            getWifiManager();
            WifiInfo info = wifiManager.getConnectionInfo();
            sSpeed = info.getLinkSpeed() + " Mbps";
        }
        
        return sSpeed;
    }
    
    /**
     * Raw RSSI as a decimal string, e.g. "-55"; "" without permission.
     */
    public String getWifiRssi()
    {
        String sRssi = "";
        
        if (checkPermision())
        {
            getWifiManager();
            WifiInfo info = wifiManager.getConnectionInfo();
            int rssi = info.getRssi();
            sRssi = String.valueOf(rssi);
        }
        
        return sRssi;
    }

	/**
	 * Rates the mobile subtype whether or not the mobile network is connected; false without
	 * permission or a mobile network.
	 */
	public boolean isMobileConnectionFast() {
		boolean bResult = false;
		
	    if (checkPermision())
        {
    		getConnectivityManager();
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
			// A device without a mobile radio has no mobile network to rate.
			if (networkInfo != null)
		        bResult = isConnectionFast(networkInfo.getType(), networkInfo.getSubtype()); 
        }
	    
	    return bResult;
	}
	
	/**
	 * Checks permission again, so a denial between the two calls yields false.
	 */
	private boolean isConnectionFast(int networkType, int networkSubType)
	{
		boolean bResult = false;

	    if (checkPermision())
	    {
	        // A network type other than mobile is never rated fast.
	        if(networkType == ConnectivityManager.TYPE_MOBILE){
		        switch(networkSubType){
			        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        bResult = false; // ~ 50-100 kbps
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        bResult = false; // ~ 14-64 kbps
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        bResult = false; // ~ 50-100 kbps
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        bResult = true; // ~ 400-1000 kbps
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        bResult = true; // ~ 600-1400 kbps
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        bResult = false; // ~ 100 kbps
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        bResult = true; // ~ 2-14 Mbps
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        bResult = true; // ~ 700-1700 kbps
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        bResult = true; // ~ 1-23 Mbps
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        bResult = true; // ~ 400-7000 kbps
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        bResult = true; // ~ 1-2 Mbps
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        bResult = true; // ~ 5 Mbps
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        bResult = true; // ~ 10-20 Mbps
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        bResult = false; // ~25 kbps 
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        bResult = true; // ~ 10+ Mbps
                        break;
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        bResult = false;
                        break;
                    // Any subtype not listed above is treated as slow.
                    default:
                        bResult = false;
			        
		        }
		    }
		    else
		    {
		    	bResult = false;
		    }
	    }
	    
	    return bResult;
	}
	
	/**
	 * When isMNC() is false, permission is assumed. Otherwise CHANGE_WIFI_STATE is checked before
	 * ACCESS_WIFI_STATE. If either is missing, it requests that single permission, toasting first
	 * when a rationale should be shown, and returns false.
	 */
	private boolean checkPermision()
    {
        // Stays false on any path that returns early after requesting a permission.
        boolean bHasPermission = false;
        // Runtime requests are made only when isMNC() reports true.
        if (PermissionController.isMNC())
        {
            // The empty branch means granted; control falls through to check ACCESS_WIFI_STATE.
            if (getActivity().checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED)
            {
            }
            else
            {
                if(getActivity().shouldShowRequestPermissionRationale(Manifest.permission.CHANGE_WIFI_STATE))
                {
                    // Provide an additional rationale to the user if the permission was not granted
                    // and the user would benefit from additional context for the use of the permission.
                    Log.i(TAG, "Displaying CHANGE_WIFI_STATE permission is needed rationale to provide additional context.");
                    Toast.makeText(getActivity(), "CHANGE_WIFI_STATE permission is needed to access wifi information.", Toast.LENGTH_SHORT).show();
                }
                // Requested on first use too, through this fragment so its result handler runs.
                requestPermissions(new String[]{Manifest.permission.CHANGE_WIFI_STATE}, REQUEST_CHANGE_WIFI_STATE);
                // Returns before the second check, so one call asks for at most one permission;
                // ACCESS_WIFI_STATE is asked for on a later call.
                return false;

            }
            
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                if(getActivity().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_WIFI_STATE))
                {
                    // Provide an additional rationale to the user if the permission was not granted
                    // and the user would benefit from additional context for the use of the permission.
                    Log.i(TAG, "Displaying ACCESS_WIFI_STATE permission is needed rationale to provide additional context.");
                    Toast.makeText(getActivity(), "ACCESS_WIFI_STATE permission is needed to access wifi information.", Toast.LENGTH_SHORT).show();
                }
                // Reached only once CHANGE_WIFI_STATE is granted.
                requestPermissions(new String[]{Manifest.permission.ACCESS_WIFI_STATE}, REQUEST_ACCESS_WIFI_STATE);
                return false;

            }
            // Both permissions are held, so queries may proceed.
            bHasPermission = true;
        }
        else
        {
            bHasPermission = true;
        }
        
        return bHasPermission;
    }
    
    /**
     * Only logs and toasts the outcome; the query that triggered the request already returned
     * false, so the caller must call it again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        // Each request carries one permission, so only grantResults[0] is read.
        case REQUEST_CHANGE_WIFI_STATE:

            Log.i(TAG, "Received response for REQUEST_CHANGE_WIFI_STATE permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "REQUEST_CHANGE_WIFI_STATE permission has now been granted.");
                Toast.makeText(getActivity(), "REQUEST_CHANGE_WIFI_STATE Permission has been granted.", Toast.LENGTH_SHORT).show();
            } else {
                Log.i(TAG, "REQUEST_CHANGE_WIFI_STATE permission was NOT granted.");
                Toast.makeText(getActivity(), "REQUEST_CHANGE_WIFI_STATE Permissions were not granted.", Toast.LENGTH_SHORT).show();
            }

            break;
        case REQUEST_ACCESS_WIFI_STATE:
            
            Log.i(TAG, "Received response for REQUEST_ACCESS_WIFI_STATE permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "REQUEST_ACCESS_WIFI_STATE permission has now been granted.");
                Toast.makeText(getActivity(), "REQUEST_ACCESS_WIFI_STATE Permission has been granted.", Toast.LENGTH_SHORT).show();
            } else {
                Log.i(TAG, "REQUEST_ACCESS_WIFI_STATE permission was NOT granted.");
                Toast.makeText(getActivity(), "REQUEST_ACCESS_WIFI_STATE Permissions were not granted.", Toast.LENGTH_SHORT).show();
            }
            break;
        // Codes not issued by this fragment go to the default handling.
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    /**
     * Reached for every broadcast the receiver gets; the signal is rated only while Wi-Fi is
     * connected.
     */
    @Override
    public void onReceive() {
        if (isWifiConnected())
            getScannedWifiSignalStrength();
        
    }


}
