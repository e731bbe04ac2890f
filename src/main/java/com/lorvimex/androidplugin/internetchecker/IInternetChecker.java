/*
 * Hook the broadcast receiver calls for each broadcast it gets.
 */
package com.lorvimex.androidplugin.internetchecker;

public interface IInternetChecker {
    public void onReceive();
}
