/*
 * Computes expected DES and 3DES results with the JDK Cipher alone. crypt does one unpadded pass;
 * zeroPad and pad80 shape the input; cbcMac and iso9797Alg3 build MACs out of crypt calls.
 * Everything is static and stateless.
 */
package com.garbebex;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Expected values worked out through JCE alone, independently of the code under test. */
public final class JceReference {
	public static final byte[] ZERO_IV = new byte[8];
	/** The keys of indexes 0001 and 0002 in config.ini. */
	public static final byte[] K1 = hex("0123456789ABCDEFFEDCBA9876543210"), K2 = hex("404142434445464748494A4B4C4D4E4F");

	public static byte[] hex(String hex) {
		return HexFormat.of().parseHex(hex);
	}

	public static String hex(byte[] bytes) {
		return HexFormat.of().withUpperCase().formatHex(bytes);
	}

	/** alg "DES" (first 8 key bytes) or "DESede" (16-byte key as K1K2K1), mode "CBC" or "ECB", no padding. */
	public static byte[] crypt(String alg, String mode, boolean encrypt, byte[] key, byte[] iv, byte[] data)
			throws GeneralSecurityException {
		// DESede needs a 24-byte key, so a 16-byte key K1K2 is widened to K1K2K1 by copying its
		// first 8 bytes to the end. A DES key is first cut to 8 bytes and so skips the widening.
		byte[] k = alg.equals("DES") ? Arrays.copyOf(key, 8) : key;
		if (k.length == 16) {
			k = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, k, 16, 8);
		}
		Cipher cipher = Cipher.getInstance(alg + "/" + mode + "/NoPadding");
		cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, alg),
				mode.equals("CBC") ? new IvParameterSpec(iv) : null);
		// With NoPadding, data whose length is not a multiple of 8 throws
		// IllegalBlockSizeException.
		return cipher.doFinal(data);
	}

	public static byte[] zeroPad(byte[] data) {
		// Appends zero bytes up to a multiple of 8: 27 bytes become 32, 16 bytes stay 16, and
		// empty stays empty.
		return Arrays.copyOf(data, (data.length + 7) / 8 * 8);
	}

	/** ISO 7816-4 padding: 0x80, then zeros to a multiple of 8. */
	public static byte[] pad80(byte[] data) {
		// Always adds at least one byte: 3 bytes become 8 with 0x80 at index 3, and 8 bytes become
		// 16.
		byte[] padded = Arrays.copyOf(data, data.length / 8 * 8 + 8);
		padded[data.length] = (byte) 0x80;
		return padded;
	}

	/** The last block of the CBC encryption of the zero-padded data. */
	public static byte[] cbcMac(String alg, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
		byte[] c = crypt(alg, "CBC", true, key, iv, zeroPad(data));
		// The MAC is the final 8-byte cipher block.
		return Arrays.copyOfRange(c, c.length - 8, c.length);
	}

	/** ISO 9797-1 MAC algorithm 3 of padded data under a 16-byte key. */
	public static byte[] iso9797Alg3(byte[] key, byte[] iv, byte[] padded) throws GeneralSecurityException {
		// The first step is a single-DES CBC-MAC under the left half, since crypt cuts a DES key
		// to its first 8 bytes. The last block is then DES-decrypted under the right half and
		// encrypted again under the left half. Input that is already padded passes through zeroPad
		// unchanged.
		byte[] last = cbcMac("DES", key, iv, padded);
		byte[] right = Arrays.copyOfRange(key, 8, 16);
		return crypt("DES", "ECB", true, key, null, crypt("DES", "ECB", false, right, null, last));
	}
}
