/*
 * Shared names and numbers: intent action strings, the extra key that marks a launch from a
 * notification tap, and two integer notification codes. Fields in an interface are implicitly
 * static and final.
 */
package com.lorvimex.androidplugin.notification;

public class Constants {
	       
    public static interface ACTION {
          public static String MAIN_ACTION = "com.lorvimex.androidplugin.MainActivity";
          public static String STARTFOREGROUND_ACTION = "com.lorvimex.androidplugin.startforeground";
          public static String STOPFOREGROUND_ACTION = "com.lorvimex.androidplugin.stopforeground";
          /**
           * The key under which the tap intent carries 1 and GetExtra reads it back.
           */
          public static String IS_OPEN_BY_NOTIFICATION = "isOpenByNotification";
    }
 
    public static interface NOTIFICATION_CODE {
    	public static int FOREGROUND_SERVICE = 102;
    	public static int NOTIFICATION_ID =  101;
    }
    
}
