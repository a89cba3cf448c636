package evnedor.core.enums;

import static org.junit.Assert.*;

import evnedor.core.net.OperationResult;

import org.junit.Test;

/**
 * Códigos de enum que viajam no protocolo, nas preferências e nos comandos JSON.
 */
public class LookupTest {

	@Test
	public void lookupsAndMatch() {
		for (OperationResult r : OperationResult.values())
			assertSame(r, OperationResult.get(r.getValue()));
		assertSame(OperationResult.PERMANENT_ERROR, OperationResult.get((byte) 2));
		assertNull(OperationResult.get((byte) -1));
		for (ClipType t : ClipType.values())
			assertSame(t, ClipType.get(Byte.valueOf(t.getValue())));
		assertNull(ClipType.get((Byte) null));
		assertNull(ClipType.get((byte) 1));
		assertTrue(ClipType.VIMEO_VIDEO.isVideo() && ClipType.GDOC_VIDEO.isGoogleDoc() && !ClipType.YOUTUBE_VIDEO.isGoogleDoc());
		assertFalse(ClipType.GDOC_PDF.isVideo() || ClipType.TEXTO.isGoogleStored());
		assertSame(UsuarioTipo.APP_CATRACA, UsuarioTipo.get((byte) 0x20));
		assertNull(UsuarioTipo.get((byte) 0x05));
		assertTrue(UsuarioTipo.SMS_SERVER.match(0x09) && UsuarioTipo.isPhoneApp(0x10) && UsuarioTipo.isWebApp(0x05));
		assertFalse(UsuarioTipo.APP_CATRACA.match(0x1f) || UsuarioTipo.isPhoneApp(0x20) || UsuarioTipo.isWebApp(0x01));
		assertSame(ClipStatus.POSTADO, ClipStatus.get(ClipStatus.POSTADO.ordinal()));
		assertSame(GrupoTipo.TURMA, GrupoTipo.get(2));
		assertNull(GrupoTipo.get(GrupoTipo.values().length));
		assertSame(TerceiroTipoAutorizacao.DESATIVADO, TerceiroTipoAutorizacao.get(2));
		assertEquals(15, EventoLembreteTipo.getDefault());
		assertTrue(StorageFlag.VIMEO.match(64 | 1) && !StorageFlag.DOCUMENTS.match(64 | 1));
	}
}
