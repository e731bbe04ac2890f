/*
 * Receives decoded incoming and outgoing Bluetooth messages plus status text.
 */
package com.lorvimex.androidplugin.bluetooth;

public interface IDataCallback {
	void RecievedData(String data );
	void SentData(String data );
	void LogMessage(String data);
}
