/*
 * Wires an ICryptService, chosen by the first argument, into a CryptTool, and that CryptTool into
 * an HsmImpl. It then runs three jobs on command-line data and prints each result: a 3DES
 * encryption by key index, a MAC under a key derived twice from the main key, and a round trip of
 * a random DES key. Both setters run before any HsmImpl call, and the service is disconnected only
 * at the end.
 */
package com.garbebex.tsm.security;

import com.garbebex.hsm.crypto.CryptTool;
import com.garbebex.hsm.util.DataUtil;
import com.garbebex.tsm.security.crymachine.ICryptService;
import com.garbebex.tsm.security.crymachine.impl.SoftCryptServiceImpl;
import com.garbebex.tsm.security.crymachine.impl.WestoneCryptServiceImpl;
import com.garbebex.tsm.security.service.impl.HsmImpl;

/**
 * 示例：组装加解密服务、CryptTool 与 HsmImpl，并对命令行给出的数据调用几个接口。<br>
 * 用法：HsmExample soft|westone 密钥索引(hex，如0001) 数据(hex)
 */
public class HsmExample {
	/** 主密钥两次分散所用的分散数据 */
	private static final byte[] IRK = DataUtil.hex2byte("00112233445566778899AABBCCDDEEFF");
	private static final byte[] TERMINAL_ID = DataUtil.hex2byte("0102030405060708090A0B0C0D0E0F10");

	public static void main(String[] args) {
		// Any first argument other than "westone" selects the software service. Fewer than three
		// arguments throw ArrayIndexOutOfBoundsException.
		ICryptService service = "westone".equals(args[0]) ? new WestoneCryptServiceImpl() : new SoftCryptServiceImpl();
		CryptTool cryptTool = new CryptTool();
		cryptTool.setCrytService(service);
		HsmImpl hsm = new HsmImpl();
		hsm.setCryptTool(cryptTool);

		byte[] keyIndex = DataUtil.hex2byte(args[1]);
		byte[] data = DataUtil.hex2byte(args[2]);
		// Two bytes 00 01, passed as both flag arguments of each call below.
		byte[] flag1 = DataUtil.longToBytes(1L, 2);

		// Rounds the output size up to whole 8-byte blocks to hold the padded ciphertext. For
		// example, 27 bytes of data give (27 + 7) / 8 * 8 = 32.
		byte[] cryData = new byte[(data.length + 7) / 8 * 8];
		int rc = hsm.encryptTripleDesByKeyIndex(keyIndex, data, flag1, flag1, cryData, HsmImpl.IV);
		System.out.println("encryptTripleDesByKeyIndex (" + rc + "): " + DataUtil.byte2hex(cryData));

		byte[] mac = new byte[8];
		rc = hsm.generateMacByMainKey(keyIndex, IRK, TERMINAL_ID, HsmImpl.IV, data, flag1, flag1, mac);
		System.out.println("generateMacByMainKey DES_MAC (" + rc + "): " + DataUtil.byte2hex(mac));

		// Asks for a 16-byte random DES key, returned as hex ciphertext under the key at keyIndex,
		// so the same index is needed to read it back.
		String encryptedKey = hsm.generateEncryDesKey(keyIndex, 16);
		System.out.println("generateEncryDesKey (random): " + encryptedKey);
		System.out.println("decryptDesKey (random): " + hsm.decryptDesKey(DataUtil.hex2byte(encryptedKey), keyIndex));
		System.out.println("disconnect: " + service.disconnect());
	}
}
