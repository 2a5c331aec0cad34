/*
 * Runs the plug-in end to end once and prints the result. It plays a Unity script by registering
 * listeners, initializing, setting a language, speaking and synthesizing to a file. After each
 * request it plays the device, whose engine answers SUCCESS, then prints every message that
 * reached Unity and the file's contents.
 */
package com.lannonor.texttospeech;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

/**
 * The start: plays the Unity game's part (a C# script calling TTS) and the device's part (the
 * engine answering onInit), then prints what reaches Unity.
 * mvn -q test -Dtest=UnityHostExample -Dtext="Hello from Unity"
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BoundEngineShadow.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // Text comes from the -Dtext system property, with a default.
        String text = System.getProperty("text", "Hello from Unity");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered so that SetLanguage("ENGLISH_US") below has an available language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);

        TTS tts = TTS.instance();
        tts.setContext(activity);
        tts.RegisterInitializationCompleteListener("TTSManager", "OnInitializationComplete");
        tts.RegisterUtteranceListeners("TTSManager", "OnUtteranceStarted", "OnUtteranceError", "OnUtteranceDone");
        tts.InitializeWithSettings(text, "TTSManager", "OnInitialized");
        deviceAnswers();
        System.out.println("SetLanguage(ENGLISH_US) = " + tts.SetLanguage("ENGLISH_US"));
        tts.Speak(text);
        // Each request builds a new engine, so each needs its own answer.
        deviceAnswers();
        File file = new File(activity.getCacheDir(), "speech.wav");
        tts.SynthesizeToFile(text, file.getPath(), "TTSManager", "OnFileSynthesized");
        deviceAnswers();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            System.out.println("Unity received: " + item.msg);
        System.out.println(file + ": " + new String(Files.readAllBytes(file.toPath()), "UTF-8").trim());
    }

    /**
     * Answers the latest engine and runs posted callbacks; an engine used only for synthesis may
     * speak nothing, so null is skipped.
     */
    private static void deviceAnswers() {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        String spoken = shadowOf(engine).getLastSpokenText();
        if (spoken != null)
            System.out.println("Engine spoke: " + spoken);
    }
}
