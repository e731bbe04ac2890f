package com.lorvimex.androidplugin.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Runtime-permission helpers. checkSelfPermission exists only from API 23, which is why the class
 * targets API 23.
 */
@TargetApi(23)
public abstract class PermissionController {

    /**
     * Returns true for an empty array, since there is no result to fail.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasSelfPermission(Activity activity,String[] permissions){

        // Permissions count as granted unless the build codename is exactly "MNC"; only then does
        // the per-permission check run.
        if(!isMNC()){
            return true;
        }

        // Stops at the first permission not granted. An empty array returns true.
        for (String permission : permissions){
            if(activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    public static boolean hasSelfPermission(Activity activity,String permission){

        if(!isMNC()){
            return true;
        }

        if(activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
                return false;
            }

        return true;
    }

    public static boolean isMNC(){
        boolean stat = false;
        final String str_MNC ="MNC";
        // Compares the release codename, not SDK_INT. Release builds report "REL", so this is true
        // only on builds whose codename is "MNC".
        final String versionName = Build.VERSION.CODENAME;
        if(str_MNC.equals(versionName)){
            stat = true;
        }
        return stat;
    }

}
