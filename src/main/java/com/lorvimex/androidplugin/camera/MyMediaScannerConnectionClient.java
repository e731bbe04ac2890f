/*
 * Asks the media scanner to index one file. The constructor stores the file's absolute path and
 * MIME type and then connects. The connected callback starts the scan of that path, and the
 * completion callback closes the connection. Each instance handles one scan.
 */
package com.lorvimex.androidplugin.camera;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;

final class MyMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection mConn;
    private String mFilename, mMimetype;
    public MyMediaScannerConnectionClient(Context ctx, File file, String mimeType) {
        this.mFilename = file.getAbsolutePath();      
        this.mMimetype = mimeType;
        // The path and type are set before connect so that onMediaScannerConnected has them when
        // the connection comes up.
        mConn = new MediaScannerConnection(ctx, this);
        mConn.connect();
        Log.d("CameraController", "onMediaScanner connecting...");
    }

	@Override
	public void onMediaScannerConnected() {
		Log.d("CameraController", "onMediaScannerConnected...");
		mConn.scanFile(mFilename, mMimetype);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		Log.d("CameraController", "onScanCompleted...");
		// Disconnecting here ends the connection once the single scan has finished.
		mConn.disconnect();
	}
    
}
