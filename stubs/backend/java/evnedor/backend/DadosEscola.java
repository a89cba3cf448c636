/*
 * Stand-in do servidor da escola (stubs/backend), dados e estado em memória: carrega
 * backend-data.json (escola, usuários, alunos, países, storages), emite tokens de acesso, códigos de
 * confirmação de telefone e tokens do Google Drive, gera as fotos dos alunos e as bandeiras, e guarda
 * o que o app enviou.
 */
package evnedor.backend;

import evnedor.core.enums.StorageFlag;
import evnedor.core.enums.UsuarioTipo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class DadosEscola {

	/** Validade dos tokens do Drive emitidos por request_token. */
	static final long VALIDADE_TOKEN_DRIVE_SEGUNDOS = 3600;

	public static class Usuario {
		public final long id;
		public final String nome;
		public final String telefone;
		public final UsuarioTipo tipo;
		volatile String firebaseToken;

		Usuario(long id, String nome, String telefone, UsuarioTipo tipo) {
			this.id = id;
			this.nome = nome;
			this.telefone = telefone;
			this.tipo = tipo;
		}
	}

	static class Aluno {
		final long id;
		final String nome;
		final String carteirinha;
		final long foto;
		final Color cor;

		Aluno(JsonObject o) {
			id = o.get("id").getAsLong();
			nome = o.get("nome").getAsString();
			carteirinha = o.get("carteirinha").getAsString();
			foto = o.get("foto").getAsLong();
			cor = Color.decode(o.get("cor").getAsString());
		}
	}

	static class StorageInfo {
		final long id;
		final int flags;
		final boolean ativo;
		final String rootFolder;
		final String clientSecrets;
		final String vimeoAccessToken;

		StorageInfo(JsonObject o) {
			id = o.get("id").getAsLong();
			int f = 0;
			for (JsonElement nome : o.getAsJsonArray("flags"))
				f |= StorageFlag.valueOf(nome.getAsString()).getValue();
			flags = f;
			ativo = o.get("ativo").getAsBoolean();
			rootFolder = texto(o, "root_folder");
			clientSecrets = o.has("client_secrets") ? o.get("client_secrets").toString() : null;
			vimeoAccessToken = texto(o, "vimeo_access_token");
		}
	}

	final long escolaId;
	final String escolaNome;
	final List<Aluno> alunos = new ArrayList<>();
	final List<StorageInfo> storages = new ArrayList<>();
	final JsonObject storageConfig;
	private final JsonArray paises;
	private final Map<Long, Usuario> usuarios = new LinkedHashMap<>();
	private final Map<String, Long> tokensAcesso = new HashMap<>();
	private final Map<String, Long> tokensDrive = new HashMap<>();
	private final Map<String, String> codigos = new HashMap<>();
	private final Map<String, String> ultimosCodigos = new HashMap<>();
	private final Map<String, List<Object>> recebidos = new HashMap<>();
	private final Map<Long, byte[]> fotos = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private long proximoUsuario;

	DadosEscola() throws IOException {
		JsonObject dados;
		try (InputStream in = DadosEscola.class.getResourceAsStream("/backend-data.json")) {
			if (in == null)
				throw new IOException("backend-data.json não está no class path");
			dados = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		JsonObject escola = dados.getAsJsonObject("escola");
		escolaId = escola.get("id").getAsLong();
		escolaNome = escola.get("nome").getAsString();
		for (JsonElement e : dados.getAsJsonArray("usuarios")) {
			JsonObject o = e.getAsJsonObject();
			Usuario u = new Usuario(o.get("id").getAsLong(), o.get("nome").getAsString(), normaliza(o.get("telefone").getAsString()), UsuarioTipo.valueOf(o.get("tipo").getAsString()));
			usuarios.put(u.id, u);
			proximoUsuario = Math.max(proximoUsuario, u.id + 1);
		}
		for (JsonElement e : dados.getAsJsonArray("alunos"))
			alunos.add(new Aluno(e.getAsJsonObject()));
		for (JsonElement e : dados.getAsJsonArray("storages"))
			storages.add(new StorageInfo(e.getAsJsonObject()));
		storageConfig = dados.getAsJsonObject("storage_config");
		paises = new JsonArray();
		for (JsonElement e : dados.getAsJsonArray("paises")) {
			JsonObject o = e.getAsJsonObject();
			List<Color> cores = new ArrayList<>();
			for (JsonElement c : o.getAsJsonArray("cores"))
				cores.add(Color.decode(c.getAsString()));
			o.addProperty("flag", hex(bandeira(cores)));
			paises.add(o);
		}
	}

	/** Só os dígitos: "+55 (11) 98765-0001" e "5511987650001" são o mesmo telefone. */
	static String normaliza(String telefone) {
		return telefone == null ? null : telefone.replaceAll("[^0-9]", "");
	}

	static String texto(JsonObject o, String nome) {
		return o.has(nome) && !o.get(nome).isJsonNull() ? o.get(nome).getAsString() : null;
	}

	synchronized Usuario usuario(long id) {
		return usuarios.get(id);
	}

	synchronized Usuario usuarioPorTelefone(String telefone) {
		String t = normaliza(telefone);
		for (Usuario u : usuarios.values())
			if (u.telefone.equals(t))
				return u;
		return null;
	}

	/** Um telefone ainda sem cadastro vira um novo usuário do app (PHONE). */
	synchronized Usuario usuarioOuNovo(String telefone) {
		Usuario u = usuarioPorTelefone(telefone);
		if (u == null) {
			u = new Usuario(proximoUsuario++, "Usuário " + normaliza(telefone), normaliza(telefone), UsuarioTipo.PHONE);
			usuarios.put(u.id, u);
		}
		return u;
	}

	synchronized List<Usuario> usuariosDoTipo(UsuarioTipo tipo) {
		List<Usuario> r = new ArrayList<>();
		for (Usuario u : usuarios.values())
			if (u.tipo == tipo)
				r.add(u);
		return r;
	}

	synchronized String emiteTokenAcesso(Usuario u) {
		String token = aleatorio(20);
		tokensAcesso.put(token, u.id);
		return token;
	}

	/** O usuário dono do token, se o telefone for o dele; senão null. */
	synchronized Usuario autentica(String telefone, String token) {
		Long id = token == null ? null : tokensAcesso.get(token);
		Usuario u = id == null ? null : usuarios.get(id);
		return u != null && u.telefone.equals(normaliza(telefone)) ? u : null;
	}

	/** Código de 6 dígitos para confirmar o telefone; vale uma vez. */
	synchronized String novoCodigo(String telefone) {
		String codigo;
		do {
			codigo = String.format("%06d", random.nextInt(1000000));
		} while (codigos.containsKey(codigo));
		codigos.put(codigo, normaliza(telefone));
		ultimosCodigos.put(normaliza(telefone), codigo);
		return codigo;
	}

	/** O telefone a que o código foi dado, ou null; o código deixa de valer. */
	synchronized String consomeCodigo(String codigo) {
		return codigo == null ? null : codigos.remove(codigo.trim());
	}

	synchronized String ultimoCodigo(String telefone) {
		return ultimosCodigos.get(normaliza(telefone));
	}

	synchronized String emiteTokenDrive() {
		String token = "ya29." + aleatorio(24);
		tokensDrive.put(token, System.currentTimeMillis() + VALIDADE_TOKEN_DRIVE_SEGUNDOS * 1000);
		return token;
	}

	synchronized boolean tokenDriveValido(String token) {
		Long validade = token == null ? null : tokensDrive.get(token);
		return validade != null && validade > System.currentTimeMillis();
	}

	synchronized void registra(String tipo, Object o) {
		recebidos.computeIfAbsent(tipo, k -> new ArrayList<>()).add(o);
	}

	synchronized List<Object> recebidos(String tipo) {
		return new ArrayList<>(recebidos.getOrDefault(tipo, new ArrayList<>()));
	}

	Aluno aluno(long id) {
		for (Aluno a : alunos)
			if (a.id == id)
				return a;
		return null;
	}

	StorageInfo storage(long id) {
		for (StorageInfo s : storages)
			if (s.id == id)
				return s;
		return null;
	}

	/** A lista de get_countries, com o nome no idioma do locale pedido (pt se não houver). */
	JsonArray paises(String locale) {
		String idioma = locale == null ? "pt" : locale.split("[_-]")[0].toLowerCase();
		JsonArray r = new JsonArray();
		for (JsonElement e : paises) {
			JsonObject o = e.getAsJsonObject();
			JsonObject nomes = o.getAsJsonObject("nomes");
			JsonObject p = new JsonObject();
			p.addProperty("name", (nomes.has(idioma) ? nomes.get(idioma) : nomes.get("pt")).getAsString());
			p.addProperty("ddi", o.get("ddi").getAsString());
			p.addProperty("iso", o.get("iso").getAsString());
			p.addProperty("flag", o.get("flag").getAsString());
			p.addProperty("min_formatted_length", o.get("min_formatted_length").getAsInt());
			p.addProperty("max_formatted_length", o.get("max_formatted_length").getAsInt());
			p.addProperty("max_length", o.get("max_length").getAsInt());
			r.add(p);
		}
		return r;
	}

	/** Foto do aluno: um JPEG pequeno na cor do aluno, com a inicial do nome. */
	synchronized byte[] foto(Aluno a) throws IOException {
		byte[] foto = fotos.get(a.id);
		if (foto == null) {
			BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(a.cor);
			g.fillRect(0, 0, 96, 96);
			g.setColor(Color.WHITE);
			g.fillOval(28, 12, 40, 40);
			g.fillRoundRect(16, 56, 64, 40, 24, 24);
			g.dispose();
			foto = imagem(img, "jpg");
			fotos.put(a.id, foto);
		}
		return foto;
	}

	/** Bandeira 24x16 em faixas horizontais das cores do país, em PNG. */
	private static byte[] bandeira(List<Color> cores) throws IOException {
		BufferedImage img = new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for (int i = 0; i < cores.size(); i++) {
			g.setColor(cores.get(i));
			g.fillRect(0, i * 16 / cores.size(), 24, 16 / cores.size() + 1);
		}
		g.dispose();
		return imagem(img, "png");
	}

	private static byte[] imagem(BufferedImage img, String formato) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, formato, out);
		return out.toByteArray();
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	String aleatorio(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return hex(b);
	}
}
