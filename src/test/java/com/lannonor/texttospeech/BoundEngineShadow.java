/*
 * Makes the shadowed TextToSpeech read its language back from Robolectric's shadow state, so
 * languages that TTS sets can be checked in tests.
 */
package com.lannonor.texttospeech;

import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

/**
 * Stand-in for the device's bound engine service: it answers the current and the default
 * language, which Robolectric's TextToSpeech shadow leaves to a service it never binds.
 */
@Implements(TextToSpeech.class)
public class BoundEngineShadow extends ShadowTextToSpeech {
    @Implementation
    protected Locale getLanguage() {
        // Gives back whatever setLanguage last stored in the shadow.
        return getCurrentLanguage();
    }

    @Implementation
    protected Locale getDefaultLanguage() {
        // Fixed, whatever language was set or registered.
        return Locale.US;
    }
}
