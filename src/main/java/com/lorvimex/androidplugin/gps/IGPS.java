/*
 * Listener passed through GPSPlugin to the GPS controller; its methods take coordinates, text
 * messages, a failure signal and timestamped NMEA lines.
 */
package com.lorvimex.androidplugin.gps;

public interface IGPS
{
    public void LocationChange(double lat, double lon);
    public void LocationChangeInformation(String msg);
    public void EnableGPS(String msg);
    public void GetLocationFail();
    public void GetLocationCompleteInformation(String msg);
    public void GetLocationComplete(double lat, double lon);
    public void NmeaReceived(long timestamp, String nmea);
}
