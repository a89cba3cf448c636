/*
 * Stand-in do servidor da escola (stubs/backend), Vimeo: a API que o stand-in do cliente Vimeo
 * (stubs/sdk/java/com/vimeo) usa em <base>/vimeo/. POST videos cria o vídeo ({"size"});
 * POST videos/{id}/upload com o cabeçalho Upload-Offset recebe um pedaço do arquivo; GET videos/{id}
 * dá o estado. Terminado o upload, a conversão fica "in_progress" e passa a "complete" na consulta
 * seguinte ou após 3 s. Aceita só o token "bearer" de um storage Vimeo e guarda os vídeos numa pasta.
 */
package evnedor.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ArmazemVimeo {

	private static final long TEMPO_CONVERSAO_MS = 3000;
	private static final Pattern VIDEO = Pattern.compile("/vimeo/videos/([0-9]+)(/upload)?");

	private static class Video {
		final String id;
		final String privateId;
		final long size;
		long offset;
		long fimUpload;
		boolean convertendoVisto;

		Video(String id, String privateId, long size) {
			this.id = id;
			this.privateId = privateId;
			this.size = size;
		}
	}

	private final BackendServer servidor;
	private final File pasta;
	private final Map<String, Video> videos = new HashMap<>();
	private long proximoId = 700000001L;

	ArmazemVimeo(BackendServer servidor, File pasta) {
		this.servidor = servidor;
		this.pasta = pasta;
		pasta.mkdirs();
	}

	synchronized BackendServer.Resposta trata(BackendServer.Pedido p) throws IOException {
		if (!autorizado(p.header("Authorization")))
			return erro(401, "Token de acesso inválido");
		if (p.caminho.equals("/vimeo/videos") && p.metodo.equals("POST")) {
			JsonObject pedido = JsonParser.parseString(new String(p.corpo, StandardCharsets.UTF_8)).getAsJsonObject();
			Video v = new Video(String.valueOf(proximoId++), servidor.dados.aleatorio(5), pedido.get("size").getAsLong());
			videos.put(v.id, v);
			Files.write(arquivo(v).toPath(), new byte[0]);
			if (v.size == 0)
				v.fimUpload = System.currentTimeMillis();
			return BackendServer.Resposta.json(json(v)).status(201);
		}
		Matcher m = VIDEO.matcher(p.caminho);
		Video v = m.matches() ? videos.get(m.group(1)) : null;
		if (v == null)
			return erro(404, "Vídeo não encontrado");
		// Chunks arrive here by POST with Upload-Offset and get a JSON body back, whereas Vimeo's
		// tus uploads use PATCH to a separate upload link and answer with an Upload-Offset header.
		if (m.group(2) != null && p.metodo.equals("POST")) {
			long offset = Long.parseLong(p.header("Upload-Offset"));
			if (offset != v.offset)
				return BackendServer.Resposta.json(json(v)).status(409);
			if (v.offset + p.corpo.length > v.size)
				return erro(400, "Upload maior que o tamanho do vídeo");
			Files.write(arquivo(v).toPath(), p.corpo, StandardOpenOption.APPEND);
			v.offset += p.corpo.length;
			if (v.offset == v.size)
				v.fimUpload = System.currentTimeMillis();
			return BackendServer.Resposta.json(json(v));
		}
		if (m.group(2) == null && p.metodo.equals("GET")) {
			JsonObject r = json(v);
			if (v.fimUpload > 0)
				v.convertendoVisto = true;
			return BackendServer.Resposta.json(r);
		}
		return erro(404, "Não encontrado");
	}

	synchronized byte[] conteudo(String id) throws IOException {
		Video v = videos.get(id);
		return v == null ? null : Files.readAllBytes(arquivo(v).toPath());
	}

	private boolean autorizado(String autorizacao) {
		if (autorizacao == null || !autorizacao.regionMatches(true, 0, "bearer ", 0, 7))
			return false;
		for (DadosEscola.StorageInfo s : servidor.dados.storages)
			if (s.vimeoAccessToken != null && s.vimeoAccessToken.equals(autorizacao.substring(7).trim()))
				return true;
		return false;
	}

	private File arquivo(Video v) {
		return new File(pasta, v.id + ".video");
	}

	private JsonObject json(Video v) {
		String conversao = v.fimUpload == 0 ? "in_progress" :
				v.convertendoVisto || System.currentTimeMillis() - v.fimUpload >= TEMPO_CONVERSAO_MS ? "complete" : "in_progress";
		JsonObject o = new JsonObject();
		o.addProperty("id", v.id);
		o.addProperty("private_id", v.privateId);
		o.addProperty("is_playable", "complete".equals(conversao));
		JsonObject transcode = new JsonObject();
		transcode.addProperty("status", conversao);
		o.add("transcode", transcode);
		JsonObject upload = new JsonObject();
		upload.addProperty("offset", v.offset);
		o.add("upload", upload);
		return o;
	}

	private static BackendServer.Resposta erro(int codigo, String mensagem) {
		JsonObject o = new JsonObject();
		o.addProperty("error", mensagem);
		return BackendServer.Resposta.json(o).status(codigo);
	}
}
