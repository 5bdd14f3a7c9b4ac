/*
 * Wraps the platform audio manager to request and abandon audio focus, either with a focus type on
 * the music stream or with an AudioFocusRequest on newer platforms. The helper registers itself as
 * the focus change listener. It translates each focus change the system reports into a call on the
 * supplied AudioFocusListener.
 */
package com.mivorio.dev641680.app723642;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    AudioFocusListener focusListener;

    public AudioFocusHelper(Context ctx, AudioFocusListener listener) {
        audioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
        focusListener = listener;
    }

    public final boolean abandonFocus() {
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this));
    }

    public final boolean requestFocus(int type) {
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, type));
    }

    @TargetApi(Build.VERSION_CODES.O)
    public final boolean requestFocusRequest(AudioFocusRequest afr) {
        boolean ok = false;

        if (afr != null) {
            int result = audioManager.requestAudioFocus(afr);
            // A delayed grant counts as success, the same as an immediate one.
            ok = ((result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) || (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED));
        }
        return ok;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public final boolean abandonFocusRequest(AudioFocusRequest afr) {
        return (afr != null) && (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocusRequest(afr));
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // Changes are ignored when no listener was supplied.
        if (focusListener == null)
            return;

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusListener.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            // Permanent and transient losses are treated alike, and only the duck-able transient
            // loss passes true.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusListener.onFocusLost(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusListener.onFocusLost(true);
                break;
        }
    }
}
