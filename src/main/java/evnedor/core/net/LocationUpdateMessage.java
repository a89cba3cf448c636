package evnedor.core.net;

import evnedor.commons.utils.NumberUtils;

import java.util.Map;

/**
 * Distância até a unidade numa chegada ("estou chegando"); -1 ao sair.
 */
@Deprecated
public class LocationUpdateMessage extends Message {

	private long chegada;
	private int distancia;

	public LocationUpdateMessage() {
	}

	public LocationUpdateMessage(long chegada, int distancia) {
		this.chegada = chegada;
		this.distancia = distancia;
	}

	@Override
	public MessageType getType() {
		return MessageType.LOCATION_UPDATE;
	}

	public long getChegada() {
		return chegada;
	}

	public int getDistancia() {
		return distancia;
	}

	@Override
	protected void encodeData(Map<MessageTag, Object> params) {
		params.put(MessageTag.TAG_CHEGADA, chegada);
		params.put(MessageTag.TAG_DISTANCIA, distancia);
	}

	@Override
	protected void decodeData(Map<MessageTag, Object> params) {
		chegada = NumberUtils.toLong(params.get(MessageTag.TAG_CHEGADA));
		distancia = NumberUtils.toInt(params.get(MessageTag.TAG_DISTANCIA));
	}
}
