/*
 * Fragment, added to the activity by tag only, that owns the Bluetooth adapter and a chat service
 * and turns service events into connection and data callbacks. onCreate fetches the default
 * adapter, and initServer creates the service bound to mHandler. Connect, send, disconnect and
 * stop calls are then forwarded to that service. Service events arrive as Handler messages keyed
 * by the Constants codes. System dialogs for enabling Bluetooth or discoverability report back
 * through onActivityResult, which starts the server on success.
 */
package com.lorvimex.androidplugin.bluetooth;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothController extends Fragment {
	
	private static final String TAG = "BluetoothChatFragment";
	/**
	 * Request codes that let onActivityResult tell the enable-Bluetooth reply from the
	 * discoverable reply.
	 */
	private static final int REQUEST_ENABLE_BT = 3;
	private static final int REQUEST_DISCOVERABLE_ENABLE_BT = 4;
	
	private String mConnectedDeviceName = null;
	private String mConnectedDeviceAddress = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Created only by initServer. sendMessage and connectDevice read it without a null check, so
	 * they require initServer to have run.
	 */
	private BluetoothChatService mChatService = null;
	private StringBuffer mOutStringBuffer;
	
	
	
	/**
	 * Either listener may be null, and every handler branch checks before calling.
	 */
	private IConnectionCallback iconnectionCallback = null;
	private IDataCallback iDataCallback = null;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
            return;
        }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mChatService != null) {
			mChatService.stop();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Calls start() only when the service is idle in STATE_NONE, so a service already
		// listening, connecting or connected is left alone.
		if (mChatService != null) {
			
			if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
			  mChatService.start();
			}
		}
	}
	
	public void setDataCallbackListener(IDataCallback idataCallback)
	{
		iDataCallback = idataCallback;
	}
	
	public void setConnectionCallbackListener(IConnectionCallback iconnectionCallback)
	{
		this.iconnectionCallback = iconnectionCallback;
	}
	
	// The Handler that gets information back from the BluetoothChatService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Used only to skip the failure and loss callbacks once the fragment is detached from
            // its activity.
            Activity activity = getActivity();
            switch (msg.what) {
            case Constants.MESSAGE_STATE_CHANGE:
                // arg1 is the service state. Both listening and idle are reported as not
                // connected.
                switch (msg.arg1) {
                case BluetoothChatService.STATE_CONNECTED:
                    if (iconnectionCallback != null)
                    	iconnectionCallback.Connected("connected");
                    setStatus("Connected");
                    break;
                case BluetoothChatService.STATE_CONNECTING:
                	if (iconnectionCallback != null)
                		iconnectionCallback.Connecting("connecting");
                    setStatus("Connecting..");
                    break;
                case BluetoothChatService.STATE_LISTEN:
                case BluetoothChatService.STATE_NONE:
                	if (iconnectionCallback != null)
                		iconnectionCallback.NotConnected("not connected");
                    setStatus("Not Connected");
                    break;
                }
                break;
            case Constants.MESSAGE_WRITE:
                // The write echo is decoded whole with the platform default charset and reported
                // as sent data.
                byte[] writeBuf = (byte[]) msg.obj;
                // construct a string from the buffer
                String writeMessage = new String(writeBuf);
                if (iDataCallback != null) {
		        	iDataCallback.SentData(writeMessage);
				}
                break;
            case Constants.MESSAGE_READ:
                // arg1 holds the count of valid bytes, so only that prefix is decoded. For
                // example, a larger buffer with arg1 of 5 yields five characters for ASCII input.
                byte[] readBuf = (byte[]) msg.obj;
                // construct a string from the valid bytes in the buffer
                String readMessage = new String(readBuf, 0, msg.arg1);
                
                if (iDataCallback != null) {
		        	iDataCallback.RecievedData(readMessage);
				}
                break;
            case Constants.MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(Constants.DEVICE_NAME);
                // Name and address are joined with an underscore, the same name_address form that
                // getPairedDevices uses.
                mConnectedDeviceAddress = msg.getData().getString(Constants.DEVICE_MAC_ADDRESS);
                
                if (iconnectionCallback != null) {
                	iconnectionCallback.ConnectToDevice(mConnectedDeviceName + "_" + mConnectedDeviceAddress);
                }
                break;
            case Constants.MESSAGE_TOAST:
                break;
            case Constants.MESSAGE_CONNECTION_FAILED:
                if (null != activity) {
                	if (iconnectionCallback != null)
                		iconnectionCallback.ConnectionFailed("connection failed");
                }
                break;
            case Constants.MESSAGE_CONNECTION_LOST:
                if (null != activity) {
                	if (iconnectionCallback != null)
                		iconnectionCallback.ConnectionLost("connection lost");
                }
                break;
            }
        }
    };
    
    /**
     * An empty string passes the connection check but sends nothing.
     */
    public void sendMessage(String message) {
        // Check that we're actually connected before trying anything
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
        	if (iDataCallback != null) {
	        	iDataCallback.LogMessage("You are not connected to a device");
			}
            
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothChatService to write
            byte[] send = message.getBytes();
            mChatService.write(send);

            // Reset out string buffer to zero
            mOutStringBuffer.setLength(0);
            
        }
    }
    
	private void setStatus(String string) {
		
	}

	/**
	 * Fetches the default adapter lazily if onCreate has not run yet, so this works right after
	 * initBlueTooth posts the fragment.
	 */
	public boolean checkIfEnable(){
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    }
		return mBluetoothAdapter.isEnabled();
	}
	
	public String getDeviceName(){
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    }
		return mBluetoothAdapter.getName();
	}
	
	public String getDeviceAddress(){
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    }
		return mBluetoothAdapter.getAddress();
	}
	
	public void notifyUserToEnableBlueTooth(){
	  // The user's answer to the system prompt comes back to onActivityResult under
	  // REQUEST_ENABLE_BT.
	  Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	  startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	}
	
	/**
	 * Only the first call creates the service and buffer, bound to the current activity and
	 * mHandler. Later calls, including those from onActivityResult, keep them.
	 */
	public void initServer(){
		Log.d(TAG, "initServer()");
		
		// Initialize the BluetoothChatService to perform bluetooth connections
        if (mChatService == null) {
        	mChatService = new BluetoothChatService(getActivity(), mHandler);
        	
        	// Initialize the buffer for outgoing messages
            mOutStringBuffer = new StringBuffer("");
        }
	}
	
	public void ensureDiscoverable() {
        // Asks only when the adapter is not already connectable and discoverable. It requests 300
        // seconds, which the reply returns as its result code.
        if (mBluetoothAdapter.getScanMode() !=
            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivityForResult(discoverableIntent, REQUEST_DISCOVERABLE_ENABLE_BT);
        }
    }
	
	/**
	 * Builds a comma-separated list of name_address entries from the bonded devices. Devices Alpha
	 * with address a1 and Beta with b2 give "Alpha_a1,Beta_b2", and no bonded devices give an
	 * empty string. Order follows the set's iteration.
	 */
	public String getPairedDevices(){
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		// Join the paired devices as comma-separated "name_address" entries
		List<BluetoothDevice> listOfPairedDevices = new ArrayList<BluetoothDevice>();
		String string = "";
		if (pairedDevices.size() > 0) {
	        for (BluetoothDevice device : pairedDevices) {
	        	listOfPairedDevices.add(device);
            	if(string.equalsIgnoreCase(""))
            		string += device.getName() + "_" + device.getAddress();
            	else
            		string += "," + device.getName() + "_" + device.getAddress();
	        }
	    } 
		Log.d(TAG, "listOfPairedDevices: " + string);
		return string;
	}
	
	/**
	 * getRemoteDevice throws IllegalArgumentException for a malformed address.
	 */
	public void connectDevice(String macAddress, boolean isSecure){
		// Get the BluetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(macAddress);
        // Attempt to connect to the device
        mChatService.connect(device, isSecure);
	}
	
	public void disConnect(){
		if (mChatService != null) {
            mChatService.disConnect();
		}
	}
	
	/**
	 * The service is started again only by onResume or resumeServer, and only if its state is
	 * STATE_NONE.
	 */
	public void stopServer(){
		if (mChatService != null) {
            mChatService.stop();
		}
	}
	
	public void resumeServer(){
		if (mChatService != null) {
			if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
				mChatService.start();
			}
		}
	}
	
	/**
	 * Calls the listener at once with a fixed string, without touching Bluetooth.
	 */
	public void testConnect(final IBluetooth ibluetooth)
	{
			ibluetooth.onConnect("aguy agoy");
	}
	
	
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // On RESULT_OK the server starts right away.
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up a chat session
            	initServer();
            } else {
                // User did not enable Bluetooth or an error occurred
                Log.d(TAG, "BT not enabled");
                if (iDataCallback != null) {
        			iDataCallback.LogMessage("Bluetooth was not enabled.");
        		}
            }
            break;
            
        case REQUEST_DISCOVERABLE_ENABLE_BT:
            // When the request to make the device discoverable returns
        	if (iDataCallback != null) {
    			iDataCallback.LogMessage("Bluetooth discoverable result code " + resultCode);
    		}
            // The discoverable reply carries the granted duration as its result code, so 300 means
            // the user accepted ensureDiscoverable's 300-second request. Any other value,
            // including a cancel, counts as refusal.
            if (resultCode == 300) {
                // The device is now discoverable, so set up a chat session
            	initServer();
            	if (iDataCallback != null) {
        			iDataCallback.LogMessage("Bluetooth discoverable was enabled.");
        		}
            } else {
                // User did not allow discoverability or an error occurred
                if (iDataCallback != null) {
        			iDataCallback.LogMessage("Bluetooth discoverable was not enabled.");
        		}
            }
        }
    }
}
