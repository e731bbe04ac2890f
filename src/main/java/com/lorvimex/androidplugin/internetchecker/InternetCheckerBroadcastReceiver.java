/*
 * Listens on an activity for connectivity changes, Wi-Fi signal changes and finished Wi-Fi scans,
 * logs which one arrived, and passes every broadcast to one IInternetChecker hook. registerEvent
 * adds this single receiver under three filters, and unRegisterEvent removes it from all three at
 * once.
 */
package com.lorvimex.androidplugin.internetchecker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

public class InternetCheckerBroadcastReceiver extends BroadcastReceiver{
    
    private IInternetChecker iInternetChecker = null;
    private Activity activity;
    
    public InternetCheckerBroadcastReceiver(Activity activity, IInternetChecker iInternetChecker)
    {
        this.activity = activity;
        this.iInternetChecker = iInternetChecker;
    }
    
    public void registerEvent()
    {
        // The same instance is registered once per action, so a single unregisterReceiver call
        // removes all three.
        activity.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        activity.registerReceiver(this, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
        activity.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }
    
    public void unRegisterEvent()
    {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
        // each call must follow a registerEvent.
        activity.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            Log.d(InternetChecker.TAG, "CONNECTIVITY_ACTION");
        }
        else if(action.equals(WifiManager.RSSI_CHANGED_ACTION))
        {
            Log.d(InternetChecker.TAG, "RSSI_CHANGED_ACTION");
        }
        else if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        {
            Log.d(InternetChecker.TAG, "SCAN_RESULTS_AVAILABLE_ACTION");
        }
        
        // Forwarded whatever the action, so the checker refreshes on any of the three broadcasts.
        if (iInternetChecker != null)
        {
            iInternetChecker.onReceive();
        }
        
        
    }

}
