/*
 * Tests TtsBridge, the AmaniTTS interface, against Robolectric's TextToSpeech shadow through the
 * Start host. Languages are registered before each test, voices are added with host lines before
 * start() launches the activity, and settle() fires the engine's init callback with
 * host.initStatus. Checks read the script the bridge last evaluated (__ttsReady, __ttsDone,
 * __ttsLangs) or the engine's shadow state.
 */
package com.nortedor.amani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Start.Web.class, Start.Engine.class})
public class TtsBridgeTest {
	final Start host = new Start();
	final ByteArrayOutputStream log = new ByteArrayOutputStream();
	TtsBridge tts;

	// addLanguageAvailability is a static ShadowTextToSpeech call, so it can run before any engine
	// exists.
	@Before
	public void launch() throws Exception {
		Start.out = new PrintStream(log, true);
		host.run("lang nl-NL");
		host.run("lang en-GB");
	}

	// Kept apart from @Before so a test can add voices or change initStatus before launching.
	void start() throws Exception {
		host.launch();
		tts = (TtsBridge) host.web().getJavascriptInterface("AmaniTTS");
	}

	// Calls the bridge directly on the test thread. settle then runs the queued work and the done
	// callback, and the last evaluated script is returned.
	String speak(String text, String lang, String key) throws Exception {
		tts.speak(text, lang, 1, 1, 1, key);
		host.settle();
		return host.web().getLastEvaluatedJavascript();
	}

	// Speaks a throwaway utterance so the bridge picks a voice for lang, then reads the voice name
	// set on the engine.
	String voiceUsed(String lang) throws Exception {
		speak("x", lang, "v");
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentVoice().getName();
	}

	@Test
	public void readyEngineSpeaksAndReportsDone() throws Exception {
		start();
		assertTrue(host.web().scripts.contains("window.__ttsReady && window.__ttsReady(true)"));
		assertTrue(tts.ready());
		assertEquals(Start.ENGINE, tts.engineName());

		// Rate and pitch reach the engine as percent ints, so 0.9 becomes 90 and 1.1 becomes 110.
		// Volume 1.5 arrives as 1.0, so it is capped at one.
		host.run("AmaniTTS.speak [\"hallo\",\"nl-NL\",0.9,1.1,1.5,\"k1\"]");
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertEquals("hallo", shadowOf(engine).getLastSpokenText());
		assertEquals("nl-NL", shadowOf(engine).getCurrentLanguage().toLanguageTag());
		Bundle p = ReflectionHelpers.getField(engine, "mParams");
		assertEquals(90, p.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
		assertEquals(110, p.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
		assertEquals(1f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
		assertEquals("window.__ttsDone && window.__ttsDone(\"k1\",true)", host.web().getLastEvaluatedJavascript());
		assertTrue(log.toString().contains("speak \"hallo\" in nl-NL voice nl-NL rate 0.9 pitch 1.1 volume 1.0"));
	}

	@Test
	public void speechThatCannotBeMadeReportsFalse() throws Exception {
		start();
		// Empty text and an unavailable tag each report false for their key.
		assertEquals("window.__ttsDone && window.__ttsDone(\"e\",false)", speak("", "nl-NL", "e"));
		assertEquals("window.__ttsDone && window.__ttsDone(\"x\",false)", speak("hoi", "xx-YY", "x"));

		// With init failing, the relaunched page hears __ttsReady(false), ready() is false, and
		// speak reports false.
		host.initStatus = TextToSpeech.ERROR;
		host.run("relaunch");
		// The relaunch built a new bridge, so the field is read again.
		tts = (TtsBridge) host.web().getJavascriptInterface("AmaniTTS");
		assertTrue(host.web().scripts.contains("window.__ttsReady && window.__ttsReady(false)"));
		assertFalse(tts.ready());
		assertEquals("window.__ttsDone && window.__ttsDone(\"k\",false)", speak("hallo", "nl-NL", "k"));
	}

	@Test
	public void probeReportsTheSpeakableTags() throws Exception {
		start();
		// probe takes a JSON array of tags. en-US passes with only en-GB and nl-NL registered,
		// while xx-YY is dropped. The result is both returned by languages() and passed to the
		// page as a quoted JS string.
		tts.probe("[\"en-US\",\"nl-NL\",\"xx-YY\"]");
		host.settle();
		assertEquals("[\"en-US\",\"nl-NL\"]", tts.languages());
		assertEquals("window.__ttsLangs && window.__ttsLangs(" + JSONObject.quote(tts.languages()) + ")",
				host.web().getLastEvaluatedJavascript());
	}

	@Test
	public void bestVoiceIsChosenOnceAndCanBePinned() throws Exception {
		// Voice lines give name, tag, quality, then flags. en-gb-local is chosen over
		// en-gb-x-pico's higher quality number and over the network voice that is not installed.
		host.run("voice en-gb-x-pico en-GB 500");
		host.run("voice en-us-local en-US 400");
		host.run("voice en-gb-local en-GB 400");
		host.run("voice en-gb-x-net en-GB 400 network notinstalled");
		start();
		assertEquals("en-gb-local", voiceUsed("en-GB"));

		host.run("voice en-gb-network en-GB 300 network");
		// A voice added later leaves the cached choice for en-GB unchanged. The bare tag en has no
		// cached choice yet, so it picks up en-gb-network.
		assertEquals("en-gb-local", voiceUsed("en-GB"));      // the first choice sticks for the tag
		assertEquals("en-gb-network", voiceUsed("en"));

		// A pin overrides the choice for a tag. An empty name unpins it, and the next pick for
		// en-GB is en-gb-network, so the earlier cached choice was cleared as well.
		tts.pinVoice("en-GB", "en-gb-x-pico");
		assertEquals("en-gb-x-pico", voiceUsed("en-GB"));
		tts.pinVoice("en-GB", "");
		assertEquals("en-gb-network", voiceUsed("en-GB"));
	}

	@Test
	public void voicesListsTheLanguagesVoices() throws Exception {
		host.run("voice en-gb-x-net en-GB 400 network notinstalled");
		host.run("voice nl-nl-local nl-NL 300");
		start();
		// voices(tag) returns JSON objects with name, locale, quality, network and installed. The
		// notinstalled flag shows as installed false, and the nl-NL voice is left out.
		JSONArray v = new JSONArray(tts.voices("en-GB"));
		assertEquals(1, v.length());
		assertEquals("{\"name\":\"en-gb-x-net\",\"locale\":\"en-GB\",\"quality\":400,\"network\":true,\"installed\":false}",
				v.getJSONObject(0).toString());
	}

	@Test
	public void stopAndVoiceSettings() throws Exception {
		start();
		speak("hallo", "nl-NL", "k");
		// stop() stops the engine. The bridge's progress listener, given onStop with interrupted
		// true, then reports the key as false.
		tts.stop();
		host.settle();
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
		// the engine reports an utterance that stop() or a newer speak() cut off as stopped
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getUtteranceProgressListener().onStop("k", true);
		host.settle();
		assertEquals("window.__ttsDone && window.__ttsDone(\"k\",false)", host.web().getLastEvaluatedJavascript());
		// Returns true and starts the INSTALL_TTS_DATA activity.
		assertTrue(tts.openVoiceSettings());
		assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}
}
