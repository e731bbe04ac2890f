/*
 * Asks the user for screen-capture consent through a headless fragment. Attaching it opens the
 * MediaProjection consent screen. onActivityResult passes the returned Intent to the listener on
 * approval, or a message on refusal, and then finish removes the fragment. mProjectionManager
 * stays non-null while a request is out.
 */
package com.priterex.replaykit.internal;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.widget.Toast;

import com.priterex.replaykit.interfaces.IScreenRecorderPermissionRequestCallback;

public class ScreenRecorderPermissionFragment extends Fragment{

    private IScreenRecorderPermissionRequestCallback mListener;
    private static final int REQUEST_RECORD_PERMISSION_CODE = 1111;
    private MediaProjectionManager mProjectionManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept across a re-created activity, so the listener stays and the result of the dialog
        // already shown comes back to it.
        setRetainInstance(true);
        onContextAttached(activity);
    }

    private void onContextAttached(Context context) {
        // Re-attached after a re-creation, the request is already out.
        if (mProjectionManager == null)
            requestRecordingPermission();
    }

    public void setListener(IScreenRecorderPermissionRequestCallback mListener) {
        this.mListener = mListener;
    }

    public void requestRecordingPermission() {
        mProjectionManager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Request code 1111 lets onActivityResult ignore results that belong to other requests.
        startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_RECORD_PERMISSION_CODE, null);
    }

    public void finish()
    {
        // Cleared so that a later attach would send a new request.
        mProjectionManager = null;
        getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_RECORD_PERMISSION_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if(mListener != null)
                    mListener.onScreenRecordingPermissionGranted(data);
            } else {
                // Both the toast and the denial callback depend on a listener being set; the
                // fragment is removed either way.
                final String message = "SCREEN_RECORDING_PERMISSION_UNAVAILABLE";
                if(mListener != null){
                    Toast.makeText(this.getActivity(), message, Toast.LENGTH_LONG).show();
                    mListener.onScreenRecordingPermissionDenied(message);
                }
            }
            finish();
        }
    }
}
