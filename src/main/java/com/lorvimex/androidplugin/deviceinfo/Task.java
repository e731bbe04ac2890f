/*
 * Runnable with an empty run method, so running it has no effect.
 */
package com.lorvimex.androidplugin.deviceinfo;

class Task implements Runnable {

    @Override
    public void run() {
    }
}
