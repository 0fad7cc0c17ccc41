/*
 * Converts between bytes and ASCII hex digits and packs integers into big-endian byte arrays. The
 * buffer methods fill caller-supplied arrays and return -1 on bad input, using char2Hex and
 * hex2Char per digit; byte2hex and hex2byte work on Strings.
 */
package com.garbebex.hsm.util;

/**
 * HSM常用的一些工具函数
 * 
 * 
 */
public class DataUtil {

	/**
	 * Maps an ASCII hex digit of either case to 0..15, e.g. 'c' gives 12; other bytes give -1.
	 */
	public static int char2Hex(byte ch) {
		if (ch >= '0' && ch <= '9') {
			ch -= '0';
		} else if (ch - 'A' >= 0 && ch - 'F' <= 0) {
			ch -= ('A' - 10);
		} else if (ch - 'a' >= 0 && ch - 'f' <= 0) {
			ch -= ('a' - 10);
		} else {
			return -1;
		}
		return ch & 0x0f;
	}

	public static int hex2Char(byte hex) {
		if (hex < 10) {
			hex += '0';
		} else if (hex < 17) {
			hex += '7';
		} else {
			return -1;
		}
		return hex & 0xFF;
	}

	public static int str2Hex(byte[] strBuf, int len, byte[] hexBuf) {
		// Over-long or odd-length input is rejected before any write.
		if (len > 4096) {
			return (-1);
		}

		if ((len & 0x0001) == 0x0001) {
			return (-1);
		}

		int j = 0;

		for (int i = 0; i < len / 2; i++) {
			int h, l;
			if ((h = char2Hex(strBuf[i * 2])) < 0) {
				return (-1);
			}
			if ((l = char2Hex(strBuf[i * 2 + 1])) < 0) {
				return (-1);
			}
			// High digit first: "3F" gives (3 << 4) + 15 = 0x3F; a bad digit returns -1 after
			// earlier bytes are written.
			hexBuf[j++] = (byte) (((h << 4) & 0x0f0) + (l & 0x0f));
		}
		return (0);
	}

	public static int hex2Str(byte[] hexBuf, int len, byte[] strBuf) {
		for (int i = 0; i < len; i++) {
			int h, l;
			// Yields uppercase digits, high nibble first, so strBuf needs 2 * len bytes.
			if ((h = hex2Char((byte) ((hexBuf[i] >> 4) & 0x0f))) < 0) {
				return (-1);
			}

			if ((l = hex2Char((byte) (hexBuf[i] & 0x0f))) < 0) {
				return (-1);
			}
			strBuf[i * 2] = (byte) h;
			strBuf[i * 2 + 1] = (byte) l;
		}
		return (0);
	}

	public static int HexToDec(byte[] hexBuf) {
		int result = 0, len; // 注意：计算过程中不要出现负数，否则移位会失常
		int tmp; // 每一次计算的值

		if ((len = hexBuf.length) > 8) {
			return (-1);
		}

		for (int i = 0; i < len; i++) {
			if (hexBuf[i] >= '0' && hexBuf[i] <= '9') {
				tmp = hexBuf[i] - '0';
			} else if (hexBuf[i] >= 'a' && hexBuf[i] <= 'f') {
				tmp = hexBuf[i] - 'a' + 0x0a;
			} else if (hexBuf[i] >= 'A' && hexBuf[i] <= 'F') {
				tmp = hexBuf[i] - 'A' + 0x0a;
			} else {
				return (-1);
			}
			// Each digit shifts 4 bits per place from the end: for "1A", 1 shifts by 4 and 10 by
			// 0, giving 26.
			result |= (tmp << (((len - i) - 1) << 2));
		}
		return (result);
	}

	/**
	 * 字节数组转换成ASCII字符串
	 * 
	 * @param b
	 * @return
	 */
	public static String byte2hex(byte[] b) { // 二进制转字符串
		String hs = "";
		String stmp = null;
		for (int n = 0; n < b.length; n++) {
			// Masking with 0xFF stops sign extension, so -1 gives "ff", not "ffffffff".
			stmp = (Integer.toHexString(b[n] & 0XFF));
			if (stmp.length() == 1)
				hs = hs + "0" + stmp;
			else
				hs = hs + stmp;
		}
		return hs.toUpperCase();
	}

	/**
	 * ASCII字符串转换成字节数组
	 * 
	 * @param hex
	 * @return
	 */
	public static byte[] hex2byte(String hex) { // 字符串转二进制
		if ((hex.length() % 2) != 0) {
			throw new IllegalArgumentException();
		}
		char[] arr = hex.toCharArray();
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0, j = 0, l = hex.length(); i < l; i++, j++) {
			// The inner i++ takes the pair's second digit; non-hex pairs make parseInt throw.
			String swap = "" + arr[i++] + arr[i];
			int byteint = Integer.parseInt(swap, 16) & 0xFF;
			b[j] = (byte) byteint;
		}
		return b;
	}

	/**
	 * long2byte型
	 * 
	 * @param num
	 * @param length
	 * @return
	 */
	public static byte[] longToBytes(long num, int length) {
		byte[] byteNum = new byte[length];

		for (int ix = length - 1; ix >= 0; --ix) {
			// Fills from the end, so output is big-endian and only the low length bytes survive.
			byteNum[ix] = (byte) (num & 0xff);
			num >>= 8;
		}

		return byteNum;
	}

	/**
	 * 字节数组转int型
	 * 
	 * @param bytes
	 * @return
	 */
	public static int bytesToInt(byte[] bytes) {
		int addr = 0;
		for (int i = 0; i < bytes.length; i++) {
			addr = (addr << 8) | (bytes[i] & 0xff);
		}
		return addr;
	}

	public static void main(String args[]) {
		byte[] b = longToBytes(0x00000001, 2);
		System.out.println(byte2hex(b));
		System.out.println(bytesToInt(b));
	}

}
