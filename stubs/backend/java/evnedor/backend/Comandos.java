/*
 * Stand-in do servidor da escola (stubs/backend), POST /cmd: os comandos JSON de EvneDorClient. O
 * corpo traz cmd, skin, escola e, nos comandos autenticados, phone e access_token; a resposta é
 * {"result": <ordinal de OperationResult>, "message": ..., ...} (location_update responde "Ok").
 */
package evnedor.backend;

import evnedor.core.enums.UsuarioTipo;
import evnedor.core.net.OperationResult;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

class Comandos {

	private static final Logger LOG = Logger.getLogger("backend.cmd");

	private final BackendServer servidor;
	private final DadosEscola dados;
	/** Vídeos já enviados (set_video), por hash e tipo, para get_video. */
	private final Map<String, JsonObject> videos = new HashMap<>();
	/** Motivo com que post_clip é recusado de vez (PERMANENT_ERROR); null aceita. */
	volatile String recusaPostagens;

	Comandos(BackendServer servidor) {
		this.servidor = servidor;
		this.dados = servidor.dados;
	}

	/** Resposta de um comando: corpo JSON, ou texto puro no location_update. */
	BackendServer.Resposta executa(JsonObject pedido) throws Exception {
		String cmd = DadosEscola.texto(pedido, "cmd");
		LOG.info("cmd " + cmd);
		switch (cmd == null ? "" : cmd) {
			case "get_web_servers": {
				JsonArray servidores = new JsonArray();
				JsonObject s = new JsonObject();
				s.addProperty("address", servidor.getBaseUrl());
				s.addProperty("weight", 1);
				servidores.add(s);
				return BackendServer.Resposta.json(servidores);
			}
			case "get_countries": {
				JsonObject r = resultado(OperationResult.SUCCESS, null);
				r.add("countries", dados.paises(DadosEscola.texto(pedido, "locale")));
				return BackendServer.Resposta.json(r);
			}
		}
		DadosEscola.Usuario usuario = dados.autentica(DadosEscola.texto(pedido, "phone"), DadosEscola.texto(pedido, "access_token"));
		if (usuario == null) {
			if ("location_update".equals(cmd))
				return BackendServer.Resposta.texto(200, "Acesso negado");
			return BackendServer.Resposta.json(resultado(OperationResult.PERMANENT_ERROR, "Acesso negado"));
		}
		pedido.addProperty("usuario", usuario.id);
		switch (cmd) {
			case "get_storages":
				return BackendServer.Resposta.json(storages());
			case "request_token": {
				DadosEscola.StorageInfo storage = dados.storage(pedido.get("storage").getAsLong());
				if (storage == null || storage.rootFolder == null)
					return BackendServer.Resposta.json(resultado(OperationResult.ERROR, "Storage não encontrado"));
				JsonObject r = resultado(OperationResult.SUCCESS, null);
				r.addProperty("access_token", dados.emiteTokenDrive());
				r.addProperty("expires_in_seconds", DadosEscola.VALIDADE_TOKEN_DRIVE_SEGUNDOS);
				return BackendServer.Resposta.json(r);
			}
			case "get_video": {
				JsonObject video;
				synchronized (videos) {
					video = videos.get(pedido.get("hash").getAsString() + ":" + pedido.get("tipo").getAsString());
				}
				JsonObject r = resultado(OperationResult.SUCCESS, null);
				if (video != null) {
					r.add("gdoc_id", video.get("gdoc_id"));
					r.add("storage", video.get("storage"));
					r.add("vimeo_private_id", video.get("vimeo_private_id"));
				}
				return BackendServer.Resposta.json(r);
			}
			case "set_video":
				synchronized (videos) {
					videos.put(pedido.get("hash").getAsString() + ":" + pedido.get("tipo").getAsString(), pedido);
				}
				break;
			case "post_clip": {
				JsonObject clip = pedido.getAsJsonObject("clip");
				String recusa = recusaPostagens;
				JsonObject r = recusa != null ? resultado(OperationResult.PERMANENT_ERROR, recusa) : resultado(OperationResult.SUCCESS, "Mensagem recebida");
				r.add("id_origem", clip.get("id_origem"));
				r.add("status", clip.get("status"));
				dados.registra(cmd, pedido);
				return BackendServer.Resposta.json(r);
			}
			case "location_update":
				dados.registra(cmd, pedido);
				return BackendServer.Resposta.texto(200, "Ok");
			case "registro_frequencia":
				if (dados.aluno(pedido.get("aluno").getAsLong()) == null)
					return BackendServer.Resposta.json(resultado(OperationResult.ERROR, "Aluno não encontrado"));
				break;
			case "token_refresh":
				usuario.firebaseToken = DadosEscola.texto(pedido, "firebase_token");
				break;
			case "confirm_phone": {
				if (usuario.tipo != UsuarioTipo.SMS_SERVER)
					return BackendServer.Resposta.json(resultado(OperationResult.PERMANENT_ERROR, "Usuário não é um servidor de SMS"));
				String token = DadosEscola.texto(pedido, "sms_token");
				SocketProtocolo aguardando = token == null ? null : servidor.tokensSms.remove(token.trim());
				dados.registra(cmd, pedido);
				if (aguardando == null)
					return BackendServer.Resposta.json(resultado(OperationResult.ERROR, "Token não encontrado"));
				aguardando.telefoneConfirmadoPorSms(DadosEscola.texto(pedido, "phone_number"));
				return BackendServer.Resposta.json(resultado(OperationResult.SUCCESS, null));
			}
			case "set_entregue":
			case "log_storage":
				break;
			default:
				return BackendServer.Resposta.json(resultado(OperationResult.ERROR, "Comando desconhecido: " + cmd));
		}
		dados.registra(cmd, pedido);
		return BackendServer.Resposta.json(resultado(OperationResult.SUCCESS, null));
	}

	private JsonObject storages() {
		JsonObject r = resultado(OperationResult.SUCCESS, null);
		JsonArray lista = new JsonArray();
		for (DadosEscola.StorageInfo s : dados.storages) {
			JsonObject o = new JsonObject();
			o.addProperty("id", s.id);
			o.addProperty("flags", s.flags);
			o.addProperty("client_secrets", s.clientSecrets);
			o.addProperty("root_folder", s.rootFolder);
			o.addProperty("ativo", s.ativo);
			o.addProperty("vimeo_access_token", s.vimeoAccessToken);
			lista.add(o);
		}
		r.add("storages", lista);
		for (Map.Entry<String, JsonElement> e : dados.storageConfig.entrySet())
			r.add(e.getKey(), e.getValue());
		return r;
	}

	static JsonObject resultado(OperationResult result, String message) {
		JsonObject r = new JsonObject();
		r.addProperty("result", result.ordinal());
		r.addProperty("message", message);
		return r;
	}
}
