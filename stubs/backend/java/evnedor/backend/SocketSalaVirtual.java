/*
 * Stand-in do servidor da escola (stubs/backend), WebSocket de texto da sala virtual
 * (/ws/sala-virtual), usado por WebSocketSalaVirtual numa reunião Jitsi: guarda as mensagens "start"
 * e "hand" (JSON), responde à mão levantada ou abaixada com SET_HAND_UP_DATE e recebe os comandos
 * da reunião (ENABLE_AUDIO, HANGUP, ...) que BackendServer.enviaSalaVirtual manda para a sala.
 */
package evnedor.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketSalaVirtual implements Session.Listener.AutoDemanding {

	private static final Logger LOG = Logger.getLogger("backend.sala-virtual");

	private final BackendServer servidor;
	private Session session;
	volatile String sala;

	SocketSalaVirtual(BackendServer servidor) {
		this.servidor = servidor;
	}

	@Override
	public void onWebSocketOpen(Session session) {
		this.session = session;
		servidor.salas.add(this);
	}

	@Override
	public void onWebSocketText(String texto) {
		try {
			LOG.info("Recebida: " + texto);
			JsonObject msg = JsonParser.parseString(texto).getAsJsonObject();
			String tipo = DadosEscola.texto(msg, "type");
			if ("start".equals(tipo)) {
				sala = DadosEscola.texto(msg, "room_name");
			} else if ("hand".equals(tipo)) {
				JsonObject resposta = new JsonObject();
				resposta.addProperty("type", "SET_HAND_UP_DATE");
				resposta.addProperty("hand_up_date", msg.get("hand_up").getAsBoolean() ? System.currentTimeMillis() : null);
				envia(resposta);
			}
			// Registrada depois da resposta: quem vê a mensagem sabe que a resposta já foi escrita.
			servidor.dados.registra("sala-virtual", msg);
		} catch (Throwable t) {
			LOG.log(Level.WARNING, "Falha tratando mensagem", t);
		}
	}

	@Override
	public void onWebSocketClose(int statusCode, String reason) {
		servidor.salas.remove(this);
	}

	@Override
	public void onWebSocketError(Throwable cause) {
		servidor.salas.remove(this);
	}

	/** Retorna depois de escrita a mensagem. */
	synchronized void envia(JsonElement msg) {
		LOG.info("Enviada: " + msg);
		Callback.Completable escrita = new Callback.Completable();
		session.sendText(msg.toString(), escrita);
		escrita.join();
	}

	/** Queda da rede: fecha a conexão sem o handshake de fechamento. */
	synchronized void derruba() {
		session.disconnect();
	}
}
