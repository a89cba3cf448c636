/*
 * Stand-in do servidor da escola (stubs/backend), Google Drive v3: as chamadas que EvneDorStorage
 * faz pelo cliente google-api-services-drive com a root URL apontada para o stand-in
 * (files create com upload multipart e resumable, get com fields e alt=media, export, list com q,
 * delete e permissions create). Aceita só os tokens Bearer emitidos por request_token (401 para os
 * outros) e guarda o conteúdo dos arquivos numa pasta.
 */
package evnedor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ArmazemDrive {

	private static final String PASTA = "application/vnd.google-apps.folder";
	private static final Pattern ARQUIVO = Pattern.compile("/(?:download/)?drive/v3/files/([^/]+)(/export|/permissions)?");
	private static final Pattern CONTENT_TYPE = Pattern.compile("(?im)^content-type:\\s*(.+?)\\s*$");
	private static final Pattern EM_PASTA = Pattern.compile("'(.*)'\\s+in\\s+parents");
	private static final Pattern COMPARACAO = Pattern.compile("(mimeType|name)\\s*(=|!=)\\s*'(.*)'");
	private static final Pattern LIXEIRA = Pattern.compile("trashed\\s*=\\s*(true|false)");

	static class Arquivo {
		final String id;
		String name;
		String mimeType;
		String description;
		List<String> parents = new ArrayList<>();
		long size;
		String md5;
		boolean publico;

		Arquivo(String id) {
			this.id = id;
		}
	}

	private static class Upload {
		final Arquivo arquivo;
		final long total;
		long recebido;

		Upload(Arquivo arquivo, long total) {
			this.arquivo = arquivo;
			this.total = total;
		}
	}

	private final BackendServer servidor;
	private final File pasta;
	private final Map<String, Arquivo> arquivos = new LinkedHashMap<>();
	private final Map<String, Upload> uploads = new HashMap<>();

	ArmazemDrive(BackendServer servidor, File pasta) {
		this.servidor = servidor;
		this.pasta = pasta;
		pasta.mkdirs();
		// A pasta raiz de cada storage do Drive (root_folder em get_storages) já existe.
		for (DadosEscola.StorageInfo s : servidor.dados.storages)
			if (s.rootFolder != null) {
				Arquivo raiz = new Arquivo(s.rootFolder);
				raiz.name = "EvneDor " + s.id;
				raiz.mimeType = PASTA;
				arquivos.put(raiz.id, raiz);
			}
	}

	synchronized BackendServer.Resposta trata(BackendServer.Pedido p) throws IOException {
		if (p.caminho.startsWith("/drive/view/"))
			return visualiza(p.caminho.substring("/drive/view/".length()));
		String autorizacao = p.header("Authorization");
		if (autorizacao == null || !autorizacao.regionMatches(true, 0, "Bearer ", 0, 7) || !servidor.dados.tokenDriveValido(autorizacao.substring(7).trim()))
			return erro(401, "authError", "Invalid Credentials");
		if (p.caminho.equals("/upload/drive/v3/files"))
			return upload(p);
		if (p.caminho.equals("/drive/v3/files")) {
			if (p.metodo.equals("GET"))
				return lista(p.param("q"));
			if (p.metodo.equals("POST"))
				return json(cria(metadados(p.corpo), null, null));
		}
		Matcher m = ARQUIVO.matcher(p.caminho);
		if (m.matches()) {
			Arquivo a = arquivos.get(m.group(1));
			if (a == null)
				return erro(404, "notFound", "File not found: " + m.group(1));
			if (m.group(2) == null && p.metodo.equals("GET")) {
				// The fields parameter is ignored in this stub, so every metadata get returns the
				// full resource with description, parents, size, md5Checksum and webViewLink,
				// whereas Drive v3 without fields returns only kind, id, name and mimeType.
				if (!"media".equals(p.param("alt")))
					return json(a);
				if (a.mimeType.startsWith("application/vnd.google-apps."))
					return erro(403, "fileNotDownloadable", "Only files with binary content can be downloaded. Use Export with Docs Editors files.");
				return BackendServer.Resposta.bytes(200, a.mimeType, conteudo(a));
			}
			if (m.group(2) == null && p.metodo.equals("DELETE")) {
				// Deleting a folder here removes only that one entry and leaves its children
				// listed, while Drive also deletes the descendants the user owns.
				arquivos.remove(a.id);
				new File(pasta, a.id).delete();
				return BackendServer.Resposta.vazia(204);
			}
			if ("/export".equals(m.group(2)) && p.metodo.equals("GET")) {
				if (!a.mimeType.startsWith("application/vnd.google-apps.") || a.mimeType.equals(PASTA))
					return erro(403, "fileNotExportable", "Export only supports Docs Editors files.");
				// The stored bytes go back unconverted, only labelled with the requested mimeType,
				// whereas Drive converts the document to that format.
				return BackendServer.Resposta.bytes(200, p.param("mimeType"), conteudo(a));
			}
			if ("/permissions".equals(m.group(2)) && p.metodo.equals("POST")) {
				JsonObject permissao = metadados(p.corpo);
				if ("anyone".equals(DadosEscola.texto(permissao, "type")))
					a.publico = true;
				permissao.addProperty("kind", "drive#permission");
				permissao.addProperty("id", a.publico ? "anyoneWithLink" : servidor.dados.aleatorio(8));
				return BackendServer.Resposta.json(permissao);
			}
		}
		return erro(404, "notFound", "Not Found");
	}

	private BackendServer.Resposta upload(BackendServer.Pedido p) throws IOException {
		String tipo = p.param("uploadType");
		if ("multipart".equals(tipo) && p.metodo.equals("POST")) {
			List<byte[]> partes = new ArrayList<>();
			List<String> tipos = new ArrayList<>();
			partes(p.corpo, p.header("Content-Type"), partes, tipos);
			if (partes.size() != 2)
				return erro(400, "badContent", "Multipart com " + partes.size() + " partes");
			return json(cria(metadados(partes.get(0)), tipos.get(1), partes.get(1)));
		}
		if ("resumable".equals(tipo) && p.metodo.equals("POST")) {
			Arquivo a = novo(metadados(p.corpo), p.header("X-Upload-Content-Type"));
			String tamanho = p.header("X-Upload-Content-Length");
			String uploadId = servidor.dados.aleatorio(12);
			uploads.put(uploadId, new Upload(a, tamanho == null ? -1 : Long.parseLong(tamanho)));
			new File(pasta, a.id).delete();
			return BackendServer.Resposta.vazia(200).header("Location", servidor.getBaseUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
		}
		if ("resumable".equals(tipo) && p.metodo.equals("PUT")) {
			Upload u = uploads.get(p.param("upload_id"));
			if (u == null)
				return erro(404, "notFound", "Upload não encontrado");
			// Content-Range: "bytes 0-262143/1048577", "bytes 0-262143/*" ou "bytes */1048577"
			String range = p.header("Content-Range");
			long total = u.total;
			if (range != null && range.startsWith("bytes ")) {
				String[] partes = range.substring(6).split("/");
				if (!partes[1].equals("*"))
					total = Long.parseLong(partes[1]);
				if (!partes[0].equals("*")) {
					long inicio = Long.parseLong(partes[0].split("-")[0]);
					if (inicio == u.recebido) {
						Files.write(new File(pasta, u.arquivo.id).toPath(), p.corpo, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
						u.recebido += p.corpo.length;
					}
				}
			}
			if (total >= 0 && u.recebido >= total) {
				uploads.remove(p.param("upload_id"));
				return json(guarda(u.arquivo, Files.readAllBytes(new File(pasta, u.arquivo.id).toPath())));
			}
			BackendServer.Resposta r = BackendServer.Resposta.vazia(308);
			if (u.recebido > 0)
				r.header("Range", "bytes=0-" + (u.recebido - 1));
			return r;
		}
		return erro(400, "badRequest", "uploadType inválido: " + tipo);
	}

	/** O tipo vem dos metadados ou, sem ele, do conteúdo enviado. */
	private Arquivo novo(JsonObject meta, String tipoConteudo) {
		Arquivo a = new Arquivo(servidor.dados.aleatorio(14));
		a.name = meta.has("name") ? meta.get("name").getAsString() : "Untitled";
		a.mimeType = meta.has("mimeType") ? meta.get("mimeType").getAsString() : tipoConteudo;
		a.description = DadosEscola.texto(meta, "description");
		if (meta.has("parents"))
			for (JsonElement e : meta.getAsJsonArray("parents"))
				a.parents.add(e.getAsString());
		return a;
	}

	private Arquivo cria(JsonObject meta, String tipoConteudo, byte[] conteudo) throws IOException {
		Arquivo a = novo(meta, tipoConteudo);
		if (conteudo == null) {
			if (a.mimeType == null)
				a.mimeType = "application/octet-stream";
			arquivos.put(a.id, a);
			return a;
		}
		return guarda(a, conteudo);
	}

	private Arquivo guarda(Arquivo a, byte[] conteudo) throws IOException {
		Files.write(new File(pasta, a.id).toPath(), conteudo);
		a.size = conteudo.length;
		a.md5 = md5(conteudo);
		if (a.mimeType == null)
			a.mimeType = "application/octet-stream";
		arquivos.put(a.id, a);
		return a;
	}

	/**
	 * This stub returns every match in one page with no nextPageToken and reads only q; any clause
	 * other than the parents test, name or mimeType equality, and trashed, such as contains or an
	 * or between clauses, gets a 400 where Drive accepts it.
	 */
	private BackendServer.Resposta lista(String q) {
		List<String> clausulas = new ArrayList<>();
		if (q != null)
			for (String c : q.split("(?i)\\s+and\\s+"))
				if (!c.trim().isEmpty())
					clausulas.add(c.trim());
		JsonArray files = new JsonArray();
		for (Arquivo a : arquivos.values()) {
			boolean ok = true;
			for (String c : clausulas) {
				Matcher m;
				if ((m = EM_PASTA.matcher(c)).matches())
					ok &= a.parents.contains(m.group(1));
				else if ((m = COMPARACAO.matcher(c)).matches())
					ok &= (m.group(1).equals("name") ? a.name : a.mimeType).equals(m.group(3)) == m.group(2).equals("=");
				else if ((m = LIXEIRA.matcher(c)).matches())
					ok &= m.group(1).equals("false");
				else
					return erro(400, "invalid", "Invalid Value: " + c);
			}
			if (ok)
				files.add(recurso(a));
		}
		JsonObject r = new JsonObject();
		r.addProperty("kind", "drive#fileList");
		r.add("files", files);
		return BackendServer.Resposta.json(r);
	}

	private BackendServer.Resposta visualiza(String id) throws IOException {
		Arquivo a = arquivos.get(id);
		if (a == null || !a.publico || a.mimeType.equals(PASTA))
			return BackendServer.Resposta.texto(403, "Acesso negado");
		return BackendServer.Resposta.bytes(200, a.mimeType, conteudo(a));
	}

	synchronized byte[] conteudo(String id) throws IOException {
		Arquivo a = arquivos.get(id);
		return a == null ? null : conteudo(a);
	}

	private byte[] conteudo(Arquivo a) throws IOException {
		File f = new File(pasta, a.id);
		return f.exists() ? Files.readAllBytes(f.toPath()) : new byte[0];
	}

	private JsonObject recurso(Arquivo a) {
		JsonObject o = new JsonObject();
		o.addProperty("kind", "drive#file");
		o.addProperty("id", a.id);
		o.addProperty("name", a.name);
		o.addProperty("mimeType", a.mimeType);
		if (a.description != null)
			o.addProperty("description", a.description);
		JsonArray parents = new JsonArray();
		a.parents.forEach(parents::add);
		o.add("parents", parents);
		if (a.md5 != null) {
			// size é um int64, que a API do Drive escreve como texto
			o.addProperty("size", String.valueOf(a.size));
			o.addProperty("md5Checksum", a.md5);
		}
		// webViewLink points back to this server's /drive/view/ route, which serves the raw bytes
		// only for files shared with anyone, instead of to a Drive web page.
		o.addProperty("webViewLink", servidor.getBaseUrl() + "drive/view/" + a.id);
		return o;
	}

	private BackendServer.Resposta json(Arquivo a) {
		return BackendServer.Resposta.json(recurso(a));
	}

	private static JsonObject metadados(byte[] corpo) {
		String texto = new String(corpo, StandardCharsets.UTF_8).trim();
		return texto.isEmpty() ? new JsonObject() : JsonParser.parseString(texto).getAsJsonObject();
	}

	/**
	 * O conteúdo e o Content-Type de cada parte de um multipart/related: "--boundary\r\n",
	 * cabeçalhos, linha vazia, conteúdo, "\r\n", e no fim "--boundary--".
	 */
	private static void partes(byte[] corpo, String contentType, List<byte[]> partes, List<String> tipos) {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
		if (!m.find())
			return;
		byte[] delimitador = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] fimCabecalhos = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int i = indexOf(corpo, delimitador, 0);
		while (i >= 0) {
			int inicio = i + delimitador.length;
			if (inicio + 1 < corpo.length && corpo[inicio] == '-' && corpo[inicio + 1] == '-')
				break;
			int proximo = indexOf(corpo, delimitador, inicio);
			if (proximo < 0)
				break;
			int conteudo = indexOf(corpo, fimCabecalhos, inicio);
			if (conteudo >= 0 && conteudo < proximo) {
				int fim = proximo >= 2 && corpo[proximo - 2] == '\r' && corpo[proximo - 1] == '\n' ? proximo - 2 : proximo;
				byte[] parte = new byte[fim - conteudo - 4];
				System.arraycopy(corpo, conteudo + 4, parte, 0, parte.length);
				partes.add(parte);
				Matcher tipo = CONTENT_TYPE.matcher(new String(corpo, inicio, conteudo - inicio, StandardCharsets.ISO_8859_1));
				tipos.add(tipo.find() ? tipo.group(1) : null);
			}
			i = proximo;
		}
	}

	private static int indexOf(byte[] dados, byte[] padrao, int de) {
		externo:
		for (int i = de; i <= dados.length - padrao.length; i++) {
			for (int j = 0; j < padrao.length; j++)
				if (dados[i + j] != padrao[j])
					continue externo;
			return i;
		}
		return -1;
	}

	static String md5(byte[] conteudo) {
		try {
			return DadosEscola.hex(MessageDigest.getInstance("MD5").digest(conteudo));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	private static BackendServer.Resposta erro(int codigo, String motivo, String mensagem) {
		JsonObject item = new JsonObject();
		item.addProperty("domain", "global");
		item.addProperty("reason", motivo);
		item.addProperty("message", mensagem);
		JsonArray errors = new JsonArray();
		errors.add(item);
		JsonObject erro = new JsonObject();
		erro.addProperty("code", codigo);
		erro.addProperty("message", mensagem);
		erro.add("errors", errors);
		JsonObject r = new JsonObject();
		r.add("error", erro);
		return BackendServer.Resposta.json(r).status(codigo);
	}
}
