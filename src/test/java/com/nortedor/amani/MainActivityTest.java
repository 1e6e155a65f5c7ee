/*
 * Drives MainActivity through the Start host and checks what its WebView loads and which page
 * hooks it evaluates. Each test launches the activity, feeds it lines as the page or user would,
 * and reads the results from the shadow WebView's served bodies, its history and the host's log. A
 * copy in Updater.liveDir is served only when its version.json is newer than the bundled one.
 */
package com.nortedor.amani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Start.Web.class, Start.Engine.class})
public class MainActivityTest {
	// This is the bundled app's URL and LIVE is the downloaded copy's URL, both on the appassets
	// origin. UpdaterTest reuses LIVE.
	static final String APP = "https://appassets.androidplatform.net/www/app.html";
	static final String LIVE = "https://appassets.androidplatform.net/live/app.html";

	final Start host = new Start();
	// Collects everything the host prints, so tests can search it for load and activity lines.
	final ByteArrayOutputStream log = new ByteArrayOutputStream();
	final Context app = RuntimeEnvironment.getApplication();

	// Runs before each test so host output lands in this test's log.
	@Before
	public void quiet() { Start.out = new PrintStream(log, true); }

	String asset(String name) throws Exception {
		try (InputStream in = app.getAssets().open(name)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
	}

	/** A downloaded copy of the app in files/web-live, built at the given stamp. */
	static void liveCopy(Context c, String web, String built) throws Exception {
		// Writes version.json with the given web and built fields, plus an app.html whose title
		// marks it as the live copy.
		File live = Updater.liveDir(c);
		live.mkdirs();
		Files.writeString(new File(live, "version.json").toPath(), "{\"web\":\"" + web + "\",\"built\":\"" + built + "\"}");
		Files.writeString(new File(live, "app.html").toPath(), "<title>live</title>");
	}

	@Test
	public void launchServesTheBundledApp() throws Exception {
		host.launch();
		assertEquals(APP, host.web().getLastLoadedUrl());
		// served holds each body returned by the app's shouldInterceptRequest, so index 0 is the
		// first page load.
		assertEquals(asset("www/app.html"), host.web().served.get(0));
		assertTrue(log.toString().contains("load " + APP + ": text/html"));
		// With no live copy, current reports the bundled version.json's web field.
		assertEquals(new JSONObject(asset("www/version.json")).getString("web"), host.call("AmaniUpdate", "current", new org.json.JSONArray()));
	}

	@Test
	public void launchServesALiveCopyOnlyWhenNewerThanTheBundle() throws Exception {
		// A far-future build stamp makes the copy newer than the bundle.
		liveCopy(app, "9.0", "2099-01-01");
		host.launch();
		assertEquals(LIVE, host.web().getLastLoadedUrl());
		assertEquals("<title>live</title>", host.web().served.get(0));
		assertEquals("9.0", ((Updater) host.web().getJavascriptInterface("AmaniUpdate")).current());

		host.run("relaunch");
		// An older copy with a past stamp loses to the bundle on the next launch, and the live
		// folder is deleted.
		liveCopy(app, "0.9", "2000-01-01");
		host.run("relaunch");
		assertEquals(APP, host.web().getLastLoadedUrl());
		assertFalse(Updater.liveDir(app).exists());
	}

	@Test
	public void navigationKeepsTheAppInTheWebView() throws Exception {
		host.launch();
		// An outside https link is not loaded into the WebView. The mailto link is handed to an
		// ACTION_SENDTO activity, which settle prints from the started-activity queue.
		host.run("open https://example.org/");
		assertEquals(APP, host.web().getLastLoadedUrl());
		host.run("open mailto:someone@example.org");
		assertEquals(APP, host.web().getLastLoadedUrl());
		assertTrue(log.toString().contains("activity started: " + Intent.ACTION_SENDTO + " mailto:someone@example.org"));

		// A fragment on the app's own URL loads in place and adds a history entry. The first back
		// press returns to APP, and the second, with no history left, finishes the activity.
		host.run("open " + APP + "#more");
		assertEquals(APP + "#more", host.web().getLastLoadedUrl());
		host.run("back");
		assertEquals(APP, host.webView().getUrl());
		assertFalse(host.controller.get().isFinishing());
		host.run("back");
		assertTrue(host.controller.get().isFinishing());
	}

	@Test
	public void lifecycleTellsThePageAndKeepsItsState() throws Exception {
		host.launch();
		host.run("open " + APP + "#more");
		host.run("lang nl-NL");
		host.run("AmaniTTS.speak [\"hallo\",\"nl-NL\",1,1,1,\"k\"]");
		host.run("pause");
		// Pausing evaluates the page's guarded __amaniPause hook, which does nothing if the page
		// lacks it, and also stops the TTS engine.
		assertEquals("window.__amaniPause && window.__amaniPause()", host.web().getLastEvaluatedJavascript());
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertTrue(shadowOf(tts).isStopped());
		host.run("resume");
		assertEquals("window.__amaniResume && window.__amaniResume()", host.web().getLastEvaluatedJavascript());

		host.run("recreate");
		// The recreated WebView served nothing, yet its URL keeps the fragment, so the page came
		// back without a fresh load. A relaunch loads APP once.
		assertTrue(host.web().served.isEmpty());
		assertEquals(APP + "#more", host.webView().getUrl());
		host.run("relaunch");
		assertEquals(APP, host.web().getLastLoadedUrl());
		assertEquals(1, host.web().served.size());
	}
}
