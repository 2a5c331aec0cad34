/*
 * Connects Android's TextToSpeech engine to a Unity game: Unity calls methods on the singleton,
 * and results return through UnityPlayer.UnitySendMessage to a named game object and method.
 * InitializeWithSettings, Speak and SpeakWithCallback shut down the held engine and build a new
 * one. SynthesizeToFile does the same once its path check passes. The stored language, voice,
 * engine name, speed, pitch and volume are applied in the new engine's OnInitListener before text
 * is spoken or written. Query and setter methods use the engine in the static textToSpeech field
 * and return false, null or "" while it is null. setContext must run before any engine is built.
 */
package com.lannonor.texttospeech;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Holds settings in fields so that each freshly built engine can be configured the same way inside
 * its onInit callback.
 */
public class TTS {
    /**
     * Set to true when Speak or SpeakWithCallback queue text and by onStart; cleared by onDone and
     * onError of utteranceProgressListener.
     */
    private static boolean isSpeaking;
    /**
     * Counter for speech utterance ids, starting at 0, so the first spoken utterance gets id 1.
     */
    private static long utteranceId;
    /**
     * Assigned by the constructor, so the most recently constructed TTS becomes the one instance()
     * returns.
     */
    private static TTS instance;
    private Context context;

    /**
     * Static and replaced on every speak or synthesize call, so all instances share whichever
     * engine was built last.
     */
    private static TextToSpeech textToSpeech;
    private String textToSpeak = "hello";
    /**
     * Language the engine had just before the last SetLanguage or SetLanguageFromCustomLocale
     * call; used as the fallback when languageToSet is unavailable.
     */
    private Locale previousLanguage;
    /**
     * Null means the engine's default language is used. ReturnLocaleFromString returns null for
     * unknown names, so an unknown name also leads to the default.
     */
    private Locale languageToSet;
    private Voice voiceToSet;
    private String utteranceGameObject;
    /**
     * The string "null" and the empty string both mean no listener, and the checks in the progress
     * listeners skip sending for either.
     */
    private String onUtteranceStartedListener = "null";
    private String onUtteranceErrorListener = "null";
    private String onUtteranceDoneListener = "null";
    private String onInitializationCompleteListener = "null";
    /**
     * Sent as the callback payload: empty after a successful init, failure text otherwise.
     */
    String Error = "";

    /**
     * Engine package passed to each new TextToSpeech; filled with the default engine name after
     * the first successful init if still empty.
     */
    public String engineToSet = "";
    public float Speed = 1f;
    public float Pitch = 1f;
    /**
     * Passed as KEY_PARAM_VOLUME; each speak call copies it into a final local at call time.
     */
    public String volume = "1";
    /**
     * Callback target for InitializeWithSettings, SpeakWithCallback and SynthesizeToFile; the
     * onInit code reads these fields when it runs, not when the call is made.
     */
    private String _callback;
    private String _gameObject;

    /**
     * Registers this object as the singleton; the context stays unset until setContext.
     */
    public TTS() {
        instance = this;
        onUtteranceStartedListener = "null";
        onUtteranceErrorListener = "null";
        onUtteranceDoneListener = "null";

    }


    /**
     * Maps the names used by the Unity side to locales. SPANISH is built from the codes "spa" and
     * "es"; SYSTEM_DEFAULT asks the current engine; any other name gives null.
     */
    private Locale ReturnLocaleFromString(String languageString) {
        switch (languageString) {
            case "CHINESE":
                return Locale.CHINESE;
            case "ENGLISH_US":
                return Locale.US;
            case "ENGLISH_UK":
                return Locale.UK;
            case "JAPANESE":
                return Locale.JAPANESE;
            case "KOREAN":
                return Locale.KOREAN;
            case "FRENCH":
                return Locale.FRENCH;
            case "ITALIAN":
                return Locale.ITALIAN;
            case "GERMAN":
                return Locale.GERMAN;
            case "SPANISH":
                return new Locale("spa", "es");
            case "SYSTEM_DEFAULT":
                return textToSpeech.getDefaultLanguage();
            default:
                return null;
        }
    }

    /**
     * Lazily creates the singleton on first use.
     */
    public static TTS instance() {
        if(instance == null ) {
            instance = new TTS() ;
        }
        return instance;

    }

    /**
     * Returns "" until a successful init fills engineToSet or SetTTSEngineByName picks an engine.
     */
    public String GetCurrentlySelectedEngine(){
        return  engineToSet;
    }

    public String GetDefaultEngine(){
        if (textToSpeech == null)
            return  "TTS ENGINE NOT INITIALIZED";
        return textToSpeech.getDefaultEngine();
    }
    /**
     * Returns a String[] of engine package names in getEngines order, typed as Object; null while
     * no engine exists.
     */
    public Object GetInstalledEngines(){
        if(textToSpeech == null)
        return null;
        List<TextToSpeech.EngineInfo> engines = textToSpeech.getEngines();
        String[] enginesArray = new String[engines.size()];

        int i = 0;
        for (TextToSpeech.EngineInfo engine : engines ) {
            enginesArray[i] = engine.name;
            i++;
        }

        return enginesArray;
    }
    /**
     * Returns null both when no engine exists and when the engine reports no voices; name order
     * follows the set's iteration.
     */
    public String[] GetVoices(){
        if (textToSpeech == null)
            return null;
        Set<Voice> voices = textToSpeech.getVoices();
        String[] voiceNames = null;
        if(voices != null && voices.size() != 0) {
            voiceNames = new String[voices.size()];

            int k = 0;
            for(Voice voice : voices){
                voiceNames[k] = voice.getName();
                k++;
            }

        }
        return voiceNames;
    }
    /**
     * Speaks text under the utterance id "Initializing" with initProgressListener, so the init
     * listener hears "true" or "false" when that utterance ends. Separately, _callback receives
     * Error as soon as the engine finishes its own init.
     */
    public void InitializeWithSettings(String text, String callbackGO, String callbackFunction)
    {
        textToSpeak = text;

        final String volumeValue = volume;
        _gameObject = callbackGO;
        _callback = callbackFunction;

        if (textToSpeech != null)
            textToSpeech.shutdown();
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener()
        {
            @Override
            public void onInit(int status)
            {
                if (status == TextToSpeech.SUCCESS)
                {
                    Error = "";
                    // New engine picks its language: the default if none was requested, else
                    // previousLanguage when the requested locale is missing on this engine, else
                    // the requested locale.
                    if (languageToSet == null)
                        textToSpeech.setLanguage(textToSpeech.getDefaultLanguage());
                    else if (! IsLanguageAvailable(languageToSet))
                        textToSpeech.setLanguage(previousLanguage);
                    else if(IsLanguageAvailable(languageToSet))
                        textToSpeech.setLanguage(languageToSet);


                    // Reapplies the last voice SetVoice accepted, since the new engine starts
                    // without it.
                    if (voiceToSet != null)
                        textToSpeech.setVoice(voiceToSet);



                    // Attached before speak so events for the "Initializing" utterance go to
                    // initProgressListener and not to the speech listener.
                    textToSpeech.setOnUtteranceProgressListener(initProgressListener);

                    HashMap<String, String> params = new HashMap<>();
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "Initializing");
                    params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, volumeValue );
                    // Speed and Pitch are read when onInit runs, while volume was captured when
                    // the method was called.
                    textToSpeech.setSpeechRate(Speed);
                    textToSpeech.setPitch(Pitch);
                    textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, params);

                    // Records the default engine so later engines are built with the same one and
                    // GetCurrentlySelectedEngine returns a name.
                    if ("".equals(engineToSet))
                        engineToSet = GetDefaultEngine();
                }
                else
                {
                    Error ="TTS Initialization failed!";
                }
                // This is sent after both success and failure. Error is empty after a success and
                // holds the failure text after a failure.
                UnityPlayer.UnitySendMessage(_gameObject, _callback, Error);
            }
        },engineToSet);

    }

    /**
     * Builds the locale from raw codes. Any result other than missing data or not supported counts
     * as available, including LANG_COUNTRY_AVAILABLE and LANG_COUNTRY_VAR_AVAILABLE.
     */
    public boolean IsCustomLanguageAvailable (String language, String country)
    {
        if (textToSpeech == null)
            return false;
        int result = textToSpeech.isLanguageAvailable(new Locale(language, country));
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
            return false;
        else
            return true;

    }

    /**
     * Matches a lower-cased, trimmed engine package name containing "com.google.android".
     */
    public boolean IsGoogleTTSInstalled ()
    {
        if (textToSpeech == null)
            return false;

        List<TextToSpeech.EngineInfo> engines = textToSpeech.getEngines();
        for(TextToSpeech.EngineInfo engine : engines)
            if(engine.name.toLowerCase().trim().contains("com.google.android"))
                return true;

        return false;
    }
    /**
     * Same rule as IsCustomLanguageAvailable, but the locale comes from ReturnLocaleFromString's
     * name table.
     */
    public boolean IsLanguageAvailable(String language)
    {
        if (textToSpeech == null)
            return false;
        int result = textToSpeech.isLanguageAvailable(ReturnLocaleFromString(language));
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
            return false;
        else
            return true;

    }

    /**
     * Returns the flag kept by this class, not the engine's own isSpeaking().
     */
    public boolean IsSpeaking()
    {
        if (textToSpeech == null)
        {
            Log.d("toUnity","TextToSpeech object is null");
            return false;
        }
        else
            return isSpeaking;
    }

    /**
     * Shares utteranceGameObject with RegisterUtteranceListeners, so whichever was called last
     * sets the target object for both kinds of message.
     */
    public void RegisterInitializationCompleteListener(String gameObject, String initListener)
    {
        utteranceGameObject = gameObject;
        onInitializationCompleteListener = initListener;
    }

    public void RegisterUtteranceListeners (String gameObject, String utteranceStartedListener, String utteranceErrorListener, String utteranceDoneListener)
    {
        onUtteranceStartedListener = utteranceStartedListener;
        onUtteranceErrorListener = utteranceErrorListener;
        onUtteranceDoneListener = utteranceDoneListener;

        utteranceGameObject = gameObject;


    }

    /**
     * Clears the stored voice so the next engine uses only the language setting.
     */
    public void SetDefaultVoice()
    {
        voiceToSet = null;
    }

    /**
     * Applies the language to the current engine at once and stores it for later engines. Example:
     * "FRENCH" on an engine without French data returns "LANG_MISSING_DATA", and the next onInit
     * falls back to previousLanguage. Returns "" with no engine or for an unmapped result.
     */
    public String SetLanguage (String language)
    {
        if (textToSpeech == null)
            return "";

        // Captured before the change so it can serve as the fallback described above.
        previousLanguage = textToSpeech.getLanguage() ;
        languageToSet = ReturnLocaleFromString(language);
        int result =  textToSpeech.setLanguage(languageToSet);
        if (result == TextToSpeech.LANG_AVAILABLE)
            return "LANG_AVAILABLE";
        if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE)
            return "LANG_COUNTRY_AVAILABLE";
        if (result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
            return "LANG_COUNTRY_VAR_AVAILABLE";
        if (result == TextToSpeech.LANG_MISSING_DATA)
            return "LANG_MISSING_DATA";
        if (result == TextToSpeech.LANG_NOT_SUPPORTED)
            return "LANG_NOT_SUPPORTED";

        return "";

    }

    /**
     * Same as SetLanguage, but the locale is built directly from the given language and country
     * codes.
     */
    public String SetLanguageFromCustomLocale (String language, String country)
    {
        if (textToSpeech == null)
            return "";

        previousLanguage = textToSpeech.getLanguage() ;
        languageToSet = new Locale(language, country);
        int result =  textToSpeech.setLanguage(languageToSet);
        if (result == TextToSpeech.LANG_AVAILABLE)
            return "LANG_AVAILABLE";
        if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE)
            return "LANG_COUNTRY_AVAILABLE";
        if (result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
            return "LANG_COUNTRY_VAR_AVAILABLE";
        if (result == TextToSpeech.LANG_MISSING_DATA)
            return "LANG_MISSING_DATA";
        if (result == TextToSpeech.LANG_NOT_SUPPORTED)
            return "LANG_NOT_SUPPORTED";

        return "";

    }

    /**
     * Only stores the matched name; it takes effect when the next engine is built. With
     * isFromUnity true the hint is ignored. Example: hint " Google " becomes "google" and matches
     * "com.google.android.tts"; the first match in getEngines order wins.
     */
    public boolean SetTTSEngineByName(String ttsNameHint, boolean isFromUnity) {

        if (textToSpeech == null)
            return false;

        String _ttsNameHint = ttsNameHint;

        if (isFromUnity)
            _ttsNameHint = "com.google.android";

        _ttsNameHint = _ttsNameHint.toLowerCase().trim();
        List<TextToSpeech.EngineInfo> engines = textToSpeech.getEngines();
        for(TextToSpeech.EngineInfo engine : engines)
        {
            if(engine.name.toLowerCase().trim().contains(_ttsNameHint))
            {
                engineToSet = engine.name;
                return true;
            }

        }

        return false;
    }

    /**
     * Needs an exact voice name. The voice is stored for later engines only if the current engine
     * accepted it, so a rejected voice is not reapplied.
     */
    public boolean SetVoice(String voiceName) {
        if (textToSpeech == null)
            return false;

        if (voiceName == null || voiceName.isEmpty())
            return false;

        Set<Voice> voiceSet = textToSpeech.getVoices();
        Voice voiceSelected = null;

        if (voiceSet == null)
            return false;

        for (Voice voice: voiceSet)
            if (voice.getName().equals(voiceName)) {
                voiceSelected = voice;
                break;

            }

        if (voiceSelected == null)
            return false;

        if (textToSpeech.setVoice(voiceSelected) == TextToSpeech.SUCCESS){
            voiceToSet = voiceSelected;
            return true;
        }
        else
            return false;

    }

    /**
     * Speaks with the speech listener and sends no init callback; on init failure it only sets
     * Error.
     */
    public void Speak(String text)
    {
        textToSpeak = text;

        final String volumeValue = volume;
        if (textToSpeech != null)
            textToSpeech.shutdown();
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener()
        {
            @Override
            public void onInit(int status)
            {
                if (status == TextToSpeech.SUCCESS)
                {

                    if (languageToSet == null)
                        textToSpeech.setLanguage(textToSpeech.getDefaultLanguage());
                    else if (! IsLanguageAvailable(languageToSet))
                        textToSpeech.setLanguage(previousLanguage);
                    else if(IsLanguageAvailable(languageToSet))
                        textToSpeech.setLanguage(languageToSet);


                    if (voiceToSet != null)
                        textToSpeech.setVoice(voiceToSet);

                    // Resetting to 0 before the increment keeps ids from overflowing: after
                    // Long.MAX_VALUE the next id is 1.
                    if (utteranceId == Long.MAX_VALUE)
                        utteranceId = 0;

                    utteranceId++;

                    // Set before speak so IsSpeaking reads true even before onStart arrives.
                    isSpeaking = true;

                    textToSpeech.setOnUtteranceProgressListener(utteranceProgressListener);
                    HashMap<String, String> params = new HashMap<>();
                    // The id travels as a decimal string and comes back unchanged in the listener
                    // messages to Unity.
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId + "");
                    params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, volumeValue );
                    textToSpeech.setSpeechRate(Speed);
                    textToSpeech.setPitch(Pitch);
                    textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, params);

                    if ("".equals(engineToSet))
                        engineToSet = GetDefaultEngine();

                }
                else
                {
                    Error = "TTS Initialization failed!";
                }

            }
        },engineToSet);

    }

    /**
     * Like Speak, but it resets Error on success and sends Error to the callback once the engine
     * finishes init, not when speech ends.
     */
    public void SpeakWithCallback(String text, String callbackGO, String callbackFunction)
    {
        textToSpeak = text;

        final String volumeValue = volume;
        _gameObject = callbackGO;
        _callback = callbackFunction;

        if (textToSpeech != null)
            textToSpeech.shutdown();
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener()
        {
            @Override
            public void onInit(int status)
            {
                if (status == TextToSpeech.SUCCESS)
                {
                    Error = "";

                    if (languageToSet == null)
                        textToSpeech.setLanguage(textToSpeech.getDefaultLanguage());
                    else if (! IsLanguageAvailable(languageToSet))
                        textToSpeech.setLanguage(previousLanguage);
                    else if(IsLanguageAvailable(languageToSet))
                        textToSpeech.setLanguage(languageToSet);


                    if (voiceToSet != null)
                        textToSpeech.setVoice(voiceToSet);

                    if (utteranceId == Long.MAX_VALUE)
                        utteranceId = 0;

                    utteranceId++;

                    isSpeaking = true;

                    textToSpeech.setOnUtteranceProgressListener(utteranceProgressListener);
                    HashMap<String, String> params = new HashMap<>();
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId + "");
                    params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, volumeValue );
                    textToSpeech.setSpeechRate(Speed);
                    textToSpeech.setPitch(Pitch);
                    textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, params);

                    if ("".equals(engineToSet))
                        engineToSet = GetDefaultEngine();
                }
                else
                {
                    Error = "TTS Initialization failed!";

                }
                UnityPlayer.UnitySendMessage(_gameObject, _callback, Error);

            }
        },engineToSet);

    }

    /**
     * Calls onDone by hand with the current id, so isSpeaking is cleared and the done listener is
     * told, whatever the engine reports after stop().
     */
    public void StopSpeech()
    {
        if (textToSpeech != null)
        {
            textToSpeech.stop();
            if (utteranceProgressListener != null) {
                utteranceProgressListener.onDone(utteranceId+"");
            }

        }
    }

    /**
     * With a null or empty path it sends "false" at once and leaves the current engine untouched.
     * "true" means synthesizeToFile returned SUCCESS for the request, not that the file is
     * finished.
     */
    public void SynthesizeToFile(String text, final String path, String callbackGO, String callbackFunction)
    {
        _gameObject = callbackGO;
        _callback = callbackFunction;

        if (path == null || path.isEmpty())
        {
            UnityPlayer.UnitySendMessage(_gameObject, _callback, "false");
            return;
        }
        textToSpeak = text;
        final String volumeValue = volume;

        if (textToSpeech != null)
            textToSpeech.shutdown();
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener()
        {
            @Override
            public void onInit(int status)
            {
                if (status == TextToSpeech.SUCCESS)
                {
                    if (languageToSet == null)
                        textToSpeech.setLanguage(textToSpeech.getDefaultLanguage());
                    else if (! IsLanguageAvailable(languageToSet))
                        textToSpeech.setLanguage(previousLanguage);
                    else if(IsLanguageAvailable(languageToSet))
                        textToSpeech.setLanguage(languageToSet);


                    if (voiceToSet != null)
                        textToSpeech.setVoice(voiceToSet);

                    HashMap<String, String> params = new HashMap<>();
                    // The counter is not incremented here; after two Speak calls the id is
                    // "2file_synthesis".
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId+"file_synthesis");
                    params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, volumeValue );
                    textToSpeech.setSpeechRate(Speed);
                    textToSpeech.setPitch(Pitch);
                    int res = textToSpeech.synthesizeToFile(textToSpeak,params, path);

                    if ("".equals(engineToSet))
                        engineToSet = GetDefaultEngine();

                    if (res == TextToSpeech.SUCCESS)
                    {
                        UnityPlayer.UnitySendMessage(_gameObject, _callback, "true");
                    }
                    else
                    {
                        UnityPlayer.UnitySendMessage(_gameObject, _callback, "false");

                    }
                }
                else
                {
                    UnityPlayer.UnitySendMessage(_gameObject, _callback, "false");

                }
            }

        },engineToSet);

    }

    /**
     * Forwards engine events to Unity with the engine's utterance id; the parameter hides the
     * static counter of the same name.
     */
    UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            isSpeaking = true;
            if (!"null".equals(onUtteranceStartedListener) && !"".equals(onUtteranceStartedListener))
            {
                UnityPlayer.UnitySendMessage(utteranceGameObject, onUtteranceStartedListener, utteranceId);
            }


        }

        @Override
        public void onDone(String utteranceId) {
            isSpeaking = false;
            if (!"null".equals(onUtteranceDoneListener) && !"".equals(onUtteranceDoneListener))
            {
                UnityPlayer.UnitySendMessage(utteranceGameObject, onUtteranceDoneListener, utteranceId);
            }


        }

        @Override
        public void onError(String utteranceId) {
            isSpeaking = false;
            if (!"null".equals(onUtteranceErrorListener) && !"".equals(onUtteranceErrorListener))
            {
                UnityPlayer.UnitySendMessage(utteranceGameObject, onUtteranceErrorListener, utteranceId);
            }

        }
    };

    /**
     * Used only for the "Initializing" utterance: completion sends "true" and an error sends
     * "false" to the init listener; start is ignored.
     */
    UtteranceProgressListener initProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {

        }

        @Override
        public void onDone(String utteranceId) {
            if (!"null".equals(onInitializationCompleteListener) && !"".equals(onInitializationCompleteListener))
            {
                UnityPlayer.UnitySendMessage(utteranceGameObject, onInitializationCompleteListener, "true");
            }
        }

        @Override
        public void onError(String utteranceId) {
            if (!"null".equals(onInitializationCompleteListener) && !"".equals(onInitializationCompleteListener))
            {
                UnityPlayer.UnitySendMessage(utteranceGameObject, onInitializationCompleteListener, "false");
            }
        }
    };
    /**
     * Must be called before any engine is built, since every new TextToSpeech is created with this
     * context.
     */
    public void setContext(Context activityContext)
    {
        context = activityContext;
    }
    /**
     * Shows a long toast using the stored context.
     */
    public void showMessage(String message)
    {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
    /**
     * Locale overload used inside onInit; it applies the same availability rule as the string
     * overloads.
     */
    private boolean IsLanguageAvailable(Locale languageToCheck)
    {

        if (textToSpeech == null)
            return false;

        int result = textToSpeech.isLanguageAvailable(languageToCheck);

        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
            return false;
        else
            return true;
    }



}
