package com.nortedor.amani;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JavaScript interface (window.AmaniTTS) to Android's TextToSpeech engine.
 *
 * From the JS side, the API is:
 *   languages()  -> JSON string of the tags found speakable by the last probe()
 *   probe(json)  -> asks which of the JSON-encoded tags the engine can speak (reply via __ttsLangs)
 *   speak(text, bcp47, rate, pitch, vol, key) -> speaks; "__ttsDone(key, ok)" is called when finished
 *   stop() -> cancels
 *   ready() -> whether the engine initialised (it starts asynchronously; "__ttsReady(ok)" is called then)
 *
 * Before each utterance a voice is picked for the language (pinned, or the best-scoring one).
 *
 *   voices(lang)   -> JSON list of available voices for that language
 *   pinVoice(lang, name) -> chooses the voice to use for that language ("" = automatic)
 *   openVoiceSettings()  -> boolean, sends the user to the system's TTS voice data / settings screen
 */
public class TtsBridge {
	private final WebView web;
	private final Context appCtx;
	private final HandlerThread thread;
	private final Handler bg;     // all TextToSpeech work runs here, off the UI/WebView thread
	private TextToSpeech tts;
	private volatile boolean ready = false;
	private volatile String engine = "";  // e.g. "com.google.android.tts"
	private volatile String langs = "";

	// lang (BCP-47 tag) -> voice to use, pinned by the user or picked automatically
	private final Map<String, Voice> chosen = new HashMap<>();

	TtsBridge(Context ctx, WebView web) {
		this.web = web;
		this.appCtx = ctx.getApplicationContext();
		thread = new HandlerThread("amani-tts");
		thread.start();
		bg = new Handler(thread.getLooper());
		// The engine is created on the background thread, so every other use of tts must also be
		// posted to bg to see it and avoid racing.
		bg.post(() -> tts = new TextToSpeech(appCtx, status -> {
			ready = (status == TextToSpeech.SUCCESS);
			if (ready) {
				try { engine = String.valueOf(tts.getDefaultEngine()); } catch (Exception e) {}
				tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
					@Override public void onStart(String u) {}
					@Override public void onDone(String u) { finished(u, true); }
					// Flushed by a newer speak() or by stop(): the page is still told.
					@Override public void onStop(String u, boolean interrupted) { finished(u, false); }
					@Override @Deprecated public void onError(String u) { finished(u, false); }
					@Override public void onError(String u, int code) { finished(u, false); }
				});
			}
			// The page is told the result on failure too, so it never waits forever for readiness.
			post("window.__ttsReady && window.__ttsReady(" + ready + ")");
		}));
	}

	@JavascriptInterface public boolean ready() { return ready; }

	@JavascriptInterface public String engineName() { return engine; }

	@JavascriptInterface public String languages() { return langs; }

	/** Async: report which of the given BCP-47 tags the engine can speak. */
	@JavascriptInterface
	public void probe(String langsJson) {
		bg.post(() -> {
			JSONArray out = new JSONArray();
			// When the engine is not ready, an empty list is still stored and reported, so callers
			// always get a reply.
			if (ready && tts != null) try {
				JSONArray req = new JSONArray(langsJson);
				for (int i = 0; i < req.length(); i++) {
					String tag = req.optString(i, "");
					if (tag.isEmpty()) continue;
					try {
						// A negative availability code means the language cannot be spoken; any
						// exception counts the same way.
						if (tts.isLanguageAvailable(Locale.forLanguageTag(tag)) < 0)continue;
					} catch (Exception e) { continue; }
					out.put(tag);
				}
			} catch (Exception e) {}
			langs = out.toString();
			post("window.__ttsLangs && window.__ttsLangs(" + JSONObject.quote(langs) + ")");
		});
	}

	@JavascriptInterface
	public void speak(String text, String bcp47, float rate, float pitch, float volume, String key) {
		// Empty text is reported as failed at once, without touching the engine thread.
		if (text == null || text.isEmpty()) { finished(key, false); return; }
		bg.post(() -> {
			if (!ready || tts == null) { finished(key, false); return; }
			try {
				int avail = tts.setLanguage(Locale.forLanguageTag(bcp47));
				// Other non-negative results still allow speech, possibly with a variant of the
				// locale.
				if (avail == TextToSpeech.LANG_MISSING_DATA || avail == TextToSpeech.LANG_NOT_SUPPORTED) { finished(key, false); return; }
				applyBestVoice(bcp47);
				tts.setSpeechRate(rate);
				tts.setPitch(pitch);
				Bundle params = new Bundle();
				params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Math.max(0f, Math.min(1f, volume)));
				// QUEUE_FLUSH drops whatever was speaking, so each call replaces the previous
				// utterance; the key is the utterance id returned to __ttsDone.
				if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, key) != TextToSpeech.SUCCESS)
					finished(key, false);
			} catch (Exception e) { finished(key, false); }
		});
	}

	/** Use the chosen voice for lang, or pick the best-scoring installed one and remember it. */
	private void applyBestVoice(String bcp47) {
		try {
			// A pinned or previously picked voice is reused without rescoring, so the first pick
			// sticks for that tag until pinVoice clears it.
			Voice pinned = chosen.get(bcp47);
			if (pinned != null) { tts.setVoice(pinned); return; }

			Set<Voice> all = tts.getVoices();
			if (all == null || all.isEmpty()) return;
			String want = Locale.forLanguageTag(bcp47).getLanguage();
			Voice best = null; int bestScore = Integer.MIN_VALUE;
			for (Voice v : all) {
				if (v == null || v.getLocale() == null) continue;
				// Only the language part is matched, so "en-GB" considers every English voice and
				// region only adds a bonus below.
				if (!want.equalsIgnoreCase(v.getLocale().getLanguage())) continue;
				if (v.getFeatures() != null && v.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) continue;
				int q = v.getQuality();
				// Example: quality 400, network, name with "network", exact region gives
				// 400+150+120+60 = 730, while a local "pico" voice of 400 scores -40.
				if (v.isNetworkConnectionRequired()) q += 150;       // network voices preferred
				if (v.getName() != null) {
					String n = v.getName().toLowerCase(Locale.ROOT);
					if (n.contains("network")) q += 120;
					if (n.contains("local")) q -= 40;
					if (n.contains("espeak") || n.contains("compact") || n.contains("pico")) q -= 400;
				}
				if (v.getLocale().toLanguageTag().equalsIgnoreCase(bcp47)) q += 60; // region match
				if (q > bestScore) { bestScore = q; best = v; }
			}
			if (best != null) { chosen.put(bcp47, best); tts.setVoice(best); }
		} catch (Exception ignore) {}
	}

	/** JSON array of this language's voices:
	 * {name, locale, quality, network, installed} */
	@JavascriptInterface
	public String voices(String bcp47) {
		JSONArray out = new JSONArray();
		try {
			// Unlike the other calls, this runs on the calling thread and reads tts directly; a
			// not-yet-created engine ends in the catch and returns "[]".
			Set<Voice> all = tts.getVoices();
			if (all == null) return out.toString();
			String want = Locale.forLanguageTag(bcp47).getLanguage();
			for (Voice v : all) {
				if (v == null || v.getLocale() == null) continue;
				if (!want.equalsIgnoreCase(v.getLocale().getLanguage())) continue;
				boolean missing = v.getFeatures() != null
						&& v.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED);
				JSONObject o = new JSONObject();
				o.put("name", v.getName());
				o.put("locale", v.getLocale().toLanguageTag());
				o.put("quality", v.getQuality());
				o.put("network", v.isNetworkConnectionRequired());
				o.put("installed", !missing);
				out.put(o);
			}
		} catch (Exception e) {}
		return out.toString();
	}

	/** Pin a voice by name for this language ("" = automatic). */
	@JavascriptInterface
	public void pinVoice(String bcp47, String voiceName) {
		bg.post(() -> {
			try {
				// An empty name clears the entry, so the next speak picks a voice automatically
				// again.
				if (voiceName == null || voiceName.isEmpty()) { chosen.remove(bcp47); return; }
				Set<Voice> all = tts.getVoices();
				if (all == null) return;
				for (Voice v : all)
					if (v != null && voiceName.equals(v.getName())) { chosen.put(bcp47, v); return; }
			} catch (Exception ignore) {}
		});
	}

	/** Open the system's voice-data installer, falling back to the TTS settings screen. */
	@JavascriptInterface
	public boolean openVoiceSettings() {
		try {
			Intent i = new Intent("android.speech.tts.engine.INSTALL_TTS_DATA");
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appCtx.startActivity(i);
			return true;
		} catch (Exception e1) {
			try {
				Intent i = new Intent("com.android.settings.TTS_SETTINGS");
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appCtx.startActivity(i);
				return true;
			} catch (Exception e2) { return false; }
		}
	}

	@JavascriptInterface
	public void stop() { bg.post(() -> { try { if (tts != null) tts.stop(); } catch (Exception e) {} }); }

	/** Reports an utterance's result to the page. */
	private void finished(String utteranceId, boolean ok) {
		// The id is JSON-quoted so any characters in it form a valid JavaScript string; null
		// becomes "null".
		post("window.__ttsDone && window.__ttsDone(" + JSONObject.quote(String.valueOf(utteranceId)) + "," + ok + ")");
	}

	/** Callers run off the UI thread; evaluateJavascript() must run on the WebView's thread. */
	private void post(final String script) {
		if (web == null) return;
		web.post(() -> { try { web.evaluateJavascript(script, null); } catch (Exception e) {} });
	}

	void release() {
		// Shutdown runs on bg after queued work, then the thread quits, so later posts to bg are
		// not run.
		bg.post(() -> { try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Exception e) {} tts = null; ready = false; thread.quitSafely(); });
	}
}
