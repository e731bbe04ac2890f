package com.lorvimex.androidplugin.tts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import com.lorvimex.androidplugin.utils.AudioManagerController;
import com.lorvimex.androidplugin.utils.PermissionController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * The Class TextToSpeechController.
 */
@SuppressLint("NewApi")
public class TextToSpeechController extends Fragment implements TextToSpeech.OnInitListener {

    /**
     * TAG to be used when debugging.
     */
    protected static final String TAG = "TextToSpeechController";

    /**
     * The Constant REQUEST_TEXT_TO_SPEECH is used to identify the request
     * for TTS permissions.
     */
    private static final int REQUEST_TEXT_TO_SPEECH = 7723;

    /**
     * The permissions requested for text to speech.
     */
    private static String[] PERMISSIONS_TEXT_TO_SPEECH = {
            Manifest.permission.INTERNET,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * The tts instance.
     */
    private TextToSpeech tts;

    /**
     * The host activity instance.
     */
    private Activity activity;

    /**
     * The audio manager controller.
     */
    private AudioManagerController audioManagerController;

    /**
     * The ttsCallback instance.
     */
    private TTSCallback ttsCallback;

    /**
     * The check Voice Data Code, used when checking TTS data.
     */
    private int MY_DATA_CHECK_CODE = 0x00000;

    /**
     * The string to speak.
     */
    private String whatToSay;

    /**
     * The has init boolean stores whether the TTS engine initialized successfully.
     */
    private boolean hasInit = false;

    /**
     * The locales collected from the available system locales.
     */
    private List<Locale> localeList = new ArrayList<Locale>();

    /**
     * The comma separated string of available locale countries.
     */
    private String localeCountry = null;

    /**
     * The broadcast receiver that listens to tts related events.
     */
    BroadcastReceiver ttsBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // intent.getAction() is dereferenced directly; a broadcast with no action would throw
            // here.
            if (intent.getAction().equals(
                    TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED)) {
                getTTSInstance();
            }
        }

    };

    /**
     * The utterance progress listener is used to listen for when TTS has done speaking.
     */
    UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {

        @Override
        public void onStart(String utteranceId) {
            if (ttsCallback != null) {
                ttsCallback.onStartSpeech(utteranceId);
            }
            Log.d(TAG,
                    "onStart ( utteranceId :" + utteranceId + " ) ");

        }

        @Override
        public void onError(String utteranceId) {
            if (ttsCallback != null) {
                ttsCallback.onErrorSpeech(utteranceId);
            }
            Log.d(TAG, "onError ( utteranceId :" + utteranceId + " ) ");
        }

        @Override
        public void onDone(String utteranceId) {
            if (ttsCallback != null) {
                ttsCallback.onDoneSpeech(utteranceId);
            }
            Log.d(TAG, "onDone ( utteranceId :" + utteranceId + " ) ");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityInstance();
        Log.e(TAG, " onCreate");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reset before the data check so that a re-created fragment reports no locales until the
        // new engine calls onInit.
        hasInit = false;
        getActivityInstance();
        // The audio controller is created only here, so speak and the volume methods skip volume
        // handling if called before the host activity is created.
        audioManagerController = new AudioManagerController(activity);
        registerBroadcastEvent();
        checkTTSData();

        Log.e(TAG,
                " onActivityCreated");
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver registered in onActivityCreated goes with the fragment.
        unregisterBroadcastEvent();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Check tts data to determine availability.
     */
    public void checkTTSData() {
        // Requires both the permission gate and a resolvable install-data activity. If either
        // fails, no check intent is sent, tts stays null, and speak, setPitch, setLocale and the
        // rest silently do nothing.
        if (checkPermision() && checkTTSActivity()) {
            Log.e(TAG,
                    " checking TTSData...");
            Intent checkTTSIntent = new Intent();
            checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            startActivityForResult(
                    checkTTSIntent, MY_DATA_CHECK_CODE);
        }
    }

    /**
     * Check whether the activity which should be started for this intent is available or not. If no,
     * then means platform do not support TTS.
     */
    public boolean checkTTSActivity(){
        // MATCH_DEFAULT_ONLY limits the lookup to activities that accept CATEGORY_DEFAULT, which
        // is the set startActivity can launch for this intent.
        if(checkPermision()) {
            getActivityInstance();
            PackageManager packageManager = activity.getPackageManager();
            Intent installData = new Intent();
            installData.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            ResolveInfo resolveInfo = packageManager.resolveActivity(
                    installData,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (null == resolveInfo) {
                Log.e(TAG,
                        " Not able to find the activity which should be started for this intent ");
                return false;
            } else {
                Log.e(TAG,
                        " able to find the activity which should be started for this intent ");
                return true;
            }
        }
        return false;
    }

    /**
     * Register the TTS Broadcast event.
     */
    public void registerBroadcastEvent() {
        if (checkPermision()) {
            // The filter names the broadcast that an engine sends once its voice data is installed,
            // ACTION_TTS_DATA_INSTALLED, which onReceive acts on to make the engine.
            getActivity().registerReceiver(ttsBroadcastReceiver,
                    new IntentFilter(
                            TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED));
        }
    }

    /**
     * Unregister the TTS broadcast event.
     */
    public void unregisterBroadcastEvent() {
        // Unregistering a receiver that was never registered, for example because the gate failed
        // during registration, throws IllegalArgumentException.
        if (checkPermision()) {
            getActivity().unregisterReceiver(ttsBroadcastReceiver);
        }
    }

    /**
     * Gets the TTS instance.
     */
    private void getTTSInstance() {
        // Idempotent: a second call while an engine exists keeps the old one, so the listener is
        // attached exactly once per engine. After Shutdown, tts is null and a new engine can be
        // made.
        if (tts == null) {
            tts = new TextToSpeech(getActivity(), this);
            tts.setOnUtteranceProgressListener(utteranceProgressListener);
        }
    }

    /**
     * Gets the activity instance.
     */
    private void getActivityInstance() {
        if (activity == null) {
            activity = getActivity();
        }
    }

    /**
     * Sets the TTS callback listener.
     *
     * @param textToSpeechCallbackListener the callback listener
     */
    public void setTextToSpeechCallbackListener(TTSCallback textToSpeechCallbackListener) {
        // When the permission gate fails, the listener is dropped, and every later callback
        // becomes a no-op.
        if (checkPermision()) {
            this.ttsCallback = textToSpeechCallbackListener;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e(TAG,
                " onActivityResult");
        // MY_DATA_CHECK_CODE is 0, so any other result routed to this fragment with request code 0
        // is also taken as the voice data check.
        if (requestCode == MY_DATA_CHECK_CODE) {
            Log.e(TAG,
                    " onActivityResult MY_DATA_CHECK_CODE");
            // Any result other than CHECK_VOICE_DATA_PASS, including a cancelled check, opens the
            // install screen. The engine is not created here in that case, only after a later
            // broadcast or a fresh check.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // success, create the TTS instance
                Log.e(TAG,
                        " onActivityResult CHECK_VOICE_DATA_PASS");
                Log.e(TAG,
                        " data is installed");
                getTTSInstance();
            } else {
                // missing data, install it
                Log.e(TAG,
                        " missing data, install it");
                Intent installIntent = new Intent();
                installIntent
                        .setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        }

    }

    /**
     * Initialize TTS.
     *
     * @param status the status
     */
    @Override
    public void onInit(int status) {

        // hasInit is never reset on failure or on Shutdown, only in onActivityCreated.
        // getAvailableLocale keys off this flag, not off tts being non-null.
        if (status == TextToSpeech.SUCCESS) {
            hasInit = true;
            if (ttsCallback != null) {
                // Init reports 1 for success and 0 for failure; callers compare against these
                // integers rather than TextToSpeech constants.
                ttsCallback.Init(1);
            }
            Log.e(TAG,
                    "initialized successfully");

        } else {
            if (ttsCallback != null) {
                ttsCallback.Init(0);
            }
            Log.e(TAG,
                    "Initilization Failed!");
        }

    }

    /**
     * Speak out TTS message.
     *
     * @param message    the message
     * @param utteranceId the utterance id
     */
    public void speak(String message, String utteranceId) {
        if (checkPermision()) {
            if (audioManagerController != null) {
                // Re-applies the current music volume when it is non-zero, and otherwise raises it
                // to musicMaxVol, so a muted stream is forced to full volume before each
                // utterance.
                if (audioManagerController.getCurrentMusicVolume() > 0) {
                    audioManagerController.setMusicStreamVolume(audioManagerController
                            .getCurrentMusicVolume());
                } else {
                    audioManagerController
                            .setMusicStreamVolume(audioManagerController.musicMaxVol);
                }
            }
            // whatToSay is stored even when tts is null and nothing is spoken.
            whatToSay = message;
            if (tts == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Bundle bundle = new Bundle();
                // On API 21+ the bundle's utterance id is an empty string, and the id that
                // progress callbacks report is the utteranceId argument passed to speak. On older
                // APIs the id travels only in the params map.
                bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");

                // QUEUE_FLUSH drops anything still queued or speaking, so each call replaces the
                // previous utterance.
                tts.speak(message, TextToSpeech.QUEUE_FLUSH, bundle, utteranceId);
            } else {
                // Use legacy implementation
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                        utteranceId);
                tts.speak(message, TextToSpeech.QUEUE_FLUSH, params);
            }
        }
    }

    /**
     * Destory TTS instance.
     */
    public void Shutdown() {
        if (checkPermision()) {
            if (tts != null) {
                // stop comes before shutdown so that pending speech is cut off, and tts is nulled
                // so that getTTSInstance can build a fresh engine.
                tts.stop();
                tts.shutdown();
                tts = null;
            }
        }
    }

    /**
     * Checks if tts is speaking.
     *
     * @return true, if tts is speaking
     */
    public boolean isSpeaking() {
        if (checkPermision()) {
            if (tts != null) {
                return tts.isSpeaking();
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Sets the pitch.
     *
     * @param pitch the new pitch
     */
    public void setPitch(float pitch) {
        if (checkPermision()) {
            if (tts != null) {
                // Values above 2 clamp to 2. Negative values become 0.1, but exactly 0 passes
                // through unchanged. For example, -3 gives 0.1, 0 gives 0, and 5 gives 2.
                if (pitch > 2f) {
                    pitch = 2f;
                }
                if (pitch < 0f) {
                    pitch = 0.1f;
                }
                tts.setPitch(pitch);
                Log.d(TAG, "setPitch ( pitch :" + pitch
                        + " ) ");
            }
        }
    }

    /**
     * Sets the speech rate.
     *
     * @param speechRate the new speech rate
     */
    public void setSpeechRate(float speechRate) {
        if (checkPermision()) {
            if (tts != null) {
                // Same clamping as setPitch: above 2 becomes 2, below 0 becomes 0.1, and 0 itself
                // is kept.
                if (speechRate > 2f) {
                    speechRate = 2f;
                }
                if (speechRate < 0f) {
                    speechRate = 0.1f;
                }
                tts.setSpeechRate(speechRate);
                Log.d(TAG,
                        "setSpeechRate ( speechRate :" + speechRate
                                + " ) ");
            }
        }
    }

    /**
     * Gets the available locale.
     */
    public void getAvailableLocale() {
        if (checkPermision()) {
            if (hasInit) {
                // The result is cached after the first successful build. Once localeCountry is
                // set, localeList is not rebuilt, and the same string is returned on every later
                // call.
                if (localeCountry == null) {
                    Locale[] locales = Locale.getAvailableLocales();
                    localeList.clear();
                    for (Locale loc : locales) {
                        try {

                            String iso3c = loc.getISO3Country();
                            String country = loc.getCountry();
                            String displayCountry = loc.getDisplayCountry();

                            // Keeps only locales that have a country code, an ISO3 country and a
                            // display country. getISO3Country throws MissingResourceException for
                            // codes without a three-letter form, and such locales are skipped.
                            if (!"".equals(iso3c) && !"".equals(country)
                                    && !"".equals(displayCountry)) {
                                localeList.add(loc);

                                if (localeCountry == null) {

                                    // Builds a comma-joined list of two-letter country codes, such
                                    // as "US,GB,US". Duplicates are kept, because several
                                    // languages can share a country. If no locale qualifies, the
                                    // callback receives null, not an empty string.
                                    localeCountry = loc.getCountry();

                                } else {
                                    localeCountry = localeCountry + ","
                                            + loc.getCountry();
                                }

                            }
                        } catch (MissingResourceException e) {
                            continue;
                        }
                    }
                    if (ttsCallback != null) {
                        ttsCallback.onGetLocaleCountry(localeCountry);
                    }
                } else {
                    if (ttsCallback != null) {
                        ttsCallback.onGetLocaleCountry(localeCountry);
                    }
                }
            } else {
                if (ttsCallback != null) {
                    // Before onInit succeeds, the callback gets an empty string, which is distinct
                    // from the null delivered when no locale qualified.
                    ttsCallback.onGetLocaleCountry("");
                }
            }
        }
    }

    /**
     * Sets the locale by country.
     * To implement this function, it is recommended to call getAvailableLocale
     * function first to get the available locale supported by your Android
     * device.
     *
     * @param inputCountry the input country
     */
    public void setLocaleByCountry(String inputCountry) {
        if (checkPermision()) {
            if (tts != null) {
                int result = TextToSpeech.LANG_NOT_SUPPORTED;

                // Matches the first locale in localeList whose country equals the input,
                // case-sensitively. The list is empty until getAvailableLocale has run after init.
                for (int i = 0, size = localeList.size(); i < size; i++) {
                    Locale l = localeList.get(i);
                    if (l.getCountry().equals(inputCountry)) {
                        result = tts.setLanguage(l);
                        break;
                    }
                }
                // With no match, result stays LANG_NOT_SUPPORTED, so onSetLocale(0) is reported.
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    if (ttsCallback != null) {
                        ttsCallback.onSetLocale(0);
                    }
                    Log.e("TTS", "This Language is not supported");
                } else {
                    if (ttsCallback != null) {
                        ttsCallback.onSetLocale(1);
                    }
                }

            } else {
                if (ttsCallback != null) {
                    ttsCallback.onSetLocale(0);
                }
            }
        }
    }

    /**
     * Sets the locale from a fixed list of locales.
     * Calling getAvailableLocale first and then setLocaleByCountry is the
     * preferred way to pick a locale.
     *
     * @param countryCode the index of the locale in the fixed list
     */
    public void setLocale(int countryCode) {
        if (checkPermision()) {
            if (tts != null) {
                int result = 0;
                // Indexes 0 to 20 map to the fixed Locale constants below; any other value,
                // including negatives, falls back to Locale.US. Some entries name the same locale,
                // such as CHINA, PRC and SIMPLIFIED_CHINESE.
                switch (countryCode) {
                    case 0:
                        result = tts.setLanguage(Locale.US);
                        break;

                    case 1:
                        result = tts.setLanguage(Locale.UK);
                        break;

                    case 2:
                        result = tts.setLanguage(Locale.CANADA);
                        break;

                    case 3:
                        result = tts.setLanguage(Locale.CANADA_FRENCH);
                        break;

                    case 4:
                        result = tts.setLanguage(Locale.CHINA);
                        break;

                    case 5:
                        result = tts.setLanguage(Locale.CHINESE);
                        break;

                    case 6:
                        result = tts.setLanguage(Locale.ENGLISH);
                        break;

                    case 7:
                        result = tts.setLanguage(Locale.FRANCE);
                        break;

                    case 8:
                        result = tts.setLanguage(Locale.GERMAN);
                        break;

                    case 9:
                        result = tts.setLanguage(Locale.GERMANY);
                        break;

                    case 10:
                        result = tts.setLanguage(Locale.ITALIAN);
                        break;

                    case 11:
                        result = tts.setLanguage(Locale.ITALY);
                        break;

                    case 12:
                        result = tts.setLanguage(Locale.JAPAN);
                        break;

                    case 13:
                        result = tts.setLanguage(Locale.JAPANESE);
                        break;

                    case 14:
                        result = tts.setLanguage(Locale.KOREA);
                        break;

                    case 15:
                        result = tts.setLanguage(Locale.KOREAN);
                        break;

                    case 16:
                        result = tts.setLanguage(Locale.PRC);
                        break;

                    case 17:
                        result = tts.setLanguage(Locale.ROOT);
                        break;

                    case 18:
                        result = tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                        break;

                    case 19:
                        result = tts.setLanguage(Locale.TAIWAN);
                        break;

                    case 20:
                        result = tts.setLanguage(Locale.TRADITIONAL_CHINESE);
                        break;

                    default:
                        result = tts.setLanguage(Locale.US);
                        break;
                }
                // Any result other than missing data or not supported, including
                // LANG_COUNTRY_AVAILABLE, is reported as success (1).
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    if (ttsCallback != null) {
                        ttsCallback.onSetLocale(0);
                    }
                } else {
                    if (ttsCallback != null) {
                        ttsCallback.onSetLocale(1);
                    }
                }
            } else {
                if (ttsCallback != null) {
                    ttsCallback.onSetLocale(0);
                }
            }
        }
    }

    /**
     * Increases the music volume.
     */
    public void increaseMusicVolume() {
        if (checkPermision()) {
            if (audioManagerController != null) {
                audioManagerController.increaseMusicVolume();
            }
        }
    }

    /**
     * Increases the music volume by value.
     *
     * @param volumePoint the volume point to be increased
     */
    public void increaseMusicVolumeByValue(int volumePoint) {
        if (checkPermision()) {
            if (audioManagerController != null) {
                audioManagerController.increaseMusicVolumeByValue(volumePoint);
            }
        }
    }

    /**
     * Decreases the music volume.
     */
    public void decreaseMusicVolume() {
        if (checkPermision()) {
            if (audioManagerController != null) {
                audioManagerController.decreaseMusicVolume();
            }
        }
    }

    /**
     * Decreases the music volume by value.
     *
     * @param volumePoint the volume point to be decreased
     */
    public void decreaseMusicVolumeByValue(int volumePoint) {
        if (checkPermision()) {
            if (audioManagerController != null) {
                audioManagerController.decreaseMusicVolumeByValue(volumePoint);
            }
        }
    }

    /**
     * Check permissions.
     *
     * @return true, if permissions granted for TTS
     */
    private boolean checkPermision() {
        // Returns false only when a permission is denied and the platform says a rationale should
        // be shown; in that case it shows a toast and re-requests the whole set. A denied
        // permission with no rationale due falls through, so every public method still runs when
        // the user has refused with "Don't ask again" or on the first request. Below API 23 this
        // always returns true.
        if (PermissionController.isMNC()) {
            if (getActivity().checkSelfPermission(Manifest.permission.INTERNET)
                    != PackageManager.PERMISSION_GRANTED) {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
                if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.INTERNET)) {
                    Log.i(TAG, "Displaying Text To Speech permission rationale to provide additional context.");

                    // Display a toast with an explanation.
                    Toast.makeText(getActivity(), "Internet permission is needed to use Text TO Speech.",
                            Toast.LENGTH_SHORT).show();
                    // Request permission
                    getActivity().requestPermissions(PERMISSIONS_TEXT_TO_SPEECH,
                            REQUEST_TEXT_TO_SPEECH);

                    return false;
                }
            }

            if (getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
                if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Log.i(TAG, "Displaying READ_EXTERNAL_STORAGE permission rationale to provide additional context.");

                    // Display a toast with an explanation.
                    Toast.makeText(getActivity(), "READ_EXTERNAL_STORAGE permission is needed to use Text TO Speech.",
                            Toast.LENGTH_SHORT).show();
                    // Request permission
                    getActivity().requestPermissions(PERMISSIONS_TEXT_TO_SPEECH,
                            REQUEST_TEXT_TO_SPEECH);

                    return false;
                }
            }

            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
                if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_NETWORK_STATE)) {
                    Log.i(TAG, "Displaying ACCESS_NETWORK_STATE permission rationale to provide additional context.");

                    // Display a toast with an explanation.
                    Toast.makeText(getActivity(), "ACCESS_NETWORK_STATE permission is needed to use Text TO Speech.",
                            Toast.LENGTH_SHORT).show();
                    // Request permission
                    getActivity().requestPermissions(PERMISSIONS_TEXT_TO_SPEECH,
                            REQUEST_TEXT_TO_SPEECH);

                    return false;
                }
            }
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
                if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Log.i(TAG, "Displaying WRITE_EXTERNAL_STORAGE permission rationale to provide additional context.");

                    // Display a toast with an explanation.
                    Toast.makeText(getActivity(), "WRITE_EXTERNAL_STORAGE permission is needed to use Text TO Speech.",
                            Toast.LENGTH_SHORT).show();
                    // Request permission
                    getActivity().requestPermissions(PERMISSIONS_TEXT_TO_SPEECH,
                            REQUEST_TEXT_TO_SPEECH);

                    return false;
                }
            }

            if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
                if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    Log.i(TAG, "Displaying RECORD_AUDIO permission rationale to provide additional context.");

                    // Display a toast with an explanation.
                    Toast.makeText(getActivity(), "RECORD_AUDIO permission is needed to use Text TO Speech.",
                            Toast.LENGTH_SHORT).show();
                    // Request permission
                    getActivity().requestPermissions(PERMISSIONS_TEXT_TO_SPEECH,
                            REQUEST_TEXT_TO_SPEECH);

                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_TEXT_TO_SPEECH) {
            Log.i(TAG, "Received response for TTS permission request.");

            // Check if TTS permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // TTS permission has been granted
                Log.i(TAG, "Text To Speech permission has now been granted.");
                Toast.makeText(getActivity(), "Text To Speech Permission has been granted.",
                        Toast.LENGTH_SHORT).show();
            } else {
                Log.i(TAG, "Text To Speech permission was NOT granted.");
                Toast.makeText(getActivity(), "Text To Speech Permissions were not granted.",
                        Toast.LENGTH_SHORT).show();

            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
