package com.lorvimex.androidplugin.speech;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import com.lorvimex.androidplugin.utils.AudioManagerController;
import com.lorvimex.androidplugin.utils.PermissionController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 *     A class that is for control speech recognition function {@link android.speech.SpeechRecognizer}.
 * </p>
 *
 * <p>
 * @see android.speech.SpeechRecognizer
 * @see android.speech.RecognitionListener
 * <p>
 *
 * Functionality:
 *<p>
 *     <ul>
 *         <li>setSpeechEventListener = set the speech event(listener) for getting callback event.</li>
 *         <li>setBeep = set whether the beep is heard when listening starts.</li>
 *         <li>setModal = set whether a prompt is added to the recognition request.</li>
 *         <li>setOffline = set whether offline recognition is preferred.</li>
 *         <li>setPartialResult = set whether partial results are requested.</li>
 *         <li>checkSupport = check device support.</li>
 *         <li>startListening = start listening speech.</li>
 *         <li>startListeningWithExtraSetting = Start listening with extra setting.</li>
 *         <li>startListeningWithExtraLanguage = Start listening with a given language.</li>
 *         <li>startListeningWithHackExtraLanguage = Start listening with a given language and additional languages.</li>
 *         <li>startListeningNoBeep = Start listening with no beep.</li>
 *         <li>cancel = Cancel speech recognition.</li>
 *         <li>stopListening = Stop listening speech recognition.</li>
 *         <li>stopCancel = Stop and cancel speech recognition.</li>
 *         <li>destroySpeechController = Destroy speech recognizer object.</li>
 *         <li>increaseMusicVolume = Set music volume increase.</li>
 *         <li>increaseMusicVolumeByValue = Set music volume increase with volume value param.</li>
 *         <li>decreaseMusicVolume = Set music volume decrease.</li>
 *         <li>decreaseMusicVolumeByValue = Set music volume decrease with volume value param.</li>
 *         <li>checkLanguageDetails = Request the supported languages and language preference.</li>
 *     </ul>
 *<p>
 *
 *Output(Callback through {@link ISpeech}):
 * <ul>
 *     <li>ReadyForSpeech = ready for speech callback.</li>
 *     <li>BeginningOfSpeech = beginning of speech callback.</li>
 *     <li>EndOfSpeech = end of speech callback.</li>
 *     <li>Error = error callback.</li>
 *     <li>Results = results callback (comma separated).</li>
 *     <li>PartialResults = partial result callback (comma separated).</li>
 *     <li>ShowExtraSupportedLanguage = supported languages callback (comma separated).</li>
 * </ul>
 *<p>
 *
 *Plugin usage:
 *<p>
 *
 * setSpeechEventListener method should call first to receive the callbacks.
 */
@SuppressLint("NewApi")
public class SpeechController extends Fragment implements RecognitionListener  {

    protected final static String TAG = "SpeechController";

    // Produces and controls the speech recognition service.
    private static SpeechRecognizer sr;
    // interface for ready speech.
    private ISpeech ispeech = null;
    // booleans
    // debug.
    private boolean isDebug = false;
    // beep.
    private boolean hasBeep = true;
    // modal.
    private boolean hasModal = false;
    // offline.
    private boolean isOffline = false;
    // partial result.
    private boolean hasPartialResult = false;

    // Produces and controls audio for minimum volume to prevent beep.
    private AudioManagerController audioManager;
    // The music volume that muteBeep found, restored once the recognition ends; -1 when not muted.
    private int volumeBeforeMute = -1;

    // Request code for speech recognition permissions.
    private static final int REQUEST_SPEECH_RECOGNIZER = 7719;
    /**
     * The order matters: checkPermision tests these one by one in this order, and
     * onRequestPermissionsResult reads the result for RECORD_AUDIO.
     */
    private static String[] PERMISSIONS_SPEECH_RECOGNIZER = {
            Manifest.permission.INTERNET,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * This is filled only by speechRecognizerReceiver after checkLanguageDetails, and is null
     * until then.
     */
    private String languagePreference; //Language (and subtype) preference using a BCP-47 language tag. (ex. en-US)
    /**
     * This is null until the first reply that carries supported languages.
     */
    private List<String> supportedLanguages; //list of language tags available.

    /**
     * BroadcastReceiver that receives the language preference
     * and the supported languages of the speech recognition service.
     */
    BroadcastReceiver speechRecognizerReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)) {
            }

            // Passing true makes getResultExtras return an empty Bundle when the broadcast carried
            // none, so the containsKey calls below never see null.
            final Bundle extras = getResultExtras(true);
            if (extras.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
                // The value is overwritten only when the key is present, so an earlier value
                // survives a reply that lacks it.
                languagePreference = extras.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);

                Log.i(TAG, "speechRecognizerReceiver Received response languagePreference: " + languagePreference);
            }

            if (extras.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                // The whole list is replaced with what the service returned.
                supportedLanguages = extras.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);

                // The supported languages reach the listener only if setSpeechEventListener has
                // succeeded.
                if (ispeech != null) {
                    // List.toString gives "[en-US, fr-FR]", and stripping the brackets leaves
                    // "en-US, fr-FR". The separator is comma plus space, unlike Results and
                    // PartialResults, which use a bare comma.
                    ispeech.ShowExtraSupportedLanguage(supportedLanguages.toString().replace("[", "").replace("]", ""));
                }

                Log.i(TAG, "speechRecognizerReceiver Received response supportedLanguages: " + supportedLanguages);
            }

        }
    };

    /**
     * default initialize
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, " onCreate");

    }

    /**
     * save instant state
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * activity created
     *
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init needs getActivity(), which is available from this point, so the recognizer exists
        // only after the fragment's activity is created.
        init();
    }

    /**
     * pause
     */
    @Override
    public void onPause() {
        super.onPause();
        // This unregisters the receiver registered in onResume, keeping registration tied to the
        // foreground period.
        this.unregisterBroadcastEvent();
    }

    /**
     * resume
     */
    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered each time the fragment resumes.
        this.registerBroadcastEvent();
    }

    /**
     * destroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * on configuration changed
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Creates the audio manager controller and the speech recognizer.
     */
    private void init() {
        // The audio controller is created before the recognizer, so the volume helpers work once
        // init has run.
        audioManager = new AudioManagerController(getActivity());

        // The recognizer is built from the application context. It is stored in a static field, so
        // a second controller instance replaces the recognizer used by the first.
        sr = SpeechRecognizer.createSpeechRecognizer(getActivity().getApplicationContext());

        if (sr != null) {
            // This fragment receives every RecognitionListener callback. If creation returned
            // null, no listener is attached.
            sr.setRecognitionListener(this);
        }
    }


    /**
     * <p>
     * Set event for return result,etc with callback
     * </p>
     */
    public void setSpeechEventListener(ISpeech iSpeech) {
        // The listener is stored even while a permission is asked for, so it hears the results
        // once the permission is granted.
        ispeech = iSpeech;
        if (!checkPermision()) {
            return;
        }
    }

    /**
     * <p>
     * Set beep sound when listening starts.(on or off)
     * </p>
     */
    public void setBeep(boolean beep) {
        // This only records the flag. The volume changes at the next start, through beepChecker.
        this.hasBeep = beep;

    }

    /**
     * <p>
     * Set prompt text for the recognition request(on or off)
     * </p>
     */
    public void setModal(boolean modal) {
        // When enabled, the prompt is the fixed text "Say something!" at the next start.
        this.hasModal = modal;
    }

    /**
     * <p>
     * Set offline to use(on or off)
     * </p>
     */
    public void setOffline(boolean offline) {
        // This is read at the next start and sent as EXTRA_PREFER_OFFLINE.
        this.isOffline = offline;
    }

    /**
     * <p>
     * Set partial result to use(on or off)
     * </p>
     */
    public void setPartialResult(boolean partialResult) {
        // This is read at the next start and sent as EXTRA_PARTIAL_RESULTS.
        this.hasPartialResult = partialResult;
    }

    /**
     * <p>
     * check device support speech recognition or not.
     * </p>
     *
     * @param isDebug = not used.
     */
    public boolean checkSupport(final boolean isDebug) {

        if (!checkPermision()) {
            return false;
        } else {
            // A failed permission check yields false here, whatever the device actually supports.
            return SpeechRecognizer.isRecognitionAvailable(getActivity().getApplicationContext());
        }

    }

    /**
     * <p>
     * Start listening for speech recognition.
     * </p>
     *
     * @param resultNum = Number for return result.
     * @param isDebug   = true > Debug mode.
     * @param isDebug   = false > Production mode.
     */
    public void startListening(final int resultNum, final boolean isDebug) {
        if (!checkPermision()) {
            return;
        }

        // The flag is kept on the instance and controls the debug toasts in every later callback,
        // not only this call.
        this.isDebug = isDebug;
        this.beepChecker();

        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        // This passes the Java package of the activity class, not the application's package name
        // read from the Context.
        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                getActivity().getClass().getPackage()
                        .getName());

        // OFFLINE SPEECH RECOGNITION(ENABLE)
        if (isOffline) {
            // Offline preference is always written, either true or false, so the recognizer never
            // falls back to its own default.
            i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        }
        // OFFLINE SPEECH RECOGNITION(DISABLE:DEFAULT)
        else {
            i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false);
        }

        // EXTRA_PROMPT(ENABLE)
        if (hasModal) {
            i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say something!");
        }

        // hasPartialResult(ENABLE)
        if (hasPartialResult) {
            // Partial results are also always written explicitly. onPartialResults fires only when
            // this is true.
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        } else {
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        }

        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // This is an upper bound on how many alternatives onResults joins together, not a
        // guaranteed count.
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, resultNum);

        // SpeechRecognizer must be driven from the main thread. Unlike cancel and stopListening,
        // this call is not posted with runOnUiThread, so the caller must already be on that
        // thread.
        sr.startListening(i);

        if (isDebug) {
            Toast.makeText(getActivity(), "startListening", Toast.LENGTH_SHORT).show();
            Log.d("[speech recognition]", "startListening");
        }
    }

    /**
     * <p>
     * Start listening for speech recognition.
     * </p>
     *
     * @param resultNum             = Number for return result.
     * @param speechInputMinLength  = Minimum length of an utterance.
     * @param speechInputCompleteSilenceLength = Length of a silence period during an utterance.
     * @param isDebug               = true > Debug mode.
     * @param isDebug               = false > Production mode.
     */
    public void startListeningWithExtraSetting(final int resultNum,final int speechInputMinLength,final int speechInputCompleteSilenceLength,final boolean isDebug) {
        if (!checkPermision()) {
            return;
        }

        this.isDebug = isDebug;
        this.beepChecker();

        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                getActivity().getClass().getPackage()
                        .getName());

        // OFFLINE SPEECH RECOGNITION(ENABLE)
        if (isOffline) {
            i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        }
        // OFFLINE SPEECH RECOGNITION(DISABLE:DEFAULT)
        else {
            i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false);
        }

        // EXTRA_PROMPT(ENABLE)
        if (hasModal) {
            i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say something!");
        }

        // hasPartialResult(ENABLE)
        if (hasPartialResult) {
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        } else {
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        }

        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, resultNum);

        // The value is in milliseconds, so 1500 waits 1.5 seconds of silence before the utterance
        // is treated as complete. The key is given as a raw string.
        i.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", speechInputCompleteSilenceLength);
        // The value is in milliseconds, for example 3000 asks for an utterance of at least 3
        // seconds.
        i.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", speechInputMinLength);

        sr.startListening(i);

        if (isDebug) {
            Toast.makeText(getActivity(), "startListening", Toast.LENGTH_SHORT).show();
            Log.d("[speech recognition]", "startListening");
        }
    }

    /**
     * <p>
     * Start listening for speech recognition in the given language.
     * </p>
     *
     * @param resultNum = Number for return result.
     * @param language  = Language tag.
     * @param isDebug   = true > Debug mode.
     * @param isDebug   = false > Production mode.
     */
    public void startListeningWithExtraLanguage(final int resultNum, String language, final boolean isDebug) {
        if (!checkPermision()) {
            return;
        }

        this.isDebug = isDebug;
        this.beepChecker();

        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                getActivity().getClass().getPackage()
                        .getName());

        // OFFLINE SPEECH RECOGNITION(ENABLE)
        if (isOffline) {
            i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        }
        // OFFLINE SPEECH RECOGNITION(DISABLE:DEFAULT)
        else {
            i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false);
        }

        //PROMPT(ENABLE)
        if (hasModal) {
            i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say something!");
        }

        //PARTIAL RESULT(ENABLE)
        if (hasPartialResult) {
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        } else {
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        }

        //LANGUAGE MODEL
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        //language
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);

        //LANGUAE PREFERENCE
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);

        //ONLY RETURN LANGUAGE PREFERENCE
        i.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, language);

        //RESULT NUMS
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, resultNum);

        sr.startListening(i);

        if (isDebug) {
            Toast.makeText(getActivity(), "startListening", Toast.LENGTH_SHORT).show();
            Log.d("[speech recognition]", "startListening");
        }
    }

    /**
     * <p>
     * Start listening for speech recognition in the given language,
     * also passing it as an additional language.
     * </p>
     *
     * @param resultNum = Number for return result.
     * @param language  = Language tag.
     * @param isDebug   = true > Debug mode.
     * @param isDebug   = false > Production mode.
     */
    public void startListeningWithHackExtraLanguage(final int resultNum, String language, final boolean isDebug) {
        if (!checkPermision()) {
            return;
        }

        this.isDebug = isDebug;
        this.beepChecker();

        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                getActivity().getClass().getPackage()
                        .getName());

        // OFFLINE SPEECH RECOGNITION(ENABLE)
        if (isOffline) {
            i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        }
        // OFFLINE SPEECH RECOGNITION(DISABLE:DEFAULT)
        else {
            i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false);
        }

        // EXTRA_PROMPT(ENABLE)
        if (hasModal) {
            i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say something!");
        }

        // hasPartialResult(ENABLE)
        if (hasPartialResult) {
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        } else {
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        }

        //LANGUAGE MODEL
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        //LANGUAGE
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);

        //LANGUAGE PREFERENCE
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);

        //ONLY RETURN LANGUAGE PREFERENCE
        i.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, language);

        //ADDITIONAL LANGUAGES
        i.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]{language});

        //RESULT NUMS
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, resultNum);

        //SPEECH RECORGNIZER START LISTENING
        sr.startListening(i);

        if (isDebug) {
            Toast.makeText(getActivity(), "startListening", Toast.LENGTH_SHORT).show();
            Log.d("[speech recognition]", "startListening");
        }

    }

    /**
     * <p>
     * Start listening for speech recognition with the beep muted.
     * </p>
     *
     * @param resultNum            = Number for return result.
     * @param audioCallingMusicOff = not used.
     * @param isDebug              = true > Debug mode.
     * @param isDebug              = false > Production mode.
     */
    public void startListeningNoBeep(int resultNum, boolean audioCallingMusicOff, final boolean isDebug) {

        if (!checkPermision()) {
            return;
        }

        this.isDebug = isDebug;
        // This always mutes the music stream, whatever hasBeep holds, because beepChecker is
        // skipped.
        muteBeep();

        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                getActivity().getClass().getPackage()
                        .getName());

        // OFFLINE SPEECH RECOGNITION(ENABLE)
        if (isOffline) {
            i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        }
        // OFFLINE SPEECH RECOGNITION(DISABLE:DEFAULT)
        else {
            i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false);
        }

        // EXTRA_PROMPT(ENABLE)
        if (hasModal) {
            i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say something!");
        }

        // hasPartialResult(ENABLE)
        if (hasPartialResult) {
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        } else {
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        }

        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, resultNum);

        sr.startListening(i);

        if (isDebug) {
            Toast.makeText(getActivity(), "startListening", Toast.LENGTH_SHORT).show();
            Log.d("[speech recognition]", "startListening");
        }

    }

    /**
     * <p>
     * Mute or apply the current music volume according to
     * the beep flag.
     * </p>
     */
    private void beepChecker() {
        //no beep
        if (!hasBeep) {
            // Setting the music stream to 0 before startListening keeps the start beep silent.
            // applyCurrentVolume raises it again.
            this.muteBeep();
        }
        //give beep
        else {
            // With the beep on, the volume reported by AudioManagerController is written back
            // before listening starts.
            this.applyCurrentVolume();
        }
    }

    /**
     * <p>
     * Make speech recognition no beep.
     * </p>
     */
    private void muteBeep() {
        if (this.audioManager != null) {
            // The null check covers calls made before onActivityCreated has run init.
            if (volumeBeforeMute < 0) {
                volumeBeforeMute = audioManager.getCurrentMusicVolume();
            }
            audioManager.setMusicStreamVolume(0);
        }
    }


    /**
     * <p>
     * apply current volume.
     * </p>
     */
    private void applyCurrentVolume() {
        if (this.audioManager != null) {
            if (audioManager.getCurrentMusicVolume() > 0) {
                audioManager.setMusicStreamVolume(audioManager.getCurrentMusicVolume());
            }
            else if (volumeBeforeMute >= 0) {
                // Still muted by muteBeep: the volume from before is restored.
                audioManager.setMusicStreamVolume(volumeBeforeMute);
            }
            volumeBeforeMute = -1;
        }
    }


    /**
     * <p>
     * Cancel speech recognition
     * <p/>
     */
    public void cancel() {

        if (!checkPermision()) {
            return;
        }

        // The permission check runs right away, but the cancel itself runs later on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                sr.cancel();
                Log.d("[speech recognition]", "cancel");

                if (isDebug) {
                    showToastMessage("[speech recognition]: cancel");
                }
            }
        });
    }

    /**
     * <p>
     * Stop listening speech recognition.
     *</p>
     */
    public void stopListening() {
        if (!checkPermision()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sr.stopListening();
                Log.d("[speech recognition]", "stopListening");

                if (isDebug) {
                    showToastMessage("[speech recognition]: stopListening");
                }
            }
        });
    }

    /**
     * <p>
     * Stop then Cancel speech recognition.
     *</p>
     */
    public void stopCancel() {
        if (!checkPermision()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The order matters: stopListening ends audio capture, then cancel drops the
                // session within the same posted task.
                sr.stopListening();
                sr.cancel();

                Log.d("[speech recognition]", "stopAndCancel");

                if (isDebug) {
                    showToastMessage("[speech recognition]: stopAndCancel");
                }
            }
        });
    }

    /**
     * <p>
     * Stop listening and destroy the speech recognition object.
     *</p>
     */
    public void destroySpeechController() {

        if (!checkPermision()) {
            return;
        }

        // These calls run on the calling thread, not posted to the UI thread. After destroy, the
        // static sr still points at the destroyed recognizer, and only init, through
        // onActivityCreated, creates a new one.
        sr.stopListening();
        sr.destroy();

    }

    /**
     * <p>
     * apply increase music volume
     * </p>
     */
    public void increaseMusicVolume() {
        // The volume helpers are gated by the same permission check and do nothing before init has
        // created the audio controller.
        if (!checkPermision()) {
            return;
        }

        if (this.audioManager != null) {
            audioManager.increaseMusicVolume();
        }
    }

    /**
     * <p>
     * apply increase music volume by value
     * </p>
     */
    public void increaseMusicVolumeByValue(int value) {
        if (!checkPermision()) {
            return;
        }

        if (this.audioManager != null) {
            audioManager.increaseMusicVolumeByValue(value);
        }
    }

    /**
     * <p>
     * apply decease music volume
     * </p>
     */
    public void decreaseMusicVolume() {

        if (!checkPermision()) {
            return;
        }

        if (this.audioManager != null) {
            audioManager.decreaseMusicVolume();
        }
    }

    /**
     * <p>
     * apply decease music volume by value
     * </p>
     */
    public void decreaseMusicVolumeByValue(int value) {

        if (!checkPermision()) {
            return;
        }

        if (this.audioManager != null) {
            audioManager.decreaseMusicVolumeByValue(value);
        }
    }

    /**
     * check language details
     */
    public void checkLanguageDetails() {

        // No permission check is done here. The result arrives asynchronously in
        // speechRecognizerReceiver, which updates languagePreference and supportedLanguages.
        Intent request = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        // This is an ordered broadcast with speechRecognizerReceiver as the final result receiver.
        // The receiver therefore gets the extras the recognition service added, even when it is
        // not registered. With a null scheduler, onReceive runs on the main thread.
        getActivity().sendOrderedBroadcast(
                request, null, speechRecognizerReceiver, null,
                -1, null, null);
    }

    /**
     * register bruadcast
     */
    public void registerBroadcastEvent() {
        if (!checkPermision()) {
            return;
        }

        // The same receiver is registered for ACTION_CHECK_TTS_DATA. Registration happens in
        // onResume and removal in onPause, and both return early when the permission check fails.
        getActivity().registerReceiver(speechRecognizerReceiver, new IntentFilter(
                TextToSpeech.Engine.ACTION_CHECK_TTS_DATA));
    }

    /**
     * unregister broadcast
     */
    public void unregisterBroadcastEvent() {
        if (!checkPermision()) {
            return;
        }
        getActivity().unregisterReceiver(speechRecognizerReceiver);
    }


    /**
     * <p>
     * Ready for speech.
     * </p>
     */
    public void onReadyForSpeech(Bundle params) {

        // getActivity() must be non-null when the recognizer calls back, so the fragment has to
        // stay attached while a session is active. The listener call and the debug toast run later
        // on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (ispeech != null) {
                    ispeech.ReadyForSpeech("ReadyForSpeech");
                }

                if (isDebug) {
                    showToastMessage("[speech recognition]: onReadyForSpeech");
                }
            }
        });

        // This log is written before the posted runnable runs, so it can come before the
        // ReadyForSpeech callback.
        Log.d("[speech recognition]", "onReadyForSpeech");

    }

    /**
     * <p>
     * Begining speech.
     * </p>
     */
    public void onBeginningOfSpeech() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (ispeech != null) {
                    ispeech.BeginningOfSpeech("BeginningOfSpeech");
                }

                if (isDebug) {
                    showToastMessage("[speech recognition]: onBeginningOfSpeech");
                }
            }
        });
        Log.d("[speech recognition]", "onBeginningOfSpeech");

    }

    /**
     * Level updates are ignored: nothing is forwarded, shown or logged.
     */
    public void onRmsChanged(float rmsdB) {


    }

    /**
     * <p>
     * On buffer received.
     * </p>
     */
    public void onBufferReceived(byte[] buffer) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (isDebug) {
                    showToastMessage("[speech recognition]: onBufferReceived");
                }
            }
        });

        Log.d("[speech recognition]", "onBufferReceived");

    }

    /**
     * <p>
     * End of speech.
     * </p>
     */
    public void onEndOfSpeech() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (ispeech != null) {
                    ispeech.EndOfSpeech("EndOfSpeech");
                }

                if (isDebug) {
                    showToastMessage("[speech recognition]: onEndOfSpeech");
                }
            }
        });

        Log.d("[speech recognition]", "onEndOfSpeech");

    }

    /**
     * <p>
     * Error happen.
     * </p>
     */
    public void onError(final int error) {
        // The recognition is over, so a volume muted for its beep comes back.
        applyCurrentVolume();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ispeech != null) {

                    // The integer error code from the recognizer is forwarded unchanged.
                    ispeech.Error(error);
                }

                if (isDebug) {
                    showToastMessage("[speech recognition]: onError");
                }

            }
        });

        Log.d("[speech recognition]", "onError");

    }

    /**
     * <p>
     * On results
     * </p>
     */
    public void onResults(Bundle results) {
        applyCurrentVolume();

        final ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        // An empty result list sends no Results callback at all, so the listener hears nothing for
        // that session.
        if (!data.isEmpty()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    int size = data.size();
                    String dataText = "";

                    // The alternatives are joined with a bare comma, for example ["hello world",
                    // "yellow world"] becomes "hello world,yellow world". A comma inside an
                    // alternative is not escaped, so the receiver cannot tell it from a separator.
                    for (int i = 0; i < size; i++) {
                        if (i == 0) {
                            dataText += data.get(i);
                        } else {
                            dataText += "," + data.get(i);
                        }

                    }
                    if (ispeech != null) {

                        ispeech.Results(dataText);
                    }

                    if (isDebug) {
                        // Only the best alternative, at index 0, is shown in the debug toast. The
                        // listener gets all of them.
                        showToastMessage("[speech recognition got text]: " + data.get(0));
                    }
                }

            });
            // This log runs right away, before the posted runnable builds the joined text.
            Log.d("[speech recognition]", "onResults:" + data.get(0));

        }

    }

    /**
     * <p>
     * Partial result.
     * </p>
     */
    public void onPartialResults(Bundle partialResults) {
        final ArrayList<String> data = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        if (!data.isEmpty()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    int size = data.size();
                    String dataText = "";

                    for (int i = 0; i < size; i++) {
                        if (i == 0) {
                            dataText += data.get(i);
                        } else {
                            dataText += "," + data.get(i);
                        }

                    }
                    if (ispeech != null) {
                        // The text is built the same way as in onResults, for example ["turn",
                        // "tern"] becomes "turn,tern".
                        ispeech.PartialResults(dataText);
                    }

                    if (isDebug) {
                        showToastMessage("[speech recognition got text]: "
                                + data.get(0));
                    }
                }

            });
            Log.d("[speech recognition]", "onResults:" + data.get(0));

        }

        // This toast is shown on every partial callback, even when the list is empty.
        if (isDebug) {
            showToastMessage("[speech recognition]: onPartialResults");
        }

        Log.d("[speech recognition]", "onPartialResults");
    }

    /**
     * <p>
     * onEvent stage.
     * </p>
     */
    public void onEvent(int eventType, Bundle params) {
        if (isDebug) {
            showToastMessage("[speech recognition]: onEvent");
        }

        Log.d("[speech recognition]", "onEvent");

    }

    /**
     * <p>
     * show message Or Toast.(shortage name of toast)
     * </p>
     */
    void showToastMessage(String message) {
        // A Toast must be shown on the UI thread, so callers post through runOnUiThread or run in
        // a main-thread callback.
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks the dynamically-controlled permissions. Permissions are requested and false is
     * returned only for a missing permission for which a rationale should be shown.
     */
    private boolean checkPermision() {
        // Runtime permissions only apply from Android M on.
        if (!PermissionController.isMNC()) {
            // Below Android M there are no runtime permissions, so every public entry point goes
            // ahead without any check.
            return true;
        }

        // A missing permission blocks only when the system also says a rationale should be shown.
        // If it is missing without a rationale, this check is passed and the next permission is
        // tested. The first blocking permission requests the whole PERMISSIONS_SPEECH_RECOGNIZER
        // array once and returns false, so at most one request is made per call.
        if (getActivity().checkSelfPermission(Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED
                && getActivity().shouldShowRequestPermissionRationale(Manifest.permission.INTERNET)) {
            Log.i(TAG, "Displaying Text To Speech permission rationale to provide additional context.");
            Toast.makeText(getActivity(),"Internet permission is needed to use Text TO Speech.", Toast.LENGTH_SHORT).show();
            requestPermissions(PERMISSIONS_SPEECH_RECOGNIZER,REQUEST_SPEECH_RECOGNIZER);
            return false;
        }

        if (getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                && getActivity().shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.i(TAG, "Displaying READ_EXTERNAL_STORAGE permission rationale to provide additional context.");
            Toast.makeText(getActivity(),"READ_EXTERNAL_STORAGE permission is needed to use Text TO Speech.", Toast.LENGTH_SHORT).show();
            requestPermissions(PERMISSIONS_SPEECH_RECOGNIZER,REQUEST_SPEECH_RECOGNIZER);
            return false;
        }

        if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED
                && getActivity().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_NETWORK_STATE)) {
            Log.i(TAG, "Displaying ACCESS_NETWORK_STATE permission rationale to provide additional context.");
            Toast.makeText(getActivity(),"ACCESS_NETWORK_STATE permission is needed to use Text TO Speech.", Toast.LENGTH_SHORT).show();
            requestPermissions(PERMISSIONS_SPEECH_RECOGNIZER,REQUEST_SPEECH_RECOGNIZER);
            return false;
        }

        if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                && getActivity().shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.i(TAG, "Displaying WRITE_EXTERNAL_STORAGE permission rationale to provide additional context.");
            Toast.makeText(getActivity(),"WRITE_EXTERNAL_STORAGE permission is needed to use Text TO Speech.", Toast.LENGTH_SHORT).show();
            requestPermissions(PERMISSIONS_SPEECH_RECOGNIZER,REQUEST_SPEECH_RECOGNIZER);
            return false;
        }

        // The microphone is asked for on first use too, with the rationale only when one is due.
        if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                Log.i(TAG, "Displaying RECORD_AUDIO permission rationale to provide additional context.");
                Toast.makeText(getActivity(),"RECORD_AUDIO permission is needed to use Text TO Speech.", Toast.LENGTH_SHORT).show();
            }
            requestPermissions(PERMISSIONS_SPEECH_RECOGNIZER,REQUEST_SPEECH_RECOGNIZER);
            return false;
        }

        return true;
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_SPEECH_RECOGNIZER) {
            Log.i(TAG, "Received response for Camera Flashlight permission request.");

            // An interrupted request delivers empty results; the microphone's result decides.
            int audio = Arrays.asList(permissions).indexOf(Manifest.permission.RECORD_AUDIO);
            if (audio >= 0 && grantResults.length > audio && grantResults[audio] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Speech Recognizer permission has now been granted.");
                Toast.makeText(getActivity(),"Speech Recognizer Permission has been granted.", Toast.LENGTH_SHORT).show();
            } else {
                Log.i(TAG, "Speech Recognizer permission was NOT granted.");
                // Permission request was denied.
                Toast.makeText(getActivity(),"Speech Recognizer Permissions were not granted.", Toast.LENGTH_SHORT).show();
            }

        } else {
            // Request codes other than REQUEST_SPEECH_RECOGNIZER are left to the base Fragment.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


}
