/*
 * Callback for loadAlarms, which receives either the saved request codes as text or a failure.
 */
package com.lorvimex.androidplugin.notification;

public interface INotificationCallback {
    public void NotificationLoadComplete(String notificationList);
    public void NotificationLoadFail();
}
