/*
 * Converts between the page's 0–1 fraction and the music stream's integer volume steps, reporting
 * failures as -1 or false rather than throwing.
 */
package com.nortedor.amani;

import android.content.Context;
import android.media.AudioManager;
import android.webkit.JavascriptInterface;

/**
 * JavaScript-facing audio-level control (window.AmaniAudio): reads and sets the
 * STREAM_MUSIC level as a fraction in [0, 1].
 */
public class AudioBridge {
	private final AudioManager am;

	AudioBridge(Context ctx) {
		am = (AudioManager) ctx.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	}

	@JavascriptInterface
	public float getVolume() {
		try {
			int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// A level of 6 out of 15 reads as 0.4; -1 flags a maximum of zero or less, or a failed
			// call.
			return max <= 0 ? -1f : (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
		} catch (Exception e) { return -1f; }
	}

	@JavascriptInterface
	public boolean setVolume(float v) {
		try {
			int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			if (max <= 0) return false;
			// Clamping before rounding keeps out-of-range input within the stream; 0.5 of 15
			// rounds 7.5 to step 8.
			v = Math.max(0f, Math.min(1f, v));
			am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(v * max), 0);  // 0 = no system UI/flag
			return true;
		} catch (Exception e) { return false; }
	}
}
