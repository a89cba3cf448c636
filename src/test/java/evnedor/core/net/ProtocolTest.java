/*
 * Tests `MessageEncoder` and `MessageDecoder`. Each message type is round-tripped and compared
 * field by field through reflection. A hand-written frame checks that the decoder skips unknown
 * tags of every value code and stays aligned. Decode failures and the `MessageType`/`MessageTag`
 * lookups are also covered. The frame is written with `DataOutputStream`, so every multi-byte
 * value is big-endian.
 */
package evnedor.core.net;

import static org.junit.Assert.*;

import evnedor.commons.core.enums.Skin;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.GrupoTipo;
import evnedor.core.enums.TerceiroTipoAutorizacao;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Objects;

import org.junit.Test;

/**
 * Protocolo binário: cada mensagem que o app envia ou recebe volta igual de MessageEncoder ->
 * MessageDecoder, e o decoder segue o formato do encoder (tipo, ordinal da tag, código 0..13, TAG_END).
 */
public class ProtocolTest {

	/**
	 * Fixed dates 3,600,000 ms (one hour) apart, so the date fields compare deterministically.
	 */
	private static final Date D1 = new Date(1700000000000L), D2 = new Date(1700003600000L);

	@Test
	public void roundTrips() throws Exception {
		// The instances include nulls, empty strings, null and empty array elements, zeros and
		// negative values, so each encoding has to preserve them.
		Message[] messages = {
				new LoginMessage("+5511987654321", "tok", "Google", "Pixel", "Android", "14", "1.2.3 (180)", 6.1, "1080x2400", 2L, "fcm", null, 85,
						"dev1", Skin.CLIP_ESCOLA, "BR", 1000L, 2000L, "com.google.android.webview", "120.0", "{}", "build", "kernel"),
				new LoginResponseMessage(OperationResult.SUCCESS, null, 42L, 0x21, true, 125L, "hardware", true),
				new LoginResponseMessage(OperationResult.PERMANENT_ERROR, "Chave inválida"),
				new CheckPhoneNumberMessage("+5511987654321", "Google", "Pixel", "Android", "14", "1.2.3", 6.1, "1080x2400", 85, "dev1", Skin.CLIP_CAMPUS, "BR", 1L, 2L, "hash", 180L),
				new CheckPhoneNumberResponseMessage(OperationResult.WARNING, "Envie o SMS", true, new String[]{"+5511900000000", null, ""}, null),
				new ConfirmPhoneNumberMessage("123456", Skin.CLIP_ESCOLA, "BR"),
				new ConfirmPhoneNumberResponseMessage(OperationResult.SUCCESS, null, "+5511987654321", "tok", 7L, 0x20),
				new ConfirmCommandExecuted(99L, D1),
				new ReceiverPostClipMessage(1, 2, 3, 4, ClipType.GDOC_IMAGEM, "gdoc", "Olá çãé", D1, "h", 2024, "a|b", "Escola", 5, GrupoTipo.TURMA, "1A", true, D2,
						ClipStatus.POSTADO, true, "Rua X", "Escola Modelo", false, 3, D1, D2, 6),
				new ReceiverPostClipMessage(1, 2, 3, 4, ClipType.TEXTO, null, "", null, null, 0, null, null, 0, null, null, false, null, ClipStatus.EDITANDO, false,
						null, null, true, 0, null, null, 0),
				new ReceiverDeleteClipMessage(10, 11, 12),
				new SenderLikesChangeMessage(13, "clip", 14, 15),
				new SenderConfirmReadClipMessage(16, 17, 18, D1, "recado", 19),
				new SenderAnswerChangeMessage(20, 21, 22, "Sim", "enquete", 23, 24),
				new SenderVistoChangeMessage(25, "clip", 26, true),
				new TerceiroMessage(27, 0, 28, 29, "Ana", "529.982.247-25", "a@b.c", "+5511987654321", "Tia", TerceiroTipoAutorizacao.AUTORIZADO_PARA_HOJE,
						new byte[]{1, -2, 3}, 5),
				new TerceiroResponseMessage(OperationResult.ERROR, "Falhou", 30),
				new RequestAlunosMessage(),
				new RequestAlunosResponseMessage(OperationResult.SUCCESS, null, new long[]{1, 2}, new String[]{"Ana", "Bia"}, new String[]{"c1", null}, new long[]{0, 9}),
				new LocationUpdateMessage(31, -1),
				new LocationUpdateResponseMessage(OperationResult.SUCCESS, null),
		};
		for (Message msg : messages) {
			Message back = MessageDecoder.decode(MessageEncoder.encode(msg));
			assertSame(msg.getClass(), back.getClass());
			// Walks the class hierarchy up to, but not including, `Message`. Fields declared by
			// `Message` itself are therefore not compared, and static fields are skipped.
			for (Class<?> c = msg.getClass(); c != Message.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()))
						continue;
					f.setAccessible(true);
					// `deepEquals` compares arrays by content, so the array fields match when
					// their elements do.
					assertTrue(c.getSimpleName() + "." + f.getName(), Objects.deepEquals(f.get(msg), f.get(back)));
				}
			}
		}
		assertFalse(messages[0].isLoginRequired());
		assertTrue(new RequestAlunosMessage().isLoginRequired());
	}

	/**
	 * Quadro escrito à mão: antes de cada tag conhecida vai uma tag desconhecida com um valor de
	 * cada código; todas precisam ser lidas no tamanho certo e descartadas.
	 */
	@Test
	public void decodesEveryValueCode() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		// Frame layout: one type byte, then for each tag an int tag ordinal, a value-code byte and
		// the payload.
		out.writeByte(MessageType.SENDER_VISTO_CHANGE.getValue());
		for (int code = 0; code <= 13; code++) {
			// Tags 5000 and above are unknown to the decoder, so the decoder must skip them.
			out.writeInt(5000 + code);
			out.writeByte(code);
			// Each payload must have exactly the size the decoder skips for that code. Otherwise
			// the next tag ordinal would be read from the middle of a value.
			switch (code) {
				case 1: out.writeByte(7); break;
				case 2: out.writeInt(7); break;
				case 3: case 6: out.writeLong(7); break;
				case 4: out.writeDouble(7); break;
				// A short length of 2, then the two bytes.
				case 5: out.writeShort(2); out.writeBytes("ab"); break;
				case 7: out.writeByte(1); break;
				case 8: out.writeInt(2); out.write(new byte[]{1, 2}); break;
				case 9: out.writeInt(2); out.writeLong(1); out.writeLong(2); break;
				// A count of 2, then per element a short length: -1 with no bytes, then 1 with
				// "x".
				case 10: out.writeInt(2); out.writeShort(-1); out.writeShort(1); out.writeBytes("x"); break;
				case 11: out.writeInt(2); out.writeInt(1); out.writeByte(9); out.writeInt(0); break;
				case 12: out.writeInt(2); out.writeInt(1); out.writeInt(2); break;
				case 13: out.writeInt(3); out.write(new byte[]{1, 0, 1}); break;
			}
			// After codes 3, 8 and 10, a known tag follows, which proves the decoder is still
			// aligned after skipping those payloads.
			if (code == 3) { out.writeInt(MessageTag.TAG_COMANDO_ID.ordinal()); out.writeByte(3); out.writeLong(77); }
			// Only the first 4 UTF-8 bytes of "clçp" are written: "c", "l" and the two bytes of
			// "ç". The result must decode to "clç".
			if (code == 8) { out.writeInt(MessageTag.TAG_ORIGEM.ordinal()); out.writeByte(5); out.writeShort(4); out.write("clçp".getBytes("UTF-8"), 0, 4); }
			if (code == 10) { out.writeInt(MessageTag.TAG_ID_ORIGEM.ordinal()); out.writeByte(3); out.writeLong(-5); }
		}
		out.writeInt(MessageTag.TAG_VISTO.ordinal());
		out.writeByte(7);
		// Code 7 carries a single byte, and 1 reads as true.
		out.writeByte(1);
		out.writeInt(MessageTag.TAG_END.ordinal());
		SenderVistoChangeMessage msg = (SenderVistoChangeMessage) MessageDecoder.decode(ByteBuffer.wrap(bos.toByteArray()));
		assertEquals(77, msg.getComandoId());
		assertEquals("clç", msg.getOrigem());
		assertEquals(-5, msg.getIdOrigem());
		assertTrue(msg.isVisto());
	}

	@Test
	public void unknownTypeAndBadValueCode() throws Exception {
		// A type byte equal to the number of types is one past the last, so `decode` returns null
		// instead of throwing.
		assertNull(MessageDecoder.decode(ByteBuffer.wrap(new byte[]{(byte) MessageType.values().length, 0, 0, 0, 0})));
		try {
			// Tag ordinal 1 (the int 0, 0, 0, 1) with value code 14, one past the highest code 13,
			// must raise `IOException`.
			MessageDecoder.decode(ByteBuffer.wrap(new byte[]{MessageType.REQUEST_ALUNOS.getValue(), 0, 0, 0, 1, 14}));
			fail();
		} catch (IOException expected) {
		}
		assertEquals(MessageType.LOGIN_RESPONSE, MessageType.get(MessageType.LOGIN_RESPONSE.getValue()));
		assertEquals(1, MessageType.LOGIN_RESPONSE.getValue());
		assertEquals(MessageTag.TAG_PHONE_OS_KERNEL, MessageTag.get(MessageTag.TAG_PHONE_OS_KERNEL.ordinal()));
		// An ordinal outside the tags gives null.
		assertNull(MessageTag.get(-1));
	}
}
