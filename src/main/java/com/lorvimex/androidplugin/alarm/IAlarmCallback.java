/*
 * A listener receives alarm-loading results: a JSON string on success, or a bare failure notice.
 */
package com.lorvimex.androidplugin.alarm;

public interface IAlarmCallback {
    public void AlarmLoadComplete (String jsonStr);
    public void AlarmLoadFail();

}
