package com.lorvimex.androidplugin.bluetooth;

/**
 * Connection events, delivered on the UI thread by the controller's handler. Every method gets
 * fixed status text except ConnectToDevice, which gets name_address.
 */
public interface IConnectionCallback {
	/**
	 * method called when not connected
	 */
	void NotConnected(String message);
	/**
	 * method called when connecting
	 */
	void Connecting(String message);
	/**
	 * method called when connected
	 */
	void Connected(String message);
	/**
	 * method called when connected to device and return device name and mac address
	 */
	void ConnectToDevice(String device);
	/**
	 * method called when connection failed
	 */
	void ConnectionFailed(String message);
	/**
	 * method called when connection lost
	 */
	void ConnectionLost(String message);
}
