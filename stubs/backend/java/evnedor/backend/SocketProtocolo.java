/*
 * Stand-in do servidor da escola (stubs/backend), WebSocket binário (/ws): uma conexão do app
 * (ConnectionThread). Cada frame binário é uma mensagem evnedor.core.net (MessageEncoder /
 * MessageDecoder). Atende LOGIN, CHECK_PHONE_NUMBER, CONFIRM_PHONE_NUMBER, TERCEIRO, REQUEST_ALUNOS e
 * CONFIRM_COMMAND_EXECUTED, e manda um ping a cada 20 s (o app derruba a conexão após 60 s sem ping).
 */
package evnedor.backend;

import evnedor.core.enums.UsuarioTipo;
import evnedor.core.net.CheckPhoneNumberMessage;
import evnedor.core.net.CheckPhoneNumberResponseMessage;
import evnedor.core.net.ConfirmPhoneNumberMessage;
import evnedor.core.net.ConfirmPhoneNumberResponseMessage;
import evnedor.core.net.Constants;
import evnedor.core.net.LoginMessage;
import evnedor.core.net.LoginResponseMessage;
import evnedor.core.net.Message;
import evnedor.core.net.MessageDecoder;
import evnedor.core.net.MessageEncoder;
import evnedor.core.net.OperationResult;
import evnedor.core.net.RequestAlunosResponseMessage;
import evnedor.core.net.TerceiroMessage;
import evnedor.core.net.TerceiroResponseMessage;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketProtocolo implements Session.Listener.AutoDemanding {

	private static final Logger LOG = Logger.getLogger("backend.ws");
	static final long INTERVALO_PING_SEGUNDOS = 20;

	private final BackendServer servidor;
	private final DadosEscola dados;
	private Session session;
	private ScheduledFuture<?> ping;
	volatile DadosEscola.Usuario usuario;

	SocketProtocolo(BackendServer servidor) {
		this.servidor = servidor;
		this.dados = servidor.dados;
	}

	@Override
	public void onWebSocketOpen(Session session) {
		this.session = session;
		ping = servidor.agendador.scheduleAtFixedRate(() -> session.sendPing(ByteBuffer.allocate(0), Callback.NOOP),
				INTERVALO_PING_SEGUNDOS, INTERVALO_PING_SEGUNDOS, TimeUnit.SECONDS);
		servidor.conexoes.add(this);
	}

	@Override
	public void onWebSocketBinary(ByteBuffer payload, Callback callback) {
		try {
			Message msg = MessageDecoder.decode(payload);
			if (msg == null) {
				LOG.warning("Mensagem de tipo desconhecido");
			} else {
				LOG.info("Recebida: " + msg);
				dados.registra(msg.getType().name(), msg);
				if (msg.isLoginRequired() && usuario == null)
					LOG.warning("Mensagem exige login: " + msg.getType());
				else
					trata(msg);
			}
		} catch (Throwable t) {
			LOG.log(Level.WARNING, "Falha tratando mensagem", t);
		}
		callback.succeed();
	}

	@Override
	public void onWebSocketClose(int statusCode, String reason) {
		fecha();
	}

	@Override
	public void onWebSocketError(Throwable cause) {
		LOG.log(Level.FINE, "Erro no WebSocket", cause);
		fecha();
	}

	private void fecha() {
		if (ping != null)
			ping.cancel(false);
		servidor.conexoes.remove(this);
		servidor.tokensSms.values().removeIf(c -> c == this);
	}

	synchronized void envia(Message msg) throws IOException {
		LOG.info("Enviada: " + msg);
		session.sendBinary(MessageEncoder.encode(msg), Callback.NOOP);
	}

	private void trata(Message msg) throws IOException {
		switch (msg.getType()) {
			case LOGIN:
				login((LoginMessage) msg);
				break;
			case CHECK_PHONE_NUMBER:
				verificaTelefone((CheckPhoneNumberMessage) msg);
				break;
			case CONFIRM_PHONE_NUMBER:
				confirmaTelefone((ConfirmPhoneNumberMessage) msg);
				break;
			case TERCEIRO:
				TerceiroMessage terceiro = (TerceiroMessage) msg;
				if (dados.aluno(terceiro.getAluno()) == null)
					envia(new TerceiroResponseMessage(OperationResult.ERROR, "Aluno não encontrado", terceiro.getR()));
				else
					envia(new TerceiroResponseMessage(OperationResult.SUCCESS, "Autorização de " + terceiro.getNome() + " salva", terceiro.getR()));
				break;
			case REQUEST_ALUNOS:
				alunos();
				break;
			case CONFIRM_COMMAND_EXECUTED:
				break;
			default:
				LOG.warning("Mensagem não suportada: " + msg.getType());
		}
	}

	private void login(LoginMessage login) throws IOException {
		DadosEscola.Usuario u = dados.autentica(login.getPhoneNumber(), login.getAccessToken());
		if (u == null) {
			usuario = null;
			envia(new LoginResponseMessage(OperationResult.PERMANENT_ERROR, "Acesso negado, confirme o telefone novamente"));
			return;
		}
		usuario = u;
		if (login.getFirebaseToken() != null)
			u.firebaseToken = login.getFirebaseToken();
		envia(new LoginResponseMessage(OperationResult.SUCCESS, null, u.id, u.tipo.getValue(), false, 0, null, false));
	}

	/**
	 * Sem telefone: o usuário manda por SMS o texto com um token a um dos números dos servidores de
	 * SMS; quando um deles informar o token (confirm_phone), esta conexão recebe o código. Com
	 * telefone: o código seria enviado por SMS; como nenhum SMS sai desta máquina, vai para o log.
	 */
	private void verificaTelefone(CheckPhoneNumberMessage msg) throws IOException {
		if (msg.getPhoneNumber() == null) {
			List<DadosEscola.Usuario> servidoresSms = dados.usuariosDoTipo(UsuarioTipo.SMS_SERVER);
			String[] numeros = new String[servidoresSms.size()];
			for (int i = 0; i < numeros.length; i++)
				numeros[i] = "+" + servidoresSms.get(i).telefone;
			String token = dados.aleatorio(5);
			servidor.tokensSms.put(token, this);
			envia(new CheckPhoneNumberResponseMessage(OperationResult.SUCCESS, Constants.CHECK_PHONE_TOKEN_HEADER + token, false, numeros, null));
		} else {
			String telefone = DadosEscola.normaliza(msg.getPhoneNumber());
			String codigo = dados.novoCodigo(telefone);
			LOG.info("SMS para +" + telefone + ": " + Constants.CHECK_PHONE_CODIGO_HEADER + codigo);
			envia(new CheckPhoneNumberResponseMessage(OperationResult.SUCCESS, "Enviamos um código de confirmação por SMS para +" + telefone, true, null, null));
		}
	}

	/** Chamado pelo confirm_phone de um servidor de SMS que recebeu o token vindo do telefone. */
	void telefoneConfirmadoPorSms(String telefone) throws IOException {
		String codigo = dados.novoCodigo(telefone);
		envia(new CheckPhoneNumberResponseMessage(OperationResult.SUCCESS, Constants.CHECK_PHONE_TOKEN_HEADER + codigo, true, null, null));
	}

	private void confirmaTelefone(ConfirmPhoneNumberMessage msg) throws IOException {
		String telefone = dados.consomeCodigo(msg.getSmsToken());
		if (telefone == null) {
			envia(new ConfirmPhoneNumberResponseMessage(OperationResult.ERROR, "Código de confirmação inválido"));
			return;
		}
		DadosEscola.Usuario u = dados.usuarioOuNovo(telefone);
		envia(new ConfirmPhoneNumberResponseMessage(OperationResult.SUCCESS, "Telefone confirmado", u.telefone, dados.emiteTokenAcesso(u), u.id, u.tipo.getValue()));
	}

	private void alunos() throws IOException {
		if (usuario.tipo != UsuarioTipo.APP_CATRACA) {
			envia(new RequestAlunosResponseMessage(OperationResult.ERROR, "Usuário não é uma catraca"));
			return;
		}
		int n = dados.alunos.size();
		long[] ids = new long[n];
		String[] nomes = new String[n];
		String[] carteirinhas = new String[n];
		long[] fotos = new long[n];
		for (int i = 0; i < n; i++) {
			DadosEscola.Aluno a = dados.alunos.get(i);
			ids[i] = a.id;
			nomes[i] = a.nome;
			carteirinhas[i] = a.carteirinha;
			fotos[i] = a.foto;
		}
		envia(new RequestAlunosResponseMessage(OperationResult.SUCCESS, null, ids, nomes, carteirinhas, fotos));
	}
}
