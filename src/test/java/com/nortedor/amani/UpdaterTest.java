/*
 * Runs the Updater's check and apply jobs against a local HTTPS server, started once per class
 * from stubs/update-server, which serves version.json and a zip bundle from a temp folder. Before
 * each test the update base is pointed at that server, the folder is cleared and the activity
 * launched. Tests then publish builds, call AmaniUpdate through host.run, and read the
 * __amaniUpdate scripts, the served bodies and the live and next folders.
 */
package com.nortedor.amani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The update jobs against the update server's stand-in (stubs/update-server), run as its README says. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Start.Web.class, Start.Engine.class})
public class UpdaterTest {
	// The version and build stamp are newer than the bundled 1.0.0, so check treats this build as
	// an update.
	static final String NEWER = "{\"web\":\"2.0.0\",\"built\":\"2099-01-01T00:00:00Z\"}";
	static Process server;
	static Path site;
	static String base;

	final Start host = new Start();
	final Context app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		site = Files.createTempDirectory("update-site");
		// Runs the server source with this JVM's java launcher. Port 0 asks for a free port, and
		// stderr is merged so the first line read is the server's banner.
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/update-server/UpdateServer.java", "0", site.toString()).redirectErrorStream(true).start();
		String first = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		base = first.substring(first.indexOf("https://"));
	}

	@AfterClass
	public static void stopServer() { server.destroy(); }

	@Before
	public void launch() throws Exception {
		Start.out = new PrintStream(OutputStream.nullOutputStream());
		// Set for each test and cleared after, since one test swaps it for an http address.
		System.setProperty("amani.update.base", base);
		// Empties the served folder so files from one test don't reach the next.
		for (File f : site.toFile().listFiles()) Updater.deleteTree(f);
		host.launch();
	}

	@After
	public void unset() { System.clearProperty("amani.update.base"); }

	/** Puts a build on the server: its version.json, then path and text pairs. */
	static void publish(String version, String... files) throws Exception {
		Files.writeString(site.resolve("version.json"), version);
		for (int i = 0; i < files.length; i += 2) {
			Path f = site.resolve(files[i]);
			Files.createDirectories(f.getParent());
			Files.writeString(f, files[i + 1]);
		}
	}

	List<String> scripts() { return host.web().scripts; }

	// Builds the exact script the app evaluates for a state, version and message.
	static String update(String state, String version, String message) {
		return "window.__amaniUpdate && window.__amaniUpdate(\"" + state + "\",\"" + version + "\",\"" + message + "\")";
	}

	@Test
	public void newerBuildIsDownloadedThenAppliedAndLaunched() throws Exception {
		publish(NEWER, "app.html", "<title>2.0.0</title>", "js/main.js", "");
		// With nothing staged, apply loads nothing, so there is still one served page.
		host.run("AmaniUpdate.apply []");
		assertEquals(1, host.web().served.size());

		// check reports downloading and then ready. current stays 1.0.0 until apply.
		host.run("AmaniUpdate.check []");
		assertEquals(List.of(update("downloading", "2.0.0", ""), update("ready", "2.0.0", "")),
				scripts().subList(scripts().size() - 2, scripts().size()));
		assertEquals("1.0.0", host.call("AmaniUpdate", "current", new org.json.JSONArray()));

		host.run("AmaniUpdate.apply []");
		assertEquals(MainActivityTest.LIVE, host.web().getLastLoadedUrl());
		assertEquals("<title>2.0.0</title>", host.web().served.get(1));
		assertEquals("2.0.0", host.call("AmaniUpdate", "current", new org.json.JSONArray()));
		assertTrue(new File(Updater.liveDir(app), "js/main.js").isFile());

		host.run("relaunch");
		assertEquals(MainActivityTest.LIVE, host.web().getLastLoadedUrl());
		assertEquals("2.0.0", host.call("AmaniUpdate", "current", new org.json.JSONArray()));
	}

	@Test
	public void theSameBuildIsUpToDate() throws Exception {
		// Publishing the bundled version.json makes the server's build the same as the installed
		// one.
		Files.copy(Path.of("src/main/assets/www/version.json"), site.resolve("version.json"));
		host.run("AmaniUpdate.check []");
		assertEquals(update("uptodate", "1.0.0", ""), host.web().getLastEvaluatedJavascript());
	}

	@Test
	public void anIncompleteBundleIsAnErrorAndNothingIsStaged() throws Exception {
		// Without js/main.js the download is reported incomplete, nothing stays in nextDir, and
		// apply changes nothing.
		publish(NEWER, "app.html", "<title>2.0.0</title>");
		host.run("AmaniUpdate.check []");
		assertEquals(update("error", "2.0.0", "the downloaded update was incomplete"), host.web().getLastEvaluatedJavascript());
		assertFalse(Updater.nextDir(app).exists());
		host.run("AmaniUpdate.apply []");
		assertEquals(1, host.web().served.size());

		// a ready update, then a newer download that breaks off inside its second file
		publish(NEWER, "js/main.js", "");
		host.run("AmaniUpdate.check []");
		publish("{\"web\":\"3.0.0\",\"built\":\"2100-01-01T00:00:00Z\"}");
		// The second entry is opened but the stream is never finished, so the bytes end inside it
		// and unzipping fails with the ZLIB end-of-input error. The version comes back empty, and
		// apply still serves nothing new.
		ByteArrayOutputStream cut = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(cut);
		z.putNextEntry(new ZipEntry("app.html"));
		z.write("<title>3.0.0</title>".getBytes(StandardCharsets.UTF_8));
		z.putNextEntry(new ZipEntry("js/main.js"));
		Files.write(site.resolve("Amaniapps.zip"), cut.toByteArray());
		host.run("AmaniUpdate.check []");
		assertEquals(update("error", "", "Unexpected end of ZLIB input stream"), host.web().getLastEvaluatedJavascript());
		host.run("AmaniUpdate.apply []");
		assertEquals(1, host.web().served.size());
	}

	@Test
	public void unsafeAddressesAndZipEntriesAreRefused() throws Exception {
		// An http base is refused before anything is fetched.
		System.setProperty("amani.update.base", base.replace("https:", "http:"));
		host.run("AmaniUpdate.check []");
		assertEquals(update("error", "", "refusing a non-HTTPS update"), host.web().getLastEvaluatedJavascript());

		System.setProperty("amani.update.base", base);
		publish(NEWER);
		// An entry with ../ would land outside the target folder. It is refused, the message shows
		// the slash JSON-escaped, and no file appears in filesDir.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(site.resolve("Amaniapps.zip").toFile()))) {
			z.putNextEntry(new ZipEntry("../escaped.txt"));
			z.write(1);
		}
		host.run("AmaniUpdate.check []");
		assertEquals(update("error", "", "zip entry outside the target: ..\\/escaped.txt"), host.web().getLastEvaluatedJavascript());
		assertFalse(new File(app.getFilesDir(), "escaped.txt").exists());
	}
}
