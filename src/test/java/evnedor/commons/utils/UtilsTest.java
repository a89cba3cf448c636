package evnedor.commons.utils;

import static org.junit.Assert.*;

import com.google.gson.internal.LazilyParsedNumber;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.codec.DecoderException;
import org.junit.Test;

/**
 * Regras da biblioteca em que os jobs se apoiam: filtros e validações de texto, telefones, datas,
 * números, o id cifrado das fotos e as leituras de stream/arquivo.
 */
public class UtilsTest {

	@Test
	public void strings() throws Exception {
		assertEquals("-123", StringUtils.filtraNumeros(" -12-3a "));
		assertEquals("", StringUtils.filtraNumeros((String) null));
		assertNull(StringUtils.filtraNumeros((Object) null));
		assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, StringUtils.hexToBin("0aFF"));
		assertEquals("0aff", StringUtils.binToHex(StringUtils.hexToBin("0aff")));
		try {
			StringUtils.hexToBin("abc");
			fail();
		} catch (DecoderException expected) {
		}
		for (String zero : new String[]{null, "", " 000 ", "0"})
			assertTrue(zero, StringUtils.isZero(zero));
		for (String notZero : new String[]{"007", "-0", "1700000000000"})
			assertFalse(notZero, StringUtils.isZero(notZero));
		assertEquals("999m", StringUtils.metersToDisplay(999));
		assertEquals(NumberUtils.format(1.5) + "km", StringUtils.metersToDisplay(1500));
		assertTrue(StringUtils.isCpfValid("529.982.247-25"));
		assertFalse(StringUtils.isCpfValid("529.982.247-24"));
		assertFalse(StringUtils.isCpfValid("111.111.111-11"));
		assertTrue(StringUtils.isCnpjValid("11.222.333/0001-81"));
		assertFalse(StringUtils.isCnpjValid("11.222.333/0001-80"));
	}

	@Test
	public void phones() {
		assertEquals("+5511987654321", PhoneUtils.normalizaTelefone("+55", "(11) 98765-4321"));
		assertNull(PhoneUtils.normalizaTelefone("+55", " "));
		assertTrue(PhoneUtils.isValid("+55", "11987654321"));
		assertTrue(PhoneUtils.isValid("+55", "1178654321"));
		assertFalse(PhoneUtils.isValid("+55", "1187654321"));
		assertFalse(PhoneUtils.isValid("+55", "119876543210"));
		assertTrue(PhoneUtils.isValid("+1", "2025550123"));
		assertFalse(PhoneUtils.isValid("+1", "1025550123"));
		assertTrue(PhoneUtils.isValid("+44", "7911123"));
		assertFalse(PhoneUtils.isValid("+44", "79111"));
		assertFalse(PhoneUtils.isValid("+44", "79111a3"));
		assertTrue(PhoneUtils.isInternacionalNumberValid("PT", "+351912345678"));
		assertFalse(PhoneUtils.isInternacionalNumberValid("PT", "+351812345678"));
		assertFalse(PhoneUtils.isInternacionalNumberValid("BR", "+351912345678"));
		assertFalse(PhoneUtils.isInternacionalNumberValid("XX", "+351912345678"));
		assertEquals("+5511987654321", PhoneUtils.getCelular("+55", "11", "8765-4321"));
		assertEquals("+12025550123", PhoneUtils.getCelular("+55", "11", "+1 (202) 555-0123"));
		assertEquals("+5511987654321", PhoneUtils.extraiCelular("+55", "11", "fixo 3333-4444, cel 98765-4321"));
		assertEquals("+551170123456", PhoneUtils.checkAddNineDigit("+551170123456"));
	}

	@Test
	public void datesAndNumbers() {
		Date d = DateUtils.get(15, Calendar.MARCH, 2024, 10, 0, 0);
		assertTrue(DateUtils.isSameDay(d, DateUtils.get(15, Calendar.MARCH, 2024, 23, 59, 59)));
		assertFalse(DateUtils.isSameDay(d, DateUtils.addDays(d, 1)));
		assertTrue(DateUtils.isSameDay(DateUtils.get(12, Calendar.MARCH, 2024), DateUtils.addDays(d, -3)));
		assertTrue(DateUtils.expired(DateUtils.addMinutes(new Date(), -2), Calendar.MINUTE, 1));
		assertFalse(DateUtils.expired(new Date(), Calendar.MINUTE, 1));
		assertEquals(-150 * 60000, TimeZone.getTimeZone(DateUtils.getTimeZoneByOffSet(-150)).getRawOffset());
		assertEquals(330, DateUtils.getTimeZoneOffSet(TimeZone.getTimeZone(DateUtils.getTimeZoneByOffSet(330))));
		assertTrue(NumberUtils.compare(new LazilyParsedNumber("10"), new LazilyParsedNumber("9.5")) > 0);
		assertEquals(0, NumberUtils.compare(new LazilyParsedNumber("1.0"), new LazilyParsedNumber("1")));
		assertEquals(7L, NumberUtils.toLong(7));
		assertEquals(3, NumberUtils.toInt(null, 3));
	}

	@Test
	public void cryptoAndIo() throws Exception {
		String id = CryptoUtils.encryptHex("123");
		assertTrue(id, id.matches("[0-9a-f]{32}"));
		assertEquals(id, CryptoUtils.encryptHex("123"));
		assertNotEquals(id, CryptoUtils.encryptHex("124"));
		byte[] body = "{\"result\":0,\"nome\":\"ação\"}".getBytes(StandardCharsets.UTF_8);
		assertEquals(new String(body, StandardCharsets.UTF_8), IOUtils.readString(new ByteArrayInputStream(body), -1));
		assertEquals(new String(body, StandardCharsets.UTF_8), IOUtils.readString(new ByteArrayInputStream(body), 5));
		assertNull(IOUtils.readString(null, 0));
		assertArrayEquals(body, IOUtils.readFully(new ByteArrayInputStream(body)));
		File f = File.createTempFile("foto", ".pdf");
		FileUtils.writeByteArrayToFile(f, body);
		assertEquals(DigestUtils.md5Hex(body), DigestUtils.md5Hex(f));
		assertEquals("pdf", FileUtils.getFileExtensionWithoutDot(f.getName(), "dat"));
		assertEquals("dat", FileUtils.getFileExtensionWithoutDot("0cc175b9v1x", "dat"));
		FileUtils.delete(f.getPath());
		assertFalse(f.exists());
		FileUtils.delete(f);
		FileUtils.delete((String) null);
	}
}
