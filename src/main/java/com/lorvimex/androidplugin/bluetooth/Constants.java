package com.lorvimex.androidplugin.bluetooth;

/**
 * Defines several constants used between {@link BluetoothChatService} and the UI.
 */
public interface Constants {

	/**
	 * These are the Message.what values the chat service sends to the controller's handler, so
	 * each must stay distinct.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_CONNECTION_FAILED = 6;
	public static final int MESSAGE_CONNECTION_LOST = 7;
    // Key names received from the BluetoothChatService Handler
    public static final String DEVICE_NAME = "device_name";
    /**
     * Bundle keys that are read when MESSAGE_DEVICE_NAME arrives.
     */
    public static final String DEVICE_MAC_ADDRESS = "device_mac_address";
    public static final String TOAST = "toast";
    
	
}
