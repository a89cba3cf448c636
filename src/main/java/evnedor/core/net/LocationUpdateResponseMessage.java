package evnedor.core.net;

/**
 * Resposta ao LocationUpdateMessage: só resultado e mensagem.
 */
@Deprecated
public class LocationUpdateResponseMessage extends ResponseMessage {

	public LocationUpdateResponseMessage() {
	}

	public LocationUpdateResponseMessage(OperationResult result, String message) {
		super(result, message);
	}

	@Override
	public MessageType getType() {
		return MessageType.LOCATION_UPDATE_RESPONSE;
	}
}
