package com.nortedor.amani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric is the phone here, and this class does the rest of the host's part.
 * It launches MainActivity, stands in for the WebView's page loading and for the device's TTS
 * engine, and reads the page's part from standard input, one line at a time (see README).
 * Run with `mvn -q test-compile exec:java`; the name keeps surefire from taking it for a test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Start.Web.class, Start.Engine.class})
public class Start {
	// Registered as a system TTS service, so TextToSpeech finds an engine under this name.
	static final String ENGINE = "com.example.standin.tts";    // the stand-in device's TTS engine
	// DOTALL lets a title span lines, and the lazy group stops at the first </title>.
	private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);
	// "Name.method rest", where rest is a JSON argument array or nothing.
	private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\s*(.*)");

	// Static, so the shadows Robolectric creates can print too. Tests swap it to capture the log
	// or silence it.
	static PrintStream out = System.out;

	ActivityController<MainActivity> controller;
	// Set it before launch or relaunch. settle hands it to each new TextToSpeech.
	int initStatus = TextToSpeech.SUCCESS;                      // what the stand-in engine reports
	// The instance whose OnInitListener was already called, so each engine gets onInit only once.
	private TextToSpeech inited;
	// On a device the page's calls arrive on the WebView's own bridge thread, not the UI thread.
	private final ExecutorService bridgeThread = Executors.newSingleThreadExecutor();

	public static void main(String[] args) {
		// session runs as a JUnit test so Robolectric's runner sets up the Android environment
		// first.
		Result r = new JUnitCore().run(Start.class);
		r.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);   // the app's threads would keep the JVM alive
	}

	@Test
	public void session() throws Exception {
		launch();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		// Reads until end of input, skips blank lines and echoes each line with "> ".
		for (String line; (line = in.readLine()) != null; ) {
			if (line.isBlank()) continue;
			out.println("> " + line.trim());
			run(line.trim());
		}
	}

	/** The device with its TTS engine installed, then MainActivity as Android starts it. */
	void launch() throws Exception {
		// Only the first launch registers the engine. Relaunches reuse that registration.
		if (controller == null) {
			ResolveInfo engine = new ResolveInfo();
			engine.serviceInfo = new ServiceInfo();
			engine.serviceInfo.packageName = engine.serviceInfo.name = ENGINE;
			engine.serviceInfo.applicationInfo = new ApplicationInfo();
			// Marked as a system app, as Android ranks system engines first when it chooses the
			// default engine.
			engine.serviceInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
		}
		// setup() takes the activity through create, start, postCreate, resume and visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
	}

	/** Carries out one line of the page's or the user's part. */
	void run(String line) {
		// Only the keyword cases use w. The default case matches the whole line, so JSON arguments
		// may contain spaces.
		String[] w = line.split("\\s+");
		try {
			switch (w[0]) {
				case "open": open(w[1]); break;
				case "back": back(); break;
				case "pause": controller.pause(); break;
				case "resume": controller.resume(); break;
				case "stop": controller.stop(); break;
				case "start": controller.start(); break;
				case "recreate": controller.recreate(); break;
				// A new activity is built, while the app's files on disk are kept.
				case "relaunch": controller.pause().stop().destroy(); launch(); break;
				case "lang": ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(w[1])); break;
				case "voice":
					Set<String> features = new HashSet<>();
					// Form: voice NAME TAG QUALITY [network] [notinstalled]. Fewer than four words
					// throw, and the catch below prints the error.
					List<String> flags = List.of(w).subList(4, w.length);
					if (flags.contains("notinstalled")) features.add(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED);
					ShadowTextToSpeech.addVoice(new Voice(w[1], Locale.forLanguageTag(w[2]), Integer.parseInt(w[3]),
							Voice.LATENCY_NORMAL, flags.contains("network"), features));
					break;
				default:
					Matcher m = CALL.matcher(line);
					if (!m.matches()) throw new IllegalArgumentException("unknown line");
					Object r = call(m.group(1), m.group(2), new JSONArray(m.group(3).isEmpty() ? "[]" : m.group(3)));
					// Void.TYPE marks a void method, so a method that returns null still prints "=
					// null".
					if (r != Void.TYPE) out.println("= " + r);
			}
			// Each line finishes the work it posted before the next line is read.
			settle();
		} catch (Exception e) {
			// Any failure, such as bad JSON or a missing word, is printed, and the session goes
			// on.
			out.println("cannot run '" + line + "': " + e);
		}
	}

	/** Calls a method of a JavaScript interface as the page does, its arguments given as JSON. */
	Object call(String name, String method, JSONArray args) throws Exception {
		Object bridge = web().getJavascriptInterface(name);
		if (bridge == null) throw new IllegalArgumentException("no interface " + name);
		// An overload is chosen only by name, annotation and argument count, and the first match
		// in getMethods order wins.
		for (Method m : bridge.getClass().getMethods()) {
			if (!m.getName().equals(method) || !m.isAnnotationPresent(JavascriptInterface.class)
					|| m.getParameterCount() != args.length()) continue;
			Class<?>[] types = m.getParameterTypes();
			Object[] a = new Object[types.length];
			// A JSON null becomes a null String. Every non-String parameter gets a float, and
			// getDouble throws on a non-number.
			for (int i = 0; i < a.length; i++) {
				// the bridges take strings and floats
				a[i] = types[i] == String.class ? (args.isNull(i) ? null : args.getString(i)) : (Object) (float) args.getDouble(i);
			}
			// Runs on bridgeThread and waits for it. A failure in the method arrives wrapped in an
			// ExecutionException.
			Object r = bridgeThread.submit(() -> m.invoke(bridge, a)).get();
			return m.getReturnType() == void.class ? Void.TYPE : r;
		}
		throw new IllegalArgumentException("no method " + name + "." + method + " taking " + args.length() + " arguments");
	}

	/** A link followed in the page: the app decides, and what it does not take is loaded. */
	void open(String url) {
		WebView v = webView();
		// true means the app handled the link itself. Otherwise it is loaded through the Web
		// shadow.
		if (web().getWebViewClient().shouldOverrideUrlLoading(v, request(url))) out.println("not loaded: " + url);
		else v.loadUrl(url);
	}

	void back() {
		MainActivity a = controller.get();
		// Both key down and key up are sent, so the activity sees a full back press.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		out.println(a.isFinishing() ? "activity finished" : "page " + webView().getUrl());
	}

	// Reads MainActivity's private field named web, so renaming that field breaks every test.
	WebView webView() { return (WebView) ReflectionHelpers.getField(controller.get(), "web"); }

	Web web() { return (Web) shadowOf(webView()); }

	/** Runs the app's pending work, on the main looper and its background threads, until it settles. */
	void settle() throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		do {
			// Idles the main looper, then the other live loopers, then calls a new engine's init
			// listener. It then waits on an empty task in the updater's bg executor, and repeats
			// while that work posts more to the main looper.
			main.idle();
			for (Looper l : ShadowLooper.getAllLoopers())
				if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
			// Robolectric never calls the engine's OnInitListener: the stand-in device does.
			TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
			if (tts != null && tts != inited) { inited = tts; shadowOf(tts).getOnInitListener().onInit(initStatus); }
			// Stops once the activity is destroyed, as during a relaunch. The activity report
			// below still runs.
			if (controller.get().isDestroyed()) break;
			Object updater = web().getJavascriptInterface("AmaniUpdate");
			((ExecutorService) ReflectionHelpers.getField(updater, "bg")).submit(() -> { }).get();
		} while (!main.isIdle());
		Application app = RuntimeEnvironment.getApplication();
		// Drains every requested activity start, so each is printed once.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			out.println("activity started: " + i.getAction() + (i.getData() == null ? "" : " " + i.getDataString()));
	}

	// Shaped like a user's tap: main frame, with a gesture, GET, no headers.
	static WebResourceRequest request(String url) {
		Uri u = Uri.parse(url);
		return new WebResourceRequest() {
			@Override public Uri getUrl() { return u; }
			@Override public boolean isForMainFrame() { return true; }
			@Override public boolean isRedirect() { return false; }
			@Override public boolean hasGesture() { return true; }
			@Override public String getMethod() { return "GET"; }
			@Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	/** The WebView's part: each URL loaded is requested through the app's own WebViewClient. */
	@Implements(WebView.class)
	public static class Web extends ShadowWebView {
		@RealObject WebView real;
		final List<String> scripts = new ArrayList<>();
		final List<String> served = new ArrayList<>();

		@Override @Implementation
		protected void loadUrl(String url) {
			// super records the URL for getLastLoadedUrl. The history entry is what back and
			// getUrl see.
			super.loadUrl(url);
			pushEntryToHistory(url);
			WebViewClient client = getWebViewClient();
			WebResourceResponse r = client == null ? null : client.shouldInterceptRequest(real, request(url));
			// Without a client or a response body, nothing is added to served.
			if (r == null || r.getData() == null) { out.println("load " + url + ": nothing served"); return; }
			try {
				String body = new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
				served.add(body);
				Matcher t = TITLE.matcher(body);
				// The size is counted in UTF-8 bytes, not chars.
				out.println("load " + url + ": " + r.getMimeType() + ", " + body.getBytes(StandardCharsets.UTF_8).length
						+ " bytes" + (t.find() ? ", title \"" + t.group(1).trim() + "\"" : ""));
			} catch (java.io.IOException e) { out.println("load " + url + ": " + e); }
		}

		@Override @Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			// super keeps only the last script. scripts keeps every one, for tests that look past
			// later scripts.
			super.evaluateJavascript(script, callback);
			scripts.add(script);
			out.println("script: " + script);
		}
	}

	/** The device's TTS engine: Robolectric's, printing each utterance it is given. */
	@Implements(TextToSpeech.class)
	public static class Engine extends ShadowTextToSpeech {
		@RealObject TextToSpeech real;

		@Override @Implementation
		protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
			// setSpeechRate and setPitch store percent ints in mParams, so a rate of 0.9 is kept
			// as 90 and printed as 0.9. Volume comes from the per-utterance params.
			Bundle p = ReflectionHelpers.getField(real, "mParams");
			Voice v = getCurrentVoice();
			out.println("speak \"" + text + "\" in " + getCurrentLanguage().toLanguageTag()
					+ " voice " + (v == null ? "-" : v.getName())
					+ " rate " + p.getInt(TextToSpeech.Engine.KEY_PARAM_RATE, 100) / 100f
					+ " pitch " + p.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH, 100) / 100f
					+ " volume " + params.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f));
			return super.speak(text, queueMode, params, utteranceId);
		}

		@Override @Implementation
		protected int stop() {
			out.println("engine stopped");
			return super.stop();
		}
	}
}
