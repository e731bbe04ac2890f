package com.lorvimex.androidplugin.internetchecker;

/**
 * Wi-Fi events. signalPower (0 to 4) and percentage come from getScannedWifiSignalStrength.
 */
public interface IInternetCallback {
    public void onWifiConnect();
    public void onWifiDisconnect();
    public void onWifiSignalStrengthChange(int signalPower, int percentage);
}
