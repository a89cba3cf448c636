/*
 * Stand-in do servidor da escola (stubs/backend): o programa que responde ao app no lugar do servidor
 * real, em http/ws puro no loopback (porta 18080, ou a system property backend.port, ou o primeiro
 * argumento). Numa só porta (Jetty):
 *   /ws                 WebSocket binário do protocolo evnedor.core.net (SocketProtocolo)
 *   /ws/sala-virtual    WebSocket de texto da sala virtual (SocketSalaVirtual)
 *   /cmd                comandos JSON de EvneDorClient (Comandos)
 *   /imagem?id=         foto de um aluno (id = CryptoUtils.encryptHex do id da foto)
 *   /login?...          a página inicial da escola (HTML simples)
 *   /drive/..., /upload/drive/..., /download/drive/...   Google Drive v3 (ArmazemDrive)
 *   /vimeo/...          Vimeo (ArmazemVimeo)
 * Os arquivos do Drive e do Vimeo ficam na pasta da system property backend.dir (ou numa pasta
 * temporária nova). Os testes usam a API pública desta classe no mesmo processo, que também faz o
 * servidor enviar o que outro usuário ou a escola causaria (clip, exclusão, curtidas, leitura,
 * resposta, visto, comandos da sala virtual).
 */
package evnedor.backend;

import evnedor.commons.utils.CryptoUtils;
import evnedor.commons.utils.DateUtils;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.EventoLembreteTipo;
import evnedor.core.enums.GrupoTipo;
import evnedor.core.net.Message;
import evnedor.core.net.MessageType;
import evnedor.core.net.ReceiverDeleteClipMessage;
import evnedor.core.net.ReceiverPostClipMessage;
import evnedor.core.net.SenderAnswerChangeMessage;
import evnedor.core.net.SenderConfirmReadClipMessage;
import evnedor.core.net.SenderLikesChangeMessage;
import evnedor.core.net.SenderVistoChangeMessage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

public class BackendServer {

	private static final Logger LOG = Logger.getLogger("backend");
	public static final int PORTA_PADRAO = 18080;

	final DadosEscola dados;
	ScheduledExecutorService agendador;
	final Set<SocketProtocolo> conexoes = ConcurrentHashMap.newKeySet();
	final Set<SocketSalaVirtual> salas = ConcurrentHashMap.newKeySet();
	/** Conexões que pediram a verificação pelo envio de SMS, pelo token do texto do SMS. */
	final Map<String, SocketProtocolo> tokensSms = new ConcurrentHashMap<>();
	private final AtomicLong proximoId = new AtomicLong(90001);
	private Server server;
	private int porta;
	private Comandos comandos;
	private ArmazemDrive drive;
	private ArmazemVimeo vimeo;
	private volatile long atrasoImagem;

	public BackendServer() throws IOException {
		dados = new DadosEscola();
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int porta = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", PORTA_PADRAO);
		BackendServer backend = new BackendServer();
		backend.start(porta);
		backend.server.join();
	}

	/** Sobe o servidor em 127.0.0.1:porta (0 escolhe uma porta livre; veja getPort). */
	public void start(int porta) throws Exception {
		String dir = System.getProperty("backend.dir");
		File pasta = dir != null ? new File(dir) : Files.createTempDirectory("evnedor-backend").toFile();
		agendador = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "backend-ping");
			t.setDaemon(true);
			return t;
		});
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(porta);
		server.addConnector(connector);
		WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(server, container -> {
			container.setIdleTimeout(Duration.ofMinutes(10));
			container.setMaxBinaryMessageSize(16 * 1024 * 1024);
			container.addMapping("/ws", (rq, rs, cb) -> new SocketProtocolo(this));
			container.addMapping("/ws/sala-virtual", (rq, rs, cb) -> new SocketSalaVirtual(this));
		});
		ws.setHandler(new Handler.Abstract() {
			@Override
			public boolean handle(Request request, Response response, Callback callback) throws Exception {
				Resposta r;
				try {
					r = trata(new Pedido(request));
				} catch (Throwable t) {
					LOG.log(Level.WARNING, "Falha em " + request.getHttpURI(), t);
					r = Resposta.texto(500, String.valueOf(t));
				}
				response.setStatus(r.status);
				if (r.tipo != null)
					response.getHeaders().put("Content-Type", r.tipo);
				r.headers.forEach((k, v) -> response.getHeaders().put(k, v));
				response.write(true, ByteBuffer.wrap(r.corpo), callback);
				return true;
			}
		});
		server.setHandler(ws);
		server.start();
		this.porta = connector.getLocalPort();
		comandos = new Comandos(this);
		drive = new ArmazemDrive(this, new File(pasta, "drive"));
		vimeo = new ArmazemVimeo(this, new File(pasta, "vimeo"));
		LOG.info("Servidor da escola (stand-in) em " + getBaseUrl() + ", WebSocket em ws://127.0.0.1:" + this.porta + "/ws, arquivos em " + pasta);
	}

	public void stop() throws Exception {
		if (server != null)
			server.stop();
		server = null;
		if (agendador != null)
			agendador.shutdownNow();
	}

	public int getPort() {
		return porta;
	}

	/** Endereço do servidor web, com a barra final: http://127.0.0.1:18080/ */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + porta + "/";
	}

	private Resposta trata(Pedido p) throws Exception {
		if (p.caminho.startsWith("/drive/") || p.caminho.startsWith("/upload/drive/") || p.caminho.startsWith("/download/drive/"))
			return drive.trata(p);
		if (p.caminho.startsWith("/vimeo/"))
			return vimeo.trata(p);
		if (p.caminho.equals("/cmd") && p.metodo.equals("POST"))
			return comandos.executa(JsonParser.parseString(new String(p.corpo, StandardCharsets.UTF_8)).getAsJsonObject());
		if (p.caminho.equals("/imagem"))
			return imagem(p.param("id"));
		if (p.caminho.equals("/login"))
			return login(p);
		return Resposta.texto(404, "Não encontrado: " + p.caminho);
	}

	private Resposta imagem(String id) throws IOException, InterruptedException {
		Thread.sleep(atrasoImagem);
		for (DadosEscola.Aluno a : dados.alunos)
			if (id != null && CryptoUtils.encryptHex(String.valueOf(a.foto)).equalsIgnoreCase(id))
				return Resposta.bytes(200, "image/jpeg", dados.foto(a));
		return Resposta.texto(404, "Imagem não encontrada");
	}

	private Resposta login(Pedido p) {
		DadosEscola.Usuario u = dados.autentica(p.param("phone"), p.param("access_token"));
		if (u == null)
			return Resposta.html(401, "<h1>" + dados.escolaNome + "</h1><p>Acesso negado. Confirme o seu telefone no aplicativo.</p>");
		String redirect = p.param("redirect");
		return Resposta.html(200, "<h1>" + dados.escolaNome + "</h1><p>Olá, " + u.nome + "</p>"
				+ (redirect != null ? "<p><a href=\"" + getBaseUrl() + redirect.replace("\"", "&quot;") + "\">Continuar</a></p>" : ""));
	}

	// ---- API para os testes (no mesmo processo) ----

	/** Um token de acesso válido para o telefone (cadastra o usuário se ainda não existir). */
	public String emiteTokenAcesso(String telefone) {
		return dados.emiteTokenAcesso(dados.usuarioOuNovo(telefone));
	}

	/** Id do usuário do telefone, ou 0. */
	public long getUsuarioId(String telefone) {
		DadosEscola.Usuario u = dados.usuarioPorTelefone(telefone);
		return u == null ? 0 : u.id;
	}

	/** O último código de confirmação dado ao telefone (o que iria por SMS), ou null. */
	public String getUltimoCodigo(String telefone) {
		return dados.ultimoCodigo(telefone);
	}

	/** Se o usuário tem uma conexão do protocolo binário com login feito. */
	public boolean isLogado(long usuario) {
		for (SocketProtocolo c : conexoes)
			if (c.usuario != null && c.usuario.id == usuario)
				return true;
		return false;
	}

	/**
	 * Corpos dos comandos recebidos em /cmd (JSON com "usuario" acrescentado): set_entregue,
	 * post_clip, location_update, registro_frequencia, token_refresh, log_storage, confirm_phone,
	 * set_video.
	 */
	public List<JsonObject> getComandosRecebidos(String cmd) {
		List<JsonObject> r = new ArrayList<>();
		for (Object o : dados.recebidos(cmd))
			r.add((JsonObject) o);
		return r;
	}

	/** Mensagens do protocolo binário recebidas, do tipo dado (TERCEIRO, CONFIRM_COMMAND_EXECUTED, LOGIN...). */
	@SuppressWarnings("unchecked")
	public <T extends Message> List<T> getMensagensRecebidas(MessageType tipo) {
		List<T> r = new ArrayList<>();
		for (Object o : dados.recebidos(tipo.name()))
			r.add((T) o);
		return r;
	}

	/** Mensagens (JSON) recebidas nos WebSockets da sala virtual. */
	public List<JsonObject> getMensagensSalaVirtual() {
		return getComandosRecebidos("sala-virtual");
	}

	/** Passa a recusar de vez (PERMANENT_ERROR) os post_clip com esse motivo; null volta a aceitar. */
	public void recusaPostagens(String motivo) {
		comandos.recusaPostagens = motivo;
	}

	/** Passa a responder às fotos (/imagem) depois desse tempo, como numa rede lenta; 0 volta ao normal. */
	public void atrasaImagens(long ms) {
		atrasoImagem = ms;
	}

	/** Conteúdo de um arquivo do Drive, ou null. */
	public byte[] getArquivoDrive(String id) throws IOException {
		return drive.conteudo(id);
	}

	/** Conteúdo recebido de um vídeo do Vimeo, ou null. */
	public byte[] getVideoVimeo(String id) throws IOException {
		return vimeo.conteudo(id);
	}

	/** Envia a mensagem a cada conexão logada do usuário; retorna quantas. */
	public int envia(long usuario, Message msg) throws IOException {
		int n = 0;
		for (SocketProtocolo c : conexoes)
			if (c.usuario != null && c.usuario.id == usuario) {
				c.envia(msg);
				n++;
			}
		return n;
	}

	/** Um clip postado pela escola para o usuário (RECEIVER_POST_CLIP), com novos ids de comando, envio e clip. */
	public ReceiverPostClipMessage enviaClip(long usuario, ClipType tipo, String mensagem, long grupo, GrupoTipo grupoTipo, String grupoNome, Date eventoData, boolean lembrete) {
		ReceiverPostClipMessage msg = new ReceiverPostClipMessage(proximoId.getAndIncrement(), proximoId.getAndIncrement(), proximoId.getAndIncrement(), 0, tipo, null, mensagem,
				new Date(), null, Calendar.getInstance().get(Calendar.YEAR), null, dados.escolaNome, grupo, grupoTipo, grupoNome, eventoData != null, eventoData,
				ClipStatus.POSTADO, lembrete, null, dados.escolaNome, true, EventoLembreteTipo.getDefault(), DateUtils.getTime(7, 0, 0), DateUtils.getTime(10, 0, 0), usuario);
		return enviaComando(usuario, msg);
	}

	public ReceiverDeleteClipMessage excluiClip(long usuario, long clipId, long envioId) {
		return enviaComando(usuario, new ReceiverDeleteClipMessage(proximoId.getAndIncrement(), envioId, clipId));
	}

	public SenderLikesChangeMessage enviaCurtidas(long usuario, String origem, long idOrigem, int curtidas) {
		return enviaComando(usuario, new SenderLikesChangeMessage(proximoId.getAndIncrement(), origem, idOrigem, curtidas));
	}

	public SenderConfirmReadClipMessage enviaLeitura(long usuario, long clipId, long usuarioDestino, String origem, long idOrigem) {
		return enviaComando(usuario, new SenderConfirmReadClipMessage(proximoId.getAndIncrement(), clipId, usuarioDestino, new Date(), origem, idOrigem));
	}

	public SenderAnswerChangeMessage enviaResposta(long usuario, long envioId, long usuarioDestino, String resposta, String origem, long idOrigem, long grupo) {
		return enviaComando(usuario, new SenderAnswerChangeMessage(proximoId.getAndIncrement(), envioId, usuarioDestino, resposta, origem, idOrigem, grupo));
	}

	public SenderVistoChangeMessage enviaVisto(long usuario, String origem, long idOrigem, boolean visto) {
		return enviaComando(usuario, new SenderVistoChangeMessage(proximoId.getAndIncrement(), origem, idOrigem, visto));
	}

	/** Envia o comando (JSON com "type": ENABLE_AUDIO, HANGUP, ...) a cada conexão da sala; retorna quantas. */
	public int enviaSalaVirtual(String sala, JsonObject comando) {
		int n = 0;
		for (SocketSalaVirtual s : salas)
			if (sala != null && sala.equals(s.sala)) {
				s.envia(comando);
				n++;
			}
		return n;
	}

	/** Derruba (sem fechamento) as conexões da sala, como uma queda da rede; retorna quantas. */
	public int derrubaSalaVirtual(String sala) {
		int n = 0;
		for (SocketSalaVirtual s : salas)
			if (sala != null && sala.equals(s.sala)) {
				s.derruba();
				n++;
			}
		return n;
	}

	/** Conexões abertas da sala (que já mandaram "start"). */
	public int conexoesSalaVirtual(String sala) {
		int n = 0;
		for (SocketSalaVirtual s : salas)
			if (sala != null && sala.equals(s.sala))
				n++;
		return n;
	}

	private <T extends Message> T enviaComando(long usuario, T msg) {
		try {
			if (envia(usuario, msg) == 0)
				LOG.warning("Usuário " + usuario + " não está conectado: " + msg);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return msg;
	}

	/** Um pedido HTTP já lido: método, caminho, parâmetros da query, cabeçalhos e corpo (sem gzip). */
	static final class Pedido {
		final String metodo;
		final String caminho;
		final byte[] corpo;
		private final Map<String, String> query = new HashMap<>();
		private final HttpFields headers;

		Pedido(Request request) throws IOException {
			metodo = request.getMethod();
			caminho = Request.getPathInContext(request);
			headers = request.getHeaders();
			Fields fields = Request.extractQueryParameters(request, StandardCharsets.UTF_8);
			for (Fields.Field f : fields)
				query.put(f.getName(), f.getValue());
			byte[] bytes;
			try (InputStream in = Content.Source.asInputStream(request)) {
				bytes = in.readAllBytes();
			}
			if ("gzip".equalsIgnoreCase(headers.get("Content-Encoding")))
				try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
					bytes = in.readAllBytes();
				}
			corpo = bytes;
		}

		String param(String nome) {
			return query.get(nome);
		}

		String header(String nome) {
			return headers.get(nome);
		}
	}

	static final class Resposta {
		int status;
		final String tipo;
		final byte[] corpo;
		final Map<String, String> headers = new LinkedHashMap<>();

		private Resposta(int status, String tipo, byte[] corpo) {
			this.status = status;
			this.tipo = tipo;
			this.corpo = corpo;
		}

		static Resposta json(JsonElement json) {
			return new Resposta(200, "application/json;charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		static Resposta texto(int status, String texto) {
			return new Resposta(status, "text/plain;charset=UTF-8", texto.getBytes(StandardCharsets.UTF_8));
		}

		static Resposta html(int status, String corpo) {
			return new Resposta(status, "text/html;charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + corpo + "</body></html>").getBytes(StandardCharsets.UTF_8));
		}

		static Resposta bytes(int status, String tipo, byte[] corpo) {
			return new Resposta(status, tipo, corpo);
		}

		static Resposta vazia(int status) {
			return new Resposta(status, null, new byte[0]);
		}

		Resposta status(int status) {
			this.status = status;
			return this;
		}

		Resposta header(String nome, String valor) {
			headers.put(nome, valor);
			return this;
		}
	}
}
