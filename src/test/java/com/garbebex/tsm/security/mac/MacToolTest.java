/*
 * Rebuilds MacTool's two MAC formats from JCE steps so that each test spells out the algorithm.
 * Both methods return the first 8 hex digits, that is 4 bytes, of the final block. Both return an
 * empty string for empty or null input and for a key of the wrong length.
 */
package com.garbebex.tsm.security.mac;

import static com.garbebex.JceReference.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class MacToolTest {
	static final String KEY16 = "0123456789ABCDEF", KEY32 = "0123456789ABCDEFFEDCBA9876543210";
	static final String TEXT = "app mac data, 22 bytes";

	@Test
	void appMacXorsTheBlocksThenRunsDesTwiceOverTheirHex() throws Exception {
		// The 22-byte text is zero-padded to 24 bytes, and its three blocks are XORed into one.
		byte[] padded = zeroPad(TEXT.getBytes(StandardCharsets.US_ASCII));
		byte[] xor = new byte[8];
		for (int i = 0; i < padded.length; i++) {
			xor[i % 8] ^= padded[i];
		}
		// That block becomes 16 lower-case ASCII hex characters, which form two 8-byte blocks.
		byte[] ascii = HexFormat.of().formatHex(xor).getBytes(StandardCharsets.US_ASCII);
		byte[] key = hex(KEY16);
		// The first half is DES-encrypted under the 8-byte key from 16 hex digits, XORed with the
		// second half and encrypted again.
		byte[] round = crypt("DES", "ECB", true, key, null, Arrays.copyOf(ascii, 8));
		for (int i = 0; i < 8; i++) {
			round[i] ^= ascii[8 + i];
		}
		String expected = hex(crypt("DES", "ECB", true, key, null, round)).substring(0, 8);
		assertEquals(expected, MacTool.computeAppMAC(TEXT, KEY16));
	}

	@Test
	void clientMacIsTheIso9797Alg3MacOfTheSpacePaddedMessage() throws Exception {
		byte[] msg = TEXT.getBytes(StandardCharsets.US_ASCII);
		// Pads with spaces (0x20) from 22 to 24 bytes, not with zeros.
		byte[] padded = Arrays.copyOf(msg, 24);
		Arrays.fill(padded, msg.length, 24, (byte) 0x20);
		// Uses ISO 9797-1 algorithm 3 from a zero IV under the 16-byte key from 32 hex digits.
		String expected = hex(iso9797Alg3(hex(KEY32), ZERO_IV, padded)).substring(0, 8);
		assertEquals(expected, MacTool.computeClientMac(msg, KEY32));
	}

	@Test
	void emptyInputOrWrongKeyLengthGivesEmpty() {
		assertEquals("", MacTool.computeAppMAC("", KEY16));
		assertEquals("", MacTool.computeAppMAC(TEXT, null));
		// computeAppMAC refuses a 32-digit key.
		assertEquals("", MacTool.computeAppMAC(TEXT, KEY32));
		assertEquals("", MacTool.computeClientMac(new byte[0], KEY32));
		assertEquals("", MacTool.computeClientMac(null, KEY32));
		assertEquals("", MacTool.computeClientMac(new byte[] { 1 }, ""));
		// computeClientMac refuses a 16-digit key.
		assertEquals("", MacTool.computeClientMac(new byte[] { 1 }, KEY16));
	}
}
