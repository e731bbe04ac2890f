package com.lorvimex.androidplugin.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Runtime-permission helpers. checkSelfPermission exists only from API 23, which is why the class
 * targets API 23.
 */
@TargetApi(Build.VERSION_CODES.M)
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

        // Below M permissions are granted at install, so they count as granted there.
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
        // Runtime permissions exist from API 23 (M) on: release builds report their SDK_INT and the
        // codename "REL", and the M preview reported the codename "MNC".
        final String codename = Build.VERSION.CODENAME;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || str_MNC.equals(codename)){
            stat = true;
        }
        return stat;
    }

}
