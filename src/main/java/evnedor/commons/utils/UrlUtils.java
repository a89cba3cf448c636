/*
 * Opens HTTP(S) connections with a chosen method, headers, body and timeout, follows 301/302
 * redirects by hand, and reads responses back as text or bytes. The convenience getConnection
 * overloads turn their header arguments into a map through buildHeaders and wrap a String body in
 * a resettable stream. The map-and-stream overload then builds the request with buildConnection
 * and loops over redirects. Callers pass the returned connection to getContent or readStream,
 * which decompress gzip or deflate bodies; getContent also turns non-success status codes into
 * HttpException subclasses. Query-string parsing, parameter formatting and retry delays complete
 * the helpers.
 */
package evnedor.commons.utils;

import evnedor.commons.exception.HttpException;
import evnedor.commons.exception.HttpInternalServerError;
import evnedor.commons.exception.HttpUnprocessableEntityException;

import com.google.gson.JsonElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;

public class UrlUtils {

	private static final String PARAMETER_SEPARATOR = "&";
	private static final String NAME_VALUE_SEPARATOR = "=";

	public static HttpURLConnection getConnection(final String url, final int timeout) throws KeyManagementException, NoSuchAlgorithmException, IOException {
		// A fresh mutable map is passed because the redirect loop writes Cookie and Referer into
		// it.
		return getConnection(url, "GET", (InputStream) null, new HashMap<>(), timeout);
	}

	public static HttpURLConnection getConnection(final String url, final String metodo, final String body, final String contentType, final int timeout)
			throws IOException, KeyManagementException, NoSuchAlgorithmException {
		return getConnection(url, metodo, body, buildHeaders(contentType, null, null, null, null, null, null), timeout);
	}

	public static HttpURLConnection getConnection(final String url, final String metodo, final String body, final String contentType, final String token,
			final int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		return getConnection(url, metodo, body, buildHeaders(contentType, null, null, null, token, null, null), timeout);
	}

	public static HttpURLConnection getConnection(final String url, final String metodo, final String body, final String contentType, final String authorization,
			final String apiKey, final int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		return getConnection(url, metodo, body, buildHeaders(contentType, authorization, apiKey, null, null, null, null), timeout);
	}

	public static HttpURLConnection getConnection(final String url, final String metodo, final String body, final String contentType, final String token,
			final String usuario, final String senha, final int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		return getConnection(url, metodo, body, buildHeaders(contentType, null, null, null, token, usuario, senha), timeout);
	}

	public static HttpURLConnection getConnection(final String url, final String metodo, final String body, final String contentType, final String authorization,
			final String apiKey, final String xToken, final String token, final String usuario, final String senha, final int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		return getConnection(url, metodo, body, buildHeaders(contentType, authorization, apiKey, xToken, token, usuario, senha), timeout);
	}

	/**
	 * Only non-null arguments become headers, so a request with a null Authorization or token
	 * carries no such header at all. Header names are fixed here and must match the names stripped
	 * on cross-host redirects.
	 */
	private static Map<String, String> buildHeaders(final String contentType, final String authorization, final String apiKey, final String xToken, final String token, final String usuario, final String senha) {
		final Map<String, String> headers = new HashMap<>();
		if (contentType != null) {
			headers.put("Content-Type", contentType);
		}
		if (authorization != null) {
			headers.put("Authorization", authorization);
		}
		if (apiKey != null) {
			headers.put("api_key", apiKey);
		}
		if (xToken != null) {
			headers.put("X-Token", xToken);
		}
		if (token != null) {
			headers.put("token", token);
		}
		if (usuario != null) {
			headers.put("usuario", usuario);
		}
		if (senha != null) {
			headers.put("senha", senha);
		}
		return headers;
	}

	public static HttpURLConnection getConnection(final String addr, final String metodo, final String body, final Map<String, String> headers, final int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {

		final HttpURLConnection connection;
		// A ByteArrayInputStream is used because it supports reset, which the redirect loop needs
		// to resend the body. The stream is closed only after the whole request, including any
		// redirects, has completed.
		try (ByteArrayInputStream input = (body != null ? new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)) : null)) {

			connection = getConnection(addr, metodo, input, headers, timeout);
		}
		return connection;
	}

	/**
	 * headers must be a non-null, modifiable map whenever a redirect can occur, because the loop
	 * writes Cookie and Referer into it and the caller sees those changes. A non-null body must
	 * support reset. buildConnection enables the JDK's own redirect following, so the 301/302
	 * responses reaching this loop are ones it did not follow itself, such as a switch between
	 * http and https. Other 3xx codes are returned as they are.
	 */
	public static HttpURLConnection getConnection(final String addr, final String metodo, final InputStream body, final Map<String, String> headers, final int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		HttpURLConnection con = buildConnection(addr, metodo, body, headers, timeout);

		String location = addr;
		int responseCode = con.getResponseCode();
		// Segue os redirecionamentos manualmente, repassando cookies e referer (credenciais e cookies só no mesmo host)
		while (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
			String newLocation = con.getHeaderField("Location");
			final String cookies = con.getHeaderField("Set-Cookie");
			if (cookies != null) {
				headers.put("Cookie", cookies);
			}
			headers.put("Referer", location);
			// When the host changes, for example from a.example to b.example, every credential
			// header and the just-copied Cookie are dropped. Referer is kept.
			if (!new URL(location).getHost().equalsIgnoreCase(new URL(newLocation).getHost())) {
				headers.keySet().removeAll(Arrays.asList("Authorization", "api_key", "X-Token", "token", "usuario", "senha", "Cookie"));
			}
			location = newLocation;
			if (body != null) {
				// o corpo já foi enviado: volta ao início para reenviá-lo
				body.reset();
			}
			// Each hop builds a new connection and sends the request again with the same method
			// and the updated headers.
			con = buildConnection(location, metodo, body, headers, timeout);
			responseCode = con.getResponseCode();
		}
		return con;
	}

	/**
	 * Every request property has to be set before getOutputStream, because writing the body opens
	 * the connection, and later property changes are no longer accepted.
	 */
	private static HttpURLConnection buildConnection(final String addr, final String metodo, final InputStream body, final Map<String, String> headers, final int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		final URL url = new URL(addr);
		final HttpURLConnection con = (HttpURLConnection) url.openConnection();

		checkHttps(con);
		if (headers != null) {
			for (final Map.Entry<String, String> cursor : headers.entrySet()) {
				con.setRequestProperty(cursor.getKey(), cursor.getValue());
			}
		}
		// HttpURLConnection rejects PATCH as a request method, so PATCH goes out as POST with an
		// X-HTTP-Method-Override header carrying the real method.
		con.setRequestMethod(metodo.equals("PATCH") ? "POST" : metodo);

		if (metodo.equals("PATCH")) {
			con.setRequestProperty("X-HTTP-Method-Override", "PATCH");
		}

		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		con.setDoInput(true);
		// Output is enabled only when there is a body.
		con.setDoOutput(body != null);
		con.setUseCaches(false);
		con.setInstanceFollowRedirects(true);
		con.setRequestProperty("User-Agent", "Mozilla/5.0 Chrome/52.0.2743.116");
		// This matches the gzip and deflate handling in getUncompressedInputStream; responses in
		// other encodings are read as they come.
		con.setRequestProperty("Accept-Encoding", "gzip, deflate");

		if (body != null) {
			try (OutputStream out = con.getOutputStream()) {
				IOUtils.copy(body, out);
			}
		}
		return con;
	}

	/**
	 * Resets HTTPS connections to the JVM-wide default socket factory and hostname verifier.
	 */
	private static void checkHttps(final HttpURLConnection con) throws KeyManagementException, NoSuchAlgorithmException {
		if (con instanceof HttpsURLConnection) {
			final HttpsURLConnection connection = (HttpsURLConnection) con;
			connection.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
			connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		}
	}

	public static Map<String, String> getQueryParameters(final URL url) {
		final HashMap<String, String> params = new HashMap<>();

		if (StringUtils.isNotBlank(url.getQuery())) {
			try (Scanner scanner = new Scanner(url.getQuery());) {
				parse(params, scanner);
			}
		}
		return params;
	}

	public static Map<String, String> getQueryParameters(final String url) {
		final HashMap<String, String> params = new HashMap<>();

		if (StringUtils.isNotBlank(url)) {
			try (Scanner scanner = new Scanner(url);) {
				parse(params, scanner);
			}
		}
		return params;
	}

	/**
	 * Splits on '&' and then on '='. For "a=1&b&c=x%20y" the result is a to "1", b to null and c
	 * to "x y". "a=b=c" yields three parts and throws IllegalArgumentException. "a=" splits to one
	 * part, so its value is null. For a repeated name, the last value wins.
	 */
	private static void parse(final HashMap<String, String> params, final Scanner scanner) {
		try {
			scanner.useDelimiter(PARAMETER_SEPARATOR);
			while (scanner.hasNext()) {
				final String[] nameValue = scanner.next().split(NAME_VALUE_SEPARATOR);
				if (nameValue.length == 0 || nameValue.length > 2) {
					throw new IllegalArgumentException("bad parameter");
				}

				final String name = URLDecoder.decode(nameValue[0], "UTF8");
				String value = null;
				if (nameValue.length == 2) {
					value = URLDecoder.decode(nameValue[1], "UTF8");
				}
				params.put(name, value);
			}
		} catch (final UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The body is read before the status is checked, so the error body becomes the exception
	 * message.
	 */
	public static String getContent(final HttpURLConnection con, final Charset charset) throws HttpException, IOException {
		String conteudo = readStream(con, charset);
		validateResponseCode(con, conteudo);
		return conteudo;
	}

	public static String getContent(final HttpURLConnection con) throws HttpException, IOException {
		String conteudo = readStream(con);
		validateResponseCode(con, conteudo);
		return conteudo;
	}

	/**
	 * 500 and 422 map to their own exception types. 200, 201, 202 and 204 pass, and every other
	 * code, including redirects, throws HttpException.
	 */
	private static void validateResponseCode(final HttpURLConnection con, final String conteudo) throws IOException, HttpException {
		int code = con.getResponseCode();
		if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
			throw new HttpInternalServerError(conteudo);
		} else if (code == HttpUnprocessableEntityException.HTTP_UNPROCESSABLE_ENTITY_ERROR) {
			throw new HttpUnprocessableEntityException(conteudo);
		} else if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NO_CONTENT && code != HttpURLConnection.HTTP_CREATED && code != HttpURLConnection.HTTP_ACCEPTED) {
			throw new HttpException(con.getResponseCode(), conteudo);
		}
	}

	/**
	 * Returns an empty string when the connection has no readable stream.
	 */
	public static String readStream(final HttpURLConnection con, final Charset charset) throws IOException {
		final StringBuilder buffer = new StringBuilder();
		try (Reader reader = getUncompressedInputStreamReader(con, charset);) {
			if (reader != null) {
				int chars;
				final char[] buf = new char[4096];
				while ((chars = reader.read(buf)) > 0) {
					buffer.append(buf, 0, chars);
				}
			}
			return buffer.toString();
		}
	}

	/**
	 * The reader here uses the platform default charset.
	 */
	public static String readStream(final HttpURLConnection con) throws IOException {
		final StringBuilder buffer = new StringBuilder();
		try (InputStreamReader reader = getUncompressedInputStreamReader(con);) {
			if (reader != null) {
				int chars;
				final char[] buf = new char[4096];
				while ((chars = reader.read(buf)) > 0) {
					buffer.append(new String(buf, 0, chars));
				}
			}
			return buffer.toString();
		}
	}

	public static InputStream getUncompressedInputStream(final HttpURLConnection con) throws IOException {
		final String encoding = con.getContentEncoding();
		InputStream in;
		// 2xx responses are read from the input stream and all others from the error stream. The
		// error stream can be null, which makes this method return null.
		int response = con.getResponseCode();
		if (response >= 200 && response <= 299) {
			in = con.getInputStream();
		} else {
			// Error Handling
			in = con.getErrorStream();
		}
		if (in == null) {
			return null;
		}
		if (encoding != null) {
			if (encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			} else if (encoding.equalsIgnoreCase("deflate")) {
				in = new InflaterInputStream(in, new Inflater(true));
			}
		}
		return in;
	}

	private static InputStreamReader getUncompressedInputStreamReader(final HttpURLConnection con) throws IOException {
		final InputStream inputStream = getUncompressedInputStream(con);
		if (inputStream == null) {
			return null;
		}
		return new InputStreamReader(inputStream);
	}

	public static Reader getUncompressedInputStreamReader(final HttpURLConnection con, final Charset charset) throws IOException {
		final InputStream inputStream = getUncompressedInputStream(con);
		if (inputStream == null) {
			return null;
		}

		return new InputStreamReader(inputStream, charset);
	}

	/**
	 * Date becomes epoch milliseconds, so new Date(0) gives "0". byte[] becomes hex via
	 * StringUtils.binToHex, and null becomes "". Any other type, such as Double, throws.
	 */
	public static String paramToString(final Object param) {
		if (param == null) {
			return "";
		} else if (param instanceof String) {
			return (String) param;
		} else if (param instanceof Integer) {
			return param + "";
		} else if (param instanceof Long) {
			return param + "";
		} else if (param instanceof Byte) {
			return param + "";
		} else if (param instanceof Date) {
			return ((Date) param).getTime() + "";
		} else if (param instanceof Boolean) {
			return (Boolean) param ? "true" : "false";
		} else if (param instanceof JsonElement) {
			return param.toString();
		} else if (param instanceof byte[]) {
			return StringUtils.binToHex((byte[]) param); // Hex. para campos binários
		} else {
			throw new RuntimeException("Tipo não suportado: " + param.getClass());
		}
	}

	public static long getExponentialBackoff(final int tentativa) {

		// The delay is 2^(tentativa-1) seconds plus up to 1 s of jitter. Attempt 1 gives 1000-1999
		// ms and attempt 3 gives 4000-4999 ms. The exponent is capped at 12, so the delay never
		// exceeds about 4097 s, while attempt 0 gives 500-1499 ms.
		double scale = Math.pow(2, Math.min(tentativa - 1, 12));
		return (long) (scale * 1000 + (Math.random() * 1000));
	}

	public static void doExponentialBackoff(final int tentativa) throws InterruptedException {
		Thread.sleep(getExponentialBackoff(tentativa));
	}

	public static byte[] download(final String urlFile) throws KeyManagementException, NoSuchAlgorithmException, IOException {
		// Uses a 30-second connect and read timeout. Any status other than 200, including 201 or
		// 204, throws.
		final HttpURLConnection con = getConnection(urlFile, 30000);
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new RuntimeException(con.getResponseCode() + "-" + con.getResponseMessage());
		}
		try (InputStream inputStream = getUncompressedInputStream(con);) {
			byte[] bytes;
			final int contentLength = con.getContentLength();
			if (contentLength > 0) {
				// Com gzip/deflate o Content-Length é o tamanho compactado: lê até o fim do stream
				bytes = inputStream instanceof InflaterInputStream ? IOUtils.readFully(inputStream) : IOUtils.readFully(inputStream, contentLength);
			} else if (contentLength < 0) {
				// Tamanho desconhecido: lê até o fim do stream
				bytes = IOUtils.readFully(inputStream);
			} else {
				// A declared length of 0 returns null rather than an empty array.
				bytes = null;
			}
			return bytes;
		}
	}
}
