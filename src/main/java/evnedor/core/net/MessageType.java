/*
 * Lists every message kind and binds it to the class that represents it. A constant's ordinal,
 * cast to a byte, is the type code written first in each encoded message. get maps a received byte
 * back to its constant, and createMessage builds an empty instance through the no-arg constructor,
 * to be filled by decoding. Each constant also keeps sent and received counters that are shared
 * across threads.
 */
package evnedor.core.net;

import java.lang.reflect.InvocationTargetException;

public enum MessageType {

	/**
	 * Declaration order defines the wire codes, so inserting, removing or reordering constants
	 * shifts the code of every later one; the DEPRECATED_n entries with a null class hold their
	 * positions.
	 */
	LOGIN(LoginMessage.class), LOGIN_RESPONSE(LoginResponseMessage.class), CHECK_PHONE_NUMBER(CheckPhoneNumberMessage.class), CHECK_PHONE_NUMBER_RESPONSE(CheckPhoneNumberResponseMessage.class), CONFIRM_PHONE_NUMBER(ConfirmPhoneNumberMessage.class), CONFIRM_PHONE_NUMBER_RESPONSE(ConfirmPhoneNumberResponseMessage.class), @Deprecated REQUEST_GOOGLE_ACCESS_TOKEN(RequestGoogleAccessTokenMessage.class), @Deprecated REQUEST_GOOGLE_ACCESS_TOKEN_RESPONSE(RequestGoogleAccessTokenResponseMessage.class), @Deprecated SENDER_POST_CLIP(SenderPostClipMessage.class), @Deprecated SENDER_POST_CLIP_RESPONSE(SenderPostClipResponseMessage.class), RECEIVER_POST_CLIP(ReceiverPostClipMessage.class), @Deprecated DEPRECATED_0(null), @Deprecated DEPRECATED_1(null), RECEIVER_DELETE_CLIP(ReceiverDeleteClipMessage.class), @Deprecated DEPRECATED_2(null), @Deprecated DEPRECATED_3(null), SENDER_CONFIRM_READ_CLIP(SenderConfirmReadClipMessage.class), @Deprecated DEPRECATED_4(null), @Deprecated DEPRECATED_5(null), SENDER_LIKES_CHANGE(SenderLikesChangeMessage.class), @Deprecated RECEIVER_ANSWER_CHANGE(ReceiverAnswerChangeMessage.class), @Deprecated RECEIVER_ANSWER_CHANGE_RESPONSE(ReceiverAnswerChangeResponseMessage.class), SENDER_ANSWER_CHANGE(SenderAnswerChangeMessage.class), CONFIRM_COMMAND_EXECUTED(ConfirmCommandExecuted.class), @Deprecated GET_VIDEO_ID(GetVideoIdMessage.class), @Deprecated DEPRECATED_6(null), SENDER_VISTO_CHANGE(SenderVistoChangeMessage.class), @Deprecated SAIDA_ANTECIPADA(SaidaAntecipadaMessage.class), @Deprecated SAIDA_ANTECIPADA_RESPONSE(SaidaAntecipadaResponseMessage.class), TERCEIRO(TerceiroMessage.class), TERCEIRO_RESPONSE(TerceiroResponseMessage.class), @Deprecated LOCATION_UPDATE(LocationUpdateMessage.class), @Deprecated LOCATION_UPDATE_RESPONSE(LocationUpdateResponseMessage.class), @Deprecated DEBUG_MESSAGE(DebugMessage.class), @Deprecated REQUEST_AVAILABLE_STORAGES(RequestAvailableStoragesMessage.class), REQUEST_AVAILABLE_STORAGES_RESPONSE(RequestAvailableStoragesResponseMessage.class), @Deprecated SET_VIDEO_ID(SetVideoIdMessage.class), SET_VIDEO_ID_RESPONSE(SetVideoIdResponseMessage.class), @Deprecated REQUEST_AVAILABLE_COUNTRIES(RequestAvailableCountriesMessage.class), REQUEST_AVAILABLE_COUNTRIES_RESPONSE(RequestAvailableCountriesResponseMessage.class), REQUEST_ALUNOS(RequestAlunosMessage.class), REQUEST_ALUNOS_RESPONSE(RequestAlunosResponseMessage.class), @Deprecated REGISTRO_FREQUENCIA_MESSAGE(RegistroFrequenciaMessage.class), @Deprecated REGISTRO_FREQUENCIA_MESSAGE_RESPONSE(RegistroFrequenciaResponseMessage.class), ;

	private Class<? extends Message> messageClass;
	/**
	 * These are per-constant counters, guarded by the constant's own monitor through the
	 * synchronized accessors.
	 */
	private long countReceived;
	private long countSent;

	private MessageType(final Class<? extends Message> messageClass) {
		this.messageClass = messageClass;
	}

	public byte getValue() {
		return (byte) this.ordinal();
	}

	/**
	 * Does a linear scan over all constants and returns null for a byte that matches none, such as
	 * one beyond the last ordinal.
	 */
	public static MessageType get(final byte value) {
		for (final MessageType type : MessageType.values()) {
			if (value == type.getValue()) {
				return type;
			}
		}
		return null;
	}

	/**
	 * The reception is counted before reflective construction, so the counter also rises when
	 * construction throws.
	 */
	public Message createMessage() throws IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException {
		incCountReceived();
		return this.messageClass
				.getDeclaredConstructor()
				.newInstance();
	}

	public synchronized long getCountReceived() {
		return countReceived;
	}

	public synchronized void incCountReceived() {
		this.countReceived++;
	}

	public synchronized long getCountSent() {
		return countSent;
	}

	public synchronized void incCountSent() {
		this.countSent++;
	}

}
