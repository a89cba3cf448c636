/*
 * Tests the shared utility classes, one JUnit method per area, each independent of the others. Two
 * tests change JVM-wide defaults: the default time zone, and the default SSL socket factory of
 * `HttpsURLConnection`. Each restores them in a `finally` block, so a failing assertion cannot
 * leak them into later tests. The `http` test builds its own key store, an HTTPS server and a
 * plain HTTP server on loopback ports, then exercises `UrlUtils` against them.
 */
package evnedor.commons.utils;

import static org.junit.Assert.*;

import com.google.gson.internal.LazilyParsedNumber;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.DecoderException;
import org.junit.Test;

/**
 * Regras da biblioteca em que os jobs se apoiam: filtros e validações de texto, telefones, datas,
 * números, o id cifrado das fotos e as leituras de stream/arquivo.
 */
public class UtilsTest {

	@Test
	public void strings() throws Exception {
		// Keeps digits and a leading minus. The second minus, the letter and the spaces are
		// dropped, so " -12-3a " becomes "-123".
		assertEquals("-123", StringUtils.filtraNumeros(" -12-3a "));
		// The cast picks the overload: a null `String` gives "", while a null `Object` gives null.
		assertEquals("", StringUtils.filtraNumeros((String) null));
		assertNull(StringUtils.filtraNumeros((Object) null));
		assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, StringUtils.hexToBin("0aFF"));
		// Hex input is accepted in either case, and output is lowercase.
		assertEquals("0aff", StringUtils.binToHex(StringUtils.hexToBin("0aff")));
		try {
			// An odd-length hex string cannot form whole bytes and must throw `DecoderException`.
			StringUtils.hexToBin("abc");
			fail();
		} catch (DecoderException expected) {
		}
		// Null, empty and space-padded zeros count as zero. "007", "-0" and a long value do not.
		for (String zero : new String[]{null, "", " 000 ", "0"})
			assertTrue(zero, StringUtils.isZero(zero));
		for (String notZero : new String[]{"007", "-0", "1700000000000"})
			assertFalse(notZero, StringUtils.isZero(notZero));
		assertEquals("999m", StringUtils.metersToDisplay(999));
		// The expected value goes through `NumberUtils.format`, so the decimal separator is not
		// hard-coded. Below 1000 the value stays in meters.
		assertEquals(NumberUtils.format(1.5) + "km", StringUtils.metersToDisplay(1500));
		assertTrue(StringUtils.isCpfValid("529.982.247-25"));
		// Changing only the last check digit must fail, and so must a number made of one repeated
		// digit.
		assertFalse(StringUtils.isCpfValid("529.982.247-24"));
		assertFalse(StringUtils.isCpfValid("111.111.111-11"));
		assertTrue(StringUtils.isCnpjValid("11.222.333/0001-81"));
		assertFalse(StringUtils.isCnpjValid("11.222.333/0001-80"));
		assertEquals(0, StringUtils.lastIndexOfDifferenceIgnoreCase(null, "abc"));
	}

	@Test
	public void phones() {
		// Strips the formatting and prefixes the country code. A blank number gives null.
		assertEquals("+5511987654321", PhoneUtils.normalizaTelefone("+55", "(11) 98765-4321"));
		assertNull(PhoneUtils.normalizaTelefone("+55", " "));
		assertTrue(PhoneUtils.isValid("+55", "11987654321"));
		// Ten-digit Brazilian numbers pass only for some leading digits: the one starting with 7
		// passes, the one with 8 fails. Twelve digits fail.
		assertTrue(PhoneUtils.isValid("+55", "1178654321"));
		assertFalse(PhoneUtils.isValid("+55", "1187654321"));
		assertFalse(PhoneUtils.isValid("+55", "119876543210"));
		assertTrue(PhoneUtils.isValid("+1", "2025550123"));
		// Under +1, a number starting with 1 is rejected.
		assertFalse(PhoneUtils.isValid("+1", "1025550123"));
		assertTrue(PhoneUtils.isValid("+44", "7911123"));
		assertFalse(PhoneUtils.isValid("+44", "79111"));
		assertFalse(PhoneUtils.isValid("+44", "79111a3"));
		// The region code must match the number's country code. An unknown region fails.
		assertTrue(PhoneUtils.isInternacionalNumberValid("PT", "+351912345678"));
		assertFalse(PhoneUtils.isInternacionalNumberValid("PT", "+351812345678"));
		assertFalse(PhoneUtils.isInternacionalNumberValid("BR", "+351912345678"));
		assertFalse(PhoneUtils.isInternacionalNumberValid("XX", "+351912345678"));
		// An 8-digit local number gains the country code, the area code and a leading 9. One
		// already starting with "+" keeps its own country code.
		assertEquals("+5511987654321", PhoneUtils.getCelular("+55", "11", "8765-4321"));
		assertEquals("+12025550123", PhoneUtils.getCelular("+55", "11", "+1 (202) 555-0123"));
		// Picks the mobile number out of free text that also holds a landline.
		assertEquals("+5511987654321", PhoneUtils.extraiCelular("+55", "11", "fixo 3333-4444, cel 98765-4321"));
		// A number whose local part starts with 7 is returned unchanged.
		assertEquals("+551170123456", PhoneUtils.checkAddNineDigit("+551170123456"));
	}

	@Test
	public void datesAndNumbers() {
		Date d = DateUtils.get(15, Calendar.MARCH, 2024, 10, 0, 0);
		assertTrue(DateUtils.isSameDay(d, DateUtils.get(15, Calendar.MARCH, 2024, 23, 59, 59)));
		assertFalse(DateUtils.isSameDay(d, DateUtils.addDays(d, 1)));
		assertTrue(DateUtils.isSameDay(DateUtils.get(12, Calendar.MARCH, 2024), DateUtils.addDays(d, -3)));
		// Two minutes old against a one-minute limit is expired.
		assertTrue(DateUtils.expired(DateUtils.addMinutes(new Date(), -2), Calendar.MINUTE, 1));
		assertFalse(DateUtils.expired(new Date(), Calendar.MINUTE, 1));
		// Offsets are in minutes: -150 maps to a zone whose raw offset is -150 × 60,000 =
		// -9,000,000 ms.
		assertEquals(-150 * 60000, TimeZone.getTimeZone(DateUtils.getTimeZoneByOffSet(-150)).getRawOffset());
		assertEquals(330, DateUtils.getTimeZoneOffSet(TimeZone.getTimeZone(DateUtils.getTimeZoneByOffSet(330))));
		// Asking for day 31 from a date in April (30 days) yields 31 March.
		assertEquals(DateUtils.get(31, Calendar.MARCH, 2024), DateUtils.getDataBase(DateUtils.get(10, Calendar.APRIL, 2024), 31));
		TimeZone tz = TimeZone.getDefault();
		try {
			// New York moves its clocks on 10 March 2024, so noon on the 9th to noon on the 11th
			// is only 47 h. The result must still be 2 days.
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			assertEquals(2, DateUtils.getDaysDiferenceIgnoreTime(DateUtils.get(9, Calendar.MARCH, 2024, 12, 0, 0), DateUtils.get(11, Calendar.MARCH, 2024, 12, 0, 0)));
		} finally {
			TimeZone.setDefault(tz);
		}
		// Compares numeric values, not text: "10" > "9.5", and "1.0" equals "1".
		assertTrue(NumberUtils.compare(new LazilyParsedNumber("10"), new LazilyParsedNumber("9.5")) > 0);
		assertEquals(0, NumberUtils.compare(new LazilyParsedNumber("1.0"), new LazilyParsedNumber("1")));
		assertEquals(7L, NumberUtils.toLong(7));
		assertEquals(3, NumberUtils.toInt(null, 3));
	}

	@Test
	public void cryptoAndIo() throws Exception {
		String id = CryptoUtils.encryptHex("123");
		// The id is 32 lowercase hex chars and deterministic. A different input must give a
		// different id.
		assertTrue(id, id.matches("[0-9a-f]{32}"));
		assertEquals(id, CryptoUtils.encryptHex("123"));
		assertNotEquals(id, CryptoUtils.encryptHex("124"));
		byte[] body = "{\"result\":0,\"nome\":\"ação\"}".getBytes(StandardCharsets.UTF_8);
		assertEquals(new String(body, StandardCharsets.UTF_8), IOUtils.readString(new ByteArrayInputStream(body), -1));
		// A 5-byte buffer is smaller than the body and splits the two-byte UTF-8 chars, yet the
		// full text must come back.
		assertEquals(new String(body, StandardCharsets.UTF_8), IOUtils.readString(new ByteArrayInputStream(body), 5));
		assertNull(IOUtils.readString(null, 0));
		assertArrayEquals(body, IOUtils.readFully(new ByteArrayInputStream(body)));
		File f = File.createTempFile("foto", ".pdf");
		FileUtils.writeByteArrayToFile(f, body);
		assertEquals(DigestUtils.md5Hex(body), DigestUtils.md5Hex(f));
		assertEquals("pdf", FileUtils.getFileExtensionWithoutDot(f.getName(), "dat"));
		// A name without a dot falls back to the given default extension.
		assertEquals("dat", FileUtils.getFileExtensionWithoutDot("0cc175b9v1x", "dat"));
		FileUtils.delete(f.getPath());
		assertFalse(f.exists());
		// Deleting a file that no longer exists, or a null path, must not throw.
		FileUtils.delete(f);
		FileUtils.delete((String) null);
	}

	/**
	 * Servidor local: gzip com Content-Length compactado, texto UTF-8 maior que o buffer de leitura
	 * e um POST redirecionado (http -> https) para outro host.
	 */
	@Test
	public void http() throws Exception {
		// One ASCII char, then 3000 two-byte chars, makes 6001 bytes. The single "a" puts each "ç"
		// at odd offsets, so any even-sized read buffer ends inside a character.
		String texto = "a" + "ç".repeat(3000);
		// 10,000 bytes of XML, sent gzip-compressed. The Content-Length header is the compressed
		// size, so the client must not expect 10,000 bytes on the wire.
		byte[] xml = "<x/>".repeat(2500).getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(xml);
		}
		char[] senha = "segredo".toCharArray();
		// Runs the JDK's own `keytool` to create a key pair for localhost, with a matching SAN so
		// hostname checks pass. Exit code 0 is asserted before the store is loaded.
		File ks = new File(System.getProperty("java.io.tmpdir"), "utilstest" + System.nanoTime() + ".p12");
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(), "-storepass", "segredo",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").start().waitFor());
		KeyStore k = KeyStore.getInstance(ks, senha);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(k, senha);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The trust managers come from the same store, so the self-signed certificate is trusted
		// on the client side.
		tmf.init(k);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// Holds the `Authorization` header and the body as received by the HTTPS server.
		String[] visto = new String[2];
		// Port 0 lets the OS choose a free port, which is read back through `getAddress()`.
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", x -> {
			visto[0] = x.getRequestHeaders().getFirst("Authorization");
			visto[1] = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			String p = x.getRequestURI().getPath();
			byte[] b = p.equals("/gz") ? gz.toByteArray() : texto.getBytes(StandardCharsets.UTF_8);
			if (p.equals("/gz"))
				x.getResponseHeaders().add("Content-Encoding", "gzip");
			if (p.equals("/post")) {
				x.getResponseHeaders().add("Location", "https://localhost:" + https.getAddress().getPort() + "/");
				x.sendResponseHeaders(302, -1);
			} else {
				x.sendResponseHeaders(200, b.length);
				x.getResponseBody().write(b);
			}
			x.close();
		});
		http.start();
		https.start();
		SSLSocketFactory padrao = HttpsURLConnection.getDefaultSSLSocketFactory();
		// Swapped so that `HttpsURLConnection` trusts the test certificate during the redirect. It
		// is restored in `finally`.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		try {
			String url = "http://127.0.0.1:" + http.getAddress().getPort();
			assertArrayEquals(xml, UrlUtils.download(url + "/gz"));
			assertEquals(texto, UrlUtils.getContent(UrlUtils.getConnection(url + "/txt", 5000), StandardCharsets.UTF_8));
			// The POST must follow the redirect with its body intact. The HTTPS server must not
			// receive the `Authorization` header sent to the first host.
			assertEquals(200, UrlUtils.getConnection(url + "/post", "POST", "{\"a\":1}", "application/json", "Basic c2VuaGE=", null, 5000).getResponseCode());
			assertNull(visto[0]);
			assertEquals("{\"a\":1}", visto[1]);
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(padrao);
			http.stop(0);
			https.stop(0);
			ks.delete();
		}
	}
}
