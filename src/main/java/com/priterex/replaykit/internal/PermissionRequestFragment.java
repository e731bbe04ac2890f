/*
 * Runs a runtime permission request from a headless fragment. requestPermissions adds the fragment
 * with the permission list in its arguments. onCreate then either asks the system or, when all
 * permissions are already held, reports a grant at once. onRequestPermissionsResult reports grant
 * or denial. Both paths end in finish, which drops the listener and removes the fragment.
 */
package com.priterex.replaykit.internal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.utils.Helper;

import java.util.ArrayList;

public class PermissionRequestFragment extends Fragment {

    private static final String PERMISSION_LIST = "PERMISSION_LIST";
    /**
     * Held only on this instance, not in the arguments; every callback checks it for null first.
     */
    private IPermissionRequestCallback mListener;

    private static final int PERMISSIONS_REQUEST_CODE = 1112;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] permissionList = getArguments().getStringArray(PERMISSION_LIST);

        if (!Helper.hasPermissions(getActivity(), permissionList)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(permissionList, PERMISSIONS_REQUEST_CODE);

        } else {
            if (mListener != null)
                mListener.onPermissionGrant();

            finish();
        }
    }

    public void setListener(IPermissionRequestCallback mListener) {
        this.mListener = mListener;

    }

    /**
     * Clearing the listener first means no callback can reach it once the removal is committed.
     */
    public void finish() {
        mListener = null;
        getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * An empty result array counts as a denial, and one non-granted entry denies the whole set.
     */
    private boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if (grantResults.length < 1) {
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE:
                if (verifyPermissions(grantResults)) {
                    if (mListener != null)
                        mListener.onPermissionGrant();
                } else {
                    if (mListener != null)
                        mListener.onPermissionDeny();
                }

                finish();
                break;
            default:

        }
    }

    public static void requestPermissions(Context mContext, ArrayList<String> mPermissionList, IPermissionRequestCallback mPermissionHandler) {

        // Below Android M, or with an empty list, there is nothing to ask, so the handler hears of
        // a grant straight away and no fragment is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mPermissionList.size() != 0) {
            PermissionRequestFragment mFragment = new PermissionRequestFragment();
            mFragment.setListener(mPermissionHandler);

            // The context must be an Activity here, or this cast throws ClassCastException.
            Activity mActivity = (Activity) mContext;
            Bundle mBundle = new Bundle();
            mBundle.putStringArray(PERMISSION_LIST, mPermissionList.toArray(new String[mPermissionList.size()]));
            mFragment.setArguments(mBundle);

            FragmentTransaction mTransition = mActivity.getFragmentManager().beginTransaction();
            // Container id 0 adds the fragment with no view; it exists only to receive the
            // permission result.
            mTransition.add(0, mFragment);
            mTransition.commit();
        } else {
            if (mPermissionHandler != null)
                mPermissionHandler.onPermissionGrant();
        }
    }
}
