/*
 * Robolectric tests that drive the TTS plug-in the way a Unity script would. Each test calls TTS
 * methods, then plays the device: it fires the OnInitListener captured by the latest engine shadow
 * with SUCCESS or ERROR, and idles the main looper so that posted progress callbacks run. The test
 * then checks that engine shadow and the messages the UnityPlayer stub logged under "Unity". TTS
 * keeps its engine, utterance counter and speaking flag in static fields, so they are reset before
 * every test. Because a new engine is built for each request, the helpers always act on the most
 * recent instance.
 */
package com.lannonor.texttospeech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * BoundEngineShadow lets language reads reach the shadow state; one test overrides it with
 * BindingEngineShadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BoundEngineShadow.class)
public class TTSTest {
    private Activity activity;
    private TTS tts;

    /**
     * The static reset must come before the new TTS, or an engine left over from an earlier test
     * would still answer the queries.
     */
    @Before
    public void startGame() {
        // The engine, id counter and speaking flag are static: each test starts as a fresh game.
        ReflectionHelpers.setStaticField(TTS.class, "textToSpeech", null);
        // Starting the counter at 0 makes the first utterance of a test number 1, as the
        // Started("1") assertions expect.
        ReflectionHelpers.setStaticField(TTS.class, "utteranceId", 0L);
        // Cleared so IsSpeaking assertions start from false even if an earlier test stopped
        // mid-utterance.
        ReflectionHelpers.setStaticField(TTS.class, "isSpeaking", false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        tts = new TTS();
        tts.setContext(activity);
    }

    /**
     * Each Speak builds a new TextToSpeech and shuts the previous one down, so the last instance
     * is the one the latest call made.
     */
    private static TextToSpeech engine() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    /**
     * Plays the device finishing its bind: the listener TTS handed to the constructor gets the
     * status, and queued text is spoken only from this point.
     */
    private static void engineAnswers(int status) {
        shadowOf(engine()).getOnInitListener().onInit(status);
    }

    /**
     * Utterance progress reaches Unity only after this; speakNumbersUtterancesAndReportsThem shows
     * IsSpeaking still true until the idle.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * In send order, each formatted as GameObject.Method("message") by the stub.
     */
    private static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            messages.add(item.msg);
        return messages;
    }

    /**
     * Each name becomes the package and the prefix of a service, for example com.svox.pico with
     * class com.svox.pico.Service, answering the TTS service intent in the DEFAULT category.
     */
    private void installEngines(String... names) {
        for (String name : names) {
            ComponentName service = new ComponentName(name, name + ".Service");
            IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
            filter.addCategory("android.intent.category.DEFAULT");
            shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(activity.getPackageManager()).addIntentFilterForService(service, filter);
        }
    }

    /** Any engine, answered, so that the queries have one to ask. */
    private void anEngine() {
        // Speak creates the engine that the later queries ask.
        tts.Speak("ready");
        engineAnswers(TextToSpeech.SUCCESS);
        idle();
        // Drops the messages of this setup so assertions see only what the test itself causes.
        ShadowLog.clear();
    }

    @Test
    public void initializeSpeaksAndReportsToUnity() {
        // The volume is a string and is expected as the float 0.5 in the speak params.
        tts.volume = "0.5";
        tts.RegisterInitializationCompleteListener("GO", "OnInitDone");
        tts.InitializeWithSettings("Hello", "GO", "OnInit");
        engineAnswers(TextToSpeech.SUCCESS);
        idle();

        assertEquals("Hello", shadowOf(engine()).getLastSpokenText());
        Bundle params = ShadowTextToSpeech.getLastParams();
        assertEquals("Initializing", params.getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
        assertEquals(0.5f, params.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
        // Empty text means success for OnInit; OnInitDone gets "true" once the "Initializing"
        // utterance completes, which needs the idle above.
        assertEquals(Arrays.asList("GO.OnInit(\"\")", "GO.OnInitDone(\"true\")"), unity());
    }

    @Test
    public void speakNumbersUtterancesAndReportsThem() {
        tts.RegisterUtteranceListeners("GO", "Started", "Error", "Done");
        tts.Speak("one");
        TextToSpeech first = engine();
        engineAnswers(TextToSpeech.SUCCESS);
        assertTrue(tts.IsSpeaking());
        idle();
        assertFalse(tts.IsSpeaking());
        tts.Speak("two");
        engineAnswers(TextToSpeech.SUCCESS);
        idle();

        // The second Speak built a new engine and shut the first one down.
        assertTrue(shadowOf(first).isShutdown());
        assertEquals("two", shadowOf(engine()).getLastSpokenText());
        // Ids count up per Speak, 1 then 2, each with its own Started and Done.
        assertEquals(Arrays.asList("GO.Started(\"1\")", "GO.Done(\"1\")", "GO.Started(\"2\")", "GO.Done(\"2\")"), unity());
    }

    @Test
    public void speakWithCallbackSendsTheErrorTextAndTheEvents() {
        tts.RegisterUtteranceListeners("GO", "Started", "Error", "Done");
        tts.SpeakWithCallback("Hi", "Caller", "Spoken");
        engineAnswers(TextToSpeech.SUCCESS);
        idle();

        assertEquals("Hi", shadowOf(engine()).getLastSpokenText());
        // The caller's callback comes first, with empty text, ahead of the progress events for
        // utterance 1.
        assertEquals(Arrays.asList("Caller.Spoken(\"\")", "GO.Started(\"1\")", "GO.Done(\"1\")"), unity());
    }

    @Test
    public void stopSpeechStopsTheEngineAndSendsDone() {
        tts.RegisterUtteranceListeners("GO", "Started", "Error", "Done");
        tts.Speak("long text");
        engineAnswers(TextToSpeech.SUCCESS);
        // No idle runs here, so only the Done sent by StopSpeech is expected and no Started
        // appears.
        tts.StopSpeech();

        assertTrue(shadowOf(engine()).isStopped());
        assertFalse(tts.IsSpeaking());
        assertEquals(Arrays.asList("GO.Done(\"1\")"), unity());
    }

    @Test
    public void synthesizeToFileWritesTheFile() throws Exception {
        File file = new File(activity.getCacheDir(), "out.wav");
        tts.SynthesizeToFile("Saved", file.getPath(), "GO", "Written");
        engineAnswers(TextToSpeech.SUCCESS);

        // The file is expected to hold the text itself once trimmed; Written("true") arrives
        // without any idle.
        assertEquals("Saved", new String(Files.readAllBytes(file.toPath()), "UTF-8").trim());
        assertEquals(Arrays.asList("GO.Written(\"true\")"), unity());
    }

    @Test
    public void languageIsSetAndTakenByLaterEngines() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        anEngine();

        // German was registered with no country, so de_AT matches on language only and gives
        // LANG_AVAILABLE; FRENCH below matches exactly and gives LANG_COUNTRY_VAR_AVAILABLE.
        assertEquals("LANG_AVAILABLE", tts.SetLanguageFromCustomLocale("de", "AT"));
        // True even though GERMAN was registered with no country, so a language-only match counts.
        assertTrue(tts.IsCustomLanguageAvailable("de", "DE"));
        assertFalse(tts.IsCustomLanguageAvailable("ja", "JP"));
        // Languages are named by constants such as "FRENCH", not by locale codes.
        assertTrue(tts.IsLanguageAvailable("FRENCH"));
        assertFalse(tts.IsLanguageAvailable("JAPANESE"));
        assertEquals("LANG_COUNTRY_VAR_AVAILABLE", tts.SetLanguage("FRENCH"));
        tts.Speak("Bonjour");
        engineAnswers(TextToSpeech.SUCCESS);
        // The language set on the old engine is applied to the new engine built by the next Speak.
        assertEquals(Locale.FRENCH, shadowOf(engine()).getCurrentLanguage());
    }

    @Test
    public void voiceIsListedSetAndClearedForLaterEngines() {
        Voice anna = new Voice("anna", Locale.US, 300, 300, false, new HashSet<String>());
        Voice bert = new Voice("bert", Locale.US, 300, 300, false, new HashSet<String>());
        ShadowTextToSpeech.addVoice(anna);
        ShadowTextToSpeech.addVoice(bert);
        anEngine();

        // Voices are compared by name as a set, so their order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("anna", "bert")), new HashSet<>(Arrays.asList(tts.GetVoices())));
        assertTrue(tts.SetVoice("bert"));
        tts.Speak("as Bert");
        engineAnswers(TextToSpeech.SUCCESS);
        // The same Voice object is expected, not just an equal one.
        assertSame(bert, shadowOf(engine()).getCurrentVoice());

        tts.SetDefaultVoice();
        tts.Speak("as the engine likes");
        engineAnswers(TextToSpeech.SUCCESS);
        // After SetDefaultVoice the next engine no longer gets bert.
        assertNotEquals(bert, shadowOf(engine()).getCurrentVoice());
    }

    @Test
    public void enginesAreListedAndTheSelectedOneIsUsedNext() {
        installEngines("com.svox.pico", "com.google.android.tts");
        // The default engine is read from this secure setting.
        Settings.Secure.putString(activity.getContentResolver(), "tts_default_synth", "com.svox.pico");
        anEngine();

        assertEquals(new HashSet<>(Arrays.asList("com.svox.pico", "com.google.android.tts")),
                new HashSet<>(Arrays.asList((String[]) tts.GetInstalledEngines())));
        assertEquals("com.svox.pico", tts.GetDefaultEngine());
        assertEquals("com.svox.pico", tts.GetCurrentlySelectedEngine());
        assertTrue(tts.IsGoogleTTSInstalled());
        // The hint "google" matches com.google.android.tts among the installed packages.
        assertTrue(tts.SetTTSEngineByName("google", false));
        assertEquals("com.google.android.tts", tts.GetCurrentlySelectedEngine());
        tts.Speak("next");
        // mRequestedEngine holds the engine name given to the TextToSpeech constructor, so the
        // choice shows before any onInit.
        assertEquals("com.google.android.tts", ReflectionHelpers.getField(engine(), "mRequestedEngine"));
    }

    @Test
    public void speechSettingsReachEachNewUtterance() {
        // Speed 1.5 and Pitch 0.5 are expected as the ints 150 and 50, that is ×100, in the
        // engine's own params.
        tts.Speed = 1.5f;
        tts.Pitch = 0.5f;
        tts.volume = "0.3";
        tts.Speak("settings");
        // Changed after Speak yet before the answer; 0.3 still arrives, so the volume is taken
        // when Speak is called.
        tts.volume = "0.9";
        engineAnswers(TextToSpeech.SUCCESS);

        Bundle engineParams = ReflectionHelpers.getField(engine(), "mParams");
        assertEquals(150, engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(50, engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals(0.3f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
    }

    @Test
    public void showMessageShowsALongToast() {
        tts.showMessage("Saved!");

        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void failedEngineReportsFailure() {
        tts.InitializeWithSettings("Hello", "GO", "OnInit");
        // An ERROR answer gives OnInit the failure text instead of empty text.
        engineAnswers(TextToSpeech.ERROR);
        tts.SynthesizeToFile("Saved", new File(activity.getCacheDir(), "x.wav").getPath(), "GO", "Written");
        // Synthesis on a failed engine reports "false" to the callback.
        engineAnswers(TextToSpeech.ERROR);

        assertEquals(Arrays.asList("GO.OnInit(\"TTS Initialization failed!\")", "GO.Written(\"false\")"), unity());
    }

    @Test
    public void initializingUtteranceErrorSendsFalse() {
        tts.RegisterInitializationCompleteListener("GO", "OnInitDone");
        tts.InitializeWithSettings("Hello", "GO", "OnInit");
        engineAnswers(TextToSpeech.SUCCESS);
        // Called straight on the listener, with no idle; an error on the init utterance turns
        // OnInitDone to "false".
        shadowOf(engine()).getUtteranceProgressListener().onError("Initializing");

        assertEquals(Arrays.asList("GO.OnInit(\"\")", "GO.OnInitDone(\"false\")"), unity());
    }

    @Test
    public void nullAndEmptyListenersSendNothing() {
        // An empty method name counts as no listener.
        tts.RegisterInitializationCompleteListener("GO", "");
        tts.InitializeWithSettings("Hello", "GO", "OnInit");
        engineAnswers(TextToSpeech.SUCCESS);
        // The string "null" is treated the same as empty, so none of the three events is sent.
        tts.RegisterUtteranceListeners("GO", "null", "", "null");
        tts.Speak("quiet");
        engineAnswers(TextToSpeech.SUCCESS);
        idle();
        // The error for utterance 1 is dropped as well, leaving only OnInit.
        shadowOf(engine()).getUtteranceProgressListener().onError("1");

        assertEquals(Arrays.asList("GO.OnInit(\"\")"), unity());
    }

    @Test
    public void emptyPathAnswersFalseWithoutAnEngine() {
        // An empty path is refused before any engine is made, as assertNull(engine()) below
        // checks.
        tts.SynthesizeToFile("Saved", "", "GO", "Written");

        assertNull(engine());
        assertEquals(Arrays.asList("GO.Written(\"false\")"), unity());
    }

    @Test
    public void voiceBranches() {
        anEngine();
        // With no voices registered the answer is null, not an empty array.
        assertNull(tts.GetVoices());
        ShadowTextToSpeech.addVoice(new Voice("anna", Locale.US, 300, 300, false, new HashSet<String>()));

        // An empty name and an unknown name both give false even with a voice present.
        assertFalse(tts.SetVoice(""));
        assertFalse(tts.SetVoice("nobody"));
    }

    /** An engine that has not bound yet: the framework answers getVoices with null. */
    @Implements(TextToSpeech.class)
    public static class BindingEngineShadow extends BoundEngineShadow {
        /**
         * Lets the test reach SetVoice on an engine that returns no voice set.
         */
        @Implementation
        protected Set<Voice> getVoices() {
            return null;
        }
    }

    @Test
    @Config(shadows = BindingEngineShadow.class)
    public void setVoiceWhileTheEngineBindsAnswersFalse() {
        // No engineAnswers follows, so the engine never finishes binding.
        tts.Speak("binding");

        assertFalse(tts.SetVoice("anna"));
    }

    @Test
    public void unavailableLanguageFallsBackToThePreviousOne() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);
        anEngine();
        tts.SetLanguage("FRENCH");

        // The failed call leaves FRENCH in place for the next engine.
        assertEquals("LANG_NOT_SUPPORTED", tts.SetLanguage("JAPANESE"));
        tts.Speak("fallback");
        engineAnswers(TextToSpeech.SUCCESS);
        assertEquals(Locale.FRENCH, shadowOf(engine()).getCurrentLanguage());
    }

    @Test
    public void engineHintMatching() {
        installEngines("com.svox.pico", "com.google.android.tts");
        anEngine();

        // The hint is trimmed and matched without regard to case.
        assertTrue(tts.SetTTSEngineByName("  PICO ", false));
        assertEquals("com.svox.pico", tts.GetCurrentlySelectedEngine());
        // With true, com.google.android.tts is chosen even for the hint pico.
        assertTrue(tts.SetTTSEngineByName("pico", true));
        assertEquals("com.google.android.tts", tts.GetCurrentlySelectedEngine());
        // A hint that matches no installed engine gives false and keeps the current choice.
        assertFalse(tts.SetTTSEngineByName("espeak", false));
    }

    /**
     * With no engine yet, each query gives its fallback value: false, null, empty text or a fixed
     * message.
     */
    @Test
    public void queriesBeforeAnyEngineAnswerTheirDefaults() {
        assertFalse(tts.IsSpeaking());
        assertEquals("TTS ENGINE NOT INITIALIZED", tts.GetDefaultEngine());
        assertNull(tts.GetInstalledEngines());
        assertNull(tts.GetVoices());
        assertEquals("", tts.SetLanguage("FRENCH"));
        assertEquals("", tts.SetLanguageFromCustomLocale("fr", "FR"));
        assertFalse(tts.IsLanguageAvailable("FRENCH"));
        assertFalse(tts.IsCustomLanguageAvailable("fr", "FR"));
        assertFalse(tts.IsGoogleTTSInstalled());
        assertFalse(tts.SetTTSEngineByName("google", true));
        assertFalse(tts.SetVoice("anna"));
    }
}
