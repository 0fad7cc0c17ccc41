/*
 * Checks DataUtil's hex and number conversions, HexTranslator's offset-based encode and decode,
 * and IniFileUtil reading config.ini from the working folder. printedBy captures what a main
 * method prints so that the output can be compared.
 */
package com.garbebex.hsm.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/** DataUtil, HexTranslator and IniFileUtil on config.ini in the working folder. */
class UtilTest {

	/**
	 * Replaces System.out with an in-memory stream and restores it in finally, so a failing main
	 * cannot leave the console redirected.
	 */
	static String printedBy(Runnable main) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	void dataUtilConversions() {
		assertEquals("000FFF80", DataUtil.byte2hex(new byte[] { 0, 0x0F, (byte) 0xFF, (byte) 0x80 }));
		// Parsing accepts mixed case while byte2hex writes upper case; an odd number of digits
		// throws.
		assertArrayEquals(new byte[] { 0, 0x0F, (byte) 0xFF, (byte) 0x80 }, DataUtil.hex2byte("000fFF80"));
		assertThrows(IllegalArgumentException.class, () -> DataUtil.hex2byte("ABC"));

		byte[] bytes = new byte[2];
		// str2Hex takes the count of ASCII digits and returns 0 on success. It returns -1 for an
		// odd count or a non-hex digit.
		assertEquals(0, DataUtil.str2Hex("1a2B".getBytes(StandardCharsets.US_ASCII), 4, bytes));
		assertArrayEquals(new byte[] { 0x1A, 0x2B }, bytes);
		assertEquals(-1, DataUtil.str2Hex("1a2".getBytes(StandardCharsets.US_ASCII), 3, bytes));
		assertEquals(-1, DataUtil.str2Hex("1g".getBytes(StandardCharsets.US_ASCII), 2, bytes));
		byte[] digits = new byte[4];
		// hex2Str takes a byte count and writes two upper-case ASCII digits per byte.
		assertEquals(0, DataUtil.hex2Str(new byte[] { (byte) 0xAB, 0x09 }, 2, digits));
		assertEquals("AB09", new String(digits, StandardCharsets.US_ASCII));

		assertEquals(26, DataUtil.HexToDec("1a".getBytes(StandardCharsets.US_ASCII)));
		// Nine digits and a non-hex digit both give -1.
		assertEquals(-1, DataUtil.HexToDec("123456789".getBytes(StandardCharsets.US_ASCII)));
		assertEquals(-1, DataUtil.HexToDec("1G".getBytes(StandardCharsets.US_ASCII)));
		// longToBytes is big-endian and keeps only the low bytes: 0x1234 in one byte is 0x34, and
		// in four bytes it is 00 00 12 34.
		assertArrayEquals(new byte[] { 0x34 }, DataUtil.longToBytes(0x1234, 1));
		assertArrayEquals(new byte[] { 0, 0, 0x12, 0x34 }, DataUtil.longToBytes(0x1234, 4));
		// bytesToInt keeps the last four bytes, so 01 to 05 gives 0x02030405, and 0xFF is read
		// unsigned.
		assertEquals(0x02030405, DataUtil.bytesToInt(new byte[] { 1, 2, 3, 4, 5 }));
		assertEquals(0xFF01, DataUtil.bytesToInt(new byte[] { (byte) 0xFF, 1 }));

		// Carriage returns are removed so the check holds for either line separator.
		assertEquals("0001\n1\n", printedBy(() -> DataUtil.main(new String[0])).replace("\r", ""));
	}

	@Test
	void hexTranslatorEncodesLowerCaseAndDecodesBack() {
		HexTranslator translator = new HexTranslator();
		byte[] data = { (byte) 0xAB, 0x01, (byte) 0xF0 }, encoded = new byte[8], decoded = new byte[4];
		// encode starts at output offset 1 and returns the number of characters written, two
		// lower-case digits per byte. decode takes the start and end offsets 1 and 7 and returns
		// the byte count, leaving decoded[0] untouched.
		assertEquals(6, translator.encode(data, 0, 3, encoded, 1));
		assertEquals("ab01f0", new String(encoded, 1, 6, StandardCharsets.US_ASCII));
		assertEquals(3, translator.decode(encoded, 1, 7, decoded, 1));
		assertArrayEquals(new byte[] { 0, (byte) 0xAB, 0x01, (byte) 0xF0 }, decoded);
	}

	@Test
	void iniValuesMapAndMainFromConfigIni() {
		assertEquals("0123456789ABCDEFFEDCBA9876543210", IniFileUtil.getPropertyValue("KEY", "0001"));
		// A key missing from a section gives null.
		assertNull(IniFileUtil.getPropertyValue("KEY", "7F7F"));
		HashMap map = IniFileUtil.getPropertyMap("HSM");
		assertEquals("1", map.get("SLOT"));
		assertEquals("config.ini", map.get("LIB"));
		String printed = printedBy(() -> IniFileUtil.main(new String[0]));
		// Only the first and last lines of main's output are checked.
		assertTrue(printed.startsWith("12345678\n") && printed.endsWith("\n1\n"), printed);
	}
}
