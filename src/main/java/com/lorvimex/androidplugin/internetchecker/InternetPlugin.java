/*
 * Exposes static entry points that drive an InternetChecker fragment from the activity Unity
 * reports as current, and return network state to the caller. The constructor must run first to
 * capture that activity, and init must be posted before any other call so the shared
 * internetChecker exists. Every method moves its work onto the UI thread with runOnUiThread.
 * Action methods post and return, while query methods wrap the checker call in a FutureTask, post
 * it, and block on get() for its value. A shared isDebug flag decides whether each step also shows
 * a short Toast.
 */
package com.lorvimex.androidplugin.internetchecker;

import android.app.Activity;
import android.app.Fragment;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * All members except the constructor are static, so calls need no instance once the constructor
 * has stored the activity.
 */
public class InternetPlugin extends Fragment {
    /**
     * Every method posts its work to this activity, so an instance must be constructed before any
     * static call.
     */
    private static Activity activity;
    /**
     * Set only inside init's UI-thread runnable and read only inside later UI-thread runnables, so
     * any call posted after init sees it.
     */
    private static InternetChecker internetChecker;
    /**
     * Starts true and is written and read only inside UI-thread runnables, so each Toast check
     * follows the order in which calls were posted.
     */
    private static boolean isDebug = true;
    /**
     * Prefix in most Toast texts, for example "[InternetPlugin] init".
     */
    public final static String TAG = "InternetPlugin";

    public InternetPlugin() {
        // Each new instance replaces the shared activity with Unity's current one.
        activity = UnityPlayer.currentActivity;
    }

    public static void SetDebug(final int val) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 0 turns toasts off; any other value, including negatives, turns them on and
                // confirms it, e.g. SetDebug(3) shows "[InternetPlugin] enable debug 3".
                if(val == 0) {
                    isDebug = false;
                } else {
                    isDebug = true;
                    Toast.makeText(activity,"["+TAG+"]"+" enable debug "+val,Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    public static void init() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Creates the checker and attaches it as a headless fragment tagged
                // "internetChecker". commit() only schedules the attach, but the field is set at
                // once, so calls posted after this runnable can already use it.
                internetChecker = new InternetChecker();
                activity.getFragmentManager().beginTransaction().add(internetChecker, "internetChecker").commit();
                if(isDebug) {
                    Toast.makeText(activity,"["+TAG+"]"+" init",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Hands the callback to the internet checker.
     * @param iInternetCallback callback to be notified
     **/
    public static void setInternetCallbackListener(final IInternetCallback iInternetCallback) {
        // Needs init to have been posted earlier. Both go through the same UI-thread queue, so
        // calling init and then this from one thread keeps that order.
        activity.runOnUiThread(new Runnable() {
                   @Override
                 public void run() {
                       internetChecker.setInternetCallbackListener(iInternetCallback);
                       if(isDebug) {
                           Toast.makeText(activity, "["+TAG+"]"+" setWifiStateChangeListener", Toast.LENGTH_SHORT).show();
                       }
                    }
                });
        }

    /**
     * Runs the checker's registerEvent on the UI thread; unRegisterEvent below follows the same
     * pattern for the checker's unRegisterEvent.
     */
    public static void registerEvent() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                internetChecker.registerEvent();
                if(isDebug) {
                    Toast.makeText(activity, "["+TAG+"]"+" registerEvent", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    public static void unRegisterEvent() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                internetChecker.unRegisterEvent();
                if(isDebug) {
                    Toast.makeText(activity, "["+TAG+"]"+" unRegisterEvent", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Posts the checker's ScanWifi and returns no result; called from another thread, this method
     * returns before the scan call runs.
     */
    public static void scanWifi() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                internetChecker.ScanWifi();
                if(isDebug) {
                    Toast.makeText(activity, "["+TAG+"]"+" ScanWifi", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Blocks the calling thread until the checker's answer has been computed on the UI thread.
     */
    public static boolean checkInternet() {
        // The debug Toast is posted before the task, so it runs first on the UI queue.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDebug) {
                    Toast.makeText(activity, "["+TAG+"]"+" checking internet...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // FutureTask is a Runnable, so runOnUiThread can execute it, and get() waits for that run
        // to finish. If this method is itself called on the UI thread, runOnUiThread runs the task
        // inline, so get() returns at once instead of waiting on itself.
        FutureTask<Boolean> futureTask = new FutureTask<Boolean>(
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return internetChecker.checkInternet();
                    }
                });
        activity.runOnUiThread(futureTask);
        // Stays false if the wait is interrupted or call() throws. For example, a
        // NullPointerException when init has not yet run is wrapped by get() in an
        // ExecutionException and caught below.
        boolean result = false;
        try {
            result = futureTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Same post-and-wait pattern as checkInternet, returning false when the wait is interrupted or
     * the checker call throws.
     */
    public static boolean isWifiConnected() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDebug) {
                    Toast.makeText(activity, "["+TAG+"]"+" is Wifi Connected...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        FutureTask<Boolean> futureTask = new FutureTask<Boolean>(
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return internetChecker.isWifiConnected();
                    }
                });
        activity.runOnUiThread(futureTask);
        boolean result = false;
        try {
            result = futureTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same post-and-wait pattern for the checker's mobile connection state, with false as the
     * fallback.
     */
    public static boolean isMobileConnected() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDebug) {
                    Toast.makeText(activity, "["+TAG+"]"+" is mobile Connected...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        FutureTask<Boolean> futureTask = new FutureTask<Boolean>(
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return internetChecker.isMobileConnected();
                    }
                });
        activity.runOnUiThread(futureTask);
        boolean result = false;
        try {
            result = futureTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Same post-and-wait pattern for the checker's mobile speed check, with false as the fallback.
     */
    public static boolean isMobileConnectionFast() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDebug) {
                    Toast.makeText(activity, "["+TAG+"]"+" is mobile Connection fast...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        FutureTask<Boolean> futureTask = new FutureTask<Boolean>(
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return internetChecker.isMobileConnectionFast();
                    }
                });
        activity.runOnUiThread(futureTask);
        boolean result = false;
        try {
            result = futureTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * String variant of the post-and-wait pattern; its Toast and those of the other string getters
     * carry no TAG prefix.
     */
    public static String getWifiIP() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDebug) {
                    Toast.makeText(activity, "getting wifi ip...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The empty string is what the caller gets if the wait is interrupted or the checker call
        // throws.
        String result = "";
        FutureTask<String> futureTask = new FutureTask<String>(
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return internetChecker.getWifiIP();
                    }
                });
        activity.runOnUiThread(futureTask);
        try {
            result = futureTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Returns the checker's SSID string from the UI thread, or "" when the wait or the call fails.
     */
    public static String getWifiSSID() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDebug) {
                    Toast.makeText(activity, "getting wifi ssid...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        String result = "";
        FutureTask<String> futureTask = new FutureTask<String>(
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return internetChecker.getWifiSSID();
                    }
                });
        activity.runOnUiThread(futureTask);
        try {
            result = futureTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Returns the checker's BSSID string, or "" on failure, by the same blocking pattern.
     */
    public static String getWifiBSSID() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDebug) {
                    Toast.makeText(activity, "getting wifi BSSID...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        String result = "";
        FutureTask<String> futureTask = new FutureTask<String>(
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return internetChecker.getWifiBSSID();
                    }
                });
        activity.runOnUiThread(futureTask);
        try {
            result = futureTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * The speed comes back as the checker's String, passed through unparsed, or "" on failure.
     */
    public static String getWifiSpeed() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDebug) {
                    Toast.makeText(activity, "getting wifi speed...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        String result = "";
        FutureTask<String> futureTask = new FutureTask<String>(
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return internetChecker.getWifiSpeed();
                    }
                });
        activity.runOnUiThread(futureTask);
        try {
            result = futureTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Returns the checker's RSSI as a String, or "" when the wait or the call fails.
     */
    public static String getWifiRssi() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDebug) {
                    Toast.makeText(activity, "getting wifi Rssi...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        String result = "";
        FutureTask<String> futureTask = new FutureTask<String>(
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return internetChecker.getWifiRssi();
                    }
                });
        activity.runOnUiThread(futureTask);
        try {
            result = futureTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return result;
    }
}
