/*
 * Checks CryptTool's static helpers, and its methods that run through a service, against JDK and
 * JceReference results. soft() wires the software service. Each test pairs an expected value with
 * refusals for empty data, wrong key, IV or MAC lengths, and mechanisms a method does not take;
 * every refusal must throw CryptoException.
 */
package com.garbebex.hsm.crypto;

import static com.garbebex.JceReference.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.junit.jupiter.api.Test;

import com.garbebex.tsm.security.crymachine.impl.SoftCryptServiceImpl;

class CryptToolTest {
	/**
	 * K2 is the key of index 0002, so results under a clear key and by index can be compared.
	 */
	static final byte[] KEY = K2;
	static final byte[] IV = hex("1122334455667788"), DATA = hex("00112233445566778899AABBCCDDEEFF");

	static CryptTool soft() {
		CryptTool cryptTool = new CryptTool();
		// Instance methods such as encrypt and deriveKeyByKeyIndex need this service; the static
		// helpers tested here are called without it.
		cryptTool.setCrytService(new SoftCryptServiceImpl());
		return cryptTool;
	}

	@Test
	void digestsSha1AndMd5AndRefusesEmptyDataOrOtherMechanisms() throws Exception {
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(DATA), CryptTool.digest(CryptTool.SHA_1, DATA));
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(DATA), CryptTool.digest(CryptTool.MD5, DATA));
		// Empty input is refused instead of giving the digest of an empty message.
		assertThrows(CryptoException.class, () -> CryptTool.digest(CryptTool.MD5, new byte[0]));
		// RSA is a mechanism constant but not a digest mechanism.
		assertThrows(CryptoException.class, () -> CryptTool.digest(CryptTool.RSA, DATA));
	}

	@Test
	void randomBytesAndDesKeys() {
		assertEquals(16, CryptTool.generaterandom(16).length);
		assertThrows(CryptoException.class, () -> CryptTool.generaterandom(0));
		// DES_KEY_GEN gives 8 bytes and DES2_KEY_GEN 16; a key-pair mechanism is refused.
		assertEquals(8, CryptTool.generatorKey(CryptTool.DES_KEY_GEN).getKey().length);
		assertEquals(16, CryptTool.generatorKey(CryptTool.DES2_KEY_GEN).getKey().length);
		assertThrows(CryptoException.class, () -> CryptTool.generatorKey(CryptTool.RSA_KEY_PAIR_GEN));

		// System.out is swapped so main's output can be captured, and finally restores it even if
		// main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			CryptTool.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// main must print exactly 32 upper-case hex digits, that is 16 bytes.
		assertTrue(printed.toString().trim().matches("[0-9A-F]{32}"), printed.toString());
	}

	@Test
	void encryptDecryptAndDecryptEncryptWithClearKeys() throws Exception {
		CryptTool tool = soft();
		// Five bytes are zero-padded to 8 before 3DES-CBC, and decrypt returns the padded block,
		// not the original 5 bytes.
		byte[] encrypted = tool.encrypt(KEY, CryptTool.DES3_CBC, hex("0011223344"), IV);
		assertArrayEquals(crypt("DESede", "CBC", true, KEY, IV, hex("0011223344000000")), encrypted);
		assertArrayEquals(hex("0011223344000000"), tool.decrypt(KEY, CryptTool.DES3_CBC, encrypted, IV));
		// Empty data gives null here, not an exception.
		assertNull(tool.encrypt(KEY, CryptTool.DES3_CBC, new byte[0], IV));

		// decryptEncrypt decrypts with the first key and mechanism and encrypts with the second.
		// DES-CBC ciphertext under K1 therefore comes back as DES-ECB under KEY. The ECB side
		// needs no IV, so its null IV is accepted.
		byte[] cipher = crypt("DES", "CBC", true, K1, IV, DATA);
		assertArrayEquals(crypt("DES", "ECB", true, KEY, null, DATA),
				tool.decryptEncrypt(K1, CryptTool.DES_CBC, KEY, CryptTool.DES_ECB, cipher, IV, null));
		// The refusals, in order: a 7-byte first key, a 12-byte second key, a 3DES mechanism on
		// either side even with 16-byte keys, 12 bytes of data, and a 4-byte IV where the second
		// or first CBC side needs one.
		assertThrows(CryptoException.class, () -> tool.decryptEncrypt(new byte[7], CryptTool.DES_ECB, KEY, CryptTool.DES_ECB, DATA, IV, IV));
		assertThrows(CryptoException.class, () -> tool.decryptEncrypt(K1, CryptTool.DES_ECB, new byte[12], CryptTool.DES_ECB, DATA, IV, IV));
		assertThrows(CryptoException.class, () -> tool.decryptEncrypt(K1, CryptTool.DES3_CBC, KEY, CryptTool.DES_ECB, DATA, IV, IV));
		assertThrows(CryptoException.class, () -> tool.decryptEncrypt(K1, CryptTool.DES_ECB, KEY, CryptTool.DES3_ECB, DATA, IV, IV));
		assertThrows(CryptoException.class, () -> tool.decryptEncrypt(K1, CryptTool.DES_ECB, KEY, CryptTool.DES_ECB, new byte[12], IV, IV));
		assertThrows(CryptoException.class, () -> tool.decryptEncrypt(K1, CryptTool.DES_ECB, KEY, CryptTool.DES_CBC, DATA, IV, new byte[4]));
		assertThrows(CryptoException.class, () -> tool.decryptEncrypt(K1, CryptTool.DES_CBC, KEY, CryptTool.DES_ECB, DATA, new byte[4], IV));
	}

	@Test
	void desMacAndItsCheck() throws Exception {
		CryptTool tool = soft();
		// DES_MAC with a null IV equals the 3DES CBC-MAC from a zero IV under the 16-byte key.
		byte[] mac = tool.DESsign(KEY, CryptTool.DES_MAC, DATA, null);
		assertArrayEquals(cbcMac("DESede", KEY, ZERO_IV, DATA), mac);
		assertTrue(CryptTool.DESverify(KEY, CryptTool.DES_MAC, DATA, mac));
		// Flipping one bit of the MAC must make the check fail with a false result rather than an
		// exception.
		mac[7] ^= 1;
		assertFalse(CryptTool.DESverify(KEY, CryptTool.DES3_MAC, DATA, mac));
		// A 24-byte key, empty data, a 12-byte key, 12 bytes of data and a 4-byte MAC each throw.
		assertThrows(CryptoException.class, () -> tool.DESsign(new byte[24], CryptTool.DES_MAC, DATA, null));
		assertThrows(CryptoException.class, () -> tool.DESsign(KEY, CryptTool.DES_MAC, new byte[0], null));
		assertThrows(CryptoException.class, () -> CryptTool.DESverify(new byte[12], CryptTool.DES_MAC, DATA, new byte[8]));
		assertThrows(CryptoException.class, () -> CryptTool.DESverify(KEY, CryptTool.DES_MAC, new byte[12], new byte[8]));
		assertThrows(CryptoException.class, () -> CryptTool.DESverify(KEY, CryptTool.DES_MAC, DATA, new byte[4]));
	}

	@Test
	void rawRsaSignAndVerify() throws Exception {
		// The exponent comes first and the modulus size in bits second.
		AsymmetricCipherKeyPair pair = CryptTool.generateRSAKeyPair(65537, 1024);
		RSAPrivateCrtKeyParameters priv = (RSAPrivateCrtKeyParameters) pair.getPrivate();
		RSAKeyParameters pub = (RSAKeyParameters) pair.getPublic();
		// RSAsign is raw RSA: raising the signature to e mod n gives back the 8-byte input as an
		// unsigned number, so no hashing or padding is applied.
		byte[] signature = CryptTool.RSAsign(priv, IV);
		BigInteger n = pub.getModulus();
		assertEquals(new BigInteger(1, IV), new BigInteger(1, signature).modPow(BigInteger.valueOf(65537), n));
		assertTrue(CryptTool.RSAverify(pub, IV, signature));
		// A signature over other data fails with false; a 16-byte signature or empty data throws
		// instead.
		assertFalse(CryptTool.RSAverify(pub, hex("01"), signature));
		assertThrows(CryptoException.class, () -> CryptTool.RSAverify(pub, IV, new byte[16]));
		assertThrows(CryptoException.class, () -> CryptTool.RSAverify(pub, new byte[0], signature));
		// An exponent of 0 or a 500-bit modulus is refused.
		assertThrows(CryptoException.class, () -> CryptTool.generateRSAKeyPair(0, 1024));
		assertThrows(CryptoException.class, () -> CryptTool.generateRSAKeyPair(65537, 500));
	}

	@Test
	void keyDerivationAndPadding() throws Exception {
		CryptTool tool = soft();
		// deriveKey is 3DES-ECB encryption of the 16-byte data under the clear key.
		assertArrayEquals(crypt("DESede", "ECB", true, KEY, null, DATA), tool.deriveKey(KEY, CryptTool.DES3_ECB, DATA));
		// The by-index form uses the key of index 0001, which is K1, and for CBC it starts from a
		// zero IV.
		assertArrayEquals(crypt("DESede", "CBC", true, K1, ZERO_IV, DATA), tool.deriveKeyByKeyIndex(new byte[] { 0, 1 }, CryptTool.DES3_CBC, DATA));
		// DES mechanisms, 8 bytes of data and a 24-byte key are refused, as is DES_ECB in the
		// by-index form.
		assertThrows(CryptoException.class, () -> tool.deriveKey(KEY, CryptTool.DES_CBC, DATA));
		assertThrows(CryptoException.class, () -> tool.deriveKey(KEY, CryptTool.DES3_ECB, IV));
		assertThrows(CryptoException.class, () -> tool.deriveKey(new byte[24], CryptTool.DES3_ECB, DATA));
		assertThrows(CryptoException.class, () -> tool.deriveKeyByKeyIndex(new byte[] { 0, 1 }, CryptTool.DES_ECB, DATA));

		// desPadding always appends 0x80 and then zeros: 3 bytes become 8, and a full 8-byte block
		// becomes 16.
		assertArrayEquals(hex("0102038000000000"), CryptTool.desPadding(hex("010203")));
		assertArrayEquals(hex("11223344556677888000000000000000"), CryptTool.desPadding(IV));
	}
}
