/*
 * Bridges a Unity game to a GPS controller by exposing static calls that all run their work on the
 * Android UI thread. The constructor stores the current Unity activity in shared static state;
 * initGPS then builds the controller, after which the listener, start, stop, check, alert and
 * getter calls act on it. Commands are posted with runOnUiThread and return at once, while queries
 * wrap the controller read in a FutureTask run on the UI thread and block the caller until it
 * yields. Calls made in order from one thread reach the UI queue in that order, so initGPS must be
 * called before the rest.
 */
package com.lorvimex.androidplugin.gps;

import android.app.Activity;
import android.location.Location;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class GPSPlugin {

    public static final String TAG               = "GPSPlugin";
    /**
     * Starts true, so every step shows a toast until SetDebug(0) runs; it is read and written only
     * inside UI-thread runnables.
     */
    private static boolean isDebug               = true;
    /**
     * Set only by the constructor; every static method dereferences it, so an instance must be
     * created first.
     */
    private static Activity activity;
    /**
     * Null until the runnable posted by initGPS has run; each initGPS call replaces it with a new
     * controller.
     */
    private static GPSController gpsController;

    /**
     * The instance itself holds nothing; constructing it only fills the static activity the other
     * calls use.
     */
    public GPSPlugin(){
        activity = UnityPlayer.currentActivity;
    }
    
    /**
     * Zero turns debug toasts off; any other value turns them on and shows it, e.g. SetDebug(3)
     * toasts "[GPSPlugin] enable debug 3".
     */
    public static void SetDebug(final int val) {  
        activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                if (val == 0)
                {
                    isDebug = false;
                }
                else
                {
                    isDebug = true;
                    String msg = "[GPSPlugin] enable debug " + val;
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    
    /**
     * Both values go unchanged to the controller's init, along with isDebug as read when the
     * runnable runs on the UI thread.
     */
    public static void initGPS(final long updateInterval, 
                               final long minimumMeterChangeForUpdate) {
        activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                gpsController = new GPSController(activity);
                gpsController.init(isDebug, 
                                   updateInterval, 
                                   minimumMeterChangeForUpdate);
                
                if (isDebug)
                    Toast.makeText(activity, "initGPS", Toast.LENGTH_SHORT).show(); 
            }
        });
    }
    
    /**
     * Depends on initGPS having been queued earlier, since the runnable dereferences
     * gpsController.
     */
    public static void startGPS()
    {
        activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                gpsController.startGPS();
                if (isDebug)
                    Toast.makeText(activity, "startGPS", Toast.LENGTH_SHORT).show();
            }
        });    
    }
    
    /**
     * The listener is handed to the current controller; a later initGPS builds a new controller
     * that does not carry it over.
     */
    public static void setLocationChangeListener(final IGPS iGPS)
    {
        activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                gpsController.setLocationChangeListener(iGPS);
                if (isDebug)
                    Toast.makeText(activity, "GPSPlugin setLocationChangeListener", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * The toast runnable is posted before the FutureTask, so on the UI queue the toast shows
     * before the check runs.
     */
    public static boolean checkGPS()
    {
        activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                if (isDebug)
                    Toast.makeText(activity, "checking GPS...", Toast.LENGTH_SHORT).show();
            }
        });
        
        // A FutureTask lets the value computed on the UI thread travel back to the calling thread.
        FutureTask<Boolean> futureTask = new FutureTask<Boolean>(new Callable<Boolean>() 
        {
            public Boolean call() throws Exception 
            {
                boolean val = gpsController.checkEnable();
                return val;
            }
        });
        
        // If the caller is already on the UI thread, runOnUiThread runs the task immediately;
        // otherwise it is queued, and get below waits for it.
        activity.runOnUiThread(futureTask);
        
        // Stays false when the wait is interrupted or the controller call throws, since both
        // exceptions are only printed.
        Boolean bVal = false;
        try
        {
            bVal = futureTask.get();
        }
        catch (InterruptedException e) 
        {
            e.printStackTrace();
        }
        catch (ExecutionException e) 
        {
            e.printStackTrace();
        }
        
        return bVal;
    }
    
    
    /**
     * Like the other commands, returns before the controller has actually stopped.
     */
    public static void stopGPS()
    {
        activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                gpsController.stopUsingGPS();
                if (isDebug)
                    Toast.makeText(activity, "stopGPS", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Returns an empty string when the wait fails or the task throws.
     */
    public static String getLocation()
    {
        activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                if (isDebug)
                    Toast.makeText(activity, "getting Location", Toast.LENGTH_SHORT).show();
            }
        });
        
        String sVal = "";
        FutureTask<String> futureTask = new FutureTask<String>(new Callable<String>() 
        {
            public String call() throws Exception 
            {
                // If the controller returns null, the next line throws inside call, which surfaces
                // as an ExecutionException and leaves the result empty.
                Location loc = gpsController.getLocation(true);
                // Yields "latitude,longitude,speed,altitude,bearing"; speed and bearing are floats
                // widened to double, so 1.5f prints as 1.5 but 0.1f prints as 0.10000000149011612.
                String msg = Double.toString(loc.getLatitude()) + "," + Double.toString(loc.getLongitude()) + "," + Double.toString(loc.getSpeed()) + "," + Double.toString(loc.getAltitude()) + "," + Double.toString(loc.getBearing());
                return msg;
            }
        });
        
        activity.runOnUiThread(futureTask);
        
        
        try
        {
            sVal = futureTask.get();
        }
        catch (InterruptedException e) 
        {
            e.printStackTrace();
        }
        catch (ExecutionException e) 
        {
            e.printStackTrace();
        }
        
        return sVal;
    }
    
    /**
     * Same post-and-wait pattern as checkGPS; 0.0 comes back when the wait or the controller call
     * fails.
     */
    public static double getLatitude()
    {
        activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                if (isDebug)
                    Toast.makeText(activity, "getLatitude", Toast.LENGTH_SHORT).show();
            }
        });
        
        FutureTask<Double> futureTask = new FutureTask<Double>(new Callable<Double>() 
        {
            public Double call() throws Exception 
            {
                double dVal = gpsController.getLatitude();
                return dVal;
            }
        });
        
        activity.runOnUiThread(futureTask);
        
        Double dVal = 0.0;
        try
        {
            dVal = futureTask.get();
        }
        catch (InterruptedException e) 
        {
            e.printStackTrace();
        }
        catch (ExecutionException e) 
        {
            e.printStackTrace();
        }
        
        return dVal;
    }
    
    /**
     * Same post-and-wait pattern; 0.0 on failure.
     */
    public static double getLongitude()
    {
        activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                if (isDebug)
                    Toast.makeText(activity, "getLongitude", Toast.LENGTH_SHORT).show();
            }
        });
        
        FutureTask<Double> futureTask = new FutureTask<Double>(new Callable<Double>() 
        {
            public Double call() throws Exception 
            {
                double dVal = gpsController.getLongitude();
                return dVal;
            }
        });
        
        activity.runOnUiThread(futureTask);
        
        Double dVal = 0.0;
        try
        {
            dVal = futureTask.get();
        }
        catch (InterruptedException e) 
        {
            e.printStackTrace();
        }
        catch (ExecutionException e) 
        {
            e.printStackTrace();
        }
        
        return dVal;
    }
    
    /**
     * Same pattern with a float result; 0.0f on failure.
     */
    public static float getSpeed()
    {
        activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                if (isDebug)
                    Toast.makeText(activity, "getSpeed", Toast.LENGTH_SHORT).show();
            }
        });
        
        FutureTask<Float> futureTask = new FutureTask<Float>(new Callable<Float>() 
        {
            public Float call() throws Exception 
            {
                float fVal = gpsController.getSpeed();
                return fVal;
            }
        });
        
        activity.runOnUiThread(futureTask);
        
        Float fVal = 0.0f;
        try
        {
            fVal = futureTask.get();
        }
        catch (InterruptedException e) 
        {
            e.printStackTrace();
        }
        catch (ExecutionException e) 
        {
            e.printStackTrace();
        }
        
        return fVal;
    }
    
    /**
     * Same pattern; 0.0 on failure.
     */
    public static double getAltitude()
    {
        activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                if (isDebug)
                    Toast.makeText(activity, "getAltitude", Toast.LENGTH_SHORT).show();
            }
        });
        
        FutureTask<Double> futureTask = new FutureTask<Double>(new Callable<Double>() 
        {
            public Double call() throws Exception 
            {
                double dVal = gpsController.getAltitude();
                return dVal;
            }
        });
        
        activity.runOnUiThread(futureTask);
        
        Double dVal = 0.0;
        try
        {
            dVal = futureTask.get();
        }
        catch (InterruptedException e) 
        {
            e.printStackTrace();
        }
        catch (ExecutionException e) 
        {
            e.printStackTrace();
        }
        
        return dVal;
    }
    
    /**
     * Same pattern with a float result; 0.0f on failure.
     */
    public static float getBearing()
    {
        activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                if (isDebug)
                    Toast.makeText(activity, "getBearing", Toast.LENGTH_SHORT).show();
            }
        });
        
        FutureTask<Float> futureTask = new FutureTask<Float>(new Callable<Float>() 
        {
            public Float call() throws Exception 
            {
                float fVal = gpsController.getBearing();
                return fVal;
            }
        });
        
        activity.runOnUiThread(futureTask);
        
        Float fVal = 0.0f;
        try
        {
            fVal = futureTask.get();
        }
        catch (InterruptedException e) 
        {
            e.printStackTrace();
        }
        catch (ExecutionException e) 
        {
            e.printStackTrace();
        }
        
        return fVal;
    }
    
    
    /**
     * The four strings pass unchanged to the controller; the call returns before anything is
     * shown.
     */
    public static void showGPSAlert(final String title,
                                    final String message,
                                    final String buttonLabelYes,
                                    final String buttonLabelNo)
    {
        activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                gpsController.buildAlertMessageNoGps(title, message, buttonLabelYes, buttonLabelNo);
                
                if (isDebug)
                    Toast.makeText(activity, "openGPSOption", Toast.LENGTH_SHORT).show();
            }
        });
    }
    


}
