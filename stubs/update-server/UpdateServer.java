/*
 * Stand-in for the app's over-the-air update server, which cannot be reached from here.
 * It serves, over HTTPS, <base>/version.json from a folder, and <base>/<bundle> (version.json's
 * "bundle" field, default Amaniapps.zip): that file itself if the folder has one, else the
 * folder's plain files zipped as they are asked for.
 *
 *   java stubs/update-server/UpdateServer.java PORT FOLDER [KEYSTORE]
 *
 * KEYSTORE (default target/update-server.p12, password amani-stub) holds the self-signed
 * certificate for localhost that the build makes with keytool. Port 0 takes a free port; the
 * base address is printed on the first line.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
	static final String BASE = "/Amaniapps/";
	static final Pattern BUNDLE = Pattern.compile("\"bundle\"\\s*:\\s*\"([^\"]+)\"");

	public static void main(String[] args) throws Exception {
		Path folder = Path.of(args[1]);
		char[] pass = "amani-stub".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args.length > 2 ? args[2] : "target/update-server.p12")) { ks.load(in, pass); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext(BASE, ex -> {
			try (ex) { serve(ex, folder); }
			catch (Exception e) { System.out.println("error: " + e); }
		});
		server.start();
		System.out.println("serving " + folder + " at https://localhost:" + server.getAddress().getPort() + BASE);
	}

	static void serve(HttpExchange ex, Path folder) throws IOException {
		String name = ex.getRequestURI().getPath().substring(BASE.length());
		Path version = folder.resolve("version.json");
		byte[] body = null;
		if (name.equals("version.json") && Files.isRegularFile(version)) body = Files.readAllBytes(version);
		else if (Files.isRegularFile(version)) {
			Matcher m = BUNDLE.matcher(Files.readString(version));
			String bundle = m.find() ? m.group(1) : "Amaniapps.zip";
			if (name.equals(bundle)) body = Files.isRegularFile(folder.resolve(bundle)) ? Files.readAllBytes(folder.resolve(bundle)) : zip(folder);
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + (body == null ? 404 : 200));
		if (body == null) { ex.sendResponseHeaders(404, -1); return; }
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(body); }
	}

	/** The folder's files, by their paths inside it. */
	static byte[] zip(Path folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		List<Path> files;
		try (Stream<Path> s = Files.walk(folder)) { files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
		try (ZipOutputStream z = new ZipOutputStream(bytes)) {
			for (Path f : files) {
				z.putNextEntry(new ZipEntry(folder.relativize(f).toString().replace('\\', '/')));
				z.write(Files.readAllBytes(f));
				z.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
