/*
 * Manages one Bluetooth RFCOMM link at a time for a controller that owns the Handler. start()
 * opens two AcceptThreads, one secure and one insecure, to wait for peers; connect() starts a
 * ConnectThread to a chosen device. The first of these that succeeds calls connected(), which
 * cancels the rest and starts a ConnectedThread to read bytes and write through write(). The
 * thread fields and mState are used under the service's monitor, and each thread checks under that
 * monitor that it is still current before acting. Failures and losses post a message and fall back
 * to listening.
 */
package com.lorvimex.androidplugin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Runs the Bluetooth link for BluetoothController: one thread listens for incoming RFCOMM
 * connections per mode, one connects to a device, and one moves bytes over the connection. Every
 * state change and event reaches the controller's handler as the messages of {@link Constants}.
 */
public class BluetoothChatService {
	private static final String TAG = "BluetoothChatService";

	// Service record names and UUIDs, one per mode
	private static final String NAME_SECURE = "AUPBluetoothSecure";
	private static final String NAME_INSECURE = "AUPBluetoothInsecure";
	/**
	 * A peer must use the same UUID and mode for its socket to meet the matching AcceptThread
	 * here.
	 */
	private static final UUID UUID_SECURE = UUID.fromString("6b4a2f1e-3c57-4d8e-9a0b-5f2c7e1d8a31");
	private static final UUID UUID_INSECURE = UUID.fromString("0e8d3c6a-91f4-4b27-8c5e-2a7f6d4b9e12");

	// States, as the controller compares them
	public static final int STATE_NONE = 0;       // idle
	public static final int STATE_LISTEN = 1;     // listening for incoming connections
	public static final int STATE_CONNECTING = 2; // connecting to a device
	public static final int STATE_CONNECTED = 3;  // connected to a device

	private final BluetoothAdapter mAdapter;
	/**
	 * State changes, reads, writes, failures and the peer's name are all posted here as Constants
	 * messages.
	 */
	private final Handler mHandler;
	private AcceptThread mSecureAcceptThread;
	private AcceptThread mInsecureAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/**
	 * Read and written under this object's monitor; each change goes through setState so the
	 * handler hears it.
	 */
	private int mState;

	public BluetoothChatService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
		mHandler = handler;
	}

	/**
	 * Posts MESSAGE_STATE_CHANGE with the new state in arg1 and -1 in arg2. For example, a
	 * successful connect() yields CONNECTING and then CONNECTED.
	 */
	private synchronized void setState(int state) {
		Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;
		mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Listens for incoming connections, secure and insecure.
	 */
	public synchronized void start() {
		// Dropping any outgoing attempt and any live link first lets start() serve as the reset
		// after a failure or a loss. Accept threads that already run are kept, so a second call
		// does not open a second server socket per mode.
		cancelConnectThread();
		cancelConnectedThread();
		// The state is set to LISTEN before the accept threads start, so a connection accepted at
		// once already finds LISTEN and is taken.
		setState(STATE_LISTEN);
		if (mSecureAcceptThread == null) {
			mSecureAcceptThread = new AcceptThread(true);
			mSecureAcceptThread.start();
		}
		if (mInsecureAcceptThread == null) {
			mInsecureAcceptThread = new AcceptThread(false);
			mInsecureAcceptThread.start();
		}
	}

	/**
	 * Connects to the device; any connection under way is dropped first.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		Log.d(TAG, "connect to: " + device);
		// Only the outgoing attempt and the live link are cancelled. The accept threads keep
		// running, so an incoming peer can still be taken while the state is CONNECTING.
		cancelConnectThread();
		cancelConnectedThread();
		mConnectThread = new ConnectThread(device, secure);
		// Set before the thread starts, so the handler sees CONNECTING before any result of the
		// new attempt.
		setState(STATE_CONNECTING);
		mConnectThread.start();
	}

	/**
	 * Called under the monitor by the thread that made the link. mConnectThread is nulled, not
	 * cancelled, so a socket that has just connected stays open, and a ConnectThread still running
	 * sees it is no longer current. The accept sockets are closed so no second peer is taken.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		mConnectThread = null;
		cancelConnectedThread();
		cancelAcceptThreads();
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		// The peer's name and MAC address go under DEVICE_NAME and DEVICE_MAC_ADDRESS, sent before
		// the CONNECTED state change.
		Message msg = mHandler.obtainMessage(Constants.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(Constants.DEVICE_NAME, device.getName());
		bundle.putString(Constants.DEVICE_MAC_ADDRESS, device.getAddress());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	/**
	 * Ends every thread.
	 */
	public synchronized void stop() {
		// Unlike start(), this also closes the accept sockets, leaving no thread running and the
		// state NONE.
		cancelConnectThread();
		cancelConnectedThread();
		cancelAcceptThreads();
		setState(STATE_NONE);
	}

	/**
	 * Closes the current connection on purpose, so no loss is reported, and listens again.
	 */
	public synchronized void disConnect() {
		// cancel() marks the ConnectedThread as closed on purpose before closing its socket, so
		// its read loop exits without posting MESSAGE_CONNECTION_LOST; start() then listens again.
		cancelConnectedThread();
		start();
	}

	/**
	 * Sends the bytes if connected.
	 */
	public void write(byte[] out) {
		// The thread is taken under the monitor but written to outside it, so a blocking write
		// does not hold up state changes. If the link is cancelled in between, the write hits the
		// closed socket and the error is only logged.
		ConnectedThread connectedThread;
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}
			connectedThread = mConnectedThread;
		}
		connectedThread.write(out);
	}

	/**
	 * Not synchronized itself; start() takes the monitor. ConnectThread calls this only after
	 * removing itself as the current attempt.
	 */
	private void connectionFailed() {
		mHandler.obtainMessage(Constants.MESSAGE_CONNECTION_FAILED).sendToTarget();
		start();
	}

	/**
	 * The ConnectedThread calls this after clearing itself, so start() finds no live link to
	 * cancel and goes back to listening.
	 */
	private void connectionLost() {
		mHandler.obtainMessage(Constants.MESSAGE_CONNECTION_LOST).sendToTarget();
		start();
	}

	/**
	 * These cancel helpers are called only from synchronized methods, which keeps the field reads
	 * and nulling under the monitor.
	 */
	private void cancelConnectThread() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
	}

	private void cancelConnectedThread() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private void cancelAcceptThreads() {
		if (mSecureAcceptThread != null) {
			mSecureAcceptThread.cancel();
			mSecureAcceptThread = null;
		}
		if (mInsecureAcceptThread != null) {
			mInsecureAcceptThread.cancel();
			mInsecureAcceptThread = null;
		}
	}

	/**
	 * Accepts null, and a failing close is logged, not thrown, so the cancel() paths do not throw
	 * IOException.
	 */
	private static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "close() failed", e);
		}
	}

	/**
	 * Waits for incoming connections until one is made or it is cancelled.
	 */
	private class AcceptThread extends Thread {
		/**
		 * Null when listen failed; run() then ends at once and cancel() does nothing.
		 */
		private final BluetoothServerSocket mmServerSocket;

		AcceptThread(boolean secure) {
			BluetoothServerSocket serverSocket = null;
			try {
				serverSocket = secure
						? mAdapter.listenUsingRfcommWithServiceRecord(NAME_SECURE, UUID_SECURE)
						: mAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME_INSECURE, UUID_INSECURE);
			} catch (IOException e) {
				Log.e(TAG, "listen() failed", e);
			}
			mmServerSocket = serverSocket;
		}

		@Override
		public void run() {
			// Loops so that a peer accepted in any state other than LISTEN or CONNECTING is closed
			// and the next one is awaited.
			while (mmServerSocket != null) {
				BluetoothSocket socket;
				try {
					// Blocks until a peer connects or cancel() closes the server socket, which
					// makes accept() throw.
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					// closed by cancel()
					return;
				}
				synchronized (BluetoothChatService.this) {
					if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
						// connected() also closes this thread's own server socket, so returning
						// here ends the thread.
						connected(socket, socket.getRemoteDevice());
						return;
					}
					closeQuietly(socket);
				}
			}
		}

		void cancel() {
			closeQuietly(mmServerSocket);
		}
	}

	/**
	 * Makes an outgoing connection; it succeeds or fails.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			BluetoothSocket socket = null;
			try {
				socket = secure
						? device.createRfcommSocketToServiceRecord(UUID_SECURE)
						: device.createInsecureRfcommSocketToServiceRecord(UUID_INSECURE);
			} catch (IOException e) {
				Log.e(TAG, "create() failed", e);
			}
			mmSocket = socket;
		}

		@Override
		public void run() {
			// Discovery is cancelled first because an ongoing scan slows connection setup.
			mAdapter.cancelDiscovery();
			try {
				if (mmSocket == null) {
					// A socket that could not be created is treated like a failed connect, so the
					// same cleanup and report happen.
					throw new IOException("no socket");
				}
				mmSocket.connect();
			} catch (IOException e) {
				Log.d(TAG, "connect() failed: " + e);
				closeQuietly(mmSocket);
				synchronized (BluetoothChatService.this) {
					// A newer connect(), stop() or accepted link has replaced this attempt.
					// Reporting the failure would restart listening over that newer state, so the
					// thread returns quietly.
					if (mConnectThread != this) {
						return;
					}
					mConnectThread = null;
				}
				connectionFailed();
				return;
			}
			synchronized (BluetoothChatService.this) {
				// Only the current attempt may hand its socket to connected().
				if (mConnectThread == this) {
					connected(mmSocket, mmDevice);
				}
			}
		}

		void cancel() {
			closeQuietly(mmSocket);
		}
	}

	/**
	 * Reads from and writes to an established connection.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;
		/**
		 * volatile because cancel() sets it on another thread than the read loop that checks it.
		 */
		private volatile boolean closedOnPurpose = false;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "streams not created", e);
			}
		}

		@Override
		public void run() {
			// Each read returns up to 1024 bytes. The message carries a copy trimmed to the count,
			// so the reused buffer can be refilled while the handler still holds the earlier
			// chunk. For example, a 12-byte read posts arg1 12 with a 12-byte array.
			byte[] buffer = new byte[1024];
			while (true) {
				try {
					int bytes = mmInStream.read(buffer);
					// -1 means the peer closed the stream; throwing sends it down the disconnect
					// path below.
					if (bytes < 0) {
						throw new IOException("end of stream");
					}
					mHandler.obtainMessage(Constants.MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
				} catch (IOException | RuntimeException e) {
					// A loss not caused by cancel(): the thread removes itself if it is still
					// current, then reports the loss, which restarts listening.
					if (!closedOnPurpose) {
						Log.d(TAG, "disconnected: " + e);
						synchronized (BluetoothChatService.this) {
							if (mConnectedThread == this) {
								mConnectedThread = null;
							}
						}
						connectionLost();
					}
					return;
				}
			}
		}

		void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				// The posted object is the same array that was written, not a copy.
				mHandler.obtainMessage(Constants.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "write() failed", e);
			}
		}

		void cancel() {
			// The flag is set before the close so that the read loop treats its resulting
			// exception as intended.
			closedOnPurpose = true;
			closeQuietly(mmSocket);
		}
	}
}
