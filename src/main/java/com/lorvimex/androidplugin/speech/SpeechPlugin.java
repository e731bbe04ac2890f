/*
 * Static bridge that lets Unity-side code drive a SpeechController fragment on the Android UI
 * thread. The constructor copies UnityPlayer.currentActivity into a static field, and every static
 * method then posts work to that activity's UI thread, so an instance must be constructed before
 * any call. init must run before the other methods, because it creates the controller and adds it
 * to the activity's fragment manager; the others forward their arguments to that controller. All
 * calls share the static isDebug flag, which decides whether an action also shows a short toast,
 * and checkSpeechRecognizer is the only method that waits for and returns a result.
 */
package com.lorvimex.androidplugin.speech;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class SpeechPlugin {
    /**
     * Shared by every static method and null until the constructor runs, so a static call made
     * before any instance exists throws when it dereferences it.
     */
    private static Activity activity;
	/**
	 * Starts true, so actions show toasts until a SetDebug(0) runnable has run; the posted
	 * runnables read it when they run on the UI thread, not when they are posted.
	 */
	private static boolean isDebug = true;
    /**
     * Assigned only inside init's UI runnable. Runnables posted from a non-UI thread run in
     * posting order, so calls queued after init see the controller; calls made on the UI thread
     * run at once.
     */
    private static SpeechController speechController;

    /**
     * Each construction overwrites the shared activity with whatever activity Unity currently
     * reports.
     */
    public SpeechPlugin(){
        activity = UnityPlayer.currentActivity;
    }

	/**
	 * Only 0 turns debug off, silently; any other value, e.g. 1 or -1, turns it on and shows a
	 * toast with that value.
	 */
	public static void SetDebug(final int val) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run(){
				if (val == 0) {
					isDebug = false;
				} else {
					isDebug = true;
					Toast.makeText(activity, "[SpeechPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

    public static void init() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speechController = new SpeechController();
                // add with a tag and no container attaches the controller without a view under the
                // tag speechController; commit schedules the transaction rather than running it
                // immediately.
                activity.getFragmentManager().beginTransaction().add(speechController, "speechController").commit();
				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] init", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The enable* setters each pass the flag unchanged to the matching controller setter on the UI
     * thread, then toast when debug is on.
     */
    public static void enableBeep(final boolean val) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speechController.setBeep(val);
				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] enableBeep " + val, Toast.LENGTH_SHORT).show();
            }
        });
    }


    public static void enableModal(final boolean val) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speechController.setModal(val);
				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] enableModal " + val, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void enableOffline(final boolean val) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speechController.setOffline(val);
				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] enableOffline " + val, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void enablePartialResult(final boolean val) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speechController.setPartialResult(val);
				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] enablePartialResult " + val, Toast.LENGTH_SHORT).show();
            }
        });
    }

	/**
	 * Blocks the calling thread until the UI thread has run checkSupport, so the caller gets the
	 * controller's answer. Called on the UI thread itself, runOnUiThread runs the task at once, so
	 * get does not wait. Interruption, or an exception thrown by checkSupport, is printed and
	 * reported as false.
	 */
	public static boolean checkSpeechRecognizer() {
		// Posted before the check so the toast is queued ahead of it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] checking SpeechRecognizer...", Toast.LENGTH_SHORT).show();
			}
		});
		FutureTask<Boolean> futureRunnable = new FutureTask<Boolean>(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return speechController.checkSupport(isDebug);
			}
		});
		activity.runOnUiThread(futureRunnable);
		try {
			return futureRunnable.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return false;
	}

    public static void setSpeechEventListener(final ISpeech speechEventListener) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speechController.setSpeechEventListener(speechEventListener);
				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] setSpeechEventListener", Toast.LENGTH_SHORT).show();
			}
		});
    }

	public static void checkLanguageDetails() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speechController.checkLanguageDetails();
				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] checkLanguageDetails", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The startListening variants differ only in which controller method they call and which extra
	 * values they pass; each also passes the isDebug value current on the UI thread.
	 */
	public static void startListeningNoBeep(final int numberOfResults, final boolean isMuteBeep) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speechController.startListeningNoBeep(numberOfResults, isMuteBeep, isDebug);
				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] startListening with mute beep option", Toast.LENGTH_SHORT).show();
			}
		});
	}

    public static void startListening(final int numberOfResults) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speechController.startListening(numberOfResults, isDebug);
				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] startListening", Toast.LENGTH_SHORT).show();
            }
        });
    }

	public static void startListeningWithExtraSetting(final int numberOfResults, final int minimumSpeechLength, final int speechWaitingTime) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speechController.startListeningWithExtraSetting(numberOfResults, minimumSpeechLength, speechWaitingTime, isDebug);
				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] startListening", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void startListeningWithExtraLanguage(final int numberOfResults, final String extraLanguage ) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speechController.startListeningWithExtraLanguage(numberOfResults, extraLanguage, isDebug);
				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] startListeningWithExtraLanguage", Toast.LENGTH_SHORT).show();
			}
		});
	}
	public static void startListeningWithHackExtraLanguage(final int numberOfResults, final String extraLanguage ) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speechController.startListeningWithHackExtraLanguage(numberOfResults, extraLanguage, isDebug);
				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] startListeningWithExtraLanguage", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * cancel, stopCancel, stopListening and destroySpeechController forward to the same-named
	 * controller methods and take no arguments.
	 */
	public static void cancel() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speechController.cancel();
				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] cancel", Toast.LENGTH_SHORT).show();
			}
		});
	}
	public static void stopCancel() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				speechController.stopCancel();
				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] stopCancel", Toast.LENGTH_SHORT).show();
			}
		});
	}
    public static void stopListening() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speechController.stopListening();
				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] removeListener", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The static field still refers to the controller afterwards; this method does not clear it.
     */
    public static void destroySpeechController() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speechController.destroySpeechController();
				if (isDebug)
					Toast.makeText(activity, "[SpeechPlugin] destroySpeechController" , Toast.LENGTH_SHORT).show();
            }
        });
    }

	/**
	 * The volume methods forward to the controller on the UI thread; the ByValue forms pass val
	 * unchanged.
	 */
	public static void increaseMusicVolume()
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run(){
				speechController.increaseMusicVolume();
				if(isDebug)
					Toast.makeText(activity, "[TextToSpeechPlugin] increaseMusicVolume", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void increaseMusicVolumeByValue(final int val)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run(){
				speechController.increaseMusicVolumeByValue(val);
				if(isDebug)
					Toast.makeText(activity, "[TextToSpeechPlugin] increaseMusicVolumeByValue", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void decreaseMusicVolume()
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run(){
				speechController.decreaseMusicVolume();
				if(isDebug)
					Toast.makeText(activity, "[TextToSpeechPlugin] decreaseMusicVolume", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void decreaseMusicVolumeByValue(final int val)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run(){
				speechController.decreaseMusicVolumeByValue(val);
				if(isDebug)
					Toast.makeText(activity, "[TextToSpeechPlugin] decreaseMusicVolumeByValue", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
