package com.priterex.replaykit.interfaces;

/**
 * Answer to a runtime permission request.
 */
public interface IPermissionRequestCallback {
    /**
     * Helper.requestPermission calls this at once when the permission is already held.
     */
    void onPermissionGrant();

    void onPermissionDeny();
}
