package com.miberen.mapapp;

import android.media.AudioFocusRequest;

/**
 * Creates builders for audio focus requests.
 */
public abstract class AudioFocusBuilderFactory {

    /**
     * AudioFocusRequest.Builder exists only from Android API 26. Gain must be one of the
     * AudioManager AUDIOFOCUS_GAIN constants, or the builder throws IllegalArgumentException.
     */
    public static AudioFocusRequest.Builder createBuilder(int gain) {
        return new AudioFocusRequest.Builder(gain);
    }
}
