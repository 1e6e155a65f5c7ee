package com.nortedor.amani;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * On-device updater for the web app shown in the WebView, exposed to the page
 * through a JavascriptInterface.
 *
 *  - a version.json manifest is fetched from the update server,
 *  - a newer bundle zip is downloaded, extracted and verified in the
 *    background, HTTPS-only and size-capped,
 *  - the verified bundle is only swapped in when the page calls apply(),
 *  - the page is notified via window.__amaniUpdate(state, version, message).
 *
 * Versions are ordered by the "built" stamp using a plain string compare.
 */
public class Updater {

    // Update server base URL; the system property amani.update.base, read at each check, points
    // it elsewhere.
    private static final String BASE = "https://updates.example/Amaniapps/";
    private static final int TIMEOUT = 20000;
    // Sanity guard against a runaway/hijacked response.
    private static final long MAX_BUNDLE = 60L * 1024 * 1024;

    private final Context ctx;
    private final WebView web;
    /**
     * A single thread runs checks and cleanup one after another.
     */
    private final ExecutorService bg = Executors.newSingleThreadExecutor();

    /**
     * While empty, any non-empty manifest stamp compares as newer.
     */
    private volatile String currentBuilt = "";    // stamp of the live web version
    private volatile String currentVersion = "";  // visible version of the live
    private volatile String readyVersion = null;  // a downloaded, verified update awaiting apply()
    private volatile boolean busy = false;

    Updater(Context ctx, WebView web) {
        // The application context is kept so the updater does not hold on to an Activity.
        this.ctx = ctx.getApplicationContext();
        this.web = web;
    }

    // ---- storage ------------------------------------------------------

    static File liveDir(Context c) { return new File(c.getFilesDir(), "web-live"); }

    /** Downloaded verified bundle even NEWER than what's bundled → serve it. */
    static boolean useLive(Context c, String bundledBuilt) {
        File live = liveDir(c);
        if (!new File(live, "app.html").isFile()) return false;
        String b = readBuilt(new File(live, "version.json"));
        if (b.isEmpty()) return false;
        // A download that is the same age as or older than the bundled build is discarded.
        if (b.compareTo(bundledBuilt) <= 0) {
            deleteTree(live); // stale/older download → cleanup, serve bundled
            return false;
        }
        return true;
    }

    /** Sets the version and built stamp of the live web app. */
    void setCurrent(String version, String built) {
        currentVersion = version;
        currentBuilt = built;
    }

    // ---- JS-facing API ------------------------------------------------

    @JavascriptInterface
    public String current() { return currentVersion; }

    @JavascriptInterface
    public void check() {
        // A call made while a check is running is ignored. The finally block clears the flag, so a
        // failed check can be retried.
        if (busy) return;
        busy = true;
        bg.execute(() -> {
            try { doCheck(); }
            catch (Exception e) { notifyPage("error", "", String.valueOf(e.getMessage())); }
            finally { busy = false; }
        });
    }

    @JavascriptInterface
    public void apply() {
        if (readyVersion == null) return;
        // Swap on the UI thread, then load the new app html.
        web.post(() -> {
            File live = liveDir(ctx), next = nextDir(ctx), old = oldDir(ctx);
            // A leftover web-old from an earlier swap is removed first, because renameTo onto an
            // existing directory fails.
            deleteTree(old);
            // Two renames (not one atomic swap): between them "live" is absent.
            if (live.exists() && !live.renameTo(old)) return;
            if (!next.renameTo(live)) { old.renameTo(live); return; } // roll back
            readyVersion = null;
            File v = new File(live, "version.json");
            setCurrent(readVersion(v), readBuilt(v));
            web.loadUrl("https://appassets.androidplatform.net/live/app.html");
            // The old tree is deleted off the UI thread, after the new page has been requested.
            bg.execute(() -> deleteTree(old));
        });
    }

    // ---- core check/download ------------------------------------------

    private void doCheck() throws IOException {
        String base = System.getProperty("amani.update.base", BASE);
        // The changing t parameter keeps caches from serving an old manifest.
        JSONObject m = getJson(base + "version.json?t=" + System.currentTimeMillis());
        // A non-200 manifest response is reported as up to date, not as an error.
        if (m == null) { notifyPage("uptodate", "", ""); return; }
        String built = m.optString("built", "");
        String version = m.optString("web", "");
        // The plain string compare orders stamps correctly only when they have equal length; "9"
        // sorts after "10". An equal stamp counts as up to date.
        if (built.isEmpty() || built.compareTo(currentBuilt) <= 0) {
            notifyPage("uptodate", currentVersion, "");
            return;
        }
        notifyPage("downloading", version, "");
        File zip = new File(ctx.getCacheDir(), "bundle.zip");
        download(base + m.optString("bundle", "Amaniapps.zip"), zip);
        File next = nextDir(ctx);
        readyVersion = null; // the staged bundle is replaced: nothing is ready until it verifies
        deleteTree(next);
        if (!next.mkdirs()) throw new IOException("cannot create " + next);
        unzip(zip, next);
        // If extraction throws, this line is skipped and the zip stays until the next download
        // overwrites it.
        zip.delete();

        // Verify BEFORE staging: a corrupt/truncated bundle must never be kept.
        File view = new File(next, "app.html"), js = new File(next, "js/main.js");
        String newBuilt = readBuilt(new File(next, "version.json"));
        // The staged bundle must contain app.html, js/main.js and a non-empty stamp strictly newer
        // than the live one, or it is deleted.
        if (!view.isFile() || !js.isFile() || newBuilt.isEmpty()
                || newBuilt.compareTo(currentBuilt) <= 0) {
            deleteTree(next);
            notifyPage("error", version, "the downloaded update was incomplete");
            return;
        }
        readyVersion = version;
        notifyPage("ready", version, "");
    }

    // ---- HTTPS with timeouts ------------------------------------------

    private HttpURLConnection open(String u) throws IOException {
        URL url = new URL(u);
        if (!"https".equals(url.getProtocol())) throw new IOException("refusing a non-HTTPS update");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(TIMEOUT);
        c.setReadTimeout(TIMEOUT);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("Cache-Control", "no-cache");
        return c;
    }

    private JSONObject getJson(String u) throws IOException {
        HttpURLConnection c = open(u);
        try {
            if (c.getResponseCode() != 200) return null;
            StringBuilder sb = new StringBuilder();
            byte[] buf = new byte[4096];
            try (InputStream in = c.getInputStream()) {
                int n;
                // The length is checked before appending, so the text can end up to one 4096-byte
                // chunk past 65,536 chars.
                while ((n = in.read(buf)) > 0 && sb.length() < 65_536)
                    sb.append(new String(buf, 0, n, "UTF-8"));
            }
            return new JSONObject(sb.toString());
        } catch (JSONException e) { throw new IOException(e.getMessage()); }
        finally { c.disconnect(); }
    }

    private void download(String u, File dest) throws IOException {
        HttpURLConnection c = open(u);
        try {
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream();
                 OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[16384];
                int n;
                long total = 0;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // The limit is checked before each write, so at most 62,914,560 bytes reach
                    // disk. On failure the partial file stays in the cache dir.
                    if (total > MAX_BUNDLE) throw new IOException("bundle too large");
                    out.write(buf, 0, n);
                }
            }
        } finally {
            c.disconnect();
        }
    }

    // ---- zip (zip-slip safe) ------------------------------------------

    private void unzip(File zip, File destDir) throws IOException {
        String root = destDir.getCanonicalPath() + File.separator;
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                File f = new File(destDir, e.getName());
                // Canonical paths resolve "../" and absolute entry names, and the trailing
                // separator on root stops a sibling such as "web-next2" from passing the prefix
                // test.
                if (!f.getCanonicalPath().startsWith(root))
                    throw new IOException("zip entry outside the target: " + e.getName());
                if (e.isDirectory()) { f.mkdirs(); z.closeEntry(); continue; }
                File parent = f.getParentFile();
                if (parent != null) parent.mkdirs();
                try (OutputStream o = new FileOutputStream(f)) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = z.read(buf)) > 0) o.write(buf, 0, n);
                }
                z.closeEntry();
            }
        }
    }

    // ---- version files ("built" orders chronologically) ---------------

    static String readBuilt(File f) { return readField(f, "built"); }

    static String readVersion(File f) { return readField(f, "web"); }

    static String readField(File f, String field) {
        if (!f.isFile()) return "";
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[8192];
            // Only one read of up to 8192 bytes is parsed. Unparsable content, like a missing
            // file, yields "".
            int n = in.read(buf);
            return n <= 0 ? "" : new JSONObject(new String(buf, 0, n, "UTF-8")).optString(field, "");
        } catch (Exception e) { return ""; }
    }

    // ---- housekeeping --------------------------------------------------

    static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    static File nextDir(Context c) { return new File(c.getFilesDir(), "web-next"); }

    static File oldDir(Context c) { return new File(c.getFilesDir(), "web-old"); }

    // ---- page notification ----------------------------------------------

    private void notifyPage(String state, String version, String message) {
        // The guard skips the call when the page has not defined the hook. quote() turns each
        // argument into a JS string literal.
        String js = "window.__amaniUpdate && window.__amaniUpdate("
                + JSONObject.quote(state) + "," + JSONObject.quote(version)
                + "," + JSONObject.quote(message) + ")";
        // evaluateJavascript must run on the UI thread, and this is called from the background
        // thread.
        web.post(() -> {
            try { web.evaluateJavascript(js, null); } catch (Exception ignored) { /* page may be gone */ }
        });
    }
}
