/*
 * Contract for testing whether an activity holds a named permission.
 */
package com.lorvimex.androidplugin.interfaces;

import android.app.Activity;

public interface IPermission {

    public boolean checkPermission(Activity activity, String permission);    
    
}
