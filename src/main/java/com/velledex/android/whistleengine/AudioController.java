package com.velledex.android.whistleengine;

import android.content.Context;
import android.media.AudioManager;

/**
 * Puts the audio system in call mode while a call is on.
 */
public class AudioController {
	private final AudioManager audio;

	public AudioController(Context context) {
		audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void setInCall(boolean inCall) {
		audio.setMode(inCall ? AudioManager.MODE_IN_CALL : AudioManager.MODE_NORMAL);
	}
}
