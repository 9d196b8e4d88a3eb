/*
 * Stand-in for the maker's sync server (which cannot be had): a small local HTTPS server on
 * 127.0.0.1 that does the real work of each step SyncManager.runSync calls, with the app's own
 * protocol encoding (SyncCipher over the class "xy") and the password hash PasswordHasher makes:
 *   id=12 salt, id=13 login/profile, id=10 data per day both ways (keeps each user's uploaded
 *   lines per day by entry id and serves them back), id=3 definitions, id=22/20/21 attachment
 *   list, download and upload (stores and serves the files). The licence calls id=7 and id=8 are
 *   always refused.
 * Its key pair is made at start by the JDK's keytool (self-signed, CN=localhost, valid 2 days);
 * getTrustStore() is a PKCS12 trust store holding its certificate, for the run's
 * javax.net.ssl.trustStore setting. Point the app at getSyncUrl() (ServerConfig.syncUrl or the
 * SYNC_URL= line of Settings.ini). Run alone: main() prints both and serves until stopped.
 */
package com.fennenex.standin;

import com.fennenex.lib.obj.ByteChunk;
import com.fennenex.lib.sync.SyncCipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SyncServerStandIn {
	public static final String REFUSED = "Error (No such user or wrong password)";
	private static final String PASS = "changeit";

	private static class User {
		String salt;
		String hash;
		String profile = "";
		String definitions = "NumDefs=0\n";
		// date yyyymmdd -> entry id -> line
		final TreeMap<Integer, LinkedHashMap<String, String>> days = new TreeMap<Integer, LinkedHashMap<String, String>>();
		// "yyyy\name" -> file bytes
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
	}

	private final Map<String, User> users = new HashMap<String, User>();
	private HttpsServer server;
	private File trustStore;

	public static void main(String[] args) throws Exception {
		SyncServerStandIn s = new SyncServerStandIn();
		for (int i = 0; i + 1 < args.length; i += 2) {
			s.addUser(args[i], args[i + 1]);
		}
		s.start(args.length % 2 == 1 ? Integer.parseInt(args[args.length - 1]) : 0);
		System.out.println("SYNC_URL=" + s.getSyncUrl());
		System.out.println("-Djavax.net.ssl.trustStore=" + s.getTrustStore() + " -Djavax.net.ssl.trustStorePassword=" + PASS);
	}

	/** Registers an account as the web portal would: a fresh salt and the hashed password. */
	public synchronized void addUser(String email, String password) {
		User u = new User();
		u.salt = Long.toHexString(Double.doubleToLongBits(Math.random())).substring(0, 12);
		u.hash = hash(password, u.salt);
		users.put(email, u);
	}

	public synchronized void setProfile(String email, String iniText) {
		users.get(email).profile = iniText;
	}

	/** Lines "k=id|name|unit|kind|dataType|tags|min|max|numValues|scale|offset|description|format". */
	public synchronized void setDefinitions(String email, String... lines) {
		StringBuilder b = new StringBuilder("NumDefs=").append(lines.length).append('\n');
		for (String line : lines) {
			b.append(line).append('\n');
		}
		users.get(email).definitions = b.toString();
	}

	/** Starts on a free port and makes this JVM trust the server's certificate (the run's settings). */
	public void startTrusted() throws Exception {
		start(0);
		System.setProperty("javax.net.ssl.trustStore", getTrustStore());
		System.setProperty("javax.net.ssl.trustStorePassword", getTrustStorePassword());
	}

	public void start(int port) throws Exception {
		File dir = Files.createTempDirectory("sync-standin").toFile();
		File keys = new File(dir, "server.p12");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", PASS, "-keypass", PASS)
				.redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			ks.load(in, PASS.toCharArray());
		}
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(null, null);
		ts.setCertificateEntry("standin", ks.getCertificate("standin"));
		trustStore = new File(dir, "trust.p12");
		try (OutputStream out = new FileOutputStream(trustStore)) {
			ts.store(out, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String getSyncUrl() {
		return "https://localhost:" + server.getAddress().getPort() + "/frmJavaSync.aspx?";
	}

	public String getTrustStore() {
		return trustStore.getPath();
	}

	public static String getTrustStorePassword() {
		return PASS;
	}

	private void handle(HttpExchange ex) throws IOException {
		String reply;
		try {
			Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
			if (query.containsKey("edata")) {
				query = parseForm(plain(query.get("edata")));
			}
			byte[] raw = ex.getRequestBody().readAllBytes();
			Map<String, String> body = parseForm(new String(raw, "ISO-8859-1"));
			if (body.containsKey("edata")) {
				body = parseForm(plain(body.get("edata")));
			}
			synchronized (this) {
				reply = answer(query.get("id"), body);
			}
		} catch (Exception e) {
			reply = "Error: " + e;
		}
		byte[] out = reply.getBytes("UTF-8");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private String answer(String id, Map<String, String> body) throws IOException {
		if ("7".equals(id) || "8".equals(id)) {
			return "Error: licence service not available";
		}
		if ("12".equals(id)) {
			User u = users.get(body.get("email"));
			if (u == null) {
				return "Error: No such user";
			}
			return enc(Base64.getEncoder().encodeToString(u.salt.getBytes("ISO-8859-1")));
		}
		String password = body.get("password");
		if ("21".equals(id)) {
			body.put("email", new String(Base64.getDecoder().decode(body.get("email")), "UTF-8"));
			password = new String(Base64.getDecoder().decode(password), "UTF-8");
		}
		User u = users.get(body.get("email"));
		if (u == null || !u.hash.equals(password)) {
			return REFUSED;
		}
		if ("13".equals(id)) {
			return enc(u.profile);
		}
		if ("3".equals(id)) {
			return enc(u.definitions);
		}
		int from = Integer.parseInt(body.get("datumVon"));
		int to = Integer.parseInt(body.get("datumBis"));
		if ("10".equals(id)) {
			for (String line : body.get("data").split("\r\n")) {
				if (line.length() >= 53) {
					int date = Integer.parseInt(line.substring(0, 8));
					LinkedHashMap<String, String> day = u.days.get(date);
					if (day == null) {
						day = new LinkedHashMap<String, String>();
						u.days.put(date, day);
					}
					day.put(line.substring(8, 30), line);
				}
			}
			StringBuilder b = new StringBuilder(String.format("%-34s<data>", "Synchronisation erfolgreich!"));
			for (LinkedHashMap<String, String> day : u.days.subMap(from, true, to, true).values()) {
				// Stable by time (hhmm), so entries of one slot stay together.
				day.values().stream().sorted((a, c) -> a.substring(43, 47).compareTo(c.substring(43, 47)))
						.forEach(line -> b.append(line).append("\r\n"));
			}
			return enc(b.append("</data>").toString());
		}
		if ("22".equals(id)) {
			StringBuilder b = new StringBuilder();
			for (Map.Entry<Integer, LinkedHashMap<String, String>> day : u.days.subMap(from, true, to, true).entrySet()) {
				for (String line : day.getValue().values()) {
					String name = day.getKey() / 10000 + "\\" + line.substring(53);
					if (line.charAt(30) == '0' && line.startsWith("011", 47) && !u.files.containsKey(name)) {
						b.append(b.length() > 0 ? ";" : "").append(name);
					}
				}
			}
			return enc(b.toString());
		}
		if ("20".equals(id)) {
			byte[] file = u.files.get(body.get("filename"));
			if (file == null) {
				return "Error: Graphic file does not exists.";
			}
			return enc(Base64.getEncoder().encodeToString(file));
		}
		if ("21".equals(id)) {
			byte[] hex = body.get("data").getBytes("ISO-8859-1");
			int n = hex.length;
			// Undoes the client's digit swaps, in reverse order; a file under two bytes has none.
			if (n >= 4) {
				swap(hex, 3, n - 3);
				swap(hex, 2, n - 4);
				swap(hex, 1, n - 1);
				swap(hex, 0, n - 2);
			}
			byte[] file = new byte[n / 2];
			for (int i = 0; i < file.length; i++) {
				file[i] = (byte) Integer.parseInt(new String(hex, 2 * i, 2, "ISO-8859-1"), 16);
			}
			u.files.put(body.get("filename"), file);
			return "OK";
		}
		return "Error: unknown request id " + id;
	}

	/** The client's PasswordHasher.hashPassword for a server salt: MD5 rounds, length prefix, Base64. */
	static String hash(String password, String salt) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			String hashed = salt + hex(md5.digest(password.getBytes("ISO-8859-1")));
			for (int i = 0; i < 1024; i++) {
				hashed = hex(md5.digest(hashed.getBytes("ISO-8859-1")));
			}
			String text = String.format("%02d", salt.length()) + "45" + salt + hashed;
			return "@!" + Base64.getEncoder().encodeToString(text.getBytes("ISO-8859-1"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] digest) {
		StringBuilder b = new StringBuilder();
		for (byte d : digest) {
			b.append(String.format("%02X", d & 0xFF));
		}
		return b.toString();
	}

	private static void swap(byte[] b, int i, int j) {
		byte t = b[i];
		b[i] = b[j];
		b[j] = t;
	}

	private static String enc(String text) throws IOException {
		byte[] b = text.getBytes("UTF-8");
		return SyncCipher.encrypt(b, b.length);
	}

	private static String plain(String hex) throws IOException {
		ByteChunk c = SyncCipher.decrypt(hex);
		return new String(c.data, 0, c.length, "UTF-8");
	}

	private static Map<String, String> parseForm(String text) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (text == null) {
			return map;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}
}
