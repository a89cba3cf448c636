package evnedor.android.core;

import evnedor.commons.core.enums.Skin;

/**
 * Versão do servidor com que o app fala. Os endereços de cada versão vêm das propriedades de
 * sistema evnedor.&lt;debug|beta|rc|production&gt;.ws e evnedor.&lt;...&gt;.web; sem elas, o
 * servidor local (127.0.0.1:18080).
 */
public enum AppVersion {
	DEBUG("debug"),
	BETA("beta"),
	RELEASE_CANDIDATE("rc"),
	PRODUCTION("production");

	private static final String WS_SERVER_PADRAO = "ws://127.0.0.1:18080/ws";
	private static final String WEB_SERVER_PADRAO = "http://127.0.0.1:18080/";

	private final String nome;

	AppVersion(String nome) {
		this.nome = nome;
	}

	/**
	 * Endereço do WebSocket do protocolo binário.
	 */
	public String getWsServer() {
		return System.getProperty("evnedor." + nome + ".ws", WS_SERVER_PADRAO);
	}

	/**
	 * Endereços base dos servidores web, terminados em "/" (quem chama acrescenta "cmd",
	 * "login?..."). A propriedade pode trazer vários, separados por vírgula; a mesma lista vale
	 * para todas as skins.
	 */
	public String[] getWebServer(Skin skin) {
		String[] servers = System.getProperty("evnedor." + nome + ".web", WEB_SERVER_PADRAO).split(",");
		for (int i = 0; i < servers.length; i++)
			servers[i] = servers[i].trim();
		return servers;
	}
}
