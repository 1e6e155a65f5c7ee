/*
 * Checks the AmaniAudio bridge against Robolectric's AudioManager. setVolume maps a fraction onto
 * the music stream's steps and clamps values outside zero to one, and getVolume reads the stream
 * back as a fraction.
 */
package com.nortedor.amani;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;

import java.io.OutputStream;
import java.io.PrintStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Start.Web.class, Start.Engine.class})
public class AudioBridgeTest {
	@Test
	public void volumeIsAFractionOfTheMusicStreamClampedToOne() throws Exception {
		// Discards the host's log so the test prints nothing.
		Start.out = new PrintStream(OutputStream.nullOutputStream());
		Start host = new Start();
		host.launch();
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		assertEquals(true, host.call("AmaniAudio", "setVolume", new JSONArray("[0.5]")));
		// The fraction is rounded to a whole step. With a maximum of 15, for example, 0.5 gives
		// 7.5, which rounds to 8.
		assertEquals(Math.round(0.5f * max), am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// getVolume returns the stored step divided by max, not the 0.5 that was asked for, so the
		// expected value is rebuilt from the rounded step. A delta of 0 demands an exact float
		// match.
		assertEquals(Math.round(0.5f * max) / (float) max, (float) host.call("AmaniAudio", "getVolume", new JSONArray()), 0f);

		// 1.7 lands on max and -2 on 0, so both ends are clamped.
		host.call("AmaniAudio", "setVolume", new JSONArray("[1.7]"));
		assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		host.call("AmaniAudio", "setVolume", new JSONArray("[-2]"));
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
