package com.nortedor.amani;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewAssetLoader;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Amani host: a full-screen WebView that serves the app from https://appassets.androidplatform.net.
 *
 * Asset paths:
 *   /live/  -> the over-the-air update directory (see Updater.liveDir)
 *   /       -> the bundled assets (the app itself lives under /www/)
 *
 * Which root a launch uses is decided by Updater.useLive.
 */
public class MainActivity extends AppCompatActivity {
	private static final String ORIGIN = "https://appassets.androidplatform.net";

	private WebView web;
	private TtsBridge tts;
	private Updater updater;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		// The live directory is created up front because the path handler serves from it even
		// before any update has landed.
		File live = Updater.liveDir(this);
		if (!live.exists()) live.mkdirs();

		// Handlers match in order, so /live/ must come before the catch-all / or live files would
		// be looked up in the bundled assets.
		WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
				.addPathHandler("/live/", new WebViewAssetLoader.InternalStoragePathHandler(this, live))
				.addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(this))
				.build();

		web = new WebView(this);
		setContentView(web);

		WebSettings ws = web.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setDatabaseEnabled(true);
		ws.setMediaPlaybackRequiresUserGesture(false);
		ws.setSupportZoom(false);
		ws.setBuiltInZoomControls(false);
		ws.setTextZoom(100);
		ws.setCacheMode(WebSettings.LOAD_DEFAULT);
		ws.setAllowFileAccess(false);
		ws.setAllowContentAccess(false);

		tts = new TtsBridge(this, web);
		web.addJavascriptInterface(tts, "AmaniTTS");
		web.addJavascriptInterface(new AudioBridge(this), "AmaniAudio");
		updater = new Updater(this, web);
		web.addJavascriptInterface(updater, "AmaniUpdate");

		web.setWebChromeClient(new WebChromeClient() {
			// Pipe the page's console into logcat so page errors show in the dump.
			@Override
			public boolean onConsoleMessage(ConsoleMessage m) {
				Log.i("AmaniWeb", m.message() + "  (" + m.sourceId() + ":" + m.lineNumber() + ")");
				return true;
			}
		});

		web.setWebViewClient(new WebViewClient() {
			@Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
				return loader.shouldInterceptRequest(r.getUrl());
			}
			@Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
				Uri u = r.getUrl();
				if ("mailto".equals(u.getScheme())) {              // open in mail app
					// Failures are swallowed so a device with no mail app does not crash the page;
					// the link is consumed either way.
					try { Intent i = new Intent(Intent.ACTION_SENDTO, u); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); } catch (Exception e) { }
					return true;
				}
				// Returning true blocks the load, so any URL outside the asset origin is dropped
				// rather than opened in the WebView.
				return !u.toString().startsWith(ORIGIN);           // keep app navigation in-WebView
			}
		});

		web.setBackgroundColor(0xFFE7EEFF);                          // background until the page paints
		hideSystemBars();

		// Choose the app root and record what it is, so the page can report it.
		String bundledBuilt = bundledBuilt();
		// The root and the reported version and build must come from the same place, so all three
		// read the same useLive flag.
		boolean useLive = Updater.useLive(this, bundledBuilt);
		updater.setCurrent(
				useLive ? Updater.readVersion(new File(live, "version.json")) : bundledVersion(),
				useLive ? Updater.readBuilt(new File(live, "version.json")) : bundledBuilt);

		// A restored WebView keeps its own history and page, so loading the start URL again would
		// replace it.
		if (state != null) {
			web.restoreState(state);
		} else {
			web.loadUrl(ORIGIN + (useLive ? "/live/app.html" : "/www/app.html"));
		}
	}

	/** App build timestamp from the bundled version.json (its "built" field). */
	private String bundledBuilt() { return bundledField("built"); }

	private String bundledVersion() { return bundledField("web"); }

	private String bundledField(String name) {
		try {
			try (InputStream in = getAssets().open("www/version.json")) {
				// Only one read of up to 8192 bytes is taken, so a longer or partially delivered
				// file is parsed from its first chunk only.
				byte[] b = new byte[8192];
				int n = in.read(b);
				// An empty or unreadable file yields "" for every field, the same as a missing
				// key.
				if (n <= 0) return "";
				return new JSONObject(new String(b, 0, n, "UTF-8")).optString(name, "");
			}
		} catch (Exception e) { return ""; }
	}

	/** Immersive full-screen, re-asserted on resume/focus. */
	private void hideSystemBars() {
		View d = getWindow().getDecorView();
		d.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The system can show the bars again after a dialog or swipe, so they are hidden again
		// whenever focus returns.
		if (hasFocus) hideSystemBars();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		// Back walks the WebView history first and only leaves the activity when there is nothing
		// to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && web != null && web.canGoBack()) { web.goBack(); return true; }
		return super.onKeyDown(keyCode, e);
	}

	@Override
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		web.saveState(out);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The page's pause hook is called before web.onPause() so it still runs while the WebView
		// is active.
		if (web != null) { web.evaluateJavascript("window.__amaniPause && window.__amaniPause()", null); web.onPause(); }
		if (tts != null) tts.stop();
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    // pauseTimers() is global to all WebViews in the process, hence paired with resumeTimers()
	    // in onStart.
	    if (web != null) web.pauseTimers();     // halt JS timers while backgrounded
	}
	@Override
	protected void onStart() {
	    super.onStart();
	    if (web != null) web.resumeTimers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (web != null) { web.onResume(); web.evaluateJavascript("window.__amaniResume && window.__amaniResume()", null); }
		hideSystemBars();
	}

	@Override
	protected void onDestroy() {
		// The TTS bridge is released before the WebView is destroyed, since it posts scripts into
		// the WebView.
		if (tts != null) { tts.release(); tts = null; }
		if (web != null) { web.destroy(); web = null; }
		super.onDestroy();
	}
}
