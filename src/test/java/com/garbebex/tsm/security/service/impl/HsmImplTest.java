/*
 * Drives HsmImpl, wired through CryptTool as the example wires it, and compares each result with
 * values built from JceReference. The parameterised tests repeat every by-key-index job over both
 * services, which must give the same results. Most methods write into a caller's array and return
 * 0 on success or -1 on refused input; the key-making and signing methods return hex strings or
 * bytes, and null on failure. Flag F3 is refused wherever it is tried.
 */
package com.garbebex.tsm.security.service.impl;

import static com.garbebex.JceReference.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import com.garbebex.hsm.crypto.CryptTool;
import com.garbebex.tsm.security.crymachine.ICryptService;
import com.garbebex.tsm.security.crymachine.impl.SoftCryptServiceImpl;
import com.garbebex.tsm.security.crymachine.impl.WestoneCryptServiceImpl;

/** HsmImpl wired as the example wires it; by-key-index jobs run through both services. */
class HsmImplTest {
	/**
	 * Index 0001 names K1 and 0002 names K2 in config.ini; 7F7F is absent there.
	 */
	static final byte[] IDX1 = { 0, 1 }, IDX2 = { 0, 2 }, ABSENT = { 0x7F, 0x7F };
	static final byte[] DIV = hex("00112233445566778899AABBCCDDEEFF"), DIV2 = hex("0102030405060708090A0B0C0D0E0F10");
	static final byte[] ICV = hex("1122334455667788");
	/**
	 * Twenty-seven bytes, not a multiple of 8, so every MAC and cipher here has to pad.
	 */
	static final byte[] MSG = "a message of twenty-seven b".getBytes(StandardCharsets.US_ASCII);
	static final byte[] F0 = { 0, 0 }, F1 = { 0, 1 }, F2 = { 0, 2 }, F3 = { 0, 3 };

	static Stream<ICryptService> services() {
		// New service instances are built each time the source is called, so each parameterised
		// test gets its own.
		return Stream.of(new SoftCryptServiceImpl(), new WestoneCryptServiceImpl());
	}

	static HsmImpl hsm(ICryptService service) {
		// The CryptTool must have its service before HsmImpl receives it and any job runs.
		CryptTool cryptTool = new CryptTool();
		cryptTool.setCrytService(service);
		HsmImpl hsm = new HsmImpl();
		hsm.setCryptTool(cryptTool);
		return hsm;
	}

	static HsmImpl soft() {
		return hsm(new SoftCryptServiceImpl());
	}

	/** The key derived from index 0001 by DIV (3DES-ECB), then by DIV2 (3DES-CBC). */
	static byte[] mainMacKey() throws Exception {
		// This two-step key is the expected key of every ...ByMainKey job below.
		return crypt("DESede", "CBC", true, crypt("DESede", "ECB", true, K1, null, DIV), ZERO_IV, DIV2);
	}

	@Test
	void challengeHasTheAskedLengthAndZeroIsRefused() {
		HsmImpl hsm = soft();
		byte[] a = new byte[20], b = new byte[20];
		// Two calls with the same length must differ. Only the first 16 bytes of the 20-byte
		// buffer are written, and length 0 gives -1.
		assertEquals(0, hsm.generateChallengeByLen(a, 16));
		assertEquals(0, hsm.generateChallengeByLen(b, 16));
		assertFalse(Arrays.equals(a, b));
		assertArrayEquals(new byte[4], Arrays.copyOfRange(a, 16, 20));
		assertEquals(-1, hsm.generateChallengeByLen(a, 0));
	}

	@ParameterizedTest
	@MethodSource("services")
	void macByMainKeyTakesThePlainOrEncryptedIcv(ICryptService service) throws Exception {
		HsmImpl hsm = hsm(service);
		byte[] mac = new byte[8];
		// With flags F1 and F1 the result is the 3DES CBC-MAC under the main key, chaining from
		// the plain ICV.
		assertEquals(0, hsm.generateMacByMainKey(IDX1, DIV, DIV2, ICV, MSG, F1, F1, mac));
		assertArrayEquals(cbcMac("DESede", mainMacKey(), ICV, MSG), mac);
		// With F2 as the last flag, the ICV is first DES-ECB encrypted under the left half of the
		// main key, and that becomes the chaining start.
		byte[] encryptedIcv = crypt("DES", "ECB", true, mainMacKey(), null, ICV);
		assertEquals(0, hsm.generateMacByMainKey(IDX1, DIV, DIV2, ICV, MSG, F1, F2, mac));
		assertArrayEquals(cbcMac("DESede", mainMacKey(), encryptedIcv, MSG), mac);
		// A one-byte index, an absent index and ICV flag F3 each give -1.
		assertEquals(-1, hsm.generateMacByMainKey(new byte[] { 1 }, DIV, DIV2, ICV, MSG, F1, F1, mac));
		assertEquals(-1, hsm.generateMacByMainKey(ABSENT, DIV, DIV2, ICV, MSG, F1, F1, mac));
		assertEquals(-1, hsm.generateMacByMainKey(IDX1, DIV, DIV2, ICV, MSG, F1, F3, mac));
	}

	@ParameterizedTest
	@MethodSource("services")
	void macByDivKeyUsesTheCbcDerivedKey(ICryptService service) throws Exception {
		HsmImpl hsm = hsm(service);
		byte[] mac = new byte[8];
		assertEquals(0, hsm.generateMacByDivKey(IDX1, DIV, ICV, MSG, F1, F1, mac));
		// The div-key form derives only once: 3DES-CBC of DIV under K1 from a zero IV, in place of
		// the main key's two steps.
		assertArrayEquals(cbcMac("DESede", crypt("DESede", "CBC", true, K1, ZERO_IV, DIV), ICV, MSG), mac);
		assertEquals(-1, hsm.generateMacByDivKey(new byte[3], DIV, ICV, MSG, F1, F1, mac));
	}

	@Test
	void macByClearKeyForEachAlgorithmStartsFromTheIcv() throws Exception {
		HsmImpl hsm = soft();
		byte[] mac = new byte[8];
		// With a clear key, F0 gives a single-DES CBC-MAC under the left half, F1 a 3DES CBC-MAC,
		// and F2 ISO 9797-1 algorithm 3 over zero-padded data. All three chain from the given ICV.
		assertEquals(0, hsm.generateMacByKey(K2, ICV, MSG, F0, mac));
		assertArrayEquals(cbcMac("DES", K2, ICV, MSG), mac);
		assertEquals(0, hsm.generateMacByKey(K2, ICV, MSG, F1, mac));
		assertArrayEquals(cbcMac("DESede", K2, ICV, MSG), mac);
		assertEquals(0, hsm.generateMacByKey(K2, ICV, MSG, F2, mac));
		assertArrayEquals(iso9797Alg3(K2, ICV, zeroPad(MSG)), mac);
		// An 8-byte key is refused for the 3DES flag.
		assertEquals(-1, hsm.generateMacByKey(Arrays.copyOf(K2, 8), ICV, MSG, F1, mac));
		assertEquals(-1, hsm.generateMacByKey(K2, ICV, MSG, F3, mac));
	}

	@ParameterizedTest
	@MethodSource("services")
	void macByWorkKeyIsTheMacUnderTheKeyOfTheIndex(ICryptService service) throws Exception {
		HsmImpl hsm = hsm(service);
		byte[] mac = new byte[8];
		// Runs a 20-byte and a 2-byte message with both ICV flags. For F2 the expected start is
		// the ICV DES-ECB encrypted under the left half of K1.
		for (byte[] msg : new byte[][] { Arrays.copyOf(MSG, 20), Arrays.copyOf(MSG, 2) }) {
			for (byte[] icvFlag : new byte[][] { F1, F2 }) {
				byte[] icv = icvFlag == F1 ? ICV : crypt("DES", "ECB", true, K1, null, ICV);
				assertEquals(0, hsm.generateMacByWorkKey(IDX1, ICV, msg, F0, icvFlag, mac));
				assertArrayEquals(cbcMac("DES", K1, icv, msg), mac);
				assertEquals(0, hsm.generateMacByWorkKey(IDX1, ICV, msg, F1, icvFlag, mac));
				assertArrayEquals(cbcMac("DESede", K1, icv, msg), mac);
				assertEquals(0, hsm.generateMacByWorkKey(IDX1, ICV, msg, F2, icvFlag, mac));
				assertArrayEquals(iso9797Alg3(K1, icv, zeroPad(msg)), mac);
			}
		}
		assertEquals(-1, hsm.generateMacByWorkKey(new byte[] { 1 }, ICV, MSG, F1, F1, mac));
		// Empty data and algorithm flag 5 are refused, as are a short index, an absent index and
		// ICV flag F3.
		assertEquals(-1, hsm.generateMacByWorkKey(IDX1, ICV, new byte[0], F2, F1, mac));
		assertEquals(-1, hsm.generateMacByWorkKey(ABSENT, ICV, MSG, F1, F1, mac));
		assertEquals(-1, hsm.generateMacByWorkKey(IDX1, ICV, MSG, new byte[] { 0, 5 }, F1, mac));
		assertEquals(-1, hsm.generateMacByWorkKey(IDX1, ICV, MSG, F1, F3, mac));
	}

	@ParameterizedTest
	@MethodSource("services")
	void tripleDesByMainKeyEncryptsCbcAndDecryptsEcb(ICryptService service) throws Exception {
		HsmImpl hsm = hsm(service);
		byte[] out = new byte[16], back = new byte[16];
		// With F1 and F1 the data is encrypted by 3DES-CBC from a zero IV under the main key.
		assertEquals(0, hsm.encryptTripleDesCbcByMainKey(IDX1, DIV, DIV2, DIV, F1, F1, out));
		assertArrayEquals(crypt("DESede", "CBC", true, mainMacKey(), ZERO_IV, DIV), out);
		// With F2 and F2 the call instead performs 3DES-ECB decryption; here it is fed the
		// previous ciphertext.
		assertEquals(0, hsm.encryptTripleDesCbcByMainKey(IDX1, DIV, DIV2, out, F2, F2, back));
		assertArrayEquals(crypt("DESede", "ECB", false, mainMacKey(), null, out), back);
		assertEquals(-1, hsm.encryptTripleDesCbcByMainKey(IDX1, DIV, DIV2, DIV, F3, F1, out));
	}

	@ParameterizedTest
	@MethodSource("services")
	void keyCiphertextUnderDerivedKeys(ICryptService service) throws Exception {
		HsmImpl hsm = hsm(service);
		// The key to wrap is DIV2 3DES-ECB encrypted under K2, derived from index 0002.
		byte[] plainKey = crypt("DESede", "ECB", true, K2, null, DIV2);
		byte[] out = new byte[16];
		assertEquals(0, hsm.generateCryptKeyByMainKey(IDX1, DIV, DIV2, IDX2, DIV2, F1, out));
		// The main-key form with F1 wraps it by 3DES-CBC from a zero IV under the main key.
		assertArrayEquals(crypt("DESede", "CBC", true, mainMacKey(), ZERO_IV, plainKey), out);
		assertEquals(0, hsm.generatecryptKeyByKey(IDX1, DIV, IDX2, DIV2, F2, out));
		// The key form wraps under the single-step CBC derivation of K1 by DIV, and F2 selects
		// ECB.
		assertArrayEquals(crypt("DESede", "ECB", true, crypt("DESede", "CBC", true, K1, ZERO_IV, DIV), null, plainKey), out);
		// A one-byte flag and an absent index each give -1.
		assertEquals(-1, hsm.generateCryptKeyByMainKey(IDX1, DIV, DIV2, IDX2, DIV2, new byte[] { 1 }, out));
		assertEquals(-1, hsm.generatecryptKeyByKey(IDX1, DIV, ABSENT, DIV2, F1, out));
	}

	@ParameterizedTest
	@MethodSource("services")
	void keySeedDerivationFollowsTheGivenMechanism(ICryptService service) throws Exception {
		HsmImpl hsm = hsm(service);
		byte[] out = new byte[16];
		assertEquals(0, hsm.encryptTripleDesCbcByKeySeed(IDX1, DIV, F2, DIV2, F1, F1, out));
		// Seed flag F2 makes the derivation 3DES-ECB of DIV under K1; the derived key then
		// encrypts DIV2 by 3DES-CBC from a zero IV.
		assertArrayEquals(crypt("DESede", "CBC", true, crypt("DESede", "ECB", true, K1, null, DIV), ZERO_IV, DIV2), out);
		assertEquals(-1, hsm.encryptTripleDesCbcByKeySeed(IDX1, DIV, F3, DIV2, F1, F1, out));
	}

	@ParameterizedTest
	@MethodSource("services")
	void tripleDesByKeyIndex(ICryptService service) throws Exception {
		HsmImpl hsm = hsm(service);
		byte[] out = new byte[32], back = new byte[32];
		assertEquals(0, hsm.encryptTripleDesByKeyIndex(IDX1, MSG, F1, F1, out, ICV));
		// The 27-byte message is zero-padded to 32 bytes and 3DES-CBC encrypted under K1, chaining
		// from ICV.
		assertArrayEquals(crypt("DESede", "CBC", true, K1, ICV, zeroPad(MSG)), out);
		assertEquals(0, hsm.encryptTripleDesByKeyIndex(IDX1, out, F2, F2, back, ICV));
		// With F2 and F2 the call is a 3DES-ECB decryption, so the result is not the original
		// message.
		assertArrayEquals(crypt("DESede", "ECB", false, K1, null, out), back);
		assertEquals(-1, hsm.encryptTripleDesByKeyIndex(ABSENT, MSG, F1, F1, out, ICV));
		assertEquals(-1, hsm.encryptTripleDesByKeyIndex(IDX1, MSG, F3, F1, out, ICV));

		assertEquals(0, hsm.encryptTripleDesCbcBykey(IDX2, DIV, F1, F1, out, ICV));
		// Only the first 16 bytes are compared, because DIV is 16 bytes and the buffer is 32.
		assertArrayEquals(crypt("DESede", "CBC", true, K2, ICV, DIV), Arrays.copyOf(out, 16));
		assertEquals(-1, hsm.encryptTripleDesCbcBykey(IDX2, DIV, F3, F1, out, ICV));
	}

	@Test
	void sha256AndMd5OfData() throws Exception {
		HsmImpl hsm = soft();
		byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII), sha = new byte[32], md5 = new byte[16];
		assertEquals(0, hsm.generateHashData(MSG, sha));
		// generateHashData is SHA-256, and generateMd5 must give a fixed digest for "abc".
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(MSG), sha);
		assertEquals(0, hsm.generateMd5(abc, md5));
		assertEquals("900150983CD24FB0D6963F7D28E17F72", hex(md5));
	}

	/** Reads the key that generateEncryRsaKey encrypted under index 0001, with JCE alone. */
	static byte[] decryptKey(String encryptedHex) throws Exception {
		// Decrypts by 3DES-CBC from a zero IV under K1, then drops the trailing zeros and the 0x80
		// marker. The loop relies on a nonzero byte being present, and the assert confirms that it
		// is the marker.
		byte[] plain = crypt("DESede", "CBC", false, K1, ZERO_IV, hex(encryptedHex));
		int end = plain.length - 1;
		while (plain[end] == 0) {
			end--;
		}
		assertEquals((byte) 0x80, plain[end]);
		return Arrays.copyOf(plain, end);
	}

	@ParameterizedTest
	@MethodSource("services")
	void rsaKeyPairKeptEncryptedAndReadBack(ICryptService service) throws Exception {
		HsmImpl hsm = hsm(service);
		// The result holds hex ciphertexts of the public and private key encodings under index
		// 0001, at the positions PUBLIC_KEY and PRIVATE_KEY.
		String[] encrypted = hsm.generateEncryRsaKey(IDX1, 1024);
		RSAPublicKey pub = (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(decryptKey(encrypted[HsmImpl.PUBLIC_KEY])));
		// For a public key, decryptRsaKey gives the modulus and exponent as lower-case hex without
		// leading zeros, so 65537 reads as 10001.
		String[] publicParts = hsm.decryptRsaKey(hex(encrypted[HsmImpl.PUBLIC_KEY]), IDX1, HsmImpl.PUBLIC_KEY);
		assertEquals(pub.getModulus().toString(16), publicParts[0]);
		assertEquals("10001", publicParts[1]);

		// For the private key the second part is the private exponent: m raised to e and then to d
		// mod n gives back m.
		String[] privateParts = hsm.decryptRsaKey(hex(encrypted[HsmImpl.PRIVATE_KEY]), IDX1, HsmImpl.PRIVATE_KEY);
		assertEquals(publicParts[0], privateParts[0]);
		BigInteger n = pub.getModulus(), m = BigInteger.valueOf(123456789);
		assertEquals(m, m.modPow(pub.getPublicExponent(), n).modPow(new BigInteger(privateParts[1], 16), n));
		// Key kind 2 gives null, and an absent index gives null from generateEncryRsaKey.
		assertNull(hsm.decryptRsaKey(hex(encrypted[HsmImpl.PUBLIC_KEY]), IDX1, 2));
		assertNull(hsm.generateEncryRsaKey(ABSENT, 1024));
	}

	@ParameterizedTest
	@MethodSource("services")
	void desKeyKeptEncryptedAndReadBack(ICryptService service) throws Exception {
		HsmImpl hsm = hsm(service);
		for (int length : new int[] { 8, 16 }) {
			String encrypted = hsm.generateEncryDesKey(IDX1, length);
			String plain = hsm.decryptDesKey(hex(encrypted), IDX1);
			// The decrypted hex has two digits per byte. Encrypting it again by 3DES-CBC under K1
			// from a zero IV gives the same ciphertext, so neither an 8-byte nor a 16-byte key is
			// padded.
			assertEquals(2 * length, plain.length());
			assertEquals(encrypted, hex(crypt("DESede", "CBC", true, K1, ZERO_IV, hex(plain))));
		}
		// A 12-byte length gives null.
		assertNull(hsm.generateEncryDesKey(IDX1, 12));
	}

	@ParameterizedTest
	@MethodSource("services")
	void rsaSignaturesWithAnEncryptedPrivateKeyVerifyAsSha1WithRsa(ICryptService service) throws Exception {
		HsmImpl hsm = hsm(service);
		String[] encrypted = hsm.generateEncryRsaKey(IDX1, 1024);
		byte[] key = hex(encrypted[HsmImpl.PRIVATE_KEY]);
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(decryptKey(encrypted[HsmImpl.PUBLIC_KEY]))));
		// The token, PKC receipt and PKC DAP are all signed with the decrypted private key and
		// must verify as SHA1withRSA. One verifier is reused, because verify resets it for the
		// next update.
		for (byte[] signature : new byte[][] { hsm.generateToken(key, IDX1, MSG), hsm.generatePKCReceipt(key, IDX1, MSG),
				hsm.generatePKCDap(key, IDX1, MSG) }) {
			verifier.update(MSG);
			assertTrue(verifier.verify(signature));
		}
		// A one-byte index, an empty key, empty data and an absent index each give null.
		assertNull(hsm.generateToken(key, new byte[] { 1 }, MSG));
		assertNull(hsm.generatePKCReceipt(new byte[0], IDX1, MSG));
		assertNull(hsm.generatePKCDap(key, IDX1, new byte[0]));
		assertNull(hsm.generateToken(key, ABSENT, MSG));
	}

	@ParameterizedTest
	@MethodSource("services")
	void desReceiptAndDapAreEmvMacsUnderTheEncryptedKey(ICryptService service) throws Exception {
		HsmImpl hsm = hsm(service);
		// The key passed is K2 encrypted under K1 by 3DES-CBC from a zero IV. The receipt and the
		// DAP are both ISO 9797-1 algorithm 3 MACs of the 0x80-padded message under K2, from a
		// zero IV.
		byte[] encryptedKey = crypt("DESede", "CBC", true, K1, ZERO_IV, K2);
		byte[] expected = iso9797Alg3(K2, ZERO_IV, pad80(MSG));
		assertArrayEquals(expected, hsm.generateDESReceipt(encryptedKey, IDX1, MSG));
		assertArrayEquals(expected, hsm.generateDESDap(encryptedKey, IDX1, MSG));
		// A key cut to 8 bytes and a one-byte index each give null.
		assertNull(hsm.generateDESReceipt(Arrays.copyOf(encryptedKey, 8), IDX1, MSG));
		assertNull(hsm.generateDESDap(encryptedKey, new byte[] { 1 }, MSG));
	}
}
