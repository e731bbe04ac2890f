/*
 * Runs a test screen that builds many feature controllers, attaches several of them as headless
 * fragments, and routes button taps and speech recognizer callbacks to them. onCreate does all
 * setup in order: helpers first, then the layout, then fragment transactions, then click wiring
 * for every Button found under uiHolder. onClick dispatches taps by view id. The speech recognizer
 * reports back through the RecognitionListener methods, most of which show a Toast and log.
 * Lifecycle hooks hand the saved-state Bundle to the video player, release the recorder in onStop
 * and destroy the recognizer in onDestroy.
 */
package com.lorvimex.androidplugin.main;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lorvimex.androidplugin.R;
import com.lorvimex.androidplugin.audiorecorder.MicRecorder;
import com.lorvimex.androidplugin.camera.CameraController;
import com.lorvimex.androidplugin.camera.CameraFragment;
import com.lorvimex.androidplugin.camera.CustomCameraController;
import com.lorvimex.androidplugin.contactinfo.ContactController;
import com.lorvimex.androidplugin.deviceinfo.DeviceInfoController;
import com.lorvimex.androidplugin.gps.GPSController;
import com.lorvimex.androidplugin.image.ImageController;
import com.lorvimex.androidplugin.internetchecker.InternetChecker;
import com.lorvimex.androidplugin.shareintent.ShareIntentController;
import com.lorvimex.androidplugin.test.AlarmTest;
import com.lorvimex.androidplugin.test.DeviceInfoTest;
import com.lorvimex.androidplugin.test.LocalNotificationTest;
import com.lorvimex.androidplugin.test.SQLTest;
import com.lorvimex.androidplugin.test.SpeechRecognitionTest;
import com.lorvimex.androidplugin.time.TimeController;
import com.lorvimex.androidplugin.tts.TextToSpeechController;
import com.lorvimex.androidplugin.utils.IFinishCheckInternet;
import com.lorvimex.androidplugin.utils.Utils;
import com.lorvimex.androidplugin.vibrator.VibratorController;
import com.lorvimex.androidplugin.videoplayer.VideoPlayerController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements three listener interfaces itself, so button clicks, internet-check completion and
 * speech events all arrive on this one activity.
 */
public class MainActivity extends Activity implements View.OnClickListener, IFinishCheckInternet, RecognitionListener {

    private static final String TAG = "MainActivity";
    /*Shared Intent*/
    private ShareIntentController shareIntentController;
    private AlarmTest alarmTest;
    private Utils utils;
    private VibratorController vibratorController;
    private VideoPlayerController videoPlayerController;
    /*Speech Recognition*/
    private SpeechRecognitionTest speechRecognitionTest;
    /**
     * Created from the application context in onCreate with this activity as its listener;
     * onDestroy releases it.
     */
    private SpeechRecognizer speechRecognizer;
    private SQLTest sqlTest;
    /*Audio Recorder*/
    private MicRecorder audioRecorder;
    /*More function*/
    private TimeController timeController;
    /**
     * Added under the tag "internetChecker", the same tag InternetPlugin.init uses for its own
     * checker.
     */
    private InternetChecker internetChecker;
    private CameraController cameraController;
    private ImageController imageController;
    private TextToSpeechController textToSpeechController;
    private ContactController contactController;
    private CustomCameraController customCameraController;
    private CameraFragment cameraFragment;
    private GPSController gpsController;
    private LocalNotificationTest localNotificationTest;
    /*Device Info*/
    private DeviceInfoController deviceInfoController;
    private DeviceInfoTest deviceInfoTest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sqlTest = new SQLTest(this);
        timeController = new TimeController(MainActivity.this);
        utils = new Utils(MainActivity.this);
        // Must come before the uiHolder lookup further down, because findViewById searches the
        // content view and returns null before one is set.
        setContentView(R.layout.activity_main);
        /*init microphone*/
        audioRecorder = new MicRecorder(this);
        // The recorder set up here is released in onStop.
        audioRecorder.initAudioRecorder("androidplugin/audiomo/","testko",false);
        /*--------------*/
        shareIntentController = new ShareIntentController(MainActivity.this);
        vibratorController = new VibratorController();
        videoPlayerController = new VideoPlayerController(MainActivity.this);
        /*create new SpeechRecognizer*/
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());
        // Registering this activity routes every recognizer event to the onReadyForSpeech through
        // onEvent methods below.
        speechRecognizer.setRecognitionListener(this);
        /*--------------*/
        /*start camera*/
        cameraController = new CameraController();
        // Assigned on the instance before the fragment is added.
        cameraController.folderName = "TestingAUP";
        // add(fragment, tag) with no container attaches each controller as a fragment without a
        // view, so it joins the activity lifecycle and can be found by its tag. commit() only
        // schedules each transaction, so the fragments are attached after this method's code has
        // run, not at each call.
        FragmentManager fragmentManager = MainActivity.this.getFragmentManager();
        fragmentManager.beginTransaction().add(cameraController, "cameraController").commit();
        /*--------------*/
        /*Image controller*/
        imageController = new ImageController();
        fragmentManager.beginTransaction().add(imageController, "imageController").commit();
        /*--------------*/
        /*TextToSpeech*/
        textToSpeechController = new TextToSpeechController();
        fragmentManager.beginTransaction().add(textToSpeechController, "textToSpeechController").commit();
        /*--------------*/
        contactController = new ContactController();
        fragmentManager.beginTransaction().add(contactController, "contactController").commit();
        /*--------------*/
        customCameraController = new CustomCameraController();
        fragmentManager.beginTransaction().add(customCameraController, "customCameraController").commit();
        cameraFragment = new CameraFragment();
        deviceInfoController = new DeviceInfoController();
        fragmentManager.beginTransaction().add(deviceInfoController, "deviceInfoController").commit();
        internetChecker = new InternetChecker();
        fragmentManager.beginTransaction().add(internetChecker, "internetChecker").commit();
        /**
         * Get all the children of UI
         */
        List<View> childrens = Utils.getAllChildrenOfView(findViewById(R.id.uiHolder));
        // Only Button instances get this activity as their click listener; other views in the list
        // keep their own handling, so a tap on them never reaches onClick.
        for(View child : childrens) {
            if(child instanceof Button) {
                System.out.println("detect button!");
                ((Button) child).setOnClickListener(this);
            }
        }
        // These are constructed after the click wiring, which still works. Taps are dispatched on
        // the UI thread only after onCreate returns, and by then alarmTest is set.
        speechRecognitionTest = new SpeechRecognitionTest(this);
        deviceInfoTest = new DeviceInfoTest(this);
        alarmTest = new AlarmTest(this);
        localNotificationTest = new LocalNotificationTest(this);
        System.out.println("onCreate Main!");
    }
    private void flashLightOnOff() {
    }
    /**
     * Routes taps by view id: notificationButton sets the alarm, showRateButton stops it,
     * flashlightButton cancels it, and vibratorButton or any other id does nothing.
     */
    @Override
    public void onClick(View v) {
        System.out.println("check click " + v.getId());
        if (v.getId() == R.id.notificationButton) {
            alarmTest.setAlarm();
        } else if (v.getId() == R.id.showRateButton) {
            alarmTest.stopAlarm();
        } else if (v.getId() == R.id.flashlightButton) {
            alarmTest.cancelAlarm();
        } else if (v.getId() == R.id.vibratorButton) {

        }
    }
    /**
     * Builds the image path from the external storage root. With a root of /storage/emulated/0 it
     * becomes /storage/emulated/0/DCIM/test/coin.png, which is passed on to shareImage.
     */
    private void ShareIntent() {
        File imgFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM");
        String path = imgFile.toString() + "/test/coin.png";
        Log.d("Main", "ShareIntent imagePath " + path);
        System.out.println(" imagePath " + path);
        shareImage("MyImage", "very smile", path);
    }
    /**
     * Passes a fixed title, description and package name to utils.showRatePopup.
     */
    private void showRatePopup() {
        String title = "rate me";
        String description = "rate us please!";
        String packageName = "com.prettypet.google.prettycalc";
        utils.showRatePopup(title, description, packageName);
    }
    /**
     * Toggles on the controller's isVibrating flag, so a second call while vibrating stops the
     * vibration instead of restarting it.
     */
    private void vibrate() {
        if (vibratorController.isVibrating) {
            vibratorController.stopVibrate();
        } else {
            vibratorController.vibrate(400);
        }
    }
    /**
     * Same toggle as vibrate, but starts the controller's pattern vibration with a fixed array.
     */
    private void vibratePattern() {
        if (vibratorController.isVibrating) {
            vibratorController.stopVibrate();
        } else {
            vibratorController.vibratePattern(new long[]{0, 100, 1000});
        }
    }
    /**
     * Toggles on utils.isImmersiveMode: enters immersive mode when the flag is false, otherwise
     * shows the system UI again.
     */
    private void immersiveMode() {
        if (!utils.isImmersiveMode) {
            utils.immerseMode(500);
        } else {
            utils.showSystemUI();
        }
    }
    private void playVideo() {
        // launch video player intent
        videoPlayerController.startVideoPlayerIntent("kitkat");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /*insert the menu items to the action bar*/
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /*Handle item selection*/
        if (item.getItemId() == R.id.action_settings) {
            // Consumes the settings item without acting on it; any other item falls through to the
            // default handling.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * *************************************************************
     *                    Life Cycle ACtivity
     * *************************************************************
     */
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Releases the recorder created in onCreate once the base stop work is done.
        audioRecorder.releaseAudio();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The recognizer holds a service connection and this activity as its listener.
        speechRecognizer.destroy();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * *************************************************************
     *                      Share Intent
     * *************************************************************
     */
    public void shareURL(String subject, String title, String url) {
        shareIntentController.shareURL(subject, title, url);
    }
    public void shareImage(String subject, String title, String path) {
        shareIntentController.shareImage(subject, title, path);
    }
    /**
     * *************************************************************
     *                 Instance State
     * *************************************************************
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The video player receives the same Bundle the system is about to save, and
        // onRestoreInstanceState hands that Bundle back to resume.
        videoPlayerController.pause(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The system calls this after onStart only when a saved Bundle exists, so resume is not
        // reached on a fresh launch.
        videoPlayerController.resume(savedInstanceState);
    }

    /**
     * *************************************************************
     *                 Speech Recognition
     * *************************************************************
     */

    // Toast messages
    void showToastMessage(String message){
        // Shared by the speech callbacks below to report each step on screen.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

    }
    /** Called when the user wants to start Speech Recognition */
    public void startSpeechRecognition(int maxResults) {
        // Create an intent for the speech recognition
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Prepare RecognizerIntent
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                getClass().getPackage().getName());
        // The calling package set above comes from this class's package, which here is
        // com.lorvimex.androidplugin.main.
        intent.putExtra(
                RecognizerIntent.EXTRA_PROMPT,
                "Say something!");
        intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // maxResults caps how many candidates the recognizer returns; onResults logs at most five
        // of them, whatever this value is.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults);
        // Results arrive later through the RecognitionListener callbacks on this activity, not as
        // a return value.
        speechRecognizer.startListening(intent);
        showToastMessage("[speech recognition]: startListening");
        Log.d("[speech recognition]","startListening");
    }
    @Override
    public void onReadyForSpeech(Bundle params) {
        showToastMessage("[speech recognition]: onReadyForSpeech");
        Log.d("[speech recognition]","onReadyForSpeech");
    }
    @Override
    public void onBeginningOfSpeech() {
        showToastMessage("[speech recognition]: onBeginningOfSpeech");
        Log.d("[speech recognition]","onBeginningOfSpeech");
    }
    /**
     * Left without a Toast; the recognizer calls it repeatedly while listening, so a Toast here
     * would fire on every level change.
     */
    @Override
    public void onRmsChanged(float rmsdB) {
    }
    @Override
    public void onBufferReceived(byte[] buffer) {
        showToastMessage("[speech recognition]: onBufferReceived");
        Log.d("[speech recognition]","onBufferReceived");
    }
    @Override
    public void onEndOfSpeech() {
        showToastMessage("[speech recognition]: onEndOfSpeech");
        Log.d("[speech recognition]","onEndOfSpeech");
    }
    @Override
    public void onError(int errorCode) {
        showToastMessage("[speech recognition]: onError");
        Log.d("[speech recognition]","onError");
    }

    @Override
    public void onResults(Bundle results) {
        // Read the recognized candidates
        ArrayList<String> mResult = results
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Shows only the top candidate on screen. The log holds up to five: with candidates a, b,
        // c, d, e, f it reads "onResults: [1]a[2]: b[3]: c[4]: d[5]: e", since i stops at 5.
        if (!mResult.isEmpty()) {
            showToastMessage("[speech recognition got text]: " + mResult.get(0));
            // Log up to the first five candidates
            StringBuilder log = new StringBuilder("onResults: " +
                    "[1]" + mResult.get(0));
            for (int i = 1; i < mResult.size() && i < 5; i++) {
                log.append("[").append(i + 1).append("]: ").append(mResult.get(i));
            }
            Log.d("[speech recognition]", log.toString());
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        showToastMessage("[speech recognition]: onPartialResults");
        Log.d("[speech recognition]","onPartialResults");
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        showToastMessage("[speech recognition]: onEvent");
        Log.d("[speech recognition]","onEvent");
    }
    /**
     * *************************************************************
     *                  Schedule Notification
     * *************************************************************
     */
    public void ShowNotification()
    {

    }
    public void ScheduleNotification(int numberOfNotification)
    {
        for(int i = 0; i<numberOfNotification; i++)
        {
        }
    }
    public void ScheduleNotification(int numberOfNotification, int milliseconds)
    {
        for(int index = 0; index<numberOfNotification;index++)
        {
        }
    }
    /**
     * Runnable that fetches the advertising id from deviceInfoController on whatever thread runs
     * it.
     */
    class Task implements Runnable {
        @Override
        public void run() {
            deviceInfoController.getAdvertisingId();
        }
    }
    /**
     * Worker thread that prepares a Looper before building its Handler, since the no-argument
     * Handler constructor binds to the current thread's Looper and throws without one.
     */
    class LooperThread extends Thread {
        public Handler mHandler;
        @Override
        public void run() {
            Looper.prepare();

            deviceInfoController.getAdvertisingId();
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                }
            };

            Looper.myLooper().quit();
        }
    }

    /**
     * Receives the result of an internet check through IFinishCheckInternet; the flag is not acted
     * on here.
     */
    @Override
    public void checkInternetComplete(boolean isInternetAvailable) {
    }
}
