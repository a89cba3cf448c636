package evnedor.core.net;

import java.util.Map;

/**
 * Base de todas as mensagens do protocolo binário. Cada subclasse precisa de um construtor sem
 * argumentos (MessageType.createMessage) e grava/lê seus campos como tags em encodeData/decodeData.
 */
public abstract class Message {

	public abstract MessageType getType();

	/**
	 * A ordem dos put define a ordem no fio (MessageEncoder usa um LinkedHashMap).
	 */
	protected abstract void encodeData(Map<MessageTag, Object> params);

	protected abstract void decodeData(Map<MessageTag, Object> params);

	/**
	 * Por padrão a mensagem só é aceita numa sessão logada.
	 */
	public boolean isLoginRequired() {
		return true;
	}
}
